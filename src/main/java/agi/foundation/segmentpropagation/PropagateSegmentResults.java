package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.MapHelper;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.propagators.StoppablePropagatorResults;
import agi.foundation.stoppingconditions.StoppingCondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Results of a propagate segment, adding the stopping-condition bookkeeping and backwards adapters
 * on top of the segment list results.
 */
public class PropagateSegmentResults extends SegmentListResults
{
    /**
     * Set up data properly and ensure a valid state.
     * @param segmentPropagator The propagator object used to create these results.
     */
    public PropagateSegmentResults(@Nonnull SegmentPropagator segmentPropagator)
    {
        // The cast picks the constructor taking a final state, since a bare null would also match
        // the overload that copies another results object.
        this(segmentPropagator, (ITimeBasedState)null);
    }

    /**
     * Set up data properly and ensure a valid state.
     * @param segmentPropagator The propagator object used to create these results.
     * @param finalState The final state in the results.
     */
    public PropagateSegmentResults(@Nonnull SegmentPropagator segmentPropagator, ITimeBasedState finalState)
    {
        super(segmentPropagator, finalState);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        m_backwardsAdapters = new LinkedHashMap<StoppingCondition, List<StateElementAdapter>>();
        m_conditionsThatTripped = new ArrayList<StoppingCondition>();
        m_correctBackwardsAdapters = new LinkedHashMap<SegmentDefinition, List<StateElementAdapter>>();
        m_mappingForObsoleteMethod = new LinkedHashMap<StoppingCondition, SegmentDefinition>();
    }

    /**
     * Construct results for the PropagateSegment segment.
     * @param segmentPropagator The segment propagator used to generate these results.
     * @param results The results whose stoppable propagator results and stopping information are taken over.
     */
    public PropagateSegmentResults(@Nonnull SegmentPropagator segmentPropagator, PropagateSegmentResults results)
    {
        // The base takes what it needs from the given results; the stopping data below is copied
        // by reference, not cloned.
        super(segmentPropagator, results);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        setStoppablePropagatorResults(results.getStoppablePropagatorResults());
        m_conditionStoppedOn = results.getConditionStoppedOn();
        setStoppedOnMaximumDuration(results.getStoppedOnMaximumDuration());
        // The adapter maps and the tripped-condition list always start empty here and are not
        // taken from the source results.
        m_backwardsAdapters = new LinkedHashMap<StoppingCondition, List<StateElementAdapter>>();
        m_conditionsThatTripped = new ArrayList<StoppingCondition>();
        m_correctBackwardsAdapters = new LinkedHashMap<SegmentDefinition, List<StateElementAdapter>>();
        m_mappingForObsoleteMethod = new LinkedHashMap<StoppingCondition, SegmentDefinition>();
    }

    /**
     * Deep copy constructor.
     * @param copyContext The copy context keeps track of object references when cloning object graphs.
     * @param result Deep copied instance to be initialized.
     */
    protected PropagateSegmentResults(@Nonnull PropagateSegmentResults result, @Nonnull CopyContext copyContext)
    {
        // Deep copy: each adapter list is rebuilt so the copy never shares a list with the source,
        // and its elements are remapped through the copy context.
        super(result, copyContext);

        m_backwardsAdapters = new LinkedHashMap<StoppingCondition, List<StateElementAdapter>>();
        for (Map.Entry<StoppingCondition, List<StateElementAdapter>> entry : result.m_backwardsAdapters.entrySet())
        {
            List<StateElementAdapter> cloneResult = new ArrayList<StateElementAdapter>(entry.getValue());
            EvaluatorHelper.updateCollectionReferences(cloneResult, copyContext);
            MapHelper.add(m_backwardsAdapters, entry.getKey(), cloneResult);
        }

        // Conditions are copied shallowly, so the copy holds the same condition objects as the
        // source.
        m_conditionsThatTripped = new ArrayList<StoppingCondition>(result.m_conditionsThatTripped);
        m_conditionStoppedOn = result.m_conditionStoppedOn;
        setStoppablePropagatorResults(copyContext.updateReference(result.getStoppablePropagatorResults()));
        setStoppedOnMaximumDuration(result.getStoppedOnMaximumDuration());
        m_correctBackwardsAdapters = new LinkedHashMap<SegmentDefinition, List<StateElementAdapter>>();
        for (Map.Entry<SegmentDefinition,List<StateElementAdapter>> entry : result.m_correctBackwardsAdapters.entrySet())
        {
            // Unlike the map above, the whole adapter list is passed to the copy context as one
            // reference rather than element by element.
            MapHelper.add(m_correctBackwardsAdapters, entry.getKey(), copyContext.updateReference(entry.getValue()));
        }
        m_mappingForObsoleteMethod = new LinkedHashMap<StoppingCondition, SegmentDefinition>();
        for (Map.Entry<StoppingCondition,SegmentDefinition> entry : result.m_mappingForObsoleteMethod.entrySet())
        {
            MapHelper.add(m_mappingForObsoleteMethod, entry.getKey(), copyContext.updateReference(entry.getValue()));
        }
    }

    /**
     * Creates a deep copy of this PropagateSegmentResults.
     * @param copyContext The copy context keeps track of object references when cloning object graphs.
     * @return A deep copy of this PropagateSegmentResults.
     */
    public Object clone(CopyContext copyContext)
    {
        return new PropagateSegmentResults(this, copyContext);
    }

    /**
     * Gets the StoppingCondition that is currently being acted upon.
     * Note: This property can also be set by the user.
     * @return The StoppingCondition that is currently being acted upon.
     */
    public final StoppingCondition getConditionStoppedOn()
    {
        // May be null until the setter assigns it, since the first two constructors do not.
        return m_conditionStoppedOn;
    }

    public final void setConditionStoppedOn(StoppingCondition value)
    {
        m_conditionStoppedOn = value;
    }

    private StoppingCondition m_conditionStoppedOn;

    /**
     * Gets the value of the StoppingCondition that stopped the propagation.
     */
    public final double getValueOfStoppingCondition()
    {
        // Throws a NullPointerException when no stoppable propagator results have been set, as
        // after the first two constructors.
        return getStoppablePropagatorResults().getValueOfConditionThatStopped();
    }

    /**
     * Gets a list of current stopping conditions that have tripped.
     */
    public final List<StoppingCondition> getConditionsThatStoppedPropagation()
    {
        // Returns the live list, so callers that change it change these results.
        return m_conditionsThatTripped;
    }

    private List<StoppingCondition> m_conditionsThatTripped;

    /**
     * Stores a backward adapter with its associated segment.
     * @param correctSegment The SegmentDefinition with which the adapter is associated.
     * @param correctAdapter The adapter which coverts the element the associated SegmentDefinition uses to the results to the ones the segments before it understand.
     */
    public final void addStoppingConditionBackwardsAdapters(SegmentDefinition correctSegment, List<StateElementAdapter> correctAdapter)
    {
        // The first adapter list stored for a segment wins; later calls for the same segment are
        // ignored silently.
        if (!m_correctBackwardsAdapters.containsKey(correctSegment))
        {
            MapHelper.add(m_correctBackwardsAdapters, correctSegment, correctAdapter);
        }
    }

    private Map<SegmentDefinition, List<StateElementAdapter>> m_correctBackwardsAdapters;

    /**
     * Obtains the corresponding backward adapters to convert the results' StateElements to results the previous segments understand.
     * @param stoppingCondition The Stopping Condition that caused these results to stop.
     * @return The adapter which converts this segment's ephemeris elements into elements the previous ones understand.
     */
    public final List<StateElementAdapter> backwardsAdaptersForStoppingConditionSegment(StoppingCondition stoppingCondition)
    {
        // One-element array used as an out parameter; it stays null when the condition has no
        // entry.
        @SuppressWarnings("unchecked")
        List<StateElementAdapter>[] returnValue = new List[] { null };
        MapHelper.tryGetValue(m_backwardsAdapters, stoppingCondition, returnValue);
        return returnValue[0];
    }

    private Map<StoppingCondition, List<StateElementAdapter>> m_backwardsAdapters;

    /**
     * Gets a value indicating whether the results quit because they hit the maximum propagation time.
     */
    public final boolean getStoppedOnMaximumDuration()
    {
        return stoppedOnMaximumDuration;
    }

    public final void setStoppedOnMaximumDuration(boolean value)
    {
        stoppedOnMaximumDuration = value;
    }

    private boolean stoppedOnMaximumDuration;

    /**
     * Get the internal stoppable propagator results.
     */
    public final StoppablePropagatorResults getStoppablePropagatorResults()
    {
        return stoppablePropagatorResults;
    }

    public final void setStoppablePropagatorResults(StoppablePropagatorResults value)
    {
        stoppablePropagatorResults = value;
    }

    private StoppablePropagatorResults stoppablePropagatorResults;

    //region Deprecated Members
    private Map<StoppingCondition, SegmentDefinition> m_mappingForObsoleteMethod;

    //endregion

    /**{@inheritDoc}*/
    @Override
    public void regenerateEphemerisForOverallTrajectory()
    {
        // Builds the overall trajectory from every segment result in order, with earlier segments
        // converted back into the element sets they use.
        List<List<ITimeBasedState>> ephemeridesToCombine = new ArrayList<List<ITimeBasedState>>();
        CopyContext copyContext = new CopyContext();
        for (int i = 0; i < getSegmentResults().size(); ++i)
        {
            SegmentResults segmentResult = getSegmentResults().get(i);
            List<ITimeBasedState> adaptedEphemeris = segmentResult.getEntireComputedEphemeris();

            // If it's the current segment, we just want it as is. Otherwise, adapt it with the stored backwards adapters.
            if (segmentResult.getSegmentIdentifier() == getSegmentIdentifier())
            {
                ephemeridesToCombine.add(adaptedEphemeris);
            }
            else
            {
                // A segment with no entry stored through addStoppingConditionBackwardsAdapters
                // gets null adapters here.
                adaptedEphemeris = StateElementAdapterHelpers.adaptEphemeris(segmentResult.getEntireComputedEphemeris(),
                        m_correctBackwardsAdapters.get(segmentResult.getSegmentIdentifier()), copyContext);

                ephemeridesToCombine.add(adaptedEphemeris);
            }
        }

        generateOverallTrajectory(this, ephemeridesToCombine, false);
    }
}
