package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 *  This enumeration specifies what segment pipeline will do when it runs out of fuel.
 */
public enum InvalidFuelStateBehavior implements Enumeration {
    /**
     *  Specifies that the pipeline should do full delta v and not consider fuel.
     */
    DO_FULL_DELTA_V(0),

    /**
     *  Specifies that the pipeline should do as much delta V as possible without exceeding the fuel constraint.
     */
    DO_AS_MUCH_AS_POSSIBLE(1),

    /**
     *  Specifies that the pipeline should throw an exception.
     */
    THROW_EXCEPTION(2),

    /**
     *  Specifies that the pipeline should stop propagating if it runs out of fuel and return the partial results.
     */
    STOP_PROPAGATING(3);

    private final int value;

    InvalidFuelStateBehavior(int value) {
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
    public static InvalidFuelStateBehavior getFromValue(int enumValue) {
        // Numeric codes must match each constant's value; an unknown code throws rather than
        // mapping to the default.
        switch (enumValue) {
            case 0:
                return InvalidFuelStateBehavior.DO_FULL_DELTA_V;
            case 1:
                return InvalidFuelStateBehavior.DO_AS_MUCH_AS_POSSIBLE;
            case 2:
                return InvalidFuelStateBehavior.THROW_EXCEPTION;
            case 3:
                return InvalidFuelStateBehavior.STOP_PROPAGATING;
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
    public static InvalidFuelStateBehavior getDefault() {
        // By default the full delta-v is applied regardless of fuel.
        return DO_FULL_DELTA_V;
    }
}
