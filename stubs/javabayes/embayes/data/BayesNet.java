// Stand-in for the javabayes network library's BayesNet, written from this project's callers.
package javabayes.embayes.data;

import java.util.ArrayList;
import java.util.List;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

/**
 * A live view of a graph's variables.
 */
public class BayesNet
{
    private final Graph m_graph;

    public BayesNet(Graph g) {
        m_graph = g;
    }

    public String getName() {
        return m_graph.getName();
    }

    public CategoricalVariable getVariable(String name) {
        Node n = m_graph.getNode(name);
        return n == null || n.getContents() == null ? null : n.getContents().getVariable();
    }

    public CategoricalVariable[] getVariables() {
        List<CategoricalVariable> vars = new ArrayList<CategoricalVariable>();
        for (Node n : m_graph.getNodes())
            if (n.getContents() != null)
                vars.add(n.getContents().getVariable());
        return vars.toArray(new CategoricalVariable[vars.size()]);
    }
}
