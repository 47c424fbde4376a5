package agi.foundation.compatibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles an event. Handlers are combined into immutable chains: {@link #combine} and
 * {@link #remove} return a new chain and leave their arguments unchanged; invoking a chain invokes
 * each of its handlers in the order they were combined.
 * @param <T> The type of the event's arguments.
 */
public abstract class EventHandler<T> extends Delegate
{
    /**
     * Handles the event.
     * @param sender The object that raised the event.
     * @param e The event's arguments.
     */
    public abstract void invoke(Object sender, T e);

    /**
     * Gets the single handlers that make up this handler, in order.
     */
    List<EventHandler<T>> getHandlers()
    {
        // A single handler acts as a one-element chain of itself.
        return Collections.singletonList(this);
    }

    /**
     * Combines two handlers, either of which may be {@code null}, into one that invokes both.
     */
    public static <T> EventHandler<T> combine(EventHandler<T> a, EventHandler<T> b)
    {
        if (a == null)
        {
            return b;
        }
        if (b == null)
        {
            return a;
        }
        // Both chains are flattened, so a chain never nests inside another. Duplicates are kept,
        // so combining a with a invokes a twice.
        final List<EventHandler<T>> handlers = new ArrayList<EventHandler<T>>(a.getHandlers());
        handlers.addAll(b.getHandlers());
        return new Chain<T>(handlers);
    }

    /**
     * Removes the last occurrence of a handler, or of a chain of handlers, from a handler.
     * @return The remaining handler, or {@code null} when none remains.
     */
    public static <T> EventHandler<T> remove(EventHandler<T> source, EventHandler<T> value)
    {
        if (source == null || value == null)
        {
            return source;
        }
        final List<EventHandler<T>> handlers = new ArrayList<EventHandler<T>>(source.getHandlers());
        // Matching uses equals over the whole run of handlers. The last occurrence is taken, so
        // the most recently combined copy is removed first.
        final int index = Collections.lastIndexOfSubList(handlers, value.getHandlers());
        if (index < 0)
        {
            return source;
        }
        // Only the local copy is cleared, and the source chain is left unchanged.
        handlers.subList(index, index + value.getHandlers().size()).clear();
        if (handlers.isEmpty())
        {
            return null;
        }
        // A single remaining handler is returned by itself, not wrapped in a chain.
        return handlers.size() == 1 ? handlers.get(0) : new Chain<T>(handlers);
    }

    /**
     * A handler made of several handlers.
     */
    private static final class Chain<T> extends EventHandler<T>
    {
        private final List<EventHandler<T>> m_handlers;

        private Chain(List<EventHandler<T>> handlers)
        {
            // The chain owns this list, and the view prevents changes through getHandlers.
            m_handlers = Collections.unmodifiableList(handlers);
        }

        @Override
        List<EventHandler<T>> getHandlers()
        {
            return m_handlers;
        }

        @Override
        public void invoke(Object sender, T e)
        {
            for (final EventHandler<T> handler : m_handlers)
            {
                handler.invoke(sender, e);
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            // Two chains are equal only when they hold equal handlers in the same order.
            return obj instanceof Chain<?> && m_handlers.equals(((Chain<?>) obj).m_handlers);
        }

        @Override
        public int hashCode()
        {
            return m_handlers.hashCode();
        }
    }
}
