package agi.foundation.numericalmethods;

import javax.annotation.Nonnull;

/**
 * The kind of extreme value sought: the smallest or the largest.
 */
public enum ExtremumType
{
    /**
     * The smallest value.
     */
    MINIMUM,

    /**
     * The largest value.
     */
    MAXIMUM;

    /**
     * Gets the default extremum type, {@link #MINIMUM}.
     */
    @Nonnull
    public static ExtremumType getDefault()
    {
        // A caller who does not choose a type gets the minimum.
        return MINIMUM;
    }
}
