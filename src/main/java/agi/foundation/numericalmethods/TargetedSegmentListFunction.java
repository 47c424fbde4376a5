package agi.foundation.numericalmethods;

import agi.foundation.ComponentLibrary;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.segmentpropagation.SegmentListPropagator;
import agi.foundation.segmentpropagation.SegmentPropagator;

import javax.annotation.Nonnull;

/**
 * This function is a combination of all of the segments in a list, and produces
 * the errors the configured variables produce in the targeted constraints.
 *
 */
public class TargetedSegmentListFunction extends SolvableMultivariableFunction
{
    /**
     * Declared as the base list configuration type, although the public constructor only accepts a
     * targeted configuration.
     */
    private agi.foundation.segmentpropagation.SegmentListConfiguration m_segmentConfiguration;

    private java.util.List<SegmentPropagatorConstraintEvaluator> m_constraints;
    private java.util.List<SegmentPropagatorVariableEvaluator> m_variables;

    private java.util.List<SegmentPropagator> m_segmentPropagators;
    private agi.foundation.segmentpropagation.TargetedSegmentListResults m_emptyResults;

    /**
     * Initializes a new instance of the {@link TargetedSegmentListFunction}
     * class.
     *
     * @param variableEvaluators The variables to evaluate.
     * @param constraintEvaluators The constraints to use when updating the variables.
     * @param segmentPropagators The propagators to run on the segments in the list.
     * @param method The finite difference method to use when solving.
     * @param emptyResults The results to use as the parent for every evaluation.
     * @param configuration Configuration of the segments in the list.
     */
    public TargetedSegmentListFunction(
        @Nonnull java.util.List<SegmentPropagatorVariableEvaluator> variableEvaluators,
        @Nonnull java.util.List<SegmentPropagatorConstraintEvaluator> constraintEvaluators,
        @Nonnull java.util.List<SegmentPropagator> segmentPropagators,
        @Nonnull FiniteDifferenceMethod method,
        @Nonnull agi.foundation.segmentpropagation.TargetedSegmentListResults emptyResults,
        @Nonnull agi.foundation.segmentpropagation.TargetedSegmentListConfiguration configuration)
    {
        if (variableEvaluators == null)
        {
            throw new ArgumentNullException("variableEvaluators");
        }

        if (constraintEvaluators == null)
        {
            throw new ArgumentNullException("constraintEvaluators");
        }

        if (segmentPropagators == null)
        {
            throw new ArgumentNullException("segmentPropagators");
        }

        if (emptyResults == null)
        {
            throw new ArgumentNullException("emptyResults");
        }

        if (configuration == null)
        {
            throw new ArgumentNullException("configuration");
        }

        // Empty lists are rejected after the null checks, so a null argument reports a null error
        // rather than a zero-elements error.
        if (variableEvaluators.size() == 0)
        {
            throw new ArgumentException(PropertyInvalidException.PropertyCannotHaveZeroElements, "variableEvaluators");
        }

        if (constraintEvaluators.size() == 0)
        {
            throw new ArgumentException(PropertyInvalidException.PropertyCannotHaveZeroElements, "constraintEvaluators");
        }

        if (segmentPropagators.size() == 0)
        {
            throw new ArgumentException(PropertyInvalidException.PropertyCannotHaveZeroElements, "segmentPropagators");
        }

        ComponentLibrary.getSegmentPropagation().validateLicense();
        m_constraints = constraintEvaluators;
        m_variables = variableEvaluators;
        // One perturbation per variable, in list order, so index i of the solver's variable vector
        // lines up with m_variables.get(i).
        double[] perturbationValues = new double[m_variables.size()];
        for (int i = 0; i < m_variables.size(); i++)
        {
            perturbationValues[i] = m_variables.get(i).getIdentifier().getPerturbationValue();
        }

        setPerturbationValues(perturbationValues);

        m_segmentPropagators = segmentPropagators;
        m_emptyResults = emptyResults;
        m_segmentConfiguration = configuration;
        // The difference method is set last, after the perturbation values are in place.
        setDifferenceMethod(method);
    }

    protected TargetedSegmentListFunction(
        @Nonnull TargetedSegmentListFunction source,
        @Nonnull CopyContext context)
    {
        super(source, context);
        // The lists are copied before their references are remapped, so the clone never changes
        // the source's lists.
        m_variables = new java.util.ArrayList<SegmentPropagatorVariableEvaluator>(source.m_variables);
        EvaluatorHelper.updateCollectionReferences(m_variables, context);

        m_constraints = new java.util.ArrayList<SegmentPropagatorConstraintEvaluator>(source.m_constraints);
        EvaluatorHelper.updateCollectionReferences(m_constraints, context);

        m_segmentPropagators = new java.util.ArrayList<SegmentPropagator>(source.m_segmentPropagators);
        EvaluatorHelper.updateCollectionReferences(m_segmentPropagators, context);

        // Configuration and empty results are remapped through the same context, so objects shared
        // with the evaluators stay shared in the copy.
        m_segmentConfiguration = context.updateReference(source.m_segmentConfiguration);

        m_emptyResults = context.updateReference(source.m_emptyResults);
    }

    public SolvableMultivariableFunctionResults evaluate(double[] variableValues, agi.foundation.ITrackCalculationProgress progress)
    {
        // A single fresh context is used for both clones, so anything the configuration and the
        // empty results share is cloned once and stays shared.
        agi.foundation.infrastructure.CopyContext context = new agi.foundation.infrastructure.CopyContext();

        // Each evaluation works on its own clone, so variable values written below never touch the
        // stored configuration or the stored empty results.
        agi.foundation.segmentpropagation.SegmentListConfiguration configuration = (agi.foundation.segmentpropagation.SegmentListConfiguration)m_segmentConfiguration.clone(context);
        agi.foundation.segmentpropagation.TargetedSegmentListResults results = (agi.foundation.segmentpropagation.TargetedSegmentListResults)m_emptyResults.clone(context);

        // Set the values of the variables in the configuration of the segment.
        for (int i = 0; i < m_variables.size(); i++)
        {
            // variableValues must have at least m_variables.size() entries and must be in the same
            // order as the perturbation values.
            m_variables.get(i).evaluate(
                variableValues[i],
                configuration.getSegmentsConfiguration(m_variables.get(i).getSegmentIdentifier()));
        }

        // The parent is the stored, unmodified empty results, not the clone that was just made.
        results.setParentResults(m_emptyResults);

        SegmentListPropagator.propagateSegments(results, m_segmentPropagators, configuration, progress);

        double[] constraintValues = new double[m_constraints.size()];
        for (int i = 0; i < m_constraints.size(); i++)
        {
            // Constraints are read only after propagation has filled the results, so they must
            // come after propagateSegments.
            constraintValues[i] = m_constraints.get(i).evaluate(results);
        }

        // Allow the segments results to be applied.
        for (int i = 0; i < results.getSegmentResults().size(); i++)
        {
            m_segmentPropagators.get(i).applyResults(results.getSegmentResults().get(i));
        }

        // Each variable is reset with the same value it was evaluated with, after constraints and
        // results have been taken.
        for (int i = 0; i < m_variables.size(); i++)
        {
            m_variables.get(i).reset(variableValues[i]);
        }

        return new TargetedSegmentListFunctionResults(results, variableValues, constraintValues, configuration);
    }

    /**
     * Creates a copy of this targeted segment list function.
     *
     * @param context The CopyContext (cache) to use during the cloning
     *            operation.
     * @return The cloned object.
     */
    public Object clone(CopyContext context)
    {
        return new TargetedSegmentListFunction(this, context);
    }

    /**
     * Gets a value indicating whether this object is known to be thread-safe
     * for evaluations (via its evaluate() method) before it is finalized and
     * frozen. An evaluator may not internally mark itself as truly thread-safe
     * until it is finalized, but sub-evaluators can know that they are
     * thread-safe earlier in the process. When a false value is returned, then
     * the object is not known to be thread-safe yet. A true value is returned
     * to indicate that it is known to be thread-safe even if it has not been
     * finalized yet.
     *
     * @return <b>true</b> to indicate that the object is known to be thread-safe.
     */
    public boolean getIsThreadSafe()
    {
        // Always false, since evaluate calls evaluate, applyResults and reset on shared variable
        // evaluators and propagators.
        return false;
    }

    /**
     * Applies the results of the function run. For the {@link TargetedSegmentListFunction}
     * this applies all of the segment results to the segment propagators.
     *
     * @param results The results to apply.
     */
    public void applyResults(SolvableMultivariableFunctionResults results)
    {
        // Results of any other type are silently ignored.
        TargetedSegmentListFunctionResults functionResults = results instanceof TargetedSegmentListFunctionResults ? (TargetedSegmentListFunctionResults)results : null;
        if (functionResults != null)
        {
            // Applies results in index order, pairing them with propagators the same way evaluate
            // does.
            for (int i = 0; i < functionResults.getSegmentListResults().getSegmentResults().size(); i++)
            {
                m_segmentPropagators.get(i).applyResults(functionResults.getSegmentListResults().getSegmentResults().get(i));
            }
        }
    }
}
