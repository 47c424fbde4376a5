package agi.foundation.coordinates;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Describes how one named element of a state is carried from the state of one segment or
 * propagator into the state of another. This plain definition copies the element as it is;
 * subclasses convert it, for instance between reference frames.
 */
public class StateElementAdapterDefinition extends DefinitionalObject
{
    private String m_elementIdentification;

    /**
     * Initializes a definition for an element.
     * @param elementIdentification The name of the element.
     */
    public StateElementAdapterDefinition(String elementIdentification)
    {
        m_elementIdentification = elementIdentification;
    }

    /**
     * Initializes a copy of a definition.
     */
    protected StateElementAdapterDefinition(@Nonnull StateElementAdapterDefinition existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The name is carried over directly; there is no reference to map through the context.
        m_elementIdentification = existingInstance.m_elementIdentification;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new StateElementAdapterDefinition(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Exact class equality, not instanceof: a subclass definition never matches a plain one
        // with the same name. Subclasses rely on this to cast other to their own type after this
        // check.
        return other != null && other.getClass() == getClass()
            && areSameDefinition(m_elementIdentification, ((StateElementAdapterDefinition) other).m_elementIdentification);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Only the name is hashed here, matching the check above; subclasses add their own parts.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_elementIdentification));
    }

    /**
     * Gets the name of the element.
     */
    public final String getElementIdentification()
    {
        return m_elementIdentification;
    }

    /**
     * Gets the adapter that carries the element from a state described by another definition into
     * a state described by this one.
     * @param from The definition of the element in the source state, which may be {@code null}.
     * @param group The group that the adapter belongs to.
     * @return The adapter.
     */
    public StateElementAdapter getAdapter(StateElementAdapterDefinition from, @Nonnull EvaluatorGroup group)
    {
        // from is not read, so the plain copy is used whatever the source definition is, null
        // included.
        return new StateElementAdapter(group, m_elementIdentification);
    }
}
