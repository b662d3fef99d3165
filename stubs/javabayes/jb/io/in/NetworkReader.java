// Stand-in for the javabayes network library's network parsers (BIF and JSON), written from this project's callers.
package javabayes.jb.io.in;

import java.awt.Point;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Builds a graph from BIF text or from the JSON that com.ai.bayes.parser.WriteJSON writes.
 * In BIF the position travels as property "position = (x, y)" and the explanatory flag as
 * property "mode = explanation"; neither ends up among the variable properties.
 */
public class NetworkReader
{
    private final List<String> m_tokens = new ArrayList<String>();
    private final BitSet m_quoted = new BitSet();
    private int m_pos;

    private NetworkReader() {
    }

    /** Parses BIF, or JSON when the first non-blank character is '{'. */
    public static Graph read(String text) throws ParseException {
        try {
            return text.trim().startsWith("{") ? readJSON(text) : new NetworkReader().readBIF(text);
        } catch (ParseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ParseException("Malformed network: " + e);
        }
    }

    // ---------------------------------------------------------------- JSON

    private static Graph readJSON(String text) throws ParseException {
        Map net;
        try {
            net = (Map) new JSONParser().parse(text);
        } catch (org.json.simple.parser.ParseException e) {
            throw new ParseException("Malformed JSON network: " + e);
        }
        Graph g = new Graph();
        g.setName((String) net.get("name"));
        for (Object o : list(net.get("nodes"), "nodes")) {
            Map jn = (Map) o;
            Node n = newNode(g, (String) jn.get("name"));
            ContentsChanceNode c = n.getContents();
            c.setCategories((String[]) list(jn.get("states"), "states").toArray(new String[0]));
            c.setExplanatory("explanation".equals(jn.get("mode")));
            if (jn.get("priors") != null)
                setValues(c.getProbability(), list(jn.get("priors"), "priors"));
            Map props = (Map) jn.get("properties");
            if (props == null)
                continue;
            for (Object e : props.entrySet()) {
                String key = (String) ((Map.Entry) e).getKey();
                Object v = ((Map.Entry) e).getValue();
                if (key.equals("position")) {
                    List xy = (List) v;
                    n.setPosition(new Point(((Number) xy.get(0)).intValue(), ((Number) xy.get(1)).intValue()));
                } else if (!(key.equals("comment") && "No comment".equals(v))) {
                    c.getVariableProperties().add(key + " = " + (v instanceof String ? v : JSONValue.toJSONString(v)));
                }
            }
        }
        if (net.get("posterior") != null) {
            for (Object o : list(net.get("posterior"), "posterior")) {
                Map post = (Map) o;
                List names = list(post.get("nodes"), "nodes");
                Node child = node(g, (String) names.get(0));
                for (Object p : names.subList(1, names.size()))
                    Node.connectDirected(node(g, (String) p), child);
                setValues(child.getContents().getProbability(), list(post.get("function"), "function"));
            }
        }
        return g;
    }

    private static List list(Object o, String key) throws ParseException {
        if (!(o instanceof List))
            throw new ParseException("Missing array '" + key + "'");
        return (List) o;
    }

    // ---------------------------------------------------------------- common

    private static Node newNode(Graph g, String name) throws ParseException {
        if (name == null || g.getNode(name) != null)
            throw new ParseException("Missing or duplicate node name: " + name);
        Node n = new Node();
        n.setContents(ContentsChanceNode.newDefaultContents(name));
        g.add(n);
        return n;
    }

    private static Node node(Graph g, String name) throws ParseException {
        Node n = g.getNode(name);
        if (n == null)
            throw new ParseException("Unknown node: " + name);
        return n;
    }

    private static void setValues(CategoricalProbability p, List values) throws ParseException {
        double[] v = new double[values.size()];
        for (int i = 0; i < v.length; i++)
            v[i] = ((Number) values.get(i)).doubleValue();
        if (v.length != p.getValues().length)
            throw new ParseException("Table of " + p.getVariables()[0].getName() + " needs "
                    + p.getValues().length + " values, found " + v.length);
        p.setValues(v);
    }

    // ---------------------------------------------------------------- BIF

    private Graph readBIF(String text) throws ParseException {
        tokenize(text);
        Graph g = new Graph();
        while (m_pos < m_tokens.size()) {
            String kw = next();
            if (kw.equals("network")) {
                g.setName(next());
                skipBlock();
            } else if (kw.equals("variable")) {
                readVariable(newNode(g, next()));
            } else if (kw.equals("probability")) {
                readProbability(g);
            } else {
                throw new ParseException("Unexpected '" + kw + "' at token " + m_pos);
            }
        }
        return g;
    }

    private void readVariable(Node n) throws ParseException {
        ContentsChanceNode c = n.getContents();
        expect("{");
        while (!peek("}")) {
            String kw = next();
            if (kw.equals("type")) {
                expect("discrete");
                expect("[");
                next();
                expect("]");
                expect("{");
                List<String> states = new ArrayList<String>();
                while (!peek("}")) {
                    String s = next();
                    if (!s.equals(",") || m_quoted.get(m_pos - 1))
                        states.add(s);
                }
                next();
                c.setCategories(states.toArray(new String[0]));
            } else if (kw.equals("property")) {
                String prop = next();
                int eq = prop.indexOf('=');
                String key = eq < 0 ? prop.trim() : prop.substring(0, eq).trim();
                String value = eq < 0 ? "" : prop.substring(eq + 1).trim();
                if (key.equals("position")) {
                    String[] xy = value.replaceAll("[()\\s]", "").split(",");
                    n.setPosition(new Point((int) Double.parseDouble(xy[0]), (int) Double.parseDouble(xy[1])));
                } else if (key.equals("mode")) {
                    c.setExplanatory(value.equals("explanation"));
                } else {
                    c.getVariableProperties().add(prop.trim());
                }
            } else {
                throw new ParseException("Unexpected '" + kw + "' in variable " + c.getName());
            }
            expect(";");
        }
        next();
    }

    private void readProbability(Graph g) throws ParseException {
        expect("(");
        Node child = node(g, next());
        List<Node> parents = new ArrayList<Node>();
        if (peek("|")) {
            next();
            while (!peek(")")) {
                parents.add(node(g, next()));
                if (peek(","))
                    next();
            }
        }
        expect(")");
        for (Node p : parents)
            Node.connectDirected(p, child);
        CategoricalProbability prob = child.getContents().getProbability();
        CategoricalVariable[] vars = prob.getVariables();
        int states = vars[0].numberValues();
        int columns = prob.getValues().length / states;
        double[] values = prob.getValues().clone();
        Map<Integer, List<Double>> rows = new LinkedHashMap<Integer, List<Double>>();
        List<Double> def = null;
        expect("{");
        while (!peek("}")) {
            String kw = next();
            if (kw.equals("table")) {
                List<Double> v = numbers();
                if (v.size() != values.length)
                    throw new ParseException("Table of " + vars[0].getName() + " needs " + values.length + " values");
                for (int i = 0; i < values.length; i++)
                    values[i] = v.get(i);
            } else if (kw.equals("default")) {
                def = numbers();
            } else if (kw.equals("property")) {
                next();
            } else if (kw.equals("(") && !m_quoted.get(m_pos - 1)) {
                int col = 0;
                for (int i = 1; i < vars.length; i++) {
                    int s = java.util.Arrays.asList(vars[i].getCategories()).indexOf(next());
                    if (s < 0)
                        throw new ParseException("Unknown state of " + vars[i].getName() + " at token " + m_pos);
                    col = col * vars[i].numberValues() + s;
                    if (peek(","))
                        next();
                }
                expect(")");
                rows.put(col, numbers());
            } else {
                throw new ParseException("Unexpected '" + kw + "' in probability of " + vars[0].getName());
            }
            expect(";");
        }
        next();
        for (int col = 0; col < columns; col++) {
            List<Double> v = rows.containsKey(col) ? rows.get(col) : def;
            if (v == null)
                continue;
            if (v.size() != states)
                throw new ParseException("Entry of " + vars[0].getName() + " needs " + states + " values");
            for (int s = 0; s < states; s++)
                values[s * columns + col] = v.get(s);
        }
        prob.setValues(values);
    }

    private List<Double> numbers() throws ParseException {
        List<Double> v = new ArrayList<Double>();
        while (!peek(";")) {
            String t = next();
            if (t.equals(","))
                continue;
            try {
                v.add(Double.parseDouble(t));
            } catch (NumberFormatException e) {
                throw new ParseException("Number expected, found '" + t + "'");
            }
        }
        return v;
    }

    private void skipBlock() throws ParseException {
        expect("{");
        for (int depth = 1; depth > 0; ) {
            String t = next();
            if (!m_quoted.get(m_pos - 1))
                depth += t.equals("{") ? 1 : t.equals("}") ? -1 : 0;
        }
    }

    private String next() throws ParseException {
        if (m_pos >= m_tokens.size())
            throw new ParseException("Unexpected end of network text");
        return m_tokens.get(m_pos++);
    }

    private boolean peek(String s) throws ParseException {
        if (m_pos >= m_tokens.size())
            throw new ParseException("Unexpected end of network text, '" + s + "' expected");
        return !m_quoted.get(m_pos) && m_tokens.get(m_pos).equals(s);
    }

    private void expect(String s) throws ParseException {
        if (!peek(s))
            throw new ParseException("'" + s + "' expected, found '" + m_tokens.get(m_pos) + "' at token " + m_pos);
        m_pos++;
    }

    private void tokenize(String t) throws ParseException {
        for (int i = 0, n = t.length(); i < n; ) {
            char ch = t.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (t.startsWith("//", i)) {
                while (i < n && t.charAt(i) != '\n')
                    i++;
            } else if (t.startsWith("/*", i)) {
                int end = t.indexOf("*/", i + 2);
                if (end < 0)
                    throw new ParseException("Unclosed comment");
                i = end + 2;
            } else if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < n && t.charAt(i) != '"'; i++)
                    sb.append(t.charAt(i) == '\\' && i + 1 < n ? t.charAt(++i) : t.charAt(i));
                if (i++ >= n)
                    throw new ParseException("Unclosed string");
                m_quoted.set(m_tokens.size());
                m_tokens.add(sb.toString());
            } else if ("{}()[];,|".indexOf(ch) >= 0) {
                m_tokens.add(String.valueOf(ch));
                i++;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(t.charAt(i)) && "{}()[];,|\"".indexOf(t.charAt(i)) < 0
                        && !t.startsWith("//", i) && !t.startsWith("/*", i))
                    i++;
                m_tokens.add(t.substring(start, i));
            }
        }
    }
}
