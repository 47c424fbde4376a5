package agi.foundation;

/**
 * Holds the messages used in exceptions and as display names. The private constructor stops
 * anyone creating an instance.
 */
public final class Localization
{
    /**
     * Every member is static, so the class is never instantiated.
     */
    private Localization()
    {
    }

    /** Gets the message for when the results of a named segment cannot be found. */
    public static String segmentResultsNotFound(String segmentName)
    {
        // The name is inserted verbatim. For "Hold" the message is "Results for the segment 'Hold'
        // were not found." A null name shows as 'null'.
        return "Results for the segment '" + segmentName + "' were not found.";
    }

    /** Gets the message for when no adapter definition exists for a state element. */
    public static String noAdapterDefinitionForElement(String element)
    {
        // The element name is inserted verbatim between quotes, as in the segment messages.
        return "No adapter definition exists for the element '" + element + "'.";
    }

    /** Gets the message for when an automatic segment sequence produced no ephemeris. */
    public static String autoSegmentProducedNoEphemeris(String segmentName)
    {
        return "The automatic segment sequence '" + segmentName + "' produced no ephemeris.";
    }

    /** Gets the message for when a seed operator's stopping condition is not in the finite maneuver segment. */
    public static String stoppingConditionForSeedOperatorMustBeInFiniteManeuverSegment(String segmentName, String conditionName)
    {
        // The parameters take the segment name first, but the text names the condition first.
        // Swapping the arguments swaps the names in the message.
        return "The stopping condition '" + conditionName + "' for the seed operator must be in the finite maneuver segment '" + segmentName + "'.";
    }

    /** Gets the message for when the impulsive maneuver segment for a seed operator was not propagated. */
    public static String impulsiveManeuverSegmentWasNotPropagatedForSeedOperator(String segmentName)
    {
        return "The impulsive maneuver segment '" + segmentName + "' was not propagated for the seed operator.";
    }

    /** Gets the message for when an operator cannot find the results of an impulsive maneuver segment. */
    public static String impulsiveManeuverSegmentResultsWereNotFound(String segmentName, String operatorName)
    {
        // This takes the segment, then the operator. "Burn" and "Seed" give "The results of the
        // impulsive maneuver segment 'Burn' were not found by the operator 'Seed'."
        return "The results of the impulsive maneuver segment '" + segmentName + "' were not found by the operator '" + operatorName + "'.";
    }

    /** Gets the message for when constraints are repeated. */
    public static String getAllConstraintsMustBeUnique()
    {
        return "All constraints must be unique.";
    }

    /** Gets the message for when variables are repeated. */
    public static String getAllVariablesMustBeUnique()
    {
        return "All variables must be unique.";
    }

    /** Gets the message for an argument that is less than one. */
    public static String getArgumentCanNotBeLessThanOne()
    {
        // The message states the rule that zero and negative arguments are refused.
        return "The argument can not be less than one.";
    }

    /** Gets the message for an attempt to propagate backwards. */
    public static String getCannotPropagateBackwards()
    {
        return "Cannot propagate backwards.";
    }

    /** Gets the message for a date that cannot be propagated to. */
    public static String getCannotPropagateToTheGivenDate()
    {
        return "Cannot propagate to the given date.";
    }

    /** Gets the message for a fuel mass given without a dry mass. */
    public static String getDryMassMustBeIncludedIfFuelMassIsSpecified()
    {
        return "The dry mass must be included if the fuel mass is specified.";
    }

    /** Gets the message for a duration that is not positive. */
    public static String getDurationMustBePositive()
    {
        return "The duration must be positive.";
    }

    /** Gets the message for a duration threshold that is not a parameter. */
    public static String getDurationThresholdMustBeParameter()
    {
        return "The duration threshold must be a parameter.";
    }

    /** Gets the message for a finite maneuver segment propagator given the wrong kind of results. */
    public static String getFiniteManeuverSegmentPropagatorCanOnlyPropagateToWithAFiniteManeuverSegmentResults()
    {
        return "The finite maneuver segment propagator can only propagate to a date with finite maneuver segment results.";
    }

    /** Gets the message for an impulsive maneuver propagated without a segment. */
    public static String getImpulsiveManeuverCanNotPropagateWithoutAPassedInSegment()
    {
        return "The impulsive maneuver can not propagate without a passed-in segment.";
    }

    /** Gets the message for input motions whose orders differ. */
    public static String getInputMotionOrderMustMatch()
    {
        return "The order of the input motions must match.";
    }

    /** Gets the message for a fuel flow that is too small. */
    public static String getInsufficientFuelFlow()
    {
        return "The fuel flow is insufficient.";
    }

    /** Gets the message for a launch segment given the wrong configuration type. */
    public static String getInvalidConfigurationTypeToLaunchSegment()
    {
        return "The configuration type given to the launch segment is invalid.";
    }

    /** Gets the message for a maneuver element missing from the seed elements. */
    public static String getManeuverElementIsMissingFromSeedElements()
    {
        return "The maneuver element is missing from the seed elements.";
    }

    /** Gets the message for a maneuver element missing from the segment elements. */
    public static String getManeuverElementIsMissingFromSegmentElements()
    {
        return "The maneuver element is missing from the segment elements.";
    }

    /** Gets the name of the maximum duration stopping condition. */
    public static String getMaximumDurationStoppingCondition()
    {
        // This is a display name, not a sentence; changing it changes the name shown for that
        // stopping condition.
        return "Maximum Duration";
    }

    /** Gets the message for a missing final state. */
    public static String getNoFinalState()
    {
        return "There is no final state.";
    }

    /** Gets the message for a missing initial state. */
    public static String getNoInitialState()
    {
        return "There is no initial state.";
    }

    /** Gets the message for a null propagation configuration. */
    public static String getNullPropagationConfiguration()
    {
        return "The propagation configuration is null.";
    }

    /** Gets the message for a propagation offset outside the ephemeris already propagated. */
    public static String getPropagationOffsetIsOutsideOfPreviouslyPropagatedEphemeris()
    {
        return "The propagation offset is outside of the previously propagated ephemeris.";
    }

    /** Gets the message for running out of fuel. */
    public static String getRanOutOfFuel()
    {
        return "Ran out of fuel.";
    }

    /** Gets the message for a return segment breaking out of a targeting segment. */
    public static String getReturnSegmentBreakingOutOfATargetingSegment()
    {
        // The message states the rule that a return segment stops only within its targeting
        // segment.
        return "A return segment can not break out of a targeting segment.";
    }

    /** Gets the message for a seed finite maneuver operator that was not given a finite maneuver. */
    public static String getSeedFiniteManeuverWasntGivenFiniteManeuver()
    {
        return "The seed finite maneuver operator wasn't given a finite maneuver.";
    }

    /** Gets the message for a seed finite maneuver operator that was not given an impulsive maneuver. */
    public static String getSeedFiniteManeuverWasntGivenImplusiveManeuver()
    {
        return "The seed finite maneuver operator wasn't given an impulsive maneuver.";
    }

    /** Gets the message for a segment propagated on its own when it cannot be. */
    public static String getSegmentCanNotBePropagatedInIsolation()
    {
        return "The segment can not be propagated in isolation.";
    }

    /** Gets the message for a segment configuration of the wrong type. */
    public static String getSegmentConfigurationWasWrongType()
    {
        return "The segment configuration was the wrong type.";
    }

    /** Gets the message for a segment that is not in the segment list. */
    public static String getSegmentDoesNotExistInTheSegmentList()
    {
        return "The segment does not exist in the segment list.";
    }

    /** Gets the message for segment results that are not targeted segment list results. */
    public static String getSegmentResultsMustBeTargetedSegmentListResults()
    {
        return "The segment results must be targeted segment list results.";
    }

    /** Gets the message for propagation stopped by the maximum duration. */
    public static String getStoppedOnMaximumDuration()
    {
        // This is the message for a stop caused by the condition whose name is given above.
        return "Propagation stopped on the maximum duration.";
    }

    /** Gets the message for after-stop stopping conditions that are not among the normal stopping conditions. */
    public static String getStoppingConditionInAfterStopAreNotIncludedInNormalStoppingConditions()
    {
        // The message states the rule that after-stop conditions must be a subset of the normal
        // stopping conditions.
        return "The stopping conditions in the after-stop conditions are not included in the normal stopping conditions.";
    }

    /** Gets the message for operator results that are not differential corrector results. */
    public static String getTargetedSegmentListOperatorResultsMustBeTargetedSegmentListDifferentialCorrectorResults()
    {
        return "The targeted segment list operator results must be targeted segment list differential corrector results.";
    }

    /** Gets the message for an updater that is not in the configuration. */
    public static String getUpdaterIsNotInThisConfiguration()
    {
        return "The updater is not in this configuration.";
    }
}
