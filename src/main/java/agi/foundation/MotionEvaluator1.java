package agi.foundation;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * Evaluates a value and its derivatives at a date.
 * @param <T> The type of the value.
 */
public abstract class MotionEvaluator1<T> extends Evaluator
{

    /**
     * Initializes an evaluator in a group.
     * @param group The group that the evaluator belongs to.
     */
    protected MotionEvaluator1(@Nonnull EvaluatorGroup group)
    {
        // A null group makes Evaluator throw ArgumentNullException.
        super(group);
    }

    /**
     * Initializes a copy of an evaluator; the copy belongs to the same group.
     * @param existingInstance The evaluator to copy.
     * @param context The context of the copy.
     */
    protected MotionEvaluator1(@Nonnull MotionEvaluator1<T> existingInstance, @Nonnull CopyContext context)
    {
        // The copy keeps the original's group and is registered in the context.
        super(existingInstance, context);
    }

    /**
     * Evaluates the value and its derivatives up to an order.
     * @param date The date.
     * @param order The highest derivative wanted.
     * @return The motion at the date.
     */
    public abstract Motion1<T> evaluate(@Nonnull JulianDate date, int order);

    /**
     * Evaluates the value at a date.
     */
    public T evaluate(@Nonnull JulianDate date)
    {
        // Only order 0 is requested, so implementations need not compute any derivative.
        return evaluate(date, 0).getValue();
    }
}
