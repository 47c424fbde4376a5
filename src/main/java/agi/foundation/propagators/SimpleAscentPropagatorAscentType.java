package agi.foundation.propagators;

import javax.annotation.Nonnull;

/**
 * The shape of the curve that a {@link SimpleAscentPropagator} follows from launch to burnout.
 */
public enum SimpleAscentPropagatorAscentType
{
    /**
     * A cubic in time in the plane of the body's centre, the launch point and the burnout point,
     * so that the ground track follows the great ellipse between the two points.
     */
    ELLIPSE_CUBIC;

    /**
     * Gets the default ascent type, {@link #ELLIPSE_CUBIC}.
     */
    @Nonnull
    public static SimpleAscentPropagatorAscentType getDefault()
    {
        // ELLIPSE_CUBIC is the only value, so it is also the default.
        return ELLIPSE_CUBIC;
    }
}
