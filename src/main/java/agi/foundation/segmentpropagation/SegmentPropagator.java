package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.compatibility.IDisposable;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Does the work of one segment: turns the results of the segments before it and a configuration
 * into the segment's results, and finds the segment's state at a date from results it made earlier.
 * A propagator holds the adapters that carry each element of the previous segment's state into this
 * segment's representation.
 */
public abstract class SegmentPropagator implements IDisposable, ICloneWithContext
{
    /**
     * A copy keeps this same definition rather than a clone of it, so the original and its copies
     * answer getIdentifier alike.
     */
    private final SegmentDefinition m_identifier;
    @Nonnull
    private final IntegrationSense m_propagationDirection;
    private final List<StateElementAdapter> m_adapters;
    private SegmentConfiguration m_originalConfiguration;
    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> m_propagationFinished =
        new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();

    /**
     * Initializes a propagator of a segment.
     * @param previousSegment The segment before this one, or {@code null} for the first.
     * @param definition The segment that this propagator propagates.
     * @param group The group of the evaluators that the propagator uses.
     */
    protected SegmentPropagator(SegmentDefinition previousSegment, @Nonnull SegmentDefinition definition, @Nonnull EvaluatorGroup group)
    {
        if (definition == null)
        {
            throw new ArgumentNullException("definition");
        }
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }
        m_identifier = definition;
        // Read once here; the direction is not read from the definition again.
        m_propagationDirection = definition.getPropagationDirection();
        m_adapters = new ArrayList<StateElementAdapter>();
        for (final String element : definition.getElements())
        {
            // For the first segment previousSegment is null, so only this segment's adapter
            // definition is consulted, with no source.
            final StateElementAdapter adapter = StateElementAdapterHelpers.createAdapterBetweenSegments(element, previousSegment, definition, group);
            // An element for which neither segment defines an adapter gets none, so this list can
            // be shorter than the definition's elements.
            if (adapter != null)
            {
                m_adapters.add(adapter);
            }
        }
    }

    /**
     * Initializes a copy of a propagator.
     */
    protected SegmentPropagator(@Nonnull SegmentPropagator existingInstance, @Nonnull CopyContext context)
    {
        // Registered before any reference is updated, so objects reached below that point back to
        // this propagator map to the copy.
        context.addObjectMapping(existingInstance, this);
        m_identifier = existingInstance.m_identifier;
        m_propagationDirection = existingInstance.m_propagationDirection;
        m_adapters = new ArrayList<StateElementAdapter>(existingInstance.m_adapters);
        // The list is new, so adding to or removing from one propagator's list leaves the other's
        // as it was; each adapter is replaced by its counterpart in the context.
        EvaluatorHelper.updateCollectionReferences(m_adapters, context);
        m_originalConfiguration = existingInstance.m_originalConfiguration;
        // The copy starts with whatever handlers were registered on the original at the moment of
        // copying.
        m_propagationFinished.set(existingInstance.m_propagationFinished.get());
    }

    /**
     * Propagates the segment.
     * @param previousResults The results of the segments before this one, which may be {@code null}.
     * @param configuration The configuration of this run, or {@code null} for the original configuration.
     * @param progress The receiver of progress and cancellation, which may be {@code null}.
     * @return The results of this segment.
     */
    protected abstract SegmentResults propagateSegment(SegmentListResults previousResults, SegmentConfiguration configuration, ITrackCalculationProgress progress);

    /**
     * Gets the state of the segment at a date from results that this propagator made.
     * @param results The results of this segment.
     * @param date The date.
     * @return The state at the date, or {@code null} when this segment can not give one.
     */
    public abstract ITimeBasedState propagateTo(SegmentResults results, @Nonnull JulianDate date);

    /**
     * Propagates the segment with the given configuration, or else its original one, and appends
     * its results to the results of the segments before it, in place of any results that segments
     * run on this one's behalf appended there.
     * @param previousResults The results of the segments before this one, which may be {@code null}.
     * @param configuration The configuration of this run, or {@code null} for the original configuration.
     * @param progress The receiver of progress and cancellation, which may be {@code null}.
     * @return The results of this segment.
     */
    public SegmentResults propagate(SegmentListResults previousResults, SegmentConfiguration configuration, ITrackCalculationProgress progress)
    {
        // Counted before running, because propagateSegment may append results of segments run on
        // this one's behalf. Every entry from this index on is replaced below. For example, with 3
        // entries before and 5 after, entries 3 and 4 are removed and this segment's results end
        // up at index 3.
        final int previousCount = previousResults != null ? previousResults.getSegmentResults().size() : 0;
        // A null configuration falls back to the original one, which stays null until a subclass
        // sets it.
        final SegmentResults results = propagateSegment(previousResults, configuration != null ? configuration : m_originalConfiguration, progress);
        // A segment that chose no part of its states for the overall trajectory contributes every
        // state it computed.
        if (results.getEphemerisForOverallTrajectory().isEmpty())
        {
            results.getEphemerisForOverallTrajectory().addAll(results.getEntireComputedEphemeris());
        }
        if (previousResults != null)
        {
            // Results that segments run on this one's behalf appended give way to this segment's own.
            final List<SegmentResults> list = previousResults.getSegmentResults();
            // Walks backward so that a removal never shifts an index still to be visited. This
            // segment's own results are kept if the segment already appended them, and then they
            // are not added a second time.
            for (int i = list.size() - 1; i >= previousCount; i--)
            {
                if (list.get(i) != results)
                {
                    list.remove(i);
                }
            }
            if (!list.contains(results))
            {
                list.add(results);
            }
        }
        // Read once, so this call invokes one consistent handler even while another thread adds
        // one.
        final EventHandler<SegmentPropagationEventArgs> handler = m_propagationFinished.get();
        if (handler != null)
        {
            handler.invoke(this, new SegmentPropagationEventArgs(results));
        }
        return results;
    }

    /**
     * Updates this propagator so that it evaluates as it did when it made the given results.
     * @param results Results that this propagator made.
     */
    public void applyResults(SegmentResults results)
    {
    }

    /**
     * Adds a handler to the event raised when this propagator finishes propagating its segment.
     * @param handler The handler, which may be {@code null}.
     */
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        EventHandler<SegmentPropagationEventArgs> oldEvent;
        // Retries until no other thread replaced the handler between the read and the swap;
        // without this, a concurrent add could be lost.
        do
        {
            oldEvent = m_propagationFinished.get();
        }
        while (!m_propagationFinished.compareAndSet(oldEvent, EventHandler.combine(oldEvent, handler)));
    }

    /**
     * Gets the configuration that the segment's definition gave this propagator.
     */
    public final SegmentConfiguration getOriginalConfiguration()
    {
        return m_originalConfiguration;
    }

    /**
     * Sets the configuration used when a run is given none.
     */
    protected final void setOriginalConfiguration(SegmentConfiguration value)
    {
        m_originalConfiguration = value;
    }

    /**
     * Gets the segment that this propagator propagates.
     */
    public final SegmentDefinition getIdentifier()
    {
        return m_identifier;
    }

    /**
     * Gets the direction in time in which this propagator propagates.
     */
    @Nonnull
    public final IntegrationSense getPropagationDirection()
    {
        return m_propagationDirection;
    }

    /**
     * Gets the adapters that carry the previous segment's elements into this segment's.
     */
    public final List<StateElementAdapter> getAdapters()
    {
        return m_adapters;
    }

    /**
     * Writes the elements of a source state, adapted by this propagator's adapters, into a target state.
     */
    protected void defaultStateAdaptation(@Nonnull ITimeBasedState source, @Nonnull ITimeBasedState target)
    {
        StateElementAdapterHelpers.adaptState(source, target, m_adapters);
    }

    /**
     * Gets whether the calculation was asked to stop.
     * @param progress The receiver of progress and cancellation, which may be {@code null}.
     */
    protected boolean updateProgressTrackerAndReturnIfCanceled(ITrackCalculationProgress progress)
    {
        // Only reads the cancellation flag; nothing is reported to the tracker here.
        return progress != null && progress.getCancellationPending();
    }

    @Override
    public final void dispose()
    {
        dispose(true);
    }

    /**
     * Releases the resources of this propagator.
     * @param disposing {@code true} when called from {@link #dispose()}.
     */
    protected void dispose(boolean disposing)
    {
        if (disposing)
        {
            // When disposing is false, there is nothing at this level to release.
            EvaluatorHelper.dispose(m_adapters);
        }
    }
}
