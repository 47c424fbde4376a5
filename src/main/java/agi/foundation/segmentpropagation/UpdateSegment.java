package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.CopyForAnotherThread;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An segment that modifies an initial state instantly with given modifications.
 * This i useful for instance to increment the initial time of the propagator
 * such that the targeted segment list operators that are associated with this
 * segment are not applied to any point in the segment before this time.
 */
public class UpdateSegment extends SegmentDefinition
{
    //#region construction
    /**
     * Initializes a new instance of the UpdateSegment class.
     */
    public UpdateSegment()
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();

        // The list starts empty. An empty list is rejected only when a propagator is created, not
        // while updaters are being added.
        m_updaters = new ArrayList<StateUpdaterDefinition>();
    }

    /**
     * Initializes a new instance of the UpdateSegment class that is cloned from
     * an existing instance.
     * @param existingInstance The existing instance to clone from.
     * @param clonedObjects Collection holding cloned objects and information
     *        about their clones.
     */
    protected UpdateSegment(@Nonnull UpdateSegment existingInstance, @Nonnull CopyContext clonedObjects)
    {
        super(existingInstance, clonedObjects);

        // The list is copied first and then each element is swapped for its clone from the
        // context. Editing the clone's list never touches the original's.
        m_updaters = new ArrayList<StateUpdaterDefinition>(existingInstance.m_updaters);
        EvaluatorHelper.updateCollectionReferences(m_updaters, clonedObjects);

        // The event handler is also mapped through the context, so the clone's handler matches the
        // objects cloned alongside it.
        this.PropagationFinishedEvent.set(clonedObjects.updateReference(existingInstance.PropagationFinishedEvent.get()));
    }

    /**
     * Returns a new instance that is a clone of this instance.
     * @param clonedObjects Collection holding cloned objects and information
     *        about their clones. This also ensures consistent recursive
     *        cloning.
     * @return A cloned copy.
     */
    @Override
    public Object clone(CopyContext clonedObjects)
    {
        return new UpdateSegment(this, clonedObjects);
    }
    //#endregion

    //#region definition members
    /**
     * Determines if the definition of this instance is the same as that of
     * another instance.
     * @param other Instance to compare to.
     * @return Whether definition defines this instance too.
     */
    @Override
    protected boolean checkForSameDefinition(SegmentDefinition other)
    {
        // Any other segment type becomes null here, so the comparison is false.
        UpdateSegment segment = other instanceof UpdateSegment ? (UpdateSegment) other : null;

        // Base-definition fields are not compared here. The overload below additionally requires
        // other to be exactly UpdateSegment.
        return segment != null
            && DefinitionalObject.collectionItemsAreSameDefinition(this.m_updaters, segment.m_updaters)
            && this.checkForSameDefinition(segment);
    }

    /**
     * Determines if the definition of this instance is the same as that of
     * another instance.
     * @param other Instance to compare to.
     * @return Whether definition defines this instance too.
     */
    protected boolean checkForSameDefinition(@Nullable UpdateSegment other)
    {
        // Only the class of other is tested. An instance of a subclass never counts as the same
        // definition here, even with identical updaters.
        return other != null && other.getClass() == UpdateSegment.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // This must stay consistent with checkForSameDefinition. A definitional field added to one
        // must be added to the other, or equal definitions could hash differently.
        return HashCode.combine(4582985,
            super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getCollectionHashCode(m_updaters));
    }

    /**
     * Enumerate all the dependencies of this object.
     * @param dependencies Enumerator for this object's dependencies.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator dependencies)
    {
        super.enumerateDependencies(dependencies);

        // Each updater is reported as a dependency after the base class's dependencies.
        dependencies.enumerateCollection(m_updaters);
    }
    //#endregion

    //#region creating propagators
    /**
     * Creates the specific SegmentPropagator implemented by each segment type.
     * @param group Evaluator group to associate results with.
     * @param previousSegment The segment before this one, or {@code null} for the first.
     * @return The newly created state propagator.
     * @throws ArgumentNullException group is null.
     */
    @Nonnull
    protected SegmentPropagator createSegmentPropagator(EvaluatorGroup group, SegmentDefinition previousSegment)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group"); //$NON-NLS-1$
        }

        // A segment without updaters is rejected here, when the propagator is created.
        if (getUpdates().size() == 0)
        {
            throw new PropertyInvalidException("Updates", PropertyInvalidException.PropertyCannotHaveZeroElements); //$NON-NLS-1$
        }

        // previousSegment is passed as the segment before this one and this segment as the one that
        // defines the propagation behavior.
        UpdateSegmentPropagator retval = new UpdateSegmentPropagator(previousSegment, this, group);
        // The handler value held at this moment is passed to the new propagator.
        retval.addPropagationFinishedEvent(this.PropagationFinishedEvent.get());

        return retval;
    }

    /**
     * Updates have no state elements, so no element and adapter can be set.
     * @param detachedAdapter The detached adapter.
     * @return Always false.
     */
    @Override
    public boolean setElementAndAdapter(StateElementAdapterDefinition detachedAdapter)
    {
        // Updates have no state elements.
        return false;
    }
    //#endregion

    //#region members
    /**
     * Gets the list of updates to perform.
     */
    public final List<StateUpdaterDefinition> getUpdates()
    {
        return m_updaters;
    }
    //#endregion

    //#region nested types
    /**
     * Used to propagate the state.
     */
    private static final class UpdateSegmentPropagator extends SegmentPropagator
    {
        /**
         * Initializes a new instance of the UpdateSegmentPropagator class.
         * @param previousSegment The segment before this one, or {@code null} for the first.
         * @param definitionSegment Segment that defines the segment propagation behavior.
         * @param group Group that holds this instance's evaluators.
         */
        public UpdateSegmentPropagator(
            SegmentDefinition previousSegment,
            @Nonnull
            UpdateSegment definitionSegment,
            EvaluatorGroup group)
        {
            super(previousSegment, definitionSegment, group);

            // One evaluator per definition, taken from the same group and kept in list order. That
            // order is the order in which the updates are applied.
            for (StateUpdaterDefinition updaterDefinition : definitionSegment.getUpdates())
            {
                m_updaters.add(updaterDefinition.getEvaluator(group));
            }

            // The original configuration is built from these evaluators. It is the fallback when
            // propagateSegment gets no usable configuration.
            m_originalConfiguration = new UpdateSegmentConfiguration(m_updaters);

            this.setOriginalConfiguration(m_originalConfiguration);
        }

        /**
         * Initializes a new instance of the UpdateSegmentPropagator class that is cloned from an existing instance.
         * @param existingInstance The existing instance to clone from.
         * @param clonedObjects Collection holding cloned objects and information about their clones.
         */
        private UpdateSegmentPropagator(
            @Nonnull
            UpdateSegmentPropagator existingInstance,
            @Nonnull
            CopyContext clonedObjects)
        {
            super(existingInstance, clonedObjects);

            // The configuration is mapped through the context, so the clone uses the cloned
            // configuration where one exists.
            m_originalConfiguration = clonedObjects.updateReference(existingInstance.m_originalConfiguration);

            // The field initializer has already created an empty list. The original references are
            // added first and then replaced with their clones.
            m_updaters.addAll(existingInstance.m_updaters);
            EvaluatorHelper.updateCollectionReferences(m_updaters, clonedObjects);
        }

        /**
         * Returns a new instance that is a clone of this instance.
         * @param clonedObjects Collection holding cloned objects and information about their clones. This also ensures consistent recursive
         *        cloning.
         * @return A cloned copy.
         */
        @Override
        public Object clone(CopyContext clonedObjects)
        {
            return new UpdateSegmentPropagator(this, clonedObjects);
        }

        /**
         * Calculates and returns the segment results for the given configuration.
         * @param previousConfiguration Configuration that was used to create {@code previousResults}. This will change over time.
         * @param previousResults Propagation history for the segment: state before propagation, and propagation state.
         * @param progress Progress of the calculation. Methods that perform background calculations should periodically call
         *        {@code progress.threadWait} to allow the calculation to be paused and/or aborted.
         * @return Segment results for the given configuration.
         */
        protected SegmentResults propagateSegment(SegmentListResults previousResults, SegmentConfiguration previousConfiguration, ITrackCalculationProgress progress)
        {
            // A null configuration, or one of another type, falls back to the original
            // configuration.
            UpdateSegmentConfiguration configuration = previousConfiguration instanceof UpdateSegmentConfiguration
                    ? (UpdateSegmentConfiguration) previousConfiguration : null;
            if (configuration == null)
            {
                configuration = m_originalConfiguration;
            }

            // The results always hold exactly two points. Index 0 is the unmodified default
            // initial state, and index 1 is the updated state that propagateTo reads.
            SegmentResults results = new SegmentResults(this);

            //always use the default initial state
            results.addEphemerisPoint(configuration.getDefaultInitialState());

            //set segment properties
            results.setInitialState(configuration.getDefaultInitialState());

            //add the combined result of all updates
            results.addEphemerisPoint(configuration.updateState((ITimeBasedState)configuration.getDefaultInitialState().clone(new CopyForAnotherThread())));

            // The configuration actually used, possibly the fallback, is recorded on the results.
            results.setConfiguration(configuration);

            return results;
        }

        /**
         * Propagates the state to the specified date and returns the state.
         * @param results Propagation history for the segment: state before propagation, and propagation state.
         * @param date Date to which to propagate the state.
         * @return Propagated state at the given time.
         * @throws ArgumentNullException results is null.
         */
        @Override
        public ITimeBasedState propagateTo(SegmentResults results, @Nonnull JulianDate date)
        {
            // The requested date is ignored. The segment is instantaneous, so every date yields
            // the updated state stored at index 1 by propagateSegment.
            if (results == null)
            {
                throw new ArgumentNullException("results"); //$NON-NLS-1$
            }

            //always return the updated state from the results, regardless of the requested date
            return results.getEphemerisForOverallTrajectory().get(1);
        }

        private ArrayList<StateUpdaterEvaluator> m_updaters = new ArrayList<StateUpdaterEvaluator>();
        private UpdateSegmentConfiguration m_originalConfiguration;
    }
    //#endregion

    //#region SegmentDefinition overrides
    /**
     * Always returns true because we are not creating a differential solution.
     */
    @Override
    public boolean getPassAllElementsToNextSegment()
    {
        // True in all cases, because this segment defines no state elements of its own to filter.
        return true;
    }

    /**
     * Gets the adapter for the specified element.
     * @param elementName Name of the element to use for report communication with this segment definition.
     * @return The element adapter with the specified name.
     */
    @Override
    public StateElementAdapterDefinition getElementAdapter(String elementName)
    {
        // We have no specific state elements to modify. Just return null.
        return null;
    }
    //#endregion SegmentDefinition overrides


    //#region fields
    private ArrayList<StateUpdaterDefinition> m_updaters;
    //#endregion
    
    //#region ISegmentDefinition members

    /**
     * Event handler that will be invoked when segment propagation finishes. This event occurs during calculation so
     * the results may not be completely accurate. This should be used to monitor small local updates.
     */
    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent =
        new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();

    /**
     * Adds a handler for the PropagationFinished event.
     * This event occurs during calculation so the results may not be completely accurate.
     * This should be used to monitor small local updates.
     * @param handler The thread-safe event handler to add.
     */
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        // Lock-free add: read the current handler, combine, then compareAndSet. If another thread
        // changed the value in between, the loop recombines from the new value, so a concurrent
        // add or remove is not lost.
        EventHandler<SegmentPropagationEventArgs> original;
        EventHandler<SegmentPropagationEventArgs> updated;
        do
        {
            original = this.PropagationFinishedEvent.get();
            updated = EventHandler.combine(original, handler);
        } while (!this.PropagationFinishedEvent.compareAndSet(original, updated));
    }

    /**
     * Removes a handler for the PropagationFinished event.
     * This event occurs during calculation so the results may not be completely accurate.
     * This should be used to monitor small local updates.
     * @param handler The thread-safe event handler to remove.
     */
    public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        // Same retry pattern as the add: removal is recomputed from the latest value until
        // compareAndSet succeeds.
        EventHandler<SegmentPropagationEventArgs> original;
        EventHandler<SegmentPropagationEventArgs> updated;
        do
        {
            original = this.PropagationFinishedEvent.get();
            updated = EventHandler.remove(original, handler);
        } while (!this.PropagationFinishedEvent.compareAndSet(original, updated));
    }
    //#endregion
}
