package agi.foundation.numericalmethods;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.infrastructure.CopyContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A Newton-Raphson solver. A run starts where the last run ended, or, after a reset, from the
 * variables' initial values. Each iteration evaluates the function; when every constraint is within its
 * tolerance of its desired value the run has converged, otherwise the derivatives are computed by
 * finite differences and the variables take the Newton-Raphson step, which a run that ends at its
 * iteration limit leaves for the next run to start from. The step is the exact one when there are as
 * many variables as constraints, the least-squares one when there are more constraints and the
 * smallest one when there are more variables. The solver works on scaled values (each value divided
 * by its scale factor); the whole step shrinks so that no variable changes by more than its maximum
 * step, then each variable is kept within its bounds.
 */
public class NewtonRaphsonMultivariableFunctionSolver extends MultivariableFunctionSolver
{
    /**
     * Initializes a solver with no variables, constraints or function.
     */
    public NewtonRaphsonMultivariableFunctionSolver()
    {
    }

    /**
     * Initializes a copy of a solver.
     * @param existingInstance The solver to copy.
     * @param context The context of the copy.
     */
    protected NewtonRaphsonMultivariableFunctionSolver(@Nonnull NewtonRaphsonMultivariableFunctionSolver existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new NewtonRaphsonMultivariableFunctionSolver(this, context);
    }

    @Override
    public MultivariableFunctionSolverResults findSolution(int maxIterations, boolean onlyReportFinalResults, ITrackCalculationProgress progress)
    {
        final List<SolverVariableSettings> variables = getVariables();
        final List<SolverConstraintSettings> constraints = getConstraints();
        final List<MultivariableFunctionSolverIterationResults> iterations = new ArrayList<MultivariableFunctionSolverIterationResults>();
        // Starts from the variables' initial values unless a last run can be resumed.
        double[] values = new double[variables.size()];
        for (int j = 0; j < values.length; j++)
        {
            values[j] = variables.get(j).getInitialValue();
        }
        final MultivariableFunctionSolverResults lastRun = getLastRunsResults();
        // Resumes only when the stored value count matches the current variables, so adding or
        // removing a variable restarts from the initial values. The getter returns a clone, so
        // values is private to this run.
        if (lastRun != null && lastRun.getNextRunsInitialValues().length == values.length)
        {
            values = lastRun.getNextRunsInitialValues();
        }

        boolean aborted = false;
        boolean converged = false;
        // The loop has no condition. It ends on cancellation, convergence, cancellation during the
        // derivatives or the iteration limit. The limit is checked after the step, so at least one
        // iteration runs even when maxIterations is zero or less.
        for (int iteration = 1;; iteration++)
        {
            final SolvableMultivariableFunctionResults result = evaluateFunction(values, false, progress);
            if (onlyReportFinalResults)
            {
                // Cleared before the add, so only the newest iteration remains.
                iterations.clear();
            }
            iterations.add(new MultivariableFunctionSolverIterationResults(result));
            // Checked after the result is recorded, so an aborted run still has a final iteration
            // to apply.
            if (isCanceled(progress))
            {
                aborted = true;
                break;
            }

            final double[] scaledErrors = new double[constraints.size()];
            // Converged only when every constraint is within tolerance; with no constraints the
            // first iteration converges.
            converged = true;
            for (int i = 0; i < scaledErrors.length; i++)
            {
                final SolverConstraintSettings constraint = constraints.get(i);
                // The error is desired minus actual, so solving jacobian * x = error gives the
                // step to add. Example: desired 10, value 7, tolerance 0.5 and scale factor 2 give
                // error 3, which does not converge, and scaled error 1.5.
                final double error = constraint.getDesiredValue() - result.getConstraintValues()[i];
                converged &= Math.abs(error) <= constraint.getTolerance();
                scaledErrors[i] = error / constraint.getScaling().getScaleFactor();
            }
            if (converged)
            {
                break;
            }

            // Derivatives are computed only when not converged, so at least one constraint exists
            // and the jacobian has rows.
            final double[][] jacobian = scaledJacobian(values, result.getConstraintValues(), progress);
            if (jacobian == null)
            {
                aborted = true;
                break;
            }
            // When the limit ends the run here, these stepped values are not evaluated; they
            // become the next run's starting values.
            values = step(values, solve(jacobian, scaledErrors));
            if (iteration >= maxIterations)
            {
                break;
            }
        }

        // Never empty: every iteration adds a result before any exit. After the limit this is the
        // evaluation from before the last step.
        getFunction().applyResults(iterations.get(iterations.size() - 1).getFunctionResult());
        final MultivariableFunctionSolverResults results = new MultivariableFunctionSolverResults(aborted, converged, iterations, values);
        setLastRunsResults(results);
        return results;
    }

    private static boolean isCanceled(ITrackCalculationProgress progress)
    {
        return progress != null && progress.getCancellationPending();
    }

    /**
     * Computes the derivatives of the scaled constraints by the scaled variables by finite differences,
     * one row per constraint; returns {@code null} when canceled.
     */
    private double[][] scaledJacobian(double[] values, double[] constraintValues, ITrackCalculationProgress progress)
    {
        // One perturbation per variable, in variable order.
        final double[] perturbations = getFunction().getPerturbationValues();
        final boolean central = getFunction().getDifferenceMethod() == FiniteDifferenceMethod.CENTRAL;
        final double[][] jacobian = new double[constraintValues.length][values.length];
        for (int j = 0; j < values.length; j++)
        {
            final SolverVariableSettings variable = getVariables().get(j);
            final double perturbation = perturbations[j];
            final double[] plus = evaluatePerturbed(values, j, perturbation, progress);
            // Forward reuses the unperturbed constraint values, so it needs one extra evaluation
            // per variable; central needs two.
            final double[] minus = central ? evaluatePerturbed(values, j, -perturbation, progress) : constraintValues;
            // Checked once per variable after its evaluations; null makes the run abort without a
            // step.
            if (isCanceled(progress))
            {
                return null;
            }
            final double span = central ? 2.0 * perturbation : perturbation;
            for (int i = 0; i < jacobian.length; i++)
            {
                // The chain rule for scaled values gives the derivative times the variable's scale
                // over the constraint's scale. Example: a derivative of 4 with variable scale 0.5
                // and constraint scale 2 gives 1.
                jacobian[i][j] = (plus[i] - minus[i]) / span * variable.getScaling().getScaleFactor()
                    / getConstraints().get(i).getScaling().getScaleFactor();
            }
        }
        return jacobian;
    }

    private double[] evaluatePerturbed(double[] values, int index, double perturbation, ITrackCalculationProgress progress)
    {
        // A clone, so only one variable moves and the caller's values stay as they were.
        final double[] perturbed = values.clone();
        perturbed[index] += perturbation;
        return evaluateFunction(perturbed, true, progress).getConstraintValues();
    }

    /**
     * Takes a scaled step: shrinks it so that no variable changes by more than its maximum step and
     * keeps each variable within its bounds.
     */
    private double[] step(double[] values, double[] scaledStep)
    {
        final double[] delta = new double[values.length];
        double shrink = 1.0;
        for (int j = 0; j < values.length; j++)
        {
            final SolverVariableSettings variable = getVariables().get(j);
            // Back to unscaled units before comparing with the maximum step.
            delta[j] = scaledStep[j] * variable.getScaling().getScaleFactor();
            if (Math.abs(delta[j]) > variable.getMaximumStep())
            {
                // One factor shrinks every variable's change, which keeps the step's direction.
                // Example: maximum steps 1 and 10 with changes 4 and 5 give a factor of 0.25, so
                // the changes become 1 and 1.25.
                shrink = Math.min(shrink, variable.getMaximumStep() / Math.abs(delta[j]));
            }
        }
        final double[] result = new double[values.length];
        for (int j = 0; j < values.length; j++)
        {
            final SolverVariableSettings variable = getVariables().get(j);
            // The clamp comes after shrinking, so a bound can still cut one variable's change.
            // When the lower bound exceeds the upper, the upper bound wins.
            result[j] = Math.min(Math.max(values[j] + shrink * delta[j], variable.getLowerBound()), variable.getUpperBound());
        }
        return result;
    }

    /**
     * Solves {@code jacobian * x = errors}: exactly when square, in the least-squares sense when there
     * are more rows, with the smallest norm when there are more columns.
     */
    private static double[] solve(double[][] jacobian, double[] errors)
    {
        final int rows = jacobian.length;
        final int columns = jacobian[0].length;
        if (rows == columns)
        {
            return gaussianElimination(jacobian, errors);
        }
        if (rows > columns)
        {
            // Least squares through the normal equations (JᵀJ)x = Jᵀe.
            return gaussianElimination(gram(jacobian), transposeTimes(jacobian, errors));
        }
        // The smallest step is x = Jᵀy, where (JJᵀ)y = e, and gram of the transpose is JJᵀ.
        return transposeTimes(jacobian, gaussianElimination(gram(transpose(jacobian)), errors));
    }

    private static double[][] transpose(double[][] a)
    {
        final double[][] result = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++)
        {
            for (int j = 0; j < a[0].length; j++)
            {
                result[j][i] = a[i][j];
            }
        }
        return result;
    }

    /** Computes aᵀa. */
    private static double[][] gram(double[][] a)
    {
        final double[][] result = new double[a[0].length][a[0].length];
        for (final double[] row : a)
        {
            for (int p = 0; p < row.length; p++)
            {
                for (int q = 0; q < row.length; q++)
                {
                    result[p][q] += row[p] * row[q];
                }
            }
        }
        return result;
    }

    /** Computes aᵀv. */
    private static double[] transposeTimes(double[][] a, double[] v)
    {
        final double[] result = new double[a[0].length];
        for (int i = 0; i < a.length; i++)
        {
            for (int j = 0; j < result.length; j++)
            {
                result[j] += a[i][j] * v[i];
            }
        }
        return result;
    }

    /**
     * Solves a square system by Gauss-Jordan elimination with partial pivoting; an unknown whose
     * pivot is zero (a variable with no effect) is left at zero.
     */
    private static double[] gaussianElimination(double[][] matrix, double[] rhs)
    {
        final int n = rhs.length;
        final double[][] a = new double[n][];
        for (int i = 0; i < n; i++)
        {
            // An augmented copy with the right-hand side in column n, so the caller's matrix is
            // not changed.
            a[i] = Arrays.copyOf(matrix[i], n + 1);
            a[i][n] = rhs[i];
        }
        for (int c = 0; c < n; c++)
        {
            int pivot = c;
            for (int r = c + 1; r < n; r++)
            {
                // Picks the largest absolute value in the column to limit rounding error.
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c]))
                {
                    pivot = r;
                }
            }
            final double[] row = a[pivot];
            a[pivot] = a[c];
            a[c] = row;
            // A zero pivot means the column is zero from here down, so there is nothing to
            // eliminate.
            if (row[c] == 0.0)
            {
                continue;
            }
            // Clears the column both above and below the pivot, leaving each row with a single
            // unknown.
            for (int r = 0; r < n; r++)
            {
                if (r != c)
                {
                    final double factor = a[r][c] / row[c];
                    for (int k = c; k <= n; k++)
                    {
                        a[r][k] -= factor * row[k];
                    }
                }
            }
        }
        final double[] x = new double[n];
        for (int i = 0; i < n; i++)
        {
            // An unknown with a zero diagonal is left at zero, so that variable does not move.
            x[i] = a[i][i] == 0.0 ? 0.0 : a[i][n] / a[i][i];
        }
        return x;
    }
}
