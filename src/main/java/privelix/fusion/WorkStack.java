/*
 * Lays expressions back to back: alloc_expr places each new one after the previous end in all
 * three arrays and records its bases. Earlier expressions stay where they are, so a caller must
 * save a base before the next push in order to reach them.
 */
package privelix.fusion;

import java.util.Arrays;

/**
 * A stack of expressions held in three flat arrays. Each expression lies in i32 as shape[nd],
 * ptr[nelem+1], codeptr[nnz+1] and code[ncodeatom]; in i64 as nidxs[nnz] and, when it has a
 * sparsity pattern, sp[nelem]; in f64 as cof[nnz] and cconst[ncodeatom]. The bases and sizes
 * describe the expression allocated last.
 */
public class WorkStack
{
    public int[] i32 = new int[0];
    public long[] i64 = new long[0];
    public double[] f64 = new double[0];

    public int shape_base, ptr_base, codeptr_base, code_base;
    public int nidxs_base, sp_base;
    public int cof_base, cconst_base;

    public int nd, nelem, nnz, ncodeatom;
    public boolean hassp;

    /**
     * Next free position in each array; these only advance.
     */
    private int pi32, pi64, pf64;

    /** Reserves one expression on top of the stack, growing the arrays as needed. */
    public void alloc_expr(int nd, int nelem, int nnz, boolean hassp, int ncodeatom)
    {
        this.nd = nd;
        this.nelem = nelem;
        this.nnz = nnz;
        this.hassp = hassp;
        this.ncodeatom = ncodeatom;

        // Example on an empty stack with nd 2, nelem 2, nnz 2, ncodeatom 2 and a pattern: the i32
        // bases are 0, 2, 5, 8 with end 10; i64 0, 2 with end 4; f64 0, 2 with end 4.
        shape_base = pi32;
        ptr_base = shape_base + nd;
        codeptr_base = ptr_base + nelem + 1;
        code_base = codeptr_base + nnz + 1;
        pi32 = code_base + ncodeatom;

        nidxs_base = pi64;
        sp_base = nidxs_base + nnz;
        pi64 = sp_base + (hassp ? nelem : 0);

        cof_base = pf64;
        cconst_base = cof_base + nnz;
        pf64 = cconst_base + ncodeatom;

        // Arrays are copied only when too short, which keeps the expressions already written.
        if (i32.length < pi32) i32 = Arrays.copyOf(i32, pi32);
        if (i64.length < pi64) i64 = Arrays.copyOf(i64, pi64);
        if (f64.length < pf64) f64 = Arrays.copyOf(f64, pf64);
    }
}
