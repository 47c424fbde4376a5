package agi.foundation.coordinates;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Describes an element whose motion is a position, with its derivatives, expressed in a reference
 * frame. Carried from an element expressed in another frame, the motion is transformed into this
 * frame.
 */
public class ReferenceFrameAdapter extends StateElementAdapterDefinition
{
    private final ReferenceFrame m_frame;

    /**
     * Initializes a definition for an element.
     * @param elementId The name of the element.
     * @param frame The frame in which the element's motion is expressed.
     */
    public ReferenceFrameAdapter(String elementId, ReferenceFrame frame)
    {
        super(elementId);
        m_frame = frame;
    }

    /**
     * Initializes a copy of a definition.
     */
    protected ReferenceFrameAdapter(@Nonnull ReferenceFrameAdapter existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The frame is mapped through the copy context rather than kept directly, as the other
        // references copied in these files are.
        m_frame = context.updateReference(existingInstance.m_frame);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ReferenceFrameAdapter(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // The base check fails unless other has exactly this class, and && stops there, so this
        // cast never throws.
        return super.checkForSameDefinition(other) && areSameDefinition(m_frame, ((ReferenceFrameAdapter) other).m_frame);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The frame joins the hash because it joins the definition check, so definitions that
        // check as the same hash alike.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_frame));
    }

    /**
     * Gets the frame in which the element's motion is expressed.
     */
    public final ReferenceFrame getCurrentReferenceFrame()
    {
        return m_frame;
    }

    /**
     * Gets the adapter that carries the element into this frame: when {@code from} is a
     * {@link ReferenceFrameAdapter} of another frame, the adapter transforms the motion from that
     * frame into this one at the source state's date; otherwise it copies the motion.
     */
    @Override
    public StateElementAdapter getAdapter(StateElementAdapterDefinition from, @Nonnull EvaluatorGroup group)
    {
        // instanceof is false for null and for every other kind of definition. Those, and a source
        // already in this frame, fall through to the plain copy.
        if (from instanceof ReferenceFrameAdapter && !areSameDefinition(((ReferenceFrameAdapter) from).m_frame, m_frame))
        {
            // The transformation runs from the source's frame into this one, the direction its
            // modifyElementInState applies it.
            return new TransformingAdapter(group, getElementIdentification(),
                                           GeometryTransformer.getReferenceFrameTransformation(((ReferenceFrameAdapter) from).m_frame, m_frame));
        }
        return super.getAdapter(from, group);
    }

    private static final class TransformingAdapter extends StateElementAdapter
    {
        private final MotionEvaluator1<KinematicTransformation> m_transformation;

        TransformingAdapter(EvaluatorGroup group, String elementIdentification, MotionEvaluator1<KinematicTransformation> transformation)
        {
            super(group, elementIdentification);
            m_transformation = transformation;
        }

        private TransformingAdapter(TransformingAdapter existingInstance, CopyContext context)
        {
            super(existingInstance, context);
            m_transformation = context.updateReference(existingInstance.m_transformation);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new TransformingAdapter(this, context);
        }

        @Override
        public boolean getIsThreadSafe()
        {
            // The transformation is the only evaluator held, so it alone decides thread safety.
            return m_transformation.getIsThreadSafe();
        }

        @Override
        public void modifyElementInState(@Nonnull ITimeBasedState source, @Nonnull ITimeBasedState target)
        {
            final Motion1<Cartesian> motion = source.getMotion(getElementIdentification());
            // The source motion's order sets how many derivatives are carried. A position with
            // velocity has order 1, so the transformation is evaluated to order 1 and turns both.
            final int order = motion.getOrder();
            // The transformation is evaluated at the source state's date, not the target's.
            target.modifyMotion(getElementIdentification(), m_transformation.evaluate(source.getCurrentDate(), order).getValue().transform(motion, order));
        }
    }
}
