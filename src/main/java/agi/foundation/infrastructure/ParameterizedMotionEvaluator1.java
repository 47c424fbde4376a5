package agi.foundation.infrastructure;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * A motion evaluator bound to a parameter: it sets the parameter's value, then evaluates the
 * evaluator that it wraps. Made by {@code EvaluatorGroup.parameterize}.
 * @param <TParameter> The type of the parameter's value.
 * @param <TResult> The type of the value evaluated.
 */
public final class ParameterizedMotionEvaluator1<TParameter, TResult> extends ParameterizedEvaluator<TParameter, MotionEvaluator1<TResult>>
{
    /**
     * Initializes an evaluator.
     * @param group The group that the evaluator belongs to.
     * @param evaluator The evaluator that reads the parameter.
     * @param parameter The parameter.
     */
    public ParameterizedMotionEvaluator1(@Nonnull EvaluatorGroup group, @Nonnull MotionEvaluator1<TResult> evaluator, @Nonnull IEvaluatorParameter<TParameter> parameter)
    {
        // The evaluator should be one that reads this parameter; nothing here checks that it does.
        super(group, evaluator, parameter);
    }

    private ParameterizedMotionEvaluator1(@Nonnull ParameterizedMotionEvaluator1<TParameter, TResult> existingInstance, @Nonnull CopyContext context)
    {
        // ParameterizedEvaluator keeps the same parameter and resolves the inner evaluator through
        // the context.
        super(existingInstance, context);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ParameterizedMotionEvaluator1<TParameter, TResult>(this, context);
    }

    /**
     * Sets the parameter's value, then evaluates the value at a date.
     */
    public TResult evaluate(@Nonnull JulianDate date, TParameter parameterValue)
    {
        // Order matters: the parameter is set first, then the inner evaluator runs and reads it.
        // The value stays set afterward.
        return withValue(parameterValue).evaluate(date);
    }
}
