/*
 * Multiplies a shape's dimensions into a long element count; any zero dimension gives 0.
 */
package privelix.fusion;

/**
 * Shape arithmetic.
 */
public class Set
{
    /** The number of elements of the given shape; 1 for the scalar shape {}. */
    public static long size(int[] shape)
    {
        long n = 1;
        for (int i = 0; i < shape.length; ++i)
            n *= shape[i];
        return n;
    }
}
