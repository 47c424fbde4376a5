package agi.foundation.propagators;

import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.stoppingconditions.StoppingCondition;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The outcome of {@link StoppablePropagator#propagateUntilStop}: the propagated states, the
 * condition that stopped the propagation and the events that conditions which do not stop found.
 */
public final class StoppablePropagatorResults
{
    private final ArrayList<ITimeBasedState> m_states;
    private final StoppingCondition m_conditionStoppedOn;
    private final double m_valueOfConditionThatStopped;
    private final Map<StoppingCondition, List<ITimeBasedState>> m_events;

    /**
     * Package-private. The list and map handed in are kept as they are, not copied.
     */
    StoppablePropagatorResults(ArrayList<ITimeBasedState> states, StoppingCondition conditionStoppedOn, double valueOfConditionThatStopped,
                               Map<StoppingCondition, List<ITimeBasedState>> events)
    {
        m_states = states;
        m_conditionStoppedOn = conditionStoppedOn;
        m_valueOfConditionThatStopped = valueOfConditionThatStopped;
        m_events = events;
    }

    /**
     * Gets the propagated states in the order of the propagation, from the initial to the final state.
     */
    @Nonnull
    public List<ITimeBasedState> getPropagatedStates()
    {
        // The internal list: changes to it change these results.
        return m_states;
    }

    /**
     * Gets the condition that stopped the propagation, or {@code null} when it was cancelled.
     */
    public StoppingCondition getConditionStoppedOn()
    {
        return m_conditionStoppedOn;
    }

    /**
     * Gets the date of the final state.
     */
    @Nonnull
    public JulianDate getFinalDate()
    {
        // Needs at least one state. propagateUntilStop always supplies the initial one.
        return m_states.get(m_states.size() - 1).getCurrentDate();
    }

    /**
     * Gets the value of the function of the condition that stopped at the final state, or NaN when
     * no condition stopped.
     */
    public double getValueOfConditionThatStopped()
    {
        return m_valueOfConditionThatStopped;
    }

    /**
     * Gets, for each condition set to {@link agi.foundation.stoppingconditions.StoppingConditionEnabled#DISABLED_BUT_STILL_FIND_EVENTS},
     * the states at which it was crossed, in order.
     */
    @Nonnull
    public Map<StoppingCondition, List<ITimeBasedState>> getEvents()
    {
        // The internal map. When built by propagateUntilStop, conditions appear in the order they
        // were first crossed.
        return m_events;
    }
}
