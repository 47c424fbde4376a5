package agi.foundation.numericalmethods;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.IDisposable;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An iterative solver that adjusts the variables of a {@link SolvableMultivariableFunction} until
 * its constraints reach their desired values. The variable and constraint settings are in the
 * function's order; two solvers of the same type with equal settings are the same definition.
 */
public abstract class MultivariableFunctionSolver extends DefinitionalObject implements IDisposable
{
    /**
     * Indexed in the function's variable order; getVariables hands out this list itself, so edits
     * change the solver directly.
     */
    private final List<SolverVariableSettings> m_variables = new ArrayList<SolverVariableSettings>();
    private final List<SolverConstraintSettings> m_constraints = new ArrayList<SolverConstraintSettings>();
    private SolvableMultivariableFunction m_function;
    private MultivariableFunctionSolverResults m_lastRunsResults;

    /**
     * Initializes a solver with no variables, constraints or function.
     */
    protected MultivariableFunctionSolver()
    {
    }

    /**
     * Initializes a copy of a solver, with copies of its constraint settings.
     * @param existingInstance The solver to copy.
     * @param context The context of the copy.
     */
    protected MultivariableFunctionSolver(@Nonnull MultivariableFunctionSolver existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // Variable settings are shared with the original solver, while each constraint setting is
        // rebuilt.
        m_variables.addAll(existingInstance.m_variables);
        for (final SolverConstraintSettings constraint : existingInstance.m_constraints)
        {
            // New settings objects with the same desired value, tolerance and scaling, so the copy
            // holds its own objects.
            m_constraints.add(new SolverConstraintSettings(constraint.getDesiredValue(), constraint.getTolerance(), constraint.getScaling()));
        }
        // Goes through the context so a copy of the function made in the same context replaces the
        // original.
        m_function = context.updateReference(existingInstance.m_function);
        // Shared, so the copy's next run starts where the original's last run ended.
        m_lastRunsResults = existingInstance.m_lastRunsResults;
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // The class must match exactly, so two solver types with equal settings differ. The
        // function and last results are not compared.
        return other != null && other.getClass() == getClass()
            && collectionItemsAreSameDefinition(m_variables, ((MultivariableFunctionSolver) other).m_variables)
            && collectionItemsAreSameDefinition(m_constraints, ((MultivariableFunctionSolver) other).m_constraints);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Hashes the same parts that checkForSameDefinition compares, so solvers that are the same
        // definition hash alike.
        return HashCode.combine(getClass().getName().hashCode(), getCollectionHashCode(m_variables), getCollectionHashCode(m_constraints));
    }

    /**
     * Gets the live list of the variables' settings.
     */
    @Nonnull
    public final List<SolverVariableSettings> getVariables()
    {
        return m_variables;
    }

    /**
     * Gets the live list of the constraints' settings.
     */
    @Nonnull
    public final List<SolverConstraintSettings> getConstraints()
    {
        return m_constraints;
    }

    /**
     * Gets the function to solve.
     */
    public final SolvableMultivariableFunction getFunction()
    {
        return m_function;
    }

    /**
     * Sets the function to solve.
     */
    public final void setFunction(SolvableMultivariableFunction value)
    {
        m_function = value;
    }

    /**
     * Gets the results of the last run, or {@code null} when there was none since the last reset.
     */
    public final MultivariableFunctionSolverResults getLastRunsResults()
    {
        return m_lastRunsResults;
    }

    /**
     * Sets the results of the last run, as when a prior run is restored.
     */
    public final void setLastRunsResults(MultivariableFunctionSolverResults value)
    {
        m_lastRunsResults = value;
    }

    /**
     * Forgets the results of the last run.
     */
    public void reset()
    {
        // After this, the next run starts from each variable's initial value.
        m_lastRunsResults = null;
    }

    /**
     * Runs the solver from where its last run left the variables, or after a reset from their
     * initial values, applies the final iteration's results to
     * the function and keeps the outcome as the last run's results.
     * @param maxIterations The largest number of iterations (function evaluations at unperturbed values).
     * @param onlyReportFinalResults Whether only the final iteration is kept in the results.
     * @param progress Receives the progress and may ask to cancel; may be {@code null}.
     * @return The outcome of the run.
     */
    public abstract MultivariableFunctionSolverResults findSolution(int maxIterations, boolean onlyReportFinalResults, ITrackCalculationProgress progress);

    /**
     * Evaluates the function and raises its normal or perturbed evaluation event with the results.
     * @param variableValues The values of the variables.
     * @param perturbed Whether this is an evaluation for the numerical derivatives.
     * @param progress Receives the progress and may ask to cancel; may be {@code null}.
     * @return The results of the evaluation.
     */
    protected final SolvableMultivariableFunctionResults evaluateFunction(double[] variableValues, boolean perturbed, ITrackCalculationProgress progress)
    {
        // A function must be set first; when none is set this throws a NullPointerException.
        final SolvableMultivariableFunctionResults results = m_function.evaluate(variableValues, progress);
        // The event is raised after the evaluation, and the flag tells listeners whether it was
        // made for the derivatives.
        m_function.raiseFunctionEvaluated(perturbed, new SolverFunctionEvaluatedEventArgs(results));
        return results;
    }

    /**
     * Releases the function and the last run's results.
     */
    @Override
    public void dispose()
    {
        // After this, runs fail until a function is set again.
        m_function = null;
        m_lastRunsResults = null;
    }
}
