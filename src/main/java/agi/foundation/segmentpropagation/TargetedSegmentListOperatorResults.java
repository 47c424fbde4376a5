package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;

import javax.annotation.Nonnull;

/**
 * Holds the results of performing a segment operation within a list of segments
 */
public class TargetedSegmentListOperatorResults implements ICloneWithContext
{
    /**
     * Initializes a new instance of the TargetedSegmentListOperatorResults
     * class.
     * @param identifier Identifier for the operator that created these results.
     * @param completedSuccessfully Indicates whether the operation was
     *        successful.
     * @param parentConfiguration Configuration parent to these operator results
     * @throws ArgumentNullException parentConfiguration is null
     */
    public TargetedSegmentListOperatorResults(TargetedSegmentListOperator identifier, boolean completedSuccessfully, @Nonnull TargetedSegmentListConfiguration parentConfiguration)
    {
        // Delegating first means the license is validated before parentConfiguration is checked.
        this(identifier);

        if (parentConfiguration == null)
        {
            throw new ArgumentNullException("parentConfiguration"); //$NON-NLS-1$
        }

        m_completedSuccessfully = completedSuccessfully;
        m_parentConfiguration = parentConfiguration;
    }

    /**
     * Initializes a new instance of the TargetedSegmentListOperatorResults
     * class.
     * @param identifier Identifier of the operator that created these results.
     *        This defines the type of operation that was performed and these
     *        results are associated with.
     */
    protected TargetedSegmentListOperatorResults(TargetedSegmentListOperator identifier)
    {
        // The identifier may be null. This constructor leaves the parent configuration null and
        // completedSuccessfully false, so subclasses that use it must supply those themselves.
        ComponentLibrary.getSegmentPropagation().validateLicense();

        m_identifier = identifier;
    }

    /**
     * Initializes a new instance of the TargetedSegmentListOperatorResults
     * class that is cloned from an existing instance.
     * @param existingInstance The existing instance to clone from.
     * @param clonedObjects Collection holding cloned objects and information
     *        about their clones.
     */
    protected TargetedSegmentListOperatorResults(@Nonnull TargetedSegmentListOperatorResults existingInstance, @Nonnull CopyContext clonedObjects)
    {
        // The mapping is registered before the referenced objects are resolved. References back to
        // existingInstance found while cloning then map to this copy.
        clonedObjects.addObjectMapping(existingInstance, this);

        // The identifier is shared with the original, not cloned.
        m_identifier = existingInstance.m_identifier;
        m_completedSuccessfully = existingInstance.m_completedSuccessfully;
        // The parent configuration and final results are mapped through the context rather than
        // copied directly. They then agree with other objects cloned in the same operation.
        m_parentConfiguration = clonedObjects.updateReference(existingInstance.m_parentConfiguration);
        m_finalSegmentResults = clonedObjects.updateReference(existingInstance.m_finalSegmentResults);
    }

    /**
     * Returns a new instance that is a clone of this instance.
     * @param clonedObjects Collection holding cloned objects and information
     *        about their clones. This also ensures consistent recursive
     *        cloning.
     * @return A cloned copy.
     */
    public Object clone(CopyContext clonedObjects)
    {
        // This always builds the base type. A subclass that adds fields must override clone, or
        // its copies lose those fields.
        return new TargetedSegmentListOperatorResults(this, clonedObjects);
    }

    /**
     * Gets the parent configuration of this instance of operator results.
     * @return The parent configuration of this instance of operator results
     */
    public TargetedSegmentListConfiguration getParentConfiguration()
    {
        return m_parentConfiguration;
    }

    /**
     * Gets a value indicating whether the operation was successful.
     */
    public final boolean getCompletedSuccessfully()
    {
        return m_completedSuccessfully;
    }

    /**
     * Sets a value indicating whether the operation was successful.
     */
    protected final void setCompletedSuccessfully(boolean value)
    {
        m_completedSuccessfully = value;
    }

    /**
     * Gets identifier of the operator that created these results. This defines
     * the type of operation that was performed and these results are associated
     * with.
     */
    public final TargetedSegmentListOperator getIdentifier()
    {
        return m_identifier;
    }

    /**
     * Sets identifier of the operator that created these results. This
     * defines the type of operation that was performed and these results are
     * associated with.
     */
    protected final void setIdentifier(TargetedSegmentListOperator value)
    {
        m_identifier = value;
    }

    /**
     * Gets final segment results after a segment operation has been applied to
     * them. This can be null if the operation does not change the segment list.
     */
    public final SegmentListResults getFinalSegmentsResults()
    {
        return m_finalSegmentResults;
    }

    /**
     * Sets final segment results after a segment operation has been applied to
     * them. This can be null if the operation does not change the segment list.
     */
    public final void setFinalSegmentsResults(SegmentListResults value)
    {
        m_finalSegmentResults = value;
    }

    private TargetedSegmentListConfiguration m_parentConfiguration;
    /**
     * Null until setFinalSegmentsResults is called, and allowed to stay null when the operation
     * leaves the segment list unchanged.
     */
    private SegmentListResults m_finalSegmentResults;
    private TargetedSegmentListOperator m_identifier;
    /**
     * False by default when the protected single-argument constructor is used.
     */
    private boolean m_completedSuccessfully;
}
