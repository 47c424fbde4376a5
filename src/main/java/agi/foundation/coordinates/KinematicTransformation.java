package agi.foundation.coordinates;

import agi.foundation.Motion1;
import agi.foundation.Motion2;

import javax.annotation.Nonnull;

/**
 * The transformation of positions, and their derivatives, from one reference frame (the "from"
 * frame) into another (the "to" frame): a translation followed by a rotation, each with its rates.
 * A position r given in the from frame becomes R (r + t) in the to frame, where t is the translation
 * and R the rotation.
 */
public final class KinematicTransformation
{
    @Nonnull
    private final Motion1<Cartesian> m_translation;
    @Nonnull
    private final Motion2<UnitQuaternion, Cartesian> m_rotation;

    /**
     * Initializes a transformation.
     * @param translation The position of the from frame's origin relative to the to frame's origin,
     * expressed in the from frame's axes, with its derivatives as observed in the from frame.
     * @param rotation The rotation that turns components in the from frame's axes into components
     * in the to frame's axes; its first derivative is the angular velocity of the to axes relative
     * to the from axes, expressed in the to axes, and further derivatives are the rates of that
     * angular velocity.
     */
    public KinematicTransformation(@Nonnull Motion1<Cartesian> translation, @Nonnull Motion2<UnitQuaternion, Cartesian> rotation)
    {
        m_translation = translation;
        m_rotation = rotation;
    }

    /**
     * Transforms a position, with its derivatives as observed in the from frame, into the position
     * with its derivatives as observed in the to frame. The transformation and the motion must hold
     * at least {@code order} derivatives.
     * @param motion The position and its derivatives in the from frame.
     * @param order The highest derivative wanted.
     * @return The position and its derivatives in the to frame.
     */
    @Nonnull
    public Motion1<Cartesian> transform(@Nonnull Motion1<Cartesian> motion, int order)
    {
        // Entry 0 is the position and entries 1 through order are its derivatives.
        final Cartesian[] result = new Cartesian[order + 1];
        for (int k = 0; k <= order; k++)
        {
            // Leibniz: (R u)^(k) = sum of C(k, j) R^(j) u^(k - j), with u = r + t.
            Cartesian sum = Cartesian.getZero();
            for (int j = 0; j <= k; j++)
            {
                // The translation is added before the rotation is applied, giving R (r + t). Both
                // motions must hold at least order derivatives.
                final Cartesian u = Cartesian.add(motion.get(k - j), m_translation.get(k - j));
                // For example, k = 1 gives R u' + R' u, and k = 2 gives R u'' + 2 R' u' + R'' u.
                sum = Cartesian.add(sum, Cartesian.multiply(rotate(j, u), binomial(k, j)));
            }
            result[k] = sum;
        }
        return new Motion1<Cartesian>(result);
    }

    /**
     * Applies the j-th derivative of the rotation matrix to a vector, from R' = -[w x] R.
     */
    private Cartesian rotate(int j, Cartesian vector)
    {
        if (j == 0)
        {
            return m_rotation.getValue().rotate(vector);
        }
        Cartesian sum = Cartesian.getZero();
        for (int i = 0; i < j; i++)
        {
            // Differentiating R' = -[w x] R gives R^(j) as minus the sum of C(j - 1, i) w^(i) x
            // R^(j - 1 - i). Derivative i + 1 of the rotation is w^(i). The recursion repeats
            // work, so its cost grows quickly with j.
            final Cartesian term = m_rotation.getDerivative(i + 1).cross(rotate(j - 1 - i, vector));
            sum = Cartesian.subtract(sum, Cartesian.multiply(term, binomial(j - 1, i)));
        }
        return sum;
    }

    private static double binomial(int n, int k)
    {
        double result = 1.0;
        for (int i = 1; i <= k; i++)
        {
            // The division keeps each partial product whole. For example, binomial(4, 2) steps 1 *
            // 3 / 1 = 3, then 3 * 4 / 2 = 6.
            result = result * (n - k + i) / i;
        }
        return result;
    }
}
