package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Definition of how a FollowSegment gets its initial state; subclasses supply the propagator that
 * evaluates it.
 */
public abstract class FollowSegmentBeginning extends DefinitionalObject
{
    /**
     * Initializes a new instance of the {@link FollowSegmentBeginning} class.
     */
    protected FollowSegmentBeginning()
    {
        // Checks the license at construction, so an unlicensed setup fails when the definition is
        // created, not during propagation.
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link FollowSegmentBeginning} class by copying an existing
     * instance.
     */
    protected FollowSegmentBeginning(@Nonnull FollowSegmentBeginning existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);

    }

    /**
     * Returns a hash code that is based on the configuration of this object and all of the other
     * objects that it depends on.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(431601229, super.computeCurrentDefinitionHashCode());
    }

    /**
     * Indicates if final propagation should be ignored for the segment.
     */
    public boolean getIgnoreFinalPropagation()
    {
        return false;
    }

    /**
     * Creates the appropriate {@link FollowSegmentBeginningPropagator} object based on a particular {@link FollowSegment}.
     *
     * @param followSegment The {@link FollowSegment} from which the {@link FollowSegmentBeginningPropagator} is created.
     * @param group The group of evaluators used to hold the {@link FollowSegmentBeginningPropagator}.
     * @return The {@link FollowSegmentBeginningPropagator} that was created.
     */
    @Nonnull
    public abstract FollowSegmentBeginningPropagator getPropagator(@Nonnull FollowSegment followSegment, @Nonnull EvaluatorGroup group);
}
