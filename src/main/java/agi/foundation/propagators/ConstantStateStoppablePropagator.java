package agi.foundation.propagators;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.stoppingconditions.StoppingConditionEvaluator;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A stoppable propagator that keeps the state as it was handed in while the date advances by its
 * step. It has no initial state of its own.
 */
public class ConstantStateStoppablePropagator extends StoppablePropagatorDefinition
{
    /**
     * Used when setStep is never called.
     */
    @Nonnull
    private Duration m_step = Duration.fromSeconds(60.0);

    /**
     * Initializes a propagator with a step of 60 seconds.
     */
    public ConstantStateStoppablePropagator()
    {
    }

    /**
     * Initializes a copy of a propagator.
     */
    protected ConstantStateStoppablePropagator(@Nonnull ConstantStateStoppablePropagator existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_step = existingInstance.m_step;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ConstantStateStoppablePropagator(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // The cast is reached only when the base check passes, since && stops evaluation
        // otherwise.
        return super.checkForSameDefinition(other) && m_step.equals(((ConstantStateStoppablePropagator) other).m_step);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Built from the same fields that checkForSameDefinition compares, so equal definitions
        // hash alike.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), m_step.hashCode());
    }

    /**
     * Gets the step by which the date advances; a positive duration.
     */
    @Nonnull
    public final Duration getStep()
    {
        return m_step;
    }

    /**
     * Sets the step by which the date advances; a positive duration.
     */
    public final void setStep(@Nonnull Duration value)
    {
        // Checked before assigning, so a frozen definition keeps its step.
        throwIfFrozen();
        m_step = value;
    }

    @Override
    protected StoppablePropagator createStoppablePropagator(@Nonnull EvaluatorGroup group, @Nonnull List<StoppingConditionEvaluator> evaluators,
                                                            @Nonnull List<StateElementAdapter> adapters)
    {
        // The step is passed when the propagator is made. A later setStep changes only propagators
        // created after it.
        return new Propagator(group, m_step, evaluators, adapters);
    }

    /**
     * Moves a copy of the state to the date after the step.
     */
    private static final class Propagator extends StoppablePropagator
    {
        Propagator(@Nonnull EvaluatorGroup group, @Nonnull Duration step, @Nonnull List<StoppingConditionEvaluator> evaluators,
                   @Nonnull List<StateElementAdapter> adapters)
        {
            super(group, step, evaluators, adapters);
        }

        private Propagator(@Nonnull Propagator existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Propagator(this, context);
        }

        @Override
        public ITimeBasedState getInitialState(@Nonnull IntegrationSense sense)
        {
            // There is no state of its own, so propagation must start from a state handed in.
            return null;
        }

        @Override
        protected ITimeBasedState propagate(@Nonnull ITimeBasedState state, @Nonnull Duration step)
        {
            final ITimeBasedState result = convertState(state);
            // Only the date changes; the element motions are those given by convertState. The date
            // advances by the step passed in here.
            result.setCurrentDate(JulianDate.add(state.getCurrentDate(), step));
            return result;
        }
    }
}
