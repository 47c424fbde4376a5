package agi.foundation.propagators;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The definition of a numerical propagation: from its epoch, the elements are integrated together
 * by a fixed-step fourth-order Runge-Kutta method. A {@link StoppableNumericalPropagator} runs it.
 */
public class NumericalPropagatorDefinition extends DefinitionalObject
{
    @Nonnull
    private final JulianDate m_epoch;
    @Nonnull
    private final Duration m_step;
    private final List<NumericalPropagatorElement<?>> m_elements;

    /**
     * Initializes a definition without elements.
     * @param epoch The date of the initial motions of the elements.
     * @param step The length of an integration step; a positive duration.
     */
    public NumericalPropagatorDefinition(@Nonnull JulianDate epoch, @Nonnull Duration step)
    {
        m_epoch = epoch;
        m_step = step;
        // Changed only through addElement, which refuses once the definition is frozen.
        m_elements = new ArrayList<NumericalPropagatorElement<?>>();
    }

    /**
     * Initializes a copy of a definition; the copy shares the (immutable) elements.
     */
    protected NumericalPropagatorDefinition(@Nonnull NumericalPropagatorDefinition existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_epoch = existingInstance.m_epoch;
        m_step = existingInstance.m_step;
        // A new list, so adding to the copy leaves the original unchanged. The elements themselves
        // are shared.
        m_elements = new ArrayList<NumericalPropagatorElement<?>>(existingInstance.m_elements);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new NumericalPropagatorDefinition(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Needs the exact same class, so an instance of a subclass never matches a plain
        // definition.
        if (other == null || other.getClass() != getClass())
        {
            return false;
        }
        final NumericalPropagatorDefinition definition = (NumericalPropagatorDefinition) other;
        return m_epoch.equals(definition.m_epoch) && m_step.equals(definition.m_step)
            && collectionItemsAreSameDefinition(m_elements, definition.m_elements);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Uses the same fields as checkForSameDefinition, so definitions that match hash alike.
        return HashCode.combine(m_epoch.hashCode(), m_step.hashCode(), getCollectionHashCode(m_elements));
    }

    /**
     * Gets the length of an integration step.
     */
    @Nonnull
    public final Duration getStep()
    {
        return m_step;
    }

    /**
     * Gets the elements that are integrated, in order; the list can not be changed.
     */
    public final List<NumericalPropagatorElement<?>> getElements()
    {
        // A read-only view: it shows elements added later, but it cannot be used to add them.
        return Collections.unmodifiableList(m_elements);
    }

    /**
     * Adds an element to integrate.
     */
    public final void addElement(@Nonnull NumericalPropagatorElement<?> element)
    {
        throwIfFrozen();
        m_elements.add(element);
    }

    /**
     * Creates the state at the epoch, holding the initial motion of each element.
     */
    @Nonnull
    public final NumericalPropagatorState createNumericalPropagatorState()
    {
        final NumericalPropagatorState state = new NumericalPropagatorState(m_epoch);
        // In list order. Elements sharing an identification share one entry in the state, so the
        // last one's motion wins. The entry keeps the position of the first.
        for (final NumericalPropagatorElement<?> element : m_elements)
        {
            state.modifyMotion(element.getIdentification(), element.getInitialMotion());
        }
        return state;
    }

    /**
     * Creates the state at the epoch, holding the initial motion of each element.
     * @param group The group of any evaluators needed to make the state; the elements' initial
     * motions are constant, so none is needed.
     */
    @Nonnull
    public final NumericalPropagatorState createNumericalPropagatorState(@Nonnull EvaluatorGroup group)
    {
        // The group is not used; the result is the same as the overload without arguments.
        return createNumericalPropagatorState();
    }
}
