package agi.foundation.segmentpropagation;

import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The results of a segment list: the results of each of its segments, in the order they ran, the
 * results of the list that it runs in, and the overall trajectory made from its segments' states.
 */
public class SegmentListResults extends SegmentResults
{
    private final List<SegmentResults> m_segmentResults;
    /**
     * Links these results to those of the enclosing list, or is null at the top level.
     */
    private SegmentListResults m_parentResults;

    /**
     * Initializes empty results of a segment list.
     * @param propagator The propagator that made the results.
     */
    public SegmentListResults(SegmentPropagator propagator)
    {
        // The cast picks the state overload, because a bare null would also match the constructor
        // that takes results.
        this(propagator, (ITimeBasedState) null);
    }

    /**
     * Initializes empty results of a segment list that starts from a state.
     * @param propagator The propagator that made the results.
     * @param initialState The state that the list starts from, which may be {@code null}.
     */
    public SegmentListResults(SegmentPropagator propagator, ITimeBasedState initialState)
    {
        super(propagator);
        m_segmentResults = new ArrayList<SegmentResults>();
        setInitialState(initialState);
    }

    /**
     * Initializes results of a segment list that hold what other results of the list hold.
     * @param propagator The propagator that made the results.
     * @param results The results whose content these results take.
     */
    public SegmentListResults(SegmentPropagator propagator, @Nonnull SegmentListResults results)
    {
        // Shallow: the segment results, parent and configuration are shared, while the lists are
        // new lists with the same items.
        this(propagator, results.getInitialState());
        m_segmentResults.addAll(results.m_segmentResults);
        m_parentResults = results.m_parentResults;
        getEntireComputedEphemeris().addAll(results.getEntireComputedEphemeris());
        getEphemerisForOverallTrajectory().addAll(results.getEphemerisForOverallTrajectory());
        getIdentifiers().addAll(results.getIdentifiers());
        getAdapters().addAll(results.getAdapters());
        getAdditionalSegmentResults().addAll(results.getAdditionalSegmentResults());
        setConfiguration(results.getConfiguration());
        setCanceled(results.getCanceled());
        setStopAllPropagation(results.getStopAllPropagation());
        setStopPropagationForCurrentSegmentList(results.getStopPropagationForCurrentSegmentList());
        setOverrideSegmentListEphemeris(results.getOverrideSegmentListEphemeris());
    }

    /**
     * Initializes a copy of results; the results of the segments are copied too.
     */
    protected SegmentListResults(@Nonnull SegmentListResults existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_segmentResults = new ArrayList<SegmentResults>();
        for (final SegmentResults results : existingInstance.m_segmentResults)
        {
            // The segment results are cloned unless already mapped, but the parent only goes
            // through the context and is never cloned.
            m_segmentResults.add(context.cloneIfNotMapped(results));
        }
        m_parentResults = context.updateReference(existingInstance.m_parentResults);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new SegmentListResults(this, context);
    }

    /**
     * Gets the results of the segments of the list, in the order they ran.
     */
    public final List<SegmentResults> getSegmentResults()
    {
        return m_segmentResults;
    }

    /**
     * Gets the results of the list that this list runs in, or {@code null}.
     */
    public final SegmentListResults getParentResults()
    {
        return m_parentResults;
    }

    /**
     * Sets the results of the list that this list runs in.
     */
    public final void setParentResults(SegmentListResults value)
    {
        m_parentResults = value;
    }

    /**
     * Gets the results of the last segment that ran, or {@code null}.
     */
    public final SegmentResults getFinalSegmentResult()
    {
        // Gives null when no segment has run.
        return m_segmentResults.isEmpty() ? null : m_segmentResults.get(m_segmentResults.size() - 1);
    }

    /**
     * Gets the results of a segment, searching this list, the lists in it and the results that
     * segments ran on their behalf, latest first.
     * @param segment The segment.
     * @return Its latest results, or {@code null} when it did not run.
     */
    public final SegmentResults getResultsOfSegment(SegmentDefinition segment)
    {
        return findResults(m_segmentResults, segment);
    }

    private static SegmentResults findResults(List<SegmentResults> candidates, SegmentDefinition segment)
    {
        // Searches latest first, so a segment that ran more than once gives its last results.
        for (int i = candidates.size() - 1; i >= 0; i--)
        {
            final SegmentResults results = candidates.get(i);
            // Matches by identity, then searches the results run on a segment's behalf, then the
            // lists nested inside it.
            SegmentResults found = results.getSegmentIdentifier() == segment ? results : findResults(results.getAdditionalSegmentResults(), segment);
            if (found == null && results instanceof SegmentListResults)
            {
                found = ((SegmentListResults) results).getResultsOfSegment(segment);
            }
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * Gets the state at a date from the results of the segments that ran before a segment, in a
     * list or in the lists that it runs in.
     * @param date The date.
     * @param segment The results of the segment whose earlier segments are searched.
     * @param overall The results of the list to search.
     * @return The state, or {@code null} when the date lies outside what ran before.
     */
    public ITimeBasedState propagateToAssumingTimeBasedStates(@Nonnull JulianDate date, SegmentResults segment, SegmentListResults overall)
    {
        ITimeBasedState state = null;
        // Climbs the parent chain and stops at the first list that has a state for the date.
        for (SegmentListResults list = overall; list != null && state == null; list = list.getParentResults())
        {
            state = list.stateFromSegments(date, segment);
        }
        return state;
    }

    /**
     * Gets the state at a date from the results of this list's segments, latest first, or
     * {@code null} when none of them reaches the date.
     * @param date The date.
     * @param skipped Results not to search, which may be {@code null}.
     */
    final ITimeBasedState stateFromSegments(@Nonnull JulianDate date, SegmentResults skipped)
    {
        for (int i = m_segmentResults.size() - 1; i >= 0; i--)
        {
            final SegmentResults results = m_segmentResults.get(i);
            // The skipped results are excluded by identity. Results with no propagator are
            // skipped, and the date has to lie inside the computed ephemeris of a result.
            if (results != skipped && results.getPropagator() != null && results.getTimeIntervalOfEntireComputedEphemeris().contains(date))
            {
                final ITimeBasedState state = results.getPropagator().propagateTo(results, date);
                // When a propagator gives null, earlier segments are still tried.
                if (state != null)
                {
                    return state;
                }
            }
        }
        return null;
    }

    /**
     * Gets the state that the next segment starts from: the last state of the overall trajectory,
     * or the list's initial state when no segment produced one.
     */
    @Override
    public ITimeBasedState getStateForNextSegment()
    {
        final ITimeBasedState state = super.getStateForNextSegment();
        // Still null when no segment produced a state and the list has no initial state.
        return state != null ? state : getInitialState();
    }

    /**
     * Rebuilds the overall trajectory, and the computed states of the list, from the overall
     * trajectories of its segments. A segment that ended inside the trajectory before it (see
     * {@link SegmentResults#getOverrideSegmentListEphemeris()}) contributes only its final state.
     */
    public void regenerateEphemerisForOverallTrajectory()
    {
        final List<List<ITimeBasedState>> ephemerides = new ArrayList<List<ITimeBasedState>>();
        for (final SegmentResults results : m_segmentResults)
        {
            final List<ITimeBasedState> ephemeris = results.getEphemerisForOverallTrajectory();
            // For example, an overriding segment with five states contributes only its fifth; an
            // empty ephemeris stays empty and is skipped later.
            ephemerides.add(results.getOverrideSegmentListEphemeris() && !ephemeris.isEmpty()
                ? Collections.singletonList(ephemeris.get(ephemeris.size() - 1))
                : ephemeris);
        }
        // Cutting at the overlap lets a segment that starts earlier in the trajectory replace what
        // came after that point.
        generateOverallTrajectory(this, ephemerides, true);
    }

    /**
     * Joins ephemerides, in order, into the overall trajectory and the computed states of a list.
     * Each ephemeris replaces the last state that has its first state's date, and every state
     * after it; when {@code cutAtOverlap} is {@code false} only the last state is considered, which
     * drops the state shared by two segments that follow each other.
     * @param target The results to fill.
     * @param ephemerides The ephemerides to join.
     * @param cutAtOverlap Whether an ephemeris that starts inside the trajectory cuts it there.
     */
    protected static void generateOverallTrajectory(@Nonnull SegmentListResults target, @Nonnull List<List<ITimeBasedState>> ephemerides, boolean cutAtOverlap)
    {
        final List<ITimeBasedState> overall = new ArrayList<ITimeBasedState>();
        for (final List<ITimeBasedState> ephemeris : ephemerides)
        {
            if (ephemeris == null || ephemeris.isEmpty())
            {
                // An empty or null ephemeris leaves the trajectory as it is.
                continue;
            }
            final JulianDate start = ephemeris.get(0).getCurrentDate();
            // When not cutting, only the last index is checked; on an empty trajectory this is -1
            // and the loop does not run.
            final int lowest = cutAtOverlap ? 0 : overall.size() - 1;
            for (int i = overall.size() - 1; i >= lowest && i >= 0; i--)
            {
                // For example, with dates t0, t1, t2, t3 and an ephemeris that starts at t2,
                // cutting removes t2 and t3 before the ephemeris is appended; without cutting,
                // only t3 is checked, so nothing is removed.
                if (JulianDate.equals(overall.get(i).getCurrentDate(), start))
                {
                    overall.subList(i, overall.size()).clear();
                    break;
                }
            }
            overall.addAll(ephemeris);
        }
        // Both lists are replaced with the same states, and whatever they held before is
        // discarded.
        target.getEphemerisForOverallTrajectory().clear();
        target.getEphemerisForOverallTrajectory().addAll(overall);
        target.getEntireComputedEphemeris().clear();
        target.getEntireComputedEphemeris().addAll(overall);
    }
}
