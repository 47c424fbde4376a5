package agi.foundation.numericalmethods;

import javax.annotation.Nonnull;

/**
 * How a constraint value is scaled before the solver sees it: the solver divides it by the scale factor.
 */
public final class SolverConstraintScaling extends SolverScaling
{
    /**
     * This is a shared instance, and any other constraint scaling with factor 1 equals it. For
     * example, with factor 1000 a constraint value of 2500 reaches the solver as 2.5.
     */
    private static final SolverConstraintScaling s_default = new SolverConstraintScaling(1.0);

    /**
     * Initializes a scaling.
     * @param scaleFactor The factor by which the solver divides the constraint value.
     */
    public SolverConstraintScaling(double scaleFactor)
    {
        super(scaleFactor);
    }

    /**
     * Gets the default scaling, which leaves the value unscaled.
     */
    @Nonnull
    public static SolverConstraintScaling getDefault()
    {
        return s_default;
    }
}
