package agi.foundation.propagators;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

import static agi.foundation.coordinates.Cartesian.add;
import static agi.foundation.coordinates.Cartesian.divide;
import static agi.foundation.coordinates.Cartesian.multiply;
import static agi.foundation.coordinates.Cartesian.subtract;
import static agi.foundation.geometry.GeometryTransformer.getReferenceFrameTransformation;

/**
 * A launch-to-burnout trajectory in the central body's fixed frame. It is a cubic in time in each
 * fixed-frame component (a cubic Hermite curve): it starts at rest at the launch position at the
 * launch epoch and reaches the burnout position at the burnout epoch with the requested burnout
 * velocity, less any part of that velocity normal to the plane of the body's centre, the launch
 * point and the burnout point, so the curve stays in that plane and its ground track follows the
 * great ellipse between the two points. The burnout velocity is given by its magnitude, its
 * flight-path angle above the local horizontal and its azimuth from north towards east, in the
 * frame set by {@link #setBurnoutVelocityFrame}; "up" is the direction from the body's centre.
 * The curve's initial acceleration and burnout velocity follow from these conditions, so the
 * propagator raises its warnings when they differ from the set initial acceleration (along the
 * local vertical at launch) or from the requested burnout velocity.
 */
public class SimpleAscentPropagator
{
    /**
     * A relative tolerance, used for the plane test and for all three warnings.
     */
    private static final double s_tolerance = 1e-6;
    private static final double s_poleTolerance = 1e-10;

    /**
     * An unset order is 0, so the evaluator then gives the position alone.
     */
    private int m_order;
    private CentralBody m_centralBody;
    private double m_initialAcceleration;
    @Nonnull
    private SimpleAscentPropagatorAscentType m_ascentType = SimpleAscentPropagatorAscentType.getDefault();
    @Nonnull
    private SimpleAscentPropagatorBurnoutVelocityFrame m_burnoutVelocityFrame = SimpleAscentPropagatorBurnoutVelocityFrame.getDefault();
    private int m_numberOfSamplePoints;
    private double m_burnoutVelocityAzimuth;
    private double m_burnoutVelocityMagnitude;
    private double m_burnoutVelocityFlightPathAngle;
    private Cartographic m_burnoutPosition;
    private Cartographic m_launchPosition;
    private JulianDate m_launchEpoch;
    private JulianDate m_burnoutEpoch;
    /**
     * Null until a handler is added; getEvaluator then raises nothing.
     */
    private EventHandler<SimpleAscentPropagatorWarnings> m_warnings;

    /**
     * Sets the highest derivative of the position that the evaluator gives.
     */
    public final void setOrder(int value)
    {
        m_order = value;
    }

    /**
     * Sets the central body on whose shape the positions lie and in whose fixed frame the trajectory
     * is given.
     */
    public final void setCentralBody(CentralBody value)
    {
        m_centralBody = value;
    }

    /**
     * Sets the acceleration at launch along the local vertical, in metres per second squared.
     */
    public final void setInitialAcceleration(double value)
    {
        m_initialAcceleration = value;
    }

    /**
     * Sets the shape of the ascent curve.
     */
    public final void setAscentType(@Nonnull SimpleAscentPropagatorAscentType value)
    {
        m_ascentType = value;
    }

    /**
     * Sets the frame in which the burnout velocity is given.
     */
    public final void setBurnoutVelocityFrame(@Nonnull SimpleAscentPropagatorBurnoutVelocityFrame value)
    {
        m_burnoutVelocityFrame = value;
    }

    /**
     * Sets the number of sample points. The curve is analytic and needs no samples, so the number
     * is only kept.
     */
    public final void setNumberOfSamplePoints(int value)
    {
        m_numberOfSamplePoints = value;
    }

    /**
     * Sets the burnout velocity's azimuth, from north towards east, in radians.
     */
    public final void setBurnoutVelocityAzimuth(double value)
    {
        m_burnoutVelocityAzimuth = value;
    }

    /**
     * Sets the burnout velocity's magnitude, in metres per second.
     */
    public final void setBurnoutVelocityMagnitude(double value)
    {
        m_burnoutVelocityMagnitude = value;
    }

    /**
     * Sets the burnout velocity's flight-path angle above the local horizontal, in radians.
     */
    public final void setBurnoutVelocityFightPathAngle(double value)
    {
        m_burnoutVelocityFlightPathAngle = value;
    }

    /**
     * Sets the burnout position on the central body's shape.
     */
    public final void setBurnoutPosition(Cartographic value)
    {
        m_burnoutPosition = value;
    }

    /**
     * Sets the launch position on the central body's shape.
     */
    public final void setLaunchPosition(Cartographic value)
    {
        m_launchPosition = value;
    }

    /**
     * Sets the launch epoch.
     */
    public final void setLaunchEpoch(JulianDate value)
    {
        m_launchEpoch = value;
    }

    /**
     * Sets the burnout epoch.
     */
    public final void setBurnoutEpoch(JulianDate value)
    {
        m_burnoutEpoch = value;
    }

    /**
     * Adds a handler of the warnings raised by {@link #getEvaluator} when the trajectory cannot meet
     * the set conditions.
     */
    public final void addWarningsHandler(EventHandler<SimpleAscentPropagatorWarnings> handler)
    {
        m_warnings = EventHandler.combine(m_warnings, handler);
    }

    /**
     * Removes a handler of the warnings.
     */
    public final void removeWarningsHandler(EventHandler<SimpleAscentPropagatorWarnings> handler)
    {
        m_warnings = EventHandler.remove(m_warnings, handler);
    }

    /**
     * Builds the trajectory from the current settings, raises the warnings for the conditions it
     * cannot meet, and gets an evaluator of its fixed-frame position with derivatives up to the
     * smaller of the asked order and the order set by {@link #setOrder}.
     */
    @Nonnull
    public final MotionEvaluator1<Cartesian> getEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The central body, both positions and both epochs must be set before this is called.
        final Cartesian launch = m_centralBody.getShape().cartographicToCartesian(m_launchPosition);
        final Cartesian burnout = m_centralBody.getShape().cartographicToCartesian(m_burnoutPosition);
        // Only the burnout point is tested, because the local axes are built only there.
        final boolean atPole = m_burnoutPosition.isAtPole(s_poleTolerance);
        // For an inertial velocity, the conversion uses the inertial-to-fixed transformation at
        // the burnout epoch, to first order. The result is the velocity as observed in the fixed
        // frame.
        final Cartesian requested = m_burnoutVelocityFrame == SimpleAscentPropagatorBurnoutVelocityFrame.FIXED_FRAME
            ? multiply(direction(burnout, atPole, m_burnoutVelocityFlightPathAngle, m_burnoutVelocityAzimuth), m_burnoutVelocityMagnitude)
            : mixedFixedPositionAndInertialVelocityToMotionFixed(atPole,
                  getReferenceFrameTransformation(m_centralBody.getInertialFrame(), m_centralBody.getFixedFrame()).evaluate(m_burnoutEpoch, 1),
                  burnout, m_burnoutVelocityMagnitude, m_burnoutVelocityFlightPathAngle, m_burnoutVelocityAzimuth).getFirstDerivative();
        // When launch and burnout lie on one line through the centre, no plane is defined and the
        // whole requested velocity is kept.
        final Cartesian normal = launch.cross(burnout);
        // Compares the sine of the angle between launch and burnout with s_tolerance. Above it,
        // the component along the plane normal is removed: v - n (v·n)/|n|².
        final Cartesian reached = normal.getMagnitude() > s_tolerance * launch.getMagnitude() * burnout.getMagnitude()
            ? subtract(requested, multiply(normal, requested.dot(normal) / normal.getMagnitudeSquared()))
            : requested;

        // Hermite cubic from rest: launch + c2 t^2 + c3 t^3, t in seconds from launch.
        final double duration = m_burnoutEpoch.subtract(m_launchEpoch).getTotalSeconds();
        final Cartesian chord = subtract(burnout, launch);
        // Solves p(T) = burnout and p'(T) = reached for the cubic. c2 = (3D - VT)/T² and c3 = (VT
        // - 2D)/T³. For example, T = 100 s, D = 1000 m and V = 10 m/s give c2 = 0.2 and c3 =
        // -0.001. Check: p(100) = 2000 - 1000 = 1000, and p'(100) = 40 - 30 = 10.
        final Cartesian c2 = divide(subtract(multiply(chord, 3.0), multiply(reached, duration)), duration * duration);
        final Cartesian c3 = divide(subtract(multiply(reached, duration), multiply(chord, 2.0)), duration * duration * duration);

        final Cartesian up = unit(burnout);
        // Both angles are measured from the horizontal at the burnout point.
        final boolean angleMismatch = Math.abs(flightPathAngle(reached, up) - flightPathAngle(requested, up)) > s_tolerance;
        // The cubic's acceleration at launch is 2 c2. It is fixed by the end conditions, so the
        // set acceleration can only be checked, not imposed.
        final boolean accelerationMismatch = differ(multiply(c2, 2.0), multiply(unit(launch), m_initialAcceleration));
        final boolean velocityMismatch = differ(reached, requested);
        // Read once, so the null test and the call use the same handlers.
        final EventHandler<SimpleAscentPropagatorWarnings> warnings = m_warnings;
        if (warnings != null && (angleMismatch || accelerationMismatch || velocityMismatch))
        {
            warnings.invoke(this, new SimpleAscentPropagatorWarnings(angleMismatch, accelerationMismatch, velocityMismatch));
        }
        // The coefficients are c0 to c3. c1 is zero because the curve starts at rest.
        return new Evaluator(group, m_launchEpoch, new Cartesian[] { launch, Cartesian.getZero(), c2, c3 }, m_order);
    }

    /**
     * Gets the fixed-frame motion at a fixed position whose velocity is given in the inertial frame
     * by magnitude, flight-path angle above the local horizontal and azimuth from north towards
     * east, with the local east, north and up directions taken at the fixed position ("up" from the
     * body's centre). At a pole, where north is undefined, east is the fixed y axis, the limit along
     * the prime meridian.
     * @param atPole Whether the position is at a pole.
     * @param inertialToFixed The transformation from the inertial frame into the fixed frame, with
     * at least its first derivatives.
     * @param fixedPosition The position in the fixed frame.
     * @param velocityMagnitude The magnitude of the inertial velocity.
     * @param flightPathAngle The flight-path angle, in radians.
     * @param azimuth The azimuth, in radians.
     * @return The fixed position and its velocity as observed in the fixed frame, R v - w x r.
     */
    @Nonnull
    public static Motion1<Cartesian> mixedFixedPositionAndInertialVelocityToMotionFixed(boolean atPole, @Nonnull Motion1<KinematicTransformation> inertialToFixed,
                                                                                        @Nonnull Cartesian fixedPosition, double velocityMagnitude,
                                                                                        double flightPathAngle, double azimuth)
    {
        final KinematicTransformation transformation = inertialToFixed.getValue();
        // The images of the inertial axes, less the image of the origin, are the rotation's columns;
        // the inertial components of a fixed vector are its dot products with them.
        final Cartesian shift = transformation.transform(new Motion1<Cartesian>(Cartesian.getZero()), 0).getValue();
        final Cartesian[] axes = new Cartesian[3];
        for (int i = 0; i < 3; i++)
        {
            final Cartesian axis = new Cartesian(i == 0 ? 1.0 : 0.0, i == 1 ? 1.0 : 0.0, i == 2 ? 1.0 : 0.0);
            // Column i of the rotation. Dotting a fixed vector with the columns applies the
            // transpose, which gives its inertial components.
            axes[i] = subtract(transformation.transform(new Motion1<Cartesian>(axis), 0).getValue(), shift);
        }
        final Cartesian velocity = multiply(direction(fixedPosition, atPole, flightPathAngle, azimuth), velocityMagnitude);
        // The velocity is built from local axes at the fixed position and expressed in inertial
        // components. The first-order transform then yields the fixed-frame velocity.
        final Motion1<Cartesian> inertial = new Motion1<Cartesian>(inAxes(axes, subtract(fixedPosition, shift)), inAxes(axes, velocity));
        // The given fixed position is kept as it is; only the derivative comes from the transform.
        return new Motion1<Cartesian>(fixedPosition, transformation.transform(inertial, 1).getFirstDerivative());
    }

    private static Cartesian inAxes(Cartesian[] axes, Cartesian vector)
    {
        return new Cartesian(axes[0].dot(vector), axes[1].dot(vector), axes[2].dot(vector));
    }

    /**
     * Gets the unit vector at a flight-path angle and azimuth in the local east, north and up axes
     * at a position.
     */
    private static Cartesian direction(Cartesian position, boolean atPole, double flightPathAngle, double azimuth)
    {
        final Cartesian up = unit(position);
        // East is z × up, normalized. At a pole that vector has zero length, so the y axis is
        // used. For up = (1, 0, 0), east is (0, 1, 0) and north is (0, 0, 1).
        final Cartesian east = atPole ? new Cartesian(0.0, 1.0, 0.0) : unit(new Cartesian(-up.getY(), up.getX(), 0.0));
        final Cartesian north = up.cross(east);
        final double horizontal = Math.cos(flightPathAngle);
        // An azimuth of 0 points north and π/2 points east. A flight-path angle of π/2 points
        // straight up.
        return add(add(multiply(east, horizontal * Math.sin(azimuth)), multiply(north, horizontal * Math.cos(azimuth))),
                   multiply(up, Math.sin(flightPathAngle)));
    }

    private static double flightPathAngle(Cartesian velocity, Cartesian up)
    {
        final double vertical = velocity.dot(up);
        // The horizontal part is never negative, so the angle lies in [-π/2, π/2].
        return Math.atan2(vertical, subtract(velocity, multiply(up, vertical)).getMagnitude());
    }

    private static boolean differ(Cartesian actual, Cartesian expected)
    {
        // Relative to the expected magnitude, with a floor of 1, so near-zero vectors are compared
        // against an absolute 1e-6.
        return subtract(actual, expected).getMagnitude() > s_tolerance * Math.max(1.0, expected.getMagnitude());
    }

    private static Cartesian unit(Cartesian vector)
    {
        return divide(vector, vector.getMagnitude());
    }

    /**
     * Evaluates the cubic: the sum of c_j t^j, t in seconds from the launch epoch.
     */
    private static final class Evaluator extends MotionEvaluator1<Cartesian>
    {
        private final JulianDate m_epoch;
        private final Cartesian[] m_coefficients;
        private final int m_order;

        Evaluator(EvaluatorGroup group, JulianDate epoch, Cartesian[] coefficients, int order)
        {
            super(group);
            m_epoch = epoch;
            m_coefficients = coefficients;
            m_order = order;
        }

        @Override
        public Motion1<Cartesian> evaluate(@Nonnull JulianDate date, int order)
        {
            // Dates outside launch to burnout are not clamped; they follow the cubic beyond its
            // ends.
            final double t = date.subtract(m_epoch).getTotalSeconds();
            // Derivatives above the order set at construction are never returned, whatever is
            // asked.
            final Cartesian[] result = new Cartesian[Math.min(order, m_order) + 1];
            for (int k = 0; k < result.length; k++)
            {
                // Horner's rule on the k-th derivative, whose coefficients are c_j j! / (j - k)!.
                Cartesian sum = Cartesian.getZero();
                // For k above 3 the loop does not run, so those derivatives are zero.
                for (int j = m_coefficients.length - 1; j >= k; j--)
                {
                    double factor = 1.0;
                    for (int i = 0; i < k; i++)
                    {
                        // The factor is j! / (j - k)!. For j = 3 and k = 2 it is 6, so the term c3
                        // t³ contributes 6 c3 t.
                        factor *= j - i;
                    }
                    sum = add(multiply(sum, t), multiply(m_coefficients[j], factor));
                }
                result[k] = sum;
            }
            return new Motion1<Cartesian>(result);
        }

        @Override
        public Object clone(CopyContext context)
        {
            // Returns itself, because its fields are final and the coefficient array is never
            // written after construction.
            return this;
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return true;
        }
    }
}
