package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.DelegateBasedVariable;
import agi.foundation.numericalmethods.SetVariableCallback;
import agi.foundation.numericalmethods.SolverVariableScaling;
import agi.foundation.time.JulianDate;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A segment that provides the initial state of a trajectory.
 */
public class InitialStateSegment<T extends ITimeBasedState> extends SegmentDefinition {

    /**
     * Creates a new instance of {@link InitialStateSegment}.
     */
    public InitialStateSegment() {
        // Specify that licensing must be enabled on this object
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Creates a new instance of {@link InitialStateSegment}.
     *
     * @param initialState The initial state.
     */
    public InitialStateSegment(T initialState) {
        // Chaining to the no-argument constructor runs the license check before any field is set.
        this();

        m_initialState = initialState;
    }

    /**
     * Initializes a new instance of the {@link InitialStateSegment} class from another instance.
     *
     * @param copyFrom The existing instance to copy data from.
     * @param context the context of which copy is being performed.
     */
    protected InitialStateSegment(@Nonnull InitialStateSegment<T> copyFrom, @Nonnull CopyContext context) {
        super(copyFrom, context);
        // The context maps the source's state to its counterpart in this copy, so objects shared
        // across a copied graph stay shared and no new state is made here.
        m_initialState = context.updateReference(copyFrom.m_initialState);
        // Handlers are carried over through the same context, so a copy keeps the source's
        // subscribers unless the context maps them elsewhere.
        PropagationFinishedEvent.set(context.updateReference(copyFrom.PropagationFinishedEvent.get()));
    }

    ///#region Methods
    /**
     * Determine if this segment's definition is the same as another segment's definition. This check is used when comparing segments with other editable lists.
     *
     * @param other The other editable list.
     *
     * @return True if the definitions are the same; false otherwise.
     */
    @Override
    protected final boolean checkForSameDefinition(SegmentDefinition other) {
        // Any other segment type yields null, which makes the whole check false without a cast
        // failure.
        InitialStateSegment<T> otherSegment = other instanceof InitialStateSegment
                ? (InitialStateSegment<T>) other : null;

        // Short-circuit order matters: the type-specific overload is reached only after the state
        // and handlers match, and it receives a non-null argument.
        return otherSegment != null &&
                areSameDefinition(m_initialState, otherSegment.m_initialState) &&
                areSameDefinition(PropagationFinishedEvent.get(), otherSegment.PropagationFinishedEvent.get()) &&
                checkForSameDefinition(otherSegment);
    }

    /**
     * Specialized test for initial state segments.
     *
     * @param other The other initial state segment to compare with.
     *
     * @return True if the entry is same as this one; false, otherwise.
     */
    protected boolean checkForSameDefinition(@Nullable InitialStateSegment<T> other) {
        // Exact class equality, not instanceof, so a subclass that does not override this overload
        // never matches a plain initial state segment.
        return other != null && (other.getClass() == InitialStateSegment.class);
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // The initial state takes part in the definition, so its dependencies are reported along
        // with the base ones.
        enumerator.enumerateAnyObject(getInitialState());
    }

    ///#endregion

    ///#region DefinitionalObject

    /**
     * Gets the hash code of the definition for the current object. This method is called when the definition hash is computed. A derived class must override
     * this method and compute a hash. This is important to make sure the definition hash is changed when the definition of the object changes.
     *
     * @return The hash code of the definition for the current object.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The constant seeds the hash for this type; the state and the event handlers both feed
        // it, so changing either changes the definition hash.
        return HashCode.combine(19287764, super.computeCurrentDefinitionHashCode(),
                getDefinitionHashCode(m_initialState), getDefinitionHashCode(PropagationFinishedEvent.get()));
    }

    ///#endregion

    ///#region Variable Properties
    /**
     * Creates a variable that can be added to a parameter or function estimator and whose value will be set before each segment of trajectory is computed.
     *
     * @param minimum The minimum value this can have.
     * @param maximum The maximum value this can have.
     * @param setter The method that will set the value associated with this variable. This method will be called by before each segment of trajectory is
     * computed to set the value of the variable.
     * @param scaling Determines how the desired delta values are scaled before being applied to this variable.
     *
     * @return The newly created variable.
     */
    public final DelegateBasedVariable<InitialStateSegmentConfiguration> createVariable(
            double minimum, double maximum,
            final SetVariableCallback<T> setter,
            SolverVariableScaling scaling) {
        return new DelegateBasedVariable<InitialStateSegmentConfiguration>(minimum, maximum, this,
                new SetVariableCallback<InitialStateSegmentConfiguration>() {
                    public void invoke(double newValue, InitialStateSegmentConfiguration config) {
                        // The configuration holds the state as the general interface; the cast
                        // assumes it was created from a state of type T by this segment's
                        // propagator.
                        setter.invoke(newValue, (T)config.getInitialStateSegmentsState());
                    }
                }, scaling);
    }

    /**
     * Creates a variable that can be added to a parameter or function estimator and whose value will be set before each segment of trajectory is computed.
     *
     * @param minimum The minimum value this can have.
     * @param maximum The maximum value this can have.
     * @param setter The method that will set the value associated with this variable. This method will be called by before each segment of trajectory is
     * computed to set the value of the variable.
     *
     * @return The newly created variable.
     */
    public final DelegateBasedVariable<InitialStateSegmentConfiguration> createVariable(
            double minimum, double maximum,
            final SetVariableCallback<T> setter) {
        return new DelegateBasedVariable<InitialStateSegmentConfiguration>(minimum, maximum, this,
                new SetVariableCallback<InitialStateSegmentConfiguration>() {
                    public void invoke(double newValue, InitialStateSegmentConfiguration config) {
                        // Same as the scaled overload, but the variable uses the default scaling.
                        setter.invoke(newValue, (T)config.getInitialStateSegmentsState());
                    }
                });
    }

    ///#endregion

    ///#region Properties
    // Backing field for the PropagationFinishedEvent event.
    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent = new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();

    /**
     * Compare-and-set loop: if another thread changes the handler between the read and the write,
     * the combine is redone on the newer value, so no subscription is lost.
     */
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value) {
        EventHandler<SegmentPropagationEventArgs> oldValue;
        EventHandler<SegmentPropagationEventArgs> newValue;
        do {
            oldValue = PropagationFinishedEvent.get();
            newValue = EventHandler.combine(oldValue, value);
        } while (!PropagationFinishedEvent.compareAndSet(oldValue, newValue));
    }

    /**
     * Mirror of the add loop; removing a handler that was never added leaves whatever
     * EventHandler.remove returns for that case.
     */
    public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value) {
        EventHandler<SegmentPropagationEventArgs> oldValue;
        EventHandler<SegmentPropagationEventArgs> newValue;
        do {
            oldValue = PropagationFinishedEvent.get();
            newValue = EventHandler.remove(oldValue, value);
        } while (!PropagationFinishedEvent.compareAndSet(oldValue, newValue));
    }

    /**
     * Backing field for the InitialState property.
     */
    private T m_initialState;

    /**
     * Gets the initial state for this segment.
     */
    public final T getInitialState() {
        return m_initialState;
    }

    /**
     * Sets the initial state for this segment.
     */
    public final void setInitialState(T value) {
        // Once frozen, the definition cannot change, which keeps the definition hash stable.
        throwIfFrozen();
        m_initialState = value;
    }

    @Override
    public Object clone(CopyContext context) {
        return new InitialStateSegment<T>(this, context);
    }

    ///#endregion

    ///#region Protected methods
    /**
     * Create a propagator that can propagate segments of this type. The propagator can maintain references to trajectory segments, but must not maintain
     * references to trajectory-segment collections or trajectories, in order to avoid memory leaks.
     *
     * @param group The group to use for derivative evaluation.
     * @param previousSegment The segment before this one, or {@code null} for the first.
     *
     * @return The segment propagator that will be used to help test this segment definition.
     */
    protected SegmentPropagator createSegmentPropagator(@Nonnull EvaluatorGroup group, SegmentDefinition previousSegment) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // A null state skips element validation; propagation later falls back to the
        // configuration's default state or fails there.
        if (m_initialState != null) {
            for (String element : getElements()) {
                // Every element this segment reports must be present in the state, otherwise no
                // adapter could read it during propagation.
                if (!m_initialState.getAvailableElements().contains(element)) {
                    throw new PropertyInvalidException("Elements", Localization.noAdapterDefinitionForElement(element));
                }
            }
        }

        // The propagator gets the state as it is now; later changes to this segment do not reach
        // an existing propagator.
        InitialStatePropagator<T> propagator = new InitialStatePropagator<T>(previousSegment, this, m_initialState, group);
        propagator.addPropagationFinishedEvent(PropagationFinishedEvent.get());
        return propagator;
    }

    ///#endregion

    ///#region InitialStatePropagator
    /// A propagator for an InitialStateSegment. This simply stores the initial state in the default segment configuration, so that InitialStateSegment objects do not
    /// have to do anything special for it.
    private static final class InitialStatePropagator<T extends ITimeBasedState> extends SegmentPropagator {
        ///#region Create and Dispose
        /**
         * Initializes a new instance of the {@link InitialStatePropagator} class.
         *
         * @param previousSegment The segment before this one, or {@code null} for the first.
         * @param segment The segment definition that created this propagator. CANNOT be null.
         * @param initialState the initial state to use.
         * @param group The group to use for derivative evaluation.
         */
        public InitialStatePropagator(SegmentDefinition previousSegment,
                                      @Nonnull SegmentDefinition segment, ITimeBasedState initialState, EvaluatorGroup group) {
            super(previousSegment, segment, group);
            ITimeBasedState copiedState = null;
            if (initialState != null) {
                // The propagator clones the state into a fresh context so that a solver changing
                // the configuration's state never alters the segment definition's state.
                copiedState = (ITimeBasedState) initialState.clone(new CopyContext());
            }
            setOriginalConfiguration(new InitialStateSegmentConfiguration(copiedState));
        }

        /**
         * Initializes a new instance of the {@link InitialStatePropagator} class from another instance.
         *
         * @param copyFrom The existing instance to copy data from.
         * @param context The context to use when updating object references.
         */
        private InitialStatePropagator(@Nonnull InitialStatePropagator<T> copyFrom, @Nonnull CopyContext context) {
            super(copyFrom, context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new InitialStatePropagator<T>(this, context);
        }

        ///#endregion

        ///#region Methods
        /**
         * Propagates the segment definition represented by this object.
         *
         * @param cumulativeResults A complete list of the most recent results calculated before this segment and including this segment's previous
         * propagation, if any. Values in this list will always have explicit numerical results. The last item in this list is the previously computed
         * segment for this definition. This object won't be modified by the method.
         * @param configuration A configuration object which contains input that will be used to generate this segment, or modify this definition. This may
         * be null.
         * @param progress This will be called periodically during the propagation operation to report back on how much of the work has been completed, and
         * to allow the operation to be cancelled. If this is null, no progress will be reported and the propagation will not be cancellable.
         *
         * @return A segment whose endpoints can be added at the end of cumulativeResults after this method is completed.
         */
        @Override
        protected SegmentResults propagateSegment(SegmentListResults cumulativeResults, SegmentConfiguration configuration, ITrackCalculationProgress progress) {
            // A null configuration means use the one built at construction, which holds the cloned
            // initial state.
            InitialStateSegmentConfiguration config = (InitialStateSegmentConfiguration)(configuration != null ? configuration : getOriginalConfiguration());

            ITimeBasedState state = config.getInitialStateSegmentsState();
            if (state == null) {
                // Falls back to a default state held by the configuration when no explicit state
                // was given.
                state = config.getDefaultInitialState();
            }

            // No segment is produced without a state; this throws instead of returning an empty
            // ephemeris.
            if (state == null) {
                throw new IllegalStateException(Localization.getNoInitialState());
            }

            SegmentResults segment = new SegmentResults(this);
            // The result is a single-point ephemeris holding only the initial state.
            segment.getEntireComputedEphemeris().add(state);
            segment.setConfiguration(config);
            segment.setInitialState(state);

            return segment;
        }

        @Override
        public ITimeBasedState propagateTo(SegmentResults segmentResults, @Nonnull JulianDate date) {
            if (segmentResults == null) {
                throw new ArgumentNullException("results");
            }

            // It's reasonable for the user to ask for the initial state in this simple case
            if (JulianDate.equals(date, segmentResults.getEntireComputedEphemeris().get(0).getCurrentDate())) {
                return segmentResults.getEntireComputedEphemeris().get(0);
            }

            return null;
        }

        ///#endregion
    }

    ///#endregion
}
