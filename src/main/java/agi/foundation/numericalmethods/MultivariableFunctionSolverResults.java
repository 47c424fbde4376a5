package agi.foundation.numericalmethods;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The outcome of one run of a {@link MultivariableFunctionSolver}.
 */
public class MultivariableFunctionSolverResults
{
    private final boolean m_aborted;
    private final boolean m_converged;
    private final List<MultivariableFunctionSolverIterationResults> m_iterations;
    private final double[] m_nextRunsInitialValues;

    /**
     * Initializes the outcome of a run.
     * @param aborted Whether the run was canceled before it finished.
     * @param converged Whether every constraint was met.
     * @param iterations The iterations kept, in order; the last one is the final iteration.
     * @param nextRunsInitialValues The variable values that the next run starts from.
     */
    public MultivariableFunctionSolverResults(boolean aborted, boolean converged, @Nonnull List<MultivariableFunctionSolverIterationResults> iterations,
                                              @Nonnull double[] nextRunsInitialValues)
    {
        m_aborted = aborted;
        m_converged = converged;
        // A read-only view of the list given, not a copy, so later changes to that list still show
        // here.
        m_iterations = Collections.unmodifiableList(iterations);
        // The getter returns a clone, so callers cannot change what the next run starts from.
        m_nextRunsInitialValues = nextRunsInitialValues;
    }

    /**
     * Gets whether the run was canceled before it finished.
     */
    public final boolean getAborted()
    {
        return m_aborted;
    }

    /**
     * Gets whether every constraint was met.
     */
    public final boolean getConverged()
    {
        return m_converged;
    }

    /**
     * Gets the iterations kept: all of them, or only the final one when only final results were asked for.
     */
    @Nonnull
    public final List<MultivariableFunctionSolverIterationResults> getIterations()
    {
        return m_iterations;
    }

    /**
     * Gets the final iteration, or {@code null} when no iteration was run.
     */
    public final MultivariableFunctionSolverIterationResults getFinalIteration()
    {
        // An empty list gives null rather than throwing.
        return m_iterations.isEmpty() ? null : m_iterations.get(m_iterations.size() - 1);
    }

    /**
     * Gets the variable values that the next run starts from: the final iteration's, or, when the run
     * ended at its iteration limit, those after its last step.
     */
    @Nonnull
    public final double[] getNextRunsInitialValues()
    {
        // A new array on every call.
        return m_nextRunsInitialValues.clone();
    }
}
