package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterizedValueDefinition;
import agi.foundation.infrastructure.ParameterizedValueEvaluator1;
import agi.foundation.stoppingconditions.DurationStoppingCondition;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to seed finite maneuver segments with external information. For instance, it
 * uses currently available impulsive maneuvers or a basic spacecraft fuel model to
 * seed a finite maneuver.
 */
public class SeedFiniteManeuverOperator extends TargetedSegmentListOperator {
    /**
     * Holds both the finite maneuver (primary) and the impulsive maneuver (alternate); evaluation
     * seeds the finite maneuver from the alternate's results and then hands off to a swap
     * operator.
     */
    private SwitchableSegment m_switchableManeuverSegment;
    private DurationStoppingCondition m_stoppingCondition;
    /**
     * Carried into the definition's equality and hash code, but the evaluator only copies it and
     * never reads it.
     */
    private String m_propagationElementToSet;
    /**
     * Must evaluate to a negative rate; evaluation divides the impulsive fuel change by this value
     * to get a burn duration.
     */
    private Scalar m_fuelFlowScalar;

    /**
     * Initializes a new instance of the {@link SeedFiniteManeuverOperator}.
     */
    public SeedFiniteManeuverOperator() {
    }

    /**
     * Initializes a new instance of the {@link SeedFiniteManeuverOperator}.
     *
     * @param switchableManeuverSegment The switchable maneuver segment.
     * @param propagationElementIdentification The propagation element
     * identification.
     */
    public SeedFiniteManeuverOperator(SwitchableSegment switchableManeuverSegment, String propagationElementIdentification) {
        m_switchableManeuverSegment = switchableManeuverSegment;
        m_propagationElementToSet = propagationElementIdentification;
    }

    /**
     * Initializes a new instance of the {@link SeedFiniteManeuverOperator}.
     *
     * @param switchableManeuverSegment The switchable maneuver segment.
     * @param propagationElementIdentification The propagation element
     * identification.
     * @param fuelFlowScalar The fuel flow scalar.
     * @param stoppingCondition The stopping condition.
     */
    public SeedFiniteManeuverOperator(
            SwitchableSegment switchableManeuverSegment,
            String propagationElementIdentification,
            Scalar fuelFlowScalar,
            DurationStoppingCondition stoppingCondition) {
        m_switchableManeuverSegment = switchableManeuverSegment;
        m_fuelFlowScalar = fuelFlowScalar;
        m_propagationElementToSet = propagationElementIdentification;
        m_stoppingCondition = stoppingCondition;
    }

    /**
     * Copy constructor: the segment, scalar and stopping condition are remapped through the
     * context so a copied graph stays self-consistent, while the string is shared as is.
     */
    protected SeedFiniteManeuverOperator(@Nonnull SeedFiniteManeuverOperator value, @Nonnull CopyContext context) {
        super(value, context);

        m_switchableManeuverSegment = context.updateReference(value.m_switchableManeuverSegment);
        m_fuelFlowScalar = context.updateReference(value.m_fuelFlowScalar);
        m_propagationElementToSet = value.m_propagationElementToSet;
        m_stoppingCondition = context.updateReference(value.m_stoppingCondition);
    }


    @Override
    public Object clone(CopyContext context) {
        return new SeedFiniteManeuverOperator(this, context);
    }

    /*
     * (non-Javadoc)
     * @see TargetedSegmentListOperator#checkForSameDefinition(TargetedSegmentListOperator)
     */
    @Override
    protected boolean checkForSameDefinition(TargetedSegmentListOperator operator) {
        // Any other operator type is treated as a different definition, not an error.
        SeedFiniteManeuverOperator theOperator = (operator instanceof SeedFiniteManeuverOperator) ? (SeedFiniteManeuverOperator) operator : null;

        // The trailing overload call makes an instance of a derived class never equal to this
        // class, even when every field matches.
        return theOperator != null &&
                areSameDefinition(m_switchableManeuverSegment, theOperator.m_switchableManeuverSegment) &&
                areSameDefinition(m_fuelFlowScalar, theOperator.m_fuelFlowScalar) &&
                areSameDefinition(m_propagationElementToSet, theOperator.m_propagationElementToSet) &&
                areSameDefinition(m_stoppingCondition, theOperator.m_stoppingCondition) &&
                checkForSameDefinition(theOperator);
    }

    /**
     * Checks whether the given {@link SeedFiniteManeuverOperator definition} is
     * equivalent to this definition.
     *
     * @param definition The definition to check.
     * @return Whether the given {@link SeedFiniteManeuverOperator definition} is
     * equivalent to this definition
     */
    protected boolean checkForSameDefinition(@Nullable SeedFiniteManeuverOperator definition) {
        //Ensure the other definition isn't of a derived class
        return definition != null && definition.getClass() == SeedFiniteManeuverOperator.class;
    }

    /*
     * (non-Javadoc)
     * @see TargetedSegmentListOperator#computeCurrentDefinitionHashCode()
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        //Note: base class called first
        return HashCode.combine(8927351, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_switchableManeuverSegment),
                DefinitionalObject.getDefinitionHashCode(m_fuelFlowScalar),
                DefinitionalObject.getDefinitionHashCode(m_propagationElementToSet),
                DefinitionalObject.getDefinitionHashCode(m_stoppingCondition));
    }

    /*
     * (non-Javadoc)
     * @see TargetedSegmentListOperator#enumerateDependencies(DependencyEnumerator)
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        // The base class's dependencies are enumerated first; the scalar, segment and stopping
        // condition then follow in a fixed order.
        super.enumerateDependencies(enumerator);

        // Register the other scalars and segments in the segmentPropagator used by this operator
        enumerator.enumerate(m_fuelFlowScalar);
        // The stopping condition is enumerated separately from the segment, even though evaluator
        // creation requires it to belong to that segment's finite maneuver.
        enumerator.enumerate(m_switchableManeuverSegment);
        enumerator.enumerate(m_stoppingCondition);
    }



    /**
     * Gets the switchable maneuver segment.
     *
     */
    public final SwitchableSegment getSwitchableManeuverSegment() {
        return m_switchableManeuverSegment;
    }

    /**
     * Sets the switchable maneuver segment.
     * @param switchableManeuverSegment The switchable maneuver segment.
     */
    public final void setSwitchableManeuverSegment(SwitchableSegment switchableManeuverSegment) {
        // Setters throw once the definition is frozen, so the definition hash cannot change after
        // freezing.
        throwIfFrozen();

        m_switchableManeuverSegment = switchableManeuverSegment;
    }

    /**
     * Gets the stopping condition to update.
     */
    public final DurationStoppingCondition getStoppingConditionToUpdate() {
        return m_stoppingCondition;
    }

    /**
     * Sets the stopping condition to update.
     * @param stoppingCondition The stopping condition to update.
     */
    public final void setStoppingConditionToUpdate(DurationStoppingCondition stoppingCondition) {
        throwIfFrozen();

        m_stoppingCondition = stoppingCondition;
    }

    /**
     * Gets the maneuver element identification.
     */
    public final String getPropagationElementIdentification() {
        return m_propagationElementToSet;
    }

    /**
     * Sets the maneuver element identification.
     * @param propagationElementIdentification The maneuver element identification.
     */
    public final void setPropagationElementIdentification(String propagationElementIdentification) {
        throwIfFrozen();

        m_propagationElementToSet = propagationElementIdentification;
    }

    /**
     * Gets the fuel flow rate scalar.
     */
    public final Scalar getFuelFlowRateScalar() {
        return m_fuelFlowScalar;
    }

    /**
     * Sets the fuel flow rate scalar.
     * @param fuelFlowRateScalar The fuel flow rate scalar.
     */
    public final void setFuelFlowRateScalar(Scalar fuelFlowRateScalar) {
        throwIfFrozen();

        m_fuelFlowScalar = fuelFlowRateScalar;
    }

    /**
     * Creates the evaluator for this definition object.
     *
     * @param group The evaluator group to use.
     *
     * @return The corresponding {@link TargetedSegmentListOperatorEvaluator}.
     */
    @Override
    public TargetedSegmentListOperatorEvaluator getOperatorEvaluator(@Nonnull EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // All four properties are checked here instead of in the setters, so a partly built
        // operator stays valid until an evaluator is requested.
        PropertyInvalidException.validateNonNull(getFuelFlowRateScalar(), "FuelFlowRateScalar");
        PropertyInvalidException.validateNonNull(getSwitchableManeuverSegment(), "SwitchableManeuverSegment");
        PropertyInvalidException.validateNonNull(getPropagationElementIdentification(), "PropagationElementIdentification");
        PropertyInvalidException.validateNonNull(getStoppingConditionToUpdate(), "StoppingConditionToUpdate");

        // The threshold must be parameterized because evaluation sets the duration through the
        // parameter; a fixed threshold could not be seeded.
        if (!(getStoppingConditionToUpdate().getThreshold() instanceof ParameterizedValueDefinition<?>)) {
            throw new PropertyInvalidException("StoppingConditionToUpdate", Localization.getDurationThresholdMustBeParameter());
        }

        // The primary segment must be a finite maneuver and the alternate an impulsive maneuver;
        // the evaluator constructor casts the alternate without checking, relying on this test.
        SegmentDefinition neverSwitchedSegment = getSwitchableManeuverSegment().getPrimarySegment();
        FiniteManeuverSegment finiteManeuver = neverSwitchedSegment instanceof FiniteManeuverSegment ? (FiniteManeuverSegment) neverSwitchedSegment: null;
        if (finiteManeuver == null) {
            throw new IllegalStateException(Localization.getSeedFiniteManeuverWasntGivenFiniteManeuver());
        }

        SegmentDefinition switchedSegment = getSwitchableManeuverSegment().getAlternateSegment();
        ImpulsiveManeuverSegment impulsiveManeuverSegment = switchedSegment instanceof ImpulsiveManeuverSegment ? (ImpulsiveManeuverSegment) switchedSegment : null;
        if (impulsiveManeuverSegment == null) {
            throw new IllegalStateException(Localization.getSeedFiniteManeuverWasntGivenImplusiveManeuver());
        }

        //verify stoppingCondition is in finiteManeuver segment
        if (!finiteManeuver.getStoppingConditions().contains(m_stoppingCondition)) {
            throw new IllegalStateException(Localization.stoppingConditionForSeedOperatorMustBeInFiniteManeuverSegment(getSwitchableManeuverSegment().getName(), m_stoppingCondition.getName()));
        }

        return new SeedOperator(this, group);
    }

    /**
     * Evaluator for {@link SeedFiniteManeuverOperator}
     */
    private static final class SeedOperator extends TargetedSegmentListOperatorEvaluator {
        //
        // Private Fields
        //
        private String m_propagationElementToSet;
        private ImpulsiveManeuverSegment m_originalImpulsiveManeuver;
        private boolean m_isDisposed;
        private ParameterizedValueEvaluator1<Duration, Duration> m_stoppingConditionParameter;
        private ScalarEvaluator m_fuelFlowScalar;
        private SwapSegmentOperator.SwapOperator m_operator;

        /**
         * Initializes a new instance of the {@link SeedFiniteManeuverOperator.SeedOperator}
         * class.
         *
         * @param operator The corresponding definition.
         * @param group The evaluator group to use.
         */
        public SeedOperator(@Nonnull SeedFiniteManeuverOperator operator, @Nonnull EvaluatorGroup group) {
            // The swap operator is built over the same switchable segment; it runs once the
            // duration is set.
            super(group, operator);

            m_operator = new SwapSegmentOperator.SwapOperator(operator, operator.getSwitchableManeuverSegment(), group);
            m_originalImpulsiveManeuver = (ImpulsiveManeuverSegment) operator.getSwitchableManeuverSegment().getAlternateSegment();
            m_fuelFlowScalar = operator.getFuelFlowRateScalar().getEvaluator(group);
            ParameterizedValueDefinition<Duration> threshold = (ParameterizedValueDefinition<Duration>) operator.getStoppingConditionToUpdate().getThreshold();
            // The threshold evaluator is bound to its parameter so that setValues can change the
            // duration without building a new evaluator.
            m_stoppingConditionParameter = group.parameterize(operator.m_stoppingCondition.getThreshold().getEvaluator(group), threshold.getParameter());
            m_propagationElementToSet = operator.getPropagationElementIdentification();
        }

        private SeedOperator(@Nonnull SeedOperator value, @Nonnull CopyContext context) {
            super(value, context);

            // Fields are first shared with the source, then remapped by updateEvaluatorReferences
            // so the copy uses the context's copies.
            m_operator = value.m_operator;
            m_fuelFlowScalar = value.m_fuelFlowScalar;
            m_propagationElementToSet = value.m_propagationElementToSet;
            m_stoppingConditionParameter = value.m_stoppingConditionParameter;
            m_originalImpulsiveManeuver = value.m_originalImpulsiveManeuver;

            updateEvaluatorReferences(context);
        }

        /*
         * (non-Javadoc)
         * @see TargetedSegmentListOperatorEvaluator#updateEvaluatorReferences(CopyContext)
         */
        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            // The impulsive segment definition is left as is; only evaluators are remapped.
            m_fuelFlowScalar = context.updateReference(m_fuelFlowScalar);
            m_stoppingConditionParameter = context.updateReference(m_stoppingConditionParameter);
            m_operator = context.updateReference(m_operator);

            //Call the base class's method last.
            super.updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new SeedOperator(this, context);
        }

        /*
         * (non-Javadoc)
         * @see Disposable#dispose(boolean)
         */
        @Override
        protected void dispose(boolean disposing) {
            // Guarded so that repeated disposal closes the owned evaluators only once.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_stoppingConditionParameter.close();
                m_fuelFlowScalar.close();
                m_operator.close();
            }
        }

        /*
         * (non-Javadoc)
         * @see Evaluator#getIsThreadSafe()
         */
        @Override
        public boolean getIsThreadSafe() {
            // Not thread safe because evaluate writes the shared threshold parameter before
            // delegating.
            return false;
        }

        /*
         * (non-Javadoc)
         * @see TargetedSegmentListOperatorEvaluator#evaluate(TargetedSegmentListResults, TargetedSegmentListConfiguration, ITrackCalculationProgress)
         */
        @Override
        @Nonnull
        public TargetedSegmentListOperatorResults evaluate(@Nonnull TargetedSegmentListResults previousResults, TargetedSegmentListConfiguration configuration, ITrackCalculationProgress progress) {
            // check previous operator results for impulsive maneuver segment results
            if (previousResults.getOperatorResults().size() == 0) {
                // With no earlier operator results, the impulsive maneuver was never propagated,
                // so there is nothing to seed from.
                throw new IllegalStateException(Localization.impulsiveManeuverSegmentWasNotPropagatedForSeedOperator(m_originalImpulsiveManeuver.getName()));
            }

            TargetedSegmentListOperatorResults lastOperator = null;

            // Walks back from the newest operator result to the newest one that has final segment
            // results; operators without them are skipped.
            int index = previousResults.getOperatorResults().size() - 1;
            while (index >= 0) {
                lastOperator = previousResults.getOperatorResults().get(index);
                if (lastOperator.getFinalSegmentsResults() != null) {
                    break;
                }
                index = index - 1;
            }

            ImpulsiveManeuverSegmentResults impulsiveManeuverSegmentResults = null;

            // lastOperator can hold an entry without final results when the loop ran out, hence
            // the repeated null test.
            if (lastOperator != null && lastOperator.getFinalSegmentsResults() != null) {
                SegmentResults segmentResults = lastOperator.getFinalSegmentsResults().getResultsOfSegment(m_originalImpulsiveManeuver);
                impulsiveManeuverSegmentResults = segmentResults instanceof ImpulsiveManeuverSegmentResults ? (ImpulsiveManeuverSegmentResults) segmentResults : null;
            }

            if (impulsiveManeuverSegmentResults == null) {
                // The error names the newest operator result, which is not always the one that was
                // searched.
                throw new IllegalStateException(Localization.impulsiveManeuverSegmentResultsWereNotFound(m_originalImpulsiveManeuver.getName(), previousResults.getOperatorResults().get(previousResults.getOperatorResults().size() - 1).getIdentifier().getName()));
            }

            // check impulsive maneuver seg results for Maneuver Information
            ImpulsiveManeuverInformation maneuverInfo = impulsiveManeuverSegmentResults.getManeuver();
            if (maneuverInfo == null) {
                throw new IllegalStateException(Localization.getManeuverElementIsMissingFromSeedElements());
            }

            // compute how much fuel was used and back into duration to apply constant fuel usage
            double deltaFuelMass = (Double) impulsiveManeuverSegmentResults.getEntireComputedEphemeris().get(1).getValue(maneuverInfo.getFuelMassIdentification())
                    - (Double) impulsiveManeuverSegmentResults.getEntireComputedEphemeris().get(0).getValue(maneuverInfo.getFuelMassIdentification());

            // The flow rate is evaluated once, at the impulsive segment's initial date, and
            // treated as constant over the burn.
            double flowRate = m_fuelFlowScalar.evaluate(impulsiveManeuverSegmentResults.getInitialState().getCurrentDate());
            // Zero or positive flow is rejected: zero would divide by zero, and a positive rate
            // would give a negative duration for fuel that is consumed.
            if (flowRate >= 0) {
                throw new InvalidFuelStateException(Localization.getInsufficientFuelFlow());
            }

            //set stopping condition
            double durationToSet = (deltaFuelMass / flowRate);

            Duration durationObj = Duration.fromSeconds(durationToSet);
            // The duration is written into the shared parameter that the finite maneuver's
            // stopping condition reads, before the swap operator runs.
            m_stoppingConditionParameter.setValues(durationObj);

            return m_operator.evaluate(previousResults, configuration, progress);
        }
    }
}
