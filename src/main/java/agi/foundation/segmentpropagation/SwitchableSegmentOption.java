/*
 * Defines the two choices a switchable segment can run, each tied to a fixed integer so it
 * converts to and from that number, with ALTERNATE as the default.
 */
package agi.foundation.segmentpropagation;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 The options a switchable segment can be set to.
 */
public enum SwitchableSegmentOption
    implements Enumeration
{
    /**
     Use the alternate segment.
     */
    ALTERNATE(0),

    /**
     Use the primary segment.
     */
    PRIMARY(1);
    
    private SwitchableSegmentOption(int value)
    {
        this.value = value;
    }
    
    private final int value;
    
    public int getValue()
    {
        return value;
    }
    
    @Nonnull
    public static SwitchableSegmentOption getFromValue(int value)
    {
        switch (value)
        {
            case 0:
                return ALTERNATE;
            case 1:
                return PRIMARY;
        }
        
        // Any integer other than 0 or 1 ends here, so getFromValue(2) throws instead of returning
        // null.
        throw new IllegalArgumentException("Undefined enum value.");
    }
    
    @Nonnull
    public static SwitchableSegmentOption getDefault()
    {
        return ALTERNATE;
    }
}
