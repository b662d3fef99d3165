// Stand-in for the javabayes network library's Graph, written from this project's callers.
package javabayes.jb.graph;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javabayes.jb.io.in.ParseException;
import javabayes.jb.io.in.NetworkReader;

/**
 * A named network of nodes; edges are held by the nodes.
 */
public class Graph
{
    private String m_name;
    private final List<Node> m_nodes = new ArrayList<Node>();

    public Graph() {
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public Collection<Node> getNodes() {
        return m_nodes;
    }

    /** The node whose current name is <code>name</code>, or null. */
    public Node getNode(String name) {
        for (Node n : m_nodes)
            if (name != null && name.equals(n.getName()))
                return n;
        return null;
    }

    public void add(Node n) {
        m_nodes.add(n);
    }

    /** Removes the edge from both ends and the parent from the child's table; repeat calls do nothing. */
    public void delete(Edge e) {
        e.m_out.m_children.remove(e);
        if (e.m_in.m_parents.remove(e))
            e.m_in.getContents().getProbability().removeParent(e.m_out.getContents().getVariable());
    }

    public void delete(Node n) {
        for (Edge e : new ArrayList<Edge>(n.m_parents))
            delete(e);
        for (Edge e : new ArrayList<Edge>(n.m_children))
            delete(e);
        m_nodes.remove(n);
    }

    public String generateNodeName() {
        int i = 1;
        while (getNode("Node" + i) != null)
            i++;
        return "Node" + i;
    }

    /** Reads BIF or JSON network text, told apart by content. */
    public static Graph load(Reader r) throws ParseException {
        return load(null, r);
    }

    /** As {@link #load(Reader)}; the extension is ignored, the content decides. */
    public static Graph load(String extension, Reader r) throws ParseException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        try {
            for (int n; (n = r.read(buf)) > 0; )
                sb.append(buf, 0, n);
        } catch (IOException e) {
            throw new ParseException("Cannot read network: " + e.getMessage());
        }
        return NetworkReader.read(sb.toString());
    }
}
