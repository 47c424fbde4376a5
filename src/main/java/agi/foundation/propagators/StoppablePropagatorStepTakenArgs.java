package agi.foundation.propagators;

/**
 * The arguments of the event that a {@link StoppablePropagator} raises after each step; the sender
 * is the propagator, whose current date is the end of the step.
 */
public class StoppablePropagatorStepTakenArgs
{
}
