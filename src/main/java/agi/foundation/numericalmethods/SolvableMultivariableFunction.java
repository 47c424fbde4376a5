package agi.foundation.numericalmethods;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.infrastructure.IThreadAware;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * A function of variables that yields constraint values, which a {@link MultivariableFunctionSolver}
 * drives to their desired values. It holds the perturbation of each variable and the finite-difference
 * method for the numerical derivatives, and raises an event after each normal and each perturbed
 * evaluation by the solver.
 */
public abstract class SolvableMultivariableFunction implements ICloneWithContext, IThreadAware
{
    /**
     * This is null until a subclass sets it, with one entry per variable in the solver's order.
     */
    private double[] m_perturbationValues;
    @Nonnull
    private FiniteDifferenceMethod m_differenceMethod = FiniteDifferenceMethod.getDefault();
    /**
     * Handlers live in atomic references, so adding, removing and raising need no lock.
     */
    private final AtomicReference<EventHandler<SolverFunctionEvaluatedEventArgs>> m_normalEvaluation =
        new AtomicReference<EventHandler<SolverFunctionEvaluatedEventArgs>>();
    private final AtomicReference<EventHandler<SolverFunctionEvaluatedEventArgs>> m_perturbedEvaluation =
        new AtomicReference<EventHandler<SolverFunctionEvaluatedEventArgs>>();

    /**
     * Initializes a function with no perturbation values and the default difference method.
     */
    protected SolvableMultivariableFunction()
    {
    }

    /**
     * Initializes a copy of a function; the copy has the same event handlers.
     * @param existingInstance The function to copy.
     * @param context The context of the copy.
     */
    protected SolvableMultivariableFunction(@Nonnull SolvableMultivariableFunction existingInstance, @Nonnull CopyContext context)
    {
        // The mapping is added before the fields are copied, so references to the original met
        // later in the same copy resolve to this one.
        context.addObjectMapping(existingInstance, this);
        // The array is cloned so that setting an element on one function leaves the other's
        // perturbations unchanged. A null array stays null.
        m_perturbationValues = existingInstance.m_perturbationValues == null ? null : existingInstance.m_perturbationValues.clone();
        m_differenceMethod = existingInstance.m_differenceMethod;
        // The copy raises its events to the same handlers as the original.
        m_normalEvaluation.set(existingInstance.m_normalEvaluation.get());
        m_perturbedEvaluation.set(existingInstance.m_perturbedEvaluation.get());
    }

    /**
     * Evaluates the function.
     * @param variableValues The values of the variables, in the solver's order.
     * @param progress Receives the progress and may ask to cancel; may be {@code null}.
     * @return The variable values and the constraint values they produce.
     */
    public abstract SolvableMultivariableFunctionResults evaluate(double[] variableValues, ITrackCalculationProgress progress);

    /**
     * Applies the results of an evaluation, such as the solver's final one, to whatever the function
     * drives; by default nothing.
     * @param results The results to apply.
     */
    public void applyResults(SolvableMultivariableFunctionResults results)
    {
    }

    /**
     * Gets the perturbation of each variable for the numerical derivatives, in the solver's order.
     */
    public final double[] getPerturbationValues()
    {
        // This returns the held array, not a copy, so changing its elements changes this
        // function's perturbations.
        return m_perturbationValues;
    }

    /**
     * Sets the perturbation of each variable for the numerical derivatives, in the solver's order.
     */
    protected final void setPerturbationValues(double[] value)
    {
        // The array is stored as given, without a copy.
        m_perturbationValues = value;
    }

    /**
     * Gets the method by which the variables are perturbed for the numerical derivatives.
     */
    @Nonnull
    public final FiniteDifferenceMethod getDifferenceMethod()
    {
        return m_differenceMethod;
    }

    /**
     * Sets the method by which the variables are perturbed for the numerical derivatives.
     */
    protected final void setDifferenceMethod(@Nonnull FiniteDifferenceMethod value)
    {
        m_differenceMethod = value;
    }

    /**
     * Adds a handler of the event raised after each normal (unperturbed) evaluation by the solver.
     */
    public final void addNormalFunctionEvaluationEvent(EventHandler<SolverFunctionEvaluatedEventArgs> value)
    {
        // updateAndGet may rerun the lambda when threads contend, so combine must have no side
        // effects. A handler added at the same time as another is not lost.
        m_normalEvaluation.updateAndGet(handler -> EventHandler.combine(handler, value));
    }

    /**
     * Removes a handler of the event raised after each normal evaluation.
     */
    public final void removeNormalFunctionEvaluationEvent(EventHandler<SolverFunctionEvaluatedEventArgs> value)
    {
        m_normalEvaluation.updateAndGet(handler -> EventHandler.remove(handler, value));
    }

    /**
     * Adds a handler of the event raised after each perturbed evaluation by the solver.
     */
    public final void addPerturbedFunctionEvaluationEvent(EventHandler<SolverFunctionEvaluatedEventArgs> value)
    {
        m_perturbedEvaluation.updateAndGet(handler -> EventHandler.combine(handler, value));
    }

    /**
     * Removes a handler of the event raised after each perturbed evaluation.
     */
    public final void removePerturbedFunctionEvaluationEvent(EventHandler<SolverFunctionEvaluatedEventArgs> value)
    {
        m_perturbedEvaluation.updateAndGet(handler -> EventHandler.remove(handler, value));
    }

    /**
     * Raises the normal or the perturbed evaluation event, with this function as the sender.
     */
    final void raiseFunctionEvaluated(boolean perturbed, SolverFunctionEvaluatedEventArgs e)
    {
        // The handler is read once into a local, so a removal on another thread between the null
        // check and the call cannot make it null.
        final EventHandler<SolverFunctionEvaluatedEventArgs> handler = (perturbed ? m_perturbedEvaluation : m_normalEvaluation).get();
        if (handler != null)
        {
            handler.invoke(this, e);
        }
    }
}
