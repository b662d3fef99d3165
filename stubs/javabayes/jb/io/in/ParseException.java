// Stand-in for the javabayes network library's ParseException, written from this project's callers.
package javabayes.jb.io.in;

/**
 * A network text could not be read.
 */
public class ParseException extends Exception
{
    public ParseException(String msg) {
        super(msg);
    }
}
