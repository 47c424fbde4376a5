package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The configuration of a segment list: the configuration of each of its segments. Copying it copies
 * the configurations of the segments.
 */
public class SegmentListConfiguration extends SegmentConfiguration
{
    /**
     * Keyed by segment definition; the linked map keeps the order in which the segments were
     * added.
     */
    private final Map<SegmentDefinition, SegmentConfiguration> m_configurations =
        new LinkedHashMap<SegmentDefinition, SegmentConfiguration>();

    /**
     * Initializes a configuration that holds no segment.
     */
    public SegmentListConfiguration()
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a copy of a configuration.
     */
    protected SegmentListConfiguration(@Nonnull SegmentListConfiguration existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        for (final Map.Entry<SegmentDefinition, SegmentConfiguration> entry : existingInstance.m_configurations.entrySet())
        {
            // The keys stay as they are while each configuration is cloned unless the context has
            // mapped it already, so the copy can change segment configurations without changing
            // the original.
            m_configurations.put(entry.getKey(), context.cloneIfNotMapped(entry.getValue()));
        }
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new SegmentListConfiguration(this, context);
    }

    /**
     * Sets the configuration of a segment.
     */
    public final void setSegmentConfiguration(SegmentDefinition segment, SegmentConfiguration configuration)
    {
        // A null configuration may be stored; the nominal run methods skip nulls. Replacing a
        // configuration keeps its position.
        m_configurations.put(segment, configuration);
    }

    /**
     * Gets the configuration of a segment of the list, or of a list within it, or {@code null} when
     * this configuration has none for it.
     */
    public final SegmentConfiguration getSegmentsConfiguration(SegmentDefinition segment)
    {
        // A direct match wins. Otherwise nested list configurations are searched depth first in
        // insertion order, and the first match found is kept.
        SegmentConfiguration result = m_configurations.get(segment);
        for (final SegmentConfiguration configuration : m_configurations.values())
        {
            if (result == null && configuration instanceof SegmentListConfiguration)
            {
                result = ((SegmentListConfiguration) configuration).getSegmentsConfiguration(segment);
            }
        }
        return result;
    }

    /**
     * Sets whether this run is the nominal run, for the list and each of its segments.
     */
    @Override
    public void setNominalRun(boolean value)
    {
        // Passes the value down to every nested configuration that is already stored; a
        // configuration added afterwards does not get it.
        super.setNominalRun(value);
        for (final SegmentConfiguration configuration : m_configurations.values())
        {
            if (configuration != null)
            {
                configuration.setNominalRun(value);
            }
        }
    }

    /**
     * Gets whether a run that is not nominal gives other results, for any segment of the list.
     */
    @Override
    public boolean getIsNonNominalRunDifferent()
    {
        // True once any segment, including one inside a nested list, says so; an empty list gives
        // false.
        for (final SegmentConfiguration configuration : m_configurations.values())
        {
            if (configuration != null && configuration.getIsNonNominalRunDifferent())
            {
                return true;
            }
        }
        return false;
    }
}
