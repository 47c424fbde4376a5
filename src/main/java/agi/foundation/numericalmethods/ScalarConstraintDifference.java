package agi.foundation.numericalmethods;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * An enumeration specifying the manner in which two values should be differenced in a scalar constraint.
 */
public enum ScalarConstraintDifference implements Enumeration
{
	/**
	 * Corresponds to (final - initial)
	 */
	FINAL_MINUS_INITIAL(0),
	
	/**
	 * Corresponds to (initial - final)
	 */
	INITIAL_MINUS_FINAL(1),
	
	/**
	 * Corresponds to abs(final - initial)
	 */ 
	ABSOLUTE_VALUE(2);
	
	/**
	 * Stable integer code per constant, kept apart from ordinal so reordering the constants does
	 * not change getFromValue results.
	 */
	private final int value;
	
	private ScalarConstraintDifference(int value) {
		this.value = value;
	}

	/**
	 * Returns the int value associated with this enumerated value.
	 */
	public int getValue()	{
		return value;
	}

	/**
     * Converts the specified integer value to the {@link ScalarConstraintDifference} enumeration, if defined.
     * @param value The integer value to convert.
     * @return The {@link ScalarConstraintDifference} enumeration corresponding to <code>value</code>.
     * @throws IllegalArgumentException if <code>value</code> does not correspond to a defined enumeration value.
     */
    @Nonnull
	public static ScalarConstraintDifference getFromValue(int value)	{
		// Inverse of getValue; codes outside 0 to 2 throw.
		switch (value)
		{
			case 0:
				return FINAL_MINUS_INITIAL;

			case 1:
				return INITIAL_MINUS_FINAL;

			case 2:
				return ABSOLUTE_VALUE;

			default:
				throw new IllegalArgumentException("Undefined enum value.");
		}
	}
        	
    /**
     * Gets the default {@link ScalarConstraintDifference} enumeration value.
     * @return the default {@link ScalarConstraintDifference} enumeration value.
     */
    @Nonnull
	public static ScalarConstraintDifference getDefault() {
		// The no-argument ScalarDifferenceOfSegmentConstraint and its evaluator start from this
		// value.
		return FINAL_MINUS_INITIAL;
	}
}
