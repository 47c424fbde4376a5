package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/**
 * An immutable quaternion of length one, representing a rotation. {@link #rotate} turns a vector
 * by the rotation; a quaternion that describes the orientation of one set of axes in another turns
 * the components of a vector in the other axes into its components in the first.
 */
public final class UnitQuaternion
{
    /**
     * One shared instance is enough, because instances never change.
     */
    private static final UnitQuaternion s_identity = new UnitQuaternion(1.0, 0.0, 0.0, 0.0);

    private final double m_w;
    private final double m_x;
    private final double m_y;
    private final double m_z;

    /**
     * Initializes the unit quaternion in the direction of the given components.
     * @param w The scalar component.
     * @param x The first component of the vector part.
     * @param y The second component of the vector part.
     * @param z The third component of the vector part.
     */
    public UnitQuaternion(double w, double x, double y, double z)
    {
        // The components are scaled to length one, so any nonzero multiple of a quaternion gives
        // the same rotation. (2, 0, 0, 0) becomes the identity.
        final double magnitude = Math.sqrt(w * w + x * x + y * y + z * z);
        m_w = w / magnitude;
        m_x = x / magnitude;
        m_y = y / magnitude;
        m_z = z / magnitude;
    }

    /**
     * Gets the quaternion of no rotation.
     */
    @Nonnull
    public static UnitQuaternion getIdentity()
    {
        return s_identity;
    }

    /**
     * Gets the inverse rotation.
     */
    @Nonnull
    public UnitQuaternion conjugate()
    {
        // Because the length is one, the conjugate is the inverse rotation.
        return new UnitQuaternion(m_w, -m_x, -m_y, -m_z);
    }

    /**
     * Composes two rotations: the result turns a vector by {@code right}, then by {@code left}.
     */
    @Nonnull
    public static UnitQuaternion multiply(@Nonnull UnitQuaternion left, @Nonnull UnitQuaternion right)
    {
        // This is the Hamilton product, and its order matters. multiply(a, b) turns by b first, so
        // swapping the arguments changes the rotation.
        return new UnitQuaternion(left.m_w * right.m_w - left.m_x * right.m_x - left.m_y * right.m_y - left.m_z * right.m_z,
                                  left.m_w * right.m_x + left.m_x * right.m_w + left.m_y * right.m_z - left.m_z * right.m_y,
                                  left.m_w * right.m_y - left.m_x * right.m_z + left.m_y * right.m_w + left.m_z * right.m_x,
                                  left.m_w * right.m_z + left.m_x * right.m_y - left.m_y * right.m_x + left.m_z * right.m_w);
    }

    /**
     * Turns a vector by this rotation.
     */
    @Nonnull
    public Cartesian rotate(@Nonnull Cartesian vector)
    {
        // v' = v + 2w (u x v) + 2 u x (u x v), with u the vector part.
        final Cartesian u = new Cartesian(m_x, m_y, m_z);
        // t = 2 (u x v).
        final Cartesian t = Cartesian.multiply(u.cross(vector), 2.0);
        // v + w t + u x t. For the identity, u is zero, so t is zero and v comes back unchanged.
        return Cartesian.add(Cartesian.add(vector, Cartesian.multiply(t, m_w)), u.cross(t));
    }
}
