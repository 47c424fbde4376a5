package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.IDisposable;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.numericalmethods.IntegrationSense;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Run-time counterpart of FollowSegmentEnding; it performs the propagation from the initial state
 * to the segment's end.
 */
public abstract class FollowSegmentEndingPropagator implements IThreadAware, IDisposable
{
    /**
     * Initializes a new instance of the {@link FollowSegmentEndingPropagator} class.
     */
    protected FollowSegmentEndingPropagator()
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link FollowSegmentEndingPropagator} class by copying an existing
     * instance.
     *
     *
     * @exception java.lang.IllegalArgumentException {@code existingInstance} is {@code null}.
     * @exception java.lang.IllegalArgumentException {@code context} is {@code null}.
     */
    protected FollowSegmentEndingPropagator(@Nonnull FollowSegmentEndingPropagator existingInstance, @Nonnull CopyContext context)
    {
        if (existingInstance == null) {
            throw new ArgumentNullException("existingInstance");
        }
        if (context == null) {
            throw new ArgumentNullException("context");
        }
        // Maps original to copy first, so subclass fields that point back at the original resolve
        // to this copy.
        context.addObjectMapping(existingInstance, this);
    }

    /**
     * Creates a full copy of this object.
     *
     *
     * @return A full copy of this object.
     */
    public abstract Object clone(CopyContext context);

    /**
     * Releases resources used by this {@link FollowSegmentEndingPropagator}.
     */
    public final void dispose()
    {
        // Always disposes with true, releasing owned evaluators.
        this.dispose(true);
    }

    /**
     * Releases resources used by this {@link FollowSegmentEndingPropagator}.
     *
     * @param disposing A value indicating whether the object is being disposed.
     */
    protected abstract void dispose(boolean disposing);

    /**
     * Gets a value indicating whether this propagator can be used across threads.
     *
     */
    public abstract boolean getIsThreadSafe();

    /**
     * Propagates the segment to the final state of the segment.
     *
     * @param segmentPropagator The {@link SegmentPropagator} that defines the segment to propagate.
     * @param previousSegmentResults Segment results for any previous segments.
     * @param propagateSegmentConfiguration The {@link PropagateSegmentConfiguration} for the segment.
     * @param initialState The {@link ITimeBasedState} that defines the initial state for the segment.
     * @param integrationSense The {@link IntegrationSense} that indicates the direction of the propagation.
     * @return The {@link SegmentResults} that defines the trajectory for the propagator.
     */
    public abstract SegmentResults propagateToFinalState(SegmentPropagator segmentPropagator, @Nullable SegmentListResults previousSegmentResults, PropagateSegmentConfiguration propagateSegmentConfiguration, ITimeBasedState initialState, @Nonnull IntegrationSense integrationSense);
}
