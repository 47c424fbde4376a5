package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion2;
import agi.foundation.MotionEvaluator2;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.Ellipsoid;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A body such as a planet, centred at the root point: its ellipsoidal shape, its inertial frame
 * (the root point and the root axes) and its fixed frame, which turns about the inertial z axis at
 * the body's rotation rate.
 */
public class CentralBody extends DefinitionalObject
{
    private final Ellipsoid m_shape;
    private final ReferenceFrame m_inertialFrame;
    private final ReferenceFrame m_fixedFrame;

    /**
     * Initializes a central body.
     * @param equatorialRadius The radius at the equator, in metres.
     * @param polarRadius The distance from the centre to a pole, in metres.
     * @param rotationRate The rate at which the fixed frame turns about the inertial z axis, in
     * radians per second.
     * @param referenceEpoch The date at which the rotation angle is given.
     * @param rotationAngleAtEpoch The angle from the inertial x axis to the fixed x axis, about the
     * z axis, at the reference epoch, in radians.
     */
    public CentralBody(double equatorialRadius, double polarRadius, double rotationRate, @Nonnull JulianDate referenceEpoch, double rotationAngleAtEpoch)
    {
        // Both frames are centred at the root point, so the inertial and fixed frames differ only
        // in their axes.
        m_shape = new Ellipsoid(equatorialRadius, polarRadius);
        m_inertialFrame = new ReferenceFrame(Point.getRoot(), Axes.getRoot());
        m_fixedFrame = new ReferenceFrame(Point.getRoot(), new FixedAxes(rotationRate, referenceEpoch, rotationAngleAtEpoch));
    }

    /**
     * Initializes a copy of a central body.
     */
    protected CentralBody(@Nonnull CentralBody existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The copy shares the same Ellipsoid instance, while the frames go through the copy
        // context, so a copied object graph can point at copied frames.
        m_shape = existingInstance.m_shape;
        m_inertialFrame = context.updateReference(existingInstance.m_inertialFrame);
        m_fixedFrame = context.updateReference(existingInstance.m_fixedFrame);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new CentralBody(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // The classes must match exactly, so a subclass instance never has the same definition as
        // a plain CentralBody.
        return other != null && other.getClass() == getClass() && m_shape.equals(((CentralBody) other).m_shape)
            && areSameDefinition(m_fixedFrame, ((CentralBody) other).m_fixedFrame);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // This hashes the same members that checkForSameDefinition compares, which keeps equal
        // definitions hashing alike.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), m_shape.hashCode(), getDefinitionHashCode(m_fixedFrame));
    }

    /**
     * Gets the shape of the body, on which fixed-frame positions convert to cartographic ones.
     */
    @Nonnull
    public final Ellipsoid getShape()
    {
        return m_shape;
    }

    /**
     * Gets the inertial frame: the root point and the root axes.
     */
    @Nonnull
    public final ReferenceFrame getInertialFrame()
    {
        return m_inertialFrame;
    }

    /**
     * Gets the fixed frame, which turns with the body.
     */
    @Nonnull
    public final ReferenceFrame getFixedFrame()
    {
        return m_fixedFrame;
    }

    /**
     * Axes turning about the root z axis at a constant rate.
     */
    private static final class FixedAxes extends Axes
    {
        private final double m_rate;
        private final JulianDate m_epoch;
        private final double m_angleAtEpoch;

        FixedAxes(double rate, JulianDate epoch, double angleAtEpoch)
        {
            m_rate = rate;
            m_epoch = epoch;
            m_angleAtEpoch = angleAtEpoch;
        }

        private FixedAxes(FixedAxes existingInstance, CopyContext context)
        {
            super(existingInstance, context);
            m_rate = existingInstance.m_rate;
            m_epoch = existingInstance.m_epoch;
            m_angleAtEpoch = existingInstance.m_angleAtEpoch;
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new FixedAxes(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(DefinitionalObject other)
        {
            if (!(other instanceof FixedAxes))
            {
                return false;
            }
            final FixedAxes axes = (FixedAxes) other;
            return m_rate == axes.m_rate && m_epoch.equals(axes.m_epoch) && m_angleAtEpoch == axes.m_angleAtEpoch;
        }

        @Override
        protected int computeCurrentDefinitionHashCode()
        {
            return HashCode.combine(super.computeCurrentDefinitionHashCode(), Double.hashCode(m_rate), m_epoch.hashCode(), Double.hashCode(m_angleAtEpoch));
        }

        @Override
        public MotionEvaluator2<UnitQuaternion, Cartesian> getEvaluator(@Nonnull EvaluatorGroup group)
        {
            // The anonymous evaluator captures these final locals and reads nothing else from the
            // axes.
            final double rate = m_rate;
            final JulianDate epoch = m_epoch;
            final double angleAtEpoch = m_angleAtEpoch;
            return new MotionEvaluator2<UnitQuaternion, Cartesian>(group)
            {
                @Override
                public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate date, int order)
                {
                    // The angle grows linearly with the seconds since the epoch. For example, a
                    // rate of 7.292115e-5 rad/s one hour after the epoch, with a zero angle at the
                    // epoch, gives 0.2625 rad. Dates before the epoch give smaller angles.
                    final double angle = angleAtEpoch + rate * date.subtract(epoch).getTotalSeconds();
                    // This holds derivatives 1 through order. An order of 0 gives an empty array
                    // and only the orientation, and a negative order throws
                    // NegativeArraySizeException.
                    final Cartesian[] rates = new Cartesian[order];
                    // Derivatives beyond the first are zero because the rate is constant.
                    Arrays.fill(rates, Cartesian.getZero());
                    if (order > 0)
                    {
                        // The first derivative is the angular velocity, which lies along the z
                        // axis.
                        rates[0] = new Cartesian(0.0, 0.0, rate);
                    }
                    // Fixed components are the root ones turned by minus the angle about z.
                    return new Motion2<UnitQuaternion, Cartesian>(new UnitQuaternion(Math.cos(angle / 2.0), 0.0, 0.0, -Math.sin(angle / 2.0)), rates);
                }

                @Override
                public Object clone(CopyContext context)
                {
                    // The evaluator holds only final captured values, so it serves as its own
                    // copy.
                    return this;
                }

                @Override
                public boolean getIsThreadSafe()
                {
                    // Evaluation reads only final captured values and keeps no state between
                    // calls.
                    return true;
                }
            };
        }
    }
}
