package agi.foundation.propagators.advanced;

import agi.foundation.infrastructure.IEvaluatorParameter;

/**
 * The parameter through which a propagator supplies its current state to the evaluators that read
 * it. The value is held per thread, so propagations on different threads do not see each other's
 * states.
 */
public final class PropagationStateParameter implements IEvaluatorParameter<PropagationEvaluationInformation>
{
    /**
     * The private constructor makes this the only instance.
     */
    private static final PropagationStateParameter s_defaultInstance = new PropagationStateParameter();

    /**
     * A thread that has never set a value reads null.
     */
    private final ThreadLocal<PropagationEvaluationInformation> m_value = new ThreadLocal<PropagationEvaluationInformation>();

    private PropagationStateParameter()
    {
    }

    /**
     * Gets the shared instance, which {@code ScalarStoppingCondition} sets to each state it evaluates.
     */
    public static PropagationStateParameter getDefaultInstance()
    {
        return s_defaultInstance;
    }

    @Override
    public PropagationEvaluationInformation getValue()
    {
        return m_value.get();
    }

    @Override
    public void setValue(PropagationEvaluationInformation value)
    {
        // The value stays on this thread until it is replaced; setting null clears it.
        m_value.set(value);
    }
}
