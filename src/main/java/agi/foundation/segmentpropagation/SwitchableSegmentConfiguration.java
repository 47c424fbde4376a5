package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;

/**
 The segment configuration for switchable segments.
 */
public class SwitchableSegmentConfiguration
    extends SegmentListConfiguration
{
///////////////////////////////////////////////////////////////////////////////
//
//                             CONSTRUCTORS
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Initializes a new instance with the specified parameters.
     
     @param primarySegment The primary segment.
     @param primaryConfiguration The primary configuration.
     @param alternateSegment The alternate segment.
     @param alternateSegmentConfiguration The alternate segment configuration.
     */
    public SwitchableSegmentConfiguration(
        SegmentDefinition primarySegment,
        SegmentConfiguration primaryConfiguration,
        SegmentDefinition alternateSegment,
        SegmentConfiguration alternateSegmentConfiguration)
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();
        // The primary is registered from the stored field and the alternate from the argument;
        // both hold the same reference.
        setPrimaryConfiguration(primaryConfiguration);
        setAlternateSegmentConfiguration(alternateSegmentConfiguration);

        //Register each configuration under its segment.
        setSegmentConfiguration(primarySegment, this.getPrimaryConfiguration());
        setSegmentConfiguration(alternateSegment, alternateSegmentConfiguration);
    }

    /**
     Initializes a new instance.
     
     @param segmentConfiguration Object from which to copy. 
     @param context Context for copying. 
     */
    protected SwitchableSegmentConfiguration(
        SwitchableSegmentConfiguration segmentConfiguration,
        CopyContext context)
    {
        super(segmentConfiguration, context);

        setPrimaryConfiguration(context.updateReference(segmentConfiguration.getPrimaryConfiguration()));
        setAlternateSegmentConfiguration(context.updateReference(segmentConfiguration.getAlternateSegmentConfiguration()));
    }

///////////////////////////////////////////////////////////////////////////////
//
//                             OVERRIDDEN METHODS
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Clones the object. Please refer to shared documentation for classes
     implementing the {@linkplain ICloneable ICloneable interface}.
     
     @param context The copy context to use when copying.
     
     @return A new object that is a copy of this instance.
     */
    public Object clone(final CopyContext context) {
        return new SwitchableSegmentConfiguration(this, context);
    }

///////////////////////////////////////////////////////////////////////////////
//
//                               PROPERTIES
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Gets the primary configuration.
     */
    public final SegmentConfiguration getPrimaryConfiguration() {
        return primaryConfiguration;
    }
    private SegmentConfiguration primaryConfiguration;
    
    private final void setPrimaryConfiguration(SegmentConfiguration value) {
        primaryConfiguration = value;
    }
    
    /**
     Gets the alternate segment configuration.
     */
    public final SegmentConfiguration getAlternateSegmentConfiguration() {
        return alternateSegmentConfiguration;
    }
    private SegmentConfiguration alternateSegmentConfiguration;
    
    private final void setAlternateSegmentConfiguration(SegmentConfiguration value) {
        alternateSegmentConfiguration = value;
    }

    /**
     Gets the state to use as the initial state. Value decsription for when
     property is read or written before a configuration has had {@link #applyConfiguration}
     called on it. If the property is set after {@link SetConfiguration} has
     been called, for the configuration to apply the changes {@link SetConfiguration}
     and {@link #applyConfiguration} must both be called again.
     */
    @Override
    public ITimeBasedState getDefaultInitialState() {
        // The initial state is read from the primary only, though setting it pushes the value to
        // both children and the base.
        return getPrimaryConfiguration().getDefaultInitialState();
    }
    
    /**
     Sets the state to use as the initial state. Value decsription for when
     property is read or written before a configuration has had {@link #applyConfiguration}
     called on it. If the property is set after {@link SetConfiguration} has
     been called, for the configuration to apply the changes {@link SetConfiguration}
     and {@link #applyConfiguration} must both be called again.
     */
    @Override
    public void setDefaultInitialState(ITimeBasedState value) {
        getPrimaryConfiguration().setDefaultInitialState(value);
        getAlternateSegmentConfiguration().setDefaultInitialState(value);
        super.setDefaultInitialState(value);
    }
    
    /**
     Value decsription for when property is read before {@link #applyConfiguration}
     called on it. If the property is modified after {@link #applyConfiguration}
     has been called, for the configuration to apply the changes {@link #applyConfiguration}
     must be called again.
     */
    @Override
    public boolean getIsNonNominalRunDifferent() {
        // True when either child reports that a non-nominal run differs.
        return getPrimaryConfiguration().getIsNonNominalRunDifferent()
            || getAlternateSegmentConfiguration().getIsNonNominalRunDifferent();
    }
    
    /**
     Gets whether this is configuration is the nominal configuration.
     */
    @Override
    public boolean getNominalRun() {
        // Only the primary is read; the setter keeps both children in step so they normally agree.
        return getPrimaryConfiguration().getNominalRun();
    }
    
    /**
     Sets whether this is configuration is the nominal configuration.
     */
    @Override
    public void setNominalRun(boolean value) {
        getPrimaryConfiguration().setNominalRun(value);
        getAlternateSegmentConfiguration().setNominalRun(value);
    }
}
