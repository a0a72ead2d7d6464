/*
 * Unchecked exception the tests expect when an index or slice bound is out of range.
 */
package privelix.fusion;

public class IndexError extends RuntimeException
{
    public IndexError(String msg)
    {
        super(msg);
    }
}
