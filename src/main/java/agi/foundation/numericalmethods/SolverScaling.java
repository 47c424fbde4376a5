package agi.foundation.numericalmethods;

/**
 * A scale factor by which the solver divides a value before it works with it; the base of the
 * variable and constraint scalings. Scalings of the same type and factor are equal.
 */
abstract class SolverScaling
{
    private final double m_scaleFactor;

    /**
     * The constructor is package-private, so only classes in this package can extend it.
     */
    SolverScaling(double scaleFactor)
    {
        m_scaleFactor = scaleFactor;
    }

    /**
     * Gets the factor by which the solver divides the value; 1 means no scaling.
     */
    public final double getScaleFactor()
    {
        return m_scaleFactor;
    }

    @Override
    public final boolean equals(Object obj)
    {
        // The class check keeps a variable scaling from equaling a constraint scaling with the
        // same factor.
        return obj != null && obj.getClass() == getClass() && ((SolverScaling) obj).m_scaleFactor == m_scaleFactor;
    }

    @Override
    public final int hashCode()
    {
        return Double.hashCode(m_scaleFactor);
    }
}
