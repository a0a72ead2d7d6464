package privelix.fusion;

/**
 * Something that writes itself onto a work stack as one expression.
 */
public interface Expression
{
    /** Pushes the expression onto rs; ws and xs are scratch stacks. */
    void eval(WorkStack rs, WorkStack ws, WorkStack xs);
}
