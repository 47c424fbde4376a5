package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Defines the behavior of a ReturnSegment.
 */
public enum ReturnSegmentBehavior implements Enumeration
{

	/**
	 * The Return Segment will cause the propagation of the segment lists up to its parent list to stop.
	 */
	ENABLED(0),
	
	/**
	 * The Return Segment will be hit and ignored.
	 */
	DISABLED(1),
	
	/**
	 * The return segment behaves like ENABLED only during nominal runs, and like DISABLED otherwise.
	 */
	ENABLED_ONLY_FOR_NOMINAL_RUNS(2),
	
	/**
	 * The return segment behaves like DISABLED during nominal runs, and like ENABLED otherwise.
	 */
	DISABLED_ONLY_FOR_NOMINAL_RUNS(3);
	
	/**
	 * Numeric codes are fixed and used by getFromValue; reordering the constants does not change
	 * them.
	 */
	private final int value;

	ReturnSegmentBehavior(int value)
	{
		this.value = value;
	}

    /**
     * @return Unique value for this enumeration.
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Converts from the value back to the corresponding enumeration type.
     * @param value The enumeration value to convert from.
     */
    @Nonnull
    public static ReturnSegmentBehavior getFromValue(int value)
    {
        switch(value)
        {
        case 0: return ENABLED;
        case 1: return DISABLED;
        case 2: return ENABLED_ONLY_FOR_NOMINAL_RUNS;
        case 3: return DISABLED_ONLY_FOR_NOMINAL_RUNS;
        }

        // Any code outside 0 to 3 is rejected.
        throw new IllegalArgumentException("Undefined enum value.");
    }

    /**
     * Returns the default return segment behavior (ENABLED).
     */
    @Nonnull
    public static ReturnSegmentBehavior getDefault()
    { return ENABLED; }
}
