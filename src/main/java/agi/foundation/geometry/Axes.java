package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion2;
import agi.foundation.MotionEvaluator2;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * The definition of a set of axes, whose orientation is evaluated relative to the root axes.
 */
public abstract class Axes extends DefinitionalObject
{
    /**
     * Built once. Its clone returns this same instance, so every copy refers to it.
     */
    private static final Axes s_root = new RootAxes();

    /**
     * Initializes new axes.
     */
    protected Axes()
    {
    }

    /**
     * Initializes a copy of axes.
     */
    protected Axes(@Nonnull Axes existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
    }

    /**
     * Gets the root axes, relative to which every orientation that an axes evaluator gives is
     * expressed.
     */
    @Nonnull
    public static Axes getRoot()
    {
        return s_root;
    }

    /**
     * Gets an evaluator of the orientation of these axes relative to the root axes: the rotation
     * that turns components in the root axes into components in these axes, whose first derivative
     * is the angular velocity of these axes relative to the root axes, expressed in these axes.
     * @param group The group that the evaluator belongs to.
     */
    public abstract MotionEvaluator2<UnitQuaternion, Cartesian> getEvaluator(@Nonnull EvaluatorGroup group);

    /**
     * The root axes: they are the reference of every orientation and do not turn.
     */
    private static final class RootAxes extends Axes
    {
        @Override
        public Object clone(CopyContext context)
        {
            // The root holds no state, so copies share the single instance.
            return this;
        }

        @Override
        protected boolean checkForSameDefinition(DefinitionalObject other)
        {
            // The root has no fields, so any two roots are the same definition.
            return other instanceof RootAxes;
        }

        @Override
        public MotionEvaluator2<UnitQuaternion, Cartesian> getEvaluator(@Nonnull EvaluatorGroup group)
        {
            return new MotionEvaluator2<UnitQuaternion, Cartesian>(group)
            {
                @Override
                public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate date, int order)
                {
                    // The root never turns: the identity for every date, and zeros(order) gives
                    // one zero vector per derivative asked for. Order 0 gives an empty array.
                    return new Motion2<UnitQuaternion, Cartesian>(UnitQuaternion.getIdentity(), GeometryTransformer.zeros(order));
                }

                @Override
                public Object clone(CopyContext context)
                {
                    // The evaluator keeps no state of its own, so copies share it.
                    return this;
                }

                @Override
                public boolean getIsThreadSafe()
                {
                    // It reads no fields and builds a new motion on each call.
                    return true;
                }
            };
        }
    }
}
