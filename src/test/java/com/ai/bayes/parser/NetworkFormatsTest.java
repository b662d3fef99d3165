/*
 * Reads diag.bif into a javabayes Graph and adds node properties. It writes the graph with
 * WriteJSON or WriteBIF, then reads the text back with Graph.load, using a null format name for
 * both outputs. assertSameNetwork then compares the name and node count, and for each node its
 * categories, probability values, parent order, position, explanatory flag and properties.
 */
package com.ai.bayes.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.out.WriteBIF;
import javabayes.jb.io.out.WriteFormatter;

import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * Reads the shared BIF network and writes it back through WriteJSON and WriteBIF.
 */
public class NetworkFormatsTest
{
    /**
     * The JSON text holds an escaped backslash inside a nested properties object, so both writers
     * must keep escapes and nesting intact.
     */
    private static final String SENSOR = "{\"name\":\"S\",\"properties\":{\"a\":\"b \\\\ c\"}}";

    private static Graph diag() throws Exception {
        // The resource is read as UTF-8 with the bif format named explicitly.
        return Graph.load("bif", new InputStreamReader(NetworkFormatsTest.class.getResourceAsStream("/diag.bif"), "UTF-8"));
    }

    private static ContentsChanceNode contents(Graph g, String name) {
        return g.getNode(name).getContents();
    }

    private static List<String> parents(Node n) {
        List<String> names = new ArrayList<String>();
        // A node without parents may give a null enumeration, which counts as an empty list.
        for (Enumeration<Edge> e = n.getParents(); e != null && e.hasMoreElements(); )
            names.add(e.nextElement().getNodeOut().getName());
        return names;
    }

    /** Properties by key; JSON text is parsed so that key order does not matter. */
    private static Map<String, Object> props(Node n) throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        for (Object o : n.getContents().getVariableProperties()) {
            // Each property is a "key = value" string; splitting once at the first "=" and its
            // spaces keeps any "=" inside the value, so "sensor = {...}" gives key sensor and the
            // JSON text.
            String[] kv = o.toString().split("\\s*=\\s*", 2);
            // Values starting with { or [ are parsed into JSON maps or lists, so key order and
            // spacing do not matter; all other values are compared as text.
            m.put(kv[0], kv[1].startsWith("{") || kv[1].startsWith("[") ? new JSONParser().parse(kv[1]) : kv[1]);
        }
        return m;
    }

    private static Graph roundTrip(WriteFormatter writer, Graph g) throws Exception {
        StringWriter out = new StringWriter();
        // The written text is the only link between the original graph and the one read back.
        writer.write(out, g);
        return Graph.load(null, new StringReader(out.toString()));
    }

    private static void assertSameNetwork(Graph expected, Graph actual, boolean jsonDefaults) throws Exception {
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getNodes().size(), actual.getNodes().size());
        for (Node e : expected.getNodes()) {
            Node a = actual.getNode(e.getName());
            assertArrayEquals(e.getContents().getVariable().getCategories(), a.getContents().getVariable().getCategories());
            // Probability values must match exactly, with a delta of 0.
            assertArrayEquals(e.getContents().getProbability().getValues(), a.getContents().getProbability().getValues(), 0);
            // Parents are compared as ordered name lists, so the writers must keep parent order.
            assertEquals(parents(e), parents(a));
            assertEquals(e.getPosition(), a.getPosition());
            assertEquals(e.getContents().isExplanatory(), a.getContents().isExplanatory());
            Map<String, Object> p = props(e);
            // For JSON, a cost of 1.0 is expected on nodes that had none in the original.
            if (jsonDefaults && !p.containsKey("cost"))
                p.put("cost", "1.0");
            // The node name serves as the assertion message, so a failure shows which node
            // differs.
            assertEquals(e.getName(), p, props(a));
        }
    }

    @Test
    public void writeJsonReadsBack() throws Exception {
        Graph g = diag();
        // Both added properties hold JSON values, which exercises the JSON parsing in props.
        contents(g, "Power").getVariableProperties().add("sensor = " + SENSOR);
        contents(g, "Light").getVariableProperties().add("OkStates = [\"ON\"]");
        Graph back = roundTrip(new WriteJSON(false), g);
        assertSameNetwork(g, back, true);
        // WriteJSON's "No comment" default does not come back as a property
        assertFalse(contents(back, "Cable").getVariableProperties().toString().contains("comment"));
    }

    @Test
    public void writeBifReadsBack() throws Exception {
        Graph g = diag();
        contents(g, "Power").getVariableProperties().add("sensor = " + SENSOR);
        Graph back = roundTrip(new WriteBIF(), g);
        assertSameNetwork(g, back, false);
        // For BIF the sensor line comes back unchanged at index 1, after the property Power
        // already has in diag.bif.
        assertEquals("sensor = " + SENSOR, contents(back, "Power").getVariableProperties().get(1));
    }
}
