package agi.foundation.coordinates;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Carries one named element from one state into another. This plain adapter copies the element's
 * motion as it is; subclasses convert it.
 */
public class StateElementAdapter extends Evaluator
{
    private final String m_elementIdentification;

    /**
     * Initializes an adapter for an element.
     * @param group The group that the adapter belongs to.
     * @param elementIdentification The name of the element.
     */
    public StateElementAdapter(@Nonnull EvaluatorGroup group, String elementIdentification)
    {
        super(group);
        m_elementIdentification = elementIdentification;
    }

    /**
     * Initializes a copy of an adapter.
     */
    protected StateElementAdapter(@Nonnull StateElementAdapter existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The name is a plain string with nothing to map through the context, so it is carried
        // over as is.
        m_elementIdentification = existingInstance.m_elementIdentification;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new StateElementAdapter(this, context);
    }

    /**
     * Gets the name of the element.
     */
    public final String getElementIdentification()
    {
        return m_elementIdentification;
    }

    /**
     * Writes the element of the source state, adapted, into the target state. The two may be the
     * same state.
     * @param source The state to read the element from.
     * @param target The state to write the element into.
     */
    public void modifyElementInState(@Nonnull ITimeBasedState source, @Nonnull ITimeBasedState target)
    {
        // The motion is written unchanged. With source and target the same state, the element is
        // left as it was.
        target.modifyMotion(m_elementIdentification, source.getMotion(m_elementIdentification));
    }

    @Override
    public boolean getIsThreadSafe()
    {
        // Only the name is held, and it is never written after construction.
        return true;
    }
}
