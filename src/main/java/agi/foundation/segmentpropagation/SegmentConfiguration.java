package agi.foundation.segmentpropagation;

import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;

import javax.annotation.Nonnull;

/**
 * The inputs of one run of a segment: the state it starts from when it has no state of its own and
 * whether the run is the nominal one (as opposed to a run made while targeting).
 */
public abstract class SegmentConfiguration implements ICloneWithContext
{
    /**
     * The state stays null until it is set; a segment list fills it in for each of its segments
     * just before that segment runs.
     */
    private ITimeBasedState m_defaultInitialState;
    /**
     * Every run is nominal until told otherwise.
     */
    private boolean m_nominalRun = true;

    /**
     * Initializes a configuration of a nominal run with no initial state.
     */
    protected SegmentConfiguration()
    {
    }

    /**
     * Initializes a copy of a configuration.
     */
    protected SegmentConfiguration(@Nonnull SegmentConfiguration existingInstance, @Nonnull CopyContext context)
    {
        // The mapping is registered before any reference is updated, so a reference to the
        // original reached later in this copy resolves to this instance.
        context.addObjectMapping(existingInstance, this);
        // The state goes through the context, so a context that maps it gives the copy the mapped
        // state.
        m_defaultInitialState = context.updateReference(existingInstance.m_defaultInitialState);
        m_nominalRun = existingInstance.m_nominalRun;
    }

    /**
     * Gets the state that the segment starts from when it has no state of its own.
     */
    public ITimeBasedState getDefaultInitialState()
    {
        return m_defaultInitialState;
    }

    /**
     * Sets the state that the segment starts from when it has no state of its own.
     */
    public void setDefaultInitialState(ITimeBasedState value)
    {
        m_defaultInitialState = value;
    }

    /**
     * Gets whether this run is the nominal run.
     */
    public boolean getNominalRun()
    {
        return m_nominalRun;
    }

    /**
     * Sets whether this run is the nominal run.
     */
    public void setNominalRun(boolean value)
    {
        m_nominalRun = value;
    }

    /**
     * Gets whether a run that is not nominal gives other results than the nominal run.
     */
    public boolean getIsNonNominalRunDifferent()
    {
        // By default a run that is not nominal gives the same results; a subclass whose results
        // change while targeting returns true.
        return false;
    }
}
