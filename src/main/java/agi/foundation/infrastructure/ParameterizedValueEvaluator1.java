package agi.foundation.infrastructure;

import agi.foundation.EvaluatorGroup;

import javax.annotation.Nonnull;

/**
 * A value evaluator bound to a parameter: it sets the parameter's value, then evaluates the
 * evaluator that it wraps. Made by {@code EvaluatorGroup.parameterize}.
 * @param <TParameter> The type of the parameter's value.
 * @param <TResult> The type of the value evaluated.
 */
public final class ParameterizedValueEvaluator1<TParameter, TResult> extends ParameterizedEvaluator<TParameter, ValueEvaluator<TResult>>
{
    /**
     * Initializes an evaluator.
     * @param group The group that the evaluator belongs to.
     * @param evaluator The evaluator that reads the parameter.
     * @param parameter The parameter.
     */
    public ParameterizedValueEvaluator1(@Nonnull EvaluatorGroup group, @Nonnull ValueEvaluator<TResult> evaluator, @Nonnull IEvaluatorParameter<TParameter> parameter)
    {
        // The evaluator is the one the parameter's value is set for; it is kept together with the
        // parameter by the base class.
        super(group, evaluator, parameter);
    }

    /**
     * Used only by clone, so the context can swap references to objects copied in the same
     * context.
     */
    private ParameterizedValueEvaluator1(@Nonnull ParameterizedValueEvaluator1<TParameter, TResult> existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ParameterizedValueEvaluator1<TParameter, TResult>(this, context);
    }

    /**
     * Sets the parameter's value, then evaluates.
     */
    public TResult evaluate(TParameter parameterValue)
    {
        // The value is set first so that the wrapped evaluator sees it when it evaluates.
        return withValue(parameterValue).evaluate();
    }
}
