package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.IntegrationSense;

import javax.annotation.Nonnull;

/**
 * Represents a starting condition of beginning with the default initial state.
 * 
 */
public final class FollowSegmentStartsWithDefaultInitialState extends FollowSegmentBeginning
{
    /**
     * Initializes a new instance that uses the default base.
     */
    public FollowSegmentStartsWithDefaultInitialState()
    {
    }

    /**
     * Initializes a new instance from the given instance.
     * 
     * @param source The instance to copy.
     * @param context Context for cloning.
     */
    private FollowSegmentStartsWithDefaultInitialState(@Nonnull FollowSegmentStartsWithDefaultInitialState source, @Nonnull CopyContext context)
    {
        super(source, context);
    }

    /**
     * Creates a copy of this instance.
     * 
     * @param context Context for cloning.
     * 
     * @return A deep copy of this instance.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new FollowSegmentStartsWithDefaultInitialState(this, context);
    }

    /**
     * Returns a value indicating whether the current object semantically equals another object.
     * 
     * @param other the definitional object to compare to this one.
     * @return true if the current object semantically equals another object, false otherwise.
     */
    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        FollowSegmentStartsWithDefaultInitialState otherAsFollowSegmentDefaultInitial = null;
        otherAsFollowSegmentDefaultInitial = (FollowSegmentStartsWithDefaultInitialState)(other instanceof FollowSegmentStartsWithDefaultInitialState ? other : null);

        // The type has no properties, so any instance of it has the same definition.
        return otherAsFollowSegmentDefaultInitial != null;
    }

    /**
     * Gets a hash code for the current definition of this definitional object. The hash code changes when definition properties change.
     * 
     * @return A hash code for the current definition.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The constant keeps this type's hash apart from sibling beginnings with the same base
        // hash.
        return HashCode.combine(2345014, super.computeCurrentDefinitionHashCode());
    }

    /**
     * Uses the {@link EvaluatorGroup} and {@link FollowSegment} to get a {@link FollowSegmentBeginningPropagator}.
     * 
     * @param segment The parent segment.
     * @param group The evaluator group responsible for this evaluator hierarchy.
     * 
     * @return The propagator.
     */
    @Override
    public FollowSegmentBeginningPropagator getPropagator(FollowSegment segment, EvaluatorGroup group)
    {
        // The arguments are checked even though the propagator built below uses neither of them.
        if (segment == null)
        {
            throw new ArgumentNullException("segment");
        }

        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // A new stateless propagator is returned on every call.
        return new UseDefaultInitialState();
    }

    /*
     * Types
     */
    /**
     * A propagator for {@link FollowSegmentStartsWithDefaultInitialState}.
     * 
     */
    private static class UseDefaultInitialState extends FollowSegmentBeginningPropagator
    {
        /** Constructor. */
        public UseDefaultInitialState()
        {
        }

        /**
         * Initializes a new instance from the given instance.
         * 
         * @param source The instance to copy.
         * @param context CopyContext for cloning.
         */
        private UseDefaultInitialState(@Nonnull UseDefaultInitialState source, @Nonnull CopyContext context)
        {
            super(source, context);
        }

        /**
         * Creates a copy of this instance.
         * 
         * @param context CopyContext for cloning.
         * 
         * @return A deep copy of this instance.
         */
        @Override
        public Object clone(CopyContext context)
        {
            return new UseDefaultInitialState(this, context);
        }

        /**
         * Disposes of members.
         * 
         * @param disposing {@code true} if the method was called by the {@link #dispose()} method; otherwise, {@code false}.
         */
        @Override
        protected void dispose(boolean disposing)
        {
            // Nothing to dispose.
        }

        /**
         * Gets a value indicating whether this propagator is thread safe.
         */
        @Override
        public boolean getIsThreadSafe()
        {
            // The propagator has no fields, so concurrent calls share nothing.
            return true;
        }

        /**
         * Generates initial state.
         * 
         * @param propagator The propagator.
         * @param configuration The current propagation configuration.
         * @param previousSegmentResults Results of the current segment list. This results object will be empty if this segment is the first segment in the list.
         * @param sense Integration direction with respect to the beginning of the segment being propagated.
         * 
         * @return An initial state.
         */
        @Override
        public ITimeBasedState evaluateInitialState(SegmentPropagator propagator, PropagateSegmentConfiguration configuration, SegmentListResults previousSegmentResults, @Nonnull IntegrationSense sense)
        {
            // The configured default initial state takes priority. The propagator is consulted
            // only when this is null.
            ITimeBasedState initial = configuration.getDefaultInitialState();

            if (previousSegmentResults != null && previousSegmentResults.getFinalSegmentResult() != null)
            {
                initial = configuration.getDefaultInitialState();
            }

            // Unlike the end-of-base beginning, the fallback uses the requested sense unchanged.
            if (initial == null)
            {
                // Fall back to the propagator's initial state for the requested sense.
                initial = configuration.getPropagator().getInitialState(sense);
            }

            // The default initial state and the propagator's state for this sense are both null,
            // so there is no state to start from.
            if (initial == null)
            {
                throw new IllegalStateException(Localization.getNoInitialState());
            }

            return initial;
        }
    }
}
