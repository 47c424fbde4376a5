package agi.foundation.numericalmethods;

import javax.annotation.Nonnull;

/**
 * How a variable value is scaled before the solver sees it: the solver divides it by the scale factor.
 */
public final class SolverVariableScaling extends SolverScaling
{
    /**
     * This is a shared instance, equal to any variable scaling of factor 1. For example, factor
     * 0.01 turns a variable value of 3 into 300 for the solver.
     */
    private static final SolverVariableScaling s_default = new SolverVariableScaling(1.0);

    /**
     * Initializes a scaling.
     * @param scaleFactor The factor by which the solver divides the variable value.
     */
    public SolverVariableScaling(double scaleFactor)
    {
        super(scaleFactor);
    }

    /**
     * Gets the default scaling, which leaves the value unscaled.
     */
    @Nonnull
    public static SolverVariableScaling getDefault()
    {
        return s_default;
    }
}
