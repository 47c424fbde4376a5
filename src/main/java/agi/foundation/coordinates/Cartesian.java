package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/**
 * An immutable vector of three components, x, y and z.
 */
public final class Cartesian
{
    /**
     * All callers of getZero share this one instance, and its final fields keep it unchanged.
     */
    private static final Cartesian s_zero = new Cartesian();

    private final double m_x;
    private final double m_y;
    private final double m_z;

    /**
     * Initializes the zero vector.
     */
    public Cartesian()
    {
        this(0.0, 0.0, 0.0);
    }

    /**
     * Initializes a vector from its components.
     */
    public Cartesian(double x, double y, double z)
    {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    /**
     * Gets the zero vector.
     */
    @Nonnull
    public static Cartesian getZero()
    {
        return s_zero;
    }

    /**
     * Gets the x component.
     */
    public double getX()
    {
        return m_x;
    }

    /**
     * Gets the y component.
     */
    public double getY()
    {
        return m_y;
    }

    /**
     * Gets the z component.
     */
    public double getZ()
    {
        return m_z;
    }

    /**
     * Gets the square of the length of the vector.
     */
    public double getMagnitudeSquared()
    {
        // For example, (3, 4, 0) gives 25, and getMagnitude gives 5.
        return m_x * m_x + m_y * m_y + m_z * m_z;
    }

    /**
     * Gets the length of the vector.
     */
    public double getMagnitude()
    {
        return Math.sqrt(getMagnitudeSquared());
    }

    /**
     * Gets the unit vector in the direction of this one.
     * @throws ArithmeticException The vector has no length.
     */
    @Nonnull
    public UnitCartesian normalize()
    {
        return new UnitCartesian(m_x, m_y, m_z);
    }

    /**
     * Gets the dot product of this vector and another.
     */
    public double dot(@Nonnull Cartesian other)
    {
        return m_x * other.m_x + m_y * other.m_y + m_z * other.m_z;
    }

    /**
     * Gets the cross product of this vector and another.
     */
    @Nonnull
    public Cartesian cross(@Nonnull Cartesian other)
    {
        // For example, (1, 0, 0) crossed with (0, 1, 0) gives (0, 0, 1). Swapping the operands
        // negates the result.
        return new Cartesian(m_y * other.m_z - m_z * other.m_y, m_z * other.m_x - m_x * other.m_z, m_x * other.m_y - m_y * other.m_x);
    }

    /**
     * Adds two vectors.
     */
    @Nonnull
    public static Cartesian add(@Nonnull Cartesian left, @Nonnull Cartesian right)
    {
        return new Cartesian(left.m_x + right.m_x, left.m_y + right.m_y, left.m_z + right.m_z);
    }

    /**
     * Subtracts a vector from another.
     */
    @Nonnull
    public static Cartesian subtract(@Nonnull Cartesian left, @Nonnull Cartesian right)
    {
        return new Cartesian(left.m_x - right.m_x, left.m_y - right.m_y, left.m_z - right.m_z);
    }

    /**
     * Multiplies a vector by a number.
     */
    @Nonnull
    public static Cartesian multiply(@Nonnull Cartesian vector, double factor)
    {
        return new Cartesian(vector.m_x * factor, vector.m_y * factor, vector.m_z * factor);
    }

    /**
     * Divides a vector by a number.
     */
    @Nonnull
    public static Cartesian divide(@Nonnull Cartesian vector, double divisor)
    {
        // A zero divisor gives infinite or NaN components rather than an exception.
        return new Cartesian(vector.m_x / divisor, vector.m_y / divisor, vector.m_z / divisor);
    }

    @Override
    public String toString()
    {
        // For example, the vector (1, 2, 3) prints as "1.0, 2.0, 3.0".
        return m_x + ", " + m_y + ", " + m_z;
    }
}
