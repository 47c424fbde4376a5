package agi.foundation.geometry;

import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.ValueParameter;

/**
 * A parameter through which a state is fed to the calculations that read it.
 */
public class TimeBasedStateParameter extends ValueParameter<ITimeBasedState>
{
}
