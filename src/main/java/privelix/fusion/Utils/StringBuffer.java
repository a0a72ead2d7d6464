/*
 * Wraps a StringBuilder; each call to a appends a string or int in order, and toString returns the
 * text gathered so far.
 */
package privelix.fusion.Utils;

/**
 * A text buffer whose appends return the buffer, so they chain.
 */
public class StringBuffer
{
    private StringBuilder sb = new StringBuilder();

    public StringBuffer a(String s)
    {
        sb.append(s);
        return this;
    }

    public StringBuffer a(int i)
    {
        sb.append(i);
        return this;
    }

    @Override
    public String toString()
    {
        return sb.toString();
    }
}
