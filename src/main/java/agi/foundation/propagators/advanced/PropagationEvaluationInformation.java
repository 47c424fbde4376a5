package agi.foundation.propagators.advanced;

import agi.foundation.coordinates.ITimeBasedState;

import javax.annotation.Nonnull;

/**
 * What a propagator hands to the evaluators that depend on the propagation: the propagated state,
 * which carries its date.
 */
public class PropagationEvaluationInformation
{
    @Nonnull
    private final ITimeBasedState m_state;

    /**
     * Initializes the information for a propagated state.
     */
    public PropagationEvaluationInformation(@Nonnull ITimeBasedState state)
    {
        // The state is held by reference, so later changes to it show through.
        m_state = state;
    }

    /**
     * Gets the propagated state.
     */
    @Nonnull
    public final ITimeBasedState getState()
    {
        return m_state;
    }
}
