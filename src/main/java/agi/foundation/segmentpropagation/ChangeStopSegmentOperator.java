package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Representation of a {@link TargetedSegmentListOperator} that changes the stop status of a specified {@link StopSegment}.
 * <p>
 * This operator can be used inside a {@link ConditionOperator} to further constrain the vehicle's path beyond what is specified in the original {@link StopSegment}.
 */
public class ChangeStopSegmentOperator extends TargetedSegmentListOperator
{
	/**
	 * Initializes a new instance of the {@link ChangeStopSegmentOperator} class.
	 */
	public ChangeStopSegmentOperator()
	{
		
	}
	
	/**
	 * Initializes a new instance of the {@link ChangeStopSegmentOperator} class.
	 * @param	stopSegment	The segment that is affected by this operator.
	 * @param	stopEnabled	Whether the segment specified by stopSegment should be enabled.
	 */
	public ChangeStopSegmentOperator(StopSegment stopSegment, boolean stopEnabled)
	{
		// The setters are used rather than the fields so that construction goes through the same
		// frozen check as later changes.
		setStopSegment(stopSegment);
		setStopEnabled(stopEnabled);
	}
	
	/**
	 * Initializes a new instance of the {@link ChangeStopSegmentOperator} class.
	 */
	protected ChangeStopSegmentOperator(@Nonnull ChangeStopSegmentOperator existing, @Nonnull CopyContext context)
	{
		super(existing, context);
		// The segment reference is remapped through the copy context, so a copied operator points
		// at the copied segment when that segment is part of the same copy.
		m_segment = context.<StopSegment> updateReference(existing.m_segment);
		m_stopEnabled = existing.m_stopEnabled;
	}
	
	@Override
	public Object clone(CopyContext context)
	{
		return new ChangeStopSegmentOperator(this, context);
	}
	
	@Override
	protected boolean checkForSameDefinition(TargetedSegmentListOperator other)
	{
		ChangeStopSegmentOperator otherOperator = other instanceof ChangeStopSegmentOperator ? (ChangeStopSegmentOperator)other : null;
		// Both the segment and the enabled flag must match, and the typed overload then requires
		// the other object to be exactly this class, so subclasses never compare equal to this
		// one.
		return otherOperator != null &&
			areSameDefinition(m_segment, otherOperator.m_segment) &&
	        areSameDefinition(m_stopEnabled, otherOperator.m_stopEnabled) &&
	        checkForSameDefinition(otherOperator);
	}

	/**
	 * Used to determine if a particular object has the same definition as another object of the same type.
	 */
	protected boolean checkForSameDefinition(ChangeStopSegmentOperator other)
	{
		return (other != null) && other.getClass() == ChangeStopSegmentOperator.class;
	}
	
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The hash combines the base hash with the segment and the flag, matching the fields
		// compared in checkForSameDefinition so equal definitions hash equally.
		return HashCode.combine(463897237, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_segment), getDefinitionHashCode(m_stopEnabled));
	}
	
	@Override
	public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
	{
		super.enumerateDependencies(dependencyEnumerator);
		// Only the segment is enumerated because the flag is a plain value with no dependencies of
		// its own.
		dependencyEnumerator.enumerate(m_segment);
	}
	
	/**
	 * Gets the segment that is affected by this operator.
	 */
	public final StopSegment getStopSegment()
	{
		return m_segment;
	}
	
	/**
	 * Sets the segment that is affected by this operator.
	 */
	public final void setStopSegment(StopSegment value)
	{
		throwIfFrozen();
		m_segment = value;
	}
	private StopSegment m_segment;

	/**
	 * Gets whether the segment specified by {@link #getStopSegment()} should be enabled.
	 */
	public final boolean getStopEnabled()
	{
		return m_stopEnabled;
	}
	
	/**
	 * Sets whether the segment specified by {@link #getStopSegment()} should be enabled.
	 */
	public final void setStopEnabled(boolean value)
	{
		throwIfFrozen();
		m_stopEnabled = value;
	}
	private boolean m_stopEnabled;

	@Override
	public TargetedSegmentListOperatorEvaluator getOperatorEvaluator(EvaluatorGroup group)
	{
		if (group == null)
			throw new ArgumentNullException("group");
		// Validation happens here rather than in the setter, so a null segment is allowed while
		// configuring and only rejected when an evaluator is requested.
		PropertyInvalidException.validateNonNull(getStopSegment(), "StopSegment");

		return new Evaluator(group, this);
	}

	private static final class Evaluator extends TargetedSegmentListOperatorEvaluator
	{
		/**
		 * Initializes a new instance of the {@link Evaluator} class.
		 */
		public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull ChangeStopSegmentOperator operator)
		{
			super(group, operator);
			// The flag and segment are captured at evaluator creation, so later changes to the
			// operator do not affect an existing evaluator.
			m_newOption = operator.getStopEnabled();
			m_stopSegment = operator.getStopSegment();
		}

		private Evaluator(@Nonnull Evaluator existing, @Nonnull CopyContext context)
		{
			super(existing, context);
			m_newOption = existing.m_newOption;
			m_stopSegment = existing.m_stopSegment;
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		private boolean m_newOption;
		private SegmentDefinition m_stopSegment;

		@Override
		protected void dispose(boolean disposing)
		{

		}

		@Override
		public boolean getIsThreadSafe()
		{
			// Evaluation mutates the shared segment configuration, so this evaluator reports
			// itself as not thread safe.
			return false;
		}

		@Override
		public TargetedSegmentListOperatorResults evaluate(TargetedSegmentListResults baseResults, TargetedSegmentListConfiguration segmentsConfiguration, ITrackCalculationProgress progress)
		{
			// since this segment we are changing is a stop, its guaranteed to have a stopSegment configuration
			StopSegmentConfiguration stopSegmentConfiguration = (StopSegmentConfiguration)segmentsConfiguration.getSegmentsConfiguration(m_stopSegment);
			// The cast assumes the configuration for this segment is a StopSegmentConfiguration;
			// any other configuration type throws ClassCastException.
			stopSegmentConfiguration.setStopEnabled(m_newOption);
			// The same configuration object that was modified is returned, so the change is
			// visible to whatever runs next.
			return new TargetedSegmentListOperatorResults(getIdentifier(), true, segmentsConfiguration);
		}
	}
}
