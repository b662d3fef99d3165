// Stand-in for the javabayes network library's CategoricalProbability, written from this project's callers.
package javabayes.embayes.data;

import java.util.Arrays;

/**
 * The conditional table of a variable over [own variable, parent1, ..., parentK], flattened
 * row-major: the last variable varies fastest, the own variable slowest.
 */
public class CategoricalProbability
{
    CategoricalVariable[] m_variables;
    double[] m_values;

    CategoricalProbability(CategoricalVariable[] variables, double[] values) {
        m_variables = variables;
        m_values = values;
    }

    static double[] uniform(int states, int columns) {
        double[] v = new double[states * columns];
        Arrays.fill(v, 1.0 / states);
        return v;
    }

    /** Number of parent configurations. */
    int columns() {
        int c = 1;
        for (int i = 1; i < m_variables.length; i++)
            c *= m_variables[i].numberValues();
        return c;
    }

    public CategoricalVariable[] getVariables() {
        return m_variables;
    }

    public int numberVariables() {
        return m_variables.length;
    }

    public double[] getValues() {
        return m_values;
    }

    public void setValues(double[] v) {
        m_values = v;
    }

    /** Appends a last parent; the old table is repeated for each of its states. */
    public void addParent(CategoricalVariable parent) {
        int k = parent.numberValues();
        double[] nv = new double[m_values.length * k];
        for (int i = 0; i < nv.length; i++)
            nv[i] = m_values[i / k];
        m_variables = Arrays.copyOf(m_variables, m_variables.length + 1);
        m_variables[m_variables.length - 1] = parent;
        m_values = nv;
    }

    /** Drops a parent, keeping the slice where it is in its first state. */
    public void removeParent(CategoricalVariable parent) {
        int p = Arrays.asList(m_variables).indexOf(parent);
        if (p < 1)
            return;
        int inner = 1;
        for (int i = p + 1; i < m_variables.length; i++)
            inner *= m_variables[i].numberValues();
        int k = m_variables[p].numberValues();
        double[] nv = new double[m_values.length / k];
        for (int i = 0; i < nv.length; i++)
            nv[i] = m_values[(i / inner) * inner * k + i % inner];
        CategoricalVariable[] vars = new CategoricalVariable[m_variables.length - 1];
        for (int i = 0, j = 0; i < m_variables.length; i++)
            if (i != p)
                vars[j++] = m_variables[i];
        m_variables = vars;
        m_values = nv;
    }
}
