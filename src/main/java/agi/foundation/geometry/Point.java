package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * The definition of a point in space, whose position is evaluated in the root frame: the frame
 * made of the root point and the root axes.
 */
public abstract class Point extends DefinitionalObject
{
    /**
     * Created once when the class loads; getRoot always returns this one instance.
     */
    private static final Point s_root = new RootPoint();

    /**
     * Initializes a new point.
     */
    protected Point()
    {
    }

    /**
     * Initializes a copy of a point.
     */
    protected Point(@Nonnull Point existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
    }

    /**
     * Gets the root point, the origin of every position that a point evaluator gives.
     */
    @Nonnull
    public static Point getRoot()
    {
        return s_root;
    }

    /**
     * Gets an evaluator of the position of this point in the root frame, with its derivatives as
     * observed in that frame.
     * @param group The group that the evaluator belongs to.
     */
    public abstract MotionEvaluator1<Cartesian> getEvaluator(@Nonnull EvaluatorGroup group);

    /**
     * The root point: it is at the origin of the root frame and does not move.
     */
    private static final class RootPoint extends Point
    {
        @Override
        public Object clone(CopyContext context)
        {
            // The root point has no settings, so it is its own copy.
            return this;
        }

        @Override
        protected boolean checkForSameDefinition(DefinitionalObject other)
        {
            // Every root point is the same definition, because it has no settings to compare.
            return other instanceof RootPoint;
        }

        @Override
        public MotionEvaluator1<Cartesian> getEvaluator(@Nonnull EvaluatorGroup group)
        {
            return new MotionEvaluator1<Cartesian>(group)
            {
                @Override
                public Motion1<Cartesian> evaluate(@Nonnull JulianDate date, int order)
                {
                    // Holds order + 1 values: the position and its derivatives up to order, all
                    // zero. For example, order 2 gives position, velocity and acceleration.
                    return new Motion1<Cartesian>(GeometryTransformer.zeros(order + 1));
                }

                @Override
                public Object clone(CopyContext context)
                {
                    return this;
                }

                @Override
                public boolean getIsThreadSafe()
                {
                    // Keeps no state and builds a new result on each call, so it may be shared
                    // between threads.
                    return true;
                }
            };
        }
    }
}
