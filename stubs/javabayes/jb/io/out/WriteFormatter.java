// Stand-in for the javabayes network library's WriteFormatter, written from this project's callers.
package javabayes.jb.io.out;

import javabayes.jb.graph.Graph;

/**
 * Writes a network in one text format.
 */
public interface WriteFormatter
{
    void write(java.io.Writer out, Graph graph) throws java.io.IOException;
}
