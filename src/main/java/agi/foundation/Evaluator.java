package agi.foundation;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * The base of the library's evaluators: an evaluator belongs to the group that made it, a copy
 * belongs to the same group, and {@link #dispose()} releases resources through
 * {@link #dispose(boolean)}.
 */
public abstract class Evaluator implements IEvaluator
{
    @Nonnull
    private final EvaluatorGroup m_group;

    /**
     * Initializes an evaluator in a group.
     * @param group The group that the evaluator belongs to.
     */
    protected Evaluator(@Nonnull EvaluatorGroup group)
    {
        // The group is checked here, so every evaluator built this way has a non-null group.
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }
        m_group = group;
    }

    /**
     * Initializes a copy of an evaluator; the copy belongs to the same group.
     * @param existingInstance The evaluator to copy.
     * @param context The context of the copy.
     */
    protected Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context)
    {
        // The mapping is recorded first, so a reference back to this evaluator found during the
        // copy resolves to the copy.
        context.addObjectMapping(existingInstance, this);
        // This constructor does no null check and reuses the original's group.
        m_group = existingInstance.m_group;
    }

    @Override
    public final EvaluatorGroup getGroup()
    {
        return m_group;
    }

    /**
     * This is final, so subclasses release resources by overriding dispose(boolean).
     */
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
