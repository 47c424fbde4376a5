package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * The configuration class for ReturnSegment instances.
 */
public class ReturnSegmentConfiguration extends SegmentConfiguration
{
    /**
     * Constructor, sets properties to good values for user and ensures a valid state.
     * @param behavior The return behavior for the segment.
     */
    public ReturnSegmentConfiguration(@Nonnull ReturnSegmentBehavior behavior)
    {
        // The behavior is set through the setter, so a null given here passes into the field
        // unchecked.
        ComponentLibrary.getSegmentPropagation().validateLicense();

        setReturnSegmentBehavior(behavior);
    }

    /**
     * Deep copy constructor.
     * @param copyContext The copy context keeps track of object references when cloning object graphs.
     * @param configuration Deep copied instance to be initialized.
     */
    protected ReturnSegmentConfiguration(@Nonnull ReturnSegmentConfiguration configuration, @Nonnull CopyContext copyContext)
    {
        super(configuration, copyContext);

        setReturnSegmentBehavior(configuration.getReturnSegmentBehavior()); 
    }

    /**
     * Clones a ReturnSegmentConfiguration.
     * @param copyContext The copy context keeps track of object references when cloning object graphs.
     */
    public Object clone(CopyContext copyContext)
    {
        return new ReturnSegmentConfiguration(this, copyContext);
    }

    /**
     * Computes, based on current behavior and nominal run, whether this ReturnSegment instance is really doing something.
     */
    public final boolean actuallyEnabled()
    {
        // Enabled unless a rule below turns it off. For example, ENABLED_ONLY_FOR_NOMINAL_RUNS
        // gives true on a nominal run and false otherwise.
        boolean returnValue = true;
        if (getReturnSegmentBehavior() == ReturnSegmentBehavior.DISABLED)
        {
        	returnValue = false;
        }
        else if (!getNominalRun()
            && getReturnSegmentBehavior() == ReturnSegmentBehavior.ENABLED_ONLY_FOR_NOMINAL_RUNS)
        {
        	returnValue = false;
        }
        else if (getNominalRun()
            && getReturnSegmentBehavior() == ReturnSegmentBehavior.DISABLED_ONLY_FOR_NOMINAL_RUNS)
        {
        	returnValue = false;
        }
        return returnValue;
    }

    /**
     * The return segment behavior for this segment.
     */
    @Nonnull
    public final ReturnSegmentBehavior getReturnSegmentBehavior()
    {
        return returnSegmentBehavior;
    }

    public final void setReturnSegmentBehavior(@Nonnull ReturnSegmentBehavior value)
    {
        returnSegmentBehavior = value;
    }

    @Nonnull
    private ReturnSegmentBehavior returnSegmentBehavior = ReturnSegmentBehavior.getDefault();

    /**{@inheritDoc}*/
    @Override
    public boolean getIsNonNominalRunDifferent()
    { return getReturnSegmentBehavior() == ReturnSegmentBehavior.DISABLED_ONLY_FOR_NOMINAL_RUNS
                    || getReturnSegmentBehavior() == ReturnSegmentBehavior.ENABLED_ONLY_FOR_NOMINAL_RUNS; }
}
