package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.MotionEvaluator2;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Builds evaluators of the transformations between reference frames.
 */
public final class GeometryTransformer
{
    private GeometryTransformer()
    {
    }

    /**
     * Gets an evaluator of the transformation from one frame into another. Its motion at a date
     * holds, as its value, the {@link KinematicTransformation} with derivatives up to the order
     * asked for.
     * @param from The frame in which positions are given.
     * @param to The frame into which they are transformed.
     */
    @Nonnull
    public static MotionEvaluator1<KinematicTransformation> getReferenceFrameTransformation(@Nonnull ReferenceFrame from, @Nonnull ReferenceFrame to)
    {
        // Every call builds its own group for the evaluators of this transformation, not the
        // caller's group.
        final EvaluatorGroup group = new EvaluatorGroup();
        // AxesInAxes(to, from) turns from-axes components into to-axes components, the direction
        // of the transformation.
        return new Evaluator(group, new AxesInAxes(to.getAxes(), from.getAxes()).getEvaluator(group), from.getAxes().getEvaluator(group),
                             from.getOrigin().getEvaluator(group), to.getOrigin().getEvaluator(group));
    }

    /**
     * Gets an array of zero vectors.
     */
    static Cartesian[] zeros(int count)
    {
        final Cartesian[] result = new Cartesian[count];
        // Every entry is the same zero vector object.
        Arrays.fill(result, Cartesian.getZero());
        return result;
    }

    private static final class Evaluator extends MotionEvaluator1<KinematicTransformation>
    {
        private final MotionEvaluator2<UnitQuaternion, Cartesian> m_rotation;
        private final MotionEvaluator2<UnitQuaternion, Cartesian> m_fromAxes;
        private final MotionEvaluator1<Cartesian> m_fromOrigin;
        private final MotionEvaluator1<Cartesian> m_toOrigin;

        Evaluator(EvaluatorGroup group, MotionEvaluator2<UnitQuaternion, Cartesian> rotation, MotionEvaluator2<UnitQuaternion, Cartesian> fromAxes,
                  MotionEvaluator1<Cartesian> fromOrigin, MotionEvaluator1<Cartesian> toOrigin)
        {
            super(group);
            m_rotation = rotation;
            m_fromAxes = fromAxes;
            m_fromOrigin = fromOrigin;
            m_toOrigin = toOrigin;
        }

        private Evaluator(Evaluator existingInstance, CopyContext context)
        {
            super(existingInstance, context);
            m_rotation = context.updateReference(existingInstance.m_rotation);
            m_fromAxes = context.updateReference(existingInstance.m_fromAxes);
            m_fromOrigin = context.updateReference(existingInstance.m_fromOrigin);
            m_toOrigin = context.updateReference(existingInstance.m_toOrigin);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        @Override
        public boolean getIsThreadSafe()
        {
            // The result is thread-safe only when all four inner evaluators are.
            return m_rotation.getIsThreadSafe() && m_fromAxes.getIsThreadSafe() && m_fromOrigin.getIsThreadSafe() && m_toOrigin.getIsThreadSafe();
        }

        @Override
        public Motion1<KinematicTransformation> evaluate(@Nonnull JulianDate date, int order)
        {
            final Motion1<Cartesian> from = m_fromOrigin.evaluate(date, order);
            final Motion1<Cartesian> to = m_toOrigin.evaluate(date, order);
            // Position plus derivatives 1 to order gives order + 1 entries.
            final Cartesian[] offset = new Cartesian[order + 1];
            for (int k = 0; k <= order; k++)
            {
                // The offset runs from the to origin to the from origin, term by term for each
                // derivative.
                offset[k] = Cartesian.subtract(from.get(k), to.get(k));
            }
            // The offset of the origins is in the root frame; the translation is in the from frame.
            final Motion1<Cartesian> translation = new KinematicTransformation(new Motion1<Cartesian>(zeros(order + 1)), m_fromAxes.evaluate(date, order))
                .transform(new Motion1<Cartesian>(offset), order);
            // The outer motion holds only a value. The derivatives are carried inside the
            // translation and rotation it wraps.
            return new Motion1<KinematicTransformation>(new KinematicTransformation(translation, m_rotation.evaluate(date, order)));
        }
    }
}
