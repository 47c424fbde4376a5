/*
 * Holds a propagation's date and the motion of each element, keyed by element name. The date is
 * set freely, and the motions are stored and returned as the same objects, with no copying.
 * Reading an unknown name throws. Replacing an element's motion keeps its place in the order, and
 * modifyValue changes only the value while keeping the stored derivatives.
 */
package agi.foundation.propagators;

import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The state of a numerical propagation at a date: the motion of each named element, in the order
 * in which the elements were added.
 */
public class NumericalPropagatorState implements ITimeBasedState
{
    private JulianDate m_date;
    /**
     * A LinkedHashMap keeps the order in which names were first put, and putting an existing name
     * does not move it, so getAvailableElements returns a stable order.
     */
    private final Map<String, Motion1<?>> m_motions = new LinkedHashMap<String, Motion1<?>>();

    /**
     * Initializes a state without elements at a date.
     */
    public NumericalPropagatorState(@Nonnull JulianDate date)
    {
        m_date = date;
    }

    /**
     * Initializes a state with the date and the element motions of another state.
     */
    public NumericalPropagatorState(@Nonnull ITimeBasedState state)
    {
        m_date = state.getCurrentDate();
        for (final String element : state.getAvailableElements())
        {
            m_motions.put(element, state.getMotion(element));
        }
    }

    @Override
    public Object clone(CopyContext context)
    {
        // The clone has its own map, but it holds the same Motion1 objects, because getMotion here
        // returns the stored object.
        return new NumericalPropagatorState(this);
    }

    /**
     * Gets the information through which evaluators read this state.
     */
    @Nonnull
    public final PropagationEvaluationInformation getPropagationParameter()
    {
        return new PropagationEvaluationInformation(this);
    }

    @Override
    public final JulianDate getCurrentDate()
    {
        return m_date;
    }

    @Override
    public final void setCurrentDate(JulianDate date)
    {
        m_date = date;
    }

    @Override
    public final List<String> getAvailableElements()
    {
        // A new list is returned on each call, so changing it leaves the state unchanged.
        return new ArrayList<String>(m_motions.keySet());
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> Motion1<T> getMotion(String element)
    {
        final Motion1<?> motion = m_motions.get(element);
        if (motion == null)
        {
            throw new ArgumentException("The state has no element '" + element + "'.", "element");
        }
        // This cast is unchecked, so asking for the wrong T fails only later, as a
        // ClassCastException where the caller uses the value.
        return (Motion1<T>) motion;
    }

    @Override
    public final <T> void modifyMotion(String element, Motion1<T> motion)
    {
        m_motions.put(element, motion);
    }

    @Override
    public final <T> T getValue(String element)
    {
        return this.<T>getMotion(element).getValue();
    }

    @Override
    public final <T> void modifyValue(String element, T value)
    {
        final Motion1<?> motion = m_motions.get(element);
        // Slot count is order + 1, at least 1. For example, an existing motion of order 1 gives
        // two slots, so its first derivative is kept. A missing element gives one slot, so it is
        // stored with its value only.
        final Object[] values = new Object[Math.max(1, motion == null ? 0 : motion.getOrder() + 1)];
        for (int i = 1; i < values.length; i++)
        {
            values[i] = motion.get(i);
        }
        values[0] = value;
        m_motions.put(element, new Motion1<Object>(values));
    }
}
