/*
 * Unchecked exception the tests expect when index or shape dimension counts disagree.
 */
package privelix.fusion;

public class DimensionError extends RuntimeException
{
    public DimensionError(String msg)
    {
        super(msg);
    }
}
