package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 *  The configuration containing information about the initial state for a trajectory.
 */
public class InitialStateSegmentConfiguration extends SegmentConfiguration {
    ///#region Fields
    private ITimeBasedState m_initialState;
    ///#endregion

    ///#region Create and Dispose

    /**
     * Initializes a new instance of the {@link InitialStateSegmentConfiguration} from its settings.
     *
     * @param initialState The initial state for the segment.
     */
    public InitialStateSegmentConfiguration(ITimeBasedState initialState) {
        // Specify that licensing must be enabled on this object
        ComponentLibrary.getSegmentPropagation().validateLicense();

        m_initialState = initialState;
    }

    /**
     * Initializes a new instance of the {@link InitialStateSegmentConfiguration} class from another instance.
     *
     * @param copyFrom The existing instance to copy data from.
     * @param context The context to use when updating object references.
     */
    protected InitialStateSegmentConfiguration(@Nonnull InitialStateSegmentConfiguration copyFrom, @Nonnull CopyContext context) {
        super(copyFrom, context);

        // The null check guards the clone; a null source state leaves this copy's state null as
        // well.
        if (copyFrom.getInitialStateSegmentsState() != null) {
            // The state is cloned, not reference-updated, so each configuration copy owns its own
            // state.
            m_initialState = (ITimeBasedState) copyFrom.m_initialState.clone(context);
        }
    }

    @Override
    public Object clone(CopyContext context) {
        return new InitialStateSegmentConfiguration(this, context);
    }

    ///#endregion

    ///#region Properties
    /**
     * Gets the initial state for the segment.
     */
    public final ITimeBasedState getInitialStateSegmentsState() {
        return m_initialState;
    }
    ///#endregion
}
