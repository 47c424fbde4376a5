package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Defines a configurable and repeatable operator for operating on a {@link TargetedSegmentList}.
 */
public abstract class TargetedSegmentListOperator extends DefinitionalObject {
    /**
     * Initializes a new instance of the {@link TargetedSegmentListOperator} class.
     */
    protected TargetedSegmentListOperator() {
        ComponentLibrary.getSegmentPropagation().validateLicense();
        // The default name is the last dot-separated part of the class string plus the identity
        // hash code, e.g. "MyOperator" followed by a number, so new operators usually get
        // different names.
        String[] chunks = StringHelper.split(getClass().toString(), new char[] { '.' });
        setName(chunks[chunks.length - 1] + hashCode());
    }

    protected TargetedSegmentListOperator(
        @Nonnull TargetedSegmentListOperator original,
        @Nonnull CopyContext copyContext) {
        super(original, copyContext);

        // The name is copied, so a clone keeps the same name and still compares as the same
        // definition.
        m_name = original.m_name;
    }

    @Override
    public abstract Object clone(CopyContext copyContext);

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other) {
        TargetedSegmentListOperator otherAsBase = other instanceof TargetedSegmentListOperator ? (TargetedSegmentListOperator) other : null;
        // The name counts in the definition, so two otherwise equal operators with different names
        // differ.
        return otherAsBase != null
            && areSameDefinition(m_name, otherAsBase.m_name)
            && checkForSameDefinition(otherAsBase);
    }

    /**
     * Subclasses compare their own settings here; the name has already been checked.
     */
    protected abstract boolean checkForSameDefinition(TargetedSegmentListOperator other);

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(
            1982675762,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_name));
    }

    /**
     * Gets or sets the name of the operator.
     * 
     * @return The name of the operator.
     */
    public final String getName() {
        return m_name;
    }

    public final void setName(String value) {
        throwIfFrozen();

        m_name = value;
    }

    /**
     * Gets the operator evaluator that wraps this TargetedSegmentListOperator.
     * 
     * @param parentGroup The parent {@link EvaluatorGroup}.
     * @return The operator evaluator that wraps this TargetedSegmentListOperator.
     */
    @Nonnull
    public abstract TargetedSegmentListOperatorEvaluator getOperatorEvaluator(EvaluatorGroup parentGroup);

    private String m_name;
}
