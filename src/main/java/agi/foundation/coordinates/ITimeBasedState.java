package agi.foundation.coordinates;

import agi.foundation.Motion1;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.time.JulianDate;

import java.util.List;

/**
 * A state at a date, made of named elements; each element is a {@link Motion1} (a value with its
 * derivatives), such as a position with its velocity or a mass.
 */
public interface ITimeBasedState extends ICloneWithContext
{
    /**
     * Gets the date of the state.
     */
    JulianDate getCurrentDate();

    /**
     * Sets the date of the state.
     */
    void setCurrentDate(JulianDate date);

    /**
     * Gets the names of the elements of the state, in order.
     */
    List<String> getAvailableElements();

    /**
     * Gets the motion of an element.
     * @param element The name of the element.
     * @throws IllegalArgumentException The state has no such element.
     */
    <T> Motion1<T> getMotion(String element);

    /**
     * Replaces the motion of an element, or adds the element when the state has none of that name.
     * @param element The name of the element.
     * @param motion The new motion.
     */
    <T> void modifyMotion(String element, Motion1<T> motion);

    /**
     * Gets the value of an element: the value of its motion.
     */
    <T> T getValue(String element);

    /**
     * Replaces the value of an element, keeping the derivatives of its motion, or adds the element
     * with only that value when the state has none of that name.
     */
    <T> void modifyValue(String element, T value);
}
