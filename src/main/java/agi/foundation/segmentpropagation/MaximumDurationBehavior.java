package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 *  The types of behaviors when the maximum duration has been reached.
 */
public enum MaximumDurationBehavior implements Enumeration {
    /**
     *  Stop propagating and return the current results.
     */
    STOP_AND_RETURN(0),

    /**
     *  Stop propagating and continue to the next segment.
     */
    STOP_AND_CONTINUE_TO_NEXT_SEGMENT(1),

    /**
     *  Throw an exception.
     */
    THROW(2),

    /**
     *  Ignore the maximum duration.
     */
    IGNORE_MAXIMUM_DURATION(3),
    /**
     * The lone semicolon ends the constant list after the trailing comma.
     */
    ;

    private final int value;

    MaximumDurationBehavior(int value) {
        this.value = value;
    }

    /**
     * Returns the enum's constant-specific value.
     */
    public int getValue() { return value; }

    /**
     * Converts a value to its enum representation.
     *
     * @param enumValue The value to convert.
     *
     * @return The value converted from the enum.
     */
    @Nonnull
    public static MaximumDurationBehavior getFromValue(int enumValue) {
        // Codes 0 to 3 match the constants' values; any other code throws.
        switch (enumValue) {
            case 0:
                return MaximumDurationBehavior.STOP_AND_RETURN;
            case 1:
                return MaximumDurationBehavior.STOP_AND_CONTINUE_TO_NEXT_SEGMENT;
            case 2:
                return MaximumDurationBehavior.THROW;
            case 3:
                return MaximumDurationBehavior.IGNORE_MAXIMUM_DURATION;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * Gets the default value for this enum, if one exists.
     *
     * @return The default value.
     */
    @Nonnull
    public static MaximumDurationBehavior getDefault() {
        // By default propagation stops and the results so far are returned.
        return STOP_AND_RETURN;
    }
}
