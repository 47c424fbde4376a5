package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;

import javax.annotation.Nonnull;

/**
 * Evaluates a {@link Scalar} and its derivatives at a date.
 */
public abstract class ScalarEvaluator extends MotionEvaluator1<Double>
{
    /**
     * Initializes an evaluator in a group.
     */
    protected ScalarEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The value type is fixed to Double: the scalar and each of its derivatives.
        super(group);
    }
}
