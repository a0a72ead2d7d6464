/*
 * Exercises the parameters that Model declares, covering how they describe themselves, their
 * values, the ways of taking parts, their output as expressions, and cloning. Each test builds a
 * fresh model, so parameter indexes start at 0 and follow declaration order. Expected values are
 * traced by row-major position. The error cases check which exception type each misuse raises.
 */
package privelix.fusion;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParameterImplTest
{
    /**
     * The buffer is sized by getNumNonzero, so it holds exactly the stored positions.
     */
    private static long[] sp(Parameter p)
    {
        long[] res = new long[p.getNumNonzero()];
        p.getSp(res, 0);
        return res;
    }

    /**
     * The cast fails with ClassCastException unless the expression is a Parameter, as the index
     * and pick results here are.
     */
    private static double[] value(Expression e)
    {
        return ((Parameter)e).getValue();
    }

    @Test
    public void declareAndDescribe()
    {
        Model M = new Model();
        Parameter p = M.parameter(new int[] { 2, 3 });
        long[] pattern = { 1, 6 };
        Parameter q = M.parameter(new int[] { 3, 4 }, pattern);
        // Changing the caller's array after the declaration must not alter q, because Model clones
        // the pattern.
        pattern[0] = 0;

        assertArrayEquals(new int[] { 2, 3 }, p.getShape());
        assertEquals(6, p.getSize());
        assertEquals(6, p.getNumNonzero());
        assertFalse(p.isSparse());
        assertArrayEquals(new long[] { 0, 1, 2, 3, 4, 5 }, sp(p));
        assertEquals("Parameter((2,3))", p.toString());

        assertEquals(12, q.getSize());
        assertEquals(2, q.getNumNonzero());
        assertArrayEquals(new long[] { 1, 6 }, sp(q));
        int[] idxs = new int[3];
        // Writing starts at offset 1, so slot 0 keeps its default 0 and q's indexes 6 and 7 follow
        // p's 0..5.
        q.getAllIndexes(idxs, 1);
        assertArrayEquals(new int[] { 0, 6, 7 }, idxs);
        assertEquals("Parameter((3,4),sparse)", q.toString());
        assertEquals("Parameter(())", M.parameter(new int[] {}).toString());
    }

    @Test
    public void setAndGetValues()
    {
        Model M = new Model();
        Parameter s = M.parameter(new int[] {});
        Parameter v = M.parameter(new int[] { 3 });
        Parameter A = M.parameter(new int[] { 2, 2 });
        Parameter sv = M.parameter(new int[] { 4 }, new long[] { 1, 3 });
        Parameter sA = M.parameter(new int[] { 2, 3 }, new long[] { 1, 5 });

        s.setValue(2.5);
        v.setValue(new double[] { 1, 2, 3 });
        A.setValue(new double[][] { { 1, 2 }, { 3, 4 } });
        // For a sparse parameter the flat input covers every position; only positions 1 and 3 are
        // kept, which gives 8 and 6.
        sv.setValue(new double[] { 9, 8, 7, 6 });
        sA.setValue(new double[][] { { 0, 1, 0 }, { 0, 0, 5 } });

        assertArrayEquals(new double[] { 2.5 }, s.getValue(), 0);
        assertArrayEquals(new double[] { 1, 2, 3 }, v.getValue(), 0);
        assertArrayEquals(new double[] { 1, 2, 3, 4 }, A.getValue(), 0);
        assertArrayEquals(new double[] { 8, 6 }, sv.getValue(), 0);
        assertArrayEquals(new double[] { 1, 5 }, sA.getValue(), 0);
        // The scalar form writes every stored entry; sv keeps its values because it owns other
        // indexes.
        sA.setValue(4);
        assertArrayEquals(new double[] { 4, 4 }, sA.getValue(), 0);
        assertArrayEquals(new double[] { 8, 6 }, sv.getValue(), 0);

        assertThrows(LengthError.class, () -> v.setValue(new double[] { 1, 2 }));
        // The flat sparse input must have the full size 4, not the entry count 2.
        assertThrows(LengthError.class, () -> sv.setValue(new double[] { 1, 2 }));
        assertThrows(LengthError.class, () -> A.setValue(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } }));
        // A 1x3 array doesn't fit shape {3}, and the expected error is LengthError, not
        // DimensionError.
        assertThrows(LengthError.class, () -> v.setValue(new double[][] { { 1, 2, 3 } }));
    }

    @Test
    public void index()
    {
        Model M = new Model();
        Parameter A = M.parameter(new int[] { 2, 3 });
        A.setValue(new double[] { 0, 1, 2, 3, 4, 5 });
        Parameter v = M.parameter(new int[] { 4 }, new long[] { 1, 3 });
        v.setValue(new double[] { 0, 7, 0, 9 });

        // (1,2) in a 2x3 shape is position 1*3+2 = 5, whose value is 5.
        assertArrayEquals(new double[] { 5 }, value(A.index(new int[] { 1, 2 })), 0);
        assertArrayEquals(new double[] { 9 }, value(v.index(3)), 0);
        assertArrayEquals(new double[] { 7 }, value(v.index(new int[] { 1 })), 0);
        // Position 2 is not stored, so the result is a sparse parameter with no stored entries
        // rather than an error.
        Parameter zero = (Parameter)v.index(2);
        assertTrue(zero.isSparse());
        assertEquals(0, zero.getNumNonzero());

        assertThrows(IndexError.class, () -> A.index(new int[] { 2, 0 }));
        assertThrows(IndexError.class, () -> v.index(-1));
        assertThrows(DimensionError.class, () -> A.index(new int[] { 1 }));
        assertThrows(DimensionError.class, () -> A.index(1));
    }

    @Test
    public void pick()
    {
        Model M = new Model();
        Parameter A = M.parameter(new int[] { 2, 3 });
        A.setValue(new double[] { 0, 1, 2, 3, 4, 5 });
        Parameter D = M.parameter(new int[] { 3, 3 }, new long[] { 0, 4, 8 });
        D.setValue(new double[] { 7, 0, 0, 0, 8, 0, 0, 0, 9 });
        Parameter v = M.parameter(new int[] { 3 });
        v.setValue(new double[] { 10, 11, 12 });

        assertArrayEquals(new double[] { 1, 5 }, value(A.pick(new int[][] { { 0, 1 }, { 1, 2 } })), 0);
        // (0,1) is not stored in D, so of the three picks only result positions 1 and 2 hold
        // entries, taken in pick order from (2,2)=9 and (0,0)=7.
        Parameter d = (Parameter)D.pick(new int[][] { { 0, 1 }, { 2, 2 }, { 0, 0 } });
        assertArrayEquals(new int[] { 3 }, d.getShape());
        assertArrayEquals(new long[] { 1, 2 }, sp(d));
        assertArrayEquals(new double[] { 9, 7 }, d.getValue(), 0);
        assertArrayEquals(new double[] { 12, 10 }, value(v.pick(new int[] { 2, 0 })), 0);

        assertThrows(IndexError.class, () -> A.pick(new int[][] { { 0, 1 }, { 0, 3 } }));
        assertThrows(DimensionError.class, () -> A.pick(new int[][] { { 0 } }));
        // The one-list form fails with DimensionError on a 2-D parameter, even for an empty list.
        assertThrows(DimensionError.class, () -> A.pick(new int[] {}));
    }

    @Test
    public void slice()
    {
        Model M = new Model();
        Parameter A = M.parameter(new int[] { 3, 4 });
        A.setValue(new double[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
        Parameter S = M.parameter(new int[] { 3, 4 }, new long[] { 1, 6, 9, 11 });
        Parameter v = M.parameter(new int[] { 5 });
        v.setValue(new double[] { 0, 1, 2, 3, 4 });
        Parameter sv = M.parameter(new int[] { 5 }, new long[] { 0, 2, 4 });

        // Rows 1..2 and columns 1..2 of the 3x4, which are positions 5, 6, 9 and 10.
        Parameter a = A.slice(new int[] { 1, 1 }, new int[] { 3, 3 });
        assertArrayEquals(new int[] { 2, 2 }, a.getShape());
        assertArrayEquals(new double[] { 5, 6, 9, 10 }, a.getValue(), 0);
        // Stored positions 6=(1,2) and 9=(2,1) land at local (0,1)=1 and (1,0)=2; positions 1 and
        // 11 fall outside.
        assertArrayEquals(new long[] { 1, 2 }, sp(S.slice(new int[] { 1, 1 }, new int[] { 3, 3 })));
        assertArrayEquals(new double[] { 1, 2 }, v.slice(1, 3).getValue(), 0);
        // Entries 2 and 4 shift down by the start 1 to become 1 and 3; entry 0 is dropped.
        assertArrayEquals(new long[] { 1, 3 }, sp(sv.slice(1, 5)));

        // first equal to last in dimension 0 gives an empty range, which is rejected.
        assertThrows(IndexError.class, () -> A.slice(new int[] { 1, 1 }, new int[] { 1, 3 }));
        // last may equal a dimension but not exceed it, and here 5 > 4.
        assertThrows(IndexError.class, () -> A.slice(new int[] { 0, 0 }, new int[] { 3, 5 }));
        assertThrows(IndexError.class, () -> v.slice(2, 6));
        assertThrows(DimensionError.class, () -> A.slice(new int[] { 0 }, new int[] { 1 }));
        assertThrows(DimensionError.class, () -> A.slice(0, 1));
    }

    @Test
    public void reshape()
    {
        Model M = new Model();
        Parameter A = M.parameter(new int[] { 2, 3 });
        A.setValue(new double[] { 0, 1, 2, 3, 4, 5 });

        Parameter B = A.reshape(new int[] { 3, 2 });
        assertArrayEquals(new int[] { 3, 2 }, B.getShape());
        // Row-major order is kept: (1,1) in the 3x2 shape is position 1*2+1 = 3.
        assertArrayEquals(new double[] { 3 }, value(B.index(new int[] { 1, 1 })), 0);
        assertThrows(DimensionError.class, () -> A.reshape(new int[] { 4, 2 }));
    }

    @Test
    public void evalWritesOneTermPerEntry()
    {
        Model M = new Model();
        Parameter A = M.parameter(new int[] { 2, 2 });
        Parameter S = M.parameter(new int[] { 2, 3 }, new long[] { 1, 5 });
        WorkStack rs = new WorkStack();

        // A owns indexes 0..3 and S owns 4..5; no values are set, so cconst shows indexes, not
        // values.
        A.asExpr().eval(rs, new WorkStack(), new WorkStack());
        // Saved before the second push, because rs's bases then describe S while A's part stays in
        // place.
        int Acconst = rs.cconst_base;
        S.asExpr().eval(rs, new WorkStack(), new WorkStack());

        assertEquals(2, rs.nd);
        // nelem counts S's two stored entries, not its six positions.
        assertEquals(2, rs.nelem);
        assertTrue(rs.hassp);
        assertArrayEquals(new int[] { 2, 3 }, new int[] { rs.i32[rs.shape_base], rs.i32[rs.shape_base + 1] });
        // ptr and codeptr both run 0, 1, 2, so each element has one term and each term has one
        // code atom.
        for (int i = 0; i <= 2; ++i)
        {
            assertEquals(i, rs.i32[rs.ptr_base + i]);
            assertEquals(i, rs.i32[rs.codeptr_base + i]);
        }
        assertArrayEquals(new long[] { 1, 5 }, new long[] { rs.i64[rs.sp_base], rs.i64[rs.sp_base + 1] });
        assertArrayEquals(new int[] { 1, 1 }, new int[] { rs.i32[rs.code_base], rs.i32[rs.code_base + 1] });
        // S's entries carry parameter indexes 4 and 5.
        assertArrayEquals(new double[] { 4, 5 }, new double[] { rs.f64[rs.cconst_base], rs.f64[rs.cconst_base + 1] }, 0);
        assertArrayEquals(new double[] { 0, 1, 2, 3 }, java.util.Arrays.copyOfRange(rs.f64, Acconst, Acconst + 4), 0);
    }

    @Test
    public void cloneTakesValuesFromTheOtherModel()
    {
        Model M1 = new Model();
        Model M2 = new Model();
        Parameter p = M1.parameter(new int[] { 2 });
        M2.parameter(new int[] { 2 }).setValue(new double[] { 5, 6 });
        p.setValue(new double[] { 1, 2 });

        // The clone keeps p's indexes 0 and 1 but reads them from M2, where they hold 5 and 6.
        Parameter c = p.clone(M2);
        assertSame(M2, c.getModel());
        assertArrayEquals(new double[] { 5, 6 }, c.getValue(), 0);
        assertArrayEquals(new double[] { 1, 2 }, p.getValue(), 0);
    }
}
