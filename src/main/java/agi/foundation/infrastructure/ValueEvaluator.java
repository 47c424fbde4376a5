package agi.foundation.infrastructure;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;

import javax.annotation.Nonnull;

/**
 * Evaluates a value that does not depend on time.
 * @param <T> The type of the value.
 */
public abstract class ValueEvaluator<T> extends Evaluator
{

    /**
     * Initializes an evaluator in a group.
     */
    protected ValueEvaluator(@Nonnull EvaluatorGroup group)
    {
        // Every value evaluator belongs to the group that it is created in.
        super(group);
    }

    /**
     * Evaluates the value.
     */
    public abstract T evaluate();

}
