/*
 * Tests a Newton-Raphson solver for several variables and constraints on small systems defined by
 * lambdas. A helper builds the solver with one variable per initial value and one constraint per
 * desired value, then attaches the function. The tests cover convergence to a known root, runs of
 * one iteration that continue from the previous step, the result when no root exists, and which
 * perturbed points each finite-difference method evaluates.
 */
package agi.foundation.numericalmethods;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.infrastructure.CopyContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

public class NewtonRaphsonMultivariableFunctionSolverTest
{
    /**
     * A function given by a lambda.
     */
    private static final class TestFunction extends SolvableMultivariableFunction
    {
        /**
         * Maps variable values to constraint values. Output i is matched against desired value i
         * in the order the constraints are added.
         */
        private final UnaryOperator<double[]> m_function;

        /**
         * The difference method and perturbations are set here, with one perturbation per
         * variable. These decide the points evaluated for the Jacobian.
         */
        TestFunction(UnaryOperator<double[]> function, FiniteDifferenceMethod method, double... perturbations)
        {
            m_function = function;
            setDifferenceMethod(method);
            setPerturbationValues(perturbations);
        }

        @Override
        public SolvableMultivariableFunctionResults evaluate(double[] variableValues, ITrackCalculationProgress progress)
        {
            // Pairs the input values with the lambda's outputs. The tests read the variable values
            // back from these results.
            return new SolvableMultivariableFunctionResults(variableValues, m_function.apply(variableValues));
        }

        @Override
        public Object clone(CopyContext context)
        {
            // Throws, so nothing in these tests may clone the function.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return true;
        }
    }

    /**
     * Every variable gets the same fixed settings and every constraint the same tolerance and
     * default scaling. Only the initial values and desired values differ between tests.
     */
    private static NewtonRaphsonMultivariableFunctionSolver solver(TestFunction function, double[] initialValues, double... desiredValues)
    {
        final NewtonRaphsonMultivariableFunctionSolver solver = new NewtonRaphsonMultivariableFunctionSolver();
        for (final double initialValue : initialValues)
        {
            solver.getVariables().add(new SolverVariableSettings(initialValue, -10.0, 10.0, 1.0, new SolverVariableScaling(2.0)));
        }
        for (final double desiredValue : desiredValues)
        {
            solver.getConstraints().add(new SolverConstraintSettings(desiredValue, 1e-10, SolverConstraintScaling.getDefault()));
        }
        solver.setFunction(function);
        return solver;
    }

    @Test
    public void convergesToTheRootOfTwoConstraintsInTwoVariables()
    {
        // x^2 + y^2 = 2 and x - y = 0 meet at (1, 1) in the quadrant of the initial values.
        final TestFunction function = new TestFunction(v -> new double[] { v[0] * v[0] + v[1] * v[1], v[0] - v[1] },
            FiniteDifferenceMethod.CENTRAL, 1e-6, 1e-6);
        // The first argument is the iteration limit. Starting from (3, 0.5), the solver must reach
        // the root (1, 1) and not the other intersection at (-1, -1).
        final MultivariableFunctionSolverResults results = solver(function, new double[] { 3.0, 0.5 }, 2.0, 0.0).findSolution(50, false, null);

        assertTrue(results.getConverged());
        assertFalse(results.getAborted());
        assertArrayEquals(new double[] { 1.0, 1.0 }, results.getFinalIteration().getFunctionResult().getVariableValues(), 1e-9);
    }

    @Test
    public void runsOfOneIterationEachGoOnFromTheLastStep()
    {
        // The system of the test above, solved as a targeted list that runs its operators once per run.
        final TestFunction function = new TestFunction(v -> new double[] { v[0] * v[0] + v[1] * v[1], v[0] - v[1] },
            FiniteDifferenceMethod.CENTRAL, 1e-6, 1e-6);
        final NewtonRaphsonMultivariableFunctionSolver solver = solver(function, new double[] { 3.0, 0.5 }, 2.0, 0.0);
        MultivariableFunctionSolverResults results = solver.findSolution(1, false, null);
        // Counting the call before the loop, this allows at most 50 one-iteration runs. It stops
        // as soon as a run reports convergence.
        for (int run = 1; run < 50 && !results.getConverged(); run++)
        {
            results = solver.findSolution(1, false, null);
        }

        assertTrue(results.getConverged());
        // Reaching the same root as a single 50-iteration run shows that each call started from
        // where the previous one stopped, not from the initial values.
        assertArrayEquals(new double[] { 1.0, 1.0 }, results.getFinalIteration().getFunctionResult().getVariableValues(), 1e-9);
    }

    @Test
    public void reportsNotConvergedAtTheIterationLimit()
    {
        // x^2 + 1 never reaches 0.
        final TestFunction function = new TestFunction(v -> new double[] { v[0] * v[0] + 1.0 }, FiniteDifferenceMethod.FORWARD, 1e-6);
        // x^2 + 1 is at least 1, so the constraint of 0 is never met. All 5 allowed iterations are
        // used and recorded.
        final MultivariableFunctionSolverResults results = solver(function, new double[] { 1.0 }, 0.0).findSolution(5, false, null);

        assertFalse(results.getConverged());
        // Hitting the iteration limit is reported as not converged, not as aborted.
        assertFalse(results.getAborted());
        assertEquals(5, results.getIterations().size());
    }

    @Test
    public void finiteDifferenceMethodChoosesThePerturbedPoints()
    {
        for (final FiniteDifferenceMethod method : FiniteDifferenceMethod.values())
        {
            // Linear, so one step from 1 reaches the desired value 1.5 and only one Jacobian is built.
            final TestFunction function = new TestFunction(v -> new double[] { v[0] }, method, 0.25);
            // A new list for each method. It collects the variable value of each perturbed
            // evaluation reported through the event.
            final List<Double> perturbedPoints = new ArrayList<Double>();
            function.addPerturbedFunctionEvaluationEvent(new EventHandler<SolverFunctionEvaluatedEventArgs>()
            {
                @Override
                public void invoke(Object sender, SolverFunctionEvaluatedEventArgs e)
                {
                    perturbedPoints.add(e.getFunctionResults().getVariableValues()[0]);
                }
            });
            // The second argument is true only in this test, which is the one that listens for
            // perturbed evaluations.
            assertTrue(solver(function, new double[] { 1.0 }, 1.5).findSolution(5, true, null).getConverged());

            // From x = 1 with perturbation 0.25, the forward method evaluates only 1.25. Every
            // other method evaluates 1.25 and then 0.75.
            assertEquals(method == FiniteDifferenceMethod.FORWARD ? List.of(1.25) : List.of(1.25, 0.75), perturbedPoints);
        }
    }
}
