package agi.foundation.stoppingconditions;

/**
 * Whether a {@link StoppingCondition} stops a propagation.
 */
public enum StoppingConditionEnabled
{
    /**
     * The condition stops the propagation where it is crossed.
     */
    ENABLED,

    /**
     * The condition is ignored.
     */
    DISABLED,

    /**
     * The condition does not stop the propagation, but where it is crossed is recorded as an event
     * in the results.
     */
    DISABLED_BUT_STILL_FIND_EVENTS
}
