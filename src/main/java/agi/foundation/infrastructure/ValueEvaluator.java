package agi.foundation.infrastructure;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;

/**
 * Evaluates a value that does not depend on time.
 * @param <T> The type of the value.
 */
public abstract class ValueEvaluator<T> implements IEvaluator
{
    @Nonnull
    private final EvaluatorGroup m_group;

    /**
     * Initializes an evaluator in a group.
     */
    protected ValueEvaluator(@Nonnull EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }
        m_group = group;
    }

    /**
     * Initializes a copy of an evaluator; the copy belongs to the same group.
     */
    protected ValueEvaluator(@Nonnull ValueEvaluator<T> existingInstance, @Nonnull CopyContext context)
    {
        context.addObjectMapping(existingInstance, this);
        m_group = existingInstance.m_group;
    }

    /**
     * Evaluates the value.
     */
    public abstract T evaluate();

    @Override
    public final EvaluatorGroup getGroup()
    {
        return m_group;
    }

    @Override
    public final void dispose()
    {
        dispose(true);
    }

    /**
     * Releases the resources of this evaluator.
     * @param disposing {@code true} when called from {@link #dispose()}.
     */
    protected void dispose(boolean disposing)
    {
    }
}
