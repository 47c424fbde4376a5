package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.compatibility.IDisposable;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.segmentpropagation.SegmentListPropagator;
import agi.foundation.segmentpropagation.TargetedSegmentListConfiguration;
import agi.foundation.segmentpropagation.TargetedSegmentListOperator;
import agi.foundation.segmentpropagation.TargetedSegmentListOperatorBehavior;
import agi.foundation.segmentpropagation.TargetedSegmentListOperatorEvaluator;
import agi.foundation.segmentpropagation.TargetedSegmentListOperatorResults;
import agi.foundation.segmentpropagation.TargetedSegmentListResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/** 
 An operator that adjusts the &quot;targeted&quot; parameters of a segment list in
 order to achieve a set of targets. The variables and constraints are handed to a
 MultivariableFunctionSolver which iterates on a TargetedSegmentListFunction.
 */
public class TargetedSegmentListDifferentialCorrector
    extends TargetedSegmentListOperator implements IDisposable
{
    public TargetedSegmentListDifferentialCorrector()
    {
        ComponentLibrary.getSegmentPropagation().validateLicense();
        // Defaults for a new corrector: 50 iterations, a Newton-Raphson solver, forward
        // differencing, and only final operator results stored.
        m_maxIterations = 50;
        m_variables = new ArrayList<SegmentPropagatorVariable>();
        m_constraints = new ArrayList<SegmentPropagatorConstraint>();
        m_solver = new NewtonRaphsonMultivariableFunctionSolver();
        m_differenceMethod = FiniteDifferenceMethod.FORWARD;
        m_onlyReportFinalResultsFromOperators = true;
    }

    /** 
    * Protected constructor to be used by all copy constructors of derived implementations.
    *
    * @param differentialCorrector   The differential corrector to copy.
    * @param context                The helper class for coordinating the copy. Cloning one DefinitionalObject often involves cloning others in a coordinated manner. Each item involved in the cloning operation shares the same CopyContext.
    */
    protected TargetedSegmentListDifferentialCorrector(@Nonnull TargetedSegmentListDifferentialCorrector differentialCorrector, @Nonnull CopyContext context)
    {
        super(differentialCorrector, context);
        m_maxIterations = differentialCorrector.m_maxIterations;
        // The lists are copied so edits to the copy's collections never reach the source; the
        // items are then remapped through the shared context.
        m_variables = new ArrayList<SegmentPropagatorVariable>(differentialCorrector.m_variables);
        EvaluatorHelper.updateCollectionReferences(m_variables, context);
        m_constraints = new ArrayList<SegmentPropagatorConstraint>(differentialCorrector.m_constraints);
        EvaluatorHelper.updateCollectionReferences(m_constraints, context);
        m_onlyReportFinalResultsFromOperators = differentialCorrector.m_onlyReportFinalResultsFromOperators;
        // The solver goes through the copy context, so objects cloned together share one remapped
        // solver instead of each making its own.
        m_solver = context.updateReference(differentialCorrector.m_solver);
        m_differenceMethod = differentialCorrector.m_differenceMethod;
        // Subscribers of both events on the source also receive events from the copy.
        addPerturbedFunctionEvaluationEvent(differentialCorrector.PerturbedFunctionEvaluationEvent.get());
        addNormalFunctionEvaluationEvent(differentialCorrector.NormalFunctionEvaluationEvent.get());
    }

    /** 
    * Creates a deep copy of this DefinitionalObject.
    * 
    * @param context               The helper class for coordinating the copy. Cloning one DefinitionalObject often involves cloning others in a coordinated manner. Each item involved in the cloning operation shares the same CopyContext.
    * @return A deep copy of this DefinitionalObject.
    */
    @Override
    public Object clone(CopyContext context)
    {
        return new TargetedSegmentListDifferentialCorrector(this, context);
    }

    /** 
    Performs application-defined tasks associated with freeing, releasing, or
    resetting unmanaged resources.
    */
    public final void dispose()
    {
        // Routes through the overridable form so derived classes can release their own resources.
        dispose(true);
    }

    /** 
     * Performs application-defined tasks associated with freeing, releasing, or
     * resetting unmanaged resources.
     * 
     * @param disposing  true if the method was called directly or indirectly by
     * a user's code in which case managed resources should be disposed; false if the method
     * was called by the runtime from inside the finalizer and only unmanaged
     * resources should be disposed.
     */
    protected void dispose(boolean disposing)
    {
        if (disposing)
        {
            // Only the solver is released, and only on an explicit dispose.
            m_solver.close();
        }
    }

    /** 
    Determines whether the specified DefinitionalObject is equal to this instance
    based on whether the specified DefinitionalObject is the same definition.
     * 
    @param other The DefinitionalObject to compare to this instance.
    @return true if the specified DefinitionalObject is equal to this instance;
    otherwise, false.
    */
    @Override
    protected final boolean checkForSameDefinition(TargetedSegmentListOperator other)
    {
        // A non-corrector operator yields null here, so the comparison below returns false.
        TargetedSegmentListDifferentialCorrector otherDifferentialCorrector = other instanceof TargetedSegmentListDifferentialCorrector ? (TargetedSegmentListDifferentialCorrector)other : null;

        // Every stored setting takes part, and the final call passes through the overload that
        // derived types override, so their own fields count too.
        return ((otherDifferentialCorrector != null) && DefinitionalObject.collectionItemsAreSameDefinition(m_variables, otherDifferentialCorrector.m_variables) && DefinitionalObject.collectionItemsAreSameDefinition(m_constraints, otherDifferentialCorrector.m_constraints) &&
            DefinitionalObject.areSameDefinition(m_maxIterations, otherDifferentialCorrector.m_maxIterations) && DefinitionalObject.areSameDefinition(m_onlyReportFinalResultsFromOperators, otherDifferentialCorrector.m_onlyReportFinalResultsFromOperators) &&
            DefinitionalObject.areSameDefinition(m_solver, otherDifferentialCorrector.m_solver) && DefinitionalObject.areSameDefinition(m_differenceMethod, otherDifferentialCorrector.m_differenceMethod) && checkForSameDefinition(otherDifferentialCorrector));
    }

    /** 
     An additional virtual definitional comparison operator so that derived
     classes can either do their comparisons here or define their comparisons on derived
     classes.
    
     This is used to allow the runtime types of an instance of the most derived type to be used
     to help choose the methods called.
     * 
     * @param other The DefinitionalObject to compare to this instance.
     * @return true if the specified DefinitionalObject is equal to this instance;
     * otherwise, false.
     */
    protected boolean checkForSameDefinition(TargetedSegmentListDifferentialCorrector other)
    {
        // The exact runtime class must match, so a derived corrector never equals a base one
        // unless it overrides this check.
        return ((other != null) && (other.getClass() == TargetedSegmentListDifferentialCorrector.class));
    }

    /** 
    Computes the hash code of the current state of this definition.
     * 
    @return An integer hash code.
    */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Must cover the same fields as checkForSameDefinition so equal definitions always hash
        // alike.
        return HashCode.combine(331247904, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getCollectionHashCode(m_variables), DefinitionalObject.getCollectionHashCode(m_constraints), DefinitionalObject.getDefinitionHashCode(m_maxIterations),
            DefinitionalObject.getDefinitionHashCode(m_differenceMethod), DefinitionalObject.getDefinitionHashCode(m_onlyReportFinalResultsFromOperators), DefinitionalObject.getDefinitionHashCode(m_solver));
    }

    /** 
    The method called when an object of type DefinitionalObject should enumerate its dependencies.
    Dependencies are the types of objects that must necessarily be available to successfully
    perform the analysis.  Each type, typically represented by an interface type, is
    enumerated by this method.  This context is meant to represent the construction of an
    object, and therefore it is expected that when this analysis is finished, a consumer of
    the definition should know what input components must exist for the object to be able
    to function.
     * 
    @param dependencyEnumerator An object that is used to carry and handle the enumeration of
    each dependency.  When the implementor of this method encounters a collection or
    immediate dependency, the implementor should make an appropriate call on the DependencyEnumerator.
    */
    @Override
    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
    {
        super.enumerateDependencies(dependencyEnumerator);
        // Variables and constraints are the only dependencies added beyond the base class; the
        // solver is not enumerated.
        dependencyEnumerator.enumerateCollection(this.m_variables);
        dependencyEnumerator.enumerateCollection(this.m_constraints);
    }

    /** 
    Called as part of freezing a definitional object.  Derived classes should implement
    this method if they have aggregated objects that should be frozen
    */
    @Override
    protected void freezeAggregatedObjects()
    {
        super.freezeAggregatedObjects();

        // The lists remain mutable after freezing, but each item in them is frozen here.
        for (SegmentPropagatorVariable targetVar : m_variables)
        {
            targetVar.freeze();
        }

        for (SegmentPropagatorConstraint constraint : m_constraints)
        {
            constraint.freeze();
        }
    }

    /** 
    The function solver used with this differential corrector.  The function passed to
    this solver is an object of type TargetedSegmentListFunction
    */
    public final MultivariableFunctionSolver getSolver()
    {
        return m_solver;
    }

    public final void setSolver(MultivariableFunctionSolver value)
    {
        throwIfFrozen();
        m_solver = value;
    }

    /** 
    The variables in the differential corrector solution.
    */
    public final List<SegmentPropagatorVariable> getVariables()
    {
        // The live list is returned, so callers add and remove variables directly through it.
        return m_variables;
    }

    /** 
    A list of constraints that must be met.
    */
    public final List<SegmentPropagatorConstraint> getConstraints()
    {
        // The live list is returned, so callers edit constraints directly through it.
        return m_constraints;
    }

    /** 
    True if only the final result will be stored and false if intermediate results
    will be saved as well
    */
    public final boolean getOnlyStoreFinalResults()
    {
        return m_onlyReportFinalResultsFromOperators;
    }

    public final void setOnlyStoreFinalResults(boolean value)
    {
        throwIfFrozen();
        m_onlyReportFinalResultsFromOperators = value;
    }

    /** 
    The maximum number of iterations before stopping if convergence cannot be found
    */
    public final int getMaximumIterations()
    {
        return m_maxIterations;
    }

    public final void setMaximumIterations(int value)
    {
        throwIfFrozen();
        // No range check here; a value of zero or less is rejected only when the evaluator is
        // built.
        m_maxIterations = value;
    }

    /** 
    Method used to perturb the system to compute the numerical derivatives
    */
    @Nonnull
    public final FiniteDifferenceMethod getDifferenceMethod()
    {
        return m_differenceMethod;
    }

    public final void setDifferenceMethod(@Nonnull FiniteDifferenceMethod value)
    {
        throwIfFrozen();
        m_differenceMethod = value;
    }

    /** 
    Returns a string that represents the current object.
     * 
    @return A string that represents the current object.
    */
    @Override
    public String toString()
    {
        return getName();
    }

    /** 
     Builds the operator evaluator object.
    
     Implement this method to build and return an object deriving from TargetedSegmentListOperatorEvaluator that corresponds
     to the type of the TargetedSegmentListOperator being implemented.
    
     The returned TargetedSegmentListOperatorEvaluator object will be used to perform the actual operation of the operator.
     * 
     * @param group The evaluator group to be created in.
     * @return The newly created evaluator.
     */
    @Override
    public TargetedSegmentListOperatorEvaluator getOperatorEvaluator(EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // Validation runs at evaluator-build time rather than in the setters, so an invalid setup
        // fails here.
        PropertyInvalidException.validateGreaterThanZero(this.getMaximumIterations(), "MaximumIterations");

        if (m_variables.size() == 0)
        {
            throw new PropertyInvalidException("Variables", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        if (m_constraints.size() == 0)
        {
            throw new PropertyInvalidException("Constraints", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        // Sanity check against adding the same item twice to the variables collection
        for (int i = 0; i < this.getVariables().size(); i++)
        {
            for (int j = i + 1; j < this.getVariables().size(); j++)
            {
                // This is an O(n squared) pairwise check by definition rather than by reference,
                // so two equal but separate variable objects are also rejected.
                if (this.getVariables().get(i).isSameDefinition(this.getVariables().get(j)))
                {
                    throw new PropertyInvalidException("Variables", Localization.getAllVariablesMustBeUnique());
                }
            }
        }

        // Sanity check against adding the same item twice to the constraints collection
        for (int i = 0; i < this.getConstraints().size(); i++)
        {
            for (int j = i + 1; j < this.getConstraints().size(); j++)
            {
                // Same pairwise definitional check as for variables: duplicate constraints would
                // appear twice in the solver.
                if (this.getConstraints().get(i).isSameDefinition(this.getConstraints().get(j)))
                {
                    throw new PropertyInvalidException("Constraints", Localization.getAllConstraintsMustBeUnique());
                }
            }
        }

        // The evaluator takes a snapshot of the settings and handlers at this moment; later
        // changes to this corrector do not reach it.
        return new Operator(group, this);
    }

    /** 
    Event fired once perturbed function evaluation finishes
    */
    private final AtomicReference<EventHandler<SolverFunctionEvaluatedEventArgs>> PerturbedFunctionEvaluationEvent = new AtomicReference<EventHandler<SolverFunctionEvaluatedEventArgs>>();

    public final void addPerturbedFunctionEvaluationEvent(EventHandler<SolverFunctionEvaluatedEventArgs> value)
    {
        EventHandler<SolverFunctionEvaluatedEventArgs> oldHandler;
        EventHandler<SolverFunctionEvaluatedEventArgs> newHandler;
        do
        {
            // Lock-free update: retry until no other thread has replaced the handler chain between
            // reading it and writing it.
            oldHandler = PerturbedFunctionEvaluationEvent.get();
            newHandler = EventHandler.combine(oldHandler, value);
        } while (!PerturbedFunctionEvaluationEvent.compareAndSet(oldHandler, newHandler));
    }

    public final void removePerturbedFunctionEvaluationEvent(EventHandler<SolverFunctionEvaluatedEventArgs> value)
    {
        EventHandler<SolverFunctionEvaluatedEventArgs> oldHandler;
        EventHandler<SolverFunctionEvaluatedEventArgs> newHandler;
        do
        {
            // Same compare-and-set retry as for adding, so concurrent add and remove calls never
            // lose an update.
            oldHandler = PerturbedFunctionEvaluationEvent.get();
            newHandler = EventHandler.remove(oldHandler, value);
        } while (!PerturbedFunctionEvaluationEvent.compareAndSet(oldHandler, newHandler));
    }

    /** 
    Event fired once a normal (unperturbed) function evaluation finishes.
    */
    private final AtomicReference<EventHandler<SolverFunctionEvaluatedEventArgs>> NormalFunctionEvaluationEvent = new AtomicReference<EventHandler<SolverFunctionEvaluatedEventArgs>>();

    public final void addNormalFunctionEvaluationEvent(EventHandler<SolverFunctionEvaluatedEventArgs> value)
    {
        EventHandler<SolverFunctionEvaluatedEventArgs> oldHandler;
        EventHandler<SolverFunctionEvaluatedEventArgs> newHandler;
        do
        {
            // Same compare-and-set retry loop as for the perturbed event.
            oldHandler = NormalFunctionEvaluationEvent.get();
            newHandler = EventHandler.combine(oldHandler, value);
        } while (!NormalFunctionEvaluationEvent.compareAndSet(oldHandler, newHandler));
    }

    public final void removeNormalFunctionEvaluationEvent(EventHandler<SolverFunctionEvaluatedEventArgs> value)
    {
        EventHandler<SolverFunctionEvaluatedEventArgs> oldHandler;
        EventHandler<SolverFunctionEvaluatedEventArgs> newHandler;
        do
        {
            // Same compare-and-set retry loop as for the perturbed event.
            oldHandler = NormalFunctionEvaluationEvent.get();
            newHandler = EventHandler.remove(oldHandler, value);
        } while (!NormalFunctionEvaluationEvent.compareAndSet(oldHandler, newHandler));
    }

    private List<SegmentPropagatorVariable> m_variables;
    private List<SegmentPropagatorConstraint> m_constraints;

    @Nonnull
    private MultivariableFunctionSolver m_solver;
    private int m_maxIterations;
    private boolean m_onlyReportFinalResultsFromOperators;

    /**
     * The field initializer is overridden by the constructors, which set forward differencing or
     * copy the value.
     */
    @Nonnull
    private FiniteDifferenceMethod m_differenceMethod = FiniteDifferenceMethod.getDefault();


    /**
     * Evaluator that runs the solver over the segment list. It holds one mutable solver, so it
     * reports itself as not thread-safe.
     */
    private static final class Operator extends TargetedSegmentListOperatorEvaluator
    {
        public Operator(@Nonnull EvaluatorGroup group, @Nonnull TargetedSegmentListDifferentialCorrector target)
        {
            super(group, target);

            ArrayList<SegmentPropagatorConstraintEvaluator> constraintEvaluators = new ArrayList<SegmentPropagatorConstraintEvaluator>();
            ArrayList<SegmentPropagatorVariableEvaluator> variableEvaluators = new ArrayList<SegmentPropagatorVariableEvaluator>();
            // A private clone, so resetting the solver and refilling its lists never touches the
            // definition's solver.
            m_solver = (MultivariableFunctionSolver)target.m_solver.clone(new CopyContext());
            m_solver.reset();
            // The solver lists are rebuilt so their indices match the variable and constraint
            // order; evaluate depends on that index match.
            m_solver.getVariables().clear();
            m_solver.getConstraints().clear();
            for (SegmentPropagatorVariable thisVar : target.getVariables())
            {
                SegmentPropagatorVariableEvaluator variableEvaluator = thisVar.getEvaluator(group);
                variableEvaluators.add(variableEvaluator);
                m_solver.getVariables().add(variableEvaluator.createSettings());
            }

            for (SegmentPropagatorConstraint thisCon : target.getConstraints())
            {
                SegmentPropagatorConstraintEvaluator constraintEvaluator = thisCon.getEvaluator(group);
                constraintEvaluators.add(constraintEvaluator);
                m_solver.getConstraints().add(constraintEvaluator.createSettings());
            }

            m_constraints = new ArrayList<SegmentPropagatorConstraintEvaluator>(constraintEvaluators);
            m_variableEvaluators = new ArrayList<SegmentPropagatorVariableEvaluator>(variableEvaluators);
            m_savedMaxIterations = target.getMaximumIterations();
            m_onlyReportFinalResultsFromOperators = target.getOnlyStoreFinalResults();
            m_identifier = target;
            m_differenceMethod = target.getDifferenceMethod();
            // The handler chains are captured once; subscribers added to the corrector later are
            // not seen by this evaluator.
            m_normalFunctionEvaluation = target.NormalFunctionEvaluationEvent.get();
            m_perturbationFunctionEvaluation = target.PerturbedFunctionEvaluationEvent.get();
        }

        private Operator(@Nonnull Operator other, @Nonnull CopyContext context)
        {
            super(other, context);
            // This takes the same reference, then updateEvaluatorReferences remaps it through the
            // copy context.
            m_solver = other.m_solver;
            m_savedMaxIterations = other.m_savedMaxIterations;
            m_onlyReportFinalResultsFromOperators = other.m_onlyReportFinalResultsFromOperators;
            m_identifier = other.m_identifier;
            m_constraints = new ArrayList<SegmentPropagatorConstraintEvaluator>(other.m_constraints);
            m_variableEvaluators = new ArrayList<SegmentPropagatorVariableEvaluator>(other.m_variableEvaluators);
            m_differenceMethod = other.m_differenceMethod;
            m_perturbationFunctionEvaluation = other.m_perturbationFunctionEvaluation;
            m_normalFunctionEvaluation = other.m_normalFunctionEvaluation;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_solver = context.updateReference(m_solver);
            EvaluatorHelper.updateCollectionReferences(m_variableEvaluators, context);
            EvaluatorHelper.updateCollectionReferences(m_constraints, context);
            super.updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Operator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            if (disposing)
            {
                m_solver.close();
            }
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return false;
        }

        @Override
        public TargetedSegmentListOperatorResults evaluate(TargetedSegmentListResults results, TargetedSegmentListConfiguration spacecraftsConfiguration,
            ITrackCalculationProgress calculationProgress)
        {
            //Create the function.
            TargetedSegmentListFunction function =
                new TargetedSegmentListFunction(m_variableEvaluators, m_constraints, ((SegmentListPropagator)results.getPropagator()).getSegments(), m_differenceMethod, results, spacecraftsConfiguration);

            //Add any function evaluation call backs.
            EventHandler<SolverFunctionEvaluatedEventArgs> normalHandler = null;
            // Handlers are attached per call and detached at the end, because each call builds a
            // new function object.
            if (m_normalFunctionEvaluation != null)
            {
                normalHandler = m_normalFunctionEvaluation;
                function.addNormalFunctionEvaluationEvent(normalHandler);
            }

            EventHandler<SolverFunctionEvaluatedEventArgs> perturbedHandler = null;
            if (m_perturbationFunctionEvaluation != null)
            {
                perturbedHandler = m_perturbationFunctionEvaluation;
                function.addPerturbedFunctionEvaluationEvent(perturbedHandler);
            }

            //Set the solver function.
            m_solver.setFunction(function);

            //Set the solver constraint values.
            for (int i = 0; i < m_constraints.size(); i++)
            {
                SegmentPropagatorConstraintEvaluator constraintEvaluator = m_constraints.get(i);
                // The i-th solver constraint corresponds to the i-th evaluator because both lists
                // were filled in the same order.
                m_solver.getConstraints().get(i).setDesiredValue(constraintEvaluator.desiredValue());
            }

            //When the operators are only run once, the solver is limited to a single iteration;
            //otherwise the configured maximum number of iterations is used.
            int maxIterations = m_savedMaxIterations;
            // Any other behavior falls through to the saved iteration count.
            if (spacecraftsConfiguration.getOperatorBehavior() == TargetedSegmentListOperatorBehavior.RUN_ACTIVE_OPERATORS_ONCE)
            {
                //If only to run once, then max iterations is ONE.
                maxIterations = 1;
            }
            else if (spacecraftsConfiguration.getOperatorBehavior() == TargetedSegmentListOperatorBehavior.RUN_ACTIVE_OPERATORS)
            {
                //If this is being run as a group of operators, then use the number of iterations set for this 
                //instance of this differential corrector.
                maxIterations = m_savedMaxIterations;
            }

            //Run the solver.
            m_solver.findSolution(maxIterations, m_onlyReportFinalResultsFromOperators, calculationProgress);

            //The configuration saved with the result is the one from the final function invocation.
            //There is no final iteration if no solver calls have been made.
            TargetedSegmentListConfiguration config = spacecraftsConfiguration;
            // With no iterations run there is no final iteration, so the input configuration is
            // kept.
            if (m_solver.getLastRunsResults().getFinalIteration() != null)
            {
                config = (TargetedSegmentListConfiguration)((TargetedSegmentListFunctionResults)m_solver.getLastRunsResults().getFinalIteration().getFunctionResult()).getConfiguration();
            }

            //Let the user see all the results as well as whether this operator succeeded.
            TargetedSegmentListDifferentialCorrectorResults operatorResults =
                new TargetedSegmentListDifferentialCorrectorResults(m_solver.getLastRunsResults(), getIdentifier(), config);

            //Add the operator results to the list of all results.
            results.getOperatorResults().add(operatorResults);

            //Detach event handlers.
            if (normalHandler != null)
            {
                // Detaching happens only on the normal path; an exception thrown earlier skips it.
                function.removeNormalFunctionEvaluationEvent(normalHandler);
            }

            if (perturbedHandler != null)
            {
                function.removePerturbedFunctionEvaluationEvent(perturbedHandler);
            }

            return operatorResults;
        }

        @Override
        public void reset()
        {
            // Clears solver state only; the variables, constraints and settings built in the
            // constructor remain.
            m_solver.reset();
        }

        @Override
        public void applyResults(TargetedSegmentListOperatorResults results)
        {
            if (results == null)
            {
                throw new ArgumentNullException("results");
            }

            //Set the solver's last results.
            TargetedSegmentListDifferentialCorrectorResults correctorResults =
                results instanceof TargetedSegmentListDifferentialCorrectorResults ? (TargetedSegmentListDifferentialCorrectorResults)results : null;
            if (correctorResults == null)
            {
                throw new ArgumentException(Localization.getTargetedSegmentListOperatorResultsMustBeTargetedSegmentListDifferentialCorrectorResults(), "results");
            }

            // Restores a prior run, for example results produced by a copy of this evaluator.
            m_solver.setLastRunsResults(correctorResults.getFunctionSolverResults());
        }

        private int m_savedMaxIterations;
        private boolean m_onlyReportFinalResultsFromOperators;

        // A reference back to the targeted differential corrector.
        private TargetedSegmentListDifferentialCorrector m_identifier;

        private List<SegmentPropagatorConstraintEvaluator> m_constraints;

        private List<SegmentPropagatorVariableEvaluator> m_variableEvaluators;

        @Nonnull
        private FiniteDifferenceMethod m_differenceMethod = FiniteDifferenceMethod.getDefault();

        private EventHandler<SolverFunctionEvaluatedEventArgs> m_normalFunctionEvaluation;
        private EventHandler<SolverFunctionEvaluatedEventArgs> m_perturbationFunctionEvaluation;

        private MultivariableFunctionSolver m_solver;
    }
}
