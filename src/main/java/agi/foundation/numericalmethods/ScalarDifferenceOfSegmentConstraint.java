package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentException;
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
import javax.annotation.Nullable;

/** Uses a Scalar to constrain the difference between the scalar values at the end and beginning of a segment. */
public class ScalarDifferenceOfSegmentConstraint extends SegmentPropagatorConstraint {
    /**
     * Initializes a new instance of the class.
     */
	public ScalarDifferenceOfSegmentConstraint() {
		// Scalar and segment stay null until set; validateProperties rejects that when an
		// evaluator is requested. The parameter and difference mode have field defaults.
		ComponentLibrary.getSegmentPropagation().validateLicense();
	}

    /**
     * Initializes a new instance of the class.
     * @param scalar The scalar value.  Cannot be null.
     * @param segment The segment that is being constrained.  Cannot be null.
     * @param lowerBound The control's lower bound.
     * @param upperBound The control's upper bound.
     * @param constraintDifference An enumeration specifying the manner in which the final and initial
     * scalar values should be differenced.
     * @param scaling The scaling for this control. Cannot be null.
     */
	public ScalarDifferenceOfSegmentConstraint(Scalar scalar, SegmentDefinition segment, double lowerBound, double upperBound, @Nonnull ScalarConstraintDifference constraintDifference,
        @Nonnull SolverConstraintScaling scaling) {
		super(lowerBound, upperBound, scaling);
		ComponentLibrary.getSegmentPropagation().validateLicense();
		m_scalar = scalar;
		m_segment = segment;
		m_constraintDifference = constraintDifference;
	}

    /**
     * Initializes a new instance of the class.
     * @param segment The segment that is being constrained.  Cannot be null.
     * @param lowerBound The control's lower bound.
     * @param upperBound The control's upper bound.
     * @param constraintDifference An enumeration specifying the manner in which the final and initial
     * scalar values should be differenced.
     */
	public ScalarDifferenceOfSegmentConstraint(SegmentDefinition segment, double lowerBound, double upperBound, @Nonnull ScalarConstraintDifference constraintDifference) {
		super(lowerBound, upperBound);
		ComponentLibrary.getSegmentPropagation().validateLicense();
		m_segment = segment;
		m_constraintDifference = constraintDifference;
	}
	
    /**
     * Initializes a new instance of the class.
     * @param scalar The scalar value.  Cannot be null.
     * @param segment The segment that is being constrained.  Cannot be null.
     * @param lowerBound The control's lower bound.
     * @param upperBound The control's upper bound.
     * @param constraintDifference An enumeration specifying the manner in which the final and initial
     * scalar values should be differenced.
     */
    public ScalarDifferenceOfSegmentConstraint( Scalar scalar, SegmentDefinition segment,  double lowerBound,  double upperBound,  @Nonnull ScalarConstraintDifference constraintDifference)
    {
        // Chains to the constructor without scaling, so the base class picks its default scaling.
        this(segment, lowerBound, upperBound, constraintDifference);
        m_scalar = scalar;
    }

    /**
     * Initializes a new instance of the ScalarDifferenceOfSegmentConstraint class from an existing 
     * instance.
     * @param copyFrom The instance of which to make a copy.
     * @param context Defines the collection, root object and other contextual information used when copying the object.
     */
	protected ScalarDifferenceOfSegmentConstraint(@Nonnull ScalarDifferenceOfSegmentConstraint copyFrom, @Nonnull CopyContext context) {
		super(copyFrom, context);
		m_segment = context.updateReference(copyFrom.m_segment);
		m_scalar = context.updateReference(copyFrom.m_scalar);
		// The parameter is copied through the context although it has no setter, so a deep copy
		// still points at the copied parameter.
		m_parameter
			= context.updateReference(copyFrom.m_parameter);
		m_constraintDifference = copyFrom.m_constraintDifference;
	}

	@Override
	public Object clone(CopyContext context) {
		return new ScalarDifferenceOfSegmentConstraint(this, context);
	}

//region + Freezable Support +
    /** 
     * Provides the implementation for comparing two {@link SegmentPropagatorConstraint} instances.
     * @param otherSpc The {@link SegmentPropagatorConstraint} instance to compare to this instance.
     * @return Returns true if the specified object's definition is the same as this instance's definition; false otherwise.
     */
    protected boolean checkForSameDefinition(SegmentPropagatorConstraint otherSpc) {
        // A constraint of another type never matches; the trailing call adds the exact-class check
        // so subclasses are not equal to this class.
        ScalarDifferenceOfSegmentConstraint constraint
            = otherSpc instanceof ScalarDifferenceOfSegmentConstraint ? (ScalarDifferenceOfSegmentConstraint)otherSpc : null;
		return constraint != null
			&& areSameDefinition(m_scalar, constraint.m_scalar)
			&& areSameDefinition(m_segment, constraint.m_segment)
			&& areSameDefinition(m_parameter, constraint.m_parameter)
			&& areSameDefinition(m_constraintDifference, constraint.m_constraintDifference) && checkForSameDefinition(constraint);
    }

    /** 
     * Provides the implementation for comparing two {@link ScalarDifferenceOfSegmentConstraint} instances.
     * @param constraint The {@link ScalarDifferenceOfSegmentConstraint} instance to compare to this instance.
     * @return Returns true if the specified object's definition is the same as this instance's definition; false otherwise.
     */
    protected boolean checkForSameDefinition(@Nullable ScalarDifferenceOfSegmentConstraint constraint) {
        // Exact class comparison; a subclass must override this to compare its own state.
        return constraint != null
			&& constraint.getClass() == ScalarDifferenceOfSegmentConstraint.class;
    }

	/**
	 * Computes a hashcode value for this instance. This method is called by the GetDefinitionHashCode 
	 * method if this object is frozen or by the current hashcode delegate otherwise.
	 * @return A integer hashcode of this instance's current definition.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The leading constant tells this type's hash apart from other constraints; every field
		// compared for equality is hashed here too.
		return HashCode.combine(new int[]{576769556, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_scalar), DefinitionalObject.getDefinitionHashCode(m_segment), DefinitionalObject.getDefinitionHashCode(m_parameter), DefinitionalObject.getDefinitionHashCode(m_constraintDifference)});
	}

	@Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
	    super.enumerateDependencies(enumerator);
        
        enumerator.enumerate(m_scalar);
        enumerator.enumerate(m_segment);        
	}
//endregion

//region + Properties +
	/**
	 * Gets the Scalar whose value is constrained, relative to its value on a segment.
	 * @return A {@link Scalar} instance
	 */
	public final Scalar getScalar() {
		return m_scalar;
	}
	
	/**
	 * Sets the Scalar whose value is constrained, relative to its value on a segment.
	 * @param value A {@link Scalar} instance
	 */
	public final void setScalar(Scalar value) {
		throwIfFrozen();
		m_scalar = value;
	}

	/**
	 * Gets the segment that is being constrained
	 * @return A {@link SegmentDefinition} instance
	 */
	public final SegmentDefinition getSegment() {
		return m_segment;
	}
	
	/**
	 * Sets the segment that is being constrained
	 * @param value A {@link SegmentDefinition} instance
	 */
	public final void setSegment(SegmentDefinition value) {
		throwIfFrozen();
		m_segment = value;
	}
	
	/**
	 * Gets the manner in which the final and initial scalar values should be differenced.
	 * @return A {@link ScalarConstraintDifference} enumeration value
	 */
    @Nonnull
	public final ScalarConstraintDifference getConstraintDifference() {
		return m_constraintDifference;
	}
	
	/**
	 * Sets the manner in which the final and initial scalar values should be differenced.
	 * @param value A {@link ScalarConstraintDifference} enumeration value
	 */
	public final void setConstraintDifference(@Nonnull ScalarConstraintDifference value) {
		throwIfFrozen();
		m_constraintDifference = value;
	}
	
	
    /**
	 * Gets the value by which to offset the initial and final states on which the scalar is evaluated.  Common parameters include a generic position, velocity, or
     * acceleration state.
	 * @return A {@link TimeBasedStateParameter} instance
	 */
    @Nonnull
	public final TimeBasedStateParameter getParameter() {
		return m_parameter;
	}

    /**
     * Only the getter exists, so every instance uses a default TimeBasedStateParameter unless it
     * was copied from another instance.
     */
    @Nonnull
	private TimeBasedStateParameter m_parameter = new TimeBasedStateParameter();
	private Scalar m_scalar;
	private SegmentDefinition m_segment;
	
    @Nonnull
	private ScalarConstraintDifference m_constraintDifference = ScalarConstraintDifference.getDefault();
//endregion

//region + Evaluator Creation +
	
	/**
	 * Constructs an evaluator for this object.
	 * @param group A {@link EvaluatorGroup} that controls evaluator management. Cannot be null.
	 * @return An evaluator for this object.
	 */
	@Override 
	public SegmentPropagatorConstraintEvaluator getEvaluator(EvaluatorGroup group) {
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}

		// Validation comes before the group callback so missing properties fail here; the
		// parameter is not checked because it can never be null.
		validateProperties();

		return group.createEvaluator(new EvaluatorGroup.Callback0<SegmentPropagatorConstraintEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
			@Override
			public SegmentPropagatorConstraintEvaluator invoke(EvaluatorGroup group) {
				return ScalarDifferenceOfSegmentConstraint.this.createEvaluator(group);
			}
		});
	}

    @Nonnull
	private SegmentPropagatorConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {				 
		ParameterizedMotionEvaluator1<ITimeBasedState, Double> evaluator =
			group.<ITimeBasedState, Double>parameterize(getScalar().getEvaluator(group), getParameter(), ParameterAction.ALLOW_SURPLUS_PARAMETERS);
		return new Evaluator(group, this, evaluator);
	}
	
	@Override
	protected void validateProperties() {
		super.validateProperties();
		
		PropertyInvalidException.validateNonNull(getSegment(), "Segment");
		PropertyInvalidException.validateNonNull(getScalar(), "Scalar");
	}

//endregion

	/**
     * Implements a {@link SegmentPropagatorConstraintEvaluator} that can solve for control values for 
     * constraints on the difference between a segment's initial and final scalar values.
     */
	private static final class Evaluator extends SegmentPropagatorConstraintEvaluator {
        /**
         * Initializes a new instance of the class.
         * @param evaluatorGroup An {@link EvaluatorGroup} that controls evaluator management. Cannot be null.
         * @param definition A {@link ScalarDifferenceOfSegmentConstraint} that defines this evaluator.
         * @param parameterizedEvaluator An {@link agi.foundation.infrastructure.ParameterizedMotionEvaluator1} instance
         * that computes the scalar value, possible at an offset specified by the definition's parameter.
         */
        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull ScalarDifferenceOfSegmentConstraint definition,
              @Nonnull ParameterizedMotionEvaluator1<ITimeBasedState, Double> parameterizedEvaluator) {
            super(evaluatorGroup, definition);
            if (parameterizedEvaluator == null) {
                throw new ArgumentNullException("parameterizedEvaluator");
            }
            // Segment and mode are read once, so later changes to the definition do not reach an
            // evaluator that already exists.
            m_segment = definition.getSegment();
            m_evaluator = parameterizedEvaluator;
            m_constraintDifference = definition.getConstraintDifference();
        }

		/**
		 * Initializes a new instance of the class.
		 * @param copyFrom The instance of which to make a copy.
		 * @param context Defines the collection, root object and other contextual information used when copying the object.
		 */
		private Evaluator(@Nonnull Evaluator copyFrom, @Nonnull CopyContext context) {
			super(copyFrom, context);
			m_evaluator = copyFrom.m_evaluator;
			m_segment = copyFrom.m_segment;
			m_constraintDifference = copyFrom.m_constraintDifference;
			
			updateEvaluatorReferences(context);
		}
	
		@Override
		public void updateEvaluatorReferences(CopyContext context) {
			m_evaluator = context.updateReference(m_evaluator);
			m_segment = context.updateReference(m_segment);

			super.updateEvaluatorReferences(context);
		}

		@Override
		public Object clone(CopyContext context) {
			return new Evaluator(this, context);
		}
		
        @Nonnull
		private ScalarConstraintDifference m_constraintDifference = ScalarConstraintDifference.getDefault();
		
		/**
		 * Disposes of this object's resources.
		 * @param disposing true to release both managed and unmanaged resources; false to release only unmanaged
		 * resources.
		 */
		@Override
		protected void dispose(boolean disposing) {
			// The flag makes a second dispose a no-op so the wrapped evaluator is closed once.
			if (!m_isDisposed && disposing) {
				m_isDisposed = true;
				m_evaluator.close();
			}
		}
		
		private boolean m_isDisposed;
        @Nonnull
		private ParameterizedMotionEvaluator1<ITimeBasedState, Double> m_evaluator;
		private SegmentDefinition m_segment;

        /**
         * @see ParameterizedMotionEvaluator1#getAvailabilityIntervals(TimeIntervalCollection)
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection windows) {
            return m_evaluator.getAvailabilityIntervals(windows);
        }

        /**
         * @see ParameterizedMotionEvaluator1#isAvailable(JulianDate)
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_evaluator.isAvailable(date);
        }

        /**
         * @see ParameterizedMotionEvaluator1#getIsThreadSafe()
         */
        @Override
        public boolean getIsThreadSafe() {
            return m_evaluator.getIsThreadSafe();
        }

		/**
		 * Evaluates the variable that this object represents in the numerical method.
		 * @param segmentListResults A list of the current segment propagation results.
		 * @return Returns the current value of the control variable.
		 */
		@Override
		public double evaluate(@Nonnull SegmentListResults segmentListResults) {
            final SegmentResults results = segmentListResults.getResultsOfSegment(m_segment);
            // A segment that was not part of this propagation has no results, which is reported as
            // an argument error.
            if (results == null) {
                throw new ArgumentException(Localization.segmentResultsNotFound(m_segment.getName()));
            }

            final ITimeBasedState finalState = results.getFinalPropagatedState();
			final ITimeBasedState initialState = results.getFirstPropagatedState();

            // Each state is evaluated at its own date. Example: final 7.5 and initial 10 give
            // -2.5, 2.5 or 2.5 for the three modes in order.
            final double f = m_evaluator.evaluate(finalState.getCurrentDate(), finalState);
			final double i = m_evaluator.evaluate(initialState.getCurrentDate(), initialState);

			// Anything other than the two signed modes falls through to the absolute value, so
			// only ABSOLUTE_VALUE reaches the last branch today.
			if(m_constraintDifference == ScalarConstraintDifference.FINAL_MINUS_INITIAL)
				return f - i;
			else if(m_constraintDifference == ScalarConstraintDifference.INITIAL_MINUS_FINAL)
				return i - f;
			else
				return Math.abs(f - i);				
		}		
	}
}
