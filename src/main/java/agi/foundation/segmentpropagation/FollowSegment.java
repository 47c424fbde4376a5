/*
 * Defines a propagate segment whose initial state comes from a FollowSegmentBeginning and whose
 * end comes from an optional FollowSegmentEnding. createSegmentPropagator checks both definitions,
 * builds their propagators, and wraps the base segment propagator in a FollowPropagator. When run,
 * FollowPropagator asks the beginning for the initial state and stores it on the configuration as
 * the default initial state. It then either hands off to the ending propagator or, when the
 * beginning ignores final propagation, returns results that hold only that initial state.
 * Definitions can only be changed before the segment is frozen, and the beginning must always be
 * set.
 */
package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.propagators.StoppablePropagator;
import agi.foundation.propagators.StoppablePropagatorDefinition;
import agi.foundation.time.JulianDate;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The segment keeps the stoppable propagator held by PropagateSegment and adds the beginning and
 * ending definitions plus its own propagation-finished handler chain.
 */
public class FollowSegment extends PropagateSegment
{
    /**
     * Initializes a new instance of the {@link FollowSegment} class.
     */
    public FollowSegment(StoppablePropagatorDefinition definition)
    {
        super(definition);
    }

    /**
     * Initializes a new instance of the {@link FollowSegment} class by copying an existing
     * instance.
     */
    protected FollowSegment(@Nonnull FollowSegment existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);

        // updateReference maps each definition to its copy in this context, so objects shared
        // across a cloned graph stay shared in the copy.
        m_initialStateDefinition = context.<FollowSegmentBeginning>updateReference(existingInstance.m_initialStateDefinition);
        m_finalStateDefinition = context.<FollowSegmentEnding>updateReference(existingInstance.m_finalStateDefinition);
        // The handler chain is mapped through the context too, so the copy gets the context's
        // counterpart of the existing handlers.
        PropagationFinishedEvent.set(context.updateReference(existingInstance.PropagationFinishedEvent.get()));
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new FollowSegment(this, context);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected boolean checkForSameDefinition(PropagateSegment o)
    {
        // Anything that is not a FollowSegment, including null, yields null here and compares as a
        // different definition.
        FollowSegment other = o instanceof FollowSegment ? (FollowSegment)o : null;
        // Both definitions must match before the exact-class overload is consulted.
        return other != null && areSameDefinition(m_initialStateDefinition, other.m_initialStateDefinition) && areSameDefinition(m_finalStateDefinition, other.m_finalStateDefinition) && this.checkForSameDefinition(other);
    }

    protected boolean checkForSameDefinition(@Nullable FollowSegment other)
    {
        // The exact-class test makes a subclass instance unequal to a plain FollowSegment unless
        // the subclass overrides this overload.
        return other != null && other.getClass() == FollowSegment.class;
    }

    /**
     * Returns a hash code that is based on the configuration of this object and all of the other
     * objects that it depends on.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Both definition hashes are folded in, so changing either the beginning or the ending
        // changes this segment's definition hash.
        return HashCode.combine(823734902, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_initialStateDefinition), DefinitionalObject.getDefinitionHashCode(m_finalStateDefinition));
    }

    /**
     * Enumerates the IEvaluator objects on which this object depends..
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_initialStateDefinition);
        enumerator.enumerate(m_finalStateDefinition);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected void freezeAggregatedObjects()
    {
        super.freezeAggregatedObjects();
        // The ending may be unset when the beginning ignores final propagation.
        if (this.m_finalStateDefinition != null) {
            this.m_finalStateDefinition.freeze();
        }
        // The beginning is frozen without a null check, so it must be set before the segment is
        // frozen.
        this.m_initialStateDefinition.freeze();
    }

    /**
     * Gets or sets the stoppable propagator that is used to propagate the trajectory from the initial
     * state of the segment to the final state of the segment.
     */
    public final StoppablePropagatorDefinition getPropagatorDefinition()
    {
        // Same value as the base class's stoppable propagator, exposed under this segment's own
        // name.
        return this.getStoppablePropagator();
    }

    public final void setPropagatorDefinition(StoppablePropagatorDefinition value)
    {
        this.throwIfFrozen();
        this.setStoppablePropagator(value);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected SegmentPropagator createSegmentPropagator(@Nonnull EvaluatorGroup group, SegmentDefinition previousSegment)
    {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // The beginning is required, and the ending is required only when the beginning does not
        // ignore final propagation. A missing value fails here, before any propagator is built.
        PropertyInvalidException.validateNonNull(this.getStartOfFollowSegment(), "StartOfFollowSegment");
        if (!this.getStartOfFollowSegment().getIgnoreFinalPropagation()) {
            PropertyInvalidException.validateNonNull(this.getEndOfFollowSegment(), "EndOfFollowSegment");
        }

        FollowSegmentBeginningPropagator start = this.getStartOfFollowSegment().getPropagator(this, group);
        FollowSegmentEndingPropagator end;

        // An ending propagator is only created when final propagation runs. FollowPropagator uses
        // a null ending as its signal to skip final propagation.
        if (this.getStartOfFollowSegment().getIgnoreFinalPropagation()) {
            end = null;
        }
        else {
            end = this.getEndOfFollowSegment().getPropagator(this, group);
        }

        // The base class builds the propagator that actually integrates the trajectory;
        // FollowPropagator wraps it and delegates to it.
        SegmentPropagator propagator = super.createSegmentPropagator(group, previousSegment);
        FollowSegment.FollowPropagator followPropagator = new FollowSegment.FollowPropagator(propagator, start, end, previousSegment, this, group);

        //Pass this segment's propagation-finished handlers on to the propagator.
        followPropagator.addPropagationFinishedEvent(PropagationFinishedEvent.get());
        return followPropagator;
    }

    /**
     * Gets or sets the state definition object that controls how the segment's initial state is determined.
     */
    public final FollowSegmentBeginning getStartOfFollowSegment()
    {
        return this.m_initialStateDefinition;
    }
    public final void setStartOfFollowSegment(FollowSegmentBeginning value)
    {
        this.throwIfFrozen();
        this.m_initialStateDefinition = value;
    }

    /**
     * Gets or sets the state definition object that controls when the segment is terminated and what state
     * is used to end the segment.
     */
    public final FollowSegmentEnding getEndOfFollowSegment()
    {
        return this.m_finalStateDefinition;
    }
    public final void setEndOfFollowSegment(FollowSegmentEnding value)
    {
        this.throwIfFrozen();
        this.m_finalStateDefinition = value;
    }

    /**
     * Holds the combined handler chain and is replaced as a whole on each add or remove, so
     * readers always see a complete chain.
     */
    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent = new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();
    @Override
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        EventHandler<SegmentPropagationEventArgs> original;
        EventHandler<SegmentPropagationEventArgs> combined;
        // Compare-and-set loop: if another thread changes the chain between the get and the set,
        // the combine is redone on the newer chain so that no handler is lost.
        do
        {
            original = PropagationFinishedEvent.get();
            combined = EventHandler.<SegmentPropagationEventArgs>combine(original, handler);
        } while(!PropagationFinishedEvent.compareAndSet(original, combined));
    }
    @Override
    public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        EventHandler<SegmentPropagationEventArgs> original;
        EventHandler<SegmentPropagationEventArgs> removed;
        // Same retry loop as in the add method, applied to removing a handler.
        do
        {
            original = PropagationFinishedEvent.get();
            removed = EventHandler.<SegmentPropagationEventArgs>remove(original, handler);
        } while(!PropagationFinishedEvent.compareAndSet(original, removed));
    }

    private FollowSegmentBeginning m_initialStateDefinition;
    private FollowSegmentEnding m_finalStateDefinition;

    /**
     * Runtime propagator for a FollowSegment. It owns the wrapped segment propagator, its own
     * stoppable propagator and the beginning and ending propagators, and closes them all on
     * dispose.
     */
    private static final class FollowPropagator extends SegmentPropagator
    {
        public FollowPropagator(SegmentPropagator propagator, FollowSegmentBeginningPropagator start, FollowSegmentEndingPropagator end, SegmentDefinition previousSegment, @Nonnull FollowSegment segment, @Nonnull EvaluatorGroup group)
        {
            super(previousSegment, segment, group);
            // Builds a separate stoppable propagator from the group. It is closed in dispose along
            // with the others.
            m_wrappedStoppablePropagator = segment.getStoppablePropagator().getStoppablePropagator(group);

            m_endingPropagator = end;
            m_beginningPropagator = start;
            m_propagateSegmentPropagator = propagator;
            m_originalConfiguration = m_propagateSegmentPropagator.getOriginalConfiguration();
            // This propagator reports the wrapped propagator's original configuration, so both act
            // on the same configuration object.
            this.setOriginalConfiguration(m_originalConfiguration);
        }

        /**
         * Initializes a new instance of the {@link FollowSegment.FollowPropagator} class by copying an existing
         * instance.
         */
        private FollowPropagator(@Nonnull FollowSegment.FollowPropagator existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);

            m_wrappedStoppablePropagator = context.<StoppablePropagator>updateReference(existingInstance.m_wrappedStoppablePropagator);
            m_endingPropagator = context.<FollowSegmentEndingPropagator>updateReference(existingInstance.m_endingPropagator);
            m_beginningPropagator = context.<FollowSegmentBeginningPropagator>updateReference(existingInstance.m_beginningPropagator);
            m_propagateSegmentPropagator = context.<SegmentPropagator>updateReference(existingInstance.m_propagateSegmentPropagator);
            m_originalConfiguration = context.<SegmentConfiguration>updateReference(existingInstance.m_originalConfiguration);
            // Uses the same mapped configuration as the field above, so the copy's field and its
            // reported original configuration match.
            this.setOriginalConfiguration(context.<SegmentConfiguration>updateReference(existingInstance.m_originalConfiguration));
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new FollowSegment.FollowPropagator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            // Owned propagators are closed only on explicit disposal. The ending propagator is
            // null when final propagation is ignored.
            if (disposing) {
                m_propagateSegmentPropagator.close();
                m_wrappedStoppablePropagator.close();
                // There is no final state propagator when final propagation is ignored.
                if (m_endingPropagator != null) {
                    m_endingPropagator.close();
                }
                m_beginningPropagator.close();
            }
            super.dispose(disposing);
        }

        @Override
        protected SegmentResults propagateSegment(SegmentListResults previousResults, SegmentConfiguration configuration, ITrackCalculationProgress calculationProgress)
        {
            PropagateSegmentConfiguration current;
            // A null configuration falls back to the original one. Either way the object must be a
            // PropagateSegmentConfiguration, or the cast fails.
            if (configuration != null) {
                current = (PropagateSegmentConfiguration) configuration;
            }
            else {
                current = (PropagateSegmentConfiguration) m_originalConfiguration;
            }

            // The beginning evaluates the initial state from the previous results and the
            // propagation direction, using the wrapped propagator as context.
            ITimeBasedState initialState = m_beginningPropagator.evaluateInitialState(m_propagateSegmentPropagator, current, previousResults, this.getPropagationDirection());
            this.defaultStateAdaptation(initialState, initialState);
            // Storing the state as the default initial state lets the wrapped propagator start
            // from it. For example, the default ending simply calls propagate on the wrapped
            // propagator with this configuration.
            current.setDefaultInitialState(initialState);

            PropagateSegmentResults results;
            FollowSegmentResults followResults;
            // The ending result is cast to PropagateSegmentResults, so endings must return that
            // type.
            if (m_endingPropagator != null) {
                results = (PropagateSegmentResults) m_endingPropagator.propagateToFinalState(m_propagateSegmentPropagator, previousResults, current, initialState, this.getPropagationDirection());
                followResults = new FollowSegmentResults(this, initialState, results);
            }
            else {
                // With final propagation ignored, the trajectory is a single point: the initial
                // state is added as the only ephemeris point to both the inner and the outer
                // results.
                results = new PropagateSegmentResults(this, initialState);
                results.addEphemerisPoint(initialState);
                followResults = new FollowSegmentResults(this, initialState, results);
                followResults.addEphemerisPoint(initialState);
            }

            // The stopping condition and any nested segment results are copied from the inner
            // results, so callers only need the follow results.
            followResults.setConditionStoppedOn(results.getConditionStoppedOn());
            followResults.setConfiguration(current);
            for (SegmentResults result : results.getSegmentResults()) {
                followResults.getSegmentResults().add(result);
            }

            // Appending to the previous list lets later segments see this one. The list is null
            // when there are no earlier results.
            if (previousResults != null) {
                previousResults.getSegmentResults().add(followResults);
            }

            return followResults;
        }

        @Override
        public ITimeBasedState propagateTo(SegmentResults results, @Nonnull JulianDate julianDate)
        {
            if (results == null) {
                throw new ArgumentNullException("results");
            }

            // Sampling at a date is delegated to the wrapped propagator, which produced the
            // trajectory stored in these results.
            return m_propagateSegmentPropagator.propagateTo(results, julianDate);
        }

        private SegmentPropagator m_propagateSegmentPropagator;
        private SegmentConfiguration m_originalConfiguration;
        private StoppablePropagator m_wrappedStoppablePropagator;
        private FollowSegmentBeginningPropagator m_beginningPropagator;
        private FollowSegmentEndingPropagator m_endingPropagator;
    }
}
