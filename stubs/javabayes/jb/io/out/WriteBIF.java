// Stand-in for the javabayes network library's WriteBIF, written from this project's callers.
package javabayes.jb.io.out;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

/**
 * Writes a graph as BIF text: the position as property "position = (x, y)", explanatory nodes
 * with property "mode = explanation", every table in one "table" line.
 */
public class WriteBIF implements WriteFormatter
{
    public WriteBIF() {
    }

    public void write(Writer out, Graph graph) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("network ").append(quote(graph.getName() == null ? "" : graph.getName())).append(" {\n}\n");
        for (Node n : graph.getNodes()) {
            ContentsChanceNode c = n.getContents();
            sb.append("variable ").append(quote(n.getName())).append(" {\n    type discrete[")
              .append(c.getVariable().numberValues()).append("] {");
            for (String s : c.getVariable().getCategories())
                sb.append(' ').append(quote(s));
            sb.append(" };\n");
            sb.append("    property ").append(quote("position = (" + n.getPosition().x + ", " + n.getPosition().y + ")")).append(";\n");
            if (c.isExplanatory())
                sb.append("    property \"mode = explanation\";\n");
            for (Object p : c.getVariableProperties())
                sb.append("    property ").append(quote(p.toString())).append(";\n");
            sb.append("}\n");
        }
        for (Node n : graph.getNodes()) {
            sb.append("probability ( ").append(quote(n.getName()));
            Enumeration<Edge> parents = n.getParents();
            for (String sep = " | "; parents != null && parents.hasMoreElements(); sep = ", ")
                sb.append(sep).append(quote(parents.nextElement().getNodeOut().getName()));
            sb.append(" ) {\n    table");
            for (double d : n.getContents().getProbability().getValues())
                sb.append(' ').append(d);
            sb.append(";\n}\n");
        }
        out.write(sb.toString());
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
