package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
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

/**
 * A constraint applied to a scalar value at the end of a segment
 */
public class ScalarAtEndOfSegmentConstraint extends SegmentPropagatorConstraint
{
	/**
	 * The scalar and segment have no default, so the no-argument constructor leaves them null
	 * until set; validateProperties rejects that before an evaluator is built.
	 */
	private Scalar m_scalar;
	private SegmentDefinition m_segment;

	/**
	 * Initializes a new instance of the class.
	 */
	public ScalarAtEndOfSegmentConstraint() 
	{
		ComponentLibrary.getSegmentPropagation().validateLicense();
		// Overrides the field default so an instance built this way constrains the final state,
		// the same as the segment-only constructor.
		m_end = EndsOfSegment.FINAL;
		// A fresh parameter keeps getParameter non-null for the parameterize call in
		// createEvaluator.
		m_parameter = new TimeBasedStateParameter();
	}

	/**
	 * Initializes a new instance of the class.
	 * @param scalar The scalar value.  Cannot be null.
	 * @param segment The segment that is being constrained.  Cannot be null.
	 * @param lowerBound The control's lower bound.
	 * @param upperBound The control's upper bound.
	 * @param parameter The parameter of the state to pass to the scalar.
	 * @param end An enumeration specifying whether the constraint occurs at the beginning or end of the segment.
	 * @param scaling The scaling of this control. Cannot be null.
	 */
	public ScalarAtEndOfSegmentConstraint(Scalar scalar, SegmentDefinition segment, double lowerBound, double upperBound, TimeBasedStateParameter parameter, 
		@Nonnull EndsOfSegment end, @Nonnull SolverConstraintScaling scaling)
	{
		super(lowerBound, upperBound, scaling);
		ComponentLibrary.getSegmentPropagation().validateLicense();
		// Arguments are stored without null checks; a null scalar, segment or parameter only
		// surfaces when getEvaluator calls validateProperties.
		m_scalar = scalar;
		m_segment = segment;
		m_end = end;
		m_parameter = parameter;
	}

	/**
	 * Initializes a new instance of the class.
	 * @param segment The segment that is being constrained.  Cannot be null.
	 * @param lowerBound The control's lower bound.
	 * @param upperBound The control's upper bound.
	 */
	public ScalarAtEndOfSegmentConstraint(SegmentDefinition segment, double lowerBound, double upperBound)
	{
		super(lowerBound, upperBound);
		ComponentLibrary.getSegmentPropagation().validateLicense();
		m_segment = segment;
		m_end = EndsOfSegment.FINAL;
		m_parameter = new TimeBasedStateParameter();
	}

	/**
	 * Initializes a new instance of the class.
	 * @param scalar The scalar value.  Cannot be null.
	 * @param segment The segment that is being constrained.  Cannot be null.
	 * @param lowerBound The control's lower bound.
	 * @param upperBound The control's upper bound.
	 * @param parameter The parameter of the state to pass to the scalar.
	 * @param end An enumeration specifying whether the constraint occurs at the beginning or end of the segment.
	 */
	public ScalarAtEndOfSegmentConstraint(Scalar scalar, SegmentDefinition segment, double lowerBound, double upperBound, TimeBasedStateParameter parameter, 
		@Nonnull EndsOfSegment end)
	{
		super(lowerBound, upperBound);
		ComponentLibrary.getSegmentPropagation().validateLicense();
		m_scalar = scalar;
		m_segment = segment;
		m_end = end;
		m_parameter = parameter;
	}

	/**
	 * Initializes a new instance of the ScalarAtEndOfSegmentConstraint class from an existing 
	 * instance.
	 * @param copyFrom The instance of which to make a copy.
	 * @param context Defines the collection, root object and other contextual information used when copying the object.
	 */
	protected ScalarAtEndOfSegmentConstraint(@Nonnull ScalarAtEndOfSegmentConstraint copyFrom, @Nonnull CopyContext context) {
		super(copyFrom, context);
		// Segment, scalar and parameter go through the copy context so a deep copy points at the
		// copied objects rather than the originals; the end value is an enum and is shared as is.
		m_segment = context.updateReference(copyFrom.m_segment);
		m_scalar = context.updateReference(copyFrom.m_scalar);
		m_parameter
			= context.updateReference(copyFrom.m_parameter);
		m_end = copyFrom.m_end;
	}

	@Override
	public Object clone(CopyContext context) {
		return new ScalarAtEndOfSegmentConstraint(this, context);
	}

//region + Freezable Support +

	/** 
	 * Provides the implementation for comparing two {@link SegmentPropagatorConstraint} instances.
	 * @param otherSpc The {@link SegmentPropagatorConstraint} instance to compare to this instance.
	 * @return Returns true if the specified object's definition is the same as this instance's definition; false otherwise.
	 */
	@Override
	protected final boolean checkForSameDefinition(SegmentPropagatorConstraint otherSpc) {	
		// A constraint of another type never matches; the final call adds the exact-class check so
		// a subclass is not taken as equal to this class.
		ScalarAtEndOfSegmentConstraint constraint = otherSpc instanceof ScalarAtEndOfSegmentConstraint ? (ScalarAtEndOfSegmentConstraint)otherSpc : null;
		return constraint != null
			&& areSameDefinition(m_scalar, constraint.m_scalar)
			&& areSameDefinition(m_segment, constraint.m_segment)
			&& areSameDefinition(m_parameter, constraint.m_parameter)
			&& areSameDefinition(m_end, constraint.m_end) && checkForSameDefinition(constraint);
	}

	/** 
	 * Provides the implementation for comparing two {@link ScalarAtEndOfSegmentConstraint} instances.
	 * @param constraint The {@link ScalarAtEndOfSegmentConstraint} instance to compare to this instance.
	 * @return Returns true if the specified object's definition is the same as this instance's definition; false otherwise.
	 */
	protected boolean checkForSameDefinition(ScalarAtEndOfSegmentConstraint constraint) {
		// Exact class comparison, not instanceof, so a subclass must override this to compare its
		// own state.
		return constraint != null
			&& constraint.getClass() == ScalarAtEndOfSegmentConstraint.class;
	}

	/**
	 * Computes a hashcode value for this instance. This method is called by the GetDefinitionHashCode 
	 * method if this object is frozen or by the current hashcode delegate otherwise.
	 * @return A integer hashcode of this instance's current definition.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		// The leading constant tells this type's hash apart from other constraints with the same
		// fields; every field compared in checkForSameDefinition is also hashed here.
		return HashCode.combine(new int[]{576739554, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_scalar), DefinitionalObject.getDefinitionHashCode(m_segment), DefinitionalObject.getDefinitionHashCode(m_parameter), DefinitionalObject.getDefinitionHashCode(m_end)});
	}
	
	@Override public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);

		// The parameter and end are not enumerated, so only the scalar and segment are reported as
		// dependencies.
		enumerator.enumerate(m_scalar);
		enumerator.enumerate(m_segment);		
	}

//endregion

//region + Properties +
	/**
	 * Gets the Scalar whose value is constrained.
	 * @return A {@link Scalar} instance
	 */
	public final Scalar getScalar() {
		return m_scalar;
	}
	
	/**
	 * Sets the Scalar whose value is constrained.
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
	 * Gets the value by which to offset the state on which the scalar is evaluated.  Common parameters include a generic position, velocity, or
     * acceleration state.
	 * @return A {@link TimeBasedStateParameter} instance
	 */
	public final TimeBasedStateParameter getParameter() {
		return m_parameter;
	}
	
	/**
	 * Sets the value by which to offset the state on which the scalar is evaluated.  Common parameters include a generic position, velocity, or
     * acceleration state.
	 * @param value A {@link TimeBasedStateParameter} instance
	 */
	public final void setParameter(TimeBasedStateParameter value) {
		throwIfFrozen();
		m_parameter = value;
	}
	
	
    /**
     * Declared non-null, but the setter and the full constructors accept null; validateProperties
     * catches that when an evaluator is requested.
     */
    @Nonnull
	private TimeBasedStateParameter m_parameter;

	/**
	 * Gets the end of the segment where the constraint is defined.
	 * @return A {@link EndsOfSegment} enumeration value
	 */
    @Nonnull
	public final EndsOfSegment getEndOfSegment() {
		return m_end;
	}
	
	/**
	 * Sets the end of the segment where the constraint is defined.
	 * @param value A {@link EndsOfSegment} enumeration value
	 */
	public final void setEndOfSegment(@Nonnull EndsOfSegment value) {
		throwIfFrozen();
		m_end = value;
	}	
		

    @Nonnull
	private EndsOfSegment m_end = EndsOfSegment.getDefault();

//endregion

//region + Evaluator Creation +

	/**
	 * Constructs an evaluator for this object.
	 * @param group A {@link EvaluatorGroup} that controls evaluator management. Cannot be null.
	 * @return An evaluator for this object.
	 */
	@Override 
	public SegmentPropagatorConstraintEvaluator getEvaluator(EvaluatorGroup group) {
		if (group == null) {
			throw new ArgumentNullException("group");
		}
		
		// Validation runs before the group callback so a missing segment, scalar or parameter
		// fails here rather than inside evaluator creation.
		validateProperties();

		// The group may reuse an evaluator already created for an equal definition instead of
		// calling createEvaluator again.
		return group.createEvaluator(new EvaluatorGroup.Callback0<SegmentPropagatorConstraintEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
			@Override
			public SegmentPropagatorConstraintEvaluator invoke(EvaluatorGroup group) {
				return ScalarAtEndOfSegmentConstraint.this.createEvaluator(group);
			}
		});
	}

    @Nonnull
	private SegmentPropagatorConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {				
		ParameterizedMotionEvaluator1<ITimeBasedState, Double> evaluator
			= group.<ITimeBasedState, Double>parameterize(getScalar().getEvaluator(group), getParameter(), ParameterAction.ALLOW_SURPLUS_PARAMETERS);
		return new Evaluator(group, this, evaluator);
	}
	
	@Override
	protected void validateProperties() {
		super.validateProperties();
		
		PropertyInvalidException.validateNonNull(getSegment(), "Segment");
		PropertyInvalidException.validateNonNull(getScalar(), "Scalar");
		PropertyInvalidException.validateNonNull(getParameter(), "Parameter");
	}

//endregion

	/**
	 * Implements a {@link SegmentPropagatorConstraintEvaluator} that can solve for control values for 
	 * arbitrary constraints on a segment propagation.
	 */
	private static final class Evaluator extends SegmentPropagatorConstraintEvaluator
	{
		public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull ScalarAtEndOfSegmentConstraint definition,
            @Nonnull ParameterizedMotionEvaluator1<ITimeBasedState, Double> parameterizedEvaluator) {
			super(group, definition);
			if (parameterizedEvaluator == null)
				throw new ArgumentNullException("parameterizedEvaluator");
			// Segment and end are read once here, so later changes to the definition do not reach
			// an evaluator that already exists.
			m_segment = definition.getSegment();
			m_evaluator = parameterizedEvaluator;
			m_end = definition.getEndOfSegment();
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
			m_end = copyFrom.m_end;
			
			// Shared references are copied first and then remapped through the context, the same
			// path a later reference update takes.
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
		private EndsOfSegment m_end = EndsOfSegment.getDefault();
		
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
			// Results are looked up by the segment definition; if that segment was not part of the
			// propagation there are no results and the evaluation throws.
			SegmentResults results = segmentListResults.getResultsOfSegment(m_segment);
			if (results == null)
			{
				throw new ArgumentException(Localization.segmentResultsNotFound(m_segment.getName()));
			}

			ITimeBasedState state;
						
			// Only FINAL and INITIAL are handled; any other enum value added later throws rather
			// than picking a state.
			switch (m_end)
			{
				case FINAL:
					state = results.getFinalPropagatedState();
					break;

				case INITIAL:
					state = results.getFirstPropagatedState();
					break;

				default:
					throw new UnsupportedCaseException();
	        }

			// The scalar is evaluated at the chosen state's own date, with that state supplied as
			// the parameter value.
			return m_evaluator.evaluate(state.getCurrentDate(), state);
		}
		
	}
}
