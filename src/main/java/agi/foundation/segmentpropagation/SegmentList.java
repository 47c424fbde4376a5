package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A segment made of an ordered list of segments, propagated one after the other. Its elements are
 * those of its segments; the adapter of an element is that of the last segment that has one.
 */
public class SegmentList extends SegmentDefinition
{
    private final List<SegmentDefinition> m_segments;

    /**
     * Initializes an empty segment list.
     */
    public SegmentList()
    {
        // Only public construction checks the license; a copy does not.
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_segments = new ArrayList<SegmentDefinition>();
    }

    /**
     * Initializes a copy of a segment list; its segments are those that the context maps.
     */
    protected SegmentList(@Nonnull SegmentList existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        m_segments = new ArrayList<SegmentDefinition>();
        for (final SegmentDefinition segment : existingInstance.m_segments)
        {
            // The segments go through the context and are not cloned here.
            m_segments.add(context.updateReference(segment));
        }
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new SegmentList(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(SegmentDefinition other)
    {
        // The segments are compared in order, then the SegmentList overload compares the type and
        // the settings.
        return other instanceof SegmentList && collectionItemsAreSameDefinition(m_segments, ((SegmentList) other).m_segments)
            && checkForSameDefinition((SegmentList) other);
    }

    /**
     * Determines whether another segment list, with the same segments, is of the same type and has
     * the same settings.
     */
    protected boolean checkForSameDefinition(SegmentList other)
    {
        // The class must be exactly SegmentList, so a subclass that keeps this method never
        // matches anything and has to override it.
        return other != null && other.getClass() == SegmentList.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Adds the segments, in order, to the hash of the base settings, matching the comparison.
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getCollectionHashCode(m_segments));
    }

    @Override
    protected void freezeAggregatedObjects()
    {
        super.freezeAggregatedObjects();
        for (final SegmentDefinition segment : m_segments)
        {
            // Freezing the list freezes every segment in it.
            segment.freeze();
        }
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateCollection(m_segments);
    }

    /**
     * Gets the segments of the list, in order.
     */
    public final List<SegmentDefinition> getSegments()
    {
        return m_segments;
    }

    /**
     * Gets the elements of the segments of the list, each once, in the order they first appear.
     */
    @Override
    public List<String> getElements()
    {
        // Builds a new list on each call. For example, segments with [a, b] and [b, c] give [a, b,
        // c], and changing the result does not change the segments.
        final List<String> elements = new ArrayList<String>();
        for (final SegmentDefinition segment : m_segments)
        {
            for (final String element : segment.getElements())
            {
                if (!elements.contains(element))
                {
                    elements.add(element);
                }
            }
        }
        return elements;
    }

    /**
     * Gets the adapter of an element from the last segment of the list that has one.
     */
    @Override
    public StateElementAdapterDefinition getElementAdapter(String element)
    {
        // Searches from the end, so a later segment wins; when the first and third segments both
        // have an adapter for an element, the third one's is returned.
        for (int i = m_segments.size() - 1; i >= 0; i--)
        {
            final StateElementAdapterDefinition adapter = m_segments.get(i).getElementAdapter(element);
            if (adapter != null)
            {
                return adapter;
            }
        }
        return null;
    }

    /**
     * A segment list takes no element of its own.
     */
    @Override
    public boolean setElementAndAdapter(@Nonnull StateElementAdapterDefinition adapter)
    {
        // Returns false and changes nothing, because the elements of a list come only from its
        // segments.
        return false;
    }

    /**
     * Gets the object in which the last segment of the list that has an element defines it.
     */
    @Override
    public Object getDefinedIn(String element)
    {
        for (int i = m_segments.size() - 1; i >= 0; i--)
        {
            if (m_segments.get(i).getElements().contains(element))
            {
                // Asks the segment itself, so in a nested list the innermost segment that defines
                // the element is returned.
                return m_segments.get(i).getDefinedIn(element);
            }
        }
        return null;
    }

    @Override
    protected SegmentPropagator createSegmentPropagator(@Nonnull EvaluatorGroup group, SegmentDefinition previousSegment)
    {
        // Each call creates a new propagator.
        return new Propagator(previousSegment, this, group);
    }

    /**
     * The propagator of a plain segment list.
     */
    private static final class Propagator extends SegmentListPropagator
    {
        Propagator(SegmentDefinition previousSegment, @Nonnull SegmentList definition, @Nonnull EvaluatorGroup group)
        {
            super(previousSegment, definition, group);
        }

        private Propagator(@Nonnull Propagator existingInstance, @Nonnull CopyContext context)
        {
            super(existingInstance, context);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Propagator(this, context);
        }

        @Override
        protected SegmentListConfiguration createNewConfiguration()
        {
            // A plain list needs no settings beyond the configurations of its segments.
            return new SegmentListConfiguration();
        }
    }
}
