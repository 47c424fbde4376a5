package agi.foundation.coordinates;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.NumericalPropagatorElement;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Exposes to a segment the elements of a {@link NumericalPropagatorDefinition}: their names, their
 * adapters and the element objects that define them.
 */
public class NumericalPropagatorAdapterHelper extends DefinitionalObject
{
    private NumericalPropagatorDefinition m_propagatorDefinition;

    /**
     * Initializes a helper without a propagator definition.
     */
    public NumericalPropagatorAdapterHelper()
    {
    }

    /**
     * Initializes a copy of a helper.
     */
    protected NumericalPropagatorAdapterHelper(@Nonnull NumericalPropagatorAdapterHelper existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The reference goes through the copy context, so a copy can point at a copied definition.
        m_propagatorDefinition = context.updateReference(existingInstance.m_propagatorDefinition);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new NumericalPropagatorAdapterHelper(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        return other instanceof NumericalPropagatorAdapterHelper
            && areSameDefinition(m_propagatorDefinition, ((NumericalPropagatorAdapterHelper) other).m_propagatorDefinition);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Only the propagator definition takes part in this hash, to match checkForSameDefinition.
        return HashCode.combine(getDefinitionHashCode(m_propagatorDefinition));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The definition is reported as a dependency because every exposed element comes from it.
        enumerator.enumerate(m_propagatorDefinition);
    }

    /**
     * Gets the propagator definition whose elements are exposed.
     */
    public final NumericalPropagatorDefinition getPropagatorDefinition()
    {
        return m_propagatorDefinition;
    }

    /**
     * Sets the propagator definition whose elements are exposed.
     */
    public final void setPropagatorDefinition(NumericalPropagatorDefinition value)
    {
        // A frozen helper refuses any change of definition.
        throwIfFrozen();
        m_propagatorDefinition = value;
    }

    /**
     * Gets the names of the elements; empty without a propagator definition.
     */
    @Nonnull
    public final List<String> getElements()
    {
        // A new list is built on each call, so editing it leaves the definition unchanged.
        final List<String> elements = new ArrayList<String>();
        if (m_propagatorDefinition != null)
        {
            for (final NumericalPropagatorElement<?> element : m_propagatorDefinition.getElements())
            {
                elements.add(element.getIdentification());
            }
        }
        return elements;
    }

    /**
     * Gets the adapter of an element, or {@code null} when there is no such element.
     */
    public final StateElementAdapterDefinition getAdapter(String element)
    {
        // The adapter is null both when there is no definition and when no element has this name.
        final NumericalPropagatorElement<?> definedIn = getDefinedIn(element);
        return definedIn == null ? null : definedIn.getAdapter();
    }

    /**
     * Gets the {@link NumericalPropagatorElement} that defines an element, or {@code null} when
     * there is no such element.
     */
    public final NumericalPropagatorElement<?> getDefinedIn(String element)
    {
        if (m_propagatorDefinition != null)
        {
            for (final NumericalPropagatorElement<?> candidate : m_propagatorDefinition.getElements())
            {
                // When two elements share an identification, the first one wins. A null name never
                // matches.
                if (candidate.getIdentification().equals(element))
                {
                    return candidate;
                }
            }
        }
        return null;
    }
}
