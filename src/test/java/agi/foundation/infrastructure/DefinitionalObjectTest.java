/*
 * Exercises the definitional-object contract through a small Node subclass. Freezing makes
 * throwIfFrozen reject a setter, while a clone of the frozen node can still be changed.
 * Same-definition checks and hash codes follow only the settings the subclass compares. A
 * CopyContext copies each object at most once, so two nodes that share a reference still share one
 * copy after cloning.
 */
package agi.foundation.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DefinitionalObjectTest
{
    /** A definition with one setting and a reference to another definition. */
    private static final class Node extends DefinitionalObject
    {
        /**
         * The setting compared by checkForSameDefinition and folded into the definition hash.
         */
        private int m_value;
        /**
         * Reference to another node, rewritten through the CopyContext when a node is cloned.
         */
        private Node m_other;

        Node(int value)
        {
            m_value = value;
        }

        /**
         * Copy constructor used by clone. m_other goes through updateReference, so it becomes the
         * copy already recorded in the context, or stays the same object when none is recorded.
         */
        private Node(Node existing, CopyContext context)
        {
            super(existing, context);
            m_value = existing.m_value;
            m_other = context.updateReference(existing.m_other);
        }

        void setValue(int value)
        {
            // Called before the assignment, so a frozen node is left unchanged and the caller gets
            // the IllegalStateException the first test expects.
            throwIfFrozen();
            m_value = value;
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Node(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(DefinitionalObject other)
        {
            // Only m_value is compared; nodes that differ only in m_other count as the same
            // definition.
            return other instanceof Node && ((Node) other).m_value == m_value;
        }

        @Override
        protected int computeCurrentDefinitionHashCode()
        {
            return HashCode.combine(super.computeCurrentDefinitionHashCode(), m_value);
        }
    }

    @Test
    void frozenDefinitionRefusesAChange()
    {
        Node node = new Node(1);
        node.setValue(2);
        node.freeze();
        assertThrows(IllegalStateException.class, () -> node.setValue(3));
        // The copy made after freezing accepts setValue, so the frozen state does not pass to the
        // clone.
        Node copy = (Node) node.clone(new CopyContext());
        copy.setValue(3);
        assertEquals(3, copy.m_value);
    }

    @Test
    void sameDefinitionComparesSettings()
    {
        assertTrue(DefinitionalObject.areSameDefinition(new Node(4), new Node(4)));
        assertFalse(DefinitionalObject.areSameDefinition(new Node(4), new Node(5)));
        assertEquals(DefinitionalObject.getDefinitionHashCode(new Node(4)), DefinitionalObject.getDefinitionHashCode(new Node(4)));
        // Two nulls count as the same definition, and a node never matches null.
        assertTrue(DefinitionalObject.areSameDefinition(null, null));
        assertFalse(DefinitionalObject.areSameDefinition(new Node(4), null));
    }

    @Test
    void copyContextMapsOneObjectToOneCopy()
    {
        Node shared = new Node(7);
        Node first = new Node(1);
        first.m_other = shared;
        Node second = new Node(2);
        second.m_other = shared;

        CopyContext context = new CopyContext();
        // The first call copies shared; the second call returns the recorded copy instead of
        // making another.
        Node sharedCopy = context.cloneIfNotMapped(shared);
        assertNotSame(shared, sharedCopy);
        assertSame(sharedCopy, context.cloneIfNotMapped(shared));
        // Because shared is already mapped, both copies point their m_other at sharedCopy.
        Node firstCopy = (Node) first.clone(context);
        Node secondCopy = (Node) second.clone(context);
        assertSame(sharedCopy, firstCopy.m_other);
        assertSame(sharedCopy, secondCopy.m_other);
        // Cloning through the context also records first as mapped to firstCopy.
        assertSame(firstCopy, context.updateReference(first));

        Node unrelated = new Node(9);
        // An object that was never cloned through this context maps to itself.
        assertSame(unrelated, context.updateReference(unrelated));
    }
}
