/*
 * Checks that parameterizing an evaluator lets a parameter's value be supplied when evaluating. A
 * scalar defined by a double parameter returns whatever value its motion argument carries. A value
 * definition returns the string passed to evaluate. setValues on the parameterized evaluator sets
 * the value that the definition's plain evaluator from the same group later returns.
 */
package agi.foundation.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.geometry.DoubleParameter;
import agi.foundation.geometry.ParameterizedScalar;
import agi.foundation.time.TimeConstants;

import org.junit.jupiter.api.Test;

class ParameterizedEvaluatorTest
{
    @Test
    void aParameterizedEvaluatorReturnsTheValueOfTheParameterItWasGiven()
    {
        final EvaluatorGroup group = new EvaluatorGroup();
        final ParameterizedScalar scalar = new ParameterizedScalar(new DoubleParameter());
        final ParameterizedMotionEvaluator1<Motion1<Double>, Double> motion = group.parameterize(scalar.getEvaluator(group), scalar.getParameter(),
                                                                                                ParameterAction.ALLOW_MISSING_PARAMETERS);
        // Two different values, each returned unchanged, show that the result comes from the
        // argument and not from a stored value.
        assertEquals(2.5, motion.evaluate(TimeConstants.J2000, new Motion1<Double>(2.5)));
        assertEquals(-7.0, motion.evaluate(TimeConstants.J2000, new Motion1<Double>(-7.0)));

        final ParameterizedValueDefinition<String> definition = new ParameterizedValueDefinition<String>();
        final ParameterizedValueEvaluator1<String, String> value = group.parameterize(definition.getEvaluator(group), definition.getParameter());
        assertEquals("a", value.evaluate("a"));
        value.setValues("b");
        // The plain evaluator, obtained again from the same group, returns the value set with
        // setValues rather than the "a" passed earlier.
        assertEquals("b", definition.getEvaluator(group).evaluate());
    }
}
