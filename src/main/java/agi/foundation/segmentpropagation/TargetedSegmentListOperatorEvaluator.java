package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Abstract class for the evaluators in a
 * {@link TargetedSegmentList}. If you are looking to create
 * your own evaluator to use for a
 * {@link TargetedSegmentListOperatorEvaluator} you want to extend this class.
 * This class shouldn't be use as a {@link TargetedSegmentListOperator}.
 */
public abstract class TargetedSegmentListOperatorEvaluator implements IEvaluator
{
    /**
     * Initializes a new instance of the TargetedSegmentListOperatorEvaluator
     * class.
     * @param group The group the evaluator is associated with.
     * @param identifier An object that is the same as the one that created this
     *        instance. It should be the same object that is returned by
     *        getIdentifier.
     * @throws ArgumentNullException group is null
     */
    protected TargetedSegmentListOperatorEvaluator(@Nonnull EvaluatorGroup group, TargetedSegmentListOperator identifier)
    {
        // The argument check runs before the license check, so a null group fails with
        // ArgumentNullException whatever the license state.
        if (group == null)
        {
            throw new ArgumentNullException("group"); //$NON-NLS-1$
        }

        // Only this constructor validates the license. The copy constructor below does not.
        ComponentLibrary.getSegmentPropagation().validateLicense();
        
        // The group is never null after construction. This constructor rejects null, and the copy
        // constructor takes the group of an instance that passed this check.
        m_group = group;
        // The identifier is not checked, so it may be null.
        m_identifier = identifier;
    }

    /**
     * Initializes a new instance of the TargetedSegmentListOperatorEvaluator
     * class cloned from an existing instance.
     * @param existingInstance The existing instance to clone from.
     * @param context The context of the clone, including all data for clones
     *        spawned from the same clone operation.
     * @throws ArgumentNullException existingInstance or context is null.
     */
    protected TargetedSegmentListOperatorEvaluator(@Nonnull TargetedSegmentListOperatorEvaluator existingInstance, @Nonnull CopyContext context)
    {
        if (existingInstance == null)
        {
            throw new ArgumentNullException("existingInstance"); //$NON-NLS-1$
        }
        if (context == null)
        {
            throw new ArgumentNullException("context"); //$NON-NLS-1$
        }

        // The mapping is registered before any field is copied. Any reference back to
        // existingInstance that is resolved through this context later in the same clone then
        // lands on this new instance.
        context.addObjectMapping(existingInstance, this);

        // Group and identifier are shared with the original, not cloned. A clone belongs to the
        // same group and reports the same identifier as the evaluator it was copied from.
        m_group = existingInstance.m_group;
        m_identifier = existingInstance.m_identifier;
    }

    /**
     * Updates internal references to other evaluators as part of a cloning
     * operation. This is called on the evaluator's parent after
     * IEvaluator.clone is called.
     * @param context The context for the clone operation, including all data
     *        for cloned objects.
     */
    public void updateEvaluatorReferences(CopyContext context)
    {
    }

    /**
     * Returns a new evaluator that is a clone of this instance. This evaluator
     * should share all the same underlying definitional properties with the
     * original instance, but should have independent data or state, allowing it
     * to be used at the same time as the original instance.
     * @param context The context for the clone operation, including all data
     *        for cloned objects and to ensure consistent recursive cloning.
     * @return A cloned copy of the evaluator.
     */
    public abstract Object clone(CopyContext context);

    //#region IDisposable Members

    /**
     * Disposes of the resources (other than memory) used by the object.
     */
    public final void dispose()
    {
        // The public dispose always passes true, so subclasses release both managed and unmanaged
        // resources on this path.
        this.dispose(true);
    }

    /**
     * Disposes of the resources (other than memory) used by the object.
     * @param disposing {@code true} to release both managed and unmanaged
     *        resources; {@code false} to release only unmanaged resources.
     */
    protected abstract void dispose(boolean disposing);

    //#endregion

    /**
     * Gets the time intervals for which this evaluator has data.
     * @param matchingRange A range of time intervals for which the availability
     *        is desired.
     * @return The available time intervals within matchingRange
     */
    public final TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection matchingRange)
    {
        // Availability is unrestricted: the requested range is returned unchanged, including when
        // it is null.
        return matchingRange;
    }

    /**
     * Determines if the evaluator can calculate a value at the given date.
     * @param date The date to check.
     * @return {@code true} if the evaluator can provide a result at the given date; {@code false} otherwise.
     */
    public final boolean isAvailable(@Nonnull JulianDate date)
    {
        // Always true, whatever the date.
        return true;
    }

    /**
     * This does nothing. It is only part of this class to provide compatibility
     * with IEvaluator.
     */
    public void reset()
    {
    }

    /**
     * This is true if an evaluator is thread safe. This means the evaluator can
     * evaluate at the same time as another evaluator. This is true for all
     * generated propagators as they simply modify the initial state they are
     * given.
     */
    public abstract boolean getIsThreadSafe();

    /**
     * Gets the group associated with this evaluator.
     */
    public final EvaluatorGroup getGroup()
    {
        return m_group;
    }

    /**
     * Retrieve the caching wrapper of the evaluator, if this evaluator doesn't
     * have caching this will return itself.
     * @return This evaluator.
     */
    public IEvaluator getCachingWrapper()
    {
        // There is no caching layer, so callers that ask for the wrapper get this same evaluator.
        return this;
    }

    /**
     * Calculates and returns {@code this} instance's operator results.
     * @param initialConfiguration Initial segment configuration
     * @param targetedResults Targeted segment results
     * @param progress Progress
     * @return {@code this} instance's operator results
     */
    public abstract TargetedSegmentListOperatorResults evaluate(TargetedSegmentListResults targetedResults, TargetedSegmentListConfiguration initialConfiguration, ITrackCalculationProgress progress);

    /**
     * An object that is the same as the one that created this instance. It
     * should be the same object that is returned by getIdentifier.
     */
    public final TargetedSegmentListOperator getIdentifier()
    {
        return m_identifier;
    }

    /**
     * Applies previously computed operator results to the segment propagation
     * operator.
     * @param results The results that were previously created by this specific
     *        evaluator.
     */
    public void applyResults(@Nonnull TargetedSegmentListOperatorResults results)
    {

    }

    /**
     * May be null, because neither constructor checks it.
     */
    private TargetedSegmentListOperator m_identifier;

    @Nonnull
    private EvaluatorGroup m_group;
}
