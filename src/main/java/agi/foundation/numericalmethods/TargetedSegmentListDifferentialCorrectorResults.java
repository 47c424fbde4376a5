package agi.foundation.numericalmethods;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.segmentpropagation.TargetedSegmentListConfiguration;
import agi.foundation.segmentpropagation.TargetedSegmentListOperator;
import agi.foundation.segmentpropagation.TargetedSegmentListOperatorResults;

import javax.annotation.Nonnull;

/** 
 Results of a differential corrector.
 */
public class TargetedSegmentListDifferentialCorrectorResults extends TargetedSegmentListOperatorResults
{
    /** 
    Creates deep copies of values
    
    @param results Differential corrector results to copy.    
    @param context               The helper class for coordinating the copy. Cloning one DefinitionalObject often involves cloning others in a coordinated manner. Each item involved in the cloning operation shares the same CopyContext.
    */
    protected TargetedSegmentListDifferentialCorrectorResults(@Nonnull TargetedSegmentListDifferentialCorrectorResults results, @Nonnull CopyContext context)
    {
        super(results, context);
        setConverged(results.getConverged());
        // The solver results go through the copy context so objects copied together share one
        // result instance.
        this.setFunctionSolverResults(context.updateReference(results.getFunctionSolverResults()));
    }

    /** 
     Initializes a new instance of the TargetedSegmentListDifferentialCorrectorResults class.
     * 
     * @param results       Solver results that came from invoking a differential corrector.
     * @param identifier    Differential corrector identifier.
     * @param configuration Spacecraft configuration.
     */
    public TargetedSegmentListDifferentialCorrectorResults(@Nonnull MultivariableFunctionSolverResults results, TargetedSegmentListOperator identifier, @Nonnull TargetedSegmentListConfiguration configuration)
    {
        // Completion is reported only when the solver both did not abort and converged.
        super(identifier, !results.getAborted() && results.getConverged(), configuration);
        setFunctionSolverResults(results);

        //Converged can only be true if the solver did not abort.
        if (!getFunctionSolverResults().getAborted() && getFunctionSolverResults().getConverged())
        {
            setCompletedSuccessfully(true);
            setConverged(true);
        }

        //If not aborted, set the final segment list results.
        if (!results.getAborted() && getFunctionSolverResults().getFinalIteration() != null)
        {
            // The cast holds because this corrector always gives the solver a
            // TargetedSegmentListFunction.
            setFinalSegmentsResults(((TargetedSegmentListFunctionResults)getFunctionSolverResults().getFinalIteration().getFunctionResult()).getSegmentListResults());
        }
    }

    /** 
     Creates a deep copy of this DefinitionalObject.
     * 
     * @param context The helper class for coordinating the copy. Cloning one DefinitionalObject often involves cloning others in a coordinated manner. Each item involved in the cloning operation shares the same CopyContext.
     * @return A deep copy of this DefinitionalObject.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new TargetedSegmentListDifferentialCorrectorResults(this, context);
    }

    /** 
     Converged - solution found
     */

    private boolean converged;

    public final boolean getConverged()
    {
        return this.converged;
    }

    protected final void setConverged(boolean value)
    {
        this.converged = value;
    }

    /** 
     Results of the multivariable function solver
     */

    private MultivariableFunctionSolverResults functionSolverResults;

    public final MultivariableFunctionSolverResults getFunctionSolverResults()
    {
        return this.functionSolverResults;
    }

    private void setFunctionSolverResults(MultivariableFunctionSolverResults value)
    {
        this.functionSolverResults = value;
    }
}
