package agi.foundation.infrastructure;

/**
 * Visits the definitions that a definition depends on; a definition hands each of its dependencies
 * to the enumerator in {@link DefinitionalObject#enumerateDependencies}.
 */
public abstract class DependencyEnumerator
{
    /**
     * Visits one dependency.
     * @param dependency The dependency, which may be {@code null}.
     */
    public abstract void enumerate(DefinitionalObject dependency);

    /**
     * Visits an object if it is a definition; other objects have no dependencies to visit.
     */
    public void enumerateAnyObject(Object dependency)
    {
        if (dependency instanceof DefinitionalObject)
        {
            // A definition is handed over whole; following its own dependencies is left to
            // enumerate.
            enumerate((DefinitionalObject) dependency);
        }
        else if (dependency instanceof Iterable<?>)
        {
            // A collection that is not a definition is walked item by item, including nested
            // collections. Any other object, or null, is ignored.
            enumerateCollection((Iterable<?>) dependency);
        }
    }

    /**
     * Visits each item of a collection.
     */
    public void enumerateCollection(Iterable<?> dependencies)
    {
        // A null collection visits nothing.
        if (dependencies != null)
        {
            for (final Object dependency : dependencies)
            {
                enumerateAnyObject(dependency);
            }
        }
    }
}
