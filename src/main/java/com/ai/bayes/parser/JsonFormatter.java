/*
 * Builds the text recursively: a non-empty map or list opens its bracket, puts each member on its
 * own line at the parent indent plus two spaces, and closes at the parent indent. Any other value
 * goes to JSONValue.toJSONString on one line.
 */
package com.ai.bayes.parser;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Pretty-prints a JSON object: one member or element per line, indented by two spaces per level.
 */
public class JsonFormatter {

    public static String format(JSONObject object) {
        StringBuilder sb = new StringBuilder();
        format(object, "", sb);
        return sb.toString();
    }

    private static void format(Object value, String indent, StringBuilder sb) {
        // Empty maps and lists fall to the else branch and print inline as {} or [].
        if (value instanceof Map && !((Map) value).isEmpty()) {
            sb.append("{\n");
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Keys are turned into strings and escaped by JSONValue, so a non-string key still
                // yields a quoted JSON key.
                sb.append(indent).append("  ").append(JSONValue.toJSONString(String.valueOf(e.getKey()))).append(": ");
                format(e.getValue(), indent + "  ", sb);
                // A comma follows every member except the last.
                sb.append(it.hasNext() ? ",\n" : "\n");
            }
            sb.append(indent).append("}");
        } else if (value instanceof List && !((List) value).isEmpty()) {
            sb.append("[\n");
            for (Iterator it = ((List) value).iterator(); it.hasNext();) {
                sb.append(indent).append("  ");
                format(it.next(), indent + "  ", sb);
                sb.append(it.hasNext() ? ",\n" : "\n");
            }
            sb.append(indent).append("]");
        } else {
            sb.append(JSONValue.toJSONString(value));
        }
    }
}
