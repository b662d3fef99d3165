// Stand-in for the javabayes network library's CategoricalVariable, written from this project's callers.
package javabayes.embayes.data;

/**
 * A discrete variable: name, categories, evidence (hard or soft) and its conditional table.
 */
public class CategoricalVariable
{
    String m_name;
    String[] m_categories;
    private String m_observed;
    private double[] m_likelihood;
    CategoricalProbability m_probability;

    public CategoricalVariable(String name, String[] categories) {
        m_name = name;
        m_categories = categories;
        m_probability = new CategoricalProbability(new CategoricalVariable[] {this},
                CategoricalProbability.uniform(categories.length, 1));
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String[] getCategories() {
        return m_categories;
    }

    /** Replaces the categories and resets the own table to uniform (parents kept). */
    public void setCategories(String[] categories) {
        m_categories = categories;
        m_probability.m_values = CategoricalProbability.uniform(categories.length, m_probability.columns());
        m_observed = null;
        m_likelihood = null;
    }

    public int numberValues() {
        return m_categories.length;
    }

    public String getObservedCategory() {
        return m_observed;
    }

    public void setObservedCategory(String state) {
        m_observed = state;
        m_likelihood = null;
    }

    public double[] getLikelihood() {
        return m_likelihood;
    }

    public void setLikelihood(double[] weights) {
        m_likelihood = weights;
        if (weights != null)
            m_observed = null;
    }

    public CategoricalProbability getProbability() {
        return m_probability;
    }

    public String toString() {
        return m_name;
    }
}
