/*
 * Unchecked exception the tests expect when a value array doesn't match the shape.
 */
package privelix.fusion;

public class LengthError extends RuntimeException
{
    public LengthError(String msg)
    {
        super(msg);
    }
}
