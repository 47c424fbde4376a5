package agi.foundation.segmentpropagation;

import agi.foundation.DateMotionCollection1;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The results of one segment: the states it computed, in the order it propagated them, the part of
 * them that belongs to the overall trajectory, its initial state, the configuration it ran with, the
 * elements and adapters it hands on, and whether it asked to stop or was canceled.
 */
public class SegmentResults implements ICloneWithContext
{
    /**
     * May be null. Then the segment identifier is null and the direction is taken as increasing.
     */
    private final SegmentPropagator m_propagator;
    private final List<ITimeBasedState> m_entireComputedEphemeris;
    private final List<ITimeBasedState> m_ephemerisForOverallTrajectory;
    private final List<String> m_identifiers;
    private final List<StateElementAdapter> m_adapters;
    private final List<SegmentResults> m_additionalSegmentResults;
    private ITimeBasedState m_initialState;
    private SegmentConfiguration m_configuration;
    private boolean m_canceled;
    private boolean m_stopAllPropagation;
    private boolean m_stopPropagationForCurrentSegmentList;
    private boolean m_segmentCompletelyOverriddenByOverlappingSegment;
    private boolean m_overrideSegmentListEphemeris;

    /**
     * Initializes empty results of a segment.
     * @param propagator The propagator that made the results.
     */
    public SegmentResults(SegmentPropagator propagator)
    {
        m_propagator = propagator;
        m_entireComputedEphemeris = new ArrayList<ITimeBasedState>();
        m_ephemerisForOverallTrajectory = new ArrayList<ITimeBasedState>();
        m_identifiers = new ArrayList<String>();
        m_adapters = new ArrayList<StateElementAdapter>();
        m_additionalSegmentResults = new ArrayList<SegmentResults>();
    }

    /**
     * Initializes a copy of results; the copy refers to the same states.
     */
    protected SegmentResults(@Nonnull SegmentResults existingInstance, @Nonnull CopyContext context)
    {
        // Registered first, so nested results that refer back to these results map to this copy
        // instead of being cloned again.
        context.addObjectMapping(existingInstance, this);
        // The propagator is shared with the original, not mapped through the context.
        m_propagator = existingInstance.m_propagator;
        // The lists are new but hold the same state objects, so a state changed through one copy
        // shows in the other.
        m_entireComputedEphemeris = new ArrayList<ITimeBasedState>(existingInstance.m_entireComputedEphemeris);
        m_ephemerisForOverallTrajectory = new ArrayList<ITimeBasedState>(existingInstance.m_ephemerisForOverallTrajectory);
        m_identifiers = new ArrayList<String>(existingInstance.m_identifiers);
        m_adapters = new ArrayList<StateElementAdapter>(existingInstance.m_adapters);
        EvaluatorHelper.updateCollectionReferences(m_adapters, context);
        m_additionalSegmentResults = new ArrayList<SegmentResults>();
        for (final SegmentResults results : existingInstance.m_additionalSegmentResults)
        {
            // Each nested result is cloned at most once per context. A result shared by several
            // parents stays shared among the copies.
            m_additionalSegmentResults.add(context.cloneIfNotMapped(results));
        }
        m_initialState = existingInstance.m_initialState;
        // The configuration is replaced by its mapped counterpart when the context has one.
        m_configuration = context.updateReference(existingInstance.m_configuration);
        m_canceled = existingInstance.m_canceled;
        m_stopAllPropagation = existingInstance.m_stopAllPropagation;
        m_stopPropagationForCurrentSegmentList = existingInstance.m_stopPropagationForCurrentSegmentList;
        m_segmentCompletelyOverriddenByOverlappingSegment = existingInstance.m_segmentCompletelyOverriddenByOverlappingSegment;
        m_overrideSegmentListEphemeris = existingInstance.m_overrideSegmentListEphemeris;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new SegmentResults(this, context);
    }

    /**
     * Gets the propagator that made these results.
     */
    public final SegmentPropagator getPropagator()
    {
        return m_propagator;
    }

    /**
     * Gets the segment that made these results.
     */
    public final SegmentDefinition getSegmentIdentifier()
    {
        return m_propagator != null ? m_propagator.getIdentifier() : null;
    }

    /**
     * Gets the direction in time in which the segment propagated.
     */
    @Nonnull
    public final IntegrationSense getPropagationDirection()
    {
        // Without a propagator, states are ordered as for a forward segment.
        return m_propagator != null ? m_propagator.getPropagationDirection() : IntegrationSense.INCREASING;
    }

    /**
     * Gets every state that the segment computed, in the order it propagated them.
     */
    public final List<ITimeBasedState> getEntireComputedEphemeris()
    {
        return m_entireComputedEphemeris;
    }

    /**
     * Gets the states of the segment that belong to the overall trajectory.
     */
    public final List<ITimeBasedState> getEphemerisForOverallTrajectory()
    {
        return m_ephemerisForOverallTrajectory;
    }

    /**
     * Gets the span of the computed states; empty when there are none.
     */
    @Nonnull
    public final TimeInterval getTimeIntervalOfEntireComputedEphemeris()
    {
        return spanOf(m_entireComputedEphemeris);
    }

    /**
     * Gets the span of the states of the overall trajectory; empty when there are none.
     */
    @Nonnull
    public final TimeInterval getTimeIntervalOfEphemerisForOverallTrajectory()
    {
        return spanOf(m_ephemerisForOverallTrajectory);
    }

    private static TimeInterval spanOf(List<ITimeBasedState> states)
    {
        // The list's first date becomes the start and its last date the stop. For a backward
        // segment the start is therefore the later date.
        return states.isEmpty()
            ? TimeInterval.getEmpty()
            : new TimeInterval(states.get(0).getCurrentDate(), states.get(states.size() - 1).getCurrentDate());
    }

    /**
     * Gets the dates and motions of one element over the overall trajectory.
     * @param element The name of the element.
     */
    @Nonnull
    public final <T> DateMotionCollection1<T> getDateMotionCollectionOfOverallTrajectory(String element)
    {
        final DateMotionCollection1<T> result = new DateMotionCollection1<T>();
        for (final ITimeBasedState state : m_ephemerisForOverallTrajectory)
        {
            result.add(state.getCurrentDate(), state.<T>getMotion(element));
        }
        return result;
    }

    /**
     * Gets the indices of the computed states that are at a date.
     */
    @Nonnull
    public final List<Integer> indexOfStateWithDateFromEntireComputedEphemeris(@Nonnull JulianDate date)
    {
        // Several states can share a date, so every matching index is returned in increasing
        // order. The list is empty when none match.
        final List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < m_entireComputedEphemeris.size(); i++)
        {
            if (JulianDate.equals(m_entireComputedEphemeris.get(i).getCurrentDate(), date))
            {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Adds a state to the computed states and to the overall trajectory, each at its place in the
     * direction of propagation: after every state that is not beyond its date. A list that already
     * holds that very state is left as it is.
     */
    public void addEphemerisPoint(@Nonnull ITimeBasedState state)
    {
        insertInOrder(m_entireComputedEphemeris, state);
        insertInOrder(m_ephemerisForOverallTrajectory, state);
    }

    private void insertInOrder(List<ITimeBasedState> states, ITimeBasedState state)
    {
        for (final ITimeBasedState existing : states)
        {
            // Compares identity, not equality: a different state object at the same date is still
            // inserted.
            if (existing == state)
            {
                return;
            }
        }
        // The order depends on the propagator's direction; without a propagator it is increasing.
        final boolean increasing = getPropagationDirection() == IntegrationSense.INCREASING;
        int index = states.size();
        // Steps back from the end past states beyond the new date. A state at an equal date stays
        // before the new one, so ties keep insertion order. Increasing, dates 1,2,4: inserting 3
        // gives index 2, and inserting 2 also gives index 2. Decreasing, dates 4,2,1: inserting 3
        // gives index 1.
        while (index > 0)
        {
            final JulianDate previous = states.get(index - 1).getCurrentDate();
            if (increasing ? !JulianDate.greaterThan(previous, state.getCurrentDate()) : !JulianDate.lessThan(previous, state.getCurrentDate()))
            {
                break;
            }
            index--;
        }
        states.add(index, state);
    }

    /**
     * Gets the first state that the segment computed, or {@code null}.
     */
    public final ITimeBasedState getFirstPropagatedState()
    {
        // The list follows the direction of propagation, so for a backward segment this is the
        // latest date.
        return m_entireComputedEphemeris.isEmpty() ? null : m_entireComputedEphemeris.get(0);
    }

    /**
     * Gets the last state that the segment computed, or {@code null}.
     */
    public final ITimeBasedState getFinalPropagatedState()
    {
        return m_entireComputedEphemeris.isEmpty() ? null : m_entireComputedEphemeris.get(m_entireComputedEphemeris.size() - 1);
    }

    /**
     * Gets the state that the next segment starts from: the last state of the overall trajectory,
     * or {@code null} when there is none.
     */
    public ITimeBasedState getStateForNextSegment()
    {
        // Taken from the overall trajectory, not from the computed states, so it can differ from
        // getFinalPropagatedState.
        return m_ephemerisForOverallTrajectory.isEmpty() ? null : m_ephemerisForOverallTrajectory.get(m_ephemerisForOverallTrajectory.size() - 1);
    }

    /**
     * Gets the state that the segment started from.
     */
    public final ITimeBasedState getInitialState()
    {
        return m_initialState;
    }

    /**
     * Sets the state that the segment started from.
     */
    public final void setInitialState(ITimeBasedState value)
    {
        m_initialState = value;
    }

    /**
     * Gets the configuration that the segment ran with.
     */
    public final SegmentConfiguration getConfiguration()
    {
        return m_configuration;
    }

    /**
     * Sets the configuration that the segment ran with.
     */
    public final void setConfiguration(SegmentConfiguration value)
    {
        m_configuration = value;
    }

    /**
     * Gets the names of the elements that the segment hands on.
     */
    public final List<String> getIdentifiers()
    {
        return m_identifiers;
    }

    /**
     * Gets the adapters of the elements that the segment hands on.
     */
    public final List<StateElementAdapter> getAdapters()
    {
        return m_adapters;
    }

    /**
     * Gets the results of segments that ran on behalf of this one.
     */
    public final List<SegmentResults> getAdditionalSegmentResults()
    {
        return m_additionalSegmentResults;
    }

    /**
     * Gets whether the propagation was canceled.
     */
    public final boolean getCanceled()
    {
        return m_canceled;
    }

    /**
     * Sets whether the propagation was canceled.
     */
    public final void setCanceled(boolean value)
    {
        m_canceled = value;
    }

    /**
     * Gets whether every propagation after this segment stops.
     */
    public final boolean getStopAllPropagation()
    {
        return m_stopAllPropagation;
    }

    /**
     * Sets whether every propagation after this segment stops.
     */
    public final void setStopAllPropagation(boolean value)
    {
        m_stopAllPropagation = value;
    }

    /**
     * Gets whether the segment list that these results belong to stops after them.
     */
    public final boolean getStopPropagationForCurrentSegmentList()
    {
        return m_stopPropagationForCurrentSegmentList;
    }

    /**
     * Sets whether the segment list that these results belong to stops after them.
     */
    public final void setStopPropagationForCurrentSegmentList(boolean value)
    {
        m_stopPropagationForCurrentSegmentList = value;
    }

    /**
     * Gets whether a later segment, propagating in the other direction, overlaps all of this one.
     */
    public final boolean getSegmentCompletelyOverriddenByOverlappingSegment()
    {
        return m_segmentCompletelyOverriddenByOverlappingSegment;
    }

    /**
     * Sets whether a later segment, propagating in the other direction, overlaps all of this one.
     */
    public final void setSegmentCompletelyOverriddenByOverlappingSegment(boolean value)
    {
        m_segmentCompletelyOverriddenByOverlappingSegment = value;
    }

    /**
     * Gets whether this segment ended inside the trajectory of the segments before it, so that the
     * overall trajectory is cut back to its final state.
     */
    public final boolean getOverrideSegmentListEphemeris()
    {
        return m_overrideSegmentListEphemeris;
    }

    /**
     * Sets whether this segment ended inside the trajectory of the segments before it.
     */
    public final void setOverrideSegmentListEphemeris(boolean value)
    {
        m_overrideSegmentListEphemeris = value;
    }
}
