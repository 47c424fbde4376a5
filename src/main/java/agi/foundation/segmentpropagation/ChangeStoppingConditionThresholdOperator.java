package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedValueDefinition;
import agi.foundation.infrastructure.ParameterizedValueEvaluator1;
import agi.foundation.infrastructure.ValueDefinition;
import agi.foundation.infrastructure.ValueEvaluator;
import agi.foundation.infrastructure.ValueParameter;

import javax.annotation.Nonnull;

/**
 * Representation of a {@link TargetedSegmentListOperator} that modifies a stopping condition threshold based on the current path state.
 * <p>
 * This operator modifies the threshold for a stopping condition, allowing it to automatically stop when a given condition is satisfied, such as fuel levels getting low.
 * A callback is used to determine the new threshold.
 * @param <T>	The type of the {@link #getThreshold()}.
 */
public class ChangeStoppingConditionThresholdOperator<T> extends TargetedSegmentListOperator
{
	/**
	 * Initializes a new instance of the {@link ChangeStoppingConditionThresholdOperator} class.
	 */
	@SuppressWarnings("unchecked")
	public ChangeStoppingConditionThresholdOperator()
	{
		// This constructor builds the threshold definition without a parameter, so one must be
		// supplied through setThresholdParameter before the threshold can be parameterized.
		m_threshold = new ParameterizedValueDefinition<T> ();
	}

	/**
	 * Initializes a new instance of the {@link ChangeStoppingConditionThresholdOperator} class.
	 * @param	thresholdCallback	The method to determine the new threshold value.
	 * @param	initialValue	The initial value of the {@link #getInitialValue()} property, to be used when the operator first fires.
	 */
	public ChangeStoppingConditionThresholdOperator(ComputeNewThresholdCallback<T> thresholdCallback, T initialValue)
	{
		// A fresh parameter is created per operator, so two operators built this way do not share
		// their threshold parameter.
		m_threshold = new ParameterizedValueDefinition<T> (new ValueParameter<T> ());
		m_thresholdCallback = thresholdCallback;
		m_initialValue = initialValue;
	}

	/**
	 * Initializes a new instance of the {@link ChangeStoppingConditionThresholdOperator} class.
	 */
	protected ChangeStoppingConditionThresholdOperator(@Nonnull ChangeStoppingConditionThresholdOperator<T> existing, @Nonnull CopyContext context)
	{
		super(existing, context);
		m_thresholdCallback = context.<ComputeNewThresholdCallback<T>> updateReference(existing.m_thresholdCallback);
		// The threshold definition is remapped through the copy context so a copied operator keeps
		// its own copied definition and parameter.
		m_threshold = context.<ParameterizedValueDefinition<T>> updateReference(existing.m_threshold);
		m_initialValue = existing.m_initialValue;
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ChangeStoppingConditionThresholdOperator<T>(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(TargetedSegmentListOperator other)
	{
		ChangeStoppingConditionThresholdOperator<T> otherOperator = other instanceof ChangeStoppingConditionThresholdOperator ? (ChangeStoppingConditionThresholdOperator<T>)other : null;
		// Threshold, callback and initial value must all match, and the typed overload then
		// requires the exact class.
		return otherOperator != null &&
			areSameDefinition(m_threshold, otherOperator.m_threshold) &&
			areSameDefinition(m_thresholdCallback, otherOperator.m_thresholdCallback) &&
			areSameDefinition(m_initialValue, otherOperator.m_initialValue) &&
			checkForSameDefinition(otherOperator);
	}

	/**
	 * Used to determine if a particular object has the same definition as another object of the same type.
	 */
	protected boolean checkForSameDefinition(ChangeStoppingConditionThresholdOperator<T> other)
	{
		return other != null && other.getClass() == ChangeStoppingConditionThresholdOperator.class;
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(467893, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_thresholdCallback), getDefinitionHashCode(m_threshold), getDefinitionHashCode(m_initialValue));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
	{
		super.enumerateDependencies(dependencyEnumerator);
		// Only the threshold definition is enumerated; the callback and initial value are not
		// reported as dependencies.
		dependencyEnumerator.enumerateAnyObject(m_threshold);
	}

	/**
	 * Gets the new stopping condition threshold, represented as a {@link ValueDefinition}{T}.
	 */
	@Nonnull
	public final ValueDefinition<T> getThreshold()
	{
		return m_threshold;
	}

	/**
	 * Gets or sets the method to determine the new threshold value.
	 */
	public final ComputeNewThresholdCallback<T> getThresholdCallback()
	{
		return m_thresholdCallback;
	}

	/**
	 * Gets or sets the method to determine the new threshold value.
	 */
	public final void setThresholdCallback(ComputeNewThresholdCallback<T> value)
	{
		throwIfFrozen();
		m_thresholdCallback = value;
	}
	private ComputeNewThresholdCallback<T> m_thresholdCallback;

	public final ValueParameter<T> getThresholdParameter()
	{
		return m_threshold.getParameter();
	}

	public final void setThresholdParameter(ValueParameter<T> value)
	{
		throwIfFrozen();
		// The parameter lives on the threshold definition, so changing it here also changes what
		// getThreshold returns.
		m_threshold.setParameter(value);
	}

	/**
	 * Gets or sets the initial value of the {@link #getThreshold()} property, to be used when the operator first fires.
	 */
	public final T getInitialValue()
	{
		return m_initialValue;
	}

	/**
	 * Gets or sets the initial value of the {@link #getThreshold()} property, to be used when the operator first fires.
	 */
	public final void setInitialValue(T value)
	{
		throwIfFrozen();
		m_initialValue = value;
	}
	private T m_initialValue;

	@Nonnull
	private ParameterizedValueDefinition<T> m_threshold;

	@Override
	public TargetedSegmentListOperatorEvaluator getOperatorEvaluator(@Nonnull EvaluatorGroup group)
	{
		if (group == null)
			throw new ArgumentNullException("group");

		ValueEvaluator<T> valueEvaluator = m_threshold.getEvaluator(group);
		// Missing parameters are allowed, so the threshold can be evaluated even if parts of it do
		// not depend on this parameter.
		ParameterizedValueEvaluator1<T, T> parameterized = group.parameterize(valueEvaluator, m_threshold.getParameter(), ParameterAction.ALLOW_MISSING_PARAMETERS);

		return new ChangeThresholdOperator<T> (group, this, valueEvaluator, parameterized);
	}

	private static final class ChangeThresholdOperator<T> extends TargetedSegmentListOperatorEvaluator
	{
		/**
		 * Initializes a new instance of the {@link ChangeThresholdOperator} class.
		 */
		public ChangeThresholdOperator(@Nonnull EvaluatorGroup group, @Nonnull ChangeStoppingConditionThresholdOperator<T> operator, @Nonnull ValueEvaluator<T> valueEvaluator, @Nonnull ParameterizedValueEvaluator1<T, T> parameterizedEvaluator)
		{
			super(group, operator);
			if (valueEvaluator == null)
				throw new ArgumentNullException("valueEvaluator");
			if (parameterizedEvaluator == null)
				throw new ArgumentNullException("parameterizedEvaluator");
			this.m_valueEvaluator = valueEvaluator;
			m_parameterizedEvaluator = parameterizedEvaluator;
			// The parameter starts at the initial value, so the threshold has a value before the
			// operator first evaluates.
			m_parameterizedEvaluator.setValues(operator.getInitialValue());
			m_callback = operator.getThresholdCallback();
		}

		private ChangeThresholdOperator(@Nonnull ChangeThresholdOperator<T> existing, @Nonnull CopyContext context)
		{
			super(existing, context);
			m_callback = existing.m_callback;
			m_parameterizedEvaluator = existing.m_parameterizedEvaluator;
			m_valueEvaluator = existing.m_valueEvaluator;
			// Both evaluators are remapped after the copy so the new instance uses the copied
			// evaluators.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_parameterizedEvaluator = context.<ParameterizedValueEvaluator1<T, T>> updateReference(m_parameterizedEvaluator);
			m_valueEvaluator = context.<ValueEvaluator<T>> updateReference(m_valueEvaluator);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new ChangeThresholdOperator<T>(this, context);
		}

		private ComputeNewThresholdCallback<T> m_callback;
		private boolean m_isDisposed;

		@Nonnull
		private ValueEvaluator<T> m_valueEvaluator;

		@Nonnull
		private ParameterizedValueEvaluator1<T, T> m_parameterizedEvaluator;

		@Override
		protected void dispose(boolean disposing)
		{
			if (m_isDisposed || !disposing)
				return;
			m_isDisposed = true;
			m_valueEvaluator.close();
			m_parameterizedEvaluator.close();
		}

		@Override
		public boolean getIsThreadSafe()
		{
			return false;
		}

		@Override
		public TargetedSegmentListOperatorResults evaluate(TargetedSegmentListResults baseResults, TargetedSegmentListConfiguration segmentsConfiguration, ITrackCalculationProgress progress)
		{
			// The current threshold is read, passed through the callback, and written back, so
			// each evaluation builds on the previous result; for example, an initial 100 with a
			// callback that halves gives 50, then 25.
			T value = m_valueEvaluator.evaluate();
			T newThreshold = m_callback.invoke(value);
			// Setting the parameter value changes what every evaluator parameterized on it sees
			// from now on.
			m_parameterizedEvaluator.setValues(newThreshold);
			return new TargetedSegmentListOperatorResults(getIdentifier(), true, segmentsConfiguration);
		}
	}
}
