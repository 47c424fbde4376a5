package agi.foundation;

import agi.foundation.compatibility.Delegate;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.IDisposable;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator1;
import agi.foundation.infrastructure.ParameterizedMotionEvaluatorWithDerivativeType1;
import agi.foundation.infrastructure.ParameterizedValueEvaluator1;
import agi.foundation.infrastructure.ValueEvaluator;
import agi.foundation.infrastructure.ValueParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates evaluators and shares them: the evaluator that a callback creates is made once, and the
 * same evaluator is handed back for every equal callback (one that names the same method on the same
 * owner). Disposing the group disposes every evaluator that it made.
 */
public class EvaluatorGroup implements IDisposable
{
    /**
     * Keyed by callback equality, so equal callbacks from different instances share one evaluator.
     * m_created keeps the creation order for disposal.
     */
    private final Map<Callback0<?>, Object> m_evaluators = new HashMap<Callback0<?>, Object>();
    private final List<Object> m_created = new ArrayList<Object>();

    /**
     * Gets the evaluator that the callback creates, creating it on the first call.
     * @param callback The callback that creates the evaluator.
     * @return The evaluator.
     */
    @SuppressWarnings("unchecked")
    public <T> T createEvaluator(@Nonnull Callback0<T> callback)
    {
        // containsKey is checked rather than a null result, so a callback that returned null is
        // cached and not run again.
        if (m_evaluators.containsKey(callback))
        {
            return (T) m_evaluators.get(callback);
        }
        // The result is stored only after invoke returns. A nested request for the same callback
        // from inside invoke runs the callback again.
        final T evaluator = callback.invoke(this);
        m_evaluators.put(callback, evaluator);
        // Two different callbacks that return the same object add it twice, so dispose reaches it
        // twice.
        m_created.add(evaluator);
        return evaluator;
    }

    /**
     * Binds a value evaluator to a parameter that it reads: the result sets the parameter's value,
     * then evaluates. A parameter holds its own value, so every {@link ParameterAction} behaves the
     * same.
     * @param evaluator The evaluator that reads the parameter.
     * @param parameter The parameter.
     * @param action How a parameter that the evaluator does not read, or reads but is not given, is treated.
     */
    @Nonnull
    public <TParameter, TResult> ParameterizedValueEvaluator1<TParameter, TResult> parameterize(@Nonnull ValueEvaluator<TResult> evaluator,
                                                                                             @Nonnull ValueParameter<TParameter> parameter,
                                                                                             ParameterAction action)
    {
        return new ParameterizedValueEvaluator1<TParameter, TResult>(this, evaluator, parameter);
    }

    /**
     * Binds a value evaluator to a parameter of the type it evaluates, as the three-argument form does.
     */
    @Nonnull
    public <T> ParameterizedValueEvaluator1<T, T> parameterize(@Nonnull ValueEvaluator<T> evaluator, @Nonnull ValueParameter<T> parameter)
    {
        // Because the parameter and result types are the same, the result can be typed
        // ParameterizedValueEvaluator1<T, T>.
        return parameterize(evaluator, parameter, ParameterAction.ALLOW_MISSING_PARAMETERS);
    }

    /**
     * Binds a motion evaluator (such as a scalar's) to a parameter that it reads: the result sets the
     * parameter's value, then evaluates at a date.
     * @param evaluator The evaluator that reads the parameter.
     * @param parameter The parameter.
     * @param action How a parameter that the evaluator does not read, or reads but is not given, is treated.
     */
    @Nonnull
    public <TParameter, TResult> ParameterizedMotionEvaluator1<TParameter, TResult> parameterize(@Nonnull MotionEvaluator1<TResult> evaluator,
                                                                                              @Nonnull IEvaluatorParameter<TParameter> parameter,
                                                                                              ParameterAction action)
    {
        return new ParameterizedMotionEvaluator1<TParameter, TResult>(this, evaluator, parameter);
    }

    /**
     * Binds a motion evaluator whose derivatives have their own type (such as an orientation's) to a
     * parameter that it reads: the result sets the parameter's value, then evaluates at a date.
     * @param evaluator The evaluator that reads the parameter.
     * @param parameter The parameter.
     * @param action How a parameter that the evaluator does not read, or reads but is not given, is treated.
     */
    @Nonnull
    public <TParameter, TResult, TDerivative> ParameterizedMotionEvaluatorWithDerivativeType1<TParameter, TResult, TDerivative> parameterize(
        @Nonnull MotionEvaluator2<TResult, TDerivative> evaluator, @Nonnull IEvaluatorParameter<TParameter> parameter, ParameterAction action)
    {
        return new ParameterizedMotionEvaluatorWithDerivativeType1<TParameter, TResult, TDerivative>(this, evaluator, parameter);
    }

    /**
     * Disposes every evaluator that this group made.
     */
    public void dispose()
    {
        // The lists are snapshotted and cleared before disposing, so a dispose that calls back
        // into the group does not change the list being iterated. A later createEvaluator builds a
        // fresh evaluator.
        final List<Object> created = new ArrayList<Object>(m_created);
        m_created.clear();
        m_evaluators.clear();
        for (final Object evaluator : created)
        {
            DisposeHelper.dispose(evaluator);
        }
    }

    /**
     * A callback that creates an evaluator in a group. The owner and method name identify it.
     * @param <T> The type of the evaluator.
     */
    public abstract static class Callback0<T> extends Delegate
    {
        /**
         * Initializes a callback.
         * @param owner The object whose method creates the evaluator.
         * @param methodName The name of that method.
         * @param parameterTypes The parameter types of that method.
         */
        protected Callback0(Object owner, String methodName, Class<?>... parameterTypes)
        {
            // Equality comes from the owner and method name, not from the callback instance; that
            // is what makes the shared lookup above work.
            super(owner, methodName, parameterTypes);
        }

        /**
         * Creates the evaluator.
         * @param group The group that the evaluator belongs to.
         * @return The evaluator.
         */
        public abstract T invoke(EvaluatorGroup group);
    }
}
