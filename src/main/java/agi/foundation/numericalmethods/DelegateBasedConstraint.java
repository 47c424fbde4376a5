package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.segmentpropagation.SegmentDefinition;
import agi.foundation.segmentpropagation.SegmentListResults;

import javax.annotation.Nonnull;

/**
 * Constraint that uses a delegate for its evaluation
 
 */
public class DelegateBasedConstraint extends SegmentPropagatorConstraint {

    /**
     * Callback that provides access to segment results to perform the constraint calculation
     */
    private DelegateBasedConstraintCallback m_callback;

    /**
     * Segment definition whose results will be used in the constraint calculation.
     */
    private SegmentDefinition m_segment;

    /**
     * Empty constructor.
     */
    public DelegateBasedConstraint() {
        // License validation runs in every constructor, so a missing segment propagation license
        // fails at construction rather than at evaluation.
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Constructs a new DelegateBasedConstraint instance by explicitly
     * specifying all of the properties.
     *
     * @param callback The function to use to evaluate the constraint
     * @param segment The segment to constrain
     * @param lowerBound The lower bound of the constraint
     * @param upperBound The upper bound of the constraint
     * @param scaling An object describing how the constraint result will be scaled before it is passed to the optimization solver
     */
    public DelegateBasedConstraint(DelegateBasedConstraintCallback callback, SegmentDefinition segment, double lowerBound, double upperBound, @Nonnull SolverConstraintScaling scaling) {
        super(lowerBound, upperBound, scaling);
        // The license check comes after super because Java requires the superclass constructor
        // call to be the first statement.
        ComponentLibrary.getSegmentPropagation().validateLicense();

        this.m_segment = segment;
        this.m_callback = callback;
    }

    /**
     * Constructs a new DelegateBasedConstraint instance by explicitly
     * specifying all of the properties.  The scaling will be set with
     * the appropriate default values
     *
     * @param callback The function to use to evaluate the constraint
     * @param segment The segment to constrain
     * @param lowerBound The lower bound of the constraint
     * @param upperBound The upper bound of the constraint
     */
    public DelegateBasedConstraint(DelegateBasedConstraintCallback callback, SegmentDefinition segment, double lowerBound, double upperBound) {
        super(lowerBound, upperBound);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        this.m_segment = segment;
        this.m_callback = callback;
    }

    /**
     * Protected copy constructor.
     *
     * @param constraint The object to be copied.
     * @param context The context of the copy to support deep copying.
     */
    protected DelegateBasedConstraint(@Nonnull DelegateBasedConstraint constraint, @Nonnull CopyContext context) {
        super(constraint, context);

        // The callback and segment go through the copy context so that a deep copy can swap in
        // copied instances, keeping both references consistent with the rest of the copied graph.
        this.m_callback = context.updateReference(constraint.m_callback);
        this.m_segment = context.updateReference(constraint.m_segment);
    }

    /**
     * Returns a new instance of this class whose property values are copied from this instance.
     *
     * @param context The context of the copy to support deep copying.
     *
     * @return The newly created object which is copy of this instance.
     */
    @Override
    public Object clone(CopyContext context) {
        return new DelegateBasedConstraint(this, context);
    }

    /**
     * Two constraints have the same definition only when callback, segment and the exact runtime
     * type all match. A subclass with the same fields is therefore not equal.
     */
    @Override
    protected final boolean checkForSameDefinition(SegmentPropagatorConstraint constraint) {
        DelegateBasedConstraint cast = constraint instanceof DelegateBasedConstraint ?
                (DelegateBasedConstraint) constraint : null;
        return cast != null
                && areSameDefinition(this.m_callback, cast.m_callback)
                && areSameDefinition(this.m_segment, cast.m_segment)
                && this.checkForSameDefinition(cast);
    }

    /**
     * Subclasses override this to compare their own fields. Their override must still check the
     * exact class, or mixed types would compare equal.
     */
    protected boolean checkForSameDefinition(DelegateBasedConstraint constraint) {
        // This leaf class needs to assert that the type of the other object is the same as this ones.
        return constraint != null && constraint.getClass() == DelegateBasedConstraint.class;
    }

    /**
     * The leading constant seeds the hash for this type so that differently typed constraints with
     * equal fields are unlikely to collide. It must stay in step with checkForSameDefinition.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(
                767747520,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(this.m_callback),
                DefinitionalObject.getDefinitionHashCode(this.m_segment));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Both the callback and the segment are reported as dependencies, so changes to either one
        // can be tracked.
        enumerator.enumerateAnyObject(this.m_callback);
        enumerator.enumerateAnyObject(this.m_segment);
    }

    /**
     * Gets the callback that provides access to segment results to perform the constraint calculation
     */
    public final DelegateBasedConstraintCallback getCallback() {
        return this.m_callback;
    }

    /**
     * Sets the callback that provides access to segment results to perform the constraint calculation
     */
    public final void setCallback(DelegateBasedConstraintCallback value) {
        // Frozen definitions reject edits, so the evaluator and the definition hash stay valid
        // after freezing.
        throwIfFrozen();
        this.m_callback = value;
    }

    /**
     * Gets the segment definition whose results will be used in the constraint calculation.
     */
    public final SegmentDefinition getSegment() {
        return this.m_segment;
    }

    /**
     * Sets the segment definition whose results will be used in the constraint calculation.
     */
    public final void setSegment(SegmentDefinition value) {
        throwIfFrozen();
        this.m_segment = value;
    }

    /**
     * Creates an evaluator that can be used to evaluate the constraint.
     *
     * @param group The factory used to create the evaluator.
     *
     * @return The newly created evaluator.
     */
    @Override
    public SegmentPropagatorConstraintEvaluator getEvaluator(EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
    
        // Validation happens before the evaluator is created, so a null segment or callback fails
        // here rather than inside the solver loop.
        validateProperties();
    
        // Creation goes through the group so that repeated requests within one group can share an
        // evaluator.
        return group.createEvaluator(new EvaluatorGroup.Callback0<SegmentPropagatorConstraintEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
            @Override
            public SegmentPropagatorConstraintEvaluator invoke(EvaluatorGroup group) {
                return DelegateBasedConstraint.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private SegmentPropagatorConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        return new DelegateBasedConstraint.Evaluator(group, this);
    }

    /**
     * Checks whether the properties are valid.
     */
    @Override
    protected void validateProperties() {
        super.validateProperties();
    
        PropertyInvalidException.validateNonNull(this.getSegment(), "Segment");
        PropertyInvalidException.validateNonNull(this.getCallback(), "Callback");
    }

    /**
     * Captures the segment and callback when it is constructed. Later setter calls on the
     * constraint do not affect evaluators that already exist.
     */
    private static final class Evaluator extends SegmentPropagatorConstraintEvaluator {

        public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull DelegateBasedConstraint constraint) {
            super(group, constraint);

            this.m_segment = constraint.getSegment();
            this.m_callback = constraint.getCallback();
        }

        private Evaluator(@Nonnull Evaluator evaluator, @Nonnull CopyContext context) {
            super(evaluator, context);

            this.m_callback = evaluator.m_callback;
            this.m_segment = evaluator.m_segment;

            // The references are re-mapped through the copy context after the fields are assigned.
            this.updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new DelegateBasedConstraint.Evaluator(this, context);
        }

        private DelegateBasedConstraintCallback m_callback;
        private SegmentDefinition m_segment;

        @Override
        public boolean getIsThreadSafe() {
            // Reported as not thread safe because the user callback may keep state.
            return false;
        }

        @Override
        public double evaluate(SegmentListResults results) {
            // Whatever getResultsOfSegment returns for the segment, including null, is passed
            // straight to the callback, which must cope with it.
            return this.m_callback.invoke(results.getResultsOfSegment(this.m_segment));
        }
    }

}
