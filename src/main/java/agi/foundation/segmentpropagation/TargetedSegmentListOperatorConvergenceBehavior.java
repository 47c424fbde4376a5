package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Defines the result behavior of a {@link TargetedSegmentListOperator}.
 */
public enum TargetedSegmentListOperatorConvergenceBehavior
    implements Enumeration {
    /**
     * Propagate the nominal segment list and evaluate the results using the nominal segments.
     */
    RUN_OPERATORS_AND_SEGMENTS_AND_CONTINUE(0),

    /**
     * Propagate the nominal segment list and evaluate the results with nominal segments.  Stop processing.
     */
    RUN_OPERATORS_AND_SEGMENTS_AND_STOP(1),

    /**
     * Stop processing after the list of operators.
     */
    STOP(2);

    private TargetedSegmentListOperatorConvergenceBehavior(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Reverse of getValue; any value outside 0 to 2 throws.
     */
    @Nonnull
    public static TargetedSegmentListOperatorConvergenceBehavior getFromValue(int value) {
        switch (value) {
            case 0:
                return RUN_OPERATORS_AND_SEGMENTS_AND_CONTINUE;
            case 1:
                return RUN_OPERATORS_AND_SEGMENTS_AND_STOP;
            case 2:
                return STOP;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * By default the nominal segments run after the operators and propagation continues.
     */
    @Nonnull
    public static TargetedSegmentListOperatorConvergenceBehavior getDefault() {
        return RUN_OPERATORS_AND_SEGMENTS_AND_CONTINUE;
    }

    private final int value;
}
