package agi.foundation.numericalmethods;

import agi.foundation.DateMotionCollection1;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.numericalmethods.advanced.InterpolationAlgorithm;
import agi.foundation.time.JulianDate;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Interpolates a position, and its derivatives, between dated samples. Each derivative that the
 * samples hold is interpolated from the samples of it; higher derivatives come from differentiating
 * the interpolation of the highest one the samples hold.
 */
public class TranslationalMotionInterpolator
{
    /**
     * getEvaluator reads the settings once, so later setter calls do not change an evaluator
     * already made.
     */
    private InterpolationAlgorithm m_interpolationAlgorithm;
    private int m_degree;
    private DateMotionCollection1<Cartesian> m_data;

    /**
     * Sets the algorithm that interpolates between the samples.
     */
    public final void setInterpolationAlgorithm(InterpolationAlgorithm value)
    {
        m_interpolationAlgorithm = value;
    }

    /**
     * Sets the degree of interpolation: each evaluation uses the degree plus one samples nearest
     * its date, or every sample when there are fewer.
     */
    public final void setDegree(int value)
    {
        m_degree = value;
    }

    /**
     * Sets the samples, in increasing order of date.
     */
    public final void setData(DateMotionCollection1<Cartesian> value)
    {
        m_data = value;
    }

    /**
     * Gets an evaluator of the interpolated motion, made from the current settings.
     */
    @Nonnull
    public final MotionEvaluator1<Cartesian> getEvaluator()
    {
        final InterpolationAlgorithm algorithm = m_interpolationAlgorithm;
        final List<JulianDate> dates = m_data.getDates();
        final List<Motion1<Cartesian>> motions = m_data.getMotions();
        // This is the window size. For example, degree 7 with 5 samples uses all 5.
        final int count = Math.min(m_degree + 1, dates.size());
        return new MotionEvaluator1<Cartesian>(new EvaluatorGroup())
        {
            @Override
            public Motion1<Cartesian> evaluate(@Nonnull JulianDate date, int order)
            {
                final double[] offsets = new double[dates.size()];
                // This ends as the index of the first sample at or after the date, or as the
                // sample count when every sample is earlier.
                int first = dates.size();
                for (int i = offsets.length - 1; i >= 0; i--)
                {
                    // Offsets are seconds from the date, so interpolating at 0 gives the value at
                    // the date.
                    offsets[i] = dates.get(i).subtract(date).getTotalSeconds();
                    first = offsets[i] >= 0.0 ? i : first;
                }
                // Grow the window [first, end) towards whichever neighbour is nearer the date.
                int end = first;
                while (end - first < count)
                {
                    // The earlier sample is taken when none remain after the window or when it is
                    // no farther than the next one, so ties go earlier. For example, offsets -3,
                    // -1, 2, 4 with count 3 give the window -3, -1, 2.
                    if (end == offsets.length || (first > 0 && -offsets[first - 1] <= offsets[end]))
                    {
                        first--;
                    }
                    else
                    {
                        end++;
                    }
                }
                final double[] x = Arrays.copyOfRange(offsets, first, end);
                // This is the lowest order every sample in the window holds, capped at the
                // requested order.
                int held = order;
                for (int i = first; i < end; i++)
                {
                    held = Math.min(held, motions.get(i).getOrder());
                }
                final Cartesian[] result = new Cartesian[order + 1];
                for (int k = 0; k <= held; k++)
                {
                    final double[][] components = new double[3][count];
                    for (int i = 0; i < count; i++)
                    {
                        final Cartesian sample = motions.get(first + i).get(k);
                        components[0][i] = sample.getX();
                        components[1][i] = sample.getY();
                        components[2][i] = sample.getZ();
                    }
                    // Only the highest held derivative is differentiated further. For example,
                    // order 2 with samples holding velocity: positions give result[0], and
                    // velocities give result[1] and, differentiated once, result[2].
                    final int derivatives = k == held ? order - held : 0;
                    final double[] cx = algorithm.interpolate(0.0, x, components[0], derivatives);
                    final double[] cy = algorithm.interpolate(0.0, x, components[1], derivatives);
                    final double[] cz = algorithm.interpolate(0.0, x, components[2], derivatives);
                    for (int d = 0; d <= derivatives; d++)
                    {
                        result[k + d] = new Cartesian(cx[d], cy[d], cz[d]);
                    }
                }
                return new Motion1<Cartesian>(result);
            }

            @Override
            public Object clone(CopyContext context)
            {
                // evaluate uses only local arrays and values captured at creation, so a copy can
                // be this same instance.
                return this;
            }

            @Override
            public boolean getIsThreadSafe()
            {
                return true;
            }
        };
    }
}
