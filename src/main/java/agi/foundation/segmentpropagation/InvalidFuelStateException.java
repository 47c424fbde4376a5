package agi.foundation.segmentpropagation;

import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This Exception is thrown when an invalid fuel amount occurs during propagation.
 */
public class InvalidFuelStateException extends RuntimeException {
    ///#region Create

    public InvalidFuelStateException() {
        super(Localization.getRanOutOfFuel());
    }

    public InvalidFuelStateException(String message) {
        super(message);
    }

    public InvalidFuelStateException(String message, RuntimeException inner) {
        super(message, inner);
    }

    /**
     * Initializes a new instance of the {@link InvalidFuelStateException} class.
     *
     * @param segment The segment identifier for the segment that ran out of fuel.
     * @param propagationElementThatRanOut The propagation element that ran out.
     * @param cumulativeResults The results generated during the propagation.
     */
    public InvalidFuelStateException(@Nonnull SegmentDefinition segment, String propagationElementThatRanOut, SegmentListResults cumulativeResults) {
        // The message is localized; the checks and state assignment come after the super call
        // because Java requires that call first.
        super(Localization.getRanOutOfFuel());
        // The null check runs after super, so a null segment throws ArgumentNullException instead
        // of building the exception.
        if (segment == null) {
            throw new ArgumentNullException("segmentIdentifier");
        }

        // The name is captured now, so later renaming of the segment does not change what this
        // exception reports.
        m_state = new State(segment, propagationElementThatRanOut, cumulativeResults, segment.getName());
        addSerializeObjectStateHandler();
    }

    /**
     * Empty; it does nothing when called.
     */
    private final void addSerializeObjectStateHandler() {}

    private static final class State {
        @Nullable public final SegmentDefinition SegmentIdentifier;
        @Nullable public final String PropagationElementThatRanOut;
        @Nullable public final SegmentListResults CumulativeResults;
        @Nullable public final String SegmentName;

        public State() {
            this(null, null, null, null);
        }

        public State(SegmentDefinition segmentIdentifier, String propagationElementThatRanOut, SegmentListResults cumulativeResults, String segmentName) {
            SegmentIdentifier = segmentIdentifier;
            PropagationElementThatRanOut = propagationElementThatRanOut;
            CumulativeResults = cumulativeResults;
            SegmentName = segmentName;
        }
    }

    /**
     * The default state with all fields null is what the message-only constructors leave, so their
     * getters return null instead of throwing.
     */
    @Nonnull private State m_state = new State();

    ///#endregion

    ///#region Properties
    /**
     * Gets the segment identifier for the segment that ran out of fuel.
     *
     */
    public final SegmentDefinition getSegmentIdentifier() { return m_state.SegmentIdentifier; }

    /**
     * Gets the name of the propagation element that ran out.
     *
     */
    public final String getPropagationElementThatRanOut() { return m_state.PropagationElementThatRanOut; }

    /**
     * Gets cumulative segment results computed so far, including a partially computed results for the offending segment, if available.
     *
     */
    public final SegmentListResults getCumulativeResults() { return m_state.CumulativeResults; }

    /**
     * Gets the name of the segment that ran out of fuel.
     *
     */
    public final String getSegmentName() { return m_state.SegmentName; }
    ///#endregion
}
