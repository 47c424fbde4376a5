package agi.foundation.numericalmethods;

/**
 * The results of one iteration of a {@link MultivariableFunctionSolver}.
 */
public class MultivariableFunctionSolverIterationResults
{
    private final SolvableMultivariableFunctionResults m_functionResult;

    /**
     * Initializes the results of an iteration.
     * @param functionResult The results of the iteration's (unperturbed) function evaluation.
     */
    public MultivariableFunctionSolverIterationResults(SolvableMultivariableFunctionResults functionResult)
    {
        // Holds only the unperturbed evaluation. The perturbed evaluations made for the
        // derivatives are not kept.
        m_functionResult = functionResult;
    }

    /**
     * Gets the results of the iteration's (unperturbed) function evaluation.
     */
    public final SolvableMultivariableFunctionResults getFunctionResult()
    {
        return m_functionResult;
    }
}
