package agi.foundation;

import agi.foundation.compatibility.IDisposable;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * An evaluator: the object made from a definition that does its calculation. An evaluator belongs to
 * the {@link EvaluatorGroup} that made it, can be cloned for use on another thread and is disposed
 * when no longer needed. Unless an evaluator says otherwise it is available at every date.
 */
public interface IEvaluator extends IDisposable, IThreadAware, ICloneWithContext
{
    /**
     * Updates this evaluator's references to other evaluators after it was cloned.
     * @param context The context of the copy.
     */
    default void updateEvaluatorReferences(CopyContext context)
    {
    }

    /**
     * Gets the intervals, within the given ones, over which this evaluator can be evaluated.
     */
    default TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
    {
        // By default, nothing is trimmed: available over every interval considered.
        return consideredIntervals;
    }

    /**
     * Gets whether this evaluator can be evaluated at a date.
     */
    default boolean isAvailable(JulianDate date)
    {
        // This should agree with getAvailabilityIntervals; an override of one usually needs the
        // other.
        return true;
    }

    /**
     * Gets the group that this evaluator belongs to.
     */
    EvaluatorGroup getGroup();

    /**
     * Clears any state that this evaluator kept from earlier evaluations.
     */
    default void reset()
    {
    }
}
