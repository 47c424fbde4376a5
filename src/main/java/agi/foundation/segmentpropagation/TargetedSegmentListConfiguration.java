package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Defines input data for a numerical propagator.
 */
public class TargetedSegmentListConfiguration extends SegmentListConfiguration {
    /**
     * Initializes a new instance of the {@link TargetedSegmentListConfiguration} class.
     */
    public TargetedSegmentListConfiguration() {
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Copy constructor; carries over the operator settings that the base copy does not.
     */
    protected TargetedSegmentListConfiguration(
        @Nonnull TargetedSegmentListConfiguration original,
        @Nonnull CopyContext copyContext) {
        super(original, copyContext);

        // Both values must be copied here or a cloned configuration would fall back to their
        // defaults.
        setResetAfterOperatorRuns(original.getResetAfterOperatorRuns());
        setOperatorBehavior(original.getOperatorBehavior());
    }

    @Override
    public Object clone(CopyContext copyContext) {
        return new TargetedSegmentListConfiguration(this, copyContext);
    }

    /**
     * Gets or sets the operator behavior to use.
     * 
     * @return The operator behavior to use.
     */
    @Nonnull
    public final TargetedSegmentListOperatorBehavior getOperatorBehavior() {
        return operatorBehavior;
    }

    /**
     * Set by the propagator from its definition before each run, so a stored value is overwritten
     * at propagation time.
     */
    public final void setOperatorBehavior(@Nonnull TargetedSegmentListOperatorBehavior value) {
        operatorBehavior = value;
    }

    /**
     * Gets or sets a value indicating whether to reset operator evaluator state information between runs of the Segments of this list through the operators.
     * 
     * @return A value indicating whether to reset operator evaluator state information between runs of the Segments of this list through the operators.
     */
    @Internal
    @Deprecated
    public final boolean getResetAfterOperatorRuns() {
        return resetAfterOperatorRuns;
    }

    @Internal
    @Deprecated
    public final void setResetAfterOperatorRuns(boolean value) {
        resetAfterOperatorRuns = value;
    }

    @Nonnull
    private TargetedSegmentListOperatorBehavior operatorBehavior = TargetedSegmentListOperatorBehavior.getDefault();

    private boolean resetAfterOperatorRuns;
}
