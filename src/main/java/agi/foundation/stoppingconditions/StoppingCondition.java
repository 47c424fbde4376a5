package agi.foundation.stoppingconditions;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * The definition of a condition that ends a propagation: a function of the propagated state that
 * stops the propagation where it crosses its threshold in the direction of its {@link StopType}.
 */
public abstract class StoppingCondition extends DefinitionalObject
{
    private String m_name;
    @Nonnull
    private StoppingConditionEnabled m_enabled = StoppingConditionEnabled.ENABLED;
    @Nonnull
    private StopType m_stopType = StopType.ANY_THRESHOLD;

    /**
     * Initializes a new condition: enabled, stopping on any crossing of its threshold.
     */
    protected StoppingCondition()
    {
    }

    /**
     * Initializes a copy of a condition.
     */
    protected StoppingCondition(@Nonnull StoppingCondition existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_name = existingInstance.m_name;
        m_enabled = existingInstance.m_enabled;
        m_stopType = existingInstance.m_stopType;
    }

    /**
     * Compares the settings of this class; subclasses add theirs. Conditions of different classes
     * are never the same definition.
     */
    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Comparing exact classes instead of using instanceof keeps the check symmetric between a
        // class and its subclasses. It also guarantees the casts here and in subclass overrides.
        if (other == null || other.getClass() != getClass())
        {
            return false;
        }
        final StoppingCondition condition = (StoppingCondition) other;
        // Each field compared here is also hashed in computeCurrentDefinitionHashCode. Keep the
        // two in step.
        return areSameDefinition(m_name, condition.m_name) && m_enabled == condition.m_enabled && m_stopType == condition.m_stopType;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The class name is part of the hash to match the class check in checkForSameDefinition.
        // The enum ordinals are hashed, so reordering the constants of an enum changes hash codes
        // but not equality.
        return HashCode.combine(getClass().getName().hashCode(), getDefinitionHashCode(m_name), m_enabled.ordinal(), m_stopType.ordinal());
    }

    /**
     * Gets the name of this condition.
     */
    public final String getName()
    {
        return m_name;
    }

    /**
     * Sets the name of this condition.
     */
    public final void setName(String value)
    {
        throwIfFrozen();
        m_name = value;
    }

    /**
     * Gets whether this condition stops a propagation. The default is {@link StoppingConditionEnabled#ENABLED}.
     */
    @Nonnull
    public final StoppingConditionEnabled getEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets whether this condition stops a propagation. The evaluators made afterwards start with this value.
     */
    public final void setEnabled(@Nonnull StoppingConditionEnabled value)
    {
        throwIfFrozen();
        // An evaluator copies this value when it is created. Evaluators that already exist keep
        // their own value, which they can change themselves.
        m_enabled = value;
    }

    /**
     * Gets the direction of the crossing that stops. The default is {@link StopType#ANY_THRESHOLD}.
     */
    @Nonnull
    public final StopType getTypeOfStoppingCondition()
    {
        return m_stopType;
    }

    /**
     * Sets the direction of the crossing that stops.
     */
    public final void setTypeOfStoppingCondition(@Nonnull StopType value)
    {
        throwIfFrozen();
        // An evaluator reads the stop type only when it is created, so evaluators that already
        // exist keep the old direction.
        m_stopType = value;
    }

    /**
     * Gets the evaluator of this condition in a group. A group makes one evaluator per condition,
     * so every caller in the group (the propagator and the segments that enable or disable the
     * condition) shares it.
     * @param group The group that the evaluator belongs to.
     */
    public final StoppingConditionEvaluator getEvaluator(@Nonnull EvaluatorGroup group)
    {
        // Creation goes through the group instead of calling createEvaluator directly, so the
        // group can return the evaluator it has already made for this condition.
        return group.createEvaluator(new EvaluatorGroup.Callback0<StoppingConditionEvaluator>(this, "createEvaluator", EvaluatorGroup.class)
        {
            @Override
            public StoppingConditionEvaluator invoke(EvaluatorGroup evaluatorGroup)
            {
                return createEvaluator(evaluatorGroup);
            }
        });
    }

    /**
     * Creates a new evaluator of this condition; called once per group by {@link #getEvaluator}.
     * @param group The group that the evaluator belongs to.
     */
    protected abstract StoppingConditionEvaluator createEvaluator(@Nonnull EvaluatorGroup group);
}
