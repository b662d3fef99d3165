// Stand-in for the javabayes network library's Edge, written from this project's callers.
package javabayes.jb.graph;

/**
 * A directed edge from a parent (out) to a child (in); made by {@link Node#connectDirected}.
 */
public class Edge
{
    final Node m_out;
    final Node m_in;

    Edge(Node out, Node in) {
        m_out = out;
        m_in = in;
    }

    /** The child (head). */
    public Node getNodeIn() {
        return m_in;
    }

    /** The parent (tail). */
    public Node getNodeOut() {
        return m_out;
    }
}
