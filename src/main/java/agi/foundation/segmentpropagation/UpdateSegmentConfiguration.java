package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.Localization;
import agi.foundation.compatibility.MapHelper;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.infrastructure.CopyContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A configuration to be used during the propagation of an UpdateSegment.
 */
public class UpdateSegmentConfiguration extends SegmentConfiguration
{
    /**
     * Updaters are keyed by their definition identifier. The LinkedHashMap keeps insertion order,
     * so updateState applies them in the order of the given list.
     */
    public UpdateSegmentConfiguration(List<StateUpdaterEvaluator> updaters)
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();

        for (StateUpdaterEvaluator updater : updaters)
        {
            MapHelper.add(m_actualUpdaters, updater.getIdentifier(), updater);
        }
    }

    protected UpdateSegmentConfiguration(@Nonnull UpdateSegmentConfiguration existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);

        // Keys (the definitions) are shared with the original. Only the evaluators are mapped to
        // their clones.
        for (Map.Entry<StateUpdaterDefinition, StateUpdaterEvaluator> kvp : existingInstance.m_actualUpdaters.entrySet())
        {
            MapHelper.add(m_actualUpdaters, kvp.getKey(), context.updateReference(kvp.getValue()));
        }
    }

    /**
     * Returns a new instance that is a clone of this instance.
     */
    @Override
    public Object clone(CopyContext clonedObjects)
    {
        return new UpdateSegmentConfiguration(this, clonedObjects);
    }

    //#region members
    /**
     * Retrieves the evaluator associated with the definition with the given name. This can be
     * used to supply results from a differential solution or updates without creating
     * a new configuration so the default behavior of the evaluator does not have to be modified.
     * @param name Name of the definition to retrieve.
     * @return Evaluator associated with the definition with the given name.
     * @exception java.lang.IllegalStateException No definition with the given name is in this configuration.
     */
    public final StateUpdaterEvaluator get(String name)
    {
        // A linear search in insertion order. If names repeat, the first matching definition wins.
        for(Map.Entry<StateUpdaterDefinition, StateUpdaterEvaluator> item : m_actualUpdaters.entrySet())
        {
            if (ObjectHelper.equals(item.getKey().getName(), name))
            {
                return item.getValue();
            }
        }
        // A missing name throws rather than returning null, so callers need not check for null.
        throw new IllegalStateException(Localization.getUpdaterIsNotInThisConfiguration()); 
    }

    /**
     * Retrieves the evaluator associated with the given definition. This can be
     * used to supply results from a differential solution or updates without creating
     * a new configuration so the default behavior of the evaluator does not have to be modified.
     * @param definition Definition to retrieve.
     * @return Evaluator associated with the given definition.
     * @exception java.lang.IllegalStateException The definition is not in this configuration.
     */
    public final StateUpdaterEvaluator get(StateUpdaterDefinition definition)
    {
        for(Map.Entry<StateUpdaterDefinition, StateUpdaterEvaluator> item : m_actualUpdaters.entrySet())
        {
            // Reference comparison: a distinct definition with an equal name or equal settings is
            // not found.
            if (item.getKey() == definition)
            {
                return item.getValue();
            }
        }
        throw new IllegalStateException(Localization.getUpdaterIsNotInThisConfiguration()); 
    }

    /**
     * Modifies the state with the list of transforms and returns a copy of the modified state.
     * This should be thread-safe as the evaluator for the configuration is thread safe.
     * @param inState State to copy and modify.
     * @return A copy of the modified state.
     */
    @Deprecated
    @Internal
    public final ITimeBasedState updateState(ITimeBasedState inState)
    {
        // Each updater receives the previous updater's output. With updaters A then B the result
        // is B(A(inState)). With no updaters, inState itself is returned, not a copy.
        ITimeBasedState retval = inState;
        for (Map.Entry<StateUpdaterDefinition, StateUpdaterEvaluator> item : m_actualUpdaters.entrySet())
        {
            retval = item.getValue().modifyState(retval);
        }

        return retval;
    }
    //#endregion

    //#region data members
    private Map<StateUpdaterDefinition, StateUpdaterEvaluator> m_actualUpdaters = new LinkedHashMap<StateUpdaterDefinition, StateUpdaterEvaluator>();
    //#endregion
}
