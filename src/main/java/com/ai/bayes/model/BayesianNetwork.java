package com.ai.bayes.model;

import com.ai.bayes.parser.WriteJSON;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.in.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * A Bayesian network over a shared javabayes Graph. Evidence lives on the graph's variables, so a
 * new instance built on the same graph sees it; skip marks are kept per instance. Posteriors are
 * computed by variable elimination over the conditional tables on every query.
 */
public class BayesianNetwork {

	private static final Log m_log = LogFactory.getLog(BayesianNetwork.class);

	private final Graph m_graph;
	private final BayesNet m_bayesNet;
	private final Set<String> m_skipped = new HashSet<String>();

	public BayesianNetwork(Graph graph) {
		m_graph = graph;
		m_bayesNet = new BayesNet(graph);
	}

	/** Reads a BIF or JSON network; a null URL gives an IOException. */
	public static BayesianNetwork loadFromURL(URL url) throws IOException, ParseException {
		if (url == null)
			throw new IOException("no network URL");
		// The text is decoded as UTF-8 whatever the platform charset. The stream is closed even
		// when parsing fails.
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			return new BayesianNetwork(Graph.load(reader));
		}
	}

	/** Reads a network from BIF or JSON text (such as toJSONString() writes). */
	public static BayesianNetwork load(String text) throws Exception {
		return new BayesianNetwork(Graph.load(new StringReader(text)));
	}

	public String toJSONString() {
		StringWriter sw = new StringWriter();
		try {
			new WriteJSON().write(sw, m_graph);
		} catch (IOException e) {
			// toJSONString declares no exception, so an IOException from the writer is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		return sw.toString();
	}

	public Graph getGraph() {
		return m_graph;
	}

	public BayesNet getBayesNet() {
		return m_bayesNet;
	}

	public void setName(String name) {
		m_graph.setName(name);
	}

	// ---- node sets and properties

	public Collection<String> getAllNodes() {
		// A fresh list in the graph's node order, built on every call.
		List<String> list = new ArrayList<String>();
		for (Node node : m_graph.getNodes())
			list.add(node.getName());
		return list;
	}

	public Collection<String> getAllBNNodes() {
		return nodesWith("childNetworkURL");
	}

	public Collection<String> getAllNodesWithTests() {
		return nodesWith("sensor");
	}

	public Collection<String> getAllNodesWithActions() {
		return nodesWith("action");
	}

	private List<String> nodesWith(String key) {
		List<String> list = new ArrayList<String>();
		for (String node : getAllNodes())
			if (property(node, key) != null)
				list.add(node);
		return list;
	}

	/** The node's property value, or null for an unknown node or key. */
	private String property(String node, String key) {
		// An unknown or null node gives null here, where getProperties would throw.
		ContentsChanceNode c = contents(node);
		return c == null ? null : BayesPropertiesUtil.getStringValue(c.getVariableProperties(), key);
	}

	private ContentsChanceNode contents(String node) {
		Node n = node == null ? null : m_graph.getNode(node);
		return n == null ? null : n.getContents();
	}

	public Vector getProperties(String node) {
		// Throws NullPointerException for an unknown or null node.
		return contents(node).getVariableProperties();
	}

	/** The child network's URL: an absolute URL, else a resource of the context class loader. */
	public URL getBNUrl(String node) {
		String url = property(node, "childNetworkURL");
		if (url == null)
			return null;
		try {
			// A relative path such as "nets/child.bif" is not a valid URL, so it is looked up as a
			// class path resource. The result is null when that fails too.
			return new URL(url);
		} catch (MalformedURLException e) {
			return Thread.currentThread().getContextClassLoader().getResource(url);
		}
	}

	public boolean isBNNode(String node) {
		return property(node, "childNetworkURL") != null;
	}

	public String[] getStates(String node) {
		ContentsChanceNode c = contents(node);
		return c == null ? null : c.getVariable().getCategories();
	}

	public double getCost(String node) {
		// A node without a "cost" entry costs 1.0.
		return BayesPropertiesUtil.getDouble(getProperties(node), "cost", 1.0);
	}

	public String getMarkovNode(String node) {
		return property(node, "markov_node");
	}

	// ---- flags

	public boolean hasTests(String node) {
		return property(node, "sensor") != null;
	}

	public boolean hasRepairActions(String node) {
		return property(node, "action") != null;
	}

	public boolean isExplanatory(String node) {
		ContentsChanceNode c = contents(node);
		return c != null && c.isExplanatory();
	}

	/** True when the node is another node's markov_node (an n-1 copy filled from its successor). */
	public boolean isClone(String node) {
		// Reads every node's properties, so each call is linear in the node count.
		for (String n : getAllNodes())
			if (node != null && node.equals(getMarkovNode(n)))
				return true;
		return false;
	}

	public boolean isSkipped(String node) {
		return m_skipped.contains(node);
	}

	public void setSkipped(String node) {
		m_skipped.add(node);
	}

	public void removeSkipped(String node) {
		m_skipped.remove(node);
	}

	/** True when the node has hard or soft evidence. */
	public boolean isNodeObserved(String node) {
		ContentsChanceNode c = contents(node);
		// Either a hard state or a likelihood vector counts as evidence.
		return c != null && (c.getVariable().getObservedCategory() != null || c.getVariable().getLikelihood() != null);
	}

	/** True when the node has a sensor or evidence. */
	public boolean isNodeDefined(String node) {
		return hasTests(node) || isNodeObserved(node);
	}

	// ---- evidence

	/** Hard evidence, written to the graph's variable; a null state clears the evidence. */
	public void setObservation(String node, String state) {
		contents(node).getVariable().setObservedCategory(state);
	}

	/**
	 * Soft evidence: the weights of all maps (state -&gt; weight) are added per state into a
	 * likelihood vector over the node's states; no positive weight clears the evidence.
	 */
	public void setObservations(String node, List<Map<String, Number>> states) {
		ContentsChanceNode c = contents(node);
		// Example with states [OK, FAIL] and maps [{OK:2}, {OK:1, FAIL:1}]: weights [3, 1], sum 4.
		// Unknown states and null weights are ignored. The weights are not normalised; posterior()
		// normalises.
		List<String> categories = Arrays.asList(c.getVariable().getCategories());
		double[] weights = new double[categories.size()];
		double sum = 0;
		for (Map<String, Number> map : states)
			for (Map.Entry<String, Number> e : map.entrySet()) {
				int i = categories.indexOf(e.getKey());
				if (i >= 0 && e.getValue() != null) {
					weights[i] += e.getValue().doubleValue();
					sum += e.getValue().doubleValue();
				}
			}
		// An all-zero likelihood would make every posterior 0, so a sum of 0 or less clears the
		// evidence instead.
		if (sum > 0)
			c.getVariable().setLikelihood(weights);
		else
			c.setUnobserved();
	}

	public void resetObservation(String node) {
		contents(node).setUnobserved();
	}

	// ---- inference

	/** P(node = state) under the current evidence; 0 for an unknown node or state. */
	public double queryProbabilityValue(String node, String state) {
		double[] p = posterior(node);
		// An unknown node (null posterior) or an unknown state (index -1) both give 0.
		int i = p == null ? -1 : Arrays.asList(getStates(node)).indexOf(state);
		return i < 0 ? 0.0 : p[i];
	}

	public String getMostLikelyState(String node) {
		Pair<String, Double> p = getMostLikelyStateAndProbability(node);
		return p == null ? null : p.fst;
	}

	/** The most likely state and its posterior, or null for an unknown node. */
	public Pair<String, Double> getMostLikelyStateAndProbability(String node) {
		double[] p = posterior(node);
		if (p == null)
			return null;
		// On ties the first state in category order wins. An all-zero posterior gives the first
		// state with 0.
		int best = 0;
		for (int i = 1; i < p.length; i++)
			if (p[i] > p[best])
				best = i;
		return new Pair<String, Double>(getStates(node)[best], p[best]);
	}

	/** The observed state, else the most likely one. */
	public String getInferredState(String node) {
		ContentsChanceNode c = contents(node);
		// Only hard evidence is returned directly. A node with soft evidence still goes through
		// inference.
		if (c != null && c.getVariable().getObservedCategory() != null)
			return c.getVariable().getObservedCategory();
		return getMostLikelyState(node);
	}

	/** P(node in its OkStates); without that property the OK states are those named "OK". */
	public double getCumulativeOKValue(String node) {
		List okStates = Arrays.asList("OK");
		String json = property(node, "OkStates");
		if (json != null) {
			try {
				// Text that parses to something other than an array throws ClassCastException.
				// Only a ParseException keeps the default.
				okStates = (JSONArray) new JSONParser().parse(json);
			} catch (org.json.simple.parser.ParseException e) {
				m_log.warn("getCumulativeOKValue(" + node + "): bad OkStates " + json);
			}
		}
		double sum = 0;
		// Each state runs a full elimination again.
		for (String state : getStates(node))
			if (okStates.contains(state))
				sum += queryProbabilityValue(node, state);
		return sum;
	}

	/** The normalised posterior over the node's states, or null for an unknown node. */
	private double[] posterior(String node) {
		if (contents(node) == null)
			return null;
		List<Factor> factors = new ArrayList<Factor>();
		Set<String> vars = new HashSet<String>();
		// Every node's table becomes a factor with its evidence applied. Nothing is pruned, so the
		// cost grows with the whole graph.
		for (Node n : m_graph.getNodes()) {
			Factor f = Factor.of(n.getContents());
			factors.add(f);
			vars.addAll(Arrays.asList(f.vars));
		}
		// The query node is the only variable never summed out.
		vars.remove(node);
		while (!vars.isEmpty()) {
			// eliminate the variable whose joined factor is smallest
			String best = null;
			long bestSize = Long.MAX_VALUE;
			for (String v : vars) {
				Map<String, Integer> scope = new HashMap<String, Integer>();
				for (Factor f : factors)
					if (f.index(v) >= 0)
						for (int i = 0; i < f.vars.length; i++)
							scope.put(f.vars[i], f.card[i]);
				// Example: factors over A(2), B(3) and v(2) give 12. A long keeps this estimate
				// from overflowing.
				long size = 1;
				for (int c : scope.values())
					size *= c;
				// On equal sizes the first in HashSet order wins. The order may vary from run to
				// run, but the result does not.
				if (size < bestSize) {
					bestSize = size;
					best = v;
				}
			}
			Factor product = null;
			for (java.util.Iterator<Factor> it = factors.iterator(); it.hasNext();) {
				Factor f = it.next();
				if (f.index(best) >= 0) {
					// product is never null: every variable left in vars still appears in some
					// factor.
					product = product == null ? f : product.multiply(f);
					it.remove();
				}
			}
			// The summed factor goes back into the list, so later eliminations include it.
			factors.add(product.sumOut(best));
			vars.remove(best);
		}
		// What is left are the factors over the query node and constants with no variables, which
		// only scale the result.
		Factor result = null;
		for (Factor f : factors)
			result = result == null ? f : result.multiply(f);
		// the remaining factor is over the node alone (constant factors have no variable)
		double[] p = result.values;
		// Example: [0.02, 0.06] becomes [0.25, 0.75]. Impossible evidence (sum 0) gives all zeros
		// rather than NaN.
		double sum = 0;
		for (double d : p)
			sum += d;
		for (int i = 0; i < p.length; i++)
			p[i] = sum > 0 ? p[i] / sum : 0.0;
		return p;
	}

	/** A table over named variables, row-major with the last variable varying fastest. */
	private static class Factor {
		final String[] vars;
		final int[] card;
		final double[] values;

		Factor(String[] vars, int[] card, double[] values) {
			this.vars = vars;
			this.card = card;
			this.values = values;
		}

		/** The node's table with its evidence multiplied in. */
		static Factor of(ContentsChanceNode c) {
			// The table's first variable must be the node's own; evidence is applied through that
			// first index.
			CategoricalProbability p = c.getProbability();
			CategoricalVariable[] v = p.getVariables();
			String[] vars = new String[v.length];
			int[] card = new int[v.length];
			for (int i = 0; i < v.length; i++) {
				vars[i] = v[i].getName();
				card[i] = v[i].numberValues();
			}
			// The clone keeps the evidence masking below out of the graph's own table.
			double[] values = p.getValues().clone();
			CategoricalVariable own = c.getVariable();
			// A hard state that is not among the categories gives -1 and counts as no hard
			// evidence.
			int observed = own.getObservedCategory() == null ? -1 : Arrays.asList(own.getCategories()).indexOf(own.getObservedCategory());
			double[] likelihood = own.getLikelihood();
			// block is the size of all other variables. Example: own 2 states, parents 3 and 2: 12
			// values, block 6, and entries 0..5 belong to state 0.
			int block = values.length / card[0];
			for (int i = 0; i < values.length; i++) {
				int state = i / block;
				// Hard evidence wins; the likelihood is applied only when there is no hard state.
				if (observed >= 0 && state != observed)
					values[i] = 0;
				else if (observed < 0 && likelihood != null)
					values[i] *= likelihood[state];
			}
			return new Factor(vars, card, values);
		}

		int index(String var) {
			return Arrays.asList(vars).indexOf(var);
		}

		Factor multiply(Factor o) {
			// The insertion order keeps this factor's variables first, then o's new ones. A shared
			// variable must have the same cardinality in both.
			Map<String, Integer> scope = new LinkedHashMap<String, Integer>();
			for (int i = 0; i < vars.length; i++)
				scope.put(vars[i], card[i]);
			for (int i = 0; i < o.vars.length; i++)
				scope.put(o.vars[i], o.card[i]);
			String[] rv = scope.keySet().toArray(new String[0]);
			int[] rc = new int[rv.length];
			int size = 1;
			for (int i = 0; i < rv.length; i++) {
				rc[i] = scope.get(rv[i]);
				size *= rc[i];
			}
			int[] a = positions(rv, this), b = positions(rv, o);
			double[] r = new double[size];
			int[] assignment = new int[rv.length];
			for (int i = 0; i < size; i++) {
				// decode splits i into one state per result variable. offset rebuilds each
				// operand's index from its own subset of them.
				decode(i, rc, assignment);
				r[i] = values[offset(assignment, a, card)] * o.values[offset(assignment, b, o.card)];
			}
			return new Factor(rv, rc, r);
		}

		Factor sumOut(String var) {
			// var must be one of vars; k = -1 would overrun rv.
			int k = index(var);
			String[] rv = new String[vars.length - 1];
			int[] rc = new int[vars.length - 1];
			int size = 1;
			for (int i = 0, j = 0; i < vars.length; i++)
				if (i != k) {
					rv[j] = vars[i];
					rc[j++] = card[i];
					size *= card[i];
				}
			double[] r = new double[size];
			int[] assignment = new int[vars.length];
			for (int i = 0; i < values.length; i++) {
				decode(i, card, assignment);
				int offset = 0;
				for (int j = 0; j < vars.length; j++)
					if (j != k)
						offset = offset * card[j] + assignment[j];
				r[offset] += values[i];
			}
			return new Factor(rv, rc, r);
		}

		/** For each variable of f, its position in vars. */
		private static int[] positions(String[] vars, Factor f) {
			int[] pos = new int[f.vars.length];
			List<String> list = Arrays.asList(vars);
			for (int i = 0; i < f.vars.length; i++)
				pos[i] = list.indexOf(f.vars[i]);
			return pos;
		}

		private static void decode(int index, int[] card, int[] assignment) {
			// Last variable fastest. Example: card [2, 3] and index 5 give [1, 2].
			for (int i = card.length - 1; i >= 0; i--) {
				assignment[i] = index % card[i];
				index /= card[i];
			}
		}

		private static int offset(int[] assignment, int[] pos, int[] card) {
			int offset = 0;
			// pos and card are both in f's variable order.
			for (int i = 0; i < pos.length; i++)
				offset = offset * card[i] + assignment[pos[i]];
			return offset;
		}
	}
}
