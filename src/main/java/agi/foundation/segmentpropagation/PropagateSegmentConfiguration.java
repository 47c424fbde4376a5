package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.propagators.StoppablePropagator;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The configuration for a trajectory segment.
 */
public class PropagateSegmentConfiguration extends SegmentListConfiguration implements IThreadAware {
    ///#region Fields
    private StoppablePropagator propagator;
    private boolean useOriginalPropagator;
    ///#endregion

    ///#region Create and Dispose

    /**
     * Initializes a new instance of the {@link PropagateSegmentConfiguration} class.
     *
     * @param originalPropagator The original propagator
     * @param segmentList The new segment configurations
     */
    public PropagateSegmentConfiguration(StoppablePropagator originalPropagator, Map<SegmentDefinition, SegmentConfiguration> segmentList) {
        // Specify that licensing must be enabled on this object
        ComponentLibrary.getSegmentPropagation().validateLicense();

        // A new configuration starts with the original propagator in use.
        setUseOriginalPropagator(true);
        setPropagator(originalPropagator);
        // Each segment configuration from the map is copied in; the map itself is not kept.
        for (Map.Entry<SegmentDefinition, SegmentConfiguration> entry : segmentList.entrySet()) {
            setSegmentConfiguration(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Copy constructor which is a deep-copy.
     *
     * @param copyFrom The instance to copy from.
     * @param context The context of which copy is being performed.
     */
    protected PropagateSegmentConfiguration(@Nonnull PropagateSegmentConfiguration copyFrom, @Nonnull CopyContext context) {
        super(copyFrom, context);
        // The propagator is mapped through the context, so a clone shares or replaces it as the
        // context decides.
        setPropagator(context.updateReference(copyFrom.getPropagator()));
        setUseOriginalPropagator(copyFrom.getUseOriginalPropagator());
    }

    @Override
    public Object clone(CopyContext context) {
        return new PropagateSegmentConfiguration(this, context);
    }

    ///#endregion

    ///#region IThreadAware interface
    /**
     * Returns false, since clearing and re-setting the {@link PropagateSegmentConfiguration#getPropagator()} is
     * not thread safe. Clone to get a thread safe copy.
     */
    @Override
    public final boolean getIsThreadSafe() {
        // The propagator can be cleared and re-set, so threads must each use their own clone.
        return false;
    }
    ///#endregion

    ///#region Properties
    /**
     * Gets the original propagator used for this list.
     */
    public final StoppablePropagator getPropagator() {
        return propagator;
    }

    public final void setPropagator(StoppablePropagator propagator) {
        this.propagator = propagator;
    }

    /**
     * Gets a value indicating whether the original propagator should be used.
     */
    public final boolean getUseOriginalPropagator() {
        return useOriginalPropagator;
    }

    public final void setUseOriginalPropagator(boolean useOriginalPropagator) {
        this.useOriginalPropagator = useOriginalPropagator;
    }
    ///#endregion
}
