package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the configuration of the {@link BasicLaunchSegment}.
 *
 */
public class BasicLaunchSegmentConfiguration extends SegmentConfiguration
{
    public BasicLaunchSegmentConfiguration()
    {
        // Every construction path runs the license check, because the two-state constructor chains
        // through this one.
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link BasicLaunchSegmentConfiguration}
     * class.
     *
     * @param launchState The launch state.
     * @param burnoutState The burnout state.
     */
    public BasicLaunchSegmentConfiguration(ITimeBasedState launchState, ITimeBasedState burnoutState)
    {
        this();

        // The states are stored as given, with no copy; only the copy constructor clones them.
        m_launchState = launchState;
        m_burnoutState = burnoutState;
    }

    /**
     * Initializes a new instance of the {@link BasicLaunchSegmentConfiguration}
     * class as a copy of the source object, cloning its states.
     *
     * @param source The object to copy.
     */
    protected BasicLaunchSegmentConfiguration(
        @Nonnull BasicLaunchSegmentConfiguration source,
        @Nonnull CopyContext context)
    {
        super(source, context);

        // Null states stay null in the copy, and each non-null state is cloned through the shared
        // context.
        if (source.m_launchState != null)
        {
            m_launchState = (ITimeBasedState)source.m_launchState.clone(context);
        }

        if (source.m_burnoutState != null)
        {
            m_burnoutState = (ITimeBasedState)source.m_burnoutState.clone(context);
        }
    }

    /**
     * Creates a copy of this launch segment configuration.
     *
     * @param context The CopyContext (cache) to use during the cloning
     *                operation.
     * @return The cloned object.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new BasicLaunchSegmentConfiguration(this, context);
    }

    /**
     * The state of the launch vehicle at launch.
     */
    @Nullable
    private ITimeBasedState m_launchState;

    /**
     * May be null when the default constructor was used.
     */
    @Nullable
    public final ITimeBasedState getLaunchState()
    {
        return m_launchState;
    }

    /**
     * The state of the launch vehicle at burnout.
     */
    @Nullable
    private ITimeBasedState m_burnoutState;

    @Nullable
    public final ITimeBasedState getBurnoutState()
    {
        return m_burnoutState;
    }
}
