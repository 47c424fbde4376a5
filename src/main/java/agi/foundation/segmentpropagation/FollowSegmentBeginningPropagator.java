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
 * Run-time counterpart of FollowSegmentBeginning, created per evaluator group and owned and closed
 * by the follow propagator.
 */
public abstract class FollowSegmentBeginningPropagator implements IThreadAware, IDisposable
{
    /**
     * Initializes a new instance of the {@link FollowSegmentBeginningPropagator} class.
     */
    protected FollowSegmentBeginningPropagator()
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link FollowSegmentBeginningPropagator} class by copying an existing
     * instance.
     *
     *
     * @exception java.lang.IllegalArgumentException {@code existingInstance} is {@code null}.
     * @exception java.lang.IllegalArgumentException {@code context} is {@code null}.
     */
    protected FollowSegmentBeginningPropagator(@Nonnull FollowSegmentBeginningPropagator existingInstance, @Nonnull CopyContext context)
    {
        if (existingInstance == null) {
            throw new ArgumentNullException("existingInstance");
        }
        if (context == null) {
            throw new ArgumentNullException("context");
        }
        // Registers the copy before any subclass fields are copied, so references back to the
        // original inside the graph resolve to this copy.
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
     * Releases resources used by this {@link FollowSegmentBeginningPropagator}.
     */
    public final void dispose()
    {
        // The public dispose always passes true, so subclasses release owned objects on this path.
        this.dispose(true);
    }

    /**
     * Releases resources used by this {@link FollowSegmentBeginningPropagator}.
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
     * Calculates and returns the initial state of a segment.
     *
     * @param propagator The {@link SegmentPropagator} that defines the segment for which the initial state is evaluated.
     * @param configuration The {@link PropagateSegmentConfiguration} input configuration that is used with {@code propagator}
     * to evaluate the initial state.
     * @param previousSegmentResults Segment results for any previous segments.
     * @param integrationSense The {@link IntegrationSense} that indicates the direction of the propagation.
     * @return The {@link ITimeBasedState} that defines the initial state for {@code propagator}.
     */
    @Nonnull
    public abstract ITimeBasedState evaluateInitialState(SegmentPropagator propagator, PropagateSegmentConfiguration configuration, @Nullable SegmentListResults previousSegmentResults, @Nonnull IntegrationSense integrationSense);
}
