/*
 * Serializes a JavaBayes graph into one JSON object and writes it to a Writer. The write method
 * sorts the nodes by name and builds one object per node with its states, mode and a properties
 * block. Each node's probability values go to its own priors, or, for a node with parents, to a
 * shared posterior list keyed by the node and its parents. Optional raw data is appended, and the
 * result is written compactly or through JsonFormatter, depending on the shortFormat flag set at
 * construction.
 */
package com.ai.bayes.parser;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.util.resource.Constants;

import java.awt.Point;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.out.WriteFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WriteJSON implements WriteFormatter
{
    private final static Log m_log = LogFactory.getLog(WriteJSON.class);
    /**
     * When set, replaces the graph's own name as the top-level name of the output; null means the
     * graph name is used.
     */
    private String networkName = null;
    /**
     * True by default, including for the name constructor; only the boolean constructor can select
     * the formatted output path.
     */
    boolean shortFormat = true;


    public WriteJSON() {
    }

    public WriteJSON(boolean shortFormat) {
        this.shortFormat = shortFormat;
    }

    public WriteJSON(String name) {
        this.networkName = name;
    }

    /**
     * Same as the three-argument write with no raw data, so the output has no raw data key.
     */
    public void write(Writer out, Graph graph) throws java.io.IOException {
        write(out,graph,null);
    }
    /**
     * Writes the graph <code>graph</code> to the output buffer <code>out</code>. Can throw IOExceptions
     * if the buffer is not able to output the characters.
     *
     * @param out   the output buffer where the Graph will be printed
     * @param graph the graph to print
     */
    public void write(Writer out, Graph graph, Map<String,Object> rawData) throws java.io.IOException {
        m_log.info("Write BN network " + graph.getName());
        List nodes = new ArrayList(graph.getNodes());
        // Sorting by name makes the order of the node array independent of the order in which the
        // graph stores its nodes.
        Collections.sort(nodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Node)o1).getName().compareTo(((Node)o2).getName());
            }
        });
        final JSONObject fullObject = new JSONObject();
        JSONArray posteriors = null;

        fullObject.put(Constants.name, networkName == null ? graph.getName() : networkName);
        final JSONArray nodesArray = new JSONArray();

        for (Iterator j = nodes.iterator(); j.hasNext(); ) {
            Node node = (Node) j.next();
            // Each node's contents are cast to ContentsChanceNode, so a graph holding other
            // contents fails here with a ClassCastException.
            ContentsChanceNode ccn = (ContentsChanceNode) node.getContents();
            final JSONObject jsonObject = new JSONObject();
            assert (ccn.getName().equals(node.getName()));
            jsonObject.put(Constants.name, ccn.getName());
            jsonObject.put(Constants.type, "discrete");
            jsonObject.put(Constants.mode, ccn.isExplanatory() ? "explanation" : "nature");

            final JSONArray jStates = new JSONArray();
            for (String state : ccn.getVariable().getCategories())
                jStates.add(state);

            final JSONArray jPriors = new JSONArray();
            // The node's probability values are copied as a flat list, in the order the
            // probability function returns them.
            for (double d : ccn.getProbability().getValues()) {
                jPriors.add(d);
            }
            // A node reported as having no parents stores its values as priors inside its own
            // object; otherwise the same values go into a posterior entry, and the node object
            // gets no priors key.
            if (node.getParents() == null) {
                jsonObject.put(Constants.priors, jPriors);
            } else {
                if (posteriors == null)
                    posteriors = new JSONArray();
                final JSONObject obj = new JSONObject();
                Enumeration<Edge> parentEn = node.getParents();
                ArrayList<String> parents = new ArrayList<String>();
                // The node itself is listed first, then each parent in edge order, so a node C
                // with parents A and B produces the node list [C, A, B].
                parents.add(node.getName());
                while (parentEn.hasMoreElements()) {
                    parents.add(parentEn.nextElement().getNodeOut().getName());
                }
                JSONArray pArray = new JSONArray();
                pArray.addAll(parents);
                obj.put(Constants.nodes, pArray);
                obj.put(Constants.function, jPriors);
                posteriors.add(obj);
            }
            jsonObject.put(Constants.states, jStates);
            Vector vProperties = ccn.getVariableProperties();
            final JSONObject propObject = new JSONObject();
            // Cost falls back to 1.0 and comment to the text "No comment" when the property is
            // absent; the remaining properties are written only when present.
            propObject.put("cost",  BayesPropertiesUtil.getDouble(vProperties,"cost",1.0));
            propObject.put("comment",  (BayesPropertiesUtil.getStringValue(vProperties,"comment") == null ? "No comment" : BayesPropertiesUtil.getStringValue(vProperties,"comment")));
            if (BayesPropertiesUtil.getStringValue(vProperties,"childNetworkURL") != null)
                propObject.put("childNetworkURL",  BayesPropertiesUtil.getStringValue(vProperties,"childNetworkURL"));
            if (BayesPropertiesUtil.getStringValue(vProperties,"markov_node") != null)
                propObject.put("markov_node",  BayesPropertiesUtil.getStringValue(vProperties,"markov_node"));
            // The sensor, action and OkStates properties hold JSON text and are parsed so they are
            // embedded as JSON values rather than quoted strings; text that fails to parse is left
            // out, and its stack trace is printed.
            if (BayesPropertiesUtil.getStringValue(vProperties,"sensor") != null) {
                try {
                    propObject.put("sensor",  new JSONParser().parse(BayesPropertiesUtil.getStringValue(vProperties,"sensor")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (BayesPropertiesUtil.getStringValue(vProperties,"action") != null) {
                try {
                    propObject.put("action",  new JSONParser().parse(BayesPropertiesUtil.getStringValue(vProperties,"action")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (BayesPropertiesUtil.getStringValue(vProperties,"OkStates") != null) {
                try {
                    propObject.put("OkStates",  new JSONParser().parse(BayesPropertiesUtil.getStringValue(vProperties,"OkStates")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            Point point = node.getPosition();
            final JSONArray pointArray = new JSONArray();
            // Coordinates are truncated to whole numbers, so a position of (10.7, 3.2) is written
            // as [10, 3].
            pointArray.add((int) point.getX());
            pointArray.add((int) point.getY());
            propObject.put(Constants.position, pointArray);
            jsonObject.put(Constants.properties, propObject);
            nodesArray.add(jsonObject);
        }
        fullObject.put(Constants.nodes, nodesArray);
        // The posterior key appears only if at least one node went down the parent branch.
        if (posteriors != null)
            fullObject.put(Constants.posterior, posteriors);

        if (rawData != null) {
            // Each raw data entry becomes its own single-key object, so a map {a=1, b=2} is
            // written as [{"a":1},{"b":2}] in the map's iteration order.
            JSONArray array = new JSONArray();
            for (Map.Entry<String,Object> entry:rawData.entrySet()) {
                final JSONObject obj = new JSONObject();
                obj.put(entry.getKey(),entry.getValue());
                array.add(obj);
            }

            fullObject.put(Constants.rawData, array);
        }
        if (shortFormat)
            out.write(fullObject.toJSONString());
        else {
            // A formatting or writing failure is logged and rethrown to the caller.
            try {
                out.write(JsonFormatter.format(fullObject));
            } catch (Exception e) {
                m_log.error("Failed to write the file: " +e.getMessage());
                throw new java.io.IOException(e);
            }
        }
    }
}
