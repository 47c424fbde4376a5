package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

import javax.annotation.Nonnull;

/**
 * The definition of a quantity that varies with time, evaluated through a {@link ScalarEvaluator}.
 */
public abstract class Scalar extends DefinitionalObject
{
    /**
     * Initializes a new scalar.
     */
    protected Scalar()
    {
    }

    /**
     * Initializes a copy of a scalar.
     */
    protected Scalar(@Nonnull Scalar existingInstance, @Nonnull CopyContext context)
    {
        // Through DefinitionalObject, records this new scalar in the context as the copy of
        // existingInstance.
        super(existingInstance, context);
    }

    /**
     * Gets an evaluator of this scalar.
     * @param group The group that the evaluator belongs to.
     */
    public abstract ScalarEvaluator getEvaluator(@Nonnull EvaluatorGroup group);
}
