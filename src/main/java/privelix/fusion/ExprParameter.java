/*
 * Wraps a parameter as an expression; eval passes all three stacks straight to the parameter's own
 * eval.
 */
package privelix.fusion;

/**
 * A parameter seen as an expression: it evaluates to the parameter's own entries.
 */
public class ExprParameter implements Expression
{
    private Parameter p;

    public ExprParameter(Parameter p)
    {
        this.p = p;
    }

    @Override
    public void eval(WorkStack rs, WorkStack ws, WorkStack xs)
    {
        p.eval(rs, ws, xs);
    }
}
