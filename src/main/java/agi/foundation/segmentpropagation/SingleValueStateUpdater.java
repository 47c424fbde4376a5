package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * A state updater that updates a single value of state using a {@link Scalar}.
 *  <p>
 *  This class is suitable for most cases where a single value within the state needs to be updated. The user must supply the updater callback.
 * Convenience methods are available to create common callbacks, such as for adding a value to the state.
 */
public class SingleValueStateUpdater extends StateUpdaterDefinition {
    /**
     * Evaluated at the date of the state when the state is modified.
     */
    private Scalar m_value;
    private SingleValueUpdaterCallback m_callback;

    /**
     * Initializes a new instance of the {@link SingleValueStateUpdater} class.
     */
    public SingleValueStateUpdater() {
    }

    /**
     * Initializes a new instance of the {@link SingleValueStateUpdater} class.
     *
     * @param value The value that will update the state.
     * @param updaterCallback The method for updating the state.
     */
    public SingleValueStateUpdater(Scalar value, SingleValueUpdaterCallback updaterCallback) {
        m_value = value;
        m_callback = updaterCallback;
    }

    protected SingleValueStateUpdater(@Nonnull SingleValueStateUpdater value, @Nonnull CopyContext context) {
        super(value, context);

        // The callback is passed through the copy context as well, so an anonymous callback from
        // the create methods may be shared or copied according to the context's rules.
        m_callback = context.updateReference(value.m_callback);
        m_value = context.updateReference(value.m_value);
    }

    /*
     * (non-Javadoc)
     * @see DefinitionalObject#clone(CopyContext)
     */
    public Object clone(CopyContext context) {
        return new SingleValueStateUpdater(this, context);
    }

    /*
     * (non-Javadoc)
     * @see StateUpdaterDefinition#checkForSameDefinition(StateUpdaterDefinition)
     */
    @Override
    protected boolean checkForSameDefinition(StateUpdaterDefinition definition) {
        // Callbacks are compared by definition, and two separately created anonymous callbacks may
        // not compare equal even when they do the same thing.
        SingleValueStateUpdater theDefinition = (definition instanceof SingleValueStateUpdater) ? (SingleValueStateUpdater) definition : null;

        return theDefinition != null &&
                areSameDefinition(m_value, theDefinition.m_value) &&
                areSameDefinition(m_callback, theDefinition.m_callback) && checkForSameDefinition(theDefinition);
    }

    /**
     * Checks whether the given {@link SingleValueStateUpdater definition} is
     * equivalent to this definition.
     *
     * @param definition The definition to check.
     * @return Whether the given {@link SingleValueStateUpdater definition}is
     * equivalent to this definition
     */
    protected boolean checkForSameDefinition(SingleValueStateUpdater definition) {
        //Ensure the other definition isn't of a derived class
        return definition != null && definition.getClass() == SingleValueStateUpdater.class;
    }

    /*
     * (non-Javadoc)
     * @see StateUpdaterDefinition#computeCurrentDefinitionHashCode()
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        //Note: base class is called first
        return HashCode.combine(9375692, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_value),
                DefinitionalObject.getDefinitionHashCode(m_callback));
    }

    /*
     * (non-Javadoc)
     * @see StateUpdaterDefinition#enumerateDependencies(DependencyEnumerator)
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);

        enumerator.enumerate(m_value);
    }

    /**
     * Freezes the aggregated objects.
     */
    @Override
    protected void freezeAggregatedObjects() {
        super.freezeAggregatedObjects();

        // Throws if the value is null when freezing; only the scalar is frozen, not the callback.
        m_value.freeze();
    }

    /**
     * Create a state updater that adds a value from a scalar to the state's value.
     *
     * @param scalar The scalar that is evaluated when updating the state.
     * @param elementIdentifier The element identifier to update whose value will be added with the scalar's value.
     *
     * @return the new state updater
     */
    @Nonnull
    public static SingleValueStateUpdater createAddSingleValueToScalar(Scalar scalar, final String elementIdentifier) {
        return new SingleValueStateUpdater(scalar,
                new SingleValueUpdaterCallback() {
                    public ITimeBasedState invoke(ITimeBasedState state, double value) {
                        // Element values are assumed to be Double; a different value type fails at
                        // the cast, and a missing element fails at unboxing.
                        state.modifyValue(elementIdentifier, (Double) state.getValue(elementIdentifier) + value);
                        return state;
                    }
                }
        );
    }

    /**
     * Create a state updater that multiplies a value from a scalar with the state's value.
     *
     * @param scalar The scalar that is evaluated when updating the state.
     * @param elementIdentifier The element identifier to update whose value will be multiplied by the scalar's value.
     *
     * @return the new state updater
     */
    @Nonnull
    public static SingleValueStateUpdater createMultiplySingleValueToScalar(Scalar scalar, final String elementIdentifier) {
        return new SingleValueStateUpdater(scalar,
                new SingleValueUpdaterCallback() {
                    public ITimeBasedState invoke(ITimeBasedState state, double value) {
                        state.modifyValue(elementIdentifier, (Double) state.getValue(elementIdentifier) * value);
                        return state;
                    }
                }
        );
    }

    /**
     * Create a state updater that sets a state element's value to the value of a scalar.
     *
     * @param scalar The scalar that is evaluated when updating the state.
     * @param elementIdentifier The element identifier to update whose value will be replaced by the scalar's value.
     *
     * @return the new state updater
     */
    @Nonnull
    public static SingleValueStateUpdater createSetSingleValueToScalar(Scalar scalar, final String elementIdentifier) {
        return new SingleValueStateUpdater(scalar,
                new SingleValueUpdaterCallback() {
                    public ITimeBasedState invoke(ITimeBasedState state, double value) {
                        // The state is modified in place and the same instance is returned, here
                        // and in the other created callbacks.
                        state.modifyValue(elementIdentifier, value);
                        return state;
                    }
                }
        );
    }

    /**
     * Gets the value that will update the state.
     *
     */
    public final Scalar getValue() {
        return m_value;
    }

    /**
     * Sets the value that will update the state.
     *
     * @param scalar The value that will update the state.
     */
    public final void setValue(Scalar scalar) {
        throwIfFrozen();

        m_value = scalar;
    }

    /**
     * Gets the method for updating the state.
     *
     */
    public final SingleValueUpdaterCallback getUpdaterCallback() {
        return m_callback;
    }

    /**
     * Sets the method for updating the state.
     *
     * @param updaterCallback The method for updating the state.
     */
    public final void setUpdaterCallback(SingleValueUpdaterCallback updaterCallback) {
        throwIfFrozen();

        m_callback = updaterCallback;
    }

    /*
     * (non-Javadoc)
     * @see StateUpdaterDefinition#getEvaluator(EvaluatorGroup)
     */
    @Override
    public StateUpdaterEvaluator getEvaluator(EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // An empty name is rejected as well as a null one.
        if (StringHelper.isNullOrEmpty(getName())) {
            throw new PropertyInvalidException("Name", PropertyInvalidException.PropertyCannotBeNull);
        }

        PropertyInvalidException.validateNonNull(getUpdaterCallback(), "UpdaterCallback");
        PropertyInvalidException.validateNonNull(getValue(), "Value");

        // Evaluators are created through the group, so repeated requests within one group can
        // share a single evaluator.
        return group.createEvaluator(
                new EvaluatorGroup.Callback0<StateUpdaterEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class}) {
                    @Override
                    public StateUpdaterEvaluator invoke(EvaluatorGroup group) {
                        return createEvaluator(group);
                    }
                });
    }

    @Nonnull
    private StateUpdaterEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        ScalarEvaluator valueEvaluator = getValue().getEvaluator(group);
        return new SingleValueStateUpdater.Evaluator(group, this, valueEvaluator);
    }

    /**
     * Evaluator for {@link SingleValueStateUpdater}.
     */
    private static final class Evaluator extends StateUpdaterEvaluator {
        //
        // Private Fields
        //
        @Nonnull
        private SingleValueUpdaterCallback m_updaterCallback;

        private boolean m_isDisposed;

        @Nonnull
        private ScalarEvaluator m_valueEvaluator;

        /**
         * Initializes a new instance of the {@link SingleValueStateUpdater.Evaluator} class.
         *
         * @param group The evaluator group to use.
         * @param definition The definition from which this evaluator should be
         * constructed.
         * @param valueEvaluator The value evaluator.
         */
        public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull SingleValueStateUpdater definition, @Nonnull ScalarEvaluator valueEvaluator) {
            super(group, definition);
            // Checked even though annotated non-null, because the annotation is not enforced at
            // run time.
            if (valueEvaluator == null) {
                throw new ArgumentNullException("valueEvaluator");
            }

            m_updaterCallback = definition.getUpdaterCallback();
            m_valueEvaluator = valueEvaluator;
        }

        private Evaluator(@Nonnull Evaluator value, @Nonnull CopyContext context) {
            super(value, context);

            m_valueEvaluator = value.m_valueEvaluator;
            m_updaterCallback = value.m_updaterCallback;

            updateEvaluatorReferences(context);
        }

        /*
         * (non-Javadoc)
         * @see StateUpdaterEvaluator#updateEvaluatorReferences(CopyContext)
         */
        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            // The callback is not remapped, so copied evaluators share the definition's callback.
            m_valueEvaluator = context.updateReference(m_valueEvaluator);
        }

        /*
         * (non-Javadoc)
         * @see Evaluator#clone()
         */
        @Override
        public Object clone(CopyContext context) {
            return new Evaluator(this, context);
        }

        /*
         * (non-Javadoc)
         * @see Disposable#dispose(boolean)
         */
        @Override
        protected void dispose(boolean disposing) {
            // Only the value evaluator is owned and closed; the callback has nothing to release.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_valueEvaluator.close();
            }
        }

        /*
         * (non-Javadoc)
         * @see IHasAvailability#getAvailabilityIntervals(TimeIntervalCollection)
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection desiredInterval) {
            return m_valueEvaluator.getAvailabilityIntervals(desiredInterval);
        }

        /*
         * (non-Javadoc)
         * @see IHasAvailability#isAvailable(JulianDate)
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_valueEvaluator.isAvailable(date);
        }

        /*
         * (non-Javadoc)
         * @see Evaluator#getIsThreadSafe()
         */
        @Override
        public boolean getIsThreadSafe() {
            // Thread safety follows the value evaluator, since the callback here holds no mutable
            // state of its own.
            return m_valueEvaluator.getIsThreadSafe();
        }

        /*
         * (non-Javadoc)
         * @see StateUpdaterEvaluator#modifyState(ITimeBasedState)
         */
        @Override
        public ITimeBasedState modifyState(ITimeBasedState stateToModify) {
            // The scalar is evaluated at the date of the state being modified.
            return m_updaterCallback.invoke(stateToModify, m_valueEvaluator.evaluate(stateToModify.getCurrentDate()));
        }
    }
}
