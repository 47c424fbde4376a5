package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;

/**
 * Segment results from a {@link FiniteManeuverSegment}
 * that contain the state at the start of a maneuver, the
 * state at ignition of the thruster, and the additional
 * properties of the {@link FiniteManeuverSegment}.
 */
public class FiniteManeuverSegmentResults extends PropagateSegmentResults
{
	/**
	 * Creates a new instance of {@link FiniteManeuverSegmentResults}.
	 *
	 * @param results The original {@link PropagateSegmentResults} that were produced
	 * by the propagation of the maneuver.
	 * @param stateAtPropagationStart The state at the start of propagation.
	 * @param stateAtEngineIgnition The state at ignition of the thruster.
	 * @param offset The offset applied to the {@link FiniteManeuverSegment}.
	 * @param propagator The propagator that produced the current instance.
	 */
	@Internal
	@Deprecated
	public FiniteManeuverSegmentResults(
					@Nonnull
					PropagateSegmentResults results,
					ITimeBasedState stateAtPropagationStart,
					ITimeBasedState stateAtEngineIgnition,
					@Nonnull
					Duration offset,
					@Nonnull
					SegmentPropagator propagator)
	{
		super(propagator, results);

		// Both states are kept so that later propagateTo calls can set the engine parameters
		// again, exactly as they were during the original propagation.
		m_stateAtEngineIgnition = stateAtEngineIgnition;
		m_stateAtPropagationStart = stateAtPropagationStart;
		// The offset is measured from the initial state to where propagation began. It is negative
		// for a forward burn that is centered, and zero when no centering duration was set.
		m_offset = offset;
	}

	/**
	 * Gets the state of the {@link FiniteManeuverSegment}
	 * at ignition of the thruster.
	 */
	public final ITimeBasedState getStateAtEngineIgnition()
	{
		return m_stateAtEngineIgnition;
	}

	private ITimeBasedState m_stateAtEngineIgnition;

	/**
	 * Gets the state of the {@link FiniteManeuverSegment}
	 * at the start of the segment propagation.
	 */
	public final ITimeBasedState getStateAtPropagationStart()
	{
		return m_stateAtPropagationStart;
	}

	private ITimeBasedState m_stateAtPropagationStart;

	/**
	 * Gets how far off the ignition time the segment begins propagating.
	 */
	@Nonnull
	public final Duration getOffset()
	{
		return m_offset;
	}

	@Nonnull
	private Duration m_offset = new Duration();
}
