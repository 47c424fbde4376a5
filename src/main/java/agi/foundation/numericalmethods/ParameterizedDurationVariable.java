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
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * An unknown variable whose initial value, once solved, can be evaluated as a <see cref="T:Duration"/> relative to the time when the system begins solving.
 */
public class ParameterizedDurationVariable extends SegmentPropagatorVariable
{
    //#region Constructors

    /**
     * Initializes a new instance of the <see cref="ParameterizedDurationVariable" /> class.
     */
    public ParameterizedDurationVariable() {
        // The default constructor leaves the initial value at the field's default Duration and
        // only checks the license.
        ComponentLibrary.getSegmentPropagation().validateLicense();
    }

    /**
     * Initializes a new instance of the <see cref="ParameterizedDurationVariable" /> class.
     *
     * @param initialValue Initial guess value of the variable.
     * @param lowerBound Lower bound on the allowed value of the variable.
     * @param upperBound Upper bound on the allowed value of the variable.
     * @param boundaryCondition The segment definition serving as the boundary condition.
     * @param scaling Scaling of the variable in the solver.
     */
    public ParameterizedDurationVariable(@Nonnull Duration initialValue,
                                         double lowerBound,
                                         double upperBound,
                                         SegmentDefinition boundaryCondition,
                                         SolverVariableScaling scaling) {
        // Java requires the base constructor to run first, so the bounds and boundary condition
        // are stored before the license check. If the check throws, the instance is never
        // returned.
        super(lowerBound, upperBound, boundaryCondition, scaling);
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_initialValue = initialValue;
    }

    /**
     * Initializes a new instance of the <see cref="ParameterizedDurationVariable" /> class.
     *
     * @param initialValue Initial guess value of the variable.
     * @param lowerBound Lower bound on the allowed value of the variable.
     * @param upperBound Upper bound on the allowed value of the variable.
     * @param boundaryCondition The segment definition serving as the boundary condition.
     */
    public ParameterizedDurationVariable(@Nonnull Duration initialValue,
                                         double lowerBound,
                                         double upperBound,
                                         SegmentDefinition boundaryCondition) {
        super(lowerBound, upperBound, boundaryCondition);
        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_initialValue = initialValue;
    }

    /**
     * Initializes a new instance of the <see cref="ParameterizedDurationVariable" /> class
     * as a copy of an existing <see cref="ParameterizedDurationVariable" />.
     *
     * @param source The <see cref="ParameterizedDurationVariable" /> to copy.
     * @param context Information about the copy operation.
     */
    protected ParameterizedDurationVariable(@Nonnull ParameterizedDurationVariable source, @Nonnull CopyContext context)
    {
        super(source, context);
        m_initialValue = source.m_initialValue;
        // The value definition goes through the copy context so a deep copy maps it the same way
        // as every other reference to it in that copy. The initial value is assigned directly.
        m_valueDefinition = context.updateReference(source.m_valueDefinition);
    }

    @Override
    public Object clone(CopyContext context) {
        return new ParameterizedDurationVariable(this, context);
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
        ParameterizedDurationVariable castedOther = other instanceof ParameterizedDurationVariable ? (ParameterizedDurationVariable)other : null;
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
    protected boolean checkForSameDefinition(ParameterizedDurationVariable other) {
        // The exact-class test means a subclass instance never matches a plain
        // ParameterizedDurationVariable, even with equal fields. A subclass overrides this
        // overload to compare its own state.
        return other != null
                && other.getClass()  == ParameterizedDurationVariable.class;
    }

    /**
     * Computes a hash code based on the instance definition.
     *
     * @return The hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The seed 234291034 differs from the date and double variants so like fields in different
        // types hash apart. Any field compared in checkForSameDefinition should also feed this
        // hash.
        return HashCode.combine(234291034, super.computeCurrentDefinitionHashCode(),  getDefinitionHashCode(m_initialValue), getDefinitionHashCode(m_valueDefinition));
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
        // duration.
        enumerator.enumerate(m_valueDefinition);
    }

    /**
     * A value definition whose evaluator has been parameterized, such that an evaluator for the variable value
     * can be created for numerical integration and derivative computation.
     *
     * @return The value definition of the variable.
     */
    @Nonnull
    public final ParameterizedValueDefinition<Duration> getValue() {
        return m_valueDefinition;
    }

    /**
     * Gets the initial guess value of the variable.
     */
    @Nonnull
    public final Duration getInitialValue()
    {
        return m_initialValue;
    }

    /**
     * Sets the initial guess value of the variable.
     */
    public final void setInitialValue(@Nonnull Duration value) {
        // This throws once the object is frozen, so the initial guess cannot change after the
        // definition is in use.
        throwIfFrozen();
        this.m_initialValue = value;
    }

    //#endregion

    //#region Methods

    /**
     * Creates an evaluator for this instance.
     *
     * @param group For use as needed when creating the evaluator.
     *
     * @return Evaluator for this instance.
     */
    @Override
    public SegmentPropagatorVariableEvaluator getEvaluator(EvaluatorGroup group) {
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
                return ParameterizedDurationVariable.this.createEvaluator(g);
            }
        });
    }

    @Nonnull 
    private ParameterizedValueDefinition<Duration> m_valueDefinition = new ParameterizedValueDefinition<Duration>(new ValueParameter());

    @Nonnull 
    private Duration m_initialValue = new Duration();

    @Nonnull
    private SegmentPropagatorVariableEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup)
    {
        ValueEvaluator<Duration> simpleEvaluator = getValue().getEvaluator(evaluatorGroup);
        // ALLOW_MISSING_PARAMETERS lets parameterization succeed even when the definition's
        // evaluator does not depend on the parameter.
        ParameterizedValueEvaluator1<Duration, Duration> parameterizedEvaluator = evaluatorGroup.parameterize(simpleEvaluator, getValue().getParameter(), ParameterAction.ALLOW_MISSING_PARAMETERS);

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
                         @Nonnull ParameterizedDurationVariable variable,
                         @Nonnull ValueEvaluator<Duration> simpleEvaluator,
                         @Nonnull ParameterizedValueEvaluator1<Duration, Duration> parameterizedEvaluator) {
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
            m_evaluator.setValues(m_initialValue);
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
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_evaluator.isAvailable(date);
        }

        /**
         * Gets a value indicating if the evaluator can be safely used by multiple threads.
         */
        public boolean getIsThreadSafe() {
            return m_evaluator.getIsThreadSafe();
        }

        //#endregion

        //#region Methods

        /**
         * Sets the parameter value to the initial value lengthened by <paramref name="time" /> seconds.
         *
         * @param time Time in seconds to be evaluated after the segment's boundary condition, where 0.0 is the boundary condition.
         * @param segment The currently active segment.
         */
        @Override
        public void evaluate(double time, SegmentConfiguration segment)
        {
            // The offset is always taken from the stored initial duration, so calls do not
            // accumulate. For example, an initial 60 seconds with time 30.0 yields 90 seconds, and
            // a negative time shortens it.
            m_evaluator.setValues(m_initialValue.addSeconds(time));
        }

        /**
         * Resets the evaluator to evaluate as if at the start of the segment.
         *
         * @param timeAfterBoundaryCondition Time in seconds after the boundary condition where the segment started.
         */
        @Override
        public void reset(double timeAfterBoundaryCondition)
        {
            // The duration at the start of the segment, as evaluate gives it.
            m_evaluator.setValues(m_initialValue.addSeconds(timeAfterBoundaryCondition));
        }

        //#endregion

        //#region Data

        @Nonnull
        private Duration m_initialValue = new Duration();
        private ValueEvaluator<Duration> m_simpleEvaluator;
        private boolean m_isDisposed;
        private ParameterizedValueEvaluator1<Duration, Duration> m_evaluator;

        //#endregion
    }

    //#endregion
}
