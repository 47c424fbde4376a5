package agi.foundation.stoppingconditions;

/**
 * The direction in which the function of a {@link StoppingCondition} must cross its threshold to stop.
 */
public enum StopType
{
    /**
     * Stops when the function rises through the threshold.
     */
    THRESHOLD_INCREASING,

    /**
     * Stops when the function falls through the threshold.
     */
    THRESHOLD_DECREASING,

    /**
     * Stops when the function crosses the threshold in either direction.
     */
    ANY_THRESHOLD
}
