package agi.foundation.numericalmethods.advanced;

import javax.annotation.Nonnull;

/**
 * Interpolation by the polynomial of least degree that passes through every sample point (one
 * degree less than the number of samples).
 */
public class LagrangePolynomialApproximation extends InterpolationAlgorithm
{
    @Override
    @Nonnull
    public double[] interpolate(double x, @Nonnull double[] xValues, @Nonnull double[] yValues, int order)
    {
        // Needs at least one sample: with empty arrays, last is -1 and c[last] throws. Equal x
        // values divide by zero in the divided differences.
        final int last = xValues.length - 1;
        // Newton's divided differences: p(t) = c0 + (t - x0)(c1 + (t - x1)(c2 + ...)).
        final double[] c = yValues.clone();
        for (int j = 1; j <= last; j++)
        {
            // Runs downwards so that c[i - 1] still holds the previous column's difference when
            // c[i] is updated.
            for (int i = last; i >= j; i--)
            {
                c[i] = (c[i] - c[i - 1]) / (xValues[i] - xValues[i - j]);
            }
        }
        // Horner's scheme on the nested form, carrying the Taylor coefficients p^(k)(x) / k!.
        final double[] result = new double[order + 1];
        result[0] = c[last];
        for (int i = last - 1; i >= 0; i--)
        {
            // Runs downwards so result[k - 1] is still the value from before this step. An order
            // above the polynomial's degree leaves the higher entries zero.
            for (int k = order; k >= 1; k--)
            {
                result[k] = result[k] * (x - xValues[i]) + result[k - 1];
            }
            result[0] = result[0] * (x - xValues[i]) + c[i];
        }
        // Turns the Taylor coefficients into derivatives: entry 2 is multiplied by 2, entry 3 by
        // 6.
        double factorial = 1.0;
        for (int k = 2; k <= order; k++)
        {
            factorial *= k;
            result[k] *= factorial;
        }
        return result;
    }
}
