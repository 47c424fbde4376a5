package agi.foundation.propagators;

import javax.annotation.Nonnull;

/**
 * The frame in which the burnout velocity of a {@link SimpleAscentPropagator} is given.
 */
public enum SimpleAscentPropagatorBurnoutVelocityFrame
{
    /**
     * The central body's fixed frame.
     */
    FIXED_FRAME,

    /**
     * The central body's inertial frame.
     */
    INERTIAL_FRAME;

    /**
     * Gets the default frame, {@link #FIXED_FRAME}.
     */
    @Nonnull
    public static SimpleAscentPropagatorBurnoutVelocityFrame getDefault()
    {
        // getEvaluator treats every value other than FIXED_FRAME as inertial.
        return FIXED_FRAME;
    }
}
