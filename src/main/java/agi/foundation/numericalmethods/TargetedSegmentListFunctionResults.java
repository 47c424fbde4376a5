package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * The results from running the Targeted Segment List Function containing the
 * results of the segment list.
 *
 */
public class TargetedSegmentListFunctionResults extends SolvableMultivariableFunctionResults
{
    /**
     * Set only through the protected setters, so subclasses may replace these values.
     */
    private agi.foundation.segmentpropagation.SegmentListResults segmentListResults;
    private agi.foundation.segmentpropagation.SegmentListConfiguration configuration;

    /**
     * Initializes a new instance of the {@link TargetedSegmentListFunctionResults}
     * class.
     *
     * @param results The segment list results to use.
     * @param variableValues The variable values for these results.
     * @param constraintResults The results of the error in the constraints.
     * @param configuration The configuration of the segment list.
     */
    public TargetedSegmentListFunctionResults(
        agi.foundation.segmentpropagation.SegmentListResults results,
        double[] variableValues,
        double[] constraintResults,
        agi.foundation.segmentpropagation.SegmentListConfiguration configuration)
    {
        // The base constructor runs before the license check, so the variable and constraint
        // arrays are handed to the base class first.
        super(variableValues, constraintResults);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        setSegmentListResults(results);
        setConfiguration(configuration);
    }

    protected TargetedSegmentListFunctionResults(
        @Nonnull TargetedSegmentListFunctionResults source,
        @Nonnull CopyContext context)
    {
        super(source, context);
        // Results and configuration are remapped through the context rather than cloned here, so
        // an object the context has already copied is reused.
        setSegmentListResults(context.updateReference(source.getSegmentListResults()));
        setConfiguration(context.updateReference(source.getConfiguration()));
    }

    /**
     * Creates a copy of this set of targeted segment list function results.
     *
     * @param context The CopyContext (cache) to use during the cloning
     *            operation.
     * @return The cloned object.
     */
    public Object clone(CopyContext context)
    {
        return new TargetedSegmentListFunctionResults(this, context);
    }

    /**
     * Gets the results of all segments in the list.
     *
     * @return The segment list results.
     */
    public final agi.foundation.segmentpropagation.SegmentListResults getSegmentListResults()
    {
        return segmentListResults;
    }

    protected final void setSegmentListResults(agi.foundation.segmentpropagation.SegmentListResults value)
    {
        segmentListResults = value;
    }

    
    /**
     * This is the configuration the segment list was propagated with, including the variable
     * values written into it.
     */
    public final agi.foundation.segmentpropagation.SegmentListConfiguration getConfiguration()
    {
        return configuration;
    }

    protected final void setConfiguration(agi.foundation.segmentpropagation.SegmentListConfiguration value)
    {
        configuration = value;
    }
}
