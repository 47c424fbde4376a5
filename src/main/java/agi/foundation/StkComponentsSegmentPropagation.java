package agi.foundation;

/**
 * Holds only version constants. The private constructor below stops anyone creating an instance.
 */
public final class StkComponentsSegmentPropagation {
    private StkComponentsSegmentPropagation() {
    }

    /**
     * Technical (non-marketing) Version information. Follows the convention: major.minor.maintenance.patch
     **/
    public static final String Version = "21.1.408.0";

    /**
     * Marketing display version information. Displays as: YYYY rN
     **/
    public static final String DisplayVersion = "2021 r1";
}
