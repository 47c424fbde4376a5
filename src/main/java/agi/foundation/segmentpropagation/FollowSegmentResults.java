package agi.foundation.segmentpropagation;

import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Results from a {@link SegmentList} being built from a {@link FollowSegment}.
 * 
 */
public class FollowSegmentResults extends PropagateSegmentResults
{
    /**
     * Constructs a new instance.
     * 
     * @param segmentPropagator The propagator that created these results.
     * @param initialState The initial state that these results are about.
     * @param baseSegmentResults The base's segment results.
     */
    public FollowSegmentResults(@Nonnull SegmentPropagator segmentPropagator, ITimeBasedState initialState, PropagateSegmentResults baseSegmentResults)
    {
        // Cancellation and stoppable-propagator results come from the base segment, so these
        // results report the base's outcome under this segment's propagator and initial state.
        super(segmentPropagator, initialState);

        setStoppablePropagatorResults(baseSegmentResults.getStoppablePropagatorResults());
        setCanceled(baseSegmentResults.getCanceled());

        // A base with no stoppable-propagator results contributes no ephemeris points.
        if (baseSegmentResults.getStoppablePropagatorResults() != null)
        {
            for (ITimeBasedState point : baseSegmentResults.getStoppablePropagatorResults().getPropagatedStates())
            {
                addEphemerisPoint(point);
            }
        }
    }

    /**
     * Initializes a new instance of the {@link FollowSegmentResults} class from the specified instance.
     * 
     * @param source The source.
     * @param context CopyContext for cloning.
     */
    protected FollowSegmentResults(@Nonnull FollowSegmentResults source, @Nonnull CopyContext context)
    {
        super(source, context);
        // This reference goes through the context rather than being assigned directly, so the
        // context decides what the copy refers to.
        setPropagationToFinalState(context.updateReference(source.getPropagationToFinalState()));
    }

    /**
     * Creates a copy of this instance.
     * 
     * @param context The CopyContext.
     * 
     * @return A deep copy of this instance.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new FollowSegmentResults(this, context);
    }

    /**
     * Gets or sets the results of the propagation to the final state.
     */
    public final PropagateSegmentResults getPropagationToFinalState()
    {
        return m_propagateSegmentResults;
    }

    public final void setPropagationToFinalState(PropagateSegmentResults value)
    {
        m_propagateSegmentResults = value;
    }

    /*
     * Fields
     */
    private PropagateSegmentResults m_propagateSegmentResults;
}
