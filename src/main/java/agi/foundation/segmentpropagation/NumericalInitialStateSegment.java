package agi.foundation.segmentpropagation;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.NumericalPropagatorAdapterHelper;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.NumericalPropagatorState;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link InitialStateSegment} that aggregates objects from a {@link NumericalPropagatorDefinition} to allow setting variables and creating adapters.
 */
public class NumericalInitialStateSegment extends InitialStateSegment<NumericalPropagatorState>{
    ///#region Create and Dispose
    /**
     * Creates an instance of a {@link NumericalInitialStateSegment}.
     */
    public NumericalInitialStateSegment() {}

    /**
     * Creates an instance of a {@link NumericalInitialStateSegment}.
     *
     * @param propagatorDefinition a propagator definition containing the states to map with this segment
     */
    public NumericalInitialStateSegment(NumericalPropagatorDefinition propagatorDefinition) {
        // The setter also replaces the initial state with a new one built from the definition.
        setPropagatorDefinition(propagatorDefinition);
    }

    protected NumericalInitialStateSegment(@Nonnull NumericalInitialStateSegment copyFrom, @Nonnull CopyContext context) {
        super(copyFrom, context);
        // The helper is mapped through the context, keeping it shared with whatever else in the
        // copied graph refers to it.
        m_helper = context.updateReference(copyFrom.m_helper);
    }

    @Override
    public Object clone(CopyContext context) {
        return new NumericalInitialStateSegment(this, context);
    }

    ///#endregion

    ///#region Methods - DefinitionalObject
    @Override
    protected boolean checkForSameDefinition(InitialStateSegment<NumericalPropagatorState> other) {
        NumericalInitialStateSegment otherSegment = other instanceof NumericalInitialStateSegment
                ? (NumericalInitialStateSegment) other : null;

        // The helper holds the propagator definition, so two segments match only if their
        // definitions match.
        return otherSegment != null && areSameDefinition(m_helper, otherSegment.m_helper) && checkForSameDefinition(otherSegment);
    }

    protected boolean checkForSameDefinition(NumericalInitialStateSegment other) {
        // Exact class check, so subclasses must override to match each other.
        return other != null && (other.getClass() == NumericalInitialStateSegment.class);
    }

    /**
     * Gets the hash code of the definition for the current object. This method is called when the definition hash is computed. A derived class
     * must override this method and compute a hash. This is important to make sure the definition hash is changed when the definition of
     * the object changes.
     *
     * @return The hash code of the definition for the current object.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(348971203, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_helper));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateAnyObject(m_helper);
    }

    ///#endregion

    ///#region Protected methods
    @Override
    protected void freezeAggregatedObjects() {
        super.freezeAggregatedObjects();

        // Freezing the segment also freezes the shared propagator definition, which others may be
        // using too.
        m_helper.getPropagatorDefinition().freeze();
    }
    ///#endregion

    ///#region StateElementAdapterCollection
    @Override
    public boolean setElementAndAdapter(StateElementAdapterDefinition adapter) {
        // Elements come only from the propagator definition, so adding an adapter directly is
        // always refused.
        return false;
    }

    @Override
    public List<String> getElements() {
        return m_helper.getElements();
    }

    /**
     * Gets or sets the {@link NumericalPropagatorDefinition}, which must be set and must contain one or more
     * {@link NumericalPropagatorStateAdapterDefinition}s.
     *
     */
    public final NumericalPropagatorDefinition getPropagatorDefinition() {
        return m_helper.getPropagatorDefinition();
    }

    public final void setPropagatorDefinition(NumericalPropagatorDefinition value) {
        throwIfFrozen();
        m_helper.setPropagatorDefinition(value);

        // A null value throws here, when createNumericalPropagatorState is called on it.
        setInitialState(value.createNumericalPropagatorState());
    }

    public StateElementAdapterDefinition getElementAdapter(String elementName) {
        if (m_helper.getElements().contains(elementName)) {
            return m_helper.getAdapter(elementName);
        } else {
            return null;
        }
    }

    public Object getDefinedIn(String elementName) {
        return m_helper.getDefinedIn(elementName);
    }

    ///#endregion

    ///#region Protected methods
    @Override
     protected SegmentPropagator createSegmentPropagator(EvaluatorGroup group, SegmentDefinition previousSegment) {
        if (getPropagatorDefinition() == null) {
            // This only runs when the definition is null, so validateNonNull always throws here.
            PropertyInvalidException.validateNonNull(getPropagatorDefinition(), "PropagatorDefinition");
        }

        // Since the propagator definition may change over time, update the initial state here to ensure it is valid.
        NumericalPropagatorDefinition definition = getPropagatorDefinition();
        // Rebuilding the state with the evaluator group means the element check in the base class
        // sees the definition's current elements.
        setInitialState(definition.createNumericalPropagatorState(group));

        return super.createSegmentPropagator(group, previousSegment);
    }

    ///#endregion

    ///#region Private Fields
    private NumericalPropagatorAdapterHelper m_helper = new NumericalPropagatorAdapterHelper();
    ///#endregion
}
