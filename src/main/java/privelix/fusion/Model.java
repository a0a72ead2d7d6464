/*
 * Hands out consecutive parameter indexes and stores one double per index in a growing array.
 * Parameters keep only their indexes and read or write values through getParameterValue and
 * setParameterValue. Each declaration appends its slots, so a 2x3 parameter declared first owns
 * 0..5 and a later one with three entries owns 6..8.
 */
package privelix.fusion;

import java.util.Arrays;

/**
 * An optimization model. It declares parameters and holds their values, one per parameter index.
 */
public class Model
{
    /**
     * This array only grows, and Arrays.copyOf starts each new slot at 0.0.
     */
    private double[] values = new double[0];

    /** Declares a dense parameter of the given shape, with one new index per element. */
    public Parameter parameter(int[] shape)
    {
        return new ParameterImpl(this, shape, null, newIndexes((int)Set.size(shape)));
    }

    /**
     * Declares a sparse parameter whose entries sit at the row-major positions sp, in ascending
     * order, with one new index per entry.
     */
    public Parameter parameter(int[] shape, long[] sp)
    {
        // Cloning sp keeps later changes to the caller's array out of the parameter.
        return new ParameterImpl(this, shape, sp.clone(), newIndexes(sp.length));
    }

    private int[] newIndexes(int n)
    {
        int[] idxs = new int[n];
        for (int i = 0; i < n; ++i)
            idxs[i] = values.length + i;
        values = Arrays.copyOf(values, values.length + n);
        return idxs;
    }

    public double[] getParameterValue(int[] idxs)
    {
        double[] res = new double[idxs.length];
        for (int i = 0; i < idxs.length; ++i)
            res[i] = values[idxs[i]];
        return res;
    }

    /** Stores values[i] at idxs[i]; values beyond idxs.length are ignored. */
    public void setParameterValue(int[] idxs, double[] values)
    {
        for (int i = 0; i < idxs.length; ++i)
            this.values[idxs[i]] = values[i];
    }
}
