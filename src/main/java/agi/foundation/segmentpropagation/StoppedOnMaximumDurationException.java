package agi.foundation.segmentpropagation;

import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the exception that is thrown when a propagation segment is stopped
 * on its maximum duration.
 */
public class StoppedOnMaximumDurationException extends RuntimeException
{
    /**
     * Starts as an all-null State, so the getters return null instead of throwing for exceptions
     * built from a message alone.
     */
    @Nonnull
    private State m_state = new State();

    /**
     * Initializes a new instance of the {@link StoppedOnMaximumDurationException} class with a localized understandable message.
     */
    public StoppedOnMaximumDurationException()
    {
        // Supplies the localized default message.
        this(Localization.getStoppedOnMaximumDuration());
    }

    /**
     * Initializes a new instance of the StoppedOnMaximumDurationException class with a specified error message.
     * @param message - The message that describes the error.
     */
    public StoppedOnMaximumDurationException(final String message)
    {
        super(message);
    }

    /**
     * Initializes a new instance of the StoppedOnMaximumDurationException class
     * with a specified error message and a reference to the inner exception that is the cause of this exception.
     * @param message - The message that describes the error.
     * @param inner - The exception that is the cause of the current exception.
     */
    public StoppedOnMaximumDurationException(final String message, final RuntimeException inner)
    {
        super(message, inner);
    }

    /**
     * Initializes a new instance of the StoppedOnMaximumDurationException class.
     * @param cumulativeResults - The results Object at the time of abort processing.
     * @param identifier - The segment processing when abort is triggered.
     * @param resultsOfStoppedSegment - The results of the stopped segment.
     */
    public StoppedOnMaximumDurationException(final SegmentListResults cumulativeResults, final SegmentDefinition identifier,
        @Nonnull final PropagateSegmentResults resultsOfStoppedSegment)
    {
        // The message is set before validation; a null resultsOfStoppedSegment throws
        // ArgumentNullException instead of finishing construction.
        this(Localization.getStoppedOnMaximumDuration());

        if (resultsOfStoppedSegment == null)
        {
            throw new ArgumentNullException("resultsOfStoppedSegment");
        }

        // The segment name is stored as a string taken now from the results' segment identifier;
        // cumulativeResults and identifier may still be null.
        m_state = new State(cumulativeResults, identifier, resultsOfStoppedSegment, resultsOfStoppedSegment.getSegmentIdentifier().getName());

        addSerializeObjectStateHandler();
    }

    private void addSerializeObjectStateHandler()
    {
    }

    /**
     * Gets the results for the segment that was stopped from processing.
     */
    public final PropagateSegmentResults getResultsOfStoppedSegment()
    {
        return m_state.ResultsOfStoppedSegment;
    }

    /**
     * Gets the results Object that was running when abort processing was triggered.
     */
    public final SegmentListResults getCumulativeResults()
    {
        return m_state.CumulativeResults;
    }

    /**
     * Gets the name Of the segment that was stopped from processing.
     * @return A string representing the name Of the segment that was stopped from processing.
     */
    public final String getSegmentName()
    {
        return m_state.SegmentName;
    }

    /**
     * Gets the identifier Of the segment that was stopped from processing.
     */
    public final SegmentDefinition getSegmentIdentifier()
    {
        return m_state.SegmentIdentifier;
    }

    /**
     * Immutable holder for the exception's data; every field may be null.
     */
    private final static class State
    {
        @Nullable
        public final SegmentListResults CumulativeResults;

        @Nullable
        public final SegmentDefinition SegmentIdentifier;

        @Nullable
        public final PropagateSegmentResults ResultsOfStoppedSegment;

        @Nullable
        public final String SegmentName;

        public State()
        {
            // Used when the exception carries only a message.
            this(null, null, null, null);
        }

        public State(@Nullable final SegmentListResults cumulativeResults, @Nullable final SegmentDefinition segmentIdentifier,
            @Nullable final PropagateSegmentResults resultsOfStoppedSegment, @Nullable final String segmentName)
        {
            CumulativeResults = cumulativeResults;
            SegmentIdentifier = segmentIdentifier;
            ResultsOfStoppedSegment = resultsOfStoppedSegment;
            SegmentName = segmentName;
        }
    }
}
