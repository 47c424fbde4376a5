package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The propagator of a segment list: runs the propagators of its segments in order, each starting
 * from the state that the one before it hands on.
 */
public abstract class SegmentListPropagator extends SegmentPropagator
{
    private final List<SegmentPropagator> m_segments;

    /**
     * Initializes the propagator of a segment list, with a propagator for each of its segments. The
     * previous segment of each is the last one before it that does not pass every element on.
     * @param previousSegment The segment before the list, or {@code null}.
     * @param definition The segment list.
     * @param group The group of the evaluators that the propagators use.
     */
    protected SegmentListPropagator(SegmentDefinition previousSegment, @Nonnull SegmentList definition, @Nonnull EvaluatorGroup group)
    {
        super(previousSegment, definition, group);
        m_segments = new ArrayList<SegmentPropagator>();
        // Each segment's configuration is gathered into this one while its propagator is built.
        final SegmentListConfiguration configuration = createNewConfiguration();
        // For example, with segments A, then B that passes all its elements on, then C, A gets
        // previousSegment, and both B and C get A.
        SegmentDefinition previous = previousSegment;
        for (final SegmentDefinition segment : definition.getSegments())
        {
            final SegmentPropagator propagator = segment.getSegmentPropagator(group, previous);
            m_segments.add(propagator);
            // Stored under the definition; propagateSegments looks it up later under the segment
            // propagator's identifier.
            configuration.setSegmentConfiguration(segment, propagator.getOriginalConfiguration());
            if (!segment.getPassAllElementsToNextSegment())
            {
                previous = segment;
            }
        }
        // Set only after every segment has added its configuration.
        setOriginalConfiguration(configuration);
    }

    /**
     * Initializes a copy of a propagator; its segments' propagators are those that the context maps.
     */
    protected SegmentListPropagator(@Nonnull SegmentListPropagator existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_segments = new ArrayList<SegmentPropagator>();
        for (final SegmentPropagator segment : existingInstance.m_segments)
        {
            // The segments' propagators go through the context and are not cloned here.
            m_segments.add(context.updateReference(segment));
        }
    }

    /**
     * Creates an empty configuration of the list's type.
     */
    protected abstract SegmentListConfiguration createNewConfiguration();

    /**
     * Gets the propagators of the segments, in order.
     */
    public final List<SegmentPropagator> getSegments()
    {
        return m_segments;
    }

    /**
     * Propagates the list from a state.
     * @param defaultInitialState The state that the list starts from, or {@code null} to start from
     * the list's first segment.
     * @return The results of the list.
     */
    public SegmentListResults propagateSegmentList(ITimeBasedState defaultInitialState)
    {
        // Works on a clone, so setting the initial state leaves the original configuration
        // unchanged; a null state keeps the configured default.
        final SegmentListConfiguration configuration = (SegmentListConfiguration) getOriginalConfiguration().clone(new CopyContext());
        if (defaultInitialState != null)
        {
            configuration.setDefaultInitialState(defaultInitialState);
        }
        // A top-level run, with no parent results and no progress receiver.
        return (SegmentListResults) propagate(null, configuration, null);
    }

    @Override
    protected SegmentResults propagateSegment(SegmentListResults previousResults, SegmentConfiguration configuration, ITrackCalculationProgress progress)
    {
        // Cloned again, because each segment's initial state is written into the configuration
        // during the run and the caller's configuration must not change.
        final SegmentListConfiguration listConfiguration = (SegmentListConfiguration) configuration.clone(new CopyContext());
        final SegmentListResults results = new SegmentListResults(this, listConfiguration.getDefaultInitialState());
        // The parent link lets propagateToAssumingTimeBasedStates climb into the enclosing lists.
        results.setParentResults(previousResults);
        results.setConfiguration(listConfiguration);
        propagateSegments(results, m_segments, listConfiguration, progress);
        return results;
    }

    /**
     * Gets the state at a date from the results of the segments of the list, and adds it to the
     * list's results.
     */
    @Override
    public ITimeBasedState propagateTo(SegmentResults results, @Nonnull JulianDate date)
    {
        // A null skipped result means every segment is searched; a state is added only when one is
        // found.
        final ITimeBasedState state = ((SegmentListResults) results).stateFromSegments(date, null);
        if (state != null)
        {
            results.addEphemerisPoint(state);
        }
        return state;
    }

    /**
     * Runs propagators in order into the results of a list. Each starts from a copy of the state that
     * the results hand on, or the list's configured initial state when they hand on none; the run ends early when a segment asks to stop all propagation, when the list
     * is asked to stop, or when the calculation is canceled.
     * @param results The results of the list, to which each segment's results are added.
     * @param segments The propagators of the segments.
     * @param configuration The configuration of the list, which holds each segment's configuration.
     * @param progress The receiver of progress and cancellation, which may be {@code null}.
     */
    public static void propagateSegments(@Nonnull SegmentListResults results, @Nonnull List<SegmentPropagator> segments,
        @Nonnull SegmentListConfiguration configuration, ITrackCalculationProgress progress)
    {
        for (final SegmentPropagator segment : segments)
        {
            // Checked before each segment, so a stop request raised by one segment keeps the later
            // segments from running.
            if (results.getStopAllPropagation() || results.getStopPropagationForCurrentSegmentList())
            {
                break;
            }
            // Cancellation is checked only between segments; a cancel marks the list's results as
            // canceled.
            if (progress != null && progress.getCancellationPending())
            {
                results.setCanceled(true);
                break;
            }
            final SegmentConfiguration segmentConfiguration = configuration.getSegmentsConfiguration(segment.getIdentifier());
            // The results fall back to the list's initial state, and when that is null too, the
            // configured default is used.
            final ITimeBasedState state = results.getStateForNextSegment() != null
                ? results.getStateForNextSegment() : configuration.getDefaultInitialState();
            // When no configuration is found, the segment runs with a null configuration and no
            // state is set.
            if (segmentConfiguration != null && state != null)
            {
                // A copy is handed in, so the segment does not share a state object held by the
                // results before it.
                segmentConfiguration.setDefaultInitialState((ITimeBasedState) state.clone(new CopyContext()));
            }
            final SegmentResults segmentResults = segment.propagate(results, segmentConfiguration, progress);
            // Stop and cancel requests from a segment are raised on the list, where the next pass
            // of the loop acts on them.
            if (segmentResults.getStopAllPropagation())
            {
                results.setStopAllPropagation(true);
            }
            if (segmentResults.getCanceled())
            {
                results.setCanceled(true);
            }
            // Rebuilt after every segment, so the next segment starts from the last state that
            // this one produced.
            results.regenerateEphemerisForOverallTrajectory();
        }
    }

    /**
     * Applies the results of each segment to the propagator of that segment.
     */
    @Override
    public void applyResults(SegmentResults results)
    {
        if (results instanceof SegmentListResults)
        {
            for (final SegmentResults segmentResults : ((SegmentListResults) results).getSegmentResults())
            {
                for (final SegmentPropagator segment : m_segments)
                {
                    // Matched by identity; a segment with several results is applied once for
                    // each, in the order they ran.
                    if (segment.getIdentifier() == segmentResults.getSegmentIdentifier())
                    {
                        segment.applyResults(segmentResults);
                    }
                }
            }
        }
        // The list's own results are applied after those of its segments.
        super.applyResults(results);
    }

    @Override
    protected void dispose(boolean disposing)
    {
        if (disposing)
        {
            // The segment propagators are disposed only on an explicit dispose.
            EvaluatorHelper.dispose(m_segments);
        }
        super.dispose(disposing);
    }
}
