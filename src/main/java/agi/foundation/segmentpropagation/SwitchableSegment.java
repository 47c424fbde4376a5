package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterizedValueDefinition;
import agi.foundation.infrastructure.ParameterizedValueEvaluator1;
import agi.foundation.infrastructure.ValueDefinition;
import agi.foundation.infrastructure.ValueEvaluator;
import agi.foundation.infrastructure.ValueParameter;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
A segment definition that allows the user to switch between two segments.
*/
public class SwitchableSegment
    extends SegmentDefinition
{
///////////////////////////////////////////////////////////////////////////////
//
//                             CONSTRUCTORS
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Initializes a new instance.
     */
    public SwitchableSegment()
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }
    
    /**
     Initializes a new instance.
     
     @param primarySegment The primary segment.
     @param alternateSegment The alternate segment.
     */
    public SwitchableSegment(
        SegmentDefinition primarySegment,
        SegmentDefinition alternateSegment)
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_primarySegment = primarySegment;
        m_alternateSegment = alternateSegment;
    }

    /**
     Initializes a new instance.
     
     @param segment Object from which to copy. 
     @param context Context for copying. 
     */
    protected SwitchableSegment(
        @Nonnull SwitchableSegment segment,
        @Nonnull CopyContext context)
    {
        super(segment, context);

        // The copy keeps the primary and alternate definitions but starts with a fresh
        // segment-to-run value definition and no propagation-finished handlers, since the field
        // initializers are not overwritten here.
        m_primarySegment = context.updateReference(segment.m_primarySegment);
        m_alternateSegment = context.updateReference(segment.m_alternateSegment);

        m_segmentToRunInitially = segment.m_segmentToRunInitially;

        //We don't copy over the segment to run.

        //We don't copy over any event handlers.
    }

///////////////////////////////////////////////////////////////////////////////
//
//                           INTERFACE METHODS
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Clones the object. Please refer to shared documentation for classes
     implementing the {@linkplain ICloneable ICloneable interface}.
     
     @param context The copy context to use when copying.
     
     @return A new object that is a copy of this instance.
     */
    public Object clone(final CopyContext context) {
        return new SwitchableSegment(this, context);
    }

///////////////////////////////////////////////////////////////////////////////
//
//                           OVERRIDDEN METHODS
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Almost all derived classes need to overload this when they add additional
     definition properties. {@link SegmentDefinition} compares its own settings
     before it calls this method. The basic rule for implementing this method is
     as follows:
     
     {@code return otherOject instanceof SomeType && base.checkForSameDefinition(otherObject)
     && AreSameDefinition(SomeProperty, ((SomeType)otherOject).SomeProperty) && ...;}

     If the base implementation is not called then definition promotion for
     derived and base classes will break. If the base implementation is not
     called, some properties of the derived class may not be considered when
     determining if two objects are the same definition. For example, if the
     derived class does not promote the position property and base does,
     then two derived objects with different positions may be the same definition.
     The reason that static version of AreSameDefinition is used to compare
     the object reference properties of classes is to handle null values and
     potential infinite recursion.
     
     @param other The other object to compare.
     @return true if both objects are same definition; otherwise false;
     */
    protected boolean checkForSameDefinition(SegmentDefinition other) {
        // Every field that changes which segment runs or what it produces is compared, so two
        // instances match only if both children, the initial option and the segment-to-run
        // definition agree.
        final SwitchableSegment otherSegment = other instanceof SwitchableSegment ? (SwitchableSegment)other : null;
        return otherSegment != null
            && areSameDefinition(m_primarySegment, otherSegment.m_primarySegment)
            && areSameDefinition(m_alternateSegment, otherSegment.m_alternateSegment)
            && areSameDefinition(m_segmentToRunInitially, otherSegment.m_segmentToRunInitially)
            && areSameDefinition(m_segmentToRun, otherSegment.m_segmentToRun)
            && checkForSameDefinition(otherSegment);
    }
    
    /**
     This method is used by {@link #checkForSameDefinition} to determine if two
     objects are the same definition.
     
     @param other The other object.
     @return True if both objects are same definition; otherwise false.
     */
    protected boolean checkForSameDefinition(@Nullable SwitchableSegment other)
    {
        // An exact class match is required so that a subclass with extra definitional state never
        // compares equal to a plain SwitchableSegment.
        return (other != null && other.getClass() == SwitchableSegment.class);
    }
    
    /**
     Almost all derived classes need to overload this when they add additional
     definition properties. The recommended implementation is
     {@code enumerator.Enumerate(DefinitionalPropertyName1); enumerator.Enumerate(DefinitionalPropertyName2); ...; base.EnumerateDependencies(enumerator);}
     The base implementation must be called last.

     Definitional properties are any property that changes the results of the algorithm.
     
     @param enumerator The enumerator.
     */
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        // The segment-to-run definition is enumerated along with both children because it selects
        // which child runs; the base call stays last.
        enumerator.enumerate(m_primarySegment);
        enumerator.enumerate(m_alternateSegment);
        enumerator.enumerate(m_segmentToRun);
        super.enumerateDependencies(enumerator);
    }
    
    /**
     This is an internal method used by {@link DefinitionalObject} and should
     not be called directly except if you are deriving directly from
     {@link DefinitionalObject} and exposing properties that do not affect the results.
     If you are deriving from a class other than {@link DefinitionalObject}, you
     should not call this method under any circumstances. You should instead
     mark properties that do not affect results with {@link InfrastructureMemberAttribute},
     which will allow {@link DefinitionalObject} to properly compute the hash
     code for your class. 

     This method is immutably opt-in. That means that it is guaranteed that this
     method will only be called from the base class implementation and only if
     you call it.

     This method must compute the value of this object's hash code. If your
     class overrides {@link #checkForSameDefinition}, you must override this
     method as well. The reverse doesn't hold: if your class overrides this
     method then it doesn't necessarily mean that you must also override
     {@link #checkForSameDefinition}.

     If a type overrides ComputeCurrentDefinitionHashCode, the implementation
     should look like this:
     {@code return HashCode.combine(SomeProtectedBaseTypeName.GetHashCode(), DefinitionalObject.getDefinitionHashCode(SomeDefinitionalPropertyName1), ..., base.ComputeDefinitionHashCode())}
     The base class's implementation must come last.

     The above pattern should also be used when the type simply uses 
     {@link DefinitionalAttribute} to mark the definitional properties. The 
     only difference being that the any \<DefiningProperties\> should be replaced with
     {@link DefinitionalObject#getDefiningProperties}. 
     {@code return DefinitionalObject.ComputeDefinitionHashCodeUsingPropertyReflection(this, SomeProtectedBaseTypeName.GetHashCode(), base.ComputeDefinitionHashCode())}

     @return The definition hash code.
     */
    protected int computeCurrentDefinitionHashCode() {
        // The constant seeds this type's hash; the fields combined must stay in step with those
        // compared in checkForSameDefinition.
        return HashCode.combine(89751890,
                       getDefinitionHashCode(m_primarySegment),
                       getDefinitionHashCode(m_alternateSegment),
                       getDefinitionHashCode(m_segmentToRunInitially),
                       getDefinitionHashCode(m_segmentToRun),
                       super.computeCurrentDefinitionHashCode());
    }
    
    /**
     Sets a single element definition and adapter.
     Derived classes should not attempt to set adapters that are not needed.
     
     @param elementAdapter The name of the element and which adapter to apply.
     @returns True if this segment can be turned into a nominal segment; otherwise, false.
     */
    @SuppressWarnings("unused")
    public boolean setElementAndAdapter(StateElementAdapterDefinition elementAdapter) {
        // This segment never reports that it can be turned into a nominal segment, whatever
        // adapter is passed.
        return false;
    }
    
    /**
     Gets the segment definition object that defines the values at a certain element.
     
     @param element The name of the element to get the definer of.
     @return The segment definition that defines the values at a certain element.
     */
    public Object getDefinedIn(String element) {
        // The primary segment wins when both children define an element; the alternate is
        // consulted only when the primary is null or lacks the element.
        if (getPrimarySegment() != null && getPrimarySegment().getElements().contains(element)) {
            return getPrimarySegment().getDefinedIn(element);
        }

        return getAlternateSegment() != null
            ? getAlternateSegment().getDefinedIn(element)
            : null;
    }
    
    /**
     Checks the element's adapter definition.
     
     @param element The name of the element to get the adapter of.
     @return The adapter to convert data from the specified element to some other element.
     */
    public StateElementAdapterDefinition getElementAdapter(String element) {
        // A primary adapter takes precedence; the alternate's adapter is used only if the primary
        // has none or is null.
        StateElementAdapterDefinition adapter = m_primarySegment != null ? m_primarySegment.getElementAdapter(element) : null;
        return adapter != null ? adapter :
            m_alternateSegment != null ? m_alternateSegment.getElementAdapter(element) : null;
    }
    
    /**
     Determines whether all elements in this segment are passed to the
     following segment or not.
     
     @return True to pass all the elements; false otherwise.
     */
    public boolean getPassAllElementsToNextSegment() {
        // Only the primary segment decides this; a null primary yields false even when an
        // alternate exists.
        return m_primarySegment != null && m_primarySegment.getPassAllElementsToNextSegment();
    }
    
    /**
     Gets the segment propagator based on the options.
     
     @param group The group with the propagator, results and configurations.
     @param precedingSegment A previous segment propagator or null for first segment.
     @return The new segment propagator based on the options.
     */
    @Nonnull
    protected SegmentPropagator createSegmentPropagator(
        @Nonnull EvaluatorGroup group,
        SegmentDefinition precedingSegment)
    {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        
        // Both children must be set before propagation, because the swap propagator builds a
        // propagator for each of them up front.
        PropertyInvalidException.validateNonNull(getPrimarySegment(), "PrimarySegment");
        PropertyInvalidException.validateNonNull(getAlternateSegment(), "AlternateSegment");

        return new SwapPropagator(precedingSegment, this, group);
    }
    
    /**
     Gets the list of all elements in this segment.
     
     @return The list of all elements in this segment.
     */
    @Nonnull
    public List<String> getElements() {
        // Primary elements come first in their own order, then alternate elements not already
        // listed, so duplicates appear once; with both children null the list is empty.
        final ArrayList<String> elements = new ArrayList<String>();

        if (getPrimarySegment() != null) {
            elements.addAll(getPrimarySegment().getElements());
        }

        if (getAlternateSegment() != null) {
            for (final String element : getAlternateSegment().getElements()) {
                if (!elements.contains(element)) {
                    elements.add(element);
                }
            }
        }

        return elements;
    }
    
///////////////////////////////////////////////////////////////////////////////
//
//                             INTERNAL PROPERTIES
//
///////////////////////////////////////////////////////////////////////////////

    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent = new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();

    /**
     Called by the segment propagator after a call the Propagate() has completed.
     {@linkplain DummyProvider#addProgressUpdateEventHandler recommended event handler declaration pattern}.
     */
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value) {
        EventHandler<SegmentPropagationEventArgs> oldEvent;
        EventHandler<SegmentPropagationEventArgs> newEvent;
        do {
            // Lock-free update: the handler chain is rebuilt and swapped in with compare-and-set,
            // retrying if another thread changed it in between.
            oldEvent = PropagationFinishedEvent.get();
            newEvent = EventHandler.combine(oldEvent, value);
        } while (!PropagationFinishedEvent.compareAndSet(oldEvent, newEvent));
    }
    
    /**
     Called by the segment propagator after a call the Propagate() has completed.
     {@linkplain DummyProvider#addProgressUpdateEventHandler recommended event handler declaration pattern}.
     */
    public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value) {
        EventHandler<SegmentPropagationEventArgs> oldEvent;
        EventHandler<SegmentPropagationEventArgs> newEvent;
        do {
            // Same compare-and-set retry as in the add method, so concurrent adds and removes do
            // not lose each other.
            oldEvent = PropagationFinishedEvent.get();
            newEvent = EventHandler.remove(oldEvent, value);
        } while (!PropagationFinishedEvent.compareAndSet(oldEvent, newEvent));
    }
    
    /**
     Gets or sets the segment to run initially.
     */
    @Nonnull
    public final SwitchableSegmentOption getSegmentToRunInitially() {
        return m_segmentToRunInitially;
    }
    
    /**
     Gets or sets the segment to run initially.
     */
    public final void setSegmentToRunInitially(@Nonnull SwitchableSegmentOption value) {
        throwIfFrozen();
        m_segmentToRunInitially = value;
    }
    
    /**
     Gets or sets the primary segment.
     */
    public final SegmentDefinition getPrimarySegment() {
        return m_primarySegment;
    }
    
    /**
     Gets or sets the primary segment.
     */
    public final void setPrimarySegment(SegmentDefinition value) {
        throwIfFrozen();
        m_primarySegment = value;
    }
    
    /**
     Gets or sets the alternate segment.
     */
    public final SegmentDefinition getAlternateSegment() {
        return m_alternateSegment;
    }
    
    /**
     Gets or sets the alternate segment.
     */
    public final void setAlternateSegment(SegmentDefinition value) {
        throwIfFrozen();
        m_alternateSegment = value;
    }
    
    /**
     Gets the parameter for the segment to run.
     */
    public final ValueParameter<SegmentDefinition> getSegmentToRunParameter() {
        return m_segmentToRun.getParameter();
    }
    
    /**
     Gets the value definition for the segment to run.
     */
    public final ValueDefinition<SegmentDefinition> getSegmentToRun() {
        return m_segmentToRun;
    }
    
    /** 
     See {@link #getSegmentToRun()} for property documentation. 
     */
    private ParameterizedValueDefinition<SegmentDefinition> m_segmentToRun = new ParameterizedValueDefinition<SegmentDefinition>();

    /** 
     See {@link #getSegmentToRunInitially()} for property documentation. 
     */
    @Nonnull
    private SwitchableSegmentOption m_segmentToRunInitially = SwitchableSegmentOption.getDefault();
    
    /** 
     See {@link #getPrimarySegment()} for property documentation. 
     */
    private SegmentDefinition m_primarySegment;
    
    /** 
     See {@link #getAlternateSegment()} for property documentation. 
     */
    private SegmentDefinition m_alternateSegment;

///////////////////////////////////////////////////////////////////////////////
//
//                              SWAP PROPAGATOR
//
///////////////////////////////////////////////////////////////////////////////

    private static class SwapPropagator
        extends SegmentPropagator
    {
///////////////////////////////////////////////////////////////////////////////
//
//                              CONSTRUCTORS
//
///////////////////////////////////////////////////////////////////////////////

        /**
         Initializes a new instance with the specified parameters.
         
         @param precedingSegment The preceding segment definition or null if this is the first segment.
         @param segment The parent segment for this propagator.
         @param group The group with the propagator, results and configurations.
         */
        public SwapPropagator(
            @Nullable SegmentDefinition precedingSegment,
            @Nonnull SwitchableSegment segment,
            @Nonnull EvaluatorGroup group)
        {
            super(precedingSegment, segment, group);

            // Both children get a propagator with the same preceding segment, since either one may
            // follow it depending on the runtime choice.
            m_primaryPropagator = segment.m_primarySegment.getSegmentPropagator(group, precedingSegment);
            m_alternatePropagator = segment.m_alternateSegment.getSegmentPropagator(group, precedingSegment);

            m_valueEvaluator = segment.m_segmentToRun.getEvaluator(group);
            // The segment-to-run value is parameterized in the group so it can be changed between
            // propagations without rebuilding the propagator.
            m_segmentToRun = group.parameterize(
                m_valueEvaluator,
                segment.m_segmentToRun.getParameter());

            //Initialize the segment to run.
            m_segmentToRun.evaluate(
                segment.getSegmentToRunInitially() == SwitchableSegmentOption.PRIMARY
                ? segment.m_primarySegment
                : segment.getAlternateSegment());

            // Adapters are built only for alternate elements that both children define with an
            // adapter; they convert alternate states to the primary's form.
            for (final String element : segment.getAlternateSegment().getElements()) {
                StateElementAdapterDefinition alternateAdapter = segment.getAlternateSegment().getElementAdapter(element);
                StateElementAdapterDefinition primaryAdapter = segment.m_primarySegment.getElementAdapter(element);
                if (primaryAdapter != null && alternateAdapter != null) {
                    m_alternateAdapters.add(primaryAdapter.getAdapter(alternateAdapter, group));
                }
            }

            // Handlers registered on the definition at this moment are carried onto the
            // propagator; later registrations on the definition are not picked up.
            addPropagationFinishedEvent(segment.PropagationFinishedEvent.get());
            setOriginalConfiguration(
                new SwitchableSegmentConfiguration(
                segment.getPrimarySegment(),
                this.m_primaryPropagator.getOriginalConfiguration(),
                segment.getAlternateSegment(),
                this.m_alternatePropagator.getOriginalConfiguration()));
        }

        /**
         Initializes a new instance.
         
         @param existingInstance Object from which to copy. 
         @param context Context for copying. 
         */
        private SwapPropagator(
            @Nonnull SwapPropagator existingInstance,
            @Nonnull CopyContext context)
        {
            super(existingInstance, context);

            m_primaryPropagator = context.updateReference(existingInstance.m_primaryPropagator);
            m_segmentToRun = context.updateReference(existingInstance.m_segmentToRun);
            m_alternatePropagator = context.updateReference(existingInstance.m_alternatePropagator);
            m_valueEvaluator = context.updateReference(existingInstance.m_valueEvaluator);

            m_alternateAdapters = new ArrayList<StateElementAdapter>(existingInstance.m_alternateAdapters);
            EvaluatorHelper.updateCollectionReferences(m_alternateAdapters, context);
        }

///////////////////////////////////////////////////////////////////////////////
//
//                             OVERRIDDEN METHODS
//
///////////////////////////////////////////////////////////////////////////////

        /**
         Provides the internal implementation of {@link #propagate}. This must be overridden in
         each derived class of SegmentPropagator. All other virtual methods on this class
         are designed to be on this method should be called by this method.
         
         @param previousResults The results from previous segment propagated into this segment.
         @param configuration The segment configuration to use for segment.
         @param progress The interface for reporting progress and checking for cancel request.
         @return The segment results based on the previous segment results.
         */
        @Nonnull
        protected SegmentResults propagateSegment(
            SegmentListResults previousResults,
            SegmentConfiguration configuration,
            ITrackCalculationProgress progress)
        {
            final SegmentConfiguration originalConfiguration = getOriginalConfiguration();
            final SwitchableSegmentConfiguration switchableConfiguration = configuration instanceof SwitchableSegmentConfiguration
                ? (SwitchableSegmentConfiguration)configuration : null;
            // A switchable configuration passed in is preferred; otherwise the original
            // configuration is used, and anything else is rejected below.
            final SwitchableSegmentConfiguration config = switchableConfiguration != null
                ? switchableConfiguration
                : originalConfiguration instanceof SwitchableSegmentConfiguration
                    ? (SwitchableSegmentConfiguration)originalConfiguration : null;

            if (config == null) {
                throw new IllegalStateException(Localization.getSegmentConfigurationWasWrongType());
            }

            // The running child is chosen by comparing the evaluated definition by reference with
            // the primary propagator's identifier; any other value falls to the alternate.
            final SegmentDefinition runningSegmentDefinition = m_valueEvaluator.evaluate();
            final SegmentPropagator runningSegmentPropagator = runningSegmentDefinition == m_primaryPropagator.getIdentifier()
                ? m_primaryPropagator
                : m_alternatePropagator;
            final SegmentConfiguration runningConfiguration = (runningSegmentDefinition == m_primaryPropagator.getIdentifier())
                ? config.getPrimaryConfiguration()
                : config.getAlternateSegmentConfiguration();

            if (runningSegmentDefinition == m_primaryPropagator.getIdentifier()) {
                final SegmentResults resultsFromRunningSegment =
                    runningSegmentPropagator.propagate(previousResults, runningConfiguration, progress);

                return new SwitchableSegmentResults(
                    this,
                    resultsFromRunningSegment,
                    config,
                    SwitchableSegmentOption.PRIMARY,
                    null);
            } else {
                final SegmentResults resultsFromRunningSegment =
                    runningSegmentPropagator.propagate(previousResults, runningConfiguration, progress);

                // When the alternate ran, its raw results are removed from the previous results
                // list if present, so only the wrapped, adapted results remain.
                if (previousResults != null && previousResults.getSegmentResults().contains(resultsFromRunningSegment)) {
                    previousResults.getSegmentResults().remove(resultsFromRunningSegment);
                }

                return new SwitchableSegmentResults(
                    this,
                    resultsFromRunningSegment,
                    config,
                    SwitchableSegmentOption.ALTERNATE,
                    m_alternateAdapters);
            }
        }

        /**
         Propagates the segment that produced the specified results to the specified date.
         
         @param results The previously calculated results.
         @param date The date to propagate to. 
         @return The state at the date, or null if the results are not from this propagator's segments. 
         */
        public ITimeBasedState propagateTo(SegmentResults results, @Nonnull JulianDate date)
        {
            final SwitchableSegmentResults switchableSegmentResults = results instanceof SwitchableSegmentResults
                ? (SwitchableSegmentResults)results : null;

            if (switchableSegmentResults != null) {
                // Dispatch is by reference identity of the segment identifier; results from
                // neither child give null.
                if (switchableSegmentResults.getOriginalResults().getSegmentIdentifier() == m_primaryPropagator.getIdentifier()) {
                    return switchableSegmentResults.getOriginalResults().getPropagator().propagateTo(
                        switchableSegmentResults.getOriginalResults(), date);
                } else if (switchableSegmentResults.getOriginalResults().getSegmentIdentifier() == m_alternatePropagator.getIdentifier()) {
                    final ITimeBasedState state =
                        switchableSegmentResults.getOriginalResults().getPropagator().propagateTo(
                        switchableSegmentResults.getOriginalResults(), date);
                    if (state == null) {
                        return null;
                    }

                    // The alternate's state is adapted in place to the primary's element form,
                    // using a clone as the source so inputs are not overwritten mid-adaptation.
                    StateElementAdapterHelpers.adaptState(
                        (ITimeBasedState)state.clone(new CopyContext()),
                        state,
                        m_alternateAdapters);

                    return state;
                }
            }

            return null;
        }

        /**
         Clones the object. Please refer to shared documentation for classes
         implementing the {@linkplain ICloneable ICloneable interface}.
         
         @param context The copy context to use when copying.
         
         @return A new object that is a copy of this instance.
         */
        public Object clone(final CopyContext context) {
            return new SwapPropagator(this, context);
        }

        /**
         Updates the components of this propagator so that it evaluates to the same
         values as the segment that generated the specified results. Calling this
         method is analogous to calling {@link #propagate} and then calling
         {@link #applyConfiguration}, except that it is assumed that {@link #propagate}
         was previously called and the work that it did is contained in the
         {@code results} parameter.
         
         @param results The segment results generated by this propagator.
         */
        public void applyResults(SegmentResults results)
        {
            final SwitchableSegmentResults switchableSegmentResults = results instanceof SwitchableSegmentResults
                ? (SwitchableSegmentResults)results : null;

            //Only run the segment in the segment results.
            if (switchableSegmentResults != null) {
                if (switchableSegmentResults.getOriginalResults().getSegmentIdentifier() == m_primaryPropagator.getIdentifier()) {
                    m_primaryPropagator.applyResults(switchableSegmentResults.getOriginalResults());
                } else if (switchableSegmentResults.getOriginalResults().getSegmentIdentifier() == m_alternatePropagator.getIdentifier()) {
                    m_alternatePropagator.applyResults(switchableSegmentResults.getOriginalResults());
                }
            }
        }

        /**
         Cleans up any resources being used.
         
         @param disposing True to release both managed and unmanaged resources; false to release only unmanaged resources.
         */
        @Override
        protected void dispose(boolean disposing) {
            // The disposed flag keeps a second dispose from closing the children and evaluators
            // twice.
            if (disposing && !m_disposed) {
                m_primaryPropagator.close();
                m_alternatePropagator.close();

                m_segmentToRun.close();
                m_valueEvaluator.close();

                EvaluatorHelper.dispose(m_alternateAdapters);

                m_disposed = true;
            }

            super.dispose(disposing);
        }

///////////////////////////////////////////////////////////////////////////////
//
//                             PRIVATE MEMBERS
//
///////////////////////////////////////////////////////////////////////////////

        private ArrayList<StateElementAdapter> m_alternateAdapters = new ArrayList<StateElementAdapter>();
        private SegmentPropagator m_primaryPropagator;
        private SegmentPropagator m_alternatePropagator;
        private ParameterizedValueEvaluator1<SegmentDefinition, SegmentDefinition> m_segmentToRun;
        private ValueEvaluator<SegmentDefinition> m_valueEvaluator;
        private boolean m_disposed;
    }
}
