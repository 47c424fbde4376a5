package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.segmentpropagation.SegmentConfiguration;
import agi.foundation.segmentpropagation.SegmentDefinition;

import javax.annotation.Nonnull;

/**
 * Segment propagator variable that provides the value via delegate.
 * 
 
 * @param <T> The type of segment configuration the setter works on.
 */
public class DelegateBasedVariable<T extends SegmentConfiguration> extends SegmentPropagatorVariable {

    /**
     * Callback that sets the value on the segment configuration
     */
    private SetVariableCallback<T> m_setter;

    /**
     * Empty constructor.
     */
    public DelegateBasedVariable() {
        // License validation runs in every constructor, so a missing license fails at
        // construction.
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Constructs a new DelegateBasedVariable instance by explicitly
     * specifying all of the properties.
     *
     * @param lowerBound The lower bound of a new variable
     * @param upperBound The upper bound of a new variable
     * @param definition The segment definition that the variable is associated with
     * @param setter The setter that provides a value to a variable
     * @param scaling An object describing how the variable value will be scaled before it is passed to the optimization solver
     */
    public DelegateBasedVariable(double lowerBound, double upperBound, SegmentDefinition definition, SetVariableCallback<T> setter, SolverVariableScaling scaling) {
        super(lowerBound, upperBound, definition, scaling);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        this.m_setter = setter;
    }

    /**
     * Constructs a new DelegateBasedVariable instance by explicitly
     * specifying all of the properties.  The scaling will be set with
     * the appropriate default values
     *
     * @param lowerBound The lower bound of a new variable
     * @param upperBound The upper bound of a new variable
     * @param definition The segment definition that the variable is associated with
     * @param setter The setter that provides a value to a variable
     */
    public DelegateBasedVariable(double lowerBound, double upperBound, SegmentDefinition definition, SetVariableCallback<T> setter) {
        super(lowerBound, upperBound, definition);
        ComponentLibrary.getSegmentPropagation().validateLicense();

        this.m_setter = setter;
    }

    /**
     * Protected copy constructor.
     *
     * @param variable The object to be copied.
     * @param context The context of the copy to support deep copying.
     */
    protected DelegateBasedVariable(@Nonnull DelegateBasedVariable<T> variable, @Nonnull CopyContext context) {
        super(variable, context);

        // The setter goes through the copy context so that a deep copy can substitute a copied
        // callback.
        this.m_setter = context.updateReference(variable.m_setter);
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
        return new DelegateBasedVariable<T>(this, context);
    }

    /**
     * Two variables have the same definition only when the setter, the base fields and the exact
     * runtime type all match.
     */
    @Override
    protected final boolean checkForSameDefinition(SegmentPropagatorVariable variable) {
        DelegateBasedVariable<T> cast = variable instanceof DelegateBasedVariable ?
                (DelegateBasedVariable<T>) variable : null;
        return cast != null
                && areSameDefinition(this.m_setter, cast.m_setter)
                && this.checkForSameDefinition(cast);
    }

    /**
     * Subclasses that override this must keep the exact-class check, or variables of different
     * types would compare equal.
     */
    protected boolean checkForSameDefinition(DelegateBasedVariable<T> variable) {
        // This leaf class needs to assert that the type of the other object is the same as this ones.
        return variable != null && variable.getClass() == DelegateBasedVariable.class;
    }

    /**
     * The type-specific seed keeps hashes distinct from other variable types. It must stay in step
     * with checkForSameDefinition.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(
                9799523,
                super.computeCurrentDefinitionHashCode(),
                getDefinitionHashCode(this.m_setter));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateAnyObject(this.m_setter);
    }

    /**
     * Creates an evaluator that can be used to set the variable value in its
     * segment configuration.
     *
     * @param group The factory used to create the evaluator.
     *
     * @return The newly created evaluator.
     */
    @Override
    public SegmentPropagatorVariableEvaluator getEvaluator(EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
    
        // Validation happens before evaluator creation, so a null setter fails here.
        this.validateProperties();
    
        // Creation goes through the group so that evaluators can be shared within a group.
        return group.createEvaluator(new EvaluatorGroup.Callback0<SegmentPropagatorVariableEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
            @Override
            public SegmentPropagatorVariableEvaluator invoke(EvaluatorGroup group) {
                return DelegateBasedVariable.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private SegmentPropagatorVariableEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        return new DelegateBasedVariable.DelegateVariable<T>(group, this);
    }

    /**
     * Checks whether the properties are valid.
     */
    @Override
    protected void validateProperties() {
        super.validateProperties();
    
        PropertyInvalidException.validateNonNull(this.getSetter(), "Setter");
    }

    /**
     * Get the value of the setter property
     * @return the callback that sets the variable value
     */
    public final SetVariableCallback<T> getSetter() {
        return m_setter;
    }

    /**
     * Set the value of the setter property using a callback method
     * @param setter the callback that sets the variable value
     */
    public final void setSetter(SetVariableCallback<T> setter) {
        // Frozen definitions reject edits.
        throwIfFrozen();
        m_setter = setter;
    }

    /**
     * Captures the setter when it is constructed. Later setSetter calls do not reach existing
     * evaluators.
     */
    private static final class DelegateVariable<T extends SegmentConfiguration> extends SegmentPropagatorVariableEvaluator {

        public DelegateVariable(@Nonnull EvaluatorGroup group, @Nonnull DelegateBasedVariable<T> variable) {
            super(group, variable);

            this.m_setter = variable.getSetter();
        }

        private DelegateVariable(@Nonnull DelegateBasedVariable.DelegateVariable<T> evaluator, @Nonnull CopyContext context) {
            super(evaluator, context);

            this.m_setter = evaluator.m_setter;

            this.updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new DelegateBasedVariable.DelegateVariable<T>(this, context);
        }

        private SetVariableCallback<T> m_setter;

        @Override
        public boolean getIsThreadSafe() {
            // Reported as not thread safe because the setter mutates the configuration it is
            // given.
            return false;
        }

        /**
         * The raw cast skips the type check on T. A configuration of the wrong type fails inside
         * the callback with a ClassCastException.
         */
        @Override
        public void evaluate(double input, SegmentConfiguration configuration) {
            ((SetVariableCallback) this.m_setter).invoke(input, configuration);
        }
    }

}
