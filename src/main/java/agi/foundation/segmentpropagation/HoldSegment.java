package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.propagators.ConstantStateStoppablePropagator;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;

/**
 * A {@link PropagateSegment} type that holds its dependent variables constant until it reaches the declared stopping conditions.
 * 
 */
public class HoldSegment extends PropagateSegment
{
    /**
     * Constructor.
     */
    public HoldSegment()
    {
        // The segment is built on a constant-state propagator. getStep and setStep depend on this
        // type.
        super(new ConstantStateStoppablePropagator());
    }

    /**
     * Initializes a new instance from the given instance.
     * 
     * @param source The instance to copy.
     * @param context Context for cloning.
     */
    protected HoldSegment(@Nonnull HoldSegment source, @Nonnull CopyContext context)
    {
        super(source, context);
    }

    /**
     * Creates a copy of this instance.
     * 
     * @param context Context for cloning.
     * 
     * @return A deep copy of this instance.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new HoldSegment(this, context);
    }

    /**
     * Returns a value indicating whether the current object semantically equals another object.
     * 
     * @param other The definitional object to compare to this one.
     * 
     * @return <value>true</value> if the current object semantically equals another object; otherwise, <value>false</value>.
     */
    @Override
    protected final boolean checkForSameDefinition(PropagateSegment other)
    {
        HoldSegment otherAsHoldSegment;

        // A non-HoldSegment object, including null, yields false before the typed overload is
        // reached.
        otherAsHoldSegment = (other instanceof HoldSegment ? (HoldSegment)other : null);

        return otherAsHoldSegment != null && checkForSameDefinition(otherAsHoldSegment);
    }

    /**
     * Determines whether the specified segment is equal to this instance.
     * 
     * @param other The segment to match.
     * 
     * @return <value>true</value> if base object is equal to this instance; otherwise, <value>false</value>.
     */
    protected boolean checkForSameDefinition(HoldSegment other)
    {
        if (other == null)
        {
            return false;
        }

        // This is an exact class comparison, so a subclass instance never matches unless the
        // subclass overrides this method.
        return other.getClass() == HoldSegment.class;
    }

    /**
     * Gets a hash code for the current definition of this definitional object. The hash code changes when definition properties change.
     * 
     * @return A hash code for the current definition.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The constant keeps this type's hash apart from other segments with the same base hash.
        return HashCode.combine(308987748, super.computeCurrentDefinitionHashCode());
    }

    /**
     * Gets a value indicating whether to allow creation of zero elements by this propagator.
     */
    @Override
    protected boolean getAllowZeroElements()
    {
        // Zero elements are allowed because a hold can stop immediately and produce no points.
        return true;
    }

    /**
     * Gets the step of the constant state propagator.
     */
    @Nonnull
    public final Duration getStep()
    {
        // The cast holds only while the stoppable propagator is the
        // ConstantStateStoppablePropagator installed by the constructor. Any other type throws
        // ClassCastException.
        return ((ConstantStateStoppablePropagator)super.getStoppablePropagator()).getStep();
    }

    /**
     * Sets the step of the constant state propagator.
     */
    public final void setStep(@Nonnull Duration value)
    {
        // A frozen segment rejects the change before the propagator is touched.
        throwIfFrozen();

        ((ConstantStateStoppablePropagator)super.getStoppablePropagator()).setStep(value);
    }

    /**
     * Creates a segment propagator for the specified configuration, used internally by {@link SegmentList} to perform the propagation.
     * 
     * @param group The evaluator group.
     * @param previousSegment The segment before this one, or {@code null} for the first.
     * 
     * @return A segment propagator to use with this segment.
     */
    @Override
    protected SegmentPropagator createSegmentPropagator(EvaluatorGroup group, SegmentDefinition previousSegment)
    {
        // A hold has no other way to end, so a missing stopping condition is rejected before any
        // propagator is created.
        if (getStoppablePropagator().getStoppingConditions().size() == 0)
        {
            throw new PropertyInvalidException("StoppingConditions", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        return super.createSegmentPropagator(group, previousSegment);
    }
}
