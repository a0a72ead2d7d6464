/*
 * Returns a new array with the same contents, made by clone.
 */
package privelix.fusion.Utils;

public class Tools
{
    public static int[] arraycopy(int[] a)
    {
        return a.clone();
    }
}
