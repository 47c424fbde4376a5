package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Holds the results from the propagation of the basic launch segment.
 *
 */
public class BasicLaunchSegmentResults extends SegmentResults
{
    /**
     * Initializes a new instance of the {@link BasicLaunchSegmentResults}
     * class.
     *
     * @param propagator The segment propagator these results are associated
     *                   with.
     */
    public BasicLaunchSegmentResults(@Nonnull SegmentPropagator propagator)
    {
        // The license is checked after the base constructor, so base construction happens even
        // when the check fails.
        super(propagator);
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link BasicLaunchSegmentResults}
     * class as a shallow copy of the source object.
     *
     * @param source The object to shallow copy.
     */
    public BasicLaunchSegmentResults(
        @Nonnull BasicLaunchSegmentResults source,
        @Nonnull CopyContext context)
    {
        // The three flags are copied by value; only the base state goes through the context.
        super(source, context);

        setFinalFlightPathAngleMismatch(source.getFinalFlightPathAngleMismatch());
        setUnableToMeetConditionsWithSetInitialAcceleration(source.getUnableToMeetConditionsWithSetInitialAcceleration());
        setVelocityDiscontinuityAtBurnout(source.getVelocityDiscontinuityAtBurnout());
    }

    /**
     * Creates a copy of this basic launch segment results.
     *
     * @param context The CopyContext (cache) to use during the cloning
     *                operation.
     * @return The cloned object.
     */
    public Object clone(CopyContext context)
    {
        return new BasicLaunchSegmentResults(this, context);
    }

    /**
     * Gets or sets a value indicating whether the resulting final flight path
     * angle did not match the flight path angle from targeting within a given
     * tolerance.
     *
     */
    public final boolean getFinalFlightPathAngleMismatch()
    {
        return finalFlightPathAngleMismatch;
    }

    /**
     * These setters are public and have no freeze check, so the propagator may set the flags at
     * any time.
     */
    public final void setFinalFlightPathAngleMismatch(boolean value)
    {
        finalFlightPathAngleMismatch = value;
    }
    private boolean finalFlightPathAngleMismatch;

    /**
     * Gets or sets a value indicating whether this segment was unable to
     * successfully meet specified conditions as the initial acceleration
     * has been set.
     *
     */
    public final boolean getUnableToMeetConditionsWithSetInitialAcceleration()
    {
        return unableToMeetConditionsWithSetInitialAcceleration;
    }

    public final void setUnableToMeetConditionsWithSetInitialAcceleration(boolean value)
    {
        unableToMeetConditionsWithSetInitialAcceleration = value;
    }
    private boolean unableToMeetConditionsWithSetInitialAcceleration;

    /**
     * Gets or sets a value indicating whether a discontinuity in the velocity
     * would be required to meet specified conditions.
     *
     */
    public final boolean getVelocityDiscontinuityAtBurnout()
    {
        return velocityDiscontinuityAtBurnout;
    }

    public final void setVelocityDiscontinuityAtBurnout(boolean value)
    {
        velocityDiscontinuityAtBurnout = value;
    }
    private boolean velocityDiscontinuityAtBurnout;
}
