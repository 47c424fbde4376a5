package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/**
 * An immutable vector of length one.
 */
public final class UnitCartesian
{
    private final double m_x;
    private final double m_y;
    private final double m_z;

    /**
     * Initializes the unit vector in the direction of the given components.
     * @throws ArithmeticException The components are all zero.
     */
    public UnitCartesian(double x, double y, double z)
    {
        final double magnitude = Math.sqrt(x * x + y * y + z * z);
        // NaN in any component makes the magnitude NaN, so such input is refused together with the
        // zero vector.
        if (magnitude == 0.0 || Double.isNaN(magnitude))
        {
            throw new ArithmeticException("A vector of zero length has no direction.");
        }
        // Dividing by the magnitude gives length one: (3, 0, 4) becomes (0.6, 0, 0.8).
        m_x = x / magnitude;
        m_y = y / magnitude;
        m_z = z / magnitude;
    }

    /**
     * Multiplies a unit vector by a number.
     */
    @Nonnull
    public static Cartesian multiply(@Nonnull UnitCartesian vector, double factor)
    {
        // The result's length is the absolute value of factor.
        return new Cartesian(vector.m_x * factor, vector.m_y * factor, vector.m_z * factor);
    }
}
