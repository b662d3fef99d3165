// Stand-in for the javabayes network library's Node, written from this project's callers.
package javabayes.jb.graph;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A network node: its contents (which carry the name), a position and its edges.
 */
public class Node
{
    private ContentsChanceNode m_contents;
    private Point m_position = new Point(0, 0);
    final List<Edge> m_parents = new ArrayList<Edge>();
    final List<Edge> m_children = new ArrayList<Edge>();

    public Node() {
    }

    public String getName() {
        return m_contents == null ? null : m_contents.getName();
    }

    public void setName(String name) {
        m_contents.setName(name);
    }

    public ContentsChanceNode getContents() {
        return m_contents;
    }

    public void setContents(ContentsChanceNode c) {
        m_contents = c;
    }

    public Point getPosition() {
        return m_position;
    }

    public void setPosition(Point p) {
        m_position = p == null ? new Point(0, 0) : p;
    }

    /** A snapshot of the parent edges in insertion order, or null when there are none. */
    public Enumeration<Edge> getParents() {
        return m_parents.isEmpty() ? null : Collections.enumeration(new ArrayList<Edge>(m_parents));
    }

    /** A snapshot of the child edges, or null when there are none. */
    public Enumeration<Edge> getChildren() {
        return m_children.isEmpty() ? null : Collections.enumeration(new ArrayList<Edge>(m_children));
    }

    /** Links from->to; to's table gains from as its last parent, repeated over from's states. */
    public static Edge connectDirected(Node from, Node to) {
        Edge e = new Edge(from, to);
        from.m_children.add(e);
        to.m_parents.add(e);
        to.m_contents.getProbability().addParent(from.m_contents.getVariable());
        return e;
    }

    public boolean isObserved() {
        return m_contents != null && m_contents.getVariable().getObservedCategory() != null;
    }

    public String toString() {
        return getName();
    }
}
