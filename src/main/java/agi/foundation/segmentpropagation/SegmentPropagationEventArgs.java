package agi.foundation.segmentpropagation;

/**
 * The arguments of the event raised when a segment finishes propagating.
 */
public class SegmentPropagationEventArgs
{
    /**
     * Set once and never replaced; handlers receive the same results object that propagate returns
     * and appends.
     */
    private final SegmentResults m_results;

    /**
     * Initializes the arguments.
     * @param results The results of the segment.
     */
    public SegmentPropagationEventArgs(SegmentResults results)
    {
        m_results = results;
    }

    /**
     * Gets the results of the segment.
     */
    public final SegmentResults getResults()
    {
        return m_results;
    }
}
