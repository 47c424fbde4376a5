package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * The base class for a StateUpdaterEvaluator.
 */
public abstract class StateUpdaterEvaluator implements IEvaluator
{
    private StateUpdaterDefinition m_identifier;
    @Nonnull
    private EvaluatorGroup m_group;

    /**
     * Initializes a new instance of the {@link StateUpdaterEvaluator} class.
     * @param group - The Evaluator Group.
     * @param identifier - The state updater definition.
     */
    protected StateUpdaterEvaluator(@Nonnull final EvaluatorGroup group,
    final StateUpdaterDefinition identifier)
    {
        // The @Nonnull annotation is not enforced at run time, so null is rejected explicitly.
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // Arguments are checked first, so a null group reports ArgumentNullException rather than a
        // license failure.
        ComponentLibrary.getSegmentPropagation().validateLicense();

        m_group = group;
        // The identifier is not checked and may be null.
        m_identifier = identifier;
    }

    protected StateUpdaterEvaluator(@Nonnull final StateUpdaterEvaluator existingInstance,
        @Nonnull final CopyContext context)
    {
        if (existingInstance == null)
        {
            throw new ArgumentNullException("existingInstance");
        }

        if (context == null)
        {
            throw new ArgumentNullException("context");
        }

        // Registering the mapping first lets references back to the original, met later in the
        // copy, resolve to this new instance.
        context.addObjectMapping(existingInstance, this);

        // The identifier and group are shared with the original, not copied.
        m_identifier = existingInstance.m_identifier;
        m_group = existingInstance.m_group;
    }

    public abstract void updateEvaluatorReferences(CopyContext context);

    public abstract Object clone(CopyContext context);

    /*
     * Disposal
     */

    public final void dispose()
    {
        // The public path always passes true, so subclasses release their managed resources here.
        dispose(true);
    }

    protected abstract void dispose(boolean disposeManaged);

    /**
     * Gets the intervals over which this evaluator is available.
     *
     * @param timeSpanCollection {@link TimeIntervalCollection}
     * @return The intervals over which the evaluator is available.
     */
    public abstract TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection timeSpanCollection);

    public abstract boolean isAvailable(@Nonnull JulianDate time);

    public abstract boolean getIsThreadSafe();

    /**
     * Gets the group this Evaluator belongs to.
     */
    public final EvaluatorGroup getGroup()
    {
        return m_group;
    }

    public IEvaluator getCachingWrapper()
    {
        // This evaluator provides no caching layer and serves as its own wrapper.
        return this;
    }

    /**
     * Returns a new state which is the result of performing the specified
     * modification to the given state.
     * @param previousState the existing state to be modified
     * @return the new, modified state
     */
    public abstract ITimeBasedState modifyState(ITimeBasedState previousState);

    /**
     * Gets the StateUpdaterDefinition that defined this evaluator.
     * @return The state updater definition.
     */
    public final StateUpdaterDefinition getIdentifier()
    {
        return m_identifier;
    }
}
