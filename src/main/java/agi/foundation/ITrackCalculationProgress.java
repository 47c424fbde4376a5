package agi.foundation;

/**
 * Receives the progress of a long calculation and can ask it to stop.
 */
public interface ITrackCalculationProgress
{
    /**
     * Gets whether the calculation should stop as soon as it can.
     */
    boolean getCancellationPending();
}
