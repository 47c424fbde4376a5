package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * An override of SegmentConfiguration allowing the stopping behavior of
 * StopSegment (and derived segments) to be configured.
 */
public class StopSegmentConfiguration extends SegmentConfiguration
{
    /**
     * When this configuration is passed to a StopSegment propagator, this flag takes the place of
     * the segment's own stop setting.
     */
    private boolean stopEnabled;
    
    /**
    * Initializes a new instance of the StopSegmentConfiguration class.
    * @param value - Whether or not the stop segment should stop the
    * propagation process.
    */
    public StopSegmentConfiguration(final boolean value)
    {
        super();

        // The license is checked after base construction and before the flag is set.
        ComponentLibrary.getSegmentPropagation().validateLicense();
        
        // Unlike StopSegment.setStopEnabled, this setter has no frozen check.
        setStopEnabled(value);
    }
    protected StopSegmentConfiguration(@Nonnull final StopSegmentConfiguration existingInstance,
    @Nonnull final CopyContext context)
    {
        super(existingInstance, context);
        
        // Only the flag is copied here; the base constructor copies the rest.
        setStopEnabled(existingInstance.getStopEnabled());
    }
    
    /**
    * Gets whether or not the stop segment should stop the propagation process.
    */
    public final boolean getStopEnabled()
    {
        return stopEnabled;
    }

    /**
    * Sets whether or not the stop segment should stop the propagation process.
    */
    public final void setStopEnabled(final boolean value)
    {
        stopEnabled = value;
    }

    @Override
    public Object clone(final CopyContext context)
    {
        return new StopSegmentConfiguration(this, context);
    }
}
