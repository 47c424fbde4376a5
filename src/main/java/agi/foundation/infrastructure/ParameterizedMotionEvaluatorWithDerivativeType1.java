package agi.foundation.infrastructure;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion2;
import agi.foundation.MotionEvaluator2;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * A motion evaluator, whose derivatives have another type than its value, bound to a parameter: it
 * sets the parameter's value, then evaluates the evaluator that it wraps. Made by
 * {@code EvaluatorGroup.parameterize}.
 * @param <TParameter> The type of the parameter's value.
 * @param <TResult> The type of the value evaluated.
 * @param <TDerivative> The type of its derivatives.
 */
public final class ParameterizedMotionEvaluatorWithDerivativeType1<TParameter, TResult, TDerivative>
    extends ParameterizedEvaluator<TParameter, MotionEvaluator2<TResult, TDerivative>>
{
    /**
     * Initializes an evaluator.
     * @param group The group that the evaluator belongs to.
     * @param evaluator The evaluator that reads the parameter.
     * @param parameter The parameter.
     */
    public ParameterizedMotionEvaluatorWithDerivativeType1(@Nonnull EvaluatorGroup group, @Nonnull MotionEvaluator2<TResult, TDerivative> evaluator,
                                                           @Nonnull IEvaluatorParameter<TParameter> parameter)
    {
        // The evaluator should be one that reads this parameter; nothing here checks that it does.
        super(group, evaluator, parameter);
    }

    private ParameterizedMotionEvaluatorWithDerivativeType1(@Nonnull ParameterizedMotionEvaluatorWithDerivativeType1<TParameter, TResult, TDerivative> existingInstance,
                                                            @Nonnull CopyContext context)
    {
        // ParameterizedEvaluator keeps the same parameter and resolves the inner evaluator through
        // the context.
        super(existingInstance, context);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ParameterizedMotionEvaluatorWithDerivativeType1<TParameter, TResult, TDerivative>(this, context);
    }

    /**
     * Sets the parameter's value, then evaluates the value and its derivatives up to an order.
     */
    public Motion2<TResult, TDerivative> evaluate(@Nonnull JulianDate date, int order, TParameter parameterValue)
    {
        // The parameter is set first, then order is passed through to the inner evaluator. For
        // example, order 1 asks for the value and its first derivative.
        return withValue(parameterValue).evaluate(date, order);
    }
}
