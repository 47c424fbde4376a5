/*
 * Holds the results of one impulsive maneuver segment, adding a flag that is set when the burn
 * needed more fuel than remained; clones carry the flag over.
 */
package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

public class ImpulsiveManeuverSegmentResults extends SegmentResults
{
    /**
     * Set only when running forward, before the chosen out-of-fuel behavior is applied.
     */
    private boolean ranOutOfFuel;

    protected ImpulsiveManeuverSegmentResults(@Nonnull ImpulsiveManeuverSegmentResults original, @Nonnull CopyContext context)
    {
        super(original, context);
        setRanOutOfFuel( original.getRanOutOfFuel());
    }

    @Deprecated
    @Internal
    public ImpulsiveManeuverSegmentResults(@Nonnull SegmentPropagator propagator)
    {
        super(propagator);
    }

    public Object clone(CopyContext context)
    {
        return new ImpulsiveManeuverSegmentResults(this, context);
    }

    public final boolean getRanOutOfFuel()
    {
        return ranOutOfFuel;
    }
    public final void setRanOutOfFuel(boolean value)
    {
        ranOutOfFuel = value;
    }

    public final ImpulsiveManeuverInformation getManeuver()
    {
        // The cast assumes that the stored configuration is an
        // ImpulsiveManeuverSegmentConfiguration, as the propagator stores it.
        return ((ImpulsiveManeuverSegmentConfiguration)getConfiguration()).getManeuver();
    }
}
