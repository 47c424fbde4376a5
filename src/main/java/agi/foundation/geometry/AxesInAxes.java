package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.Motion2;
import agi.foundation.MotionEvaluator2;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * The orientation of one set of axes relative to another.
 */
public final class AxesInAxes
{
    private final Axes m_axes;
    private final Axes m_inAxes;

    /**
     * Initializes the orientation of axes in other axes.
     * @param axes The axes whose orientation is described.
     * @param inAxes The axes relative to which it is described.
     */
    public AxesInAxes(Axes axes, Axes inAxes)
    {
        m_axes = axes;
        m_inAxes = inAxes;
    }

    /**
     * Gets an evaluator of the rotation that turns components in the inner axes ({@code inAxes})
     * into components in the axes; its first derivative is the angular velocity of the axes
     * relative to the inner axes, expressed in the axes, and further derivatives are its rates.
     * @param group The group that the evaluator belongs to.
     */
    public MotionEvaluator2<UnitQuaternion, Cartesian> getEvaluator(@Nonnull EvaluatorGroup group)
    {
        // Both inner evaluators join the group of this evaluator.
        return new Evaluator(group, m_axes.getEvaluator(group), m_inAxes.getEvaluator(group));
    }

    private static final class Evaluator extends MotionEvaluator2<UnitQuaternion, Cartesian>
    {
        private final MotionEvaluator2<UnitQuaternion, Cartesian> m_axes;
        private final MotionEvaluator2<UnitQuaternion, Cartesian> m_inAxes;

        Evaluator(EvaluatorGroup group, MotionEvaluator2<UnitQuaternion, Cartesian> axes, MotionEvaluator2<UnitQuaternion, Cartesian> inAxes)
        {
            super(group);
            m_axes = axes;
            m_inAxes = inAxes;
        }

        private Evaluator(Evaluator existingInstance, CopyContext context)
        {
            super(existingInstance, context);
            m_axes = context.updateReference(existingInstance.m_axes);
            m_inAxes = context.updateReference(existingInstance.m_inAxes);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return m_axes.getIsThreadSafe() && m_inAxes.getIsThreadSafe();
        }

        @Override
        public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate date, int order)
        {
            final Motion2<UnitQuaternion, Cartesian> axes = m_axes.evaluate(date, order);
            final Motion2<UnitQuaternion, Cartesian> inAxes = m_inAxes.evaluate(date, order);
            // The conjugate first turns inAxes components into root components, and the axes then
            // turn those into their own. multiply applies its right argument first.
            final UnitQuaternion rotation = UnitQuaternion.multiply(axes.getValue(), inAxes.getValue().conjugate());
            // These hold the angular velocity of the inner axes and its rates, derivatives 1 to
            // order. getDerivative(i + 1) is used because i starts at zero.
            final Cartesian[] innerRates = new Cartesian[order];
            for (int i = 0; i < order; i++)
            {
                innerRates[i] = inAxes.getDerivative(i + 1);
            }
            // The relative angular velocity is w = wAxes - R wInAxes. Its n-th derivative needs the
            // derivatives of R up to the n-th, which depend only on those of w below the n-th.
            final Cartesian[] rates = new Cartesian[order];
            // rates[n] may use only rates[0..n-1], so the entries must be filled in this order.
            // For n = 0 this gives w = wAxes - R wInAxes.
            for (int n = 0; n < order; n++)
            {
                // An all-zero translation of order n + 1 leaves only the turning by R and its
                // rates to act on the vector.
                final KinematicTransformation turn = new KinematicTransformation(new Motion1<Cartesian>(GeometryTransformer.zeros(n + 1)),
                                                                                 new Motion2<UnitQuaternion, Cartesian>(rotation, Arrays.copyOf(rates, n)));
                // This transforms wInAxes and its first n rates to order n. Entry n is the n-th
                // derivative of R wInAxes.
                final Cartesian turned = turn.transform(new Motion1<Cartesian>(Arrays.copyOf(innerRates, n + 1)), n).get(n);
                rates[n] = Cartesian.subtract(axes.getDerivative(n + 1), turned);
            }
            // For order 0, both loops are skipped and the motion holds the rotation alone.
            return new Motion2<UnitQuaternion, Cartesian>(rotation, rates);
        }
    }
}
