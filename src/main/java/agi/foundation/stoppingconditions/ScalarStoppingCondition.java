package agi.foundation.stoppingconditions;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ValueDefinition;
import agi.foundation.infrastructure.ValueEvaluator;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.propagators.advanced.PropagationStateParameter;

import javax.annotation.Nonnull;

/**
 * Stops a propagation when a {@link Scalar} crosses a threshold. The scalar is evaluated at the date
 * of each state after {@link PropagationStateParameter#getDefaultInstance()} is set to that state,
 * so a scalar built on that parameter reads the propagated state. The threshold is read at each
 * check, so an operator that changes it changes where the condition stops.
 */
public class ScalarStoppingCondition extends StoppingCondition
{
    private Scalar m_scalar;
    private ValueDefinition<Double> m_threshold;
    private double m_tolerance;

    /**
     * Initializes a condition.
     * @param scalar The scalar whose crossing stops.
     * @param threshold The value that the scalar crosses.
     * @param tolerance How close to the threshold the scalar must be where the crossing is found.
     * @param stopType The direction of the crossing that stops.
     */
    public ScalarStoppingCondition(Scalar scalar, double threshold, double tolerance, @Nonnull StopType stopType)
    {
        m_scalar = scalar;
        // Held as a value definition so that setThreshold can later put in a threshold that
        // changes, such as an operator's. The evaluator reads it at each check.
        m_threshold = ValueDefinition.toValueDefinition(threshold);
        m_tolerance = tolerance;
        // The stop type is kept by the base class in a private field, so it is set through the
        // base class setter.
        setTypeOfStoppingCondition(stopType);
    }

    /**
     * Initializes a copy of a condition.
     */
    protected ScalarStoppingCondition(@Nonnull ScalarStoppingCondition existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The scalar and the threshold go through the copy context. The tolerance is a plain
        // number and is copied as it is.
        m_scalar = context.updateReference(existingInstance.m_scalar);
        m_threshold = context.updateReference(existingInstance.m_threshold);
        m_tolerance = existingInstance.m_tolerance;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ScalarStoppingCondition(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        if (!super.checkForSameDefinition(other))
        {
            return false;
        }
        // This cast holds because the base check has already returned false for an object of any
        // other class.
        final ScalarStoppingCondition condition = (ScalarStoppingCondition) other;
        // Every field compared here must also feed computeCurrentDefinitionHashCode, so that equal
        // definitions give equal hash codes.
        return areSameDefinition(m_scalar, condition.m_scalar) && areSameDefinition(m_threshold, condition.m_threshold) && m_tolerance == condition.m_tolerance;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_scalar),
            getDefinitionHashCode(m_threshold), Double.hashCode(m_tolerance));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The tolerance is a number, not a definitional object, so only the scalar and the
        // threshold are enumerated.
        enumerator.enumerate(m_scalar);
        enumerator.enumerate(m_threshold);
    }

    /**
     * Gets the value that the scalar crosses.
     */
    @Nonnull
    public final ValueDefinition<Double> getThreshold()
    {
        return m_threshold;
    }

    /**
     * Sets the value that the scalar crosses, such as the threshold of an operator.
     */
    public final void setThreshold(@Nonnull ValueDefinition<Double> value)
    {
        throwIfFrozen();
        m_threshold = value;
    }

    @Override
    protected StoppingConditionEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The tolerance is fixed in the evaluator when it is created. The threshold evaluator is
        // read again at every check.
        return new Evaluator(group, this, m_scalar.getEvaluator(group), m_threshold.getEvaluator(group), m_tolerance);
    }

    /**
     * Evaluates the scalar on the propagated state.
     */
    private static final class Evaluator extends StoppingConditionEvaluator
    {
        private final ScalarEvaluator m_scalar;
        private final ValueEvaluator<Double> m_threshold;

        Evaluator(@Nonnull EvaluatorGroup group, @Nonnull ScalarStoppingCondition identifier, @Nonnull ScalarEvaluator scalar,
                  @Nonnull ValueEvaluator<Double> threshold, double tolerance)
        {
            super(group, identifier, tolerance);
            m_scalar = scalar;
            m_threshold = threshold;
        }

        private Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);
            m_scalar = context.updateReference(existingInstance.m_scalar);
            m_threshold = context.updateReference(existingInstance.m_threshold);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        @Override
        public double evaluate(@Nonnull ITimeBasedState state)
        {
            // This must run before the scalar is evaluated. A scalar built on the propagation
            // state parameter reads whichever state was set last, so evaluating first would read
            // the state from the previous call.
            PropagationStateParameter.getDefaultInstance().setValue(new PropagationEvaluationInformation(state));
            // The scalar gets only the date. It reaches the state itself only through the
            // parameter set above.
            return m_scalar.evaluate(state.getCurrentDate());
        }

        @Override
        protected double getThreshold()
        {
            // The threshold is evaluated on every call rather than once at creation, so a changed
            // threshold applies from the next crossing check onward.
            return m_threshold.evaluate();
        }

        @Override
        protected void dispose(boolean disposing)
        {
            if (disposing)
            {
                m_scalar.dispose();
                m_threshold.dispose();
            }
        }
    }
}
