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
import agi.foundation.propagators.StoppableNumericalPropagator;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A segment for a numerical propagator that can determine derived properties.
 */
public class NumericalPropagatorSegment extends PropagateSegment {
    ///#region Create and Dispose
    /**
     * Initializes a new instance of the {@link NumericalPropagatorSegment} class.
     *
     */
    public NumericalPropagatorSegment() {
        super(new StoppableNumericalPropagator());
    }

    /**
     * Initializes a new instance of the {@link NumericalPropagatorSegment} class from another instance.
     *
     * @param copyFrom The existing instance to copy data from.
     * @param context The context.
     */
    protected NumericalPropagatorSegment(@Nonnull NumericalPropagatorSegment copyFrom, @Nonnull CopyContext context) {
        // ----- Definitional object state -----
        super(copyFrom, context);

        // The helper is mapped through the context so copies keep its sharing.
        m_helper = context.updateReference(copyFrom.m_helper);
    }

    /**
     * Clones this object using the specified context.
     *
     * @param context The copy context.
     *
     * @return This object cloned.
     */
    @Override
    public Object clone(CopyContext context) {
        return new NumericalPropagatorSegment(this, context);
    }

    ///#endregion

    ///#region Methods - DefinitionalObject
    @Override
    protected boolean checkForSameDefinition(PropagateSegment other) {
        NumericalPropagatorSegment otherSegment = other instanceof NumericalPropagatorSegment
                ? (NumericalPropagatorSegment) other : null;
        return otherSegment != null &&
               areSameDefinition(m_helper, otherSegment.m_helper) &&
               checkForSameDefinition(otherSegment);
    }

    /**
     * Gets a value indicating whether this propagate segment has the same definition as the specified other definition.
     *
     * @param other The other propagate segment definition to test against.
     *
     * @return True if this definition matches the other definition; otherwise, false.
     */
    protected boolean checkForSameDefinition(NumericalPropagatorSegment other) {
        return other != null &&
               (other.getClass() == NumericalPropagatorSegment.class);
    }


    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Here the helper hash comes before the base hash, unlike in the initial state segment;
        // changing the order changes every hash.
        return HashCode.combine(30898141,
                DefinitionalObject.getDefinitionHashCode(m_helper),
                super.computeCurrentDefinitionHashCode());
    }

    /**
     * Enumerates all the dependencies of this object.
     *
     * @param dependencyEnumerator The dependency enumerator to use when enumerating dependencies. This will never be null.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator) {
        // The helper is reported before the base dependencies.
        dependencyEnumerator.enumerate(m_helper);
        super.enumerateDependencies(dependencyEnumerator);
    }
    ///#endregion

    ///#region Protected methods
    @Override
    protected void freezeAggregatedObjects() {
        super.freezeAggregatedObjects();

        // Freezes the definition held by the stoppable propagator, once one is set; the helper
        // holds the same definition when it was set through this segment.
        if (getPropagatorDefinition() != null) {
            getPropagatorDefinition().freeze();
        }
    }

    @Override
    public StateElementAdapterDefinition getElementAdapter(String propagationElementName) {
        if (m_helper.getElements().contains(propagationElementName)) {
            return m_helper.getAdapter(propagationElementName);
        }
        else {
            // Elements unknown to the helper are looked up through the base segment.
            return super.getElementAdapter(propagationElementName);
        }
    }

    ///#endregion

    ///#region StateElementAdapterCollection
    @Override
    public boolean setElementAndAdapter(StateElementAdapterDefinition adapter) {
        return false;
    }

    @Override
    public List<String> getElements() {
        return m_helper.getElements();
    }

    ///#endregion

    ///#region Methods
    /**
     * Gets or sets the {@link NumericalPropagatorDefinition}, which must be set and must contain one or more adapters.
     *
     */
    public final NumericalPropagatorDefinition getPropagatorDefinition() {
        return ((StoppableNumericalPropagator)getStoppablePropagator()).getPropagatorDefinition();
    }

    public final void setPropagatorDefinition(NumericalPropagatorDefinition value) {
        throwIfFrozen();
        ((StoppableNumericalPropagator)getStoppablePropagator()).setPropagatorDefinition(value);

        m_helper.setPropagatorDefinition(value);
    }

    ///#endregion

    public Object getDefinedIn(String propagationElementName) {
        return m_helper.getDefinedIn(propagationElementName);
    }

    ///#region Protected methods
    @Override
     protected SegmentPropagator createSegmentPropagator(EvaluatorGroup group, SegmentDefinition previousSegment) {

        // Without stopping conditions the propagation would have no end point, so this is rejected
        // before any propagator is built.
        if (getStoppablePropagator().getStoppingConditions().size() == 0) {
            throw new PropertyInvalidException("StoppingConditions", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        if (((StoppableNumericalPropagator)getStoppablePropagator()).getPropagatorDefinition() == null) {
            throw new PropertyInvalidException("PropagatorDefinition", PropertyInvalidException.PropertyCannotBeNull);
        }

        return super.createSegmentPropagator(group, previousSegment);
    }
    ///#endregion

    ///#region Private Fields
    private NumericalPropagatorAdapterHelper m_helper = new NumericalPropagatorAdapterHelper();
    ///#endregion
}
