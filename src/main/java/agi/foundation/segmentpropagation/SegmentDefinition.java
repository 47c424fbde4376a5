package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.IntegrationSense;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The definition of one segment of a trajectory: the state elements that it produces, each with the
 * adapter that carries it into the segment's representation, its name and its direction of
 * propagation. A segment builds the {@link SegmentPropagator} that does its work.
 */
public abstract class SegmentDefinition extends DefinitionalObject
{
    /**
     * Holds each element name once, in the order it was first added.
     */
    private final List<String> m_elements;
    /**
     * A linked map keeps the adapters in insertion order, which the definition comparison and the
     * hash code rely on.
     */
    private final Map<String, StateElementAdapterDefinition> m_adapters;
    private String m_name;
    @Nonnull
    private IntegrationSense m_propagationDirection = IntegrationSense.INCREASING;

    /**
     * Initializes a segment with no elements; its name is the name of its class.
     */
    protected SegmentDefinition()
    {
        m_elements = new ArrayList<String>();
        m_adapters = new LinkedHashMap<String, StateElementAdapterDefinition>();
        // The runtime class is used, so each subclass is named after itself.
        m_name = getClass().getSimpleName();
    }

    /**
     * Initializes a copy of a segment.
     */
    protected SegmentDefinition(@Nonnull SegmentDefinition existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The element list is a new list, so changes to the copy leave the original alone.
        m_elements = new ArrayList<String>(existingInstance.m_elements);
        m_adapters = new LinkedHashMap<String, StateElementAdapterDefinition>();
        for (final Map.Entry<String, StateElementAdapterDefinition> entry : existingInstance.m_adapters.entrySet())
        {
            m_adapters.put(entry.getKey(), context.updateReference(entry.getValue()));
        }
        m_name = existingInstance.m_name;
        m_propagationDirection = existingInstance.m_propagationDirection;
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Elements and adapters are compared in order, so the same adapters added in another order
        // make a different definition.
        final SegmentDefinition segment = other instanceof SegmentDefinition ? (SegmentDefinition) other : null;
        // The last call takes an argument whose static type is SegmentDefinition, so it goes to
        // the abstract overload rather than back to this method.
        return segment != null
            && areSameDefinition(m_name, segment.m_name)
            && m_propagationDirection == segment.m_propagationDirection
            && m_elements.equals(segment.m_elements)
            && collectionItemsAreSameDefinition(new ArrayList<StateElementAdapterDefinition>(m_adapters.values()),
                new ArrayList<StateElementAdapterDefinition>(segment.m_adapters.values()))
            && checkForSameDefinition(segment);
    }

    /**
     * Determines whether another segment has the same settings as this one; the settings of this
     * base class were compared already.
     */
    protected abstract boolean checkForSameDefinition(SegmentDefinition other);

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The hash covers the same fields as the comparison, so definitions that compare the same
        // get the same hash code.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_name),
            getDefinitionHashCode(m_propagationDirection), m_elements.hashCode(),
            getCollectionHashCode(new ArrayList<StateElementAdapterDefinition>(m_adapters.values())));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // Only the adapters are dependencies; the element names are plain strings.
        enumerator.enumerateCollection(m_adapters.values());
    }

    @Override
    protected void freezeAggregatedObjects()
    {
        super.freezeAggregatedObjects();
        for (final StateElementAdapterDefinition adapter : m_adapters.values())
        {
            // Freezing cascades, so the adapters of a frozen segment cannot change either.
            adapter.freeze();
        }
    }

    /**
     * Creates the propagator that does the work of this segment.
     * @param group The group of the evaluators that the propagator uses.
     * @param previousSegment The segment before this one, or {@code null} for the first.
     */
    protected abstract SegmentPropagator createSegmentPropagator(@Nonnull EvaluatorGroup group, SegmentDefinition previousSegment);

    /**
     * Gets the propagator that does the work of this segment.
     * @param group The group of the evaluators that the propagator uses.
     * @param previousSegment The segment before this one, or {@code null} for the first.
     */
    public SegmentPropagator getSegmentPropagator(@Nonnull EvaluatorGroup group, SegmentDefinition previousSegment)
    {
        // Every call creates a new propagator; nothing is cached.
        return createSegmentPropagator(group, previousSegment);
    }

    /**
     * Gets the names of the state elements that this segment produces.
     */
    public List<String> getElements()
    {
        // Returns the list itself, not a copy.
        return m_elements;
    }

    /**
     * Gets the adapter of an element, or {@code null} when this segment has none for it.
     */
    public StateElementAdapterDefinition getElementAdapter(String element)
    {
        return m_adapters.get(element);
    }

    /**
     * Adds an element with its adapter, or replaces the adapter of an element.
     * @param adapter The adapter, which names its element.
     * @return Whether this segment took the element.
     */
    public boolean setElementAndAdapter(@Nonnull StateElementAdapterDefinition adapter)
    {
        throwIfFrozen();
        final String element = adapter.getElementIdentification();
        // An element is listed once; a second adapter for it replaces the first but keeps the
        // element in its original position.
        if (!m_elements.contains(element))
        {
            m_elements.add(element);
        }
        m_adapters.put(element, adapter);
        // This base version always takes the element; a segment list overrides it to refuse.
        return true;
    }

    /**
     * Gets the object in which an element is defined: this segment when it has the element, else {@code null}.
     */
    public Object getDefinedIn(String element)
    {
        // Goes through getElements, so an override of it decides the answer.
        return getElements().contains(element) ? this : null;
    }

    /**
     * Gets whether this segment hands every element of its initial state on to the next segment,
     * rather than only its own elements.
     */
    public boolean getPassAllElementsToNextSegment()
    {
        // SegmentListPropagator skips a segment that returns true when choosing the previous
        // segment of the one after it.
        return false;
    }

    /**
     * Gets the name of this segment.
     */
    public final String getName()
    {
        return m_name;
    }

    /**
     * Sets the name of this segment.
     */
    public final void setName(String value)
    {
        // The name and the direction can change only until the segment is frozen.
        throwIfFrozen();
        m_name = value;
    }

    /**
     * Gets the direction in time in which this segment propagates.
     */
    @Nonnull
    public final IntegrationSense getPropagationDirection()
    {
        return m_propagationDirection;
    }

    /**
     * Sets the direction in time in which this segment propagates.
     */
    public final void setPropagationDirection(@Nonnull IntegrationSense value)
    {
        throwIfFrozen();
        m_propagationDirection = value;
    }
}
