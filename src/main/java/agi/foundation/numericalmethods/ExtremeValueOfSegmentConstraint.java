package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.TimeBasedStateParameter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator1;
import agi.foundation.segmentpropagation.SegmentDefinition;
import agi.foundation.segmentpropagation.SegmentListResults;
import agi.foundation.segmentpropagation.SegmentResults;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Constraint that provides the extreme value of a scalar over the computed ephemeris of a segment
 
 */
public class ExtremeValueOfSegmentConstraint extends SegmentPropagatorConstraint {
    /**
     * The scalar and segment start out null and must be set before getEvaluator, which validates
     * them.
     */
    private Scalar m_scalar;
    private SegmentDefinition m_segment;

    /**
     * Constructs a new ExtremeValueOfSegmentConstraint instance by explicitly
     * specifying all of the properties.  The scaling will be set with the
     * appropriate default values
     * 
     * @param segment The segment definition that will be extreme-value evaluated.
     * @param lowerBound The lower bound of the constraint
     * @param upperBound The upper bound of the constraint
     * @param extremumType The type of extremum - minimum or maximum
     */
    public ExtremeValueOfSegmentConstraint(SegmentDefinition segment, double lowerBound, double upperBound, @Nonnull ExtremumType extremumType) {
        super(lowerBound, upperBound);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        this.m_segment = segment;
        this.m_extremumType = extremumType;
    }

    /**
     * Constructs a new ExtremeValueOfSegmentConstraint instance by explicitly
     * specifying all of the properties.
     * 
     * @param scalar The scalar to be evaluated - will be bound to segment propagator data
     * @param segment The segment definition that will be extreme-value evaluated.
     * @param lowerBound The lower bound of the constraint
     * @param upperBound The upper bound of the constraint
     * @param parameter only the specified parameter will be available when evaluating the scalar
     * @param extremumType The type of extremum - minimum or maximum
     * @param scaling An object describing how the constraint result will be scaled before it is passed to the optimization solver
     */
    public ExtremeValueOfSegmentConstraint(Scalar scalar, SegmentDefinition segment, double lowerBound, double upperBound, TimeBasedStateParameter parameter, @Nonnull ExtremumType extremumType, @Nonnull SolverConstraintScaling scaling) {
        super(lowerBound, upperBound, scaling);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        this.m_scalar = scalar;
        this.m_segment = segment;
        this.m_extremumType = extremumType;
        this.m_parameter = parameter;
    }

    /**
     * Constructs a new ExtremeValueOfSegmentConstraint instance by explicitly
     * specifying all of the properties.  The scaling will be set with the
     * appropriate default values
     * 
     * @param scalar The scalar to be evaluated - will be bound to segment propagator data
     * @param segment The segment definition that will be extreme-value evaluated.
     * @param lowerBound The lower bound of the constraint
     * @param upperBound The upper bound of the constraint
     * @param parameter only the specified parameter will be available when evaluating the scalar
     * @param extremumType The type of extremum - minimum or maximum
     */
    public ExtremeValueOfSegmentConstraint(Scalar scalar, SegmentDefinition segment, double lowerBound, double upperBound, TimeBasedStateParameter parameter, @Nonnull ExtremumType extremumType) {
        // This constructor delegates to the segment-only constructor and then fills in the scalar
        // and parameter. The license check therefore runs once.
        this(segment, lowerBound, upperBound, extremumType);
        this.m_scalar = scalar;
        this.m_parameter = parameter;
    }

    /**
     * Empty constructor.
     */
    public ExtremeValueOfSegmentConstraint() {
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Protected copy constructor.
     *
     * @param constraint The object to be copied.
     * @param context The context of the copy to support deep copying.
     */
    protected ExtremeValueOfSegmentConstraint(@Nonnull ExtremeValueOfSegmentConstraint constraint, @Nonnull CopyContext context) {
        super(constraint, context);

        this.m_segment = context.updateReference(constraint.m_segment);
        this.m_scalar = context.updateReference(constraint.m_scalar);
        // The extremum type is an enum constant, so it is shared rather than copied.
        this.m_extremumType = constraint.m_extremumType;
        this.m_parameter = context.updateReference(constraint.m_parameter);
    }

    /**
     * Returns a new instance of this class whose property values are copied from this instance.
     *
     * @param context The context of the copy to support deep copying.
     *
     * @return The newly created object which is copy of this instance.
     */
    @Override
    public Object clone(CopyContext context) {
        return new ExtremeValueOfSegmentConstraint(this, context);
    }

    /**
     * All four fields and the exact runtime type must match for two constraints to have the same
     * definition.
     */
    @Override
    protected boolean checkForSameDefinition(SegmentPropagatorConstraint constraint) {
        ExtremeValueOfSegmentConstraint cast = constraint instanceof ExtremeValueOfSegmentConstraint ?
                (ExtremeValueOfSegmentConstraint) constraint : null;
        return cast != null
                && areSameDefinition(this.m_scalar, cast.m_scalar)
                && areSameDefinition(this.m_segment, cast.m_segment)
                && areSameDefinition(this.m_parameter, cast.m_parameter)
                && areSameDefinition(this.m_extremumType, cast.m_extremumType)
                && this.checkForSameDefinition(cast);
    }

    protected boolean checkForSameDefinition(ExtremeValueOfSegmentConstraint constraint) {
        // This leaf class needs to assert that the type of the other object is the same as this one.
        return constraint != null && constraint.getClass() == ExtremeValueOfSegmentConstraint.class;
    }

    /**
     * The hash includes every field compared in checkForSameDefinition, with a type-specific seed.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(
                576769558,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(this.m_scalar),
                DefinitionalObject.getDefinitionHashCode(this.m_segment),
                DefinitionalObject.getDefinitionHashCode(this.m_parameter),
                DefinitionalObject.getDefinitionHashCode(this.m_extremumType));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // The parameter is not enumerated as a dependency here. Only the scalar and the segment
        // are.
        enumerator.enumerate(this.m_scalar);
        enumerator.enumerate(this.m_segment);
    }

    /**
     * Gets the scalar to be evaluated - will be bound to segment propagator data
     * 
     */
    public final Scalar getScalar() {
        return this.m_scalar;
    }

    /**
     * Sets the scalar to be evaluated - will be bound to segment propagator data
     * 
     */
    public final void setScalar(Scalar value) {
        this.throwIfFrozen();
        this.m_scalar = value;
    }

    /**
     * Gets the segment definition that will be extreme-value evaluated.
     */
    public final SegmentDefinition getSegment() {
        return this.m_segment;
    }

    /**
     * Sets the segment definition that will be extreme-value evaluated.
     */
    public final void setSegment(SegmentDefinition value) {
        this.throwIfFrozen();
        this.m_segment = value;
    }

    /**
     * Gets a value that defines the type of extremum - minimum or maximum
     * 
     */
    @Nonnull
    public final ExtremumType getExtremumType() {
        return this.m_extremumType;
    }

    /**
     * Sets a value that defines the type of extremum - minimum or maximum
     * 
     */
    public final void setExtremumType(@Nonnull ExtremumType value) {
        this.throwIfFrozen();
        this.m_extremumType = value;
    }

    /**
     * Gets a parameter that filters which state fields will be available when the scalar is evaluated
     * 
     */
    public final TimeBasedStateParameter getParameter() {
        return this.m_parameter;
    }

    /**
     * Sets a parameter that filters which state fields will be available when the scalar is evaluated
     * 
     */
    public final void setParameter(TimeBasedStateParameter value) {
        this.throwIfFrozen();
        this.m_parameter = value;
    }

    /**
     * Creates an evaluator that can be used to evaluate the constraint.
     *
     * @param group The factory used to create the evaluator.
     *
     * @return The newly created evaluator.
     */
    @Override
    public SegmentPropagatorConstraintEvaluator getEvaluator(EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
    
        this.validateProperties();
    
        return group.createEvaluator(new EvaluatorGroup.Callback0<SegmentPropagatorConstraintEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
            @Override
            public SegmentPropagatorConstraintEvaluator invoke(EvaluatorGroup group) {
                return ExtremeValueOfSegmentConstraint.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private SegmentPropagatorConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        // The scalar's evaluator is bound to the parameter, so each ephemeris state is supplied as
        // that parameter. Surplus parameters are allowed, so the scalar may also use others.
        ParameterizedMotionEvaluator1<ITimeBasedState, Double> evaluator = group.parameterize(this.getScalar().getEvaluator(group), this.getParameter(), ParameterAction.ALLOW_SURPLUS_PARAMETERS);
        return new ExtremeValueOfSegmentConstraint.Evaluator(group, this, evaluator);
    }

    /**
     * Checks whether the properties are valid.
     */
    @Override
    protected void validateProperties() {
        super.validateProperties();
    
        PropertyInvalidException.validateNonNull(this.getSegment(), "Segment");
        PropertyInvalidException.validateNonNull(this.getScalar(), "Scalar");
        PropertyInvalidException.validateNonNull(this.getParameter(), "Parameter");
    }

    /**
     * Defaults to a fresh parameter, so validation passes unless it is explicitly set to null.
     */
    private TimeBasedStateParameter m_parameter = new TimeBasedStateParameter();
    @Nonnull
    private ExtremumType m_extremumType = ExtremumType.getDefault();

    private static final class Evaluator extends SegmentPropagatorConstraintEvaluator {

        public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull ExtremeValueOfSegmentConstraint constraint, @Nonnull ParameterizedMotionEvaluator1<ITimeBasedState, Double> parameterizedEvaluator) {
            super(group, constraint);

            // This check still runs despite the Nonnull annotation, so a null from a caller fails
            // immediately.
            if (parameterizedEvaluator == null) {
                throw new ArgumentNullException("parameterizedEvaluator");
            }

            this.m_segment = constraint.getSegment();
            this.m_evaluator = parameterizedEvaluator;
            this.m_extremumType = constraint.getExtremumType();
        }

        private Evaluator(@Nonnull ExtremeValueOfSegmentConstraint.Evaluator evaluator, @Nonnull CopyContext context) {
            super(evaluator, context);
            this.m_evaluator = evaluator.m_evaluator;
            this.m_segment = evaluator.m_segment;
            this.m_extremumType = evaluator.m_extremumType;
            this.updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            // Both the wrapped evaluator and the segment are re-mapped for the copy before the
            // base class updates its own references.
            this.m_evaluator = context.updateReference(this.m_evaluator);
            this.m_segment = context.updateReference(this.m_segment);
            super.updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new ExtremeValueOfSegmentConstraint.Evaluator(this, context);
        }

        @Nonnull
        private ExtremumType m_extremumType = ExtremumType.getDefault();

        /**
         * The disposed flag makes disposal idempotent, so the wrapped evaluator is closed only
         * once.
         */
        protected void dispose(boolean disposing) {
            if (!this.m_isDisposed && disposing) {
                this.m_isDisposed = true;
                this.m_evaluator.close();
                return;
            }
        }
        private boolean m_isDisposed;

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection span) {
            return this.m_evaluator.getAvailabilityIntervals(span);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate currentDate) {
            return this.m_evaluator.isAvailable(currentDate);
        }

        @Override
        public boolean getIsThreadSafe() {
            // Thread safety follows the wrapped scalar evaluator, since this class holds no
            // mutable state of its own.
            return this.m_evaluator.getIsThreadSafe();
        }

        @Nonnull
        private ParameterizedMotionEvaluator1<ITimeBasedState, Double> m_evaluator;
        private SegmentDefinition m_segment;

                                @Override
                                public double evaluate(@Nonnull SegmentListResults results) {
                                    SegmentResults segmentResults = results.getResultsOfSegment(this.m_segment);
                                    // The result starts at the opposite extreme, so the first
                                    // sample always replaces it. For MAXIMUM the start is
                                    // -Double.MAX_VALUE, and a sample of 3.0 becomes the result.
                                    double result = this.m_extremumType == ExtremumType.MAXIMUM ? -Double.MAX_VALUE : Double.MAX_VALUE;

                                    // If the segment has no results, the starting sentinel is
                                    // returned: -Double.MAX_VALUE for MAXIMUM and Double.MAX_VALUE
                                    // for MINIMUM. An empty ephemeris gives the same result.
                                    if (segmentResults == null) {
                                        return result;
                                    }

                                    // Every computed state is sampled, so the extremum is taken
                                    // only at ephemeris points and not between them.
                                    for (ITimeBasedState state : segmentResults.getEntireComputedEphemeris()) {
                                        double value = this.m_evaluator.evaluate(state.getCurrentDate(), state);

                                        switch (this.m_extremumType) {
                                            case MINIMUM:
                                                // A NaN sample never passes this comparison, so NaN
                                                // values are skipped.
                                                if (value < result) {
                                                    result = value;
                                                }
                                                break;
                                            case MAXIMUM:
                                                if (value > result) {
                                                    result = value;
                                                }
                                                break;
                                            // Any extremum type other than MINIMUM or MAXIMUM is
                                            // rejected.
                                            default:
                                                throw new UnsupportedCaseException();
                                        }
                                    }

                                    return result;
                                }
    }

}
