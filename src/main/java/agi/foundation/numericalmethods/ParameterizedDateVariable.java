package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedValueDefinition;
import agi.foundation.infrastructure.ParameterizedValueEvaluator1;
import agi.foundation.infrastructure.ValueEvaluator;
import agi.foundation.infrastructure.ValueParameter;
import agi.foundation.segmentpropagation.SegmentConfiguration;
import agi.foundation.segmentpropagation.SegmentDefinition;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An unknown variable whose initial value, once solved, can be evaluated as a <see cref="T:JulianDate" /> relative to time when the system begins solving.
 */

public class ParameterizedDateVariable extends SegmentPropagatorVariable
{
    //#region Constructors

    /**
     * Initializes a new instance of the <see cref="ParameterizedDateVariable" /> class.
     */
    public ParameterizedDateVariable()
    {
        // The default constructor leaves the initial value at the field's default JulianDate and
        // only checks the license.
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a new instance of the <see cref="ParameterizedDateVariable" /> class.
     *
     *
     * @param initialValue Initial guess value of the variable.
     * @param lowerBound Lower bound on the allowed value of the variable.
     * @param upperBound Upper bound on the allowed value of the variable.
     * @param boundaryCondition The segment definition serving as the boundary condition.
     * @param scaling Scaling of the variable in the solver.
     */
    public ParameterizedDateVariable(@Nonnull JulianDate initialValue, double lowerBound, double upperBound,
                                     SegmentDefinition boundaryCondition, SolverVariableScaling scaling)
    {
        // Java requires the base constructor to run first, so the bounds and boundary condition
        // are stored before the license check. If the check throws, the instance is never
        // returned.
        super(lowerBound, upperBound, boundaryCondition, scaling);
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_initialValue = initialValue;
    }

    /**
     * Initializes a new instance of the <see cref="ParameterizedDateVariable" /> class.
     *
     *
     * @param initialValue Initial guess value of the variable.
     * @param lowerBound Lower bound on the allowed value of the variable.
     * @param upperBound Upper bound on the allowed value of the variable.
     * @param boundaryCondition The segment definition serving as the boundary condition.
     */
    public ParameterizedDateVariable(@Nonnull JulianDate initialValue,
                                     double lowerBound,
                                     double upperBound,
                                     SegmentDefinition boundaryCondition) {
        super(lowerBound, upperBound, boundaryCondition);

        ComponentLibrary.getSegmentPropagation().validateLicense();
        this.m_initialValue = initialValue;
    }

    /**
     * Initializes a new instance of the <see cref="ParameterizedDateVariable" /> class
     * as a copy of an existing <see cref="ParameterizedDateVariable" />.
     *
     * @param source The <see cref="ParameterizedDateVariable" /> to copy.
     * @param context Information about the copy operation.
     */
    protected  ParameterizedDateVariable(@Nonnull ParameterizedDateVariable source, @Nonnull CopyContext context)
    {
        super(source, context);
        m_initialValue = source.m_initialValue;
        // The value definition goes through the copy context so a deep copy maps it the same way
        // as every other reference to it in that copy. The initial value is assigned directly.
        m_valueDefinition = context.updateReference(source.m_valueDefinition);
    }

    @Override
    public Object clone(CopyContext context) {
        return new ParameterizedDateVariable(this, context);
    }

    //#endregion

    //#region DefinitionalObject Members

    /**
     * Evaluates to true if this instance and the other instance would produce functionally the same
     * results.
     *
     * @param other The other instance and of the same type.
     * @return True if this instance and the other instance would produce functionally the same
     *         results. False if the instances would produce different results.
     */
    @Override
    protected final boolean checkForSameDefinition(SegmentPropagatorVariable other) {
        // An argument of any other variable type becomes null here, so the comparison returns
        // false.
        ParameterizedDateVariable castedOther = other instanceof ParameterizedDateVariable ? (ParameterizedDateVariable)other : null;
        // Checks run in order: value definition, then initial value, then the overload that tests
        // the exact class. Short-circuiting skips the later checks once one fails.
        return castedOther != null
                && areSameDefinition(m_valueDefinition, castedOther.m_valueDefinition)
                && areSameDefinition(m_initialValue, castedOther.m_initialValue)
                && checkForSameDefinition(castedOther);
    }

    /**
     * Evaluates to true if this instance and the other instance would produce functionally the same
     * results.
     *
     * @param other The other instance and of the same type.
     * @return True if this instance and the other instance would produce functionally the same
     *         results. False if the instances would produce different results.
     */
    protected boolean checkForSameDefinition(@Nullable ParameterizedDateVariable other)
    {
        // The exact-class test means a subclass instance never matches a plain
        // ParameterizedDateVariable, even with equal fields. A subclass overrides this overload to
        // compare its own state.
        return other != null
                && other.getClass() == ParameterizedDateVariable.class;
    }

    /**
     * Computes a hash code based on the instance definition.
     *
     * @return The hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The seed constant keeps the three parameterized variable types apart when their fields
        // hash alike. It is 234291032 here, 234291033 for doubles and 234291034 for durations. Any
        // field compared in checkForSameDefinition should also feed this hash.
        return HashCode.combine(234291032, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_initialValue), getDefinitionHashCode(m_valueDefinition));
    }

    /**
     * Enumerates the dependencies of the object.
     *
     * @param enumerator Dependency enumerator.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Only the value definition is reported as a dependency. The initial value is a plain
        // date.
        enumerator.enumerate(m_valueDefinition);
    }

    /**
     * A value definition whose evaluator has been parameterized, such that an evaluator for the variable value
     * can be created for numerical integration and derivative computation.
     *
     * @return The value definition of the variable.
     */
    @Nonnull
    public final ParameterizedValueDefinition<JulianDate> getValue() {
        return m_valueDefinition;
    }

    /**
     * Gets the initial guess value of the variable.
     */
    @Nonnull
    public final JulianDate getInitialValue() {
        return m_initialValue;
    }

    /**
     * Sets the initial guess value of the variable.
     */
    public final void setInitialValue(@Nonnull JulianDate value) {
        // This throws once the object is frozen, so the initial guess cannot change after the
        // definition is in use.
        throwIfFrozen();
        m_initialValue = value;
    }

    //#endregion

    //#region Methods
    /**
     * Creates an evaluator for this instance.
     *
     *
     * @param group Evaluator group from which to create the evaluator.
     *
     * @return Evaluator for this instance.
     */
    @Override
    public SegmentPropagatorVariableEvaluator getEvaluator(EvaluatorGroup group)
    {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // Properties are validated before the group is asked, so invalid settings throw here and
        // are never turned into an evaluator.
        validateProperties();
        // The group creates or reuses the evaluator keyed on this instance and the method name.
        // The string "createEvaluator" and the parameter type array must match the private method
        // below.
        return group.createEvaluator(new EvaluatorGroup.Callback0<SegmentPropagatorVariableEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class}) {
            public SegmentPropagatorVariableEvaluator invoke(EvaluatorGroup g) {
                return ParameterizedDateVariable.this.createEvaluator(g);
            }
        });
    }

    /**
     * Each instance owns its own parameter, which is what the evaluator later feeds the variable's
     * current date through.
     */
    @Nonnull private ParameterizedValueDefinition<JulianDate> m_valueDefinition = new ParameterizedValueDefinition<JulianDate>(new ValueParameter());

    @Nonnull private JulianDate m_initialValue = new JulianDate();

    @Nonnull
    private SegmentPropagatorVariableEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup)
    {
        // ALLOW_MISSING_PARAMETERS lets parameterization succeed even when the definition's
        // evaluator does not depend on the parameter.
        final ValueEvaluator<JulianDate> simpleEvaluator = getValue().getEvaluator(evaluatorGroup);
        ParameterizedValueEvaluator1<JulianDate, JulianDate> parameterizedEvaluator = evaluatorGroup.parameterize(simpleEvaluator, getValue().getParameter(), ParameterAction.ALLOW_MISSING_PARAMETERS);

        return new Evaluator(evaluatorGroup, this, simpleEvaluator, parameterizedEvaluator);
    }

    //#endregion

    //#region Evaluator

    private static final class Evaluator extends SegmentPropagatorVariableEvaluator
    {
        //#region Constructors

        /**
         * Creates an instance of this type.
         */
        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup,
                         @Nonnull ParameterizedDateVariable variable,
                         @Nonnull ValueEvaluator<JulianDate> simpleEvaluator,
                         @Nonnull ParameterizedValueEvaluator1<JulianDate, JulianDate> parameterizedEvaluator) {
            // The base constructor runs before the null checks, as Java requires.
            super(evaluatorGroup, variable);

            if (parameterizedEvaluator == null) {
                throw new ArgumentNullException("parameterizedEvaluator");
            }

            if (simpleEvaluator == null) {
                throw new ArgumentNullException("simpleEvaluator");
            }

            this.m_initialValue = variable.getInitialValue();
            this.m_simpleEvaluator = simpleEvaluator;
            this.m_evaluator = parameterizedEvaluator;
            // The parameter is seeded right away, so an evaluation before any evaluate or reset
            // call sees the initial guess.
            this.m_evaluator.setValues(this.m_initialValue);
        }

        private Evaluator(@Nonnull Evaluator source, @Nonnull CopyContext context) {
            super(source, context);
            m_initialValue = source.m_initialValue;
            m_evaluator = source.m_evaluator;
            m_simpleEvaluator = source.m_simpleEvaluator;
            // References are remapped to the copy's evaluators before setValues, so the value is
            // written into the copy and not into the source.
            updateEvaluatorReferences(context);
            // The copy is seeded with the source's current evaluated value, not the initial guess.
            // It therefore resumes where the source was.
            m_evaluator.setValues(source.m_simpleEvaluator.evaluate());
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_evaluator = context.updateReference(m_evaluator);
            m_simpleEvaluator = context.updateReference(m_simpleEvaluator);
            // The subclass references are remapped before the base class's references.
            super.updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(CopyContext context) {
            return new Evaluator(this, context);
        }

        //#endregion

        //#region Disposer
        @Override
        protected void dispose(boolean disposing)
        {
            super.dispose(disposing);

            // The flag makes disposal run once. Only explicit disposal (disposing true) closes the
            // parameterized evaluator.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;

                m_evaluator.close();
            }
        }
        //#endregion

        //#region Properties

        /**
         * Gets a value indicating if the evaluator is available for the specified date.
         */
        public boolean isAvailable(@Nonnull JulianDate date)
        {
            // Availability is whatever the parameterized evaluator reports.
            return m_evaluator.isAvailable(date);
        }

        /**
         * Gets a value indicating if the evaluator can be safely used by multiple threads.
         */
        public boolean getIsThreadSafe()
        {
            // Thread safety is whatever the parameterized evaluator reports.
            return m_evaluator.getIsThreadSafe();
        }

        //#endregion

        //#region Methods

        /**
         * Sets the parameter value to the initial value advanced by <paramref name="time" /> seconds.
         *
         *
         * @param time Time in seconds to be evaluated after the segment's boundary condition, where 0.0 is the boundary condition.
         * @param segment The currently active segment.
         */
        @Override
        public void evaluate(double time, SegmentConfiguration segment)
        {
            // The offset is always taken from the stored initial value, so calls do not
            // accumulate. For example, an initial date at 12:00:00 with time 90.0 yields 12:01:30,
            // and a negative time moves earlier.
            m_evaluator.setValues(m_initialValue.addSeconds(time));
        }

        /**
         * Resets the evaluator to evaluate as if at the start of the segment.
         *
         *
         * @param timeAfterBoundaryCondition Time in seconds after the boundary condition where the segment started.
         */
        @Override
        public void reset(double timeAfterBoundaryCondition)
        {
            // The date at the start of the segment, as evaluate gives it.
            m_evaluator.setValues(m_initialValue.addSeconds(timeAfterBoundaryCondition));
        }

        //#endregion

        //#region Data

        @Nonnull private JulianDate m_initialValue = new JulianDate();
        private boolean m_isDisposed;
        private ParameterizedValueEvaluator1<JulianDate, JulianDate> m_evaluator;
        private ValueEvaluator<JulianDate> m_simpleEvaluator;
        //#endregion
    }

    //#endregion
}
