package agi.foundation.numericalmethods;

/**
 * The arguments of the events a {@link SolvableMultivariableFunction} raises after a solver
 * evaluated it.
 */
public class SolverFunctionEvaluatedEventArgs
{
    /**
     * The results are held without a copy, so a handler that changes their arrays changes them
     * wherever the results are held.
     */
    private final SolvableMultivariableFunctionResults m_functionResults;

    /**
     * Initializes the arguments.
     * @param functionResults The results of the evaluation.
     */
    public SolverFunctionEvaluatedEventArgs(SolvableMultivariableFunctionResults functionResults)
    {
        m_functionResults = functionResults;
    }

    /**
     * Gets the results of the evaluation.
     */
    public final SolvableMultivariableFunctionResults getFunctionResults()
    {
        return m_functionResults;
    }
}
