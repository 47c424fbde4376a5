package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Defines the behavior of operators inside of a {@link TargetedSegmentList}.
 */
public enum TargetedSegmentListOperatorBehavior
    implements Enumeration {
    /**
     * Operators run inside the segment list.
     */
    RUN_ACTIVE_OPERATORS(0),

    /**
     * Operators run inside the segment list without state reset.
     */
    RUN_ACTIVE_OPERATORS_ONCE(1),

    /**
     * Run the nominal segment list sequentially without running the operators.
     */
    RUN_NOMINAL_SEQUENCE(2);

    private TargetedSegmentListOperatorBehavior(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps the stored integer back to its constant; values outside 0 to 2 throw.
     */
    @Nonnull
    public static TargetedSegmentListOperatorBehavior getFromValue(int value) {
        switch (value) {
            case 0:
                return RUN_ACTIVE_OPERATORS;
            case 1:
                return RUN_ACTIVE_OPERATORS_ONCE;
            case 2:
                return RUN_NOMINAL_SEQUENCE;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * Constructors that set a field explicitly may override this default.
     */
    @Nonnull
    public static TargetedSegmentListOperatorBehavior getDefault() {
        return RUN_ACTIVE_OPERATORS;
    }

    private final int value;
}
