package agi.foundation.geometry;

import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.ValueParameter;

/**
 * A parameter whose value is a vector with its derivatives, such as the position of a
 * {@link ParameterizedPoint}.
 */
public class CartesianParameter extends ValueParameter<Motion1<Cartesian>>
{
}
