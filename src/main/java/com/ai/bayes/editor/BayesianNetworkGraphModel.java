package com.ai.bayes.editor;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;

/**
 * Graph model of the editor: one root vertex per network node (user object = node name) with a
 * single port, causal edges between ports and dashed Markov edges.
 */
public class BayesianNetworkGraphModel extends DefaultGraphModel {

	public static final Color BACKGROUND = Color.WHITE;
	public static final Color BIF_NODE = new Color(180, 140, 230);
	public static final Color OBSERVED_COLOR = new Color(120, 200, 120);
	public static final Color EXPLANATORY_COLOR = new Color(250, 200, 100);
	public static final Color OBSERVATION_NEEDED = new Color(130, 180, 250);
	public static final Color OBSERVATION_NOTNEEDED = new Color(220, 220, 220);

	/**
	 * Inserts a vertex for the node at the position; its bounds leave room for the label on the
	 * right of the circle.
	 */
	public void insert(Point position, String name) {
		DefaultGraphCell vertex = new DefaultGraphCell(name);
		Map attributes = vertex.getAttributes();
		// Width is RADIUS + 12 plus 8 per character of the name, so the label fits beside the
		// circle. For example, "Rain" with RADIUS 20 gives a box of 64 x 27.
		GraphConstants.setBounds(attributes, new Rectangle2D.Double(position.x, position.y,
				BayesianNodeView.RADIUS + 12 + 8 * name.length(), BayesianNodeView.RADIUS + 7));
		GraphConstants.setBackground(attributes, OBSERVATION_NOTNEEDED);
		GraphConstants.setLineColor(attributes, Color.BLACK);
		// The vertex gets exactly one port, and getPort reads it as child 0.
		vertex.add(new DefaultPort());
		// an empty connection set, so the undo's removal event has a previous connection set
		insert(new Object[] { vertex }, null, new ConnectionSet(), null, null);
	}

	/** Inserts a causal edge from the source port to the target port. */
	public void connect(Port source, Port target) {
		insertEdge(createEdge(source, target, "SOURCE", "TARGET"), source, target);
	}

	/**
	 * Inserts a dashed Markov edge between the ports, unless one exists already or a port is
	 * missing.
	 */
	public void connectMarkovPorts(Port source, Port target) {
		if (source == null || target == null) {
			return;
		}
		// A Markov edge counts as a duplicate only in the same direction, so the reverse edge is
		// still inserted. Endpoints are compared by vertex identity, not by name.
		for (Object root : getRoots()) {
			DefaultGraphCell cell = (DefaultGraphCell) root;
			if (cell.getAttributes().get("SOURCE_MARKOV") == ((DefaultGraphCell) source).getParent()
					&& cell.getAttributes().get("TARGET_MARKOV") == ((DefaultGraphCell) target).getParent()) {
				return;
			}
		}
		DefaultEdge edge = createEdge(source, target, "SOURCE_MARKOV", "TARGET_MARKOV");
		GraphConstants.setDashPattern(edge.getAttributes(), new float[] { 4, 4 });
		GraphConstants.setLineColor(edge.getAttributes(), Color.GRAY);
		insertEdge(edge, source, target);
	}

	/** The port of the vertex of this node, or null. */
	public Port getPort(String nodeName) {
		for (Object root : getRoots()) {
			DefaultGraphCell cell = (DefaultGraphCell) root;
			// A null name never matches. Cells without children, such as edges, are skipped.
			if (nodeName != null && nodeName.equals(cell.getUserObject()) && cell.getChildCount() > 0) {
				return (Port) cell.getChildAt(0);
			}
		}
		return null;
	}

	/**
	 * Pasted vertices get a name no vertex has, so the network gets no duplicate node.
	 */
	protected Object cloneUserObject(Object userObject) {
		if (!(userObject instanceof String)) {
			return super.cloneUserObject(userObject);
		}
		String name = (String) userObject;
		// A suffix is always appended, even if the plain name is free. The first unused one wins:
		// "Rain" gives "Rain_1", or "Rain_2" if "Rain_1" exists. The loop ends because only
		// finitely many vertices exist.
		for (int i = 1;; i++) {
			String candidate = name + "_" + i;
			if (getPort(candidate) == null) {
				return candidate;
			}
		}
	}

	/** An arrow edge whose attributes name the source and target vertices under the keys. */
	private DefaultEdge createEdge(Port source, Port target, String sourceKey, String targetKey) {
		DefaultEdge edge = new DefaultEdge();
		Map attributes = edge.getAttributes();
		GraphConstants.setLineEnd(attributes, GraphConstants.ARROW_CLASSIC);
		GraphConstants.setEndFill(attributes, true);
		// The parent vertices are stored, not the ports. connectMarkovPorts compares these entries
		// by identity.
		attributes.put(sourceKey, ((DefaultGraphCell) source).getParent());
		attributes.put(targetKey, ((DefaultGraphCell) target).getParent());
		return edge;
	}

	private void insertEdge(DefaultEdge edge, Port source, Port target) {
		// The edge and its connections go in one insert, so both are a single undoable edit.
		ConnectionSet cs = new ConnectionSet();
		cs.connect(edge, source, target);
		insert(new Object[] { edge }, null, cs, null, null);
	}
}
