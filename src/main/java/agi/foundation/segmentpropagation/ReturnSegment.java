package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.CopyForAnotherThread;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A segment which will end the current segment list and continue on to previous segment lists.
 */
public class ReturnSegment extends SegmentDefinition
{
    /**
     * Creates a ReturnSegment with no parent list and the default behavior.
     */
    public ReturnSegment()
    {
		// The license is checked before anything else, so an unlicensed caller fails at
		// construction.
		ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Constructor that allows you to set the parent list and return behavior to associate with this segment.
     * @param segmentList The parent list to associate with this segment.
     * @param returnBehavior How the return segment should behave.
     */
    public ReturnSegment(SegmentList segmentList, @Nonnull ReturnSegmentBehavior returnBehavior)
    {
        // Chained so the license check runs before the fields are assigned.
        this();
		
		m_parentList = segmentList;
        m_behavior = returnBehavior;
    }

    /**
     * Deep copy constructor.
     * @param context The copy context keeps track of object references when cloning object graphs.
     * @param copyMe Deep copied instance to be initialized.
     */
    protected ReturnSegment(@Nonnull ReturnSegment copyMe, @Nonnull CopyContext context)
    {
        super(copyMe, context);

        m_behavior = copyMe.m_behavior;
        // The parent list is remapped through the context, so it points at the copied list when
        // that list is part of the same copy.
        m_parentList = context.updateReference(copyMe.m_parentList);
        // Handlers are copied through the context as well, so listeners carry over to the clone.
        PropagationFinishedEvent.set(context.updateReference(copyMe.PropagationFinishedEvent.get()));
    }

    /**
     * Clones a ReturnSegment.
     * @param context The copy context keeps track of object references when cloning object graphs.
     */
    public Object clone(CopyContext context)
    {
        return new ReturnSegment(this, context);
    }

    /**
     * Checks to see if two segments are DefinitionalObject.areDefinitionsEqual(). This version is somewhat non-standard in that it also includes tests
     * for each type in the hierachy between this and the most base version of SegmentDefinition that is not the abstract version of SegmentDefinition.
     * @param segment The segment to test for equality.
     * @return Whether the segment has the same definition as this.
     */
    protected boolean checkForSameDefinition(SegmentDefinition segment)
    {
        // Equality needs the same parent list and behavior, and also that the other segment be
        // exactly a ReturnSegment.
        ReturnSegment other = segment instanceof ReturnSegment ? (ReturnSegment)segment : null;
        return other != null && areSameDefinition(m_parentList, other.m_parentList) && areSameDefinition(m_behavior, other.m_behavior)
                && checkForSameDefinition(other);
    }

    /**
     * deepest derived type checks for equality must return true to indicate the definitions are equal, the derived type does nothing.
     * this checks to make sure an extra derivation of the actual type is not sneaking through to getting equality
     * when it shouldn't. If this function is not overriden by derived types, the deepest derived type did not handle
     * this call, so it is not possible this is the deepest derived type and it should be returning false.
     * @param that The segment to check.
     * @return Whether the segment is exactly of type ReturnSegment.
     */
    protected boolean checkForSameDefinition(ReturnSegment that)
    {
        // Exact class match, so a subclass that does not override this never counts as equal to a
        // plain ReturnSegment.
        return that != null && that.getClass() == ReturnSegment.class;
    }

    /**
     * Computes a hash code for the definition of the current state.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Seeds the hash with a constant particular to this type and mixes in the same fields that
        // the equality test compares.
        return HashCode.combine(438257892, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_parentList), DefinitionalObject.getDefinitionHashCode(m_behavior));
    }
	/**
     * Gather all definitional object references in this object.
     * @param enumerator The dependency enumerator that keeps track of the enumeration state.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);

        // Only the parent list is enumerated, since the behavior is an enum value and holds no
        // definitional references.
        enumerator.enumerate(m_parentList);
    }

    /**
     * Gets the behavior for this ReturnSegment.
     */
    @Nonnull
    public final ReturnSegmentBehavior getBehavior()
    {
        return m_behavior;
    }

    public final void setBehavior(@Nonnull ReturnSegmentBehavior value)
    {
        // Both setters throw once the definition is frozen, because propagators copy these values
        // when they are created.
        throwIfFrozen();
        m_behavior = value;
    }

    @Nonnull
    private ReturnSegmentBehavior m_behavior = ReturnSegmentBehavior.getDefault();

    /**
     * The parent list that defines what parents are allowed to be returned to.  If the parent list is not found up its management chain this will result in a runtime
     * error.
     */
    public final SegmentDefinition getParentList()
    {
        return m_parentList;
    }

    public final void setParentList(SegmentDefinition value)
    {
        throwIfFrozen();
        m_parentList = value;
    }

    private SegmentDefinition m_parentList;

    /**
     * {@inheritDoc}
     */
    @Nonnull
    protected SegmentPropagator createSegmentPropagator(@Nonnull EvaluatorGroup group, SegmentDefinition previousSegment)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }
        // The parent list is required before a propagator is built; without it there is no list to
        // return to.
        PropertyInvalidException.validateNonNull(getParentList(), "ParentList");

        ReturnSegmentPropagator returnValue = new ReturnSegmentPropagator(previousSegment, this, group);
        // Subscribers registered on the definition at this moment are passed on to the new
        // propagator.
        returnValue.addPropagationFinishedEvent(PropagationFinishedEvent.get());
        return returnValue;
    }

    /**
     * {@inheritDoc}
     */
    public StateElementAdapterDefinition getElementAdapter(String elementName)
    {
        // Always null: this segment neither defines nor changes any state elements.
        return null;
    }

    /**
     * Returns true so that all elements are passed through to the next segment.
     */
    @Override 
    public boolean getPassAllElementsToNextSegment()
    { return true; }

    /**{@inheritDoc}*/
    @Override
    public boolean setElementAndAdapter(StateElementAdapterDefinition newExportAdapter)
    { return false; }

    //region Events
    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent = new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value)
    {
        EventHandler<SegmentPropagationEventArgs> oldValue;
        EventHandler<SegmentPropagationEventArgs> newValue;

        // Lock-free add: it retries until no other thread has replaced the handler between the
        // read and the swap.
        do {
            oldValue = PropagationFinishedEvent.get();
            newValue = EventHandler.combine(oldValue, value);
        } while (!PropagationFinishedEvent.compareAndSet(oldValue, newValue));
    }
    public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value)
    {
        EventHandler<SegmentPropagationEventArgs> oldValue;
        EventHandler<SegmentPropagationEventArgs> newValue;

        // Same compare-and-set loop as adding, so concurrent removals are not lost.
        do {
            oldValue = PropagationFinishedEvent.get();
            newValue = EventHandler.remove(oldValue, value);
        } while (!PropagationFinishedEvent.compareAndSet(oldValue, newValue));
    }
    //endregion

    //region ReturnSegment Propagator
    /**
     * Encapsulates everything necessary for performing propagation on a ReturnSegment.
     */
    private static final class ReturnSegmentPropagator extends SegmentPropagator
    {
        /**
         * Set up internal data properly and ensure valid state.
         * @param previousSegment The segment before this one, or null for the first.
         * @param segment The ReturnSegment that this object with create a propagator for.
         */
        public ReturnSegmentPropagator(@Nullable SegmentDefinition previousSegment, @Nonnull ReturnSegment segment, EvaluatorGroup group)
        {
            super(previousSegment, segment, group);

            // Definition values are captured once; changes to the segment afterwards do not reach
            // this propagator.
            m_behavior = segment.getBehavior();
            m_parentList = segment.getParentList();

            m_originalConfiguration = new ReturnSegmentConfiguration(segment.getBehavior());
            setOriginalConfiguration(m_originalConfiguration);
        }

        /**
         * Deep copy constructor.
         * @param copyContext The copy context keeps track of object references when cloning object graphs.
         * @param copyMe Deep copied instance to be initialized.
         */
        private ReturnSegmentPropagator(@Nonnull ReturnSegmentPropagator copyMe, @Nonnull CopyContext copyContext)
        {
            super(copyMe, copyContext);

            m_behavior = copyMe.m_behavior;
            // The parent list keeps the same reference, not remapped, because parent results are
            // found by identity against it.
            m_parentList = copyMe.m_parentList;
            m_originalConfiguration = copyContext.updateReference(copyMe.m_originalConfiguration);
        }

        /**
         * Clones a ReturnSegmentPropagator.
         * @param copyContext The copy context keeps track of object references when cloning object graphs.
         */
        public Object clone(CopyContext copyContext)
        {
            return new ReturnSegmentPropagator(this, copyContext);
        }

        /**{@inheritDoc}*/
        public SegmentResults propagate()
        {
            // A return segment needs the enclosing list results, so running it on its own is
            // always rejected.
            throw new IllegalStateException(Localization.getSegmentCanNotBePropagatedInIsolation());
        }

        /**{@inheritDoc}*/
        @Override
        public SegmentResults propagate(@Nonnull SegmentListResults cumulativeResults, SegmentConfiguration segmentConfiguration, ITrackCalculationProgress progress)
        {
            if (cumulativeResults == null)
            {
                throw new ArgumentNullException("cumulativeResults", Localization.getSegmentCanNotBePropagatedInIsolation());
            }
            
            return super.propagate(cumulativeResults, segmentConfiguration, progress);
        }

        /**{@inheritDoc}*/
        @Override
        protected SegmentResults propagateSegment(@Nonnull SegmentListResults cumulativeResults, SegmentConfiguration configuration, ITrackCalculationProgress progress)
        {
            if (cumulativeResults == null)
            {
                throw new ArgumentNullException("cumulativeResults");
            }
            
             SegmentResults returnValue = new SegmentResults(this);
             
            ReturnSegmentConfiguration currentConfiguration = configuration instanceof ReturnSegmentConfiguration ? (ReturnSegmentConfiguration)configuration : null;

            // If no current configuration was given, fall back to the one created with this propagator.
            if (currentConfiguration == null)
            {
                currentConfiguration = m_originalConfiguration;
            }

            // Collapses the configured behavior to ENABLED or DISABLED for this run, whether
            // nominal or not.
            ReturnSegmentBehavior behavior = currentConfiguration.actuallyEnabled() ? ReturnSegmentBehavior.ENABLED : ReturnSegmentBehavior.DISABLED;

            boolean foundMyParent = false;
            SegmentListResults testList = cumulativeResults;
            // Holds every list results object climbed through on the way to the parent, so each of
            // them can be stopped later.
            ArrayList<SegmentListResults> testedListResults = new ArrayList<SegmentListResults>();
            testedListResults.add(testList);

            if (cumulativeResults.getSegmentIdentifier() == m_parentList)
            {
                foundMyParent = true;
            }
            else
            {
                boolean hasATargetedSegmentList = false;
                // Climbs the parent results until it finds the one whose identifier is the parent
                // list, or runs out; when it runs out, a null gets added to the list as its last
                // item.
                while (!foundMyParent && testList != null)
                {
                    if (testList.getSegmentIdentifier() == m_parentList)
                    {
                        foundMyParent = true;
                        break;
                    }

                    // Notes crossing a targeted list so the error below can report breaking out of
                    // targeting.
                    if (testList.getSegmentIdentifier() instanceof TargetedSegmentList)
                    {
                        hasATargetedSegmentList = true;
                    }

                    testList = testList.getParentResults();
                    testedListResults.add(testList);
                }
                if(!foundMyParent)
                {
                    
                    // If you're not returning, and you have control and you have a targeted segment list, that's probably why.
                    if (hasATargetedSegmentList && !currentConfiguration.getNominalRun()
                        && (behavior == ReturnSegmentBehavior.ENABLED
                            || behavior == ReturnSegmentBehavior.DISABLED_ONLY_FOR_NOMINAL_RUNS))
                    {
                        throw new IllegalStateException(Localization.getReturnSegmentBreakingOutOfATargetingSegment());
                    }
                    else
                    {
                        throw new IllegalStateException(Localization.getSegmentDoesNotExistInTheSegmentList());
                    }
                }
            }

            // The initial state is cloned so the results never share a state object with the
            // configuration.
            ITimeBasedState initialState = (ITimeBasedState)currentConfiguration.getDefaultInitialState().clone(new CopyForAnotherThread());
            if (behavior == ReturnSegmentBehavior.ENABLED)
            {
                // Tell these results and every segment list results up to the parent list to stop propagating.
                for(SegmentListResults results : testedListResults)
                {
                    returnValue.setStopPropagationForCurrentSegmentList(true);
                    results.setStopPropagationForCurrentSegmentList(true);
                }
            }
            // The ephemeris holds just the one state, because this segment does not move in time.
            returnValue.addEphemerisPoint(initialState);
            returnValue.setConfiguration(configuration);
            returnValue.setInitialState(initialState);
            return returnValue;
        }

        /**{@inheritDoc}*/
        public ITimeBasedState propagateTo(SegmentResults segmentResults, @Nonnull JulianDate fireAtEpoch)
        {
            if (segmentResults == null)
            {
                throw new ArgumentNullException("results");
            }

            List<ITimeBasedState> ephemeris = segmentResults.getEntireComputedEphemeris();
            // The only ephemeris point is the initial state, so any epoch gives back that state;
            // an empty ephemeris throws.
            return ephemeris.get(0);
        }

        @Nonnull
        private ReturnSegmentBehavior m_behavior = ReturnSegmentBehavior.getDefault();

        private SegmentDefinition m_parentList;
        private ReturnSegmentConfiguration m_originalConfiguration;
    }
    //endregion
}
