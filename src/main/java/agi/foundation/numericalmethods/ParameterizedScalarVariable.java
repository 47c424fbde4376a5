package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.geometry.DoubleParameter;
import agi.foundation.geometry.ParameterizedScalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator1;
import agi.foundation.segmentpropagation.SegmentConfiguration;
import agi.foundation.segmentpropagation.SegmentDefinition;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;

import javax.annotation.Nonnull;

/**
 * A variable whose value is parameterized.  A ParameterizedScalarVariable
 * varies the parameter of a parameterized scalar during the propagation.
 * A segment propagator may vary this value to cause the constraints to be
 * satisfied.
 * <p>
 * The value given to the parameter is the value supplied by the segment
 * propagator added to the {@link #getInitialValue InitialValue}.  The
 * InitialValue should be set to a value as close as possible to the expected
 * final value.
 * </p>
 * @see SegmentPropagatorConstraint
 * @see ScalarAtEndOfNumericalSegmentConstraint
 * @see SegmentPropagator
 * @see Segment
 */
public class ParameterizedScalarVariable extends SegmentPropagatorVariable {
    /**
     * Constructs a ParameterizedScalarVariable.
     */
    public ParameterizedScalarVariable() {
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Constructs a ParameterizedScalarVariable with the given properties.
     * @param initialValue : The initial value of the scalar.
     * @param lowerBound : The lowest value the scalar is allowed to have.
     * @param upperBound : The highest value the scalar is allowed to have.
     * @param segmentToApplyTo : The segment the variable should be active during.
     * @param parameterScaling : Specifies whether and how the variable value should be scaled.
     */
    public ParameterizedScalarVariable(final double initialValue, final double lowerBound, final double upperBound,
                                       final SegmentDefinition segmentToApplyTo, final SolverVariableScaling parameterScaling) {
        super(lowerBound, upperBound, segmentToApplyTo, parameterScaling);
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_initialValue = initialValue;
    }

    /**
     * Constructs a ParameterizedScalarVariable with the given properties.
     * @param initialValue : The initial value of the scalar.
     * @param lowerBound : The lowest value the scalar is allowed to have.
     * @param upperBound : The highest value the scalar is allowed to have.
     * @param segmentToApplyTo : The segment the variable should be active during.
     */
    public ParameterizedScalarVariable(final double initialValue, final double lowerBound, final double upperBound,
                                       final SegmentDefinition segmentToApplyTo) {
        super(lowerBound, upperBound, segmentToApplyTo);
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_initialValue = initialValue;
    }

    /// <summary>
    /// Copy constructor
    /// </summary>
    /// <param name="copyFrom">The object to copy.</param>
    /// <param name="context">The context that controls the copy operation.</param>
    protected ParameterizedScalarVariable(@Nonnull final ParameterizedScalarVariable copyFrom,
                                          @Nonnull final CopyContext context) {
        super(copyFrom, context);
        m_initialValue = copyFrom.m_initialValue;
        // The scalar is updated through the context so a copy made within one operation keeps
        // sharing any scalar that the context already mapped.
        m_scalar = context.updateReference(copyFrom.m_scalar);
    }

    public Object clone(final CopyContext context) {
        return new ParameterizedScalarVariable(this, context);
    }

    /**
     * Determines if the state of this object definitionally equals the state of
     * another object.
     *
     * @param otherAsSegmentPropagatorVariable The object to compare.
     * @return true if the objects are the same; otherwise false.
     */
    @Override
    protected final boolean checkForSameDefinition(final SegmentPropagatorVariable otherAsSegmentPropagatorVariable) {
        // Get a typed reference to the object to compare.
        final ParameterizedScalarVariable other =
                otherAsSegmentPropagatorVariable instanceof ParameterizedScalarVariable ? (ParameterizedScalarVariable) otherAsSegmentPropagatorVariable : null;

        // The base-typed check guards the cast and compares this type's fields, then hands off to
        // the typed overload, so subclasses add their own fields without repeating these.
        return other != null &&
                areSameDefinition(m_scalar, other.m_scalar) &&
                areSameDefinition(m_initialValue, other.m_initialValue) &&
                checkForSameDefinition(other);
    }

    /**
     * Determines if the state of this object definitionally equals the state of
     * another object.  This method only checks properties defined in this type
     * (not in superclasses).
     *
     * @param other The other derived object, which is known to be non-null and
     *              of exactly the same type as the current object.
     * @return true if the objects are the same; otherwise false.
     */
    protected boolean checkForSameDefinition(final ParameterizedScalarVariable other) {
        // An exact class match keeps a subclass instance from ever comparing equal to a plain
        // ParameterizedScalarVariable, even when every shared field matches.
        return other != null && other.getClass() == ParameterizedScalarVariable.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Both fields feed the hash, matching the fields compared in checkForSameDefinition, so
        // definitionally equal objects hash alike.
        return HashCode.combine(234291035,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_initialValue),
                DefinitionalObject.getDefinitionHashCode(m_scalar));
    }

    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);

        enumerator.enumerate(m_scalar);
    }

    @Nonnull
    private ParameterizedScalar m_scalar = new ParameterizedScalar(new DoubleParameter());

    /**
     * The scalar with a parameterized property to vary to meet this variable's
     * constraints.  The parameterized property must be kept immutable during
     * the propagation.
     *
     * @return The scalar.
     */
    @Nonnull
    public final ParameterizedScalar getValue() {
        return m_scalar;
    }

    private double m_initialValue;

    /**
     * The initial value of the variable.  This should be set to a value as
     * close as possible to the expected final value to facilitate convergence.
     * This value will get added to the parameter value to figure out the scalar's
     * output value.
     *
     * @return The initial value of the variable.
     */
    public final double getInitialValue() {
        return m_initialValue;
    }

    /**
     * Sets the initial value of the variable.  This should be set to a value as
     * close as possible to the expected final value to facilitate convergence.
     * This value will get added to the parameter value to figure out the scalar's
     * output value.
     *
     * @param value The initial value of the variable.
     */
    public final void setInitialValue(final double value) {
        throwIfFrozen();
        m_initialValue = value;
    }

    /**
     * Creates a new evaluator for this object, using and
     * managed by the given group.
     *
     * @param group The group that manages the evaluator.
     * @return the evaluator.
     */
    @Override
    public SegmentPropagatorVariableEvaluator getEvaluator(final EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // Validation runs before the group is asked, so a bad definition fails here rather than
        // inside a cached creation callback.
        validateProperties();

        //noinspection Anonymous2MethodRef
        return group.createEvaluator(new EvaluatorGroup.Callback0<SegmentPropagatorVariableEvaluator>(this, "createEvaluator",
                new Class<?>[]{EvaluatorGroup.class}) {
            @Override
            public SegmentPropagatorVariableEvaluator invoke(final EvaluatorGroup group) {
                return ParameterizedScalarVariable.this.createEvaluator(group);
            }
        });
    }

    /**
     * Creates the evaluator for this variable, parameterizing the scalar's
     * evaluator with the scalar's parameter.
     *
     * @param group The evaluator group in which we want the evaluator returned.
     * @return the new evaluator.
     */
    @Nonnull
    private SegmentPropagatorVariableEvaluator createEvaluator(@Nonnull final EvaluatorGroup group) {
        final ScalarEvaluator simpleEvaluator = getValue().getEvaluator(group);
        // ALLOW_MISSING_PARAMETERS lets the scalar's evaluator build even if it does not depend on
        // the parameter being varied.
        final ParameterizedMotionEvaluator1<Motion1<Double>, Double> parameterizedEvaluator =
                group.parameterize(simpleEvaluator, getValue().getParameter(),
                        ParameterAction.ALLOW_MISSING_PARAMETERS);

        return new Evaluator(group, this, simpleEvaluator, parameterizedEvaluator);
    }

    /**
     * The evaluator associated with a segment-propagator variable.
     */
    private static final class Evaluator extends SegmentPropagatorVariableEvaluator {
        private double m_initialValue;
        private ScalarEvaluator m_simpleEvaluator;
        private ParameterizedMotionEvaluator1<Motion1<Double>, Double> m_evaluator;
        private boolean m_isDisposed;

        /*
        /// <summary>
        /// Initializes a new instance of <see cref="Evaluator"/>.
        /// </summary>
        /// <param name="group">The evaluator group to which this evaluator belongs.</param>
        /// <param name="variable">The propagator variable that owns this evaluator.</param>
        /// <param name="simpleEvaluator">A non-parameterized evaluator for the propagator variable.</param>
        /// <param name="parameterizedEvaluator">A parameterized evaluator for the propagator variable.</param>
        */
        public Evaluator(@Nonnull final EvaluatorGroup group, @Nonnull final ParameterizedScalarVariable variable,
                         @Nonnull final ScalarEvaluator simpleEvaluator,
                         @Nonnull final ParameterizedMotionEvaluator1<Motion1<Double>, Double> parameterizedEvaluator) {
            super(group, variable);
            if (parameterizedEvaluator == null) {
                throw new ArgumentNullException("parameterizedEvaluator");
            }

            if (simpleEvaluator == null) {
                throw new ArgumentNullException("simpleEvaluator");
            }

            // The initial value is captured once here, so later changes to the definition do not
            // reach an existing evaluator.
            m_initialValue = variable.getInitialValue();
            m_simpleEvaluator = simpleEvaluator;
            m_evaluator = parameterizedEvaluator;
            // The parameter starts at the initial value, so before any solver step the scalar
            // reports InitialValue with a zero offset.
            m_evaluator.setValues(new Motion1<Double>(variable.getInitialValue()));
        }

        /*
        /// <summary>
        /// Copy constructor for this class.
        /// </summary>
        /// <param name="copyFrom">The object to copy.</param>
        /// <param name="context">The context controlling the copy operation.</param>
        */
        private Evaluator(@Nonnull final Evaluator copyFrom, @Nonnull final CopyContext context) {
            super(copyFrom, context);
            m_initialValue = copyFrom.m_initialValue;

            // The disposed flag is not copied.
            m_evaluator = copyFrom.m_evaluator;
            m_simpleEvaluator = copyFrom.m_simpleEvaluator;
            updateEvaluatorReferences(context);
            // The parameter is reseeded from the simple evaluator's output, which the copy treats
            // as the value to carry over; the date and order passed here do not choose which value
            // is used.
            m_evaluator.setValues(m_simpleEvaluator.evaluate(TimeConstants.J2000, 0));
        }

        /**
         * Updates all references to other evaluators.  This method is intended to be
         * used only in a {@link #clone(agi.foundation.infrastructure.CopyContext) clone}
         * method immediately following the initial copy.
         *
         * @param context the context that controls the copy operation.
         */
        @Override
        public void updateEvaluatorReferences(final CopyContext context) {
            super.updateEvaluatorReferences(context);
            m_evaluator = context.updateReference(m_evaluator);
            m_simpleEvaluator = context.updateReference(m_simpleEvaluator);
        }

        /**
         * Creates a object that is a copy of the current instance.
         *
         * @param context The context controlling the clone operation.
         * @return A new object that is a copy of this instance.
         */
        @Override
        public Object clone(final CopyContext context) {
            return new Evaluator(this, context);
        }

        /**
         * Disposes all used resources.
         *
         * @param disposing Whether we're disposing or finalizing.
         */
        @Override
        protected void dispose(final boolean disposing) {
            super.dispose(disposing);

            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                // Only an explicit dispose closes the parameterized evaluator; a finalizer pass
                // leaves it alone, and the flag stops a second close.
                m_evaluator.close();
            }
        }

        public boolean isAvailable(@Nonnull final JulianDate date) {
            return m_evaluator.isAvailable(date);
        }

        /**
         * Gets a value indicating whether this evaluator is thread safe.
         */
        @Override
        public boolean getIsThreadSafe() {
            return m_evaluator.getIsThreadSafe();
        }

        /**
         * Updates the values of the segment-propagator evaluator based on parameterized values
         * from a segment propagator.
         *
         * @param value The value of the variable, which is added to the initial value.
         * @param info Information about the current propagation.
         */
        @Override
        public void evaluate(final double value, final SegmentConfiguration info) {
            // The solver value is an offset: an initial value of 100 and a solver value of -2.5
            // set the parameter to 97.5.
            m_evaluator.setValues(new Motion1<Double>(value + m_initialValue));
        }

        /**
         * Resets the parameter of the segment-propagator evaluator to the initial value.
         *
         * @param timeAfterBoundaryCondition Time in seconds after the boundary condition where the segment started.
         */
        @Override
        public void reset(final double timeAfterBoundaryCondition) {
            // Resetting ignores the time and restores the zero-offset value captured when
            // the evaluator was built.
            m_evaluator.setValues(new Motion1<Double>(m_initialValue));
        }
    }
}
