package agi.foundation.propagators;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.stoppingconditions.StoppingCondition;
import agi.foundation.stoppingconditions.StoppingConditionEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The definition of a propagator that runs until one of its stopping conditions is crossed. It
 * holds the stopping conditions and, for each element that a segment hands in, the adapter that
 * carries the element into the propagator's state. The segments change both while they build their
 * propagators, so neither is guarded by freezing, and the adapters are not part of the definition.
 */
public abstract class StoppablePropagatorDefinition extends DefinitionalObject
{
    private final List<StoppingCondition> m_stoppingConditions;
    /**
     * Keyed by element identification, so each element has at most one adapter.
     */
    private final Map<String, StateElementAdapterDefinition> m_adapters;

    /**
     * Initializes a definition without stopping conditions or adapters.
     */
    protected StoppablePropagatorDefinition()
    {
        m_stoppingConditions = new ArrayList<StoppingCondition>();
        m_adapters = new LinkedHashMap<String, StateElementAdapterDefinition>();
    }

    /**
     * Initializes a copy of a definition.
     */
    protected StoppablePropagatorDefinition(@Nonnull StoppablePropagatorDefinition existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The list is copied first, so updating its references leaves the original's list
        // unchanged.
        m_stoppingConditions = new ArrayList<StoppingCondition>(existingInstance.m_stoppingConditions);
        EvaluatorHelper.updateCollectionReferences(m_stoppingConditions, context);
        m_adapters = new LinkedHashMap<String, StateElementAdapterDefinition>();
        for (final Map.Entry<String, StateElementAdapterDefinition> entry : existingInstance.m_adapters.entrySet())
        {
            // The keys are kept; only the adapter definitions pass through the context.
            m_adapters.put(entry.getKey(), context.updateReference(entry.getValue()));
        }
    }

    /**
     * Compares the stopping conditions; subclasses add their settings. Definitions of different
     * classes are never the same definition.
     */
    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Comparing exact classes keeps a subclass with equal stopping conditions from matching.
        return other != null && other.getClass() == getClass()
            && collectionItemsAreSameDefinition(m_stoppingConditions, ((StoppablePropagatorDefinition) other).m_stoppingConditions);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The class name is mixed in, so definitions of different classes with the same conditions
        // hash differently.
        return HashCode.combine(getClass().getName().hashCode(), getCollectionHashCode(m_stoppingConditions));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateCollection(m_stoppingConditions);
    }

    /**
     * Gets the stopping conditions; changes to the list change this definition.
     */
    @Nonnull
    public final List<StoppingCondition> getStoppingConditions()
    {
        return m_stoppingConditions;
    }

    /**
     * Gets the adapters of the elements, in the order they were set.
     */
    @Nonnull
    public final Iterable<StateElementAdapterDefinition> getAllAdapters()
    {
        // A copy: changing the returned list does not change the adapters.
        return new ArrayList<StateElementAdapterDefinition>(m_adapters.values());
    }

    /**
     * Gets whether an element has an adapter.
     */
    public final boolean containsAdapter(String element)
    {
        return m_adapters.containsKey(element);
    }

    /**
     * Sets the adapter of its element, replacing any earlier one.
     */
    public final void setAdapter(@Nonnull StateElementAdapterDefinition adapter)
    {
        // Replacing an adapter keeps the element's original position, since LinkedHashMap keeps
        // insertion order when a key is put again.
        m_adapters.put(adapter.getElementIdentification(), adapter);
    }

    /**
     * Removes the adapter of an element.
     */
    public final void removeAdapter(String element)
    {
        m_adapters.remove(element);
    }

    /**
     * Gets a propagator of this definition, whose adapters take the elements as they are.
     * @param group The group that the propagator and its evaluators belong to.
     */
    public final StoppablePropagator getStoppablePropagator(@Nonnull EvaluatorGroup group)
    {
        // With no additional adapters, every adapter gets null as its source.
        return getStoppablePropagator(group, Collections.<StateElementAdapterDefinition>emptyList());
    }

    /**
     * Gets a propagator of this definition.
     * @param group The group that the propagator and its evaluators belong to.
     * @param additionalAdapters The adapters of the elements in the states that will be handed in;
     * each of this definition's adapters converts from the one of its element, when there is one.
     * The list may hold {@code null}s.
     */
    public final StoppablePropagator getStoppablePropagator(@Nonnull EvaluatorGroup group, @Nonnull List<StateElementAdapterDefinition> additionalAdapters)
    {
        final List<StoppingConditionEvaluator> evaluators = new ArrayList<StoppingConditionEvaluator>();
        for (final StoppingCondition condition : m_stoppingConditions)
        {
            final StoppingConditionEvaluator evaluator = condition.getEvaluator(group);
            // Conditions that give the same evaluator in this group are checked only once.
            if (!evaluators.contains(evaluator))
            {
                evaluators.add(evaluator);
            }
        }
        final List<StateElementAdapter> adapters = new ArrayList<StateElementAdapter>();
        for (final StateElementAdapterDefinition adapter : m_adapters.values())
        {
            StateElementAdapterDefinition from = null;
            for (final StateElementAdapterDefinition additional : additionalAdapters)
            {
                // Null entries are skipped. When several entries match, the last one wins.
                if (additional != null && adapter.getElementIdentification().equals(additional.getElementIdentification()))
                {
                    from = additional;
                }
            }
            // from stays null when no additional adapter has this element.
            adapters.add(adapter.getAdapter(from, group));
        }
        return createStoppablePropagator(group, evaluators, adapters);
    }

    /**
     * Creates the propagator.
     * @param group The group that the propagator belongs to.
     * @param evaluators The evaluators of the stopping conditions.
     * @param adapters The adapters of the elements handed in.
     */
    protected abstract StoppablePropagator createStoppablePropagator(@Nonnull EvaluatorGroup group, @Nonnull List<StoppingConditionEvaluator> evaluators,
                                                                     @Nonnull List<StateElementAdapter> adapters);
}
