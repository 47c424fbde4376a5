package agi.foundation.numericalmethods;

import javax.annotation.Nonnull;

/**
 * How the variables are perturbed to compute numerical derivatives.
 */
public enum FiniteDifferenceMethod
{
    /**
     * One evaluation per variable, at the value plus its perturbation.
     */
    FORWARD,

    /**
     * Two evaluations per variable, at the value plus and minus its perturbation.
     */
    CENTRAL;

    /**
     * Gets the default method, {@link #FORWARD}.
     */
    @Nonnull
    public static FiniteDifferenceMethod getDefault()
    {
        // Forward costs one evaluation per variable for the derivatives, half as many as central.
        return FORWARD;
    }
}
