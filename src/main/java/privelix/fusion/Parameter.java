/*
 * Gathers the operations shared by dense and sparse parameters: reading the shape and stored
 * entries, taking parts through index, pick, slice and reshape, and setting values. Values go to
 * the owning model by parameter index.
 */
package privelix.fusion;

/**
 * A dense or sparse block of model parameters, usable as an expression.
 */
public interface Parameter extends Expression
{
    /** The same parameter, with its values taken from client. */
    Parameter clone(Model client);

    Expression pick(int[][] indexes);

    /**
     * The tests expect this one-list form only on 1-D parameters; elsewhere it raises
     * DimensionError.
     */
    Expression pick(int[] indexes);

    Expression index(int[] indexes);

    Expression index(int ofs);

    /** Writes the row-major positions of the stored entries from idxs[idxi] on. */
    void getSp(long[] idxs, int idxi);

    boolean isSparse();

    /** The sub-block from first (inclusive) to last (exclusive) in each dimension. */
    Parameter slice(int[] first, int[] last);

    Parameter slice(int ofs1, int ofs2);

    Parameter reshape(int[] shape);

    Expression asExpr();

    long getSize();

    /**
     * Counts stored entries: every element when dense, only the pattern positions when sparse.
     */
    int getNumNonzero();

    int getND();

    int[] getShape();

    int getDim(int i);

    /** Writes the parameter indexes of the stored entries from idxs[ofs] on. */
    void getAllIndexes(int[] idxs, int ofs);

    int getIndex(int i);

    /** The values of the stored entries. */
    double[] getValue();

    void setValue(double[][] value);

    void setValue(double[] value);

    void setValue(double value);

    Model getModel();
}
