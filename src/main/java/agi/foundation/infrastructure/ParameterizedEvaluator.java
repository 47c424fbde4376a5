package agi.foundation.infrastructure;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * The common part of the parameterized evaluators: an evaluator that sets the value of a parameter,
 * then evaluates an inner evaluator that reads it. Writing the parameter makes it unsafe to share
 * between threads.
 * @param <TParameter> The type of the parameter's value.
 * @param <TEvaluator> The type of the inner evaluator.
 */
abstract class ParameterizedEvaluator<TParameter, TEvaluator extends IEvaluator> extends Evaluator
{
    @Nonnull
    private final IEvaluatorParameter<TParameter> m_parameter;
    @Nonnull
    private final TEvaluator m_evaluator;

    ParameterizedEvaluator(@Nonnull EvaluatorGroup group, @Nonnull TEvaluator evaluator, @Nonnull IEvaluatorParameter<TParameter> parameter)
    {
        super(group);
        m_evaluator = evaluator;
        m_parameter = parameter;
    }

    ParameterizedEvaluator(@Nonnull ParameterizedEvaluator<TParameter, TEvaluator> existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // Shared with the original rather than copied, so the copy sets the same parameter that
        // the inner evaluators read.
        m_parameter = existingInstance.m_parameter;
        // Under CopyForAnotherThread, an inner evaluator that is not thread-safe is cloned;
        // otherwise the same inner evaluator is kept.
        m_evaluator = context.updateReference(existingInstance.m_evaluator);
    }

    /**
     * Sets the value of the parameter without evaluating.
     */
    public final void setValues(TParameter value)
    {
        // The value stays in the parameter after evaluating, so every reader of the parameter sees
        // it until it is set again.
        m_parameter.setValue(value);
    }

    /**
     * Sets the value of the parameter and gets the inner evaluator, ready to evaluate with it.
     */
    final TEvaluator withValue(TParameter value)
    {
        // The value is set before the inner evaluator is handed back, because the inner evaluator
        // reads the parameter when it evaluates.
        setValues(value);
        return m_evaluator;
    }

    @Override
    public final TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
    {
        return m_evaluator.getAvailabilityIntervals(consideredIntervals);
    }

    @Override
    public final boolean isAvailable(JulianDate date)
    {
        return m_evaluator.isAvailable(date);
    }

    @Override
    public final boolean getIsThreadSafe()
    {
        // Always false, because evaluating writes the shared parameter and two threads would
        // overwrite each other's value.
        return false;
    }
}
