// Stand-in for the javabayes network library's ContentsChanceNode, written from this project's callers.
package javabayes.jb.graph;

import java.util.Vector;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;

/**
 * The contents of a chance node: one discrete variable with its table, the explanatory flag and
 * free-form "key = value" properties.
 */
public class ContentsChanceNode
{
    private final CategoricalVariable m_variable;
    private boolean m_explanatory;
    private final Vector<String> m_properties = new Vector<String>();

    private ContentsChanceNode(CategoricalVariable variable) {
        m_variable = variable;
    }

    /** Categories OK/NOK, uniform table, not explanatory, no properties. */
    public static ContentsChanceNode newDefaultContents(String name) {
        return new ContentsChanceNode(new CategoricalVariable(name, new String[] {"OK", "NOK"}));
    }

    public String getName() {
        return m_variable.getName();
    }

    public void setName(String name) {
        m_variable.setName(name);
    }

    public void setCategories(String[] cats) {
        m_variable.setCategories(cats);
    }

    public boolean isExplanatory() {
        return m_explanatory;
    }

    public void setExplanatory(boolean explanatory) {
        m_explanatory = explanatory;
    }

    public CategoricalVariable getVariable() {
        return m_variable;
    }

    public CategoricalProbability getProbability() {
        return m_variable.getProbability();
    }

    public Vector getVariableProperties() {
        return m_properties;
    }

    public void setUnobserved() {
        m_variable.setObservedCategory(null);
        m_variable.setLikelihood(null);
    }
}
