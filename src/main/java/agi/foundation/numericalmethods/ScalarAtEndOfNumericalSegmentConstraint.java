package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.geometry.Scalar;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator1;
import agi.foundation.propagators.NumericalPropagatorState;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.propagators.advanced.PropagationStateParameter;
import agi.foundation.segmentpropagation.SegmentDefinition;
import agi.foundation.segmentpropagation.SegmentListResults;
import agi.foundation.segmentpropagation.SegmentResults;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines a constraint which will adjust the variables of a segment propagation
 * in an attempt to make the specified scalar take the desired value at one end
 * of the specified {@link #getSegment Segment}. The scalar is evaluated at the
 * initial or final propagated state of that segment, using the evaluation
 * parameter specified by the {@link #getParameter Parameter} property.
 *
 * @see  SegmentPropagatorConstraint
 * @see  SegmentPropagatorVariable
 * @see  Segment
 * @see  SegmentPropagator
 */
public class ScalarAtEndOfNumericalSegmentConstraint extends SegmentPropagatorConstraint {
    /**
     * Constructs a ScalarAtEndOfNumericalSegmentConstraint.
     */
    public ScalarAtEndOfNumericalSegmentConstraint() {
        ComponentLibrary.getSegmentPropagation().validateLicense();
        // The default parameter is used unless one is set, so the scalar reads the propagated
        // state supplied during evaluation.
        m_parameter = PropagationStateParameter.getDefaultInstance();
        // With no end given, the constraint reads the segment's final propagated state.
        m_end = EndsOfSegment.FINAL;
    }

    /**
     * Constructs a new ScalarAtEndOfNumericalSegment with the specified properties.
     * <p>This constructor uses {@link agi.foundation.propagators.advanced.PropagationStateParameter#getDefaultInstance() } for the parameter.</p>
     *
     * @param scalarToConstrain The scalar property to constraint at the end of the target segment.
     * @param segmentToApplyTo The segment whose final value should be constrained by this constraint.
     * @param lowerBound The lowest value the scalar should be allowed to have at the end of the segment.
     * @param upperBound The highest value the scalar should be allowed to have at the end of the segment.
     * @param end Which end of the segment the constraint is applied to.
     * @param parameterScaling Specifies whether and how the application should scale the parameter value for use by the solver.
     */
    public ScalarAtEndOfNumericalSegmentConstraint(final Scalar scalarToConstrain,
                                                   final SegmentDefinition segmentToApplyTo,
                                                   final double lowerBound, final double upperBound,
                                                   @Nonnull final EndsOfSegment end, @Nonnull final SolverConstraintScaling parameterScaling) {
        super(lowerBound, upperBound, parameterScaling);
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_scalar = scalarToConstrain;
        m_segment = segmentToApplyTo;
        m_parameter = PropagationStateParameter.getDefaultInstance();
        m_end = end;
    }

    /**
     * Constructs a new ScalarAtEndOfNumericalSegment with the specified properties.
     * <p>This constructor uses {@link agi.foundation.propagators.advanced.PropagationStateParameter#getDefaultInstance() } for the parameter.</p>
     *
     * @param scalarToConstrain The scalar property to constraint at the end of the target segment.
     * @param segmentToApplyTo The segment whose final value should be constrained by this constraint.
     * @param lowerBound The lowest value the scalar should be allowed to have at the end of the segment.
     * @param upperBound The highest value the scalar should be allowed to have at the end of the segment.
     * @param end Which end of the segment the constraint is applied to.
     */
    public ScalarAtEndOfNumericalSegmentConstraint(final Scalar scalarToConstrain,
                                                   final SegmentDefinition segmentToApplyTo,
                                                   final double lowerBound, final double upperBound,
                                                   @Nonnull final EndsOfSegment end) {
        super(lowerBound, upperBound);
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_scalar = scalarToConstrain;
        m_segment = segmentToApplyTo;
        m_parameter = PropagationStateParameter.getDefaultInstance();
        m_end = end;
    }

    /**
     * Constructs a ScalarAtEndOfNumericalSegmentConstraint with the given properties.
     * <p>
     * This constructor uses {@link EndsOfSegment#FINAL FINAL} for the end of the segment.
     * </p>
     *
     * @param scalar The scalar property to constraint at the end of the target segment.
     * @param segment The segment whose final value should be constrained by this constraint.
     * @param lowerBound The lowest value the scalar should be allowed to have at the end of the segment.
     * @param upperBound The highest value the scalar should be allowed to have at the end of the segment.
     */
    public ScalarAtEndOfNumericalSegmentConstraint(final Scalar scalar,
                                                   final SegmentDefinition segment,
                                                   final double lowerBound, final double upperBound) {
        // This overload always targets the final state of the segment.
        this(scalar, segment, lowerBound, upperBound, EndsOfSegment.FINAL);
    }

    /**
     * Copy constructor.
     *
     * @param original The object to copy.
     * @param context The context controlling the copy operation.
     */
    protected ScalarAtEndOfNumericalSegmentConstraint(@Nonnull final ScalarAtEndOfNumericalSegmentConstraint original,
                                                      @Nonnull final CopyContext context) {
        super(original, context);
        // The segment, scalar and parameter go through the context so copied constraints point at
        // the copied segment tree when the whole configuration is copied together.
        m_segment = context.updateReference(original.m_segment);
        m_scalar = context.updateReference(original.m_scalar);
        m_parameter = context.updateReference(original.m_parameter);
        // The end is an enum value and is copied directly.
        m_end = original.m_end;
    }

    /**
     * Creates a new object that is a copy of the current instance.
     *
     * @param context The context controlling the clone operation.
     * @return A new object that is a copy of this instance.
     */
    public Object clone(final CopyContext context) {
        return new ScalarAtEndOfNumericalSegmentConstraint(this, context);
    }

    /**
     * Determines if the state of this object definitionally equals the state of
     * another object.
     *
     * @param otherAsSegmentPropagatorConstraint The object to compare.
     * @return true if the objects are the same; otherwise false.
     */
    @Override
    protected final boolean checkForSameDefinition(final SegmentPropagatorConstraint otherAsSegmentPropagatorConstraint) {
        // Get a typed reference to the object to compare.
        final ScalarAtEndOfNumericalSegmentConstraint other =
                otherAsSegmentPropagatorConstraint instanceof ScalarAtEndOfNumericalSegmentConstraint
                        ? (ScalarAtEndOfNumericalSegmentConstraint) otherAsSegmentPropagatorConstraint : null;

        // All four fields must match, including the chosen end, so the same scalar on the initial
        // and final state gives two distinct definitions.
        return other != null &&
                areSameDefinition(m_scalar, other.m_scalar) && areSameDefinition(m_segment, other.m_segment) &&
                areSameDefinition(m_parameter, other.m_parameter) && areSameDefinition(m_end, other.m_end) &&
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
    protected boolean checkForSameDefinition(@Nullable final ScalarAtEndOfNumericalSegmentConstraint other) {
        // An exact class match keeps subclasses from comparing equal to this type.
        return other != null && other.getClass() == ScalarAtEndOfNumericalSegmentConstraint.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The hashed fields mirror the compared fields so equal definitions hash alike.
        return HashCode.combine(576769554,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_scalar),
                DefinitionalObject.getDefinitionHashCode(m_segment),
                DefinitionalObject.getDefinitionHashCode(m_parameter),
                DefinitionalObject.getDefinitionHashCode(m_end));
    }

    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);

        // The parameter and end are not enumerated as dependencies; only the scalar and segment
        // are.
        enumerator.enumerate(m_scalar);
        enumerator.enumerate(m_segment);
    }

    private Scalar m_scalar;

    /**
     * Gets the scalar property to constraint at the end of the target segment. It
     * is evaluated using the {@link #getParameter Parameter} property.
     *
     * @return The current value.
     */
    public final Scalar getScalar() {
        return m_scalar;
    }

    /**
     * Sets the scalar property to constraint at the end of the target segment. It
     * is evaluated using the {@link #getParameter Parameter} property.
     *
     * @param value The new value.
     */
    public final void setScalar(final Scalar value) {
        throwIfFrozen();
        m_scalar = value;
    }

    private SegmentDefinition m_segment;

    /**
     * Gets the segment whose value at one end should be constrained by this constraint.
     *
     * @return The current value.
     */
    public final SegmentDefinition getSegment() {
        return m_segment;
    }

    /**
     * Sets the segment whose value at one end should be constrained by this constraint.
     *
     * @param value The new value.
     */
    public final void setSegment(final SegmentDefinition value) {
        throwIfFrozen();
        m_segment = value;
    }

    private IEvaluatorParameter<PropagationEvaluationInformation> m_parameter;

    /**
     * Gets the parameter to use when evaluating the value of {@link #getScalar Scalar}. This
     * parameter is propagated by the propagator to model the segment.
     *
     * @return The current value.
     */
    public final IEvaluatorParameter<PropagationEvaluationInformation> getParameter() {
        return m_parameter;
    }

    /**
     * Sets the parameter to use when evaluating the value of {@link #getScalar Scalar}. This
     * parameter is propagated by the propagator to model the segment.
     *
     * @param value The new value.
     */
    public final void setParameter(final IEvaluatorParameter<PropagationEvaluationInformation> value) {
        throwIfFrozen();
        m_parameter = value;
    }

    @Nonnull
    private EndsOfSegment m_end = EndsOfSegment.getDefault();

    /**
     * Defines to which propagation state the constraint is attached.
     * @return Which end of the segment the constraint is applied to.
     */
    @Nonnull
    public final EndsOfSegment getEndOfSegment() {
        return m_end;
    }

    /**
     * Sets which end of the segment the constraint is applied to.
     * @param value Which end of the segment the constraint is applied to.
     */
    public final void setEndOfSegment(@Nonnull final EndsOfSegment value) {
        throwIfFrozen();
        m_end = value;
    }

    /**
     * Creates a new evaluator for this object, using and
     * managed by the given group.
     *
     * @param group The group that manages the evaluator.
     * @return the evaluator.
     */
    @Override
    public SegmentPropagatorConstraintEvaluator getEvaluator(final EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        validateProperties();

        //noinspection Anonymous2MethodRef
        return group.createEvaluator(new EvaluatorGroup.Callback0<SegmentPropagatorConstraintEvaluator>(this, "createEvaluator",
                new Class<?>[]{EvaluatorGroup.class}) {
            @Override
            public SegmentPropagatorConstraintEvaluator invoke(final EvaluatorGroup group) {
                return ScalarAtEndOfNumericalSegmentConstraint.this.createEvaluator(group);
            }
        });
    }

    /**
     * Creates the evaluator for this constraint, parameterizing the scalar's
     * evaluator with the {@link #getParameter Parameter}.
     *
     * @param group The evaluator group in which we want the evaluator returned.
     * @return the new evaluator.
     */
    @Nonnull
    private SegmentPropagatorConstraintEvaluator createEvaluator(@Nonnull final EvaluatorGroup group) {
        // ALLOW_SURPLUS_PARAMETERS lets the parameter be supplied even if the scalar's evaluator
        // does not use it.
        final ParameterizedMotionEvaluator1<PropagationEvaluationInformation, Double> parameterizedEvaluator = group.parameterize(getScalar().getEvaluator(group), getParameter(),
                ParameterAction.ALLOW_SURPLUS_PARAMETERS);

        return new Evaluator(group, this, parameterizedEvaluator);
    }

    /**
     * Validates the properties on the object and makes sure the values are
     * valid for using the object. This method throws an exception if the
     * properties are invalid and the object cannot be used.
     */
    @Override
    protected void validateProperties() {
        super.validateProperties();

        // Each property is checked before the evaluator is built, since createEvaluator and
        // evaluate dereference all three without further null checks.
        PropertyInvalidException.validateNonNull(getSegment(), "Segment");
        PropertyInvalidException.validateNonNull(getScalar(), "Scalar");
        PropertyInvalidException.validateNonNull(getParameter(), "Parameter");
    }

    /**
     * The evaluator associated with a segment-propagator constraint.
     */
    //CHECKSTYLE-OFF
    private static final class Evaluator extends SegmentPropagatorConstraintEvaluator {

        @Nonnull
        private EndsOfSegment m_end = EndsOfSegment.getDefault();
        private SegmentDefinition m_segment;
        @Nonnull
        private ParameterizedMotionEvaluator1<PropagationEvaluationInformation, Double> m_evaluator;
        private boolean m_isDisposed;

        /**
         * Initializes a new instance of {@link Evaluator}.
         *
         * @param group       The evaluator group to which this evaluator belongs.
         * @param constraint  The constraint that owns this evaluator.
         * @param parameterizedEvaluator A parameterized evaluator for the constraint.
         */
        public Evaluator(@Nonnull final EvaluatorGroup group, @Nonnull final ScalarAtEndOfNumericalSegmentConstraint constraint,
                         @Nonnull final ParameterizedMotionEvaluator1<PropagationEvaluationInformation, Double> parameterizedEvaluator) {
            super(group, constraint);

            if (parameterizedEvaluator == null) {
                throw new ArgumentNullException("parameterizedEvaluator");
            }

            // The segment and end are captured at creation, so later changes to the constraint do
            // not affect this evaluator.
            m_segment = constraint.getSegment();
            m_evaluator = parameterizedEvaluator;
            m_end = constraint.getEndOfSegment();
        }

        /**
         * Copy constructor for initializing a new instance of
         * {@link Evaluator}.
         *
         * @param original The object to copy.
         * @param context  The context controlling the copy operation.
         */
        private Evaluator(@Nonnull final Evaluator original, @Nonnull final CopyContext context) {
            super(original, context);

            m_evaluator = original.m_evaluator;
            m_segment = original.m_segment;
            m_end = original.m_end;

            updateEvaluatorReferences(context);
        }

        /**
         * Updates all references to other evaluators. This method is intended to be
         * used only in a {@link #clone clone} method immediately following the initial
         * copy.
         *
         * @param context The context controlling the copy operation.
         */
        @Override
        public void updateEvaluatorReferences(final CopyContext context) {
            // The context's copy replaces the shared evaluator so the clone does not set
            // parameters on the source's evaluator.
            m_evaluator = context.updateReference(m_evaluator);

            super.updateEvaluatorReferences(context);
        }

        /**
         * Creates a new object that is a copy of the current instance.
         *
         * @param context The context controlling the clone operation.
         * @return A new object that is a copy of this instance.
         */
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
            // Only an explicit dispose closes the parameterized evaluator, and the flag makes a
            // repeated dispose a no-op.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_evaluator.close();
            }
        }

        /**
         * Gets the time periods for which this evaluator's IsAvailable method returns true.
         *
         * @param period  The period over which to find intervals for which the evaluator is available.
         * @return         An enumeration of time intervals for which this object is available, with boundaries defined by the given period.
         */
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection period) {
            return m_evaluator.getAvailabilityIntervals(period);
        }

        /**
         * Gets a value indicating whether this evaluator can be used to generate motion for the given date.
         *
         * @param date The date to test for availability.
         * @return true if the evaluator can be used to generate motion for the given date; otherwise false.
         */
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
         * Evaluates this constraint's value at the chosen end of the segment.
         *
         * @param segmentListResults The results object to use for evaluation.
         * @return The evaluated value.
         */
        @Override
        public double evaluate(@Nonnull final SegmentListResults segmentListResults) {
            // Results are looked up by segment definition, so the segment must have been part of
            // the propagated list.
            final SegmentResults results = segmentListResults.getResultsOfSegment(m_segment);
            if (results == null) {
                // A missing segment result is reported by the segment's name rather than returning
                // a value.
                throw new ArgumentException(Localization.segmentResultsNotFound(m_segment.getName()));
            }

            final NumericalPropagatorState state;
            // Any end value other than FINAL or INITIAL throws instead of defaulting to one state.
            switch (m_end) {
                case FINAL:
                    // The cast requires the segment to have produced numerical propagator states,
                    // otherwise a ClassCastException is thrown.
                    state = (NumericalPropagatorState) results.getFinalPropagatedState();
                    break;
                case INITIAL:
                    state = (NumericalPropagatorState) results.getFirstPropagatedState();
                    break;
                default:
                    throw new UnsupportedCaseException();
            }

            // The scalar is evaluated at the chosen state's own date, with that state's
            // propagation parameter passed as the parameter value.
            return m_evaluator.evaluate(state.getCurrentDate(), state.getPropagationParameter());
        }
    }

    //CHECKSTYLE-ON
}
