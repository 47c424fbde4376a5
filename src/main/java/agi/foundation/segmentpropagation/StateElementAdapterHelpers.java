package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds the adapters between segments and applies them to states.
 */
public final class StateElementAdapterHelpers
{
    private StateElementAdapterHelpers()
    {
    }

    /**
     * Creates the adapter that carries an element from one segment's representation into another's.
     * @param element The name of the element.
     * @param from The segment that the element comes from, which may be {@code null}.
     * @param to The segment that the element goes to.
     * @param group The group that the adapter belongs to.
     * @return The adapter; one that copies the element when only the source segment has an adapter
     * for it; {@code null} when neither has.
     */
    public static StateElementAdapter createAdapterBetweenSegments(String element, SegmentDefinition from, @Nonnull SegmentDefinition to,
        @Nonnull EvaluatorGroup group)
    {
        // With no previous segment the source is null, and the target alone decides the adapter.
        final StateElementAdapterDefinition source = from != null ? from.getElementAdapter(element) : null;
        final StateElementAdapterDefinition target = to.getElementAdapter(element);
        if (target == null)
        {
            // Only the source segment defines the element, so a plain adapter carries it across
            // unchanged.
            return source != null ? new StateElementAdapter(group, element) : null;
        }
        // The target's definition decides how to convert from the source's representation; the
        // source passed here may be null.
        return target.getAdapter(source, group);
    }

    /**
     * Writes the elements of a source state, adapted, into a target state; the two may be the same.
     * @param source The state to read the elements from.
     * @param target The state to write the adapted elements into.
     * @param adapters The adapters, which may be {@code null}.
     */
    public static void adaptState(@Nonnull ITimeBasedState source, @Nonnull ITimeBasedState target, List<StateElementAdapter> adapters)
    {
        if (adapters != null)
        {
            for (final StateElementAdapter adapter : adapters)
            {
                // Adapters run in list order. When source and target are the same state, a later
                // adapter reads what an earlier one wrote.
                adapter.modifyElementInState(source, target);
            }
        }
    }

    /**
     * Adapts every state of an ephemeris into a copy.
     * @param ephemeris The states.
     * @param adapters The adapters, which may be {@code null} to leave the states as they are.
     * @param context The context in which the states are copied.
     * @return The adapted states, in order.
     */
    public static List<ITimeBasedState> adaptEphemeris(@Nonnull List<ITimeBasedState> ephemeris, List<StateElementAdapter> adapters,
        @Nonnull CopyContext context)
    {
        if (adapters == null)
        {
            // Without adapters the new list holds the same state objects, not copies.
            return new ArrayList<ITimeBasedState>(ephemeris);
        }
        final List<ITimeBasedState> result = new ArrayList<ITimeBasedState>(ephemeris.size());
        for (final ITimeBasedState state : ephemeris)
        {
            // Each adapter reads from the original state and writes into the copy, so the original
            // state is left unchanged.
            final ITimeBasedState copy = (ITimeBasedState) state.clone(context);
            adaptState(state, copy, adapters);
            result.add(copy);
        }
        return result;
    }
}
