package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Definition of when and how a FollowSegment ends; it is unused when the beginning ignores final
 * propagation.
 */
public abstract class FollowSegmentEnding extends DefinitionalObject
{
    /**
     * Initializes a new instance of the {@link FollowSegmentEnding} class.
     */
    protected FollowSegmentEnding()
    {
        // License is checked at construction, like the beginning.
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link FollowSegmentEnding} class by copying an existing
     * instance.
     */
    protected FollowSegmentEnding(@Nonnull FollowSegmentEnding existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);

    }

    /**
     * Returns a {@link FollowSegmentEndingPropagator} used with this definition.
     *
     * @param segment The {@link FollowSegment} to which this definition is being applied.
     * @param group The group of evaluators used to hold the {@link FollowSegmentEndingPropagator}.
     * @return The {@link FollowSegmentEndingPropagator} that was created.
     */
    @Nonnull
    public abstract FollowSegmentEndingPropagator getPropagator(@Nonnull FollowSegment segment, @Nonnull EvaluatorGroup group);

    /**
     * Returns a hash code that is based on the configuration of this object and all of the other
     * objects that it depends on.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(431601230, super.computeCurrentDefinitionHashCode());
    }
}
