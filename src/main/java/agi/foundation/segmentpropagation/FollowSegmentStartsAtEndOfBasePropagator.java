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
 * Represents a starting condition of beginning with the final state of the base segment of the {@link FollowSegment}.
 * 
 */
public final class FollowSegmentStartsAtEndOfBasePropagator extends FollowSegmentBeginning
{
    /**
     * Initializes a new instance that uses the default base.
     */
    public FollowSegmentStartsAtEndOfBasePropagator()
    {
    }

    /**
     * Initializes a new instance from the given instance.
     * 
     * @param source The instance to copy.
     * @param context Context for cloning.
     */
    private FollowSegmentStartsAtEndOfBasePropagator(@Nonnull FollowSegmentStartsAtEndOfBasePropagator source, @Nonnull CopyContext context)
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
        return new FollowSegmentStartsAtEndOfBasePropagator(this, context);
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
        FollowSegmentStartsAtEndOfBasePropagator otherAsFollowSegmentStartsAtEndOfBase = null;
        otherAsFollowSegmentStartsAtEndOfBase = (FollowSegmentStartsAtEndOfBasePropagator)(other instanceof FollowSegmentStartsAtEndOfBasePropagator ? other : null);

        // The type has no properties, so any instance of it has the same definition.
        return otherAsFollowSegmentStartsAtEndOfBase != null;
    }

    /**
     * Gets a hash code for the current definition of this definitional object. The hash code changes when definition properties change.
     * 
     * @return A hash code for the current definition.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The constant seeds the hash so that this type hashes apart from sibling beginnings whose
        // base hash is equal.
        return HashCode.combine(2395014, super.computeCurrentDefinitionHashCode());
    }

    /**
     * Gets a value that determines whether to calculate the base segment's final state at the furthest possible time along based on the initial state and direction requesting propagation. This prevents the error of multiple following segments with the base segment timing backwards if not updated properly. If overridden, represents whether the follow segment at this point should ignore the values of its base segment and uses the initial state and direction requesting propagation.
     */
    @Override
    public boolean getIgnoreFinalPropagation()
    {
        // Always true: this beginning ignores the base segment's values and uses only the initial
        // state and the requested direction.
        return true;
    }

    /**
     * Gets the segment propagator.
     * 
     * @param segment the parent segment.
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
     * A propagator for {@link FollowSegmentStartsAtEndOfBasePropagator}.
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
         * @param context Context for cloning.
         */
        private UseDefaultInitialState(@Nonnull UseDefaultInitialState source, @Nonnull CopyContext context)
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
         * @param sense Sense of integration requested.
         * 
         * @return An initial state.
         */
        @Override
        public ITimeBasedState evaluateInitialState(SegmentPropagator propagator, PropagateSegmentConfiguration configuration, SegmentListResults previousSegmentResults, @Nonnull IntegrationSense sense)
        {
            // The sense is inverted before the state is requested. A request of INCREASING asks
            // for the DECREASING initial state, and any other sense asks for INCREASING. This
            // takes the state from the end opposite the requested direction, not from the start.
            ITimeBasedState initial = null;

            // Request the initial state in the sense opposite to the requested one.
            if (sense == IntegrationSense.INCREASING)
            {
                initial = configuration.getPropagator().getInitialState(IntegrationSense.DECREASING);
            }
            else
            {
                initial = configuration.getPropagator().getInitialState(IntegrationSense.INCREASING);
            }

            // A propagator with no initial state for the inverted sense cannot give this segment a
            // start.
            if (initial == null)
            {
                throw new IllegalStateException(Localization.getNoInitialState());
            }

            return initial;
        }
    }
}
