/*
 * Declares a dense 2x3 and a sparse diagonal 3x3 parameter in one model, sets their values and
 * prints entries taken by index, slice, reshape and pick. It then pushes A onto a work stack and
 * prints the pieces of the written expression. Only stored entries are printed, so D shows 7, 8
 * and 9.
 */
package privelix.fusion;

import java.util.Arrays;

/**
 * Declares a dense and a sparse parameter, sets and reads their values, takes parts of them and
 * evaluates one as an expression.
 */
public class Example
{
    public static void main(String[] args)
    {
        Model M = new Model();

        Parameter A = M.parameter(new int[] { 2, 3 });
        A.setValue(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } });
        System.out.println(A + " values " + Arrays.toString(A.getValue()));

        // A 3x3 parameter with entries on the diagonal only.
        Parameter D = M.parameter(new int[] { 3, 3 }, new long[] { 0, 4, 8 });
        D.setValue(new double[] { 7, 0, 0, 0, 8, 0, 0, 0, 9 });
        System.out.println(D + " values " + Arrays.toString(D.getValue()));

        System.out.println("A[1,2] = " + Arrays.toString(((Parameter)A.index(new int[] { 1, 2 })).getValue()));
        System.out.println("D[1,1] = " + Arrays.toString(((Parameter)D.index(new int[] { 1, 1 })).getValue()));
        // Rows 0..1 and columns 1..2 with exclusive ends, giving 2, 3, 5, 6.
        System.out.println("A[:,1:3] = " + Arrays.toString(A.slice(new int[] { 0, 1 }, new int[] { 2, 3 }).getValue()));
        System.out.println("A as 3x2: " + A.reshape(new int[] { 3, 2 }));
        // (0,1) is not stored in D, so only 7 and 9 come back.
        System.out.println("D picked at (0,0),(0,1),(2,2): " + Arrays.toString(((Parameter)D.pick(new int[][] { { 0, 0 }, { 0, 1 }, { 2, 2 } })).getValue()));

        WorkStack rs = new WorkStack();
        A.asExpr().eval(rs, new WorkStack(), new WorkStack());
        System.out.println("eval shape   " + Arrays.toString(Arrays.copyOfRange(rs.i32, rs.shape_base, rs.shape_base + rs.nd)));
        System.out.println("eval ptr     " + Arrays.toString(Arrays.copyOfRange(rs.i32, rs.ptr_base, rs.ptr_base + rs.nelem + 1)));
        System.out.println("eval code    " + Arrays.toString(Arrays.copyOfRange(rs.i32, rs.code_base, rs.code_base + rs.ncodeatom)));
        // The eval test shows that cconst holds the entries' parameter indexes, here 0 to 5, not
        // the values 1 to 6.
        System.out.println("eval cconst  " + Arrays.toString(Arrays.copyOfRange(rs.f64, rs.cconst_base, rs.cconst_base + rs.ncodeatom)));
    }
}
