package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * An enumeration that describes the valid options for a {@link ChangeStoppingConditionEnabledOperator}.
 */
public enum ChangeStoppingConditionOption implements Enumeration
{
	/**
     * Sets the {@link StoppingCondition} to be enabled.
	 */
	SET_TO_ENABLED(0),

	/**
     * Sets the {@link StoppingCondition} to be disabled.
	 */
	SET_TO_DISABLED(1),

	/**
     * Sets the {@link StoppingCondition} to be disabled, but still finds events.
	 */
	SET_TO_DISABLE_BUT_STILL_FIND_EVENTS(2),

	/**
     * Toggles the {@link StoppingCondition} from enabled to disabled or from disabled to enabled.  If the {@link StoppingCondition}'s enabled status is currently {@link StoppingConditionEnabled#DISABLED_BUT_STILL_FIND_EVENTS}, it is set to {@link StoppingConditionEnabled#ENABLED}.
	 */
	TOGGLE(3);

	/**
	 * The numeric value is fixed per constant and is what getFromValue maps back, so reordering
	 * the constants does not change it.
	 */
	private final int value;

	private ChangeStoppingConditionOption(int value)
	{
		this.value = value;
	}

	@Override
	public int getValue()
	{
		return this.value;
	}

	@Nonnull
	public static ChangeStoppingConditionOption getFromValue(int value)
	{
		switch (value)
		{
			case 0:
				return SET_TO_ENABLED;
			case 1:
				return SET_TO_DISABLED;
			case 2:
				return SET_TO_DISABLE_BUT_STILL_FIND_EVENTS;
			case 3:
				return TOGGLE;
			default:
				// Any value outside 0 to 3 is rejected rather than mapped to a default.
				throw new IllegalArgumentException("Undefined enum value.");
		}
	}

	/**
	 * Gets the default value.
	 */
	@Nonnull
	public static ChangeStoppingConditionOption getDefault()
	{
		// This default is SET_TO_ENABLED, whereas the enabled operator itself starts with TOGGLE.
		return SET_TO_ENABLED;
	}
}
