package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Defines a function which converts or processes the state of an object during an evaluation process.
 *
 * <p>This class has two primary functions: to hold data describing how the state is to be modified and to define a corresponding
 * {@link StateUpdaterEvaluator} that will actually apply the modification.</p>
 */
public abstract class StateUpdaterDefinition extends DefinitionalObject
{
    private String m_name;

    /**
     * Initializes a new instance of the {@link StateUpdaterDefinition} class.
     */
    protected StateUpdaterDefinition()
    {
        // The license check runs before the name is set, so an unlicensed construction fails
        // before any state exists.
        ComponentLibrary.getSegmentPropagation().validateLicense();
        // getClass().toString() yields "class " plus the qualified name, so the last dot-separated
        // part is the simple name: "class agi.foundation.segmentpropagation.Foo" gives "Foo".
        final String[] parts = StringHelper.split(getClass().toString(), new char[] { '.' });
        m_name = parts[parts.length - 1] + hashCode(); // Default name: the simple class name followed by the hash code.
    }

    protected StateUpdaterDefinition(@Nonnull final StateUpdaterDefinition existingInstance,
        @Nonnull final CopyContext context)
    {
        super(existingInstance, context);
        // A copy keeps the original's name instead of generating a new default, so it still
        // compares as the same definition.
        m_name = existingInstance.m_name;
    }

    /**
     * Used to validate that the state updaters are the same.
     * <p>Compares the names and defers the rest of the comparison to the subclass.</p>
     * @param obj - The object to compare to the current object.
     * @return True if the object is a StateUpdaterDefinition with the same name and definition, false otherwise.
     */
    protected boolean checkForSameDefinition(final DefinitionalObject obj)
    {
        final StateUpdaterDefinition other = obj instanceof StateUpdaterDefinition ? (StateUpdaterDefinition) obj : null;
        // The inner call resolves to the abstract overload because other has the static type
        // StateUpdaterDefinition; a null or foreign type returns false before it runs.
        return (other != null) && ObjectHelper.equals(m_name, other.m_name) && checkForSameDefinition(other);
    }

    /**
     * Used to validate that two StateUpdaterDefinition are the same state updater.
     * <p>Implementers must determine what defines the uniqueness and equivalence of StateUpdaterDefinition and code the method appropriately.</p>
     * @param other - The StateUpdaterDefinition to compare to the current object.
     * @return True if the StateUpdaterDefinitions are the same, false otherwise.
     */
    protected abstract boolean checkForSameDefinition(StateUpdaterDefinition other);

    /**
     * Generates a hash code for this instance.
     * @return A hash code for the current object.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The name takes part in equality, so it must also feed the hash for equal definitions to
        // hash alike.
        return HashCode.combine(12612386, super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_name));
    }

    /**
     * Gets the name.
     */
    public final String getName()
    {
        return m_name;
    }

    /**
     * Sets the name.
     */
    public final void setName(final String value)
    {
        // Renaming a frozen definition throws.
        throwIfFrozen();
        m_name = value;
    }

    /**
     * Creates and Returns a {@link StateUpdaterEvaluator} from this object.
     * @param group - The evaluator group.
     * @return the created evaluator.
     */
    @Nonnull
    public abstract StateUpdaterEvaluator getEvaluator(@Nonnull EvaluatorGroup group);
}
