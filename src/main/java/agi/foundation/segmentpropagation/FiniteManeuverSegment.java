package agi.foundation.segmentpropagation;

import agi.foundation.DataUnavailableException;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.geometry.Scalar;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedValueDefinition;
import agi.foundation.infrastructure.ParameterizedValueEvaluator1;
import agi.foundation.infrastructure.ValueDefinition;
import agi.foundation.infrastructure.ValueEvaluator;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.stoppingconditions.ScalarStoppingCondition;
import agi.foundation.stoppingconditions.StopType;
import agi.foundation.stoppingconditions.StoppingConditionEnabled;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link NumericalPropagatorSegment} for a finite maneuver. When a
 * {@link #setBurnCenteringDuration(ValueDefinition) burn centering duration} is set,
 * propagation starts at an offset of half that duration (plus the
 * {@link #setBurnCenteringBias(ValueDefinition) burn centering bias}) from the initial state.
 */
public class FiniteManeuverSegment extends NumericalPropagatorSegment
{
	/**
	 * Creates a new {@link FiniteManeuverSegment}.
	 */
	public FiniteManeuverSegment()
	{
		// The bias defaults to zero, but the centering duration defaults to null, which means
		// centering is off and the offset is zero.
		m_burnCenteringBias = ValueDefinition.toValueDefinition(Duration.getZero());
	}

	/**
	 * Copy constructor.
	 */
	protected FiniteManeuverSegment(
			@Nonnull
			FiniteManeuverSegment segment,
			@Nonnull
			CopyContext context)
	{
		super(segment, context);

		m_ignitionStartState = context.updateReference(segment.m_ignitionStartState);
		m_propagationStartState = context.updateReference(segment.m_propagationStartState);
		m_burnCenteringBias = context.updateReference(segment.m_burnCenteringBias);
		m_burnCenteringDuration = context.updateReference(segment.m_burnCenteringDuration);
	}

	/**
	 * Creates a new instance that is a deep copy of the current instance.
	 *
	 * @param context A {@link CopyContext} instance to ensure that this method
	 * correctly copies object references.
	 */
	@Override
	public Object clone(
		CopyContext context)
	{
		return new FiniteManeuverSegment(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(
			PropagateSegment segment)
	{
		FiniteManeuverSegment otherSegment;
		if (segment instanceof FiniteManeuverSegment)
		{
			otherSegment = (FiniteManeuverSegment)segment;
		}
		else
		{
			otherSegment = null;
		}

		// The bias field is compared directly, but the duration goes through its getter. Both also
		// need the exact-class check below to be equal.
		return otherSegment != null && areSameDefinition(m_burnCenteringBias, otherSegment.m_burnCenteringBias)
			   && areSameDefinition(m_burnCenteringDuration, otherSegment.getBurnCenteringDuration())
			   && checkForSameDefinition(otherSegment);
	}

	protected boolean checkForSameDefinition(
			@Nullable
			FiniteManeuverSegment segment)
	{
		// Requires the exact class so that a subclass is never treated as having the same
		// definition as a plain finite maneuver segment.
		return segment != null && segment.getClass() == FiniteManeuverSegment.class;
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The hash mixes in the bias and duration definitions so that it changes whenever either
		// one used by checkForSameDefinition changes.
		return HashCode.combine(
				308987746,
				DefinitionalObject.getDefinitionHashCode(m_burnCenteringBias),
				DefinitionalObject.getDefinitionHashCode(m_burnCenteringDuration),
				super.computeCurrentDefinitionHashCode());
	}

	@Override
	public void enumerateDependencies(
		DependencyEnumerator enumerator)
	{
		enumerator.enumerate(m_burnCenteringBias);
		enumerator.enumerate(m_burnCenteringDuration);
		super.enumerateDependencies(enumerator);
	}

	@Override
	protected void freezeAggregatedObjects()
	{
		// The two parameter definitions are owned by this segment and have no setters, so they are
		// frozen together with it.
		m_propagationStartState.freeze();
		m_ignitionStartState.freeze();
		super.freezeAggregatedObjects();
	}

	/**
	 * Creates a {@link ScalarStoppingCondition} that stops when the scalar
	 * decreases to <code>0</code>, using a tolerance of <code>1e-10</code>.
	 *
	 * @param scalar the scalar to bind to the {@link ScalarStoppingCondition}.
	 *
	 * @param name the name of the stopping condition.
	 *
	 * @param isEnabled a value indicating whether the stopping condition
	 * should be enabled. If not, it still finds events.
	 *
	 * @return a {@link ScalarStoppingCondition} that stops when the scalar value
	 * decreases through <code>0</code>.
	 */
	@Nonnull
	public static ScalarStoppingCondition createOutOfFuelStoppingCondition(
			Scalar scalar,
			String name,
			boolean isEnabled)
	{
		return createOutOfFuelStoppingCondition(scalar, name, isEnabled, 1.0E-10);
	}

	/**
	 * Creates a {@link ScalarStoppingCondition} that stops when the scalar
	 * decreases to <code>0</code>.
	 *
	 * @param scalar The scalar to bind to the {@link ScalarStoppingCondition}.
	 *
	 * @param name The name of the stopping condition.
	 *
	 * @param isEnabled A value indicating whether the stopping condition
	 * should be enabled. If not, it still finds events.
	 *
	 * @param absoluteTolerance The tolerance to use while searching for the stopping point.
	 *
	 * @return a {@link ScalarStoppingCondition} that stops when the scalar value
	 * decreases through <code>0</code>.
	 */
	@Nonnull
	public static ScalarStoppingCondition createOutOfFuelStoppingCondition(
			Scalar scalar,
			String name,
			boolean isEnabled,
			double absoluteTolerance)
	{
		return createLimitedFuelStoppingCondition(scalar, 0.0, name, isEnabled, absoluteTolerance);
	}

	/**
	 * Creates a {@link ScalarStoppingCondition} that stops when the scalar
	 * decreases to the given minimum, using a tolerance of <code>1e-10</code>.
	 *
	 * @param scalar the scalar to bind to the {@link ScalarStoppingCondition}.
	 *
	 * @param minimumFuel The threshold at which the stopping condition stops.
	 *
	 * @param name the name of the stopping condition.
	 *
	 * @param isEnabled a value indicating whether the stopping condition
	 * should be enabled. If not, it still finds events.
	 *
	 * @return a {@link ScalarStoppingCondition} that stops when the scalar value
	 * decreases through <code>minimumFuel</code>.
	 */
	@Nonnull
	public static ScalarStoppingCondition createLimitedFuelStoppingCondition(
			Scalar scalar,
			double minimumFuel,
			String name,
			boolean isEnabled)
	{
		return createLimitedFuelStoppingCondition(scalar, minimumFuel, name, isEnabled, 1.0E-10);
	}

	/**
	 * Creates a {@link ScalarStoppingCondition} that stops when the scalar
	 * decreases to the given minimum.
	 *
	 * @param scalar the scalar to bind to the {@link ScalarStoppingCondition}.
	 *
	 * @param minimumFuel The threshold at which the stopping condition stops.
	 *
	 * @param name the name of the stopping condition.
	 *
	 * @param isEnabled a value indicating whether the stopping condition
	 * should be enabled. If not, it still finds events.
	 *
	 * @param tolerance the tolerance to use while searching for the stopping point.
	 *
	 * @return a {@link ScalarStoppingCondition} that stops when the scalar value
	 * decreases through <code>minimumFuel</code>.
	 */
	@Nonnull
	public static ScalarStoppingCondition createLimitedFuelStoppingCondition(
			Scalar scalar,
			double minimumFuel,
			String name,
			boolean isEnabled,
			double tolerance)
	{
		// THRESHOLD_DECREASING fires only when the scalar crosses the threshold going down. A
		// scalar that rises through it, or starts below it, does not trigger a stop.
		ScalarStoppingCondition retVal = new ScalarStoppingCondition(scalar, minimumFuel, tolerance, StopType.THRESHOLD_DECREASING);
		retVal.setName(name);
		if (!isEnabled)
		{
			// When enabled, the condition keeps whatever default enabled state the constructor
			// gave it. Only the disabled case is set explicitly.
			retVal.setEnabled(StoppingConditionEnabled.DISABLED_BUT_STILL_FIND_EVENTS);
		}

		return retVal;
	}

	/**
	 * Gets the burn duration used to center propagation around ignition.
	 *
	 * @return A ValueDefinition of Duration; half of it is used as the offset from the
	 * initial state at which propagation begins. If <code>null</code>, no offset is applied.
	 */
	public final ValueDefinition<Duration> getBurnCenteringDuration()
	{
		return m_burnCenteringDuration;
	}

	/**
	 * Sets the burn duration used to center propagation around ignition.
	 *
	 * @param value A ValueDefinition of Duration; half of it is used as the offset from the
	 * initial state at which propagation begins. If <code>null</code>, no offset is applied.
	 */
	public final void setBurnCenteringDuration(
			ValueDefinition<Duration> value)
	{
		throwIfFrozen();
		m_burnCenteringDuration = value;
	}

	/**
	 * Gets a bias that is added to the burn centering offset. It is only used
	 * when a {@link #getBurnCenteringDuration() burn centering duration} is set.
	 *
	 * @return The bias added to the burn centering offset.
	 */
	public final ValueDefinition<Duration> getBurnCenteringBias()
	{
		return m_burnCenteringBias;
	}

	/**
	 * Sets a bias that is added to the burn centering offset. It is only used
	 * when a {@link #setBurnCenteringDuration(ValueDefinition) burn centering duration} is set.
	 *
	 * @param value The bias added to the burn centering offset.
	 */
	public final void setBurnCenteringBias(
			ValueDefinition<Duration> value)
	{
		throwIfFrozen();
		m_burnCenteringBias = value;
	}

	/**
	 * Gets a parameterized value that contains the state
	 * at which the {@link FiniteManeuverSegment} begins propagating.
	 *
	 * @return A parameterized value that contains the state
	 * at which the {@link FiniteManeuverSegment} begins propagating.
	 */
	public final ValueDefinition<ITimeBasedState> getPropagationStartState()
	{
		return m_propagationStartState;
	}

	/**
	 * Gets a parameterized value that contains the state
	 * at which the {@link FiniteManeuverSegment} ignites the thruster.
	 *
	 * @return A parameterized value that contains the state
	 * at which the {@link FiniteManeuverSegment} ignites the thruster.
	 */
	public final ValueDefinition<ITimeBasedState> getIgnitionState()
	{
		return m_ignitionStartState;
	}

	@Override
	protected SegmentPropagator createSegmentPropagator(
			@Nonnull
			EvaluatorGroup group,
			SegmentDefinition previousSegment)
	{
		// Both parameters are bound with missing parameters allowed. This lets the evaluators
		// build even when nothing in the propagation refers to the start or ignition state.
		ParameterizedValueEvaluator1<ITimeBasedState, ITimeBasedState> propagationStartEvaluator = group.parameterize(m_propagationStartState.getEvaluator(group), m_propagationStartState.getParameter(), ParameterAction.ALLOW_MISSING_PARAMETERS);
		ParameterizedValueEvaluator1<ITimeBasedState, ITimeBasedState> ignitionEvaluator = group.parameterize(m_ignitionStartState.getEvaluator(group), m_ignitionStartState.getParameter(), ParameterAction.ALLOW_MISSING_PARAMETERS);
		SegmentPropagator propagateSegmentPropagator = super.createSegmentPropagator(group, previousSegment);
		// The wrapped propagator does the integration. This wrapper only resolves the start state,
		// applies the centering offset and fills in the two state parameters around each call.
		return new FiniteManeuverSegmentPropagator(previousSegment, this, propagateSegmentPropagator, ignitionEvaluator, propagationStartEvaluator, group);
	}

	private ParameterizedValueDefinition<ITimeBasedState> m_ignitionStartState = new ParameterizedValueDefinition<ITimeBasedState>();
	private ParameterizedValueDefinition<ITimeBasedState> m_propagationStartState = new ParameterizedValueDefinition<ITimeBasedState>();
	private ValueDefinition<Duration> m_burnCenteringBias;
	private ValueDefinition<Duration> m_burnCenteringDuration;

	private static class FiniteManeuverSegmentPropagator extends SegmentPropagator
	{
		/**
		 * Creates a {@link FiniteManeuverSegmentPropagator}.
		 *
		 * @param previousSegment The {@link SegmentDefinition} of the previous segment.
		 *
		 * @param definition The finite maneuver segment.
		 *
		 * @param propagateSegmentPropagator The propagator that does the actual propagation.
		 * @param stateAtIgnition Evaluator parameterized with the state at ignition of the thruster.
		 * @param propagationStartParameter Evaluator parameterized with the state at the start of propagation.
		 * @param group The {@link EvaluatorGroup} to use to create evaluators.
		 */
		public FiniteManeuverSegmentPropagator(
				SegmentDefinition previousSegment,
				@Nonnull
				FiniteManeuverSegment definition,
				SegmentPropagator propagateSegmentPropagator,
				ParameterizedValueEvaluator1<ITimeBasedState, ITimeBasedState> stateAtIgnition,
				ParameterizedValueEvaluator1<ITimeBasedState, ITimeBasedState> propagationStartParameter,
				EvaluatorGroup group)
		{
			super(previousSegment, definition, group);

			// The bias evaluator is created only when a duration is set. A bias without a duration
			// is ignored, which matches the documented rule.
			if (definition.getBurnCenteringDuration() != null)
			{
				m_burnCenteringDuration = definition.getBurnCenteringDuration().getEvaluator(group);
				if (definition.getBurnCenteringBias() != null)
				{
					m_biasForBurnCentering = definition.getBurnCenteringBias().getEvaluator(group);
				}
			}

			m_propagateSegmentPropagator = propagateSegmentPropagator;
			// The wrapped propagator's configuration is adopted as this one's. This is what
			// getOriginalConfiguration returns when propagateSegment receives no PropagateSegment
			// configuration.
			setOriginalConfiguration(propagateSegmentPropagator.getOriginalConfiguration());

			m_propagationStartParameter = propagationStartParameter;
			m_stateAtIgnition = stateAtIgnition;
		}

		/**
		 * Copy constructor.
		 */
		private FiniteManeuverSegmentPropagator(
				@Nonnull
				FiniteManeuverSegmentPropagator propagator,
				@Nonnull
				CopyContext context)
		{
			super(propagator, context);

			if (propagator.m_burnCenteringDuration != null)
			{
				m_burnCenteringDuration = context.updateReference(propagator.m_burnCenteringDuration);
			}

			if (propagator.m_biasForBurnCentering != null)
			{
				m_biasForBurnCentering = context.updateReference(propagator.m_biasForBurnCentering);
			}

			m_propagateSegmentPropagator = context.updateReference(propagator.m_propagateSegmentPropagator);
			m_propagationStartParameter = context.updateReference(propagator.m_propagationStartParameter);
			m_stateAtIgnition = context.updateReference(propagator.m_stateAtIgnition);
		}

		/**
		 * Creates a new instance that is a deep copy of the current instance.
		 *
		 * @param context A {@link CopyContext} instance to ensure that this method
		 * correctly copies object references.
		 */
		public Object clone(
			CopyContext context)
		{
			return new FiniteManeuverSegmentPropagator(this, context);
		}

		@Override
		protected void dispose(
			boolean disposing)
		{
			// The flag guards against closing the held evaluators and the wrapped propagator twice
			// when dispose is called repeatedly.
			if (disposing && !m_disposed)
			{
				m_disposed = true;
				if (m_biasForBurnCentering != null)
				{
					m_biasForBurnCentering.close();
				}
				if (m_burnCenteringDuration != null)
				{
					m_burnCenteringDuration.close();
				}

				m_propagateSegmentPropagator.close();
				m_propagationStartParameter.close();
				m_stateAtIgnition.close();
			}
			super.dispose(disposing);
		}

		@Nonnull
		protected SegmentResults propagateSegment(
				SegmentListResults results,
				SegmentConfiguration configuration,
				ITrackCalculationProgress trackCalculationProgress)
		{
			CopyContext context = new CopyContext();
			Duration offset = Duration.getZero();

			// Ignition defaults to the current propagator initial state.
			PropagateSegmentConfiguration propagateConfiguration = configuration instanceof PropagateSegmentConfiguration ? (PropagateSegmentConfiguration)configuration : null;
			// A configuration that is not a PropagateSegmentConfiguration falls back to the
			// original one. The cast on the fallback assumes that the original configuration
			// always came from the propagate segment propagator.
			PropagateSegmentConfiguration currentConfiguration = propagateConfiguration != null ? propagateConfiguration : (PropagateSegmentConfiguration)getOriginalConfiguration();
			ITimeBasedState priorState = currentConfiguration.getDefaultInitialState();

			// The initial state is resolved in order: the configured default state, then the state
			// handed on by the previous segment, then the wrapped propagator's own initial state
			// for the current direction.
			if (priorState == null && results != null)
			{
				priorState = results.getStateForNextSegment();
			}

			if (priorState == null)
			{
				priorState = ((PropagateSegmentConfiguration)m_propagateSegmentPropagator.getOriginalConfiguration()).getPropagator().getInitialState(getPropagationDirection());
			}

			if (priorState == null)
			{
				throw new ArgumentException(Localization.getNoInitialState());
			}

			// Work on copies so the initial state itself is not modified.
			priorState = (ITimeBasedState)priorState.clone(context);

			// The propagation start parameter gets the prior state after the segment adapters run
			// on it. It is captured before any centering offset, so it always describes the state
			// at the segment's initial time.
			ITimeBasedState propagationStartState = (ITimeBasedState)priorState.clone(context);
			StateElementAdapterHelpers.adaptState(propagationStartState, propagationStartState, getAdapters());
			m_propagationStartParameter.setValues(propagationStartState);
			PropagateSegmentResults ignitionResults = new PropagateSegmentResults(this, priorState);
			if (m_burnCenteringDuration != null)
			{
				offset = Duration.multiply(m_burnCenteringDuration.evaluate(), 0.5);
				// Flips the sign of half the centering duration so it points against the
				// propagation direction. For example, a 60 s duration while propagating forward
				// gives an offset of -30 s, and the same duration propagating backward gives +30
				// s. A negative duration is flipped the same way, so only its magnitude matters.
				if (getPropagationDirection() == IntegrationSense.DECREASING && Duration.lessThan(offset, Duration.getZero()) ||
					getPropagationDirection() == IntegrationSense.INCREASING && Duration.greaterThan(offset, Duration.getZero()))
				{
					// Start half the burn duration before ignition, relative to the propagation direction.
					offset = Duration.multiply(offset, -1);
				}

				if (m_biasForBurnCentering != null)
				{
					// The bias is added after the sign flip, so it shifts the start time in
					// absolute terms and does not depend on the propagation direction. With a 60 s
					// duration going forward and a 5 s bias, the offset is -30 + 5 = -25 s.
					offset = Duration.add(offset, m_biasForBurnCentering.evaluate());
				}

				// Set the prior state to the offset point.
				if (results != null)
				{
					// Reaches the offset time by looking back through what earlier segments
					// already propagated. This segment cannot reach backward from its own initial
					// state, so an offset outside that ephemeris yields null.
					priorState = results.propagateToAssumingTimeBasedStates(JulianDate.add(priorState.getCurrentDate(), offset), ignitionResults, results);
				}

				// Any centering offset needs earlier results to look into, so a first segment with
				// a centering duration always throws here, even when the offset works out to zero.
				if (results == null || priorState == null)
				{
					throw new DataUnavailableException(Localization.getPropagationOffsetIsOutsideOfPreviouslyPropagatedEphemeris());
				}
			}

			// The ignition parameter is captured after the offset has been applied. When centering
			// is off, the offset stays zero, and this matches the propagation start state.
			ITimeBasedState stateAfterIgnitionAssignment = (ITimeBasedState)priorState.clone(context);
			StateElementAdapterHelpers.adaptState(stateAfterIgnitionAssignment, stateAfterIgnitionAssignment, getAdapters());
			m_stateAtIgnition.setValues(stateAfterIgnitionAssignment);

			// Propagate from the offset state.
			currentConfiguration.setDefaultInitialState(priorState);
			SegmentResults propagateResults = m_propagateSegmentPropagator.propagate(results, currentConfiguration, trackCalculationProgress);
			// Both parameters are cleared as soon as propagation finishes so that stale states
			// never leak into other evaluations. propagateTo sets them again from the stored
			// results.
			clearEngineStates();
			FiniteManeuverSegmentResults segResults = new FiniteManeuverSegmentResults((PropagateSegmentResults)propagateResults, propagationStartState, stateAfterIgnitionAssignment, offset, this);
			// The wrapped propagator may have appended its own results last. If so, they are
			// swapped for the richer finite maneuver results so that later lookups through the
			// list see the maneuver states.
			if (results != null && results.getSegmentResults().get(results.getSegmentResults().size() - 1) == propagateResults)
			{
				results.getSegmentResults().set(results.getSegmentResults().size() - 1, segResults);
			}

			return segResults;
		}

		private void clearEngineStates()
		{
			m_propagationStartParameter.setValues(null);
			m_stateAtIgnition.setValues(null);
		}

		@Override
		public ITimeBasedState propagateTo(
			SegmentResults results,
			@Nonnull
			JulianDate date)
		{
			// The wrapped propagator's evaluators depend on both parameters. Only finite maneuver
			// results store the states needed to set them again, so any other results type is
			// rejected.
			FiniteManeuverSegmentResults finiteManeuverSegmentResults = results instanceof FiniteManeuverSegmentResults ? (FiniteManeuverSegmentResults)results : null;
			if (finiteManeuverSegmentResults == null)
			{
				throw new IllegalStateException(Localization.getFiniteManeuverSegmentPropagatorCanOnlyPropagateToWithAFiniteManeuverSegmentResults());
			}

			ITimeBasedState stateAtEngineIgnition = finiteManeuverSegmentResults.getStateAtEngineIgnition();
			ITimeBasedState stateAtPropagationStart = finiteManeuverSegmentResults.getStateAtPropagationStart();

			m_propagationStartParameter.setValues(stateAtPropagationStart);
			m_stateAtIgnition.setValues(stateAtEngineIgnition);
			ITimeBasedState state = m_propagateSegmentPropagator.propagateTo(results, date);
			clearEngineStates();
			return state;
		}

		private SegmentPropagator m_propagateSegmentPropagator;

		private ValueEvaluator<Duration> m_biasForBurnCentering;
		private ValueEvaluator<Duration> m_burnCenteringDuration;

		private ParameterizedValueEvaluator1<ITimeBasedState, ITimeBasedState> m_propagationStartParameter;
		private ParameterizedValueEvaluator1<ITimeBasedState, ITimeBasedState> m_stateAtIgnition;
		private boolean m_disposed;
	}
}
