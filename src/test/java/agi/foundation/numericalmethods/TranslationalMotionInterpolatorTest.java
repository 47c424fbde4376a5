/*
 * Checks that degree-3 Lagrange interpolation reproduces a cubic trajectory exactly, in both
 * position and first derivative. Samples are taken every 60 s over 600 s from J2000. The
 * evaluation at 250.5 s falls between samples, so the result must come from the interpolating
 * polynomial.
 */
package agi.foundation.numericalmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import agi.foundation.DateMotionCollection1;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.numericalmethods.advanced.LagrangePolynomialApproximation;
import agi.foundation.time.TimeConstants;

import org.junit.jupiter.api.Test;

class TranslationalMotionInterpolatorTest
{
    @Test
    void lagrangeInterpolationIsExactOnAPolynomialOfItsDegree()
    {
        final DateMotionCollection1<Cartesian> samples = new DateMotionCollection1<Cartesian>();
        for (int i = 0; i <= 10; i++)
        {
            // Eleven samples at 0, 60, …, 600 s. Each holds only a position, so the rate has to
            // come from differentiating the interpolant.
            samples.add(TimeConstants.J2000.addSeconds(60.0 * i), new Motion1<Cartesian>(cubic(60.0 * i)));
        }
        final TranslationalMotionInterpolator interpolator = new TranslationalMotionInterpolator();
        interpolator.setInterpolationAlgorithm(new LagrangePolynomialApproximation());
        interpolator.setDegree(3);
        interpolator.setData(samples);

        final Motion1<Cartesian> motion = interpolator.getEvaluator().evaluate(TimeConstants.J2000.addSeconds(250.5), 1);
        assertEquals(0.0, Cartesian.subtract(motion.getValue(), cubic(250.5)).getMagnitude(), 1e-8);
        // Derivative of cubic: x' = 2 − 0.1t + 3e-4 t², y' = −1, z' = 0.02t. At t = 250.5, x' = 2
        // − 25.05 + 18.825075 = −4.224925.
        final Cartesian rate = new Cartesian(2.0 - 0.1 * 250.5 + 3e-4 * 250.5 * 250.5, -1.0, 0.02 * 250.5);
        assertEquals(0.0, Cartesian.subtract(motion.getFirstDerivative(), rate).getMagnitude(), 1e-10);
    }

    /**
     * The x part is of degree 3, y is linear and z is quadratic. Degree 3 is therefore the lowest
     * degree that fits all three exactly.
     */
    private static Cartesian cubic(double t)
    {
        return new Cartesian(3.0 + 2.0 * t - 0.05 * t * t + 1e-4 * t * t * t, 7.0 - t, 0.01 * t * t);
    }
}
