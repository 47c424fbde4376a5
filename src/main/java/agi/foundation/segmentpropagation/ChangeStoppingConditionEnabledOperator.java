package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.stoppingconditions.StoppingCondition;
import agi.foundation.stoppingconditions.StoppingConditionEnabled;
import agi.foundation.stoppingconditions.StoppingConditionEvaluator;

import javax.annotation.Nonnull;

/**
 * Representation of a {@link TargetedSegmentListOperator} that changes the enabled status of a specified {@link StoppingCondition}.
 * <p>
 * For example, consider the situation where the path must turn off its engines when the requirements of a given condition are met, but where enabling that condition would
 * prevent a later condition from being satisfied.  By disabling the first condition, the path extension will be able to complete, at which point an operator can
 * re-enable the first condition.
 */
public class ChangeStoppingConditionEnabledOperator extends TargetedSegmentListOperator
{
	/**
	 * Initializes a new instance of the {@link ChangeStoppingConditionEnabledOperator} class.
	 */
	public ChangeStoppingConditionEnabledOperator()
	{
		
	}
	
    /**
     * Initializes a new instance of the {@link ChangeStoppingConditionEnabledOperator} class.
     * @param	condition	The stopping condition whose status should be changed.
     * @param	option	The new status of {@code condition}.
     */
	public ChangeStoppingConditionEnabledOperator(StoppingCondition condition, @Nonnull ChangeStoppingConditionOption option)
	{
        // Setters are used so construction passes the frozen check like any later change.
        setCondition(condition);
        setOption(option);
	}
	
	/**
	 * Initializes a new instance of the {@link ChangeStoppingConditionEnabledOperator} class.
	 */
	protected ChangeStoppingConditionEnabledOperator(@Nonnull ChangeStoppingConditionEnabledOperator existing, @Nonnull CopyContext context)
	{
		super(existing, context);
		// The condition is remapped through the copy context so a copied operator refers to the
		// copied condition when it is part of the same copy.
		m_condition = context.<StoppingCondition> updateReference(existing.m_condition);
		m_option = existing.m_option;
	}
	
	@Override
	public Object clone(CopyContext context)
	{
		return new ChangeStoppingConditionEnabledOperator(this, context);
	}
	
	@Override
	protected boolean checkForSameDefinition(TargetedSegmentListOperator other)
	{
		ChangeStoppingConditionEnabledOperator otherOperator = other instanceof ChangeStoppingConditionEnabledOperator ? (ChangeStoppingConditionEnabledOperator)other : null;
		// Condition and option must both match, and the typed overload then requires the exact
		// class, so subclasses never compare equal.
		return otherOperator != null &&
			areSameDefinition(m_condition, otherOperator.m_condition) &&
		    areSameDefinition(m_option, otherOperator.m_option) &&
		    checkForSameDefinition(otherOperator);
	}
	
	/**
	 * Used to determine if a particular object has the same definition as another object of the same type.
	 */
	protected boolean checkForSameDefinition(ChangeStoppingConditionEnabledOperator other)
	{
		return other != null && other.getClass() == ChangeStoppingConditionEnabledOperator.class;
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(2934757, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_condition), DefinitionalObject.getDefinitionHashCode(m_option));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
	{
		// The condition is enumerated before the base dependencies, the reverse of the order used
		// by the other operators here.
		dependencyEnumerator.enumerateAnyObject(m_condition);
		super.enumerateDependencies(dependencyEnumerator);
	}

	/**
	 * Gets or sets the stopping condition whose status is to be changed.
	 */
	public final StoppingCondition getCondition()
	{
		return m_condition;
	}
	
	/**
	 * Gets or sets the stopping condition whose status is to be changed.
	 */
	public final void setCondition(StoppingCondition value)
    {
		throwIfFrozen();
		m_condition = value;
    }
	private StoppingCondition m_condition;

	/**
	 * Gets or sets the new status of the {@link #getCondition()}.
	 */
	@Nonnull
	public final ChangeStoppingConditionOption getOption()
	{
		return m_option;
	}
	
	/**
	 * Gets or sets the new status of the {@link #getCondition()}.
	 */
	public final void setOption(@Nonnull ChangeStoppingConditionOption value)
    {
		throwIfFrozen();
		m_option = value;
    }
	
	@Nonnull
	private ChangeStoppingConditionOption m_option = ChangeStoppingConditionOption.TOGGLE;

	@Override
	public TargetedSegmentListOperatorEvaluator getOperatorEvaluator(@Nonnull EvaluatorGroup group)
	{
		if (group == null)
			throw new ArgumentNullException("group");
		// A null condition is accepted by the setter and only rejected here, when an evaluator is
		// built from it.
		PropertyInvalidException.validateNonNull(getCondition(), "Condition");

		// The condition evaluator is created from the same group so it shares that group's
		// evaluator copies.
		StoppingConditionEvaluator conditionEvaluator = getCondition().getEvaluator(group);
		return new Operator(group, this, conditionEvaluator);
	}

	private static final class Operator extends TargetedSegmentListOperatorEvaluator
	{
		/**
		 * Initializes a new instance of the {@link Operator} class.
		 */
		public Operator(@Nonnull EvaluatorGroup group, @Nonnull ChangeStoppingConditionEnabledOperator operator, @Nonnull StoppingConditionEvaluator conditionEvaluator)
		{
			super(group, operator);
			if (conditionEvaluator == null)
				throw new ArgumentNullException("conditionEvaluator");
			m_condition = operator.getCondition();
			m_newOption = operator.getOption();
			m_conditionEvaluator = conditionEvaluator;
		}

		private Operator(@Nonnull Operator existing, @Nonnull CopyContext context)
		{
			super(existing, context);
			m_condition = existing.m_condition;
			m_newOption = existing.m_newOption;
			m_conditionEvaluator = existing.m_conditionEvaluator;
			// The copied condition evaluator is remapped after all fields are set, so a copy
			// refers to the copied evaluator rather than the original.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			super.updateEvaluatorReferences(context);
			m_conditionEvaluator = context.<StoppingConditionEvaluator> updateReference(m_conditionEvaluator);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new Operator(this, context);
		}

		private StoppingCondition m_condition;

		@Nonnull
		private ChangeStoppingConditionOption m_newOption = ChangeStoppingConditionOption.getDefault();

		@Nonnull
		private StoppingConditionEvaluator m_conditionEvaluator;

		private boolean m_isDisposed;

		@Override
		protected void dispose(boolean disposing)
		{
			// Closing twice or closing from a finalizer path does nothing; the condition evaluator
			// is closed only once, on an explicit dispose.
			if (m_isDisposed || !disposing)
				return;
			m_isDisposed = true;

			m_conditionEvaluator.close();
		}

		@Override
		public boolean getIsThreadSafe()
		{
			// Thread safety follows the wrapped condition evaluator because evaluation only
			// changes that evaluator's enabled state.
			return m_conditionEvaluator.getIsThreadSafe();
		}

		@Nonnull
		@Override
		public TargetedSegmentListOperatorResults evaluate(TargetedSegmentListResults baseResults, @Nonnull TargetedSegmentListConfiguration segmentsConfiguration, ITrackCalculationProgress progress)
		{
			switch (m_newOption)
			{
				case SET_TO_DISABLED:
					m_conditionEvaluator.setEnabled(StoppingConditionEnabled.DISABLED);
					break;
				case SET_TO_ENABLED:
					m_conditionEvaluator.setEnabled(StoppingConditionEnabled.ENABLED);
					break;
				case SET_TO_DISABLE_BUT_STILL_FIND_EVENTS:
					m_conditionEvaluator.setEnabled(StoppingConditionEnabled.DISABLED_BUT_STILL_FIND_EVENTS);
					break;
				case TOGGLE:
					// TOGGLE reads the enabled state from the condition definition, not from the
					// evaluator, so repeated toggles within one evaluator each start from the
					// definition's state rather than alternating.
					if (m_condition.getEnabled() == StoppingConditionEnabled.ENABLED)
					{
						m_conditionEvaluator.setEnabled(StoppingConditionEnabled.DISABLED);
					}
					else
					{
						// Either disabled but still finding events, or just disabled
						m_conditionEvaluator.setEnabled(StoppingConditionEnabled.ENABLED);
					}
					break;
				default:
					// Reached only if a new option value is added without a matching case here.
					throw new UnsupportedCaseException();
			}
			return new TargetedSegmentListOperatorResults(getIdentifier(), true, segmentsConfiguration);
		}
	}
}
