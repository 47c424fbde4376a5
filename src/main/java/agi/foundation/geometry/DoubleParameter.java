package agi.foundation.geometry;

import agi.foundation.Motion1;
import agi.foundation.infrastructure.ValueParameter;

/**
 * A parameter whose value is a number with its derivatives, such as the value of a
 * {@link ParameterizedScalar}.
 */
public class DoubleParameter extends ValueParameter<Motion1<Double>>
{
}
