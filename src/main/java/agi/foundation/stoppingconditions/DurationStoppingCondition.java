package agi.foundation.stoppingconditions;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterizedValueDefinition;
import agi.foundation.infrastructure.ValueDefinition;
import agi.foundation.infrastructure.ValueEvaluator;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * Stops a propagation when the time elapsed since its initial state reaches a duration. The
 * duration is signed: a propagation backward in time stops on a negative duration. The function of
 * the condition is the elapsed time in seconds.
 */
public class DurationStoppingCondition extends StoppingCondition
{
    /**
     * In seconds, the same unit as evaluate and getThreshold.
     */
    private static final double s_toleranceInSeconds = 1e-8;

    private ValueDefinition<Duration> m_threshold;

    /**
     * Initializes a condition on a duration. The threshold is a {@link ParameterizedValueDefinition}
     * whose parameter holds the duration, so that an operator can change it through the parameter.
     * @param threshold The duration.
     */
    public DurationStoppingCondition(@Nonnull Duration threshold)
    {
        final ParameterizedValueDefinition<Duration> definition = new ParameterizedValueDefinition<Duration>();
        definition.getParameter().setValue(threshold);
        m_threshold = definition;
    }

    /**
     * Initializes a copy of a condition.
     */
    protected DurationStoppingCondition(@Nonnull DurationStoppingCondition existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The threshold definition is mapped through the context, so a copy shares or clones it as
        // the context decides.
        m_threshold = context.updateReference(existingInstance.m_threshold);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new DurationStoppingCondition(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        return super.checkForSameDefinition(other) && areSameDefinition(m_threshold, ((DurationStoppingCondition) other).m_threshold);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_threshold));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_threshold);
    }

    /**
     * Gets the duration after which the condition stops.
     */
    @Nonnull
    public final ValueDefinition<Duration> getThreshold()
    {
        return m_threshold;
    }

    /**
     * Sets the duration after which the condition stops, such as the threshold of an operator or
     * the value of a variable.
     */
    public final void setThreshold(@Nonnull ValueDefinition<Duration> value)
    {
        // A frozen condition rejects the change.
        throwIfFrozen();
        m_threshold = value;
    }

    @Override
    protected StoppingConditionEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The duration is not fixed here; the evaluator reads it again on each getThreshold call.
        return new Evaluator(group, this, m_threshold.getEvaluator(group));
    }

    /**
     * Measures the elapsed time from the state it was initialized with.
     */
    private static final class Evaluator extends StoppingConditionEvaluator
    {
        private final ValueEvaluator<Duration> m_threshold;
        private JulianDate m_initialDate;

        Evaluator(@Nonnull EvaluatorGroup group, @Nonnull DurationStoppingCondition identifier, @Nonnull ValueEvaluator<Duration> threshold)
        {
            super(group, identifier, s_toleranceInSeconds);
            m_threshold = threshold;
        }

        private Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);
            m_threshold = context.updateReference(existingInstance.m_threshold);
            // Keeping the initial date lets a copy made during a propagation keep measuring from
            // the same start.
            m_initialDate = existingInstance.m_initialDate;
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        @Override
        public void initialize(@Nonnull ITimeBasedState initialState)
        {
            // Must run before evaluate, which measures from this date.
            m_initialDate = initialState.getCurrentDate();
        }

        @Override
        public double evaluate(@Nonnull ITimeBasedState state)
        {
            // Signed elapsed time. A state 90 s after the initial date gives 90; a state 90 s
            // before it gives -90, which meets a threshold of -90 s.
            return state.getCurrentDate().subtract(m_initialDate).getTotalSeconds();
        }

        @Override
        protected double getThreshold()
        {
            return m_threshold.evaluate().getTotalSeconds();
        }

        @Override
        protected void dispose(boolean disposing)
        {
            if (disposing)
            {
                // Releases only the threshold evaluator this evaluator was given.
                m_threshold.dispose();
            }
        }
    }
}
