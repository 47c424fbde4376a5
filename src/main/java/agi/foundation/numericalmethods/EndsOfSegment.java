package agi.foundation.numericalmethods;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Defines the ends of a segment
 */
public enum EndsOfSegment implements Enumeration {
    /**
     * Gets the initial state of a segment
     */
    INITIAL(0),
    /**
     * Gets the final state of a segment
     */
    FINAL(1);

    /**
     * This numeric value is what getFromValue maps back to a constant.
     */
    private final int value;

    private EndsOfSegment(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns an enum constant of the specified enum type from the value passed.
     * @return EndsOfSegment corresponding to the specified value
     * @param value int value of an EndsOfSegment constant.
     */
    @Nonnull
    public static EndsOfSegment getFromValue(final int value) {
        // Only 0 and 1 are defined. Any other value throws rather than falling back to a default.
        switch (value) {
            case 0:
                return INITIAL;
            case 1:
                return FINAL;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * Returns the default value of EndsOfSegment.
     *
     * @return The default value.
     */
    @Nonnull
    public static EndsOfSegment getDefault() {
        // INITIAL is the default.
        return INITIAL;
    }

}
