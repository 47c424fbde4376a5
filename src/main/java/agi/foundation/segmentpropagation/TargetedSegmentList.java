/*
 * Describes a segment list that runs a sequence of operators before, or instead of, its nominal
 * segments. The definition holds operator definitions and settings that cannot change once frozen.
 * createSegmentPropagator builds a nested propagator that turns each operator into an evaluator.
 * propagateSegment runs those evaluators in order, and each one passes its per-segment
 * configurations on to the next through one shared configuration. It then either propagates the
 * segments nominally or reuses the final operator's segment results. The convergence behavior
 * decides whether all propagation stops afterwards.
 */
package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Defines an ordered list of segments that contains operators.
 */
public class TargetedSegmentList extends SegmentList {
    /**
     * Initializes a new instance of the {@link TargetedSegmentList} class.
     */
    public TargetedSegmentList() {
        ComponentLibrary.getSegmentPropagation().validateLicense();
        // The field initializers already set both enums from getDefault, and these assignments use
        // the same constants that getDefault returns, so the values do not change here.
        m_operators = new ArrayList<TargetedSegmentListOperator>();
        m_operatorAction = TargetedSegmentListOperatorBehavior.RUN_ACTIVE_OPERATORS;
        m_convergenceBehavior =
            TargetedSegmentListOperatorConvergenceBehavior.RUN_OPERATORS_AND_SEGMENTS_AND_CONTINUE;
    }

    protected TargetedSegmentList(@Nonnull TargetedSegmentList original, @Nonnull CopyContext copyContext) {
        super(original, copyContext);

        // The operator list is copied into a new ArrayList, so the clone has its own mutable list
        // even when the original's list was made unmodifiable by freezing.
        m_operators = new ArrayList<TargetedSegmentListOperator>(original.m_operators);
        m_continueIfOperatorsDoNotConverge = original.m_continueIfOperatorsDoNotConverge;
        m_operatorAction = original.m_operatorAction;
        m_convergenceBehavior = original.m_convergenceBehavior;
        m_resetBetweenRuns = original.m_resetBetweenRuns;

        // Runs on the new list, not on original.m_operators, so remapping operator references
        // through the copy context never touches the original's list.
        EvaluatorHelper.updateCollectionReferences(m_operators, copyContext);
    }

    @Override
    public Object clone(CopyContext copyContext) {
        return new TargetedSegmentList(this, copyContext);
    }

    @Override
    protected final boolean checkForSameDefinition(SegmentList other) {
        // Two lists match only if their operators match element by element in order, both enums
        // and both flags are equal, and the subclass hook also agrees.
        TargetedSegmentList otherTargeted = other instanceof TargetedSegmentList ? (TargetedSegmentList) other : null;
        return otherTargeted != null
            && DefinitionalObject.collectionItemsAreSameDefinition(m_operators, otherTargeted.m_operators)
            && areSameDefinition(m_operatorAction, otherTargeted.m_operatorAction)
            && areSameDefinition(m_convergenceBehavior, otherTargeted.m_convergenceBehavior)
            && areSameDefinition(m_continueIfOperatorsDoNotConverge, otherTargeted.m_continueIfOperatorsDoNotConverge)
            && areSameDefinition(m_resetBetweenRuns, otherTargeted.m_resetBetweenRuns)
            && checkForSameDefinition(otherTargeted);
    }

    protected boolean checkForSameDefinition(TargetedSegmentList other) {
        // Returns true only when the runtime class is exactly TargetedSegmentList. A subclass that
        // does not override this hook therefore never compares as the same definition as another
        // instance.
        return other != null && getClass() == TargetedSegmentList.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines every field that checkForSameDefinition compares, so two lists with the same
        // definition also produce the same hash.
        return HashCode.combine(
            3795416,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getCollectionHashCode(m_operators),
            getDefinitionHashCode(m_continueIfOperatorsDoNotConverge),
            DefinitionalObject.getDefinitionHashCode(m_convergenceBehavior),
            DefinitionalObject.getDefinitionHashCode(m_operatorAction),
            getDefinitionHashCode(m_resetBetweenRuns));
    }

    @Override
    protected void freezeAggregatedObjects() {
        super.freezeAggregatedObjects();

        // Each operator is frozen before the list is wrapped. After this, adding to the list
        // returned by getOperators throws UnsupportedOperationException, and the operators' own
        // setters are guarded.
        for (TargetedSegmentListOperator operator : m_operators) {
            operator.freeze();
        }
        m_operators = Collections.unmodifiableList(m_operators);
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);

        enumerator.enumerateCollection(m_operators);
    }

    /**
     * Gets the operators of the target segment list.
     * 
     * @return The operators of the target segment list.
     */
    public final List<TargetedSegmentListOperator> getOperators() {
        // Returns the stored list itself rather than a copy. Before freezing, callers add
        // operators through this list; after freezing, it is the unmodifiable wrapper.
        return m_operators;
    }

    /**
     * Gets or sets a value indicating whether to continue propagation if the operators do not converge.
     * 
     * @return A value indicating whether to continue propagation if the operators do not converge.
     */
    public final boolean getContinueIfOperatorsDoNotConverge() {
        return m_continueIfOperatorsDoNotConverge;
    }

    public final void setContinueIfOperatorsDoNotConverge(boolean value) {
        // Each setter calls throwIfFrozen before assigning, so a frozen definition keeps the
        // values that its hash and equality were built from.
        throwIfFrozen();

        m_continueIfOperatorsDoNotConverge = value;
    }

    /**
     * Gets or sets the {@link TargetedSegmentListOperatorBehavior}.
     * 
     * @return The {@link TargetedSegmentListOperatorBehavior}.
     */
    @Nonnull
    public final TargetedSegmentListOperatorBehavior getOperatorAction() {
        return m_operatorAction;
    }

    public final void setOperatorAction(@Nonnull TargetedSegmentListOperatorBehavior value) {
        throwIfFrozen();

        m_operatorAction = value;
    }

    /**
     * Gets or sets the {@link TargetedSegmentListOperatorConvergenceBehavior}.
     * 
     * @return The {@link TargetedSegmentListOperatorConvergenceBehavior}.
     */
    @Nonnull
    public final TargetedSegmentListOperatorConvergenceBehavior getConvergenceBehavior() {
        return m_convergenceBehavior;
    }

    public final void setConvergenceBehavior(@Nonnull TargetedSegmentListOperatorConvergenceBehavior value) {
        throwIfFrozen();

        m_convergenceBehavior = value;
    }

    /**
     * Gets or sets a value indicating whether to reset operator evaluator state information between runs of the Segments of this list through the operators.
     * 
     * @return A value indicating whether to reset operator evaluator state information between runs of the Segments of this list through the operators.
     */
    public final boolean getResetBetweenRuns() {
        return m_resetBetweenRuns;
    }

    public final void setResetBetweenRuns(boolean value) {
        throwIfFrozen();

        m_resetBetweenRuns = value;
    }

    @Override
    protected SegmentPropagator createSegmentPropagator(EvaluatorGroup group, SegmentDefinition previousSegment) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // An empty operator list is accepted only for RUN_NOMINAL_SEQUENCE, the one action that
        // skips the operator loop. For example, zero operators with RUN_ACTIVE_OPERATORS throws
        // PropertyInvalidException.
        if (m_operators.size() == 0
            && getOperatorAction() != TargetedSegmentListOperatorBehavior.RUN_NOMINAL_SEQUENCE) {
            throw new PropertyInvalidException("Operators", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        TargetSegmentPropagator propagator = new TargetSegmentPropagator(previousSegment, this, group);
        // Passes the propagator the handler chain held by this list at the moment of creation.
        propagator.addPropagationFinishedEvent(PropagationFinishedEvent.get());
        return propagator;
    }

    /**
     * Holds the combined PropagationFinished handler chain. It is an AtomicReference so that add
     * and remove can update it with compare-and-set instead of a lock.
     */
    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent =
        new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();

    /**
     * Adds an event handler to the PropagationFinished event.
     * 
     * @param handler The event handler.
     */
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler) {
        EventHandler<SegmentPropagationEventArgs> start;
        EventHandler<SegmentPropagationEventArgs> newValue;
        // Reads the current chain and builds the combined value, then publishes it only if no
        // other thread replaced the chain in between. Otherwise the loop retries from the fresh
        // value, so concurrent adds are not lost.
        do {
            start = PropagationFinishedEvent.get();
            newValue = EventHandler.combine(start, handler);
        }
        while (!PropagationFinishedEvent.compareAndSet(start, newValue));
    }

    /**
     * Removes an event handler from the PropagationFinished event.
     * 
     * @param handler The event handler.
     */
    public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler) {
        EventHandler<SegmentPropagationEventArgs> start;
        EventHandler<SegmentPropagationEventArgs> newValue;
        // Uses the same compare-and-set retry as the add method, with EventHandler.remove in place
        // of combine.
        do {
            start = PropagationFinishedEvent.get();
            newValue = EventHandler.remove(start, handler);
        }
        while (!PropagationFinishedEvent.compareAndSet(start, newValue));
    }

    private boolean m_continueIfOperatorsDoNotConverge;
    @Nonnull
    private TargetedSegmentListOperatorBehavior m_operatorAction = TargetedSegmentListOperatorBehavior.getDefault();
    @Nonnull
    private TargetedSegmentListOperatorConvergenceBehavior m_convergenceBehavior =
        TargetedSegmentListOperatorConvergenceBehavior.getDefault();
    /**
     * Holds the operator definitions in run order; propagation evaluates them in this order.
     */
    private List<TargetedSegmentListOperator> m_operators;

    /**
     * Defaults to false, so by default evaluators keep state between runs and applyResults feeds
     * operator results back into them.
     */
    private boolean m_resetBetweenRuns;

    /**
     * Executes a TargetedSegmentList. Its fields are fixed at construction from the definition, so
     * later changes to the definition do not affect a propagator that already exists.
     */
    private static final class TargetSegmentPropagator extends SegmentListPropagator {
        public TargetSegmentPropagator(
            SegmentDefinition previousSegment,
            TargetedSegmentList definition,
            EvaluatorGroup parentGroup) {
            super(previousSegment, definition, parentGroup);

            // Creates one evaluator per operator in definition order. Index i here matches
            // operator i, and applyResults relies on that alignment.
            m_operators = new ArrayList<TargetedSegmentListOperatorEvaluator>();
            for (TargetedSegmentListOperator definitionOperator : definition.getOperators()) {
                m_operators.add(definitionOperator.getOperatorEvaluator(parentGroup));
            }

            m_continueIfOperatorsDoNotConverge = definition.getContinueIfOperatorsDoNotConverge();
            m_convergenceBehavior = definition.getConvergenceBehavior();
            m_operatorBehavior = definition.getOperatorAction();

            m_resetBetweenRuns = definition.getResetBetweenRuns();
        }

        private TargetSegmentPropagator(@Nonnull TargetSegmentPropagator original, @Nonnull CopyContext copyContext) {
            super(original, copyContext);

            m_operators = new ArrayList<TargetedSegmentListOperatorEvaluator>();
            // Each evaluator reference is passed through the copy context, so a context that maps
            // evaluators to copies gives the clone its own evaluators.
            for (TargetedSegmentListOperatorEvaluator item : original.m_operators) {
                m_operators.add(copyContext.updateReference(item));
            }
            m_continueIfOperatorsDoNotConverge = original.m_continueIfOperatorsDoNotConverge;
            m_operatorBehavior = original.m_operatorBehavior;
            m_convergenceBehavior = original.m_convergenceBehavior;

            m_resetBetweenRuns = original.m_resetBetweenRuns;
        }

        @Override
        protected SegmentListConfiguration createNewConfiguration() {
            // Must return TargetedSegmentListConfiguration, because propagateSegment casts the
            // original configuration to that type.
            return new TargetedSegmentListConfiguration();
        }

        @Override
        public Object clone(CopyContext copyContext) {
            return new TargetSegmentPropagator(this, copyContext);
        }

        @Override
        public SegmentListResults propagateSegmentList(ITimeBasedState defaultInitialState) {
            TargetedSegmentListResults results = new TargetedSegmentListResults(this, defaultInitialState);

            // Works on a clone made with a fresh CopyContext, so setting the default initial state
            // does not alter the stored original configuration.
            SegmentListConfiguration config =
                (SegmentListConfiguration) getOriginalConfiguration().clone(new CopyContext());

            if (defaultInitialState != null) {
                config.setDefaultInitialState(defaultInitialState);
            }

            // Progress is null here, so the cancellation return in propagateSegment can never
            // happen on this path. The results object created above becomes the parent of the
            // results built inside.
            return (SegmentListResults) propagateSegment(results, config, null);
        }

        @Override
        @Nonnull
        protected SegmentResults propagateSegment(
            SegmentListResults parentResults,
            SegmentConfiguration parentConfiguration,
            ITrackCalculationProgress progress) {
            // One copy context is shared by the configuration clone below and by the later clone
            // of the converged operator configuration.
            CopyContext copyContext = new CopyContext();

            TargetedSegmentListConfiguration config;
            if (parentConfiguration == null) {
                config =
                    (TargetedSegmentListConfiguration) getOriginalConfiguration().clone(copyContext);
            }
            else {
                config =
                    (TargetedSegmentListConfiguration) parentConfiguration.clone(copyContext);
            }

            // Records the propagator's operator behavior on the working configuration, replacing
            // whatever the parent or original configuration carried.
            config.setOperatorBehavior(m_operatorBehavior);
            config.setDefaultInitialState(config.getDefaultInitialState());

            TargetedSegmentListResults results = null;

            // With no parent results, this list's results act as their own parent. Otherwise they
            // are attached to the parent and appended to its segment results.
            if (parentResults == null) {
                results = new TargetedSegmentListResults(this, null);
                parentResults = results;
            }
            else {
                results = new TargetedSegmentListResults(this, config.getDefaultInitialState());
                results.setParentResults(parentResults);

                parentResults.getSegmentResults().add(results);
            }

            boolean runNominalSegments = false;

            // Nominal segments start enabled for both RUN_OPERATORS_AND_SEGMENTS values and for
            // RUN_NOMINAL_SEQUENCE. Only STOP combined with an active operator behavior starts
            // false, and a non-converged operator can still turn it on when continuing is allowed.
            if (m_convergenceBehavior
                == TargetedSegmentListOperatorConvergenceBehavior.RUN_OPERATORS_AND_SEGMENTS_AND_CONTINUE) {
                runNominalSegments = true;
            }
            else if (m_convergenceBehavior
                == TargetedSegmentListOperatorConvergenceBehavior.RUN_OPERATORS_AND_SEGMENTS_AND_STOP) {
                runNominalSegments = true;
            }
            else if (m_operatorBehavior == TargetedSegmentListOperatorBehavior.RUN_NOMINAL_SEQUENCE) {
                runNominalSegments = true;
            }

            SegmentListConfiguration convergedOperatorConfiguration = null;
            TargetedSegmentListOperatorResults convergedOperatorResults = null;

            if (m_operatorBehavior != TargetedSegmentListOperatorBehavior.RUN_NOMINAL_SEQUENCE) {
                // Set only when an operator run requests that all propagation stop.
                boolean stoppedByOperatorRun = false;

                for (TargetedSegmentListOperatorEvaluator operator : m_operators) {
                    // When resetting between runs, each evaluator is reset before its own run. The
                    // working configuration is marked as a non-nominal run every time.
                    if (m_resetBetweenRuns) {
                        operator.reset();
                    }
                    config.setNominalRun(false);
                    config.setResetAfterOperatorRuns(m_resetBetweenRuns);

                    // Each operator gets fresh stage results, parented to parentResults rather
                    // than to this list's results. They are seeded with the results of earlier
                    // operators so a later operator can see prior outcomes.
                    TargetedSegmentListResults runStageResults =
                        new TargetedSegmentListResults(this, config.getDefaultInitialState());

                    runStageResults.setParentResults(parentResults);

                    for (TargetedSegmentListOperatorResults item : results.getOperatorResults()) {
                        runStageResults.getOperatorResults().add(item);
                    }

                    convergedOperatorResults =
                        operator.evaluate(runStageResults, config, progress);

                    // Only an operator that produced final segment results replaces the remembered
                    // configuration. A later operator without such results leaves the earlier one
                    // in place.
                    if (convergedOperatorResults.getFinalSegmentsResults() != null) {
                        convergedOperatorConfiguration = convergedOperatorResults.getParentConfiguration();
                    }

                    // Copies each segment's configuration from this operator's results into the
                    // shared configuration. The next operator, and any nominal run that uses the
                    // shared configuration, start from these values.
                    for (SegmentPropagator segment : getSegments()) {
                        SegmentConfiguration segmentConfiguration = convergedOperatorResults.getParentConfiguration().getSegmentsConfiguration(segment.getIdentifier());
                        config.setSegmentConfiguration(segment.getIdentifier(), segmentConfiguration);
                    }

                    // Cancellation is checked after the configuration update. It returns the
                    // canceled stage results instead of this list's results, and skips the nominal
                    // run and the stop handling.
                    if (progress != null && progress.getCancellationPending()) {
                        runStageResults.setCanceled(true);
                        return runStageResults;
                    }

                    results.getOperatorResults().add(convergedOperatorResults);

                    // A non-converged operator either stops everything and ends the loop, leaving
                    // runNominalSegments as it was, or is tolerated, in which case it forces a
                    // nominal run.
                    if (!convergedOperatorResults.getCompletedSuccessfully()) {
                        if (!m_continueIfOperatorsDoNotConverge) {
                            results.setStopAllPropagation(true);
                            break;
                        }
                        runNominalSegments = true;
                    }

                    if (runStageResults.getStopAllPropagation()) {
                        stoppedByOperatorRun = true;
                        break;
                    }
                }

                // When an operator run asked to stop, the working configuration is stored, and
                // parentConfiguration is replaced so the assignment after the nominal block keeps
                // it. The last operator's final segment results are copied in, the nominal run is
                // cancelled, and both stop flags are set.
                if (stoppedByOperatorRun) {
                    results.setConfiguration(config);
                    parentConfiguration = config;

                    if (convergedOperatorResults.getFinalSegmentsResults() != null) {
                        for (SegmentResults segment : convergedOperatorResults.getFinalSegmentsResults()
                            .getSegmentResults()) {
                            results.getSegmentResults().add(segment);
                        }
                    }

                    runNominalSegments = false;

                    results.setStopAllPropagation(true);
                    results.setStopPropagationForCurrentSegmentList(true);
                }
            }

            // Only runs if the operators configured not to or if the
            // results of the operator runs are not the final results.
            if (runNominalSegments) {
                SegmentListConfiguration segmentConfig = config;
                // If an operator produced final segment results, the nominal run uses a clone of
                // that operator's configuration rather than the shared working configuration.
                if (convergedOperatorConfiguration != null) {
                    segmentConfig =
                        (SegmentListConfiguration) convergedOperatorConfiguration.clone(copyContext);
                }

                segmentConfig.setNominalRun(true);

                // If the nominal run would not differ from the operator run, the last operator's
                // final segment results stand in for re-propagation. They replace this list's
                // results in the parent, gain that operator's result if it is missing, and take on
                // the stop flags: stop-all is ORed, and stop-current-list is copied.
                if (!segmentConfig.getIsNonNominalRunDifferent()
                    && convergedOperatorResults != null
                    && convergedOperatorResults.getFinalSegmentsResults() != null
                    && m_operatorBehavior != TargetedSegmentListOperatorBehavior.RUN_NOMINAL_SEQUENCE) {
                    TargetedSegmentListResults stageResults =
                        (TargetedSegmentListResults) convergedOperatorResults.getFinalSegmentsResults();
                    parentResults.getSegmentResults().remove(results);

                    if (!stageResults.getOperatorResults().contains(convergedOperatorResults)) {
                        stageResults.getOperatorResults().add(convergedOperatorResults);
                    }

                    stageResults.setStopAllPropagation(stageResults.getStopAllPropagation() || results.getStopAllPropagation());
                    stageResults.setStopPropagationForCurrentSegmentList(results.getStopPropagationForCurrentSegmentList());

                    results = stageResults;

                    parentResults.getSegmentResults().add(results);
                }
                else {
                    // Otherwise the segments are propagated into this list's results with the
                    // chosen configuration and progress.
                    propagateSegments(results, getSegments(), segmentConfig, progress);
                }
            }

            // Stores the configuration passed in, which may be null, unless the stop-by-operator
            // branch replaced it with the working configuration.
            results.setConfiguration(parentConfiguration);

            // STOP and RUN_OPERATORS_AND_SEGMENTS_AND_STOP set stop-all on both the parent and
            // these results, even after every operator converged.
            if (m_convergenceBehavior == TargetedSegmentListOperatorConvergenceBehavior.STOP
                || m_convergenceBehavior
                    == TargetedSegmentListOperatorConvergenceBehavior.RUN_OPERATORS_AND_SEGMENTS_AND_STOP) {
                parentResults.setStopAllPropagation(true);
                results.setStopAllPropagation(true);
            }

            // Regenerated last, after the results object may have been swapped for the operator's
            // final results, so the ephemeris covers whichever object is returned.
            results.regenerateEphemerisForOverallTrajectory();

            return results;
        }

        @Override
        public void applyResults(SegmentResults segmentResults) {
            if (segmentResults == null) {
                throw new ArgumentNullException("results");
            }

            // When state is kept between runs, each operator result is applied to the evaluator at
            // the same index. This relies on propagateSegment adding one result per evaluator in
            // loop order. Results of any other type throw ArgumentException.
            if (!m_resetBetweenRuns) {
                TargetedSegmentListResults results = segmentResults instanceof TargetedSegmentListResults ? (TargetedSegmentListResults) segmentResults : null;
                if (results == null) {
                    throw new ArgumentException(Localization.getSegmentResultsMustBeTargetedSegmentListResults());
                }

                ArrayList<TargetedSegmentListOperatorResults> operatorResults = results.getOperatorResults();
                for (int i = 0; i < operatorResults.size(); i++) {
                    TargetedSegmentListOperatorResults result = operatorResults.get(i);
                    m_operators.get(i).applyResults(result);
                }
            }

            // The base class applies the results after the operators.
            super.applyResults(segmentResults);
        }

        private boolean m_disposed;

        @Override
        protected void dispose(boolean disposing) {
            // The flag makes disposal run once: the evaluators are disposed first, then the base.
            if (disposing && !m_disposed) {
                m_disposed = true;

                EvaluatorHelper.dispose(m_operators);

                super.dispose(true);
            }
        }

        private boolean m_continueIfOperatorsDoNotConverge;
        @Nonnull
        private TargetedSegmentListOperatorBehavior m_operatorBehavior = TargetedSegmentListOperatorBehavior.getDefault();
        @Nonnull
        private TargetedSegmentListOperatorConvergenceBehavior m_convergenceBehavior =
            TargetedSegmentListOperatorConvergenceBehavior.getDefault();
        /**
         * Evaluators in the same order as the definition's operators; applyResults indexes into
         * this list.
         */
        private ArrayList<TargetedSegmentListOperatorEvaluator> m_operators;

        private boolean m_resetBetweenRuns;
    }
}
