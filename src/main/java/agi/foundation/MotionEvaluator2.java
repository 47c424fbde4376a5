package agi.foundation;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * Evaluates a value and its derivatives at a date, where the derivatives have another type than
 * the value (such as an orientation and its angular rates).
 * @param <T> The type of the value.
 * @param <TDerivative> The type of the derivatives.
 */
public abstract class MotionEvaluator2<T, TDerivative> extends Evaluator
{

    /**
     * Initializes an evaluator in a group.
     * @param group The group that the evaluator belongs to.
     */
    protected MotionEvaluator2(@Nonnull EvaluatorGroup group)
    {
        // A null group makes Evaluator throw ArgumentNullException.
        super(group);
    }

    /**
     * Initializes a copy of an evaluator; the copy belongs to the same group.
     * @param existingInstance The evaluator to copy.
     * @param context The context of the copy.
     */
    protected MotionEvaluator2(@Nonnull MotionEvaluator2<T, TDerivative> existingInstance, @Nonnull CopyContext context)
    {
        // The copy keeps the original's group and is registered in the context. There is no
        // value-only shortcut here; callers use evaluate(date, 0).getValue().
        super(existingInstance, context);
    }

    /**
     * Evaluates the value and its derivatives up to an order.
     * @param date The date.
     * @param order The highest derivative wanted.
     * @return The motion at the date.
     */
    public abstract Motion2<T, TDerivative> evaluate(@Nonnull JulianDate date, int order);

}
