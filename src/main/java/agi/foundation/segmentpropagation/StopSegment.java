package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Defines a segment that causes propagation immediately following it to be stopped.
 */
public class StopSegment extends SegmentDefinition
{
    /**
     * Handlers are replaced by compare-and-set, so concurrent add and remove calls do not
     * overwrite each other's changes.
     */
    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent =
        new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();

    /**
     * Adds a handler to the event called when segment propagation is finished.
     */
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        EventHandler<SegmentPropagationEventArgs> oldEvent;
        EventHandler<SegmentPropagationEventArgs> newEvent;
        // If another thread changes the handler between get and compareAndSet, the loop recombines
        // from the newer value.
        do
        {
            oldEvent = PropagationFinishedEvent.get();
            newEvent = EventHandler.combine(oldEvent, handler);
        }
        while (!PropagationFinishedEvent.compareAndSet(oldEvent, newEvent));
    }

    public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        EventHandler<SegmentPropagationEventArgs> oldEvent;
        EventHandler<SegmentPropagationEventArgs> newEvent;
        do
        {
            oldEvent = PropagationFinishedEvent.get();
            newEvent = EventHandler.remove(oldEvent, handler);
        }
        while (!PropagationFinishedEvent.compareAndSet(oldEvent, newEvent));
    }

    private boolean m_stopEnabled;

    /**
     * Initializes a new instance of the {@link StopSegment} class.
     */
    public StopSegment()
    {
        // Stopping is enabled by default.
        this(true);
    }

    /**
     * Initializes a new instance of the {@link StopSegment} class.
     * @param stopEnabled - Indicates whether the StopSegment is enabled.
     */
    public StopSegment(final boolean stopEnabled)
    {
        super();

        ComponentLibrary.getSegmentPropagation().validateLicense();

        m_stopEnabled = stopEnabled;
    }

    protected StopSegment(@Nonnull final StopSegment existingInstance,
        @Nonnull final CopyContext context)
    {
        super(existingInstance, context);

        m_stopEnabled = existingInstance.m_stopEnabled;
        // The handler is passed through the copy context, so the copy refers to whatever the
        // context maps it to.
        PropagationFinishedEvent.set(context.updateReference(existingInstance.PropagationFinishedEvent.get()));
    }

    public Object clone(final CopyContext context)
    {
        return new StopSegment(this, context);
    }  
    
    /**
     * Determines whether the the SegmentDefinition is equivalent to the StopSegment.
     * @param that - SegmentDefinition to test against StopSegment.
     * @return True if that segmentDefinition is the same in value as this segmentDefinition, false otherwise.
     */
    protected boolean checkForSameDefinition(final SegmentDefinition that)
    {
        final StopSegment segment = that instanceof StopSegment ? (StopSegment) that : null;
        // The stop flag is compared first; the exact-type check follows in the overload.
        return (segment != null) && areSameDefinition(m_stopEnabled, segment.m_stopEnabled) && checkForSameDefinition(segment);
    }

    protected boolean checkForSameDefinition(final StopSegment other)
    {
        // Exact class comparison, so a subclass instance never equals a plain StopSegment;
        // subclasses need their own check.
        return other != null && other.getClass() == StopSegment.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The stop flag takes part in equality, so it also feeds the hash.
        return HashCode.combine(438257896, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_stopEnabled));
    }

    /**
     * Definitional Property. Gets whether this segment actually stops propagation.
     */
    public final boolean getStopEnabled()
    {
        return m_stopEnabled;
    }

    /**
     * Definitional Property. Sets whether this segment actually stops propagation.
     */
    public final void setStopEnabled(final boolean value)
    {
        throwIfFrozen();
        m_stopEnabled = value;
    }

    /**
     * Creates and returns a {@link SegmentPropagator} which will perform the actual propagation.
     * @param group - The Evaluator Group.
     * @param previousSegment - The segment before this one, or null for the first.
     * @return the created propagator.
     */
    @Nonnull
    protected SegmentPropagator createSegmentPropagator(@Nonnull final EvaluatorGroup group,
        final SegmentDefinition previousSegment)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }
        
        final StopSegmentPropagator result = new StopSegmentPropagator(previousSegment, this, group);
        // The propagator gets the handler combination present at this moment.
        result.addPropagationFinishedEvent(PropagationFinishedEvent.get());
        return result;
    }

    /**
     * Stop Segments do not make available any StateElementAdapters.
     */
    @Override
    public StateElementAdapterDefinition getElementAdapter(final String elementIdentifier)
    {
        // Null is returned for every identifier.
        return null;
    }

    /**
     * Stop Segments do not accept an element and adapter; this always returns false.
     */
    @Override
    public boolean setElementAndAdapter(final StateElementAdapterDefinition value)
    {
        return false;
    }

    /*
     * Stop segments pass all the prior segment's elements on to the next segment.
     */
    @Override
    public boolean getPassAllElementsToNextSegment()
    {
        // This segment leaves the state as it found it, so everything from the previous segment is
        // passed on.
        return true;
    }

    /*
     * Inner Classes
     */
    private static final class StopSegmentPropagator extends SegmentPropagator
    {
        /**
         * The definition's stop flag as read when this propagator was created.
         */
        private boolean m_actuallyStop;
        private StopSegmentConfiguration m_originalConfiguration;

        /**
         * Initializes a new instance of the {@link StopSegmentPropagator} class.
         * @param previousSegment - The segment before this one, or null for the first.
         * @param definition - The segment Definition that contains this propagator.
         * @param group - The Evaluator group.
         */
        public StopSegmentPropagator(final SegmentDefinition previousSegment, @Nonnull final StopSegment definition,
            final EvaluatorGroup group)
        {
            super(previousSegment, definition, group);

            m_actuallyStop = definition.getStopEnabled();
            // Built from the same flag; used whenever propagation is given no
            // StopSegmentConfiguration.
            m_originalConfiguration = new StopSegmentConfiguration(definition.getStopEnabled());
            setOriginalConfiguration(m_originalConfiguration);
        }

        private StopSegmentPropagator(@Nonnull final StopSegmentPropagator existingInstance,
            @Nonnull final CopyContext context)
        {
            super(existingInstance, context);

            m_actuallyStop = existingInstance.m_actuallyStop;
            m_originalConfiguration = existingInstance.m_originalConfiguration;
        }

        public Object clone(final CopyContext context)
        {
            return new StopSegmentPropagator(this, context);
        }

        /**
         * Propagates the segment to recompute its results over an interval specified in the configuration.
         * @param cumulativeResults - The results starting from the first segment to the current segment.
         * @param configuration - The configuration which defines how the segment should be propagated.
         * @param progress - A progress reporting object.
         * @return The results of the propagation.
         */
        @Override
        public SegmentResults propagate(@Nonnull final SegmentListResults cumulativeResults,
            final SegmentConfiguration configuration, final ITrackCalculationProgress progress)
        {
            if (cumulativeResults == null)
            {
                // A stop segment needs earlier results to work from and cannot be propagated
                // alone.
                throw new ArgumentNullException("cumulativeResults", Localization.getSegmentCanNotBePropagatedInIsolation());
            }

            return super.propagate(cumulativeResults, configuration, progress);
        }

        /**
         * Propagates the segment to recompute its results over an interval specified in the configuration.
         * @param cumulativeResults - The results starting from the first segment to the current segment.
         * @param configuration - The configuration which defines how the segment should be propagated.
         * @param progress - A progress reporting object.
         * @return The results of the propagation.
         */
        @Nonnull
        protected SegmentResults propagateSegment(@Nonnull final SegmentListResults cumulativeResults,
            final SegmentConfiguration configuration, final ITrackCalculationProgress progress)
        {
            if (cumulativeResults == null)
            {
                throw new ArgumentNullException("cumulativeResults", Localization.getSegmentCanNotBePropagatedInIsolation());
            }

            // Any other configuration type, or null, falls back to the original configuration.
            final StopSegmentConfiguration stopSegmentConfiguration =
                configuration instanceof StopSegmentConfiguration ? (StopSegmentConfiguration) configuration : null;

            final StopSegmentConfiguration stopSegmentConfigurationToUse =
                (stopSegmentConfiguration != null) ? stopSegmentConfiguration : m_originalConfiguration;

            // Set up the first segment results.
            final SegmentResults result = new SegmentResults(this);
            result.setConfiguration(stopSegmentConfigurationToUse);
            result.setInitialState(stopSegmentConfigurationToUse.getDefaultInitialState());
            // The initial state is the only ephemeris point, which is why propagateTo reads index
            // 0.
            result.addEphemerisPoint(stopSegmentConfigurationToUse.getDefaultInitialState());

            // Adapters from earlier segments are carried over so later segments can still
            // interpret the passed-on elements.
            for (final StateElementAdapter adapter : cumulativeResults.getAdapters())
            {
                result.getAdapters().add(adapter);
            }

            // The identifiers are exactly the elements present in the initial state.
            for (final String element : stopSegmentConfigurationToUse.getDefaultInitialState().getAvailableElements())
            {
                result.getIdentifiers().add(element);
            }

            boolean stopEnabled = m_actuallyStop;
            if (stopSegmentConfiguration != null)
            {
                // An explicit stop configuration overrides this propagator's own stop setting.
                stopEnabled = stopSegmentConfiguration.getStopEnabled();
                // This replaces the configuration set above with the one actually passed in.
                result.setConfiguration(stopSegmentConfiguration);
            }
            else
            {
                result.setConfiguration(getOriginalConfiguration());
            }

            // Written to both the list results and this segment's results; false is written
            // explicitly when stopping is disabled.
            cumulativeResults.setStopAllPropagation(stopEnabled);
            result.setStopAllPropagation(stopEnabled);

            return result;
        }

        /**
         * Returns the state of this segment; a stop segment only has its first computed ephemeris point.
         * @param results - The results of this segment.
         * @param date - The time to propagate to.
         * @return The first state in the computed ephemeris.
         */
        @Override
        public ITimeBasedState propagateTo(final SegmentResults results, @Nonnull final JulianDate date)
        {
            if (results == null)
            {
                throw new ArgumentNullException("results");
            }

            // The date is ignored: this segment holds one state, so every requested time maps to
            // it.
            return results.getEntireComputedEphemeris().get(0);
        }
    }
}
