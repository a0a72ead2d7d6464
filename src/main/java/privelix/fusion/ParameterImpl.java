/*
 * Holds a block of model parameters laid out over a shape, in one of two forms. In the dense form,
 * nidxs holds one model parameter index per element in row-major order and sp is null. In the
 * sparse form, sp holds the row-major positions of the stored elements, which index() searches
 * assuming ascending order, and nidxs holds the parameter index for each. Indexing, picking,
 * slicing and reshaping build new instances bound to the same model, re-encoding positions for the
 * new shape. eval writes the parameter into a WorkStack as an expression of parameter references,
 * and getValue and setValue move values to and from the model through nidxs.
 */
package privelix.fusion;

import java.util.Arrays;

import privelix.fusion.Utils.Tools;

/** 
 * Model parameter set. Used for instantiating parametrized expresions.
 * It can be either dense or sparse.
 */
public class ParameterImpl implements Parameter
{
    /**
     * Element count of the full shape, computed once at construction; slice(int,int) and
     * setValue(double) read it.
     */
    private long size;
    /**
     * Model parameter index of each stored element: one per element in row-major order when dense,
     * parallel to sp when sparse.
     */
    private int[] nidxs;
    /**
     * Row-major positions of stored elements, or null for a dense parameter; a non-null empty
     * array marks a sparse parameter with no entries.
     */
    private long[] sp;
    private int[] shape;
    private Model model;

    @Override
    public Parameter clone(Model client)
    {
        return new ParameterImpl(this,client);
    }

    /**
     * Shares the shape, sp and nidxs arrays of A instead of copying them, and binds the result to
     * client.
     */
    protected ParameterImpl(ParameterImpl A, Model client)
    {
        this.model = client;
        this.shape = A.shape;
        this.sp    = A.sp;
        this.size  = A.size;
        this.nidxs = A.nidxs;
    }

    /**
     * Copies shape and nidxs but keeps the passed sp array itself.
     */
    protected ParameterImpl(Model client, int[] shape, long[] sp, int[] nidxs)
    {
        this.model = client;
        this.shape = Tools.arraycopy(shape);
        this.sp    = sp;
        this.size  = Set.size(shape);
        this.nidxs = Tools.arraycopy(nidxs);
    }

    @Override
    public String toString()
    {
        // Prints e.g. Parameter((2,3),sparse) for a sparse 2x3 parameter, or Parameter(()) for a
        // scalar.
        privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer().a("Parameter((");
        if (shape.length > 0)
            buf.a(shape[0]);
        for (int i = 1; i < shape.length; i++)
            buf.a(",").a(shape[i]);
        buf.a(")");
        if (sp != null) buf.a(",sparse");
        buf.a(")");
        return buf.toString();
    }

    @Override
    public Expression pick(final int[][] indexes)
    {
        // Element i of the result is index(indexes[i]); a sparse parameter keeps only the rows
        // that fall on stored entries, at their row positions.
        int[] newnidxs = new int[indexes.length];
        long[] newsp = new long[indexes.length];
        // For a dense parameter every index() call yields one entry, so all rows are kept and
        // newsp is dropped because sp is null; for a sparse one, picking positions 3 and 5 where
        // only 5 is stored gives sp {1}.
        int nnz = 0;
        for (int i = 0; i < indexes.length; ++i)
        {
            ParameterImpl e = (ParameterImpl)index(indexes[i]);
            if (e.nidxs.length > 0)
            {
                newsp[nnz] = i;
                newnidxs[nnz++] = e.nidxs[0];
            }
        }
        return new ParameterImpl(model, new int[] { indexes.length },
                                 sp == null ? null : Arrays.copyOf(newsp, nnz), Arrays.copyOf(newnidxs, nnz));
    }

    @Override
    public Expression pick(final int[] indexes)
    {
        // Only for 1D parameters; each index becomes a one-element coordinate so the work goes
        // through pick(int[][]).
        if (shape.length != 1)
            throw new DimensionError("Index has incorrect dimension");
        int[][] rows = new int[indexes.length][];
        for (int i = 0; i < indexes.length; ++i)
            rows[i] = new int[] { indexes[i] };
        return pick(rows);
    }

    @Override
    public Expression index(final int[] indexes)
    {
      if (shape.length != indexes.length)
        throw new DimensionError("Index has incorrect dimension");

      for (int i = 0; i < indexes.length; i++)
        if (indexes[i] < 0 || indexes[i] >= shape[i])
          throw new IndexError("Index out of bounds");

      if (sp == null)
      {
        // Row-major linear index
        long idx = indexes[0];
        // For shape (2,3) and indexes (1,2) this gives 1*3+2 = 5.
        for (int i = 1; i < indexes.length; ++i)
          idx = idx*shape[i] + indexes[i];

        // The result is a dense scalar, with an empty shape, holding the one parameter index.
        return new ParameterImpl(model, new int[]{}, null, new int[]{ nidxs[(int)idx] });
      }
      else
      {
        long idx = indexes[0];
        for (int i = 1; i < indexes.length; ++i)
          idx = idx*shape[i] + indexes[i];
        int pos = 0;
        // Linear scan that stops at the first position not below idx; it finds the entry only
        // because sp is ascending, an order that slice and pick keep.
        while (pos < sp.length && sp[pos] < idx)
            ++pos;
        if (pos < sp.length && sp[pos] == idx)
        {
          return new ParameterImpl(model, new int[] {}, null, new int[] { nidxs[pos] });
        }
        else
        {
          // An unstored element yields a sparse scalar with no entries, which pick detects through
          // its empty nidxs.
          return new ParameterImpl(model, new int[] {}, new long[] {}, new int[] {});
        }
      }
    }

    @Override
    public Expression index(int ofs)
    {
        // Same as index(int[]) for a 1D parameter, where the offset is itself the linear position.
        if (shape.length != 1)
            throw new DimensionError("Index has incorrect dimension");
        if (ofs < 0 || ofs >= shape[0])
            throw new IndexError("Index out of bounds");
        if (sp == null)
        {
            return new ParameterImpl(model, new int[]{}, null, new int[]{ nidxs[ofs] });
        }
        else
        {
            int pos = 0;
            while (pos < sp.length && sp[pos] < ofs)
                ++pos;
            if (pos < sp.length && sp[pos] == ofs)
            {
                return new ParameterImpl(model, new int[] {}, null, new int[] { nidxs[pos] });
            }
            else
            {
                return new ParameterImpl(model, new int[] {}, new long[] {}, new int[] {});
            }
        }
    }

    @Override
    public void eval(WorkStack rs, WorkStack ws, WorkStack xs)
    {
        int nd     = shape.length;
        int nnz    = nidxs.length;
        boolean isSparse = sp != null;

        rs.alloc_expr(nd, nnz, nnz, isSparse,nnz);
        int[] i32     = rs.i32;
        long[] i64    = rs.i64;
        double[] f64  = rs.f64;

        final int ptr_base      = rs.ptr_base;
        final int nidxs_base    = rs.nidxs_base;
        final int cof_base      = rs.cof_base;
        final int shape_base    = rs.shape_base;
        final int codeptr_base  = rs.codeptr_base;
        final int code_base     = rs.code_base;
        final int cconst_base   = rs.cconst_base;
        final int sp_base       = rs.sp_base;

        i32[ptr_base]   = 0;
        for (int i = 0; i < nd; ++i) i32[shape_base+i]   = shape[i];
        // ptr and codeptr both run 0,1,...,nnz, giving each row exactly one term and each term one
        // code entry; term indices and coefficients are zeroed.
        for (int i = 0; i < nnz; ++i) i64[nidxs_base+i]  = 0;
        for (int i = 0; i < nnz; ++i) f64[cof_base+i]    = 0;
        for (int i = 0; i < nnz+1; ++i) i32[ptr_base+i]       = i;
        for (int i = 0; i < nnz+1; ++i) i32[codeptr_base+i]   = i;
        // Positions are written only for a sparse parameter; dense rows are laid out in order.
        if (isSparse)
          for (int i = 0; i < nnz; ++i) i64[sp_base+i]      = sp[i];
        // Each entry is a single parameter-reference op whose constant is the parameter index
        for (int i = 0; i < nnz; ++i) { i32[code_base+i] = 1; f64[cconst_base+i] = nidxs[i]; }
    }

    @Override public void getSp(long[] idxs,int idxi)
    {
        // For a dense parameter the positions written are simply 0..n-1 for its n entries; idxs
        // must have room from idxi onward.
        if (sp != null)
          for (int i = 0; i < sp.length; ++i) idxs[i+idxi] = sp[i];
        else
          for (int i = 0; i < nidxs.length; ++i) idxs[i+idxi] = i;
    }

    @Override public boolean isSparse() { return sp != null; }

    @Override
    public Parameter slice(final int[] first,final int[] last)
    {
      if (first.length != last.length || first.length != shape.length)
        throw new DimensionError("Invalid index dimension");

      final int nd = first.length;
      // last is exclusive and every range must be non-empty.
      for (int i = 0; i < nd; ++i)
        if (first[i] < 0 || first[i] >= last[i] || last[i] > shape[i])
          throw new IndexError("Invalid index");

      // Row-major strides: shape (2,3,4) gives stride (12,4,1).
      final long []stride = new long[nd];
      stride[nd-1] = 1;
      for (int i = 1; i < nd; ++i)
        stride[shape.length-i-1] = stride[shape.length-i]*shape[shape.length-i];

      final int []j = new int[nd];
      final int []newshape = new int[nd];
      for (int i = 0; i < nd; ++i)
        newshape[i] = last[i]-first[i];

      if (sp == null)
      {
        // Dense case: walks every element position k, recovers its coordinates and keeps those
        // inside the box, so results stay in row-major order of the new shape; shape (2,3) with
        // first (0,1), last (2,3) keeps k = 1,2,4,5.
        int nnz = 1; for (int i = 0; i < nd; ++i) nnz *= newshape[i];
        int []newnidxs = new int[nnz];

        int q = 0;
        for (int k = 0; k < nidxs.length; ++k)
        {
          for (int i = 0; i < nd; ++i)
            j[i] = (int)((k / stride[i]) % shape[i]);
          boolean inslice = true;
          for (int i = 0; i < nd; ++i)
            inslice = (inslice && first[i] <= j[i] && j[i] < last[i]);

          if (inslice)
          {
            newnidxs[q++] = nidxs[k];
          }
        }

        return new ParameterImpl(model, newshape, null, newnidxs);
      }
      else
      {
        // Sparse case: a first pass counts stored entries inside the box so the output arrays can
        // be sized, and a second pass fills them.
        int nnz = 0;
        for (int k = 0; k < nidxs.length; ++k)
        {
          for (int i = 0; i < nd; ++i)
            j[i] = (int)((sp[k] / stride[i]) % shape[i]);

          boolean inslice = true;
          for (int i = 0; i < nd; ++i)
            inslice = (inslice && first[i] <= j[i] && j[i] < last[i]);

          if (inslice)
            ++nnz;
        }

        final int []newnidxs = new int[nnz];
        final long []newsp = new long[nnz];
        // Positions are re-encoded relative to first with strides of the new shape: in shape
        // (2,3), position 5 is (1,2); with first (1,1), last (2,3) the new shape is (1,2),
        // newstride (2,1) and the new position is 0*2+1*1 = 1.
        final long []newstride = new long[nd];
        newstride[nd-1] = 1;
        for (int i = 1; i < nd; ++i)
          newstride[shape.length-i-1] = newstride[shape.length-i]*newshape[shape.length-i];

        nnz = 0;
        for (int k = 0; k < nidxs.length; ++k)
        {
          for (int i = 0; i < nd; ++i)
            j[i] = (int)((sp[k] / stride[i]) % shape[i]);

          boolean inslice = true;
          for (int i = 0; i < nd; ++i)
            inslice = (inslice && first[i] <= j[i] && j[i] < last[i]);

          if (inslice)
          {
            long newidx = 0;
            for (int i = 0; i < nd; ++i)
              newidx += (j[i] - first[i]) * newstride[i];

            newsp[nnz] = newidx;
            newnidxs[nnz] = nidxs[k];
            ++nnz;
          }
        }
        return new ParameterImpl(model, newshape, newsp, newnidxs);
      }
    }

    @Override
    public Parameter slice(int ofs1, int ofs2)
    {
      if (shape.length != 1)
        throw new DimensionError("Invalid index dimension");

      // ofs2 is exclusive and is checked against the full element count.
      if (ofs1 < 0 || ofs1 >= ofs2 || ofs2 > size)
        throw new IndexError("Invalid index");
      if (sp == null)
      {
          int []newnidxs = new int[ofs2-ofs1];
          for (int i = 0; i < newnidxs.length; ++i)
              newnidxs[i] = nidxs[ofs1+i];

          return new ParameterImpl(model, new int[] { ofs2 - ofs1 }, null, newnidxs);
      }
      else
      {
          // Two passes again, with positions shifted down by ofs1; sp {1,4,7} sliced to (3,8)
          // gives sp {1,4}.
          int nnz = 0;
          for (int i = 0; i < sp.length; ++i)
              if (ofs1 <= sp[i] && sp[i] < ofs2)
                  ++nnz;

          int []newnidxs = new int[nnz];
          long []newsp = new long[nnz];
          int q = 0;

          for (int i = 0; i < sp.length; ++i)
              if (ofs1 <= sp[i] && sp[i] < ofs2)
              {
                  newnidxs[q] = nidxs[i];
                  newsp[q] = sp[i]-ofs1;
                  ++q;
              }

          return new ParameterImpl(model, new int[]{ofs2-ofs1}, newsp, newnidxs);
        }
    }

    @Override
    public Parameter reshape(int[] shape)
    {
        // Only the shape changes: positions are row-major linear offsets, so sp and nidxs keep
        // their meaning under any shape with the same Set.size.
        if (Set.size(shape) != Set.size(this.shape))
            throw new DimensionError("Incompatible shape for resize");
        return new ParameterImpl(model, shape, sp, nidxs);
    }

    @Override
    public Expression asExpr()
    {
        return new ExprParameter(this);
    }

    @Override public long   getSize()
    {
        // Counts every element of the shape, including unstored ones of a sparse parameter, unlike
        // getNumNonzero.
        return Set.size(shape);
    }

    @Override public int    getNumNonzero()
    {
        return nidxs.length;
    }

    @Override public int    getND()
    {
        return shape.length;
    }

    /**
     * Returns a copy so callers cannot alter this parameter's shape.
     */
    @Override public int []  getShape() { return Tools.arraycopy(shape); }

    @Override public int    getDim(int i)  { return shape[i]; }

    @Override public void   getAllIndexes(int[] idxs, int ofs)
    {
      // idxs must have room for getNumNonzero() entries starting at ofs.
      for (int i = 0; i < nidxs.length; ++i) idxs[ofs+i] = nidxs[i];
    }

    @Override public int    getIndex(int i) { return nidxs[i]; }


    @Override
    public double[] getValue()
    {
       // The model returns values for the stored entries only, in nidxs order.
       return model.getParameterValue(nidxs);
    }

    @Override
    public void setValue(double[][] value)
    {
        // Only 2D parameters; the row count and the length of the first row must match the shape.
        if (getND() != 2 || value.length != shape[0] || value[0].length != shape[1]) throw new LengthError("Mismatching value shape");

        if (sp != null)
        {
          double [] valuesrc = new double[sp.length];
          // Each sparse position maps to row sp/cols and column sp%cols; with 3 columns, position
          // 4 reads value[1][1].
          for (int i = 0; i < valuesrc.length; ++i)
            valuesrc[i] = value[(int)(sp[i]/shape[1])][(int)(sp[i]%shape[1])];
          model.setParameterValue(nidxs,valuesrc);
        }
        else
        {
          // Dense case: flattens rows in row-major order so values line up with nidxs.
          double [] valuesrc = new double[shape[0]*shape[1]];
          int q = 0;
          for (int i = 0; i < shape[0]; i++)
            for (int j = 0; j < shape[1]; j++)
              valuesrc[q++] = value[i][j];
          model.setParameterValue(nidxs,valuesrc);
        }
    }

    @Override
    public void setValue(double[] value)
    {
        // A dense parameter takes one value per element; a sparse one takes a full-length array
        // and sends only the values at its stored positions.
        if (sp == null)
        {
            if (value.length != nidxs.length) throw new LengthError("Length of value array is incorrect");
            model.setParameterValue(nidxs,value);
        }
        else
        {
            if (value.length != getSize())
                throw new LengthError("Length of value array is incorrect");

            double [] valuesrc = new double[nidxs.length];
            for (int i=0; i < valuesrc.length; ++i)
                valuesrc[i] = value[(int)sp[i]];
            model.setParameterValue(nidxs,valuesrc);
        }
    }

    @Override
    public void setValue(double value)
    {
        // Builds size copies of value and sends them with nidxs to the model.
        double [] val_ = new double[(int)size];
        for (int i=0; i < val_.length; ++i)
            val_[i] = value;
        model.setParameterValue(nidxs,val_);
    }

    @Override public Model getModel()
    {
        return model;
    }
}
