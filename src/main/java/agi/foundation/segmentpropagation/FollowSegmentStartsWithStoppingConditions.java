package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.MapHelper;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.stoppingconditions.StoppingCondition;
import agi.foundation.stoppingconditions.StoppingConditionEnabled;
import agi.foundation.stoppingconditions.StoppingConditionEvaluator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Specifies the beginning state of the segment to start with when the specified stopping conditions are met.
 * 
 */
public class FollowSegmentStartsWithStoppingConditions extends FollowSegmentBeginning
{
    /**
     * Initializes a new instance of the {@link FollowSegmentStartsWithStoppingConditions} class.
     * 
     * @param conditions Conditions used to determine input data.
     */
    public FollowSegmentStartsWithStoppingConditions(StoppingCondition... conditions)
    {
        // Null or empty varargs leave the list empty. This is not rejected here, only later when a
        // propagator is requested.
        if (conditions != null && conditions.length != 0)
        {
            getConditions().addAll(ArrayHelper.arrayAsList(conditions));
        }

        // New instances also honor the segment's own stopping conditions unless this is turned
        // off.
        m_useWrappedStoppingConditions = true;
    }

    /**
     * Initializes a new instance of the {@link FollowSegmentStartsWithStoppingConditions} class from the specified instance.
     * 
     * @param source The source.
     * @param context CopyContext for cloning.
     */
    protected FollowSegmentStartsWithStoppingConditions(@Nonnull FollowSegmentStartsWithStoppingConditions source, @Nonnull CopyContext context)
    {
        super(source, context);
        m_useWrappedStoppingConditions = source.m_useWrappedStoppingConditions;
        // The copy gets its own list, so adding to one instance's conditions never changes the
        // other's.
        m_conditions = new ArrayList<StoppingCondition>(source.m_conditions);
        // The list elements are then remapped through the context.
        EvaluatorHelper.updateCollectionReferences(m_conditions, context);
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
        return new FollowSegmentStartsWithStoppingConditions(this, context);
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
        FollowSegmentStartsWithStoppingConditions otherBeginning = null;
        otherBeginning = (FollowSegmentStartsWithStoppingConditions)(other instanceof FollowSegmentStartsWithStoppingConditions ? other : null);

        // The typed overload also requires the other object to be exactly this class, so a
        // subclass instance never matches.
        return otherBeginning != null && DefinitionalObject.collectionItemsAreSameDefinition(m_conditions, otherBeginning.m_conditions) && areSameDefinition(m_useWrappedStoppingConditions, otherBeginning.m_useWrappedStoppingConditions) && checkForSameDefinition(otherBeginning);
    }

    /**
     * Determines whether the specified instance is equal to this instance.
     * 
     * @param other The instance to match.
     * 
     * @return {@code true} if base object is equal to this instance; otherwise, {@code false}.
     */
    protected boolean checkForSameDefinition(FollowSegmentStartsWithStoppingConditions other)
    {
        if (other == null)
        {
            return false;
        }

        // This is an exact class comparison, so subclasses fail unless they override this method.
        return other.getClass() == FollowSegmentStartsWithStoppingConditions.class;
    }

    /**
     * Gets a hash code for the current definition of this definitional object. The hash code changes when definition properties change.
     * 
     * @return A hash code for the current definition.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The flag and the conditions both feed the hash, so changing either one changes the
        // definition hash.
        return HashCode.combine(82127395, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_useWrappedStoppingConditions), DefinitionalObject.getCollectionHashCode(m_conditions));
    }

    /**
     * Enumerates the child objects (if any) of this instance.
     * 
     * @param dependencies The dependency enumerator to receive dependencies of this instance.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator dependencies)
    {
        super.enumerateDependencies(dependencies);
        dependencies.enumerateCollection(m_conditions);
    }

    /**
     * Gets the {@link StoppingCondition}s to look for. Used at engine level to determine starting point.
     */
    public final ArrayList<StoppingCondition> getConditions()
    {
        // The live list is returned; callers add conditions to it directly.
        return m_conditions;
    }

    /**
     * Gets a value that determines whether to use the {@link StoppingCondition} already associated with the {@link FollowSegment}.
     */
    public final boolean getUseWrappedStoppingConditions()
    {
        return m_useWrappedStoppingConditions;
    }

    /**
     * Sets a value that determines whether to use the {@link StoppingCondition} already associated with the {@link FollowSegment}.
     */
    public final void setUseWrappedStoppingConditions(boolean value)
    {
        throwIfFrozen();

        m_useWrappedStoppingConditions = value;
    }

    /**
     * Gets the segment propagator for this initialization.
     * 
     * @param segment The {@link FollowSegment} to get the propagator for.
     * @param group The evaluator group for the resulting instance to be part of.
     * 
     * @return The initialized propagator.
     */
    @Override
    public FollowSegmentBeginningPropagator getPropagator(FollowSegment segment, EvaluatorGroup group)
    {
        if (segment == null)
        {
            throw new ArgumentNullException("segment");
        }

        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // An empty list fails here, at propagator creation, rather than when the instance is
        // constructed.
        if (getConditions().size() == 0)
        {
            throw new PropertyInvalidException("Conditions", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        return new StartOnStoppingConditionsPropagator(this, group, segment, this.getUseWrappedStoppingConditions());
    }

    /*
     * Fields
     */
    private ArrayList<StoppingCondition> m_conditions = new ArrayList<StoppingCondition>();
    private boolean m_useWrappedStoppingConditions;

    /*
     * Types
     */
    /**
     * A propagator for {@link FollowSegmentStartsWithStoppingConditions}.
     * 
     */
    private static final class StartOnStoppingConditionsPropagator extends FollowSegmentBeginningPropagator
    {
        /*
         * Fields
         */
        private boolean m_useWrappedStoppingConditions;
        private ArrayList<StoppingConditionEvaluator> m_conditions;

        /**
         * Initializes a new instance.
         * 
         * @param initializer The segment initializer that created this propagator.
         * @param group The group that this propagator belongs to.
         * @param segment The segment that the conditions are added to.
         * @param useWrappedStoppingConditions Whether the stopping conditions already wrapped in the segment stay enabled while finding the start state.
         */
        public StartOnStoppingConditionsPropagator(@Nonnull FollowSegmentStartsWithStoppingConditions initializer, @Nonnull EvaluatorGroup group, @Nonnull FollowSegment segment, boolean useWrappedStoppingConditions)
        {
            m_conditions = new ArrayList<StoppingConditionEvaluator>();

            // Each condition is disabled and then added to the segment's stopping conditions, so
            // normal propagation does not stop on it. Its evaluator is kept so that
            // evaluateInitialState can enable it for the search.
            for (StoppingCondition condition : initializer.getConditions())
            {
                // Disabled until they are used to find the initial state.
                condition.setEnabled(StoppingConditionEnabled.DISABLED);

                // Add to wrapped stopping conditions.
                segment.getStoppingConditions().add(condition);

                // The evaluator is created after the condition is disabled, and is then disabled
                // itself as well.
                StoppingConditionEvaluator evaluator = condition.getEvaluator(group);

                // We won't be propagating with these.
                evaluator.setEnabled(StoppingConditionEnabled.DISABLED);

                m_conditions.add(evaluator);
            }
            
            m_useWrappedStoppingConditions = useWrappedStoppingConditions;
        }

        /**
         * Initializes a new instance from the given instance.
         * 
         * @param source The instance to copy.
         * @param context Context for cloning.
         */
        private StartOnStoppingConditionsPropagator(@Nonnull StartOnStoppingConditionsPropagator source, @Nonnull CopyContext context)
        {
            super(source, context);
            // The copy gets its own list, with evaluator references remapped through the context.
            m_conditions = new ArrayList<StoppingConditionEvaluator>(source.m_conditions);
            EvaluatorHelper.updateCollectionReferences(m_conditions, context);
            m_useWrappedStoppingConditions = source.m_useWrappedStoppingConditions;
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
            return new StartOnStoppingConditionsPropagator(this, context);
        }

        /**
         * Disposes of this object.
         * 
         * @param disposing {@code true} if the method was called by the {@link #dispose()} method; otherwise, {@code false}.
         */
        @Override
        protected void dispose(boolean disposing)
        {
            if (disposing)
            {
                // The evaluators are released only on an explicit dispose.
                EvaluatorHelper.dispose(m_conditions);
            }
        }

        /**
         * Gets a value indicating whether this instance can be used by multiple threads at a time.
         */
        @Override
        public boolean getIsThreadSafe()
        {
            // evaluateInitialState toggles the enabled flags on the propagator's shared
            // evaluators, so concurrent calls would interfere with each other.
            return false;
        }

        /**
         * Evaluates the initial state of the {@link FollowSegment} based on the {@link StoppingCondition}'s of the segment.
         * 
         * @param propagator The propagator.
         * @param configuration The current propagation configuration.
         * @param previousSegmentResults Results of the current segment list. This results object will be empty if this segment is the first segment in the list.
         * @param sense Integration direction with respect to the beginning of the segment being propagated.
         * 
         * @return The initialState to be used with this {@link FollowSegment}.
         */
        @Override
        public ITimeBasedState evaluateInitialState(@Nonnull SegmentPropagator propagator, PropagateSegmentConfiguration configuration, SegmentListResults previousSegmentResults, @Nonnull IntegrationSense sense)
        {
            // The original flags are recorded so they can be restored after the search
            // propagation. LinkedHashMap keeps the evaluator order.
            Map<StoppingConditionEvaluator, StoppingConditionEnabled> enabledSaved = new LinkedHashMap<StoppingConditionEvaluator, StoppingConditionEnabled>();

            // Save the stopping condition enabled for the evaluator(s).
            for (StoppingConditionEvaluator evaluator : configuration.getPropagator().getStoppingConditionEvaluators())
            {
                MapHelper.add(enabledSaved, evaluator, evaluator.getEnabled());
            }

            // When the wrapped conditions are not used, every evaluator of the segment is
            // disabled, so only this beginning's conditions can end the search.
            if (m_useWrappedStoppingConditions == false)
            {
                // Disable all other evaluator(s)
                for (StoppingConditionEvaluator evaluator : configuration.getPropagator().getStoppingConditionEvaluators())
                {
                    evaluator.setEnabled(StoppingConditionEnabled.DISABLED);
                }
            }

            // Enable the evaluators from m_conditions
            for (StoppingConditionEvaluator evaluator : m_conditions)
            {
                evaluator.setEnabled(StoppingConditionEnabled.ENABLED);
            }

            // This is a full propagation of the segment, run only to locate the stopping point.
            PropagateSegmentResults segmentResults;
            try
            {
                segmentResults = (PropagateSegmentResults) propagator.propagate(previousSegmentResults, configuration, null);
            }
            finally
            {
                // RESET ALL THE ENABLED FLAGS BACK TO THEIR ORIGINAL STATE, also when it throws
                for (StoppingConditionEvaluator evaluator : configuration.getPropagator().getStoppingConditionEvaluators())
                {
                    evaluator.setEnabled(enabledSaved.get(evaluator));
                }
            }

            // The state where the search stopped becomes this segment's initial state.
            ITimeBasedState initial = segmentResults.getFinalPropagatedState();

            if (initial == null)
            {
                throw new IllegalStateException(Localization.getNoFinalState());
            }

            return initial;
        }
    }
}
