package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/** 
 Defines the configuration for a <see cref="ImpulsiveManeuverSegment "/> segment propagation.
*/
public class ImpulsiveManeuverSegmentConfiguration extends SegmentConfiguration
{
    private ImpulsiveManeuverInformation maneuver;

    /** 
     Initializes a new instance of the <see cref="ImpulsiveManeuverSegmentConfiguration "/> class.
    */
    public ImpulsiveManeuverSegmentConfiguration()
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /** 
     Initializes a new instance of the <see cref="ImpulsiveManeuverSegmentConfiguration "/> class.
    
     @param definition The segment for which to create a <see cref="ImpulsiveManeuverSegmentConfiguration "/> class instance.
    */
    public ImpulsiveManeuverSegmentConfiguration(@Nonnull ImpulsiveManeuverSegment definition)
    {
        this(definition.getManeuver());
    }

    /** 
     Initializes a new instance of the <see cref="ImpulsiveManeuverSegmentConfiguration "/> class.
    
     @param maneuver The <see cref="ImpulsiveManeuverSegment.getManeuver "/> property to propagate.
    
     @exception ArgumentNullException The <paramref name="maneuver"/> is <c>null</c>.
    */
    public ImpulsiveManeuverSegmentConfiguration(@Nonnull ImpulsiveManeuverInformation maneuver)
    {
        // Null is rejected here, even though the setter below accepts null.
        if (maneuver == null)
        {
            throw new ArgumentNullException("maneuver");
        }

        ComponentLibrary.getSegmentPropagation().validateLicense();

        setManeuver(maneuver);
    }

    protected ImpulsiveManeuverSegmentConfiguration(@Nonnull ImpulsiveManeuverSegmentConfiguration original, @Nonnull CopyContext context)
    {
        super(original, context);

        // Reuses a maneuver that is already mapped in the context and clones it otherwise, so a
        // shared maneuver is copied only once.
        setManeuver( context.cloneIfNotMapped(original.getManeuver()));
    }

    //#region ICloneable Members

    /** 
     Creates a copy of this instance.
    
     @param context Tracks the cloning instances that have been copied so far, ensuring that circular references are only copied once.
     @return A copy of this instance.
    */
    @Override
    public Object clone(CopyContext context)
    {
        return new ImpulsiveManeuverSegmentConfiguration(this, context);
    }

    //#endregion

    //#region ImpulsiveManeuverSegmentConfiguration Members

    /** 
     The <see cref="ImpulsiveManeuverInformation "/> to propagate.
    */
    public final ImpulsiveManeuverInformation getManeuver()
    {
        return maneuver;
    }
    public final void setManeuver(ImpulsiveManeuverInformation value)
    {
        // No frozen check and no null check, unlike the segment's setter.
        maneuver = value;
    }

    //#endregion
}
