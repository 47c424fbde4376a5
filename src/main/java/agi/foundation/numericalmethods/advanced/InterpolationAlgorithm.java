package agi.foundation.numericalmethods.advanced;

import javax.annotation.Nonnull;

/**
 * A way of interpolating between sample points of a function of one variable.
 */
public abstract class InterpolationAlgorithm
{
    /**
     * Evaluates the function that passes through sample points, and its derivatives.
     * @param x The point at which to evaluate.
     * @param xValues The abscissas of the samples, all different.
     * @param yValues The values of the samples.
     * @param order The highest derivative wanted.
     * @return The value at {@code x} followed by its derivatives up to {@code order}.
     */
    @Nonnull
    public abstract double[] interpolate(double x, @Nonnull double[] xValues, @Nonnull double[] yValues, int order);
}
