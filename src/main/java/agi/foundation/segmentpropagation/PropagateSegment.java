/*
 * Runs a stoppable propagator until one of its stopping conditions fires, optionally capped by a
 * maximum duration and optionally running an auto-sequence segment each time a chosen condition
 * fires. PropagateSegment holds the settings (propagator definition, maximum duration and its
 * behavior, output sparsity, auto-sequence records), and createSegmentPropagator checks them and
 * builds a PropagateSegmentPropagator. That propagator's constructor builds the runtime
 * propagator, adding the maximum-duration condition and element adapters to the definition only
 * while it does so, and prebuilds the auto-sequence propagators and adapters. propagateSegment
 * then loops: it propagates until a stop, runs the auto-sequence tied to that condition and
 * restarts from its final state, until a repeat counter reaches zero or the maximum-duration
 * behavior ends the run. propagateTo later samples states at other dates from the stored results.
 */
package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.compatibility.MapHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.CopyForAnotherThread;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.propagators.StoppablePropagator;
import agi.foundation.propagators.StoppablePropagatorDefinition;
import agi.foundation.propagators.StoppablePropagatorResults;
import agi.foundation.propagators.StoppablePropagatorStepTakenArgs;
import agi.foundation.stoppingconditions.DurationStoppingCondition;
import agi.foundation.stoppingconditions.StopType;
import agi.foundation.stoppingconditions.StoppingCondition;
import agi.foundation.stoppingconditions.StoppingConditionEvaluator;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Propagate segment propagates until a stopping condition
 * is reached.
 * <p>
 * The segment propagates using the given propagator using the passed in input
 * of the segment. The segment can be configured to propagate a certain
 * duration. A PropagationFinishedEvent event is associated with the segment.
 */
public class PropagateSegment extends SegmentDefinition {
	/**
	 * Initializes a new PropagateSegment.
	 * @param propagator The propagator used to propagate.
	 */
	public PropagateSegment(StoppablePropagatorDefinition propagator) {
		// The license check runs before any field is set, so an unlicensed caller gets no partly
		// built segment.
		ComponentLibrary.getSegmentPropagation().validateLicense();

		m_propagator = propagator;
		m_autoSequences = new ArrayList<AutoSequenceInformation>();
		// These defaults overwrite the field initializers declared further down, so a new segment
		// stops and returns after 100 days unless configured otherwise.
		m_maximumDuration = Duration.fromDays(100);
		m_maximumDurationBehavior = MaximumDurationBehavior.STOP_AND_RETURN;
	}

	/**
	 * Copy constructor.
	 */
	protected PropagateSegment(@Nonnull PropagateSegment copy, @Nonnull CopyContext context) {
		super(copy, context);
		// The auto-sequence list is copied into a new list and its entries are then remapped
		// through the context, so the copy's list can be changed without touching the original's.
		m_autoSequences = new ArrayList<AutoSequenceInformation>(copy.m_autoSequences);
		EvaluatorHelper.updateCollectionReferences(m_autoSequences, context);
		// The propagator definition is cloned through the same context, so conditions it shares
		// with the auto-sequence records map to the same copied objects.
		m_propagator = (StoppablePropagatorDefinition) copy.m_propagator.clone(context);
		m_maximumDurationBehavior = copy.m_maximumDurationBehavior;
		m_maximumDuration = copy.m_maximumDuration;
		m_outputSparsity = copy.m_outputSparsity;
		// Only the finished-propagation handler is carried over, remapped through the context; the
		// step-taken handler of the original is not copied here.
		PropagationFinishedEvent.set(context.updateReference(copy.PropagationFinishedEvent.get()));
	}

	/**
	 * Creates a copy.
	 */
    public Object clone(CopyContext context) {
		return new PropagateSegment(this, context);
	}

    /**
     * Returns whether or not another object is the same definition.
     */
    protected boolean checkForSameDefinition(SegmentDefinition definition) {
		// Any definition that is not a PropagateSegment yields null here, so the comparison below
		// is false for it.
		PropagateSegment otherSegment = definition instanceof PropagateSegment ? (PropagateSegment)definition : null;

        // Every setting that changes propagation is compared (auto-sequences item by item, maximum
        // duration, propagator, behavior and sparsity), and the typed overload is asked last.
        return otherSegment != null && collectionItemsAreSameDefinition(m_autoSequences, otherSegment.m_autoSequences) && areSameDefinition(m_maximumDuration, otherSegment.m_maximumDuration) && areSameDefinition(m_propagator, otherSegment.m_propagator) && m_maximumDurationBehavior == otherSegment.m_maximumDurationBehavior && m_outputSparsity == otherSegment.m_outputSparsity && checkForSameDefinition(otherSegment);
    }

    /**
     * Returns whether or not a given PropagateSegment is the same definition.
     */
    protected boolean checkForSameDefinition(@Nullable PropagateSegment segment) {
        // Only an object whose runtime class is exactly PropagateSegment passes, so a subclass
        // instance is rejected here unless the subclass overrides this overload.
        return segment != null && segment.getClass() == PropagateSegment.class;
    }

    /**
     * Returns the hash code for the definition object.
     */
    @Override
	protected int computeCurrentDefinitionHashCode() {
		// The hash mixes a fixed seed, the base hash and each setting that checkForSameDefinition
		// compares, so definitions that compare as the same also hash alike.
		return HashCode.combine(new int[] { 308987741, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_maximumDuration),
			getDefinitionHashCode(m_maximumDurationBehavior),
			getCollectionHashCode(m_autoSequences),
			getDefinitionHashCode(m_outputSparsity), getDefinitionHashCode(m_propagator) });
	}

	/**
	 * Enumerates the dependencies of this object for freezing which is done recursively.
	 */
    @Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		// The auto-sequence records are enumerated as well as the propagator, because each record
		// in turn enumerates the segment it runs.
		enumerator.enumerateCollection(m_autoSequences);
        enumerator.enumerate(m_propagator);
	}

	/**
	 * Forces all aggregated object definitions to freeze.
	 */
	@Override
	protected void freezeAggregatedObjects() {
		super.freezeAggregatedObjects();
		// The propagator and each auto-sequence record are frozen along with the segment, so none
		// of them can change after the segment is frozen.
		m_propagator.freeze();

		for (AutoSequenceInformation info : m_autoSequences) {
			info.freeze();
		}
	}

    /**
     * Gets the StoppablePropagator used for this segment.
     */
    public final StoppablePropagatorDefinition getStoppablePropagator() {
        return m_propagator;
    }

    /**
     * Sets the StoppablePropagator used for this segment.
     */
    protected final void setStoppablePropagator(StoppablePropagatorDefinition value) {
        // Changing the propagator is refused once the segment is frozen.
        throwIfFrozen();
        m_propagator = value;
    }

    /**
     * Occurs whenever the segment finishes propagating.
     */
    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent = new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();

	/**
	 * Occurs whenever the segment finishes propagating.
	 */
	public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value) {
		// The add uses a compare-and-set loop: it reads the current handler, combines it with the
		// new one and retries when another thread replaced the handler between the read and the
		// write.
		EventHandler<SegmentPropagationEventArgs> oldValue;
		EventHandler<SegmentPropagationEventArgs> newValue;
		do {
			oldValue = PropagationFinishedEvent.get();
			newValue = EventHandler.combine(oldValue, value);
		}
		while(!PropagationFinishedEvent.compareAndSet(oldValue, newValue));
	}

	/**
	 * Occurs whenever the segment finishes propagating.
	 */
	public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value) {
		// Removal follows the same compare-and-set loop as the add, retrying until the handler it
		// read is still the current one when the result is stored.
		EventHandler<SegmentPropagationEventArgs> oldValue;
		EventHandler<SegmentPropagationEventArgs> newValue;
		do {
			oldValue = PropagationFinishedEvent.get();
			newValue = EventHandler.remove(oldValue, value);
		}
		while(!PropagationFinishedEvent.compareAndSet(oldValue, newValue));
	}

    /**
     * Occurs each time the StoppablePropagator takes a step.
     */
    private final AtomicReference<EventHandler<StoppablePropagatorStepTakenArgs>> StepTaken = new AtomicReference<EventHandler<StoppablePropagatorStepTakenArgs>>();

	/**
	 * Occurs each time the StoppablePropagator takes a step.
	 */
	public final void addStepTaken(EventHandler<StoppablePropagatorStepTakenArgs> value) {
		// Same lock-free combine-and-retry loop as the finished-propagation event, applied to the
		// step-taken handler.
		EventHandler<StoppablePropagatorStepTakenArgs> oldValue;
        EventHandler<StoppablePropagatorStepTakenArgs> newValue;
		do {
			oldValue = StepTaken.get();
			newValue = EventHandler.combine(oldValue, value);
		}
		while(!StepTaken.compareAndSet(oldValue, newValue));
	}

	/**
	 * Occurs each time the StoppablePropagator takes a step.
	 */
	public final void removeStepTaken(EventHandler<StoppablePropagatorStepTakenArgs> value) {
        // Same lock-free remove-and-retry loop, applied to the step-taken handler.
        EventHandler<StoppablePropagatorStepTakenArgs> oldValue;
        EventHandler<StoppablePropagatorStepTakenArgs> newValue;
		do {
			oldValue = StepTaken.get();
			newValue = EventHandler.remove(oldValue, value);
		}
		while(!StepTaken.compareAndSet(oldValue, newValue));
	}

    /**
     * An property accessor for the List of StoppingConditions for the StoppablePropagator.
     */
    public final List<StoppingCondition> getStoppingConditions() {
        // This is the propagator definition's own list, the one the segment propagator's
        // constructor adds the maximum-duration condition to and later removes it from; any
        // condition added through it must also be listed here before an auto-sequence can be tied
        // to it.
        return m_propagator.getStoppingConditions();
    }

    /**
     * Gets the maximum allowable duration for this segment. The default value is 100 days.
     */
    @Nonnull
    public final Duration getMaximumDuration() {
        return m_maximumDuration;
    }

    /**
     * Sets the maximum allowable duration for this segment. The default value is 100 days.
     */
    public final void setMaximumDuration(@Nonnull Duration value) {
        // The value is stored as given; its sign is dropped later, when the segment propagator
        // builds the duration condition.
        throwIfFrozen();
        m_maximumDuration = value;
    }

    /**
     * Gets behavior to undertake when the maximum duration is reached.
     * The default value is StopAndReturn.
     */
    @Nonnull
    public final MaximumDurationBehavior getStopOnMaximumDurationBehavior() {
        return m_maximumDurationBehavior;
    }

    /**
     * Sets the behavior to undertake when the maximum duration is reached.
     * The default value is StopAndReturn.
     */
    public final void setStopOnMaximumDurationBehavior(@Nonnull MaximumDurationBehavior value) {
        // Only IGNORE_MAXIMUM_DURATION leaves out the duration condition; the other values decide,
        // in propagateSegment, what happens when it fires.
        throwIfFrozen();
        m_maximumDurationBehavior = value;
    }

    /**
     * Gets whether the segment allows zero elements.
     */
    protected boolean getAllowZeroElements() {
        // Returning false makes createSegmentPropagator reject a segment with no elements; a
        // subclass returns true to lift that check.
        return false;
    }

    /**
	 * Creates a propagator for this segment.
	 * @param group The evaluator group to use when creating propagators.
	 * @param previousSegment The definition of the segment used prior to this one. This can be used to accumulate forces easier.
	 * @return A propagator to use with this segment.
	 */
	@Nonnull
	protected SegmentPropagator createSegmentPropagator(EvaluatorGroup group, SegmentDefinition previousSegment) {
        // Checks run in this order: group, propagator, element count, then auto-sequence
        // conditions, so the first missing piece is the one reported.
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        PropertyInvalidException.validateNonNull(getStoppablePropagator(), "StoppablePropagator");

        // With zero elements and zero not allowed the segment is rejected before any propagator is
        // built.
        if (getElements().size() == 0 && this.getAllowZeroElements() == false) {
            throw new PropertyInvalidException("Elements", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

		// Each auto-sequence condition must be one of the propagator's stopping conditions,
		// because only those can end a propagation and select an auto-sequence.
		for (AutoSequenceInformation sequenceInfo : m_autoSequences) {
			if (!getStoppablePropagator().getStoppingConditions().contains(sequenceInfo.getCondition())) {
				throw new IllegalStateException(Localization.getStoppingConditionInAfterStopAreNotIncludedInNormalStoppingConditions());
			}
		}

        PropagateSegmentPropagator propagator = new PropagateSegmentPropagator(previousSegment, this, getStoppablePropagator(), group);

        // The handlers are read once here, so a handler added to the segment afterwards does not
        // reach a propagator that already exists.
        propagator.addPropagationFinishedEvent(PropagationFinishedEvent.get());
        propagator.addStepTaken(StepTaken.get());

        return propagator;
	}

    /**
     * Sets the segment to execute for a given stopping condition, stating the number to times to execute the segment.
     */
	public final void setStoppingConditionAutoSegment(@Nonnull StoppingCondition stoppingCondition, @Nonnull SegmentDefinition autoSegment, int numberOfTimesToExecuteAutoSequence)
	{
		if (stoppingCondition == null) {
			throw new ArgumentNullException("stoppingCondition");
		}

		if (autoSegment == null) {
			throw new ArgumentNullException("autoSegment");
		}

		// A count below 1 is refused; with a count of 3 the auto-sequence can run up to three
		// times before that condition ends the segment.
		if (numberOfTimesToExecuteAutoSequence < 1) {
			throw new ArgumentOutOfRangeException("numberOfTimesToExecuteAutoSequence", Localization.getArgumentCanNotBeLessThanOne());
		}

		// Any earlier record for the same condition is removed first, so each condition keeps at
		// most one auto-sequence and the newest setting wins.
		clearStoppingConditionsAutoSegment(stoppingCondition);

		m_autoSequences.add(new AutoSequenceInformation(stoppingCondition, numberOfTimesToExecuteAutoSequence, autoSegment));
	}

    /**
     * Gets the segment to execute for a given StoppingCondition.
     */
	public final SegmentDefinition getStoppingConditionsAutoSegment(StoppingCondition stoppingCondition) {
		// Conditions are matched by reference, not by definition equality, so an equal but
		// separate condition object is not found.
		for (int i = 0; i < m_autoSequences.size(); i++) {
			if (m_autoSequences.get(i).getCondition() == stoppingCondition) {
				return m_autoSequences.get(i).getSegmentToExecute();
			}
		}
		// Null means no auto-sequence is tied to this condition.
		return null;
	}

    /**
     * Gets the number of times to execute the segment for a specific StoppingCondition.
     */
	public final int getNumberOfTimesToExecuteStoppingConditionsAutoSegment(StoppingCondition stoppingCondition) {
		for (int i = 0; i < m_autoSequences.size(); i++) {
			if (m_autoSequences.get(i).getCondition() == stoppingCondition) {
				return m_autoSequences.get(i).getNumberOfTimesToExecute();
			}
		}
		// Without a record the answer is 1, the same count propagateSegment gives every condition
		// that has no auto-sequence.
		return 1;
	}

    /**
     * Clears the autosequence for a given stopping condition.
     */
	public final boolean clearStoppingConditionsAutoSegment(StoppingCondition stoppingCondition) {
		// Only the first record with this exact condition object is removed;
		// setStoppingConditionAutoSegment keeps one record per condition.
		for (int i = 0; i < m_autoSequences.size(); i++) {
			if (m_autoSequences.get(i).getCondition() == stoppingCondition) {
				m_autoSequences.remove(i);
				// True reports that a record existed and was removed; false means nothing changed.
				return true;
			}
		}
		return false;
	}

    /**
     * Gets the factor by which output points should be thinned. A value of 2 means that every
     * other point is included in the output.
     */
    public final int getOutputSparsity() {
        // The value is handed to the stoppable propagator's propagateUntilStop on every pass of
        // propagateSegment.
        return m_outputSparsity;
    }

    /**
     * Sets the factor by which output points should be thinned. A value of 2 means that every
     * other point is included in the output.
     */
    public final void setOutputSparsity(int value) {
        // The value is stored as given and is compared and hashed with the rest of the definition.
        throwIfFrozen();

        m_outputSparsity = value;
    }

    /**
     * The constructors overwrite this initializer: the public one with 100 days, the copy
     * constructor with the original's value.
     */
    @Nonnull
    private Duration m_maximumDuration = new Duration();

    @Nonnull
    private MaximumDurationBehavior m_maximumDurationBehavior = MaximumDurationBehavior.getDefault();

    /**
     * A sparsity of 1 keeps every output point; 2 keeps every other point.
     */
    private int m_outputSparsity = 1;
    /**
     * The propagator definition the segment builds its runtime propagator from.
     */
    private StoppablePropagatorDefinition m_propagator;
    /**
     * One record per stopping condition tied to an auto-sequence; it is filled only through
     * setStoppingConditionAutoSegment.
     */
    private ArrayList<AutoSequenceInformation> m_autoSequences;

    /**
     * Records which segment to run when a given stopping condition stops propagation, and how many
     * times that condition may do so before the segment ends.
     */
    private static final class AutoSequenceInformation extends DefinitionalObject {

        public AutoSequenceInformation(StoppingCondition stoppingCondition, int numberOfTimesToExecuteAutoSequence, SegmentDefinition autoSegment) {
            m_condition = stoppingCondition;
            m_numberOfTimesToExecute = numberOfTimesToExecuteAutoSequence;
            m_segmentToExecute = autoSegment;
        }

        /**
         * The condition and the segment are remapped through the context so a copied record points
         * at the copied objects; the count is copied as a plain value.
         */
        private AutoSequenceInformation(@Nonnull AutoSequenceInformation copy, @Nonnull CopyContext context) {
            super(copy, context);
            m_condition = context.updateReference(copy.m_condition);
            m_numberOfTimesToExecute = copy.m_numberOfTimesToExecute;
            m_segmentToExecute = context.updateReference(copy.m_segmentToExecute);
        }

        /**
         * Creates a copy.
         */
        public Object clone(CopyContext context) {
            return new AutoSequenceInformation(this, context);
        }

        protected boolean checkForSameDefinition(DefinitionalObject other) {
			AutoSequenceInformation info = other instanceof AutoSequenceInformation ? (AutoSequenceInformation)other : null;

            // Two records match only when condition, count and segment all compare as the same
            // definition.
            return info != null && areSameDefinition(m_condition, info.m_condition) && areSameDefinition(m_numberOfTimesToExecute, info.m_numberOfTimesToExecute) && areSameDefinition(m_segmentToExecute, info.m_segmentToExecute);
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            // The fixed seed is combined with the base hash and the three fields compared above,
            // keeping the hash consistent with that comparison.
            return HashCode.combine(new int[] { -13491732, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_condition), getDefinitionHashCode(m_numberOfTimesToExecute), getDefinitionHashCode(m_segmentToExecute) });
        }

        @Override
        public void enumerateDependencies(DependencyEnumerator enumerator) {
            super.enumerateDependencies(enumerator);
            // Only the segment to run is enumerated here; the condition belongs to the propagator
            // definition, which the segment enumerates on its own.
            enumerator.enumerate(m_segmentToExecute);
        }

        private SegmentDefinition m_segmentToExecute;
        public final SegmentDefinition getSegmentToExecute() {
            return m_segmentToExecute;
        }

        private int m_numberOfTimesToExecute;
        public final int getNumberOfTimesToExecute() {
            return m_numberOfTimesToExecute;
        }

        private StoppingCondition m_condition;
        public final StoppingCondition getCondition() {
            return m_condition;
        }
    }

	/**
	 * The runtime form of a PropagateSegment: it owns a built StoppablePropagator, the
	 * auto-sequence propagators keyed by condition, and the adapters that carry states between
	 * this segment, the previous one and the auto-sequences.
	 */
	private static final class PropagateSegmentPropagator extends SegmentPropagator {

        public PropagateSegmentPropagator(@Nullable SegmentDefinition previousSegment, @Nonnull PropagateSegment segment, @Nonnull StoppablePropagatorDefinition propagator, EvaluatorGroup group) {
            super(previousSegment, segment, group);
            // With IGNORE_MAXIMUM_DURATION no duration condition or evaluator is created, and both
            // fields stay null.
            m_maxDurationBehavior = segment.getStopOnMaximumDurationBehavior();

            if (m_maxDurationBehavior != MaximumDurationBehavior.IGNORE_MAXIMUM_DURATION) {
                // Sign is dropped from both parts, so a configured -2 days becomes +2 days for
                // increasing propagation.
                Duration maxDur = new Duration(Math.abs(segment.getMaximumDuration().getDays()),Math.abs(segment.getMaximumDuration().getSeconds()));

                if (segment.getPropagationDirection() == IntegrationSense.DECREASING) {
                    // Decreasing propagation needs a negative duration, so the same -2 days or +2
                    // days becomes -2 days here.
                    maxDur = new Duration(-1*Math.abs(segment.getMaximumDuration().getDays()),-1.0*Math.abs(segment.getMaximumDuration().getSeconds()));
                }

                m_maxDurationCondition = new DurationStoppingCondition(maxDur);
                m_maxDurationCondition.setName(Localization.getMaximumDurationStoppingCondition());
                m_maxDurationCondition.setTypeOfStoppingCondition(StopType.ANY_THRESHOLD);
                // The evaluator comes from the same group as the propagator, and propagateSegment
                // uses it directly to build its evaluator array.
                m_maxDurationConditionEvaluator = m_maxDurationCondition.getEvaluator(group);
                // The condition is added to the definition's list just long enough for the build
                // below to include it.
                propagator.getStoppingConditions().add(m_maxDurationCondition);
            }

            // additionalAdapters collects the previous segment's adapters for the build;
            // addedAdapters collects what was put on the definition so it can be taken off again.
            ArrayList<StateElementAdapterDefinition> additionalAdapters = new ArrayList<StateElementAdapterDefinition>();
            ArrayList<StateElementAdapterDefinition> addedAdapters = new ArrayList<StateElementAdapterDefinition>();

            //If there is a previous segment, add the adapters of
            //this segment's elements and collect the previous segment's adapters for them.
            if (previousSegment != null)
            {
                for (String element : segment.getElements())
                {
                    //Do not add an adapter if the propagator
                    //already has an adapter for this definition.
                    if (!propagator.containsAdapter(element))
                    {
                        StateElementAdapterDefinition adapter = segment.getElementAdapter(element);
                        if (adapter != null)
                        {
	                        propagator.setAdapter(adapter);
	                        // Recorded so that the removal loop below takes it out again.
	                        addedAdapters.add(adapter);
                        }

                        // An adapter from the previous segment is collected only when that segment
                        // also has the element, so a new element has no earlier adapter to draw
                        // on.
                        if (previousSegment.getElements().contains(element))
                        {
                            additionalAdapters.add(previousSegment.getElementAdapter(element));
                        }
                    }
                }
            }

            // The runtime propagator is built while the definition holds the extra adapters and
            // the duration condition, which is why both are taken off only after this call.
            m_propagator = propagator.getStoppablePropagator(group, additionalAdapters);

            // Removing the temporarily added adapters leaves the definition as the user configured
            // it, so building another propagator from it is not affected.
            for (StateElementAdapterDefinition adapter : addedAdapters)
            {
                propagator.removeAdapter(adapter.getElementIdentification());
            }

            if (m_maxDurationBehavior != MaximumDurationBehavior.IGNORE_MAXIMUM_DURATION)
            {
                // The maximum-duration condition was added to the definition's list only while the
                // propagator was built.
                propagator.getStoppingConditions().remove(m_maxDurationCondition);
            }

            setOriginalConfiguration(getConfiguration());

            // LinkedHashMap keeps auto-sequences in the order they were set, so the configuration
            // mapping below is built in that order too.
            m_afterStopPropagators = new LinkedHashMap<StoppingCondition, SegmentPropagator>();
            m_loggedAdapters = new LinkedHashMap<SegmentDefinition, List<StateElementAdapter>>();
            m_repeatAutoSequence = new LinkedHashMap<StoppingCondition, Integer>();

            for (AutoSequenceInformation sequenceInfo : segment.m_autoSequences) {
                // Each auto-sequence segment gets its own propagator with this segment as its
                // previous segment, so its forces and elements carry on from here.
                MapHelper.add(m_afterStopPropagators, sequenceInfo.getCondition(), sequenceInfo.getSegmentToExecute().getSegmentPropagator(group, segment));

                ArrayList<StateElementAdapter> elementsToLog = new ArrayList<StateElementAdapter>();

                // The adapters map elements of the last segment in the auto-sequence that does not
                // pass its elements on; when every segment passes them on, this segment's own
                // elements are used.
                SegmentDefinition lastSegmentThatProducedElements = getLastSegmentDefinitionThatHasElements(sequenceInfo.getSegmentToExecute());

                if (lastSegmentThatProducedElements == null){
                	lastSegmentThatProducedElements = segment;
                }

                for (String elementToAdapt : lastSegmentThatProducedElements.getElements()) {

                    // Each adapter converts an element from that producing segment back to this
                    // segment, and propagateSegment applies them to the auto-sequence's final
                    // state.
                    elementsToLog.add(StateElementAdapterHelpers.createAdapterBetweenSegments(elementToAdapt, lastSegmentThatProducedElements, segment, group));
                }

                MapHelper.add(m_loggedAdapters, sequenceInfo.getSegmentToExecute(), elementsToLog);

                // The repeat counts are stored by condition; propagateSegment copies them into a
                // fresh map on every run.
                MapHelper.add(m_repeatAutoSequence, sequenceInfo.getCondition(), sequenceInfo.getNumberOfTimesToExecute());
            }

            m_adaptersBackToPreviousSegment = new ArrayList<StateElementAdapter>();

            // Adapters from this segment back to the previous one are built only when there is a
            // previous segment, and any null adapter is left out.
            for (String element : segment.getElements()) {
                 if (segment.getElements().contains(element) && previousSegment != null) {
                    StateElementAdapter adapter = StateElementAdapterHelpers.createAdapterBetweenSegments(element, segment, previousSegment, group);
                    if (adapter != null) {
                        m_adaptersBackToPreviousSegment.add(adapter);
                    }
                }
            }

        	// Each auto-sequence propagator's original configuration is keyed by its identifier so
        	// propagateSegment can look it up by the same identifier.
        	LinkedHashMap<SegmentDefinition, SegmentConfiguration> segmentListMapping = new LinkedHashMap<SegmentDefinition, SegmentConfiguration>();

        	for (Map.Entry<StoppingCondition, SegmentPropagator> pair : m_afterStopPropagators.entrySet()) {
        		MapHelper.add(segmentListMapping, (pair.getValue()).getIdentifier(), (pair.getValue()).getOriginalConfiguration());
            }

        	// The configuration bundles the built propagator with the auto-sequence
        	// configurations; a caller can later swap the propagator or set a default initial
        	// state through it.
        	setConfiguration(new PropagateSegmentConfiguration(m_propagator, segmentListMapping));
            m_outputSparsity = segment.m_outputSparsity;
        }

        /**
         * Copy constructor.
         */
        private PropagateSegmentPropagator(@Nonnull PropagateSegmentPropagator copy, @Nonnull CopyContext context) {
			super(copy, context);
            // The built propagator is cloned unless the context has already mapped it, so copies
            // made in one context share one clone.
            m_propagator = context.cloneIfNotMapped(copy.m_propagator);
            // The duration condition is not remapped, so the copy compares stopped-on conditions
            // against the same object as the original.
            m_maxDurationCondition = copy.m_maxDurationCondition;
            // Unlike the segment's copy constructor, the step-taken handler is carried into the
            // copy as is.
            StepTaken.set(copy.StepTaken.get());

            m_afterStopPropagators = new LinkedHashMap<StoppingCondition, SegmentPropagator>();
            for (Map.Entry<StoppingCondition, SegmentPropagator> pair : copy.m_afterStopPropagators.entrySet()) {
                // The auto-sequence propagators are remapped through the context while keeping the
                // original condition objects as keys.
                MapHelper.add(m_afterStopPropagators, pair.getKey(), context.updateReference(pair.getValue()));
            }

            m_loggedAdapters = new LinkedHashMap<SegmentDefinition, List<StateElementAdapter>>();
            for (Map.Entry<SegmentDefinition, List<StateElementAdapter>> pair : copy.m_loggedAdapters.entrySet()) {
                ArrayList<StateElementAdapter> newAdapters = new ArrayList<StateElementAdapter>(pair.getValue());
                // Each adapter list is copied and then remapped, so the copy's lists are separate
                // from the original's.
                EvaluatorHelper.updateCollectionReferences(newAdapters, context);
                MapHelper.add(m_loggedAdapters, pair.getKey(), newAdapters);
            }

            // The repeat-count map is shared with the original; propagateSegment only reads it and
            // copies its entries into a local map.
            m_repeatAutoSequence = copy.m_repeatAutoSequence;
            m_maxDurationBehavior = copy.m_maxDurationBehavior;
            // The evaluator is remapped through the context, while the condition it evaluates is
            // shared as noted above.
            m_maxDurationConditionEvaluator = context.updateReference(copy.m_maxDurationConditionEvaluator);
            m_outputSparsity = copy.m_outputSparsity;
            m_adaptersBackToPreviousSegment = new ArrayList<StateElementAdapter>(copy.m_adaptersBackToPreviousSegment);
            EvaluatorHelper.updateCollectionReferences(m_adaptersBackToPreviousSegment, context);
        }

        /**
         * Creates a copy.
         */
        public Object clone(CopyContext context) {
            return new PropagateSegmentPropagator(this, context);
        }

        /**
        * Returns the last segment definition that does not pass all elements on,
        * traversing nested segment lists from the end, or null if there is none.
        */
       private SegmentDefinition getLastSegmentDefinitionThatHasElements(@Nonnull SegmentDefinition segment) {
        	// The list is used as a stack: children are pushed in order and popped from the end,
        	// so segments are searched from last to first and nested lists are opened in place.
        	ArrayList<SegmentDefinition> backwardsQueue = new ArrayList<SegmentDefinition>();
        	backwardsQueue.add(segment);

        	while (backwardsQueue.size() > 0) {
        		SegmentDefinition definition = backwardsQueue.get(backwardsQueue.size() - 1);
				backwardsQueue.remove(backwardsQueue.size() - 1);

				SegmentList segmentList = definition instanceof SegmentList
						? (SegmentList) definition : null;

        		// A segment list never counts as the answer; its children are pushed in its place.
        		// Example: a list of A then B, where B passes all elements on and A does not, pops
        		// B, skips it, then returns A.
        		if (!definition.getPassAllElementsToNextSegment() && segmentList == null) {
        			return definition;
        		}

                if (segmentList != null) {
                	backwardsQueue.addAll(segmentList.getSegments());
                }
            }

        	// Null means every reachable segment passes its elements on; the caller then uses this
        	// segment instead.
        	return null;
        }

        /**
         * Propagates the segment until the stopping conditions are met.
         */
        @Override
		protected SegmentResults propagateSegment(SegmentListResults results, SegmentConfiguration configuration, ITrackCalculationProgress progress) {
        	// Marks whether this method made the outer results, so the parent link can be removed
        	// again before returning.
        	boolean createdNewResults = false;
            if (results == null) {
                createdNewResults = true;
                results = new SegmentListResults(this);
            }

            StoppablePropagator propagator = m_propagator;
            PropagateSegmentConfiguration propagateConfiguration = (PropagateSegmentConfiguration)configuration;

            // A missing configuration falls back to the original one built in the constructor.
            if (propagateConfiguration == null) {
            	propagateConfiguration = getConfiguration();
            }

            // The configured propagator replaces the built one only when the configuration says
            // not to use the original.
            if (!propagateConfiguration.getUseOriginalPropagator()) {
                propagator = propagateConfiguration.getPropagator();
            }

            ITimeBasedState initialState;

            // A default initial state in the configuration wins over the propagator's own initial
            // state; the auto-sequence code below sets it that way for the auto-sequence segments
            // it runs.
            if (propagateConfiguration.getDefaultInitialState() != null) {
                initialState = propagateConfiguration.getDefaultInitialState();
            }
            else
            {
                initialState = propagator.getInitialState(getPropagationDirection());
            }

            StoppingConditionEvaluator[] stoppingConditionEvaluators;

            if (m_maxDurationBehavior != MaximumDurationBehavior.IGNORE_MAXIMUM_DURATION) {
                // The array has one slot more than the propagator's evaluators, and the
                // maximum-duration evaluator is placed in that last slot.
                stoppingConditionEvaluators = new StoppingConditionEvaluator[propagator.getStoppingConditionEvaluators().size() + 1];
                stoppingConditionEvaluators[propagator.getStoppingConditionEvaluators().size()] = m_maxDurationConditionEvaluator;
            } else {
                stoppingConditionEvaluators = new StoppingConditionEvaluator[propagator.getStoppingConditionEvaluators().size()];
            }

            // The propagator's own evaluators fill the front slots in their original order.
            for (int i = 0; i < propagator.getStoppingConditionEvaluators().size(); i++) {
            	stoppingConditionEvaluators[i] = propagator.getStoppingConditionEvaluators().get(i);
            }

            // A fresh copy of the repeat counts is made per run, so decrementing them here never
            // changes the stored counts and every run starts from the configured values.
            Map<StoppingCondition, Integer> numberOfTimesToProcessAutoSequence = new LinkedHashMap<StoppingCondition, Integer>();

            for (Map.Entry<StoppingCondition, Integer> pair : m_repeatAutoSequence.entrySet()) {
            	MapHelper.add(numberOfTimesToProcessAutoSequence, pair.getKey(), pair.getValue());
            }

            //add any remaining by default to be processed once
            for (StoppingConditionEvaluator evaluator : stoppingConditionEvaluators) {
                if (!numberOfTimesToProcessAutoSequence.containsKey(evaluator.getIdentifier())) {
                    MapHelper.add(numberOfTimesToProcessAutoSequence, evaluator.getIdentifier(), 1);
                }
            }

            ArrayList<StoppingConditionEvaluator> evaluatorsToInitialize = null;

            if (m_maxDurationBehavior != MaximumDurationBehavior.IGNORE_MAXIMUM_DURATION) {
                StoppingConditionEvaluator[] newStoppingEvals = new StoppingConditionEvaluator[stoppingConditionEvaluators.length + 1];
                ArrayHelper.copyTo(stoppingConditionEvaluators, newStoppingEvals, 0);
                stoppingConditionEvaluators = newStoppingEvals;
                // This list hands the maximum-duration evaluator to propagateUntilStop; it stays
                // null when the maximum duration is ignored.
                evaluatorsToInitialize = new ArrayList<StoppingConditionEvaluator>();
                evaluatorsToInitialize.add(m_maxDurationConditionEvaluator);
            }

            boolean firstIteration = true;

            // One result object gathers every pass of the loop, including the auto-sequence
            // results, and is what this method returns.
            PropagateSegmentResults finalResults = new PropagateSegmentResults(this);
            finalResults.setInitialState(initialState);

            for (Map.Entry<SegmentDefinition, List<StateElementAdapter>> pair : m_loggedAdapters.entrySet()) {
                finalResults.addStoppingConditionBackwardsAdapters(pair.getKey(), pair.getValue());
            }

            finalResults.setParentResults(results);

            // The previous segment's result is read before this one is added, since adding it
            // would make this result the final one.
            SegmentResults previousSegmentResults = results.getFinalSegmentResult();

            results.getSegmentResults().add(finalResults);

            // The loop runs until any counter hits zero. Example: condition A has an auto-sequence
            // with count 3; stops on A leave 2, then 1, then 0 and the loop ends, while a first
            // stop on B (count 1) ends it at once.
            while (!PropagateSegmentPropagator.hasAStoppingConditionReachedZeroOnItsRepeatCounter(numberOfTimesToProcessAutoSequence)) {
            	if (initialState == null) {
                    throw new IllegalStateException(Localization.getNoInitialState());
                }

            	// A copy is propagated so the stored initial state is not changed; its date is set
            	// from the source explicitly.
            	ITimeBasedState initialStateToUseForPropagate = (ITimeBasedState)initialState.clone(new CopyForAnotherThread());
            	initialStateToUseForPropagate.setCurrentDate(initialState.getCurrentDate());

            	// Inside this method the maximum-duration evaluator is initialized only on the
            	// first pass; later passes after an auto-sequence do not reinitialize it here.
            	if (firstIteration && m_maxDurationBehavior != MaximumDurationBehavior.IGNORE_MAXIMUM_DURATION) {
                    m_maxDurationConditionEvaluator.initialize(initialStateToUseForPropagate);
                }

            	// The segment's step handler is read once per pass and wrapped, so the wrapper can
            	// be detached from the propagator after the pass.
            	final EventHandler<StoppablePropagatorStepTakenArgs> stepTaken = StepTaken.get();
            	EventHandler<StoppablePropagatorStepTakenArgs> handler = new EventHandler<StoppablePropagatorStepTakenArgs>(){
					@Override
					public void invoke(Object sender, StoppablePropagatorStepTakenArgs e) {
						if (stepTaken!=null){
							stepTaken.invoke(this, e);
						}
					}
            	};

            	// The wrapper is attached only around this one call and removed right after, so
            	// handlers do not pile up on the propagator across passes.
            	propagator.addStepTaken(handler);
                StoppablePropagatorResults initialProp = propagator.propagateUntilStop(initialStateToUseForPropagate, evaluatorsToInitialize, getPropagationDirection(), firstIteration, m_outputSparsity, progress);
                propagator.removeStepTaken(handler);
                // The counter of the condition that stopped this pass is lowered by one, which is
                // what ends the loop once it reaches zero.
                numberOfTimesToProcessAutoSequence.put(initialProp.getConditionStoppedOn(), numberOfTimesToProcessAutoSequence.get(initialProp.getConditionStoppedOn()) - 1);

                // The last argument flags whether this pass stopped on the maximum-duration
                // condition, and the backwards adapters are those of the auto-sequence tied to
                // that condition, if any.
                SinglePropagateSegmentResults initialResults = new SinglePropagateSegmentResults(this, initialStateToUseForPropagate, propagateConfiguration, initialProp, m_maxDurationCondition != null && initialProp.getConditionStoppedOn() == m_maxDurationCondition, getBackwardsAdapters(initialProp.getConditionStoppedOn()));

                // Each propagated state goes into both the overall trajectory and the full
                // computed ephemeris of this pass.
                for (ITimeBasedState state : initialProp.getPropagatedStates()) {
                    initialResults.getEphemerisForOverallTrajectory().add(state);
                    initialResults.getEntireComputedEphemeris().add(state);
                }

                // The stopping condition is overwritten on each pass, so the last one wins, while
                // the list below keeps every condition that stopped a pass.
                finalResults.setConditionStoppedOn(initialProp.getConditionStoppedOn());
                finalResults.setConfiguration(propagateConfiguration);
                finalResults.getConditionsThatStoppedPropagation().add(initialProp.getConditionStoppedOn());
                finalResults.setStoppablePropagatorResults(initialProp);

                finalResults.getSegmentResults().add(initialResults);

                //Adjust the time of any other results if need be
                if (results.getEntireComputedEphemeris().size() > 0
                        && JulianDate.lessThanOrEqual(results.getEntireComputedEphemeris().get(0).getCurrentDate(), initialProp.getFinalDate())
                        && JulianDate.greaterThanOrEqual(results.getEntireComputedEphemeris().get(results.getEntireComputedEphemeris().size() - 1).getCurrentDate(), initialProp.getFinalDate())) {
                    results.propagateToAssumingTimeBasedStates(initialProp.getFinalDate(), finalResults, results);
                    finalResults.setOverrideSegmentListEphemeris(true);
                }

                // A previous segment that ran in the other direction is marked as fully overridden
                // by this overlapping segment.
                if (previousSegmentResults != null && previousSegmentResults.getPropagationDirection() != getPropagationDirection()) {
                	previousSegmentResults.setSegmentCompletelyOverriddenByOverlappingSegment(true);
                }

                // Both the combined and the per-pass results record whether cancellation was
                // requested during the pass.
                if (progress != null) {
                	finalResults.setCanceled(progress.getCancellationPending());
                	initialResults.setCanceled(progress.getCancellationPending());
                }

                // An auto-sequence runs only when the stopping condition is known and has one tied
                // to it.
                if (initialProp.getConditionStoppedOn() != null && m_afterStopPropagators.containsKey(initialProp.getConditionStoppedOn())) {
                    //We probably have multiple segmentResults at this point,
                    //so regenerate the overall trajectory so the state we take as
                    //the next segment's initial state is the last point of the
                    //overall trajectory
                    finalResults.regenerateEphemerisForOverallTrajectory();

                    // The state the auto-sequence starts from is taken from the regenerated
                    // overall trajectory.
                    ITimeBasedState nextPropagationInitialState = finalResults.getStateForNextSegment();

                    //Propagate that initial state to all of the auto segments
                    SegmentListResults tempResults = new SegmentListResults(this, nextPropagationInitialState);

                    for (SegmentResults partialResults : finalResults.getSegmentResults()) {
                        tempResults.getSegmentResults().add(partialResults);
                    }

                    tempResults.setParentResults(results);
                    tempResults.regenerateEphemerisForOverallTrajectory();

                    SegmentPropagator autoSequencePropagator = m_afterStopPropagators.get(initialProp.getConditionStoppedOn());
                    // The auto-sequence's configuration is looked up by its propagator's
                    // identifier, matching the mapping the constructor built, and is given the
                    // start state as its default initial state.
                    SegmentConfiguration segmentConfiguration = propagateConfiguration.getSegmentsConfiguration(autoSequencePropagator.getIdentifier());
					segmentConfiguration.setDefaultInitialState(nextPropagationInitialState);
                    SegmentResults autoSequenceResults = autoSequencePropagator.propagate(tempResults, segmentConfiguration, progress);

                    tempResults.regenerateEphemerisForOverallTrajectory();

                    // The auto-sequence result is taken out of the outer list and put under this
                    // segment's combined results.
                    results.getSegmentResults().remove(autoSequenceResults);
                    finalResults.getSegmentResults().add(autoSequenceResults);

                    // A stop-all request from the auto-sequence is passed on to both the outer and
                    // the combined results.
                    results.setStopAllPropagation(autoSequenceResults.getStopAllPropagation());
                    finalResults.setStopAllPropagation(autoSequenceResults.getStopAllPropagation());

                    ITimeBasedState finalStateReachedByAutoSequence = autoSequenceResults.getStateForNextSegment();

                    // An auto-sequence that produced no state leaves nothing to continue from, so
                    // the run stops with an error naming that segment.
                    if (finalStateReachedByAutoSequence == null) {
                        throw new IllegalStateException(Localization.autoSegmentProducedNoEphemeris(autoSequenceResults.getSegmentIdentifier().getName()));
                    }

                    //Something executed in the auto segment, we need to reset the results
                    //based on the final state of the resulting segment so the
                    //before and after are connected
                    if (initialResults.getEphemerisForOverallTrajectory().size() > 0
                    		&& ((initialResults.getPropagationDirection() == IntegrationSense.INCREASING && JulianDate.lessThan(finalStateReachedByAutoSequence.getCurrentDate(), initialResults.getEphemerisForOverallTrajectory().get(initialResults.getEphemerisForOverallTrajectory().size() - 1).getCurrentDate()))
							|| (initialResults.getPropagationDirection() == IntegrationSense.DECREASING && JulianDate.greaterThan(finalStateReachedByAutoSequence.getCurrentDate(), initialResults.getEphemerisForOverallTrajectory().get(initialResults.getEphemerisForOverallTrajectory().size() - 1).getCurrentDate())))) {
            			ITimeBasedState sampledState = this.propagateTo(initialResults, finalStateReachedByAutoSequence.getCurrentDate());

                        List<ITimeBasedState> overallTrajectory = initialResults.getEntireComputedEphemeris();

                        for (int j = 0; j < overallTrajectory.size(); j++) {
                            if (JulianDate.greaterThan((overallTrajectory.get(j)).getCurrentDate(), sampledState.getCurrentDate())) {
                                // The sampled state is inserted just ahead of the first later
                                // point, keeping the states in date order.
                                overallTrajectory.add(j, sampledState);
                                break;
                            }
                        }
                    }

                    // The adapters convert the auto-sequence's elements back to this segment's,
                    // changing the final state in place before it seeds the next pass.
                    List<StateElementAdapter> backwardAdapters = m_loggedAdapters.get(autoSequencePropagator.getIdentifier());

                    for (StateElementAdapter adapter : backwardAdapters) {
                        adapter.modifyElementInState(finalStateReachedByAutoSequence, finalStateReachedByAutoSequence);
                    }

                    // The next pass starts from where the auto-sequence ended.
                    initialState = finalStateReachedByAutoSequence;

                    //Reset any evaluator that caused an autosequence
                    for (StoppingConditionEvaluator evaluator : stoppingConditionEvaluators) {
                        if (evaluator.getIdentifier() == initialProp.getConditionStoppedOn()) {
                            evaluator.initialize(finalStateReachedByAutoSequence);
                            break;
                        }
                    }
                }

                // Stopping on the maximum-duration condition is recorded, then the configured
                // behavior picks between throwing, moving on to the next segment and stopping all
                // propagation.
                if (m_maxDurationBehavior != MaximumDurationBehavior.IGNORE_MAXIMUM_DURATION && initialProp.getConditionStoppedOn() == m_maxDurationCondition) {
                    finalResults.setStoppedOnMaximumDuration(true);

                    if (m_maxDurationBehavior == MaximumDurationBehavior.THROW) {
                        //We probably have multiple segmentResults at this point,
                        //so regenerate the overall trajectory so the exception stores the results properly
                        finalResults.regenerateEphemerisForOverallTrajectory();

                        // The exception carries the outer and combined results, so the caller
                        // still has the trajectory computed before the limit.
                        throw new StoppedOnMaximumDurationException(results, getIdentifier(), finalResults);
                    }

                    if (m_maxDurationBehavior == MaximumDurationBehavior.STOP_AND_CONTINUE_TO_NEXT_SEGMENT) {
                        break;
                    }
                    else if (m_maxDurationBehavior == MaximumDurationBehavior.STOP_AND_RETURN) {
                        // Stop-all is set on both the outer and the combined results so later
                        // segments do not run.
                        results.setStopAllPropagation(true);
                        finalResults.setStopAllPropagation(true);
                        break;
                    }
                }

                firstIteration = false;
            }

            // The overall trajectory is rebuilt once more so it covers every pass and
            // auto-sequence.
            finalResults.regenerateEphemerisForOverallTrajectory();

            // Results made here are detached from the temporary parent so the returned result
            // stands on its own.
            if (createdNewResults) {
                finalResults.setParentResults(null);
            }

            return finalResults;
        }

        /**
         * Returns whether any of the stopping conditions' repeat counters has reached zero.
         */
        private static boolean hasAStoppingConditionReachedZeroOnItsRepeatCounter(@Nonnull Map<StoppingCondition, Integer> numberOfTimesToProcessAutoSequence) {
        	// A counter counts as done only when it equals 0 exactly; counts start at 1 or more
        	// and the loop checks after every decrement.
        	for (Map.Entry<StoppingCondition, Integer> pair : numberOfTimesToProcessAutoSequence.entrySet()) {
        		if ((pair.getValue()).intValue() == 0) {
        			return true;
        		}
            }
            return false;
        }

        /**
         * Propagates the initial state to the date given, returning the computed state.
         * The result's overall trajectory will also contain this new state.
         */
		@Override
		public ITimeBasedState propagateTo(SegmentResults results, @Nonnull JulianDate dateToPropagateTo) {
            // Null results are refused, since the search below needs a computed ephemeris to start
            // from.
            if (results == null) {
                throw new ArgumentNullException("results");
            }

            // The search starts from the first state, which is also the answer when the date is
            // earlier than every stored state.
            ITimeBasedState stateToPropagateFrom = results.getEntireComputedEphemeris().get(0);
			JulianDate currentDate = dateToPropagateTo;

			int start = 0;
			int end = results.getEntireComputedEphemeris().size();
			int step = 1;

            // The loop keeps the latest state at or before the date and stops at the first later
            // one. Example: states at 0, 10 and 20 s with a date of 15 s give the state at 10 s.
            for (int i = start; i != end; i += step) {
            	ITimeBasedState state = results.getEntireComputedEphemeris().get(i);

                if (JulianDate.lessThan(currentDate, state.getCurrentDate())) {
                    break;
                }

                stateToPropagateFrom = state;
            }

            // A stored state with exactly the wanted date is returned without propagating.
            if (stateToPropagateFrom.getCurrentDate().equalsType(currentDate)) {
                //Can't advance any further
                return stateToPropagateFrom;
            }

            PropagateSegmentResults segmentListResults = results instanceof PropagateSegmentResults ? (PropagateSegmentResults)results : null;

            if (segmentListResults != null) {
                // Child results are searched from last to first, so the most recently run part
                // that covers the date is used.
                for (int i = segmentListResults.getSegmentResults().size() - 1; i >= 0; i--) {
                	SegmentResults res = segmentListResults.getSegmentResults().get(i);

                    if (res.getTimeIntervalOfEntireComputedEphemeris().contains(dateToPropagateTo)) {
                        //If we contain the last segment that was executed then use this code
                        if (res.getSegmentIdentifier() == getIdentifier()) {
                            return this.propagateThisSegment(segmentListResults, dateToPropagateTo, stateToPropagateFrom, res);
                        }

                        // Otherwise the child's own propagator samples the date, for example
                        // inside an auto-sequence.
                        ITimeBasedState finalRes = res.getPropagator().propagateTo(res, dateToPropagateTo);

                        if (finalRes == null) {
                            throw new ArgumentException(Localization.getCannotPropagateToTheGivenDate(), "dateToPropagateTo");
                        }

                        // The sampled point is kept in the child's results before it is converted
                        // for this segment.
                        res.addEphemerisPoint(finalRes);

                        ITimeBasedState newState = (ITimeBasedState)finalRes.clone(new CopyForAnotherThread());
                        // A copy is converted back to this segment's elements with the adapters
                        // logged for that auto-sequence, and only the copy is added to the
                        // combined results.
                        StateElementAdapterHelpers.adaptState(finalRes, newState, m_loggedAdapters.get(res.getSegmentIdentifier()));

                        segmentListResults.addEphemerisPoint(newState);

                        return newState;
                    }
                }
            }

            //We did not contain the dateToPropagateTo, so we should be the last-most element
            return this.propagateThisSegment(results, dateToPropagateTo, stateToPropagateFrom, results);
        }

        /**
         * Samples a date with this segment's own propagator, reusing a stored state when one
         * already has that date.
         */
        private final ITimeBasedState propagateThisSegment(@Nonnull SegmentResults finalResults, @Nonnull JulianDate dateToPropagateTo, ITimeBasedState stateToPropagateFrom, SegmentResults segmentResults) {
        	List<Integer> statesWithSameDate = finalResults.indexOfStateWithDateFromEntireComputedEphemeris(dateToPropagateTo);

            // For increasing propagation the first state with the date is taken, otherwise the
            // last.
            if (statesWithSameDate.size() > 0) {
                if (getPropagationDirection() == IntegrationSense.INCREASING) {
                    return finalResults.getEntireComputedEphemeris().get(statesWithSameDate.get(0));
                }
                else {
                    return finalResults.getEntireComputedEphemeris().get(statesWithSameDate.get(statesWithSameDate.size() - 1));
                }
            }

            // A copy is propagated, leaving the stored state as it was.
            ITimeBasedState finalState = (ITimeBasedState)stateToPropagateFrom.clone(new CopyContext());

            StoppablePropagator propagator = m_propagator;

            // The back-to-previous adapters are applied to the copy before the propagator is
            // initialized from it.
            for (StateElementAdapter adapter : m_adaptersBackToPreviousSegment)
            {
            	adapter.modifyElementInState(finalState, finalState);
            }

            propagator.initializePropagator(finalState);

            ITimeBasedState newState = null;

            // Each step asks for the remaining time to the date, and stepping continues until the
            // propagator's date equals it.
            while (JulianDate.notEquals(propagator.getCurrentDate(), dateToPropagateTo)) {
            	newState = propagator.takeStep(JulianDate.subtract(dateToPropagateTo, propagator.getCurrentDate()), true);
            }

            // No step being taken means the propagator was already at the date, and with no new
            // state there is nothing to return.
            if (newState == null) {
                throw new ArgumentException(Localization.getCannotPropagateToTheGivenDate(), "date");
            }

            // The new point is added to the given results and to the combined results.
            segmentResults.addEphemerisPoint(newState);

            finalResults.addEphemerisPoint(newState);

            PropagateSegmentResults segmentListResults = finalResults instanceof PropagateSegmentResults ? (PropagateSegmentResults)finalResults : null;

            if (segmentListResults != null) {
                for (SegmentResults res : segmentListResults.getSegmentResults()) {
                    // Each child result whose overall trajectory spans the date also receives the
                    // point.
                    if (res.getTimeIntervalOfEphemerisForOverallTrajectory().contains(dateToPropagateTo)) {
                        res.addEphemerisPoint(newState);
                    }
                }
            }

            return newState;
        }

        @Nonnull
        private final PropagateSegmentConfiguration getConfiguration() {
            return (PropagateSegmentConfiguration)getOriginalConfiguration();
        }

        private final void setConfiguration(@Nonnull PropagateSegmentConfiguration value) {
            setOriginalConfiguration(value);
        }

        /**
         * Returns the adapters logged for the auto-sequence tied to the condition, or null when
         * there is no condition or no auto-sequence for it.
         */
        private final List<StateElementAdapter> getBackwardsAdapters(@Nullable StoppingCondition condition) {
            if (condition != null && m_afterStopPropagators.containsKey(condition)) {
                return m_loggedAdapters.get(m_afterStopPropagators.get(condition).getIdentifier());
            }

            return null;
        }

        /**
         * Occurs each time the StoppablePropagator takes a step.
         */
        private final AtomicReference<EventHandler<StoppablePropagatorStepTakenArgs>> StepTaken = new AtomicReference<EventHandler<StoppablePropagatorStepTakenArgs>>();

		/**
		 * Occurs each time the StoppablePropagator takes a step.
		 */
		@Deprecated
		@Internal
		public final void addStepTaken(EventHandler<StoppablePropagatorStepTakenArgs> value) {
			// Same lock-free combine-and-retry loop as the segment's events; propagateSegment
			// wraps this handler on each pass.
			EventHandler<StoppablePropagatorStepTakenArgs> oldValue;
	        EventHandler<StoppablePropagatorStepTakenArgs> newValue;
			do {
				oldValue = StepTaken.get();
				newValue = EventHandler.combine(oldValue, value);
			}
			while(!StepTaken.compareAndSet(oldValue, newValue));
		}

		/**
		 * Occurs each time the StoppablePropagator takes a step.
		 */
		@Deprecated
		@Internal
		public final void removeStepTaken(EventHandler<StoppablePropagatorStepTakenArgs> value) {
	        // Same lock-free remove-and-retry loop.
	        EventHandler<StoppablePropagatorStepTakenArgs> oldValue;
	        EventHandler<StoppablePropagatorStepTakenArgs> newValue;
			do {
				oldValue = StepTaken.get();
				newValue = EventHandler.remove(oldValue, value);
			}
			while(!StepTaken.compareAndSet(oldValue, newValue));
		}

		/**
		 * The runtime propagator built in the constructor; propagateSegment uses it unless the
		 * configuration supplies another.
		 */
		private StoppablePropagator m_propagator;
        /**
         * Auto-sequence propagators keyed by the stopping condition that triggers them.
         */
        private Map<StoppingCondition, SegmentPropagator> m_afterStopPropagators;
        /**
         * Adapters back to this segment, keyed by the auto-sequence segment whose elements they
         * convert.
         */
        private Map<SegmentDefinition, List<StateElementAdapter>> m_loggedAdapters;
        /**
         * Configured repeat counts per auto-sequence condition, copied into a fresh map on each
         * run.
         */
        private Map<StoppingCondition, Integer> m_repeatAutoSequence;
        /**
         * Adapters from this segment's elements to the previous segment's, used before sampling a
         * date in propagateThisSegment.
         */
        private ArrayList<StateElementAdapter> m_adaptersBackToPreviousSegment;
        @Nonnull
        private MaximumDurationBehavior m_maxDurationBehavior = MaximumDurationBehavior.getDefault();
        /**
         * Null when the maximum duration is ignored; otherwise it is the condition that stopped-on
         * results are compared against by reference.
         */
        private DurationStoppingCondition m_maxDurationCondition;
        /**
         * Evaluator for the duration condition, placed last in propagateSegment's evaluator array.
         */
        private StoppingConditionEvaluator m_maxDurationConditionEvaluator;
        /**
         * Copied from the segment and handed to propagateUntilStop on every pass.
         */
        private int m_outputSparsity;
    }
}
