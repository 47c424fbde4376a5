package agi.foundation.propagators;

/**
 * The conditions that a {@link SimpleAscentPropagator} could not meet, raised when its evaluator is
 * made.
 */
public final class SimpleAscentPropagatorWarnings
{
    /**
     * Each flag is true when the condition it names could not be met.
     */
    private final boolean m_finalFlightPathAngleMismatch;
    private final boolean m_unableToMeetConditionsWithSetInitialAcceleration;
    private final boolean m_velocityDiscontinuityAtBurnout;

    /**
     * Package-private, so only code in this package creates an instance. The three flags are fixed
     * here and never change afterwards.
     */
    SimpleAscentPropagatorWarnings(boolean finalFlightPathAngleMismatch, boolean unableToMeetConditionsWithSetInitialAcceleration,
                                   boolean velocityDiscontinuityAtBurnout)
    {
        m_finalFlightPathAngleMismatch = finalFlightPathAngleMismatch;
        m_unableToMeetConditionsWithSetInitialAcceleration = unableToMeetConditionsWithSetInitialAcceleration;
        m_velocityDiscontinuityAtBurnout = velocityDiscontinuityAtBurnout;
    }

    /**
     * Gets whether the flight-path angle reached at burnout differs from the requested one.
     */
    public boolean getFinalFlightPathAngleMismatch()
    {
        return m_finalFlightPathAngleMismatch;
    }

    /**
     * Gets whether the trajectory's initial acceleration differs from the set one.
     */
    public boolean getUnableToMeetConditionsWithSetInitialAcceleration()
    {
        return m_unableToMeetConditionsWithSetInitialAcceleration;
    }

    /**
     * Gets whether the trajectory's velocity at burnout differs from the requested burnout velocity,
     * so that replacing it with the requested one leaves a jump.
     */
    public boolean getVelocityDiscontinuityAtBurnout()
    {
        return m_velocityDiscontinuityAtBurnout;
    }
}
