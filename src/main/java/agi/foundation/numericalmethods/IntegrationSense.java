package agi.foundation.numericalmethods;

/**
 * The direction of a propagation in time.
 */
public enum IntegrationSense
{
    /**
     * Forward in time.
     */
    INCREASING,

    /**
     * Backward in time.
     */
    DECREASING
}
