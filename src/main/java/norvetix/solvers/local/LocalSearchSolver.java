/*
 * Runs a local search over complete assignments. Each run starts from a random assignment, fills
 * the conflict manager with the constraints it falsifies, then lets the neighbor heuristic change
 * one variable per step. After each step, the cost reported by the conflict manager is compared
 * with an upper bound kept across runs; a lower cost is printed as an "o" line and recorded as the
 * last solution. attachTo must run before doRun, because it reads the configuration and builds the
 * heuristic, conflict manager, statistics and stopwatch. The methods tied to tree search throw
 * UnsupportedOperationException.
 */
package norvetix.solvers.local;

import norvetix.Resolution;
import norvetix.constants.NorvetixConstants;
import norvetix.constraints.Constraint;
import norvetix.instance.ReflectionManager;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.forward.maxCSP.MaxCSPPropagationTechnique;
import norvetix.solvers.Solver;
import norvetix.solvers.local.neighborHeuristics.NeighborHeuristic;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.Stopwatch;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.xml.OutputManager;

import problems.wcsp.Problem0;

public class LocalSearchSolver extends Solver {

	protected int nbIterations;

	public void setNbIterations(int nbIterations) {
		this.nbIterations = nbIterations;
	}

	protected NeighborHeuristic neighborHeuristic;

	
	protected ConflictManager conflictManager;

	public ConflictManager getConflictManager() {
		return conflictManager;
	}

	public NeighborHeuristic getNeighborOrderingHeuristic() {
		return neighborHeuristic;
	}

	protected LocalStatistics localStatistics;

	protected int resetWeights;

	private Stopwatch stopwatch;

	/** True if the problem is solved as a Max-CSP (a Max-CSP preprocessing technique is set at this level). */
	private boolean maxCSP;

	/**
	 * @see norvetix.solvers.Solver#attachTo(norvetix.Resolution, int)
	 * @param levelInResolution
	 *            the level in the resolution in which the solver is involved.
	 */
	@Override
	public void attachTo(Resolution resolution, int levelInResolution) {
		super.attachTo(resolution, levelInResolution);
		nbIterations = ConfigurationManager.getInt(levelInResolution, "search/restarts", "cutoff");
		// A cutoff of -1 selects the default of ten steps per variable, so 50 variables give 500
		// steps per run.
		if (nbIterations == -1) nbIterations = 10 * variables.length;
		String className = ConfigurationManager.getString(levelInResolution,"search/assignmentHeuristic", "class");
		resetWeights = ConfigurationManager.getInt(levelInResolution,"search/assignmentHeuristic", "resetWeights");
		// A non-positive setting makes the reset test in initialize true only at run
		// Integer.MAX_VALUE, which in practice means weights are never reset.
		if (resetWeights <= 0) resetWeights = Integer.MAX_VALUE;
		
		neighborHeuristic = (NeighborHeuristic) ReflectionManager.getInstanceOf(className,
				NeighborHeuristic.class);
		neighborHeuristic.attachTo(this);
		// The conflict manager reads the problem and the level from this solver, so it must be
		// built after super.attachTo.
		conflictManager = new ConflictManager(this);
		statistics = localStatistics = new LocalStatistics(this);
		stopwatch = new Stopwatch();
		// The configured preprocessing technique is instantiated only to test its type; maxCSP
		// then decides whether "s SATISFIABLE" is printed before the first cost line.
		maxCSP = ReflectionManager.getInstanceOf(ConfigurationManager.getString(levelInResolution, "preprocessing/propagationTechnique", "class"),
				PropagationTechnique.class) instanceof MaxCSPPropagationTechnique;
		// An assignment of a wcsp instance that costs its upper bound or more is forbidden, so it is never recorded.
		if (problem instanceof Problem0) upperBound = (int) Math.min(Integer.MAX_VALUE, ((Problem0) problem).getUpperBound());
	}

	/**
	 * Set a random solution
	 */
	public void randomSolution() {
		int[] solution = getProblem().getForcedSolution();
		// The bias is read only when a forced solution exists; otherwise it stays 0.0 and the
		// fully random branch is taken.
		double bias = (solution == null) ? 0.0 : ConfigurationManager.getDouble(
				levelInResolution,"search/assignmentHeuristic", "initialBias");
		if (bias != 0.0) {
			System.out.print("Solution = ");
			for (int i = 0; i < solution.length; i++)
				System.out.print(solution[i] + " ");
			System.out.print("  bias = " + bias);
			boolean[] forced = new boolean[variables.length];
			// nb is the number of variables set to their solution value: a bias of 0.3 with 10
			// variables forces 3 of them, and the loop below redraws positions until it hits one
			// not yet forced.
			long nb = Math.round(bias * (double) variables.length);
			for (int i = 0; i < nb; i++) {
				int position = resolution.getRandom().nextInt(variables.length);
				while (forced[position])
					position = resolution.getRandom().nextInt(variables.length);
				variables[position].getDomain().setUniqueIndex(solution[position]);
				forced[position] = true;
			}
			for (int i = 0; i < variables.length; i++) {
				if (!forced[i]) {
					// The current value is forgotten before drawing, as in the other branch; the
					// draw is repeated until it differs from the solution value, so unforced
					// variables never match it.
					variables[i].getDomain().setUniqueIndex(NorvetixConstants.UNDEFINED);
					int index = variables[i].getDomain().getRandomIndex();
					while (index == solution[i])
						index = variables[i].getDomain().getRandomIndex();
					variables[i].getDomain().setUniqueIndex(index);
				}
			}			
			int cpt = 0;
			for (int i = 0; i < variables.length; i++)
				if (variables[i].getDomain().getUniqueIndex() == solution[i]) cpt++;
			System.out.println("  real bias = " + ((double) cpt / (double) variables.length));
		} else {
			for (Variable variable : variables) {
				// the current value is forgotten first, else it would be drawn again
				variable.getDomain().setUniqueIndex(NorvetixConstants.UNDEFINED);
				variable.getDomain().setUniqueIndex(variable.getDomain().getRandomIndex());
			}
		}
	}

	@Override
	public long getRestartCounter(int mode) {
		return Long.MAX_VALUE;
	}

	@Override
	public int getCurrentDepth() {
		return 0;
	}

	protected void initialize() {		
		conflictManager.clear();
		for (Constraint constraint : constraints)
			if (!constraint.checkCurrent())
				conflictManager.add(constraint);
		// Weights are reset every resetWeights runs, skipping run 0; with resetWeights 3, runs 3,
		// 6 and 9 reset. This happens before updateEvaluations so that the evaluations use the
		// reset weights.
		if ((restarter.getIdRun() > 0) && ((restarter.getIdRun() % resetWeights) == 0))
			for (Constraint constraint : constraints)
				constraint.resetWeightedDegree();
		conflictManager.updateEvaluations();
	}

	public Variable makeStep() {
		neighborHeuristic.selectNeighbor();
		return neighborHeuristic.setNeighbor();
	}
	private final long timeLimit = 30000;
	private long timeLastSolution=0;
	private int upperBound = Integer.MAX_VALUE;
	
	public int getUpperBound() {
		return upperBound;
	}

	public void runSolver() {
		if (!resolution.isCompetition())
			OutputManager.print("Step" + restarter.getIdRun() + " (" + nbIterations + " iterations)", true);
		this.initialize();
		int cpt = 0;
		int best=Integer.MAX_VALUE;
		// The loop stops after nbIterations steps, unless the current assignment has no conflicts
		// and no solution has been found yet; it then keeps going so that this assignment reaches
		// dealWithNewSolution.
		while (cpt < nbIterations || (conflictManager.size() == 0 && statistics.getNbFoundSolutions() == 0)) {
			if (conflictManager.size() == 0) {
				dealWithNewSolution();
				if (!resolution.isFinished()) {
					// Once a solution is handled, the search restarts from a fresh random
					// assignment, and its conflict set is rebuilt.
					randomSolution();
					initialize();
				}
			}
			if (resolution.isFinished())
				break;
			// stop when no improvement has been found for too long
			if((stopwatch.getCurrentCpuTime() - timeLastSolution) > timeLimit) {
				restarter.setNbRuns(0);
				break;
			}
			Variable variable = this.makeStep();
			// A null variable from the heuristic ends this run.
			if (variable == null)
				break;
			localStatistics.incrementNbAssignments();
			// best (the number of conflicts) covers this call only, while upperBound, the cost of the
			// recorded assignment as the Max-CSP techniques count it (the number of conflicts for unit
			// weights), spans all runs and is the printed value.
			if(conflictManager.size() < best ) best = conflictManager.size(); 
			int cost = conflictManager.getCurrentCost();
			// The comparison is strict, so an assignment that only equals the upper bound is not
			// recorded again. For a wcsp instance the bound starts at the problem's upper bound.
			if(cost < upperBound ) {

				upperBound = cost;
				if(lastSolution==null && maxCSP) {
					System.out.println();
					System.out.println("s SATISFIABLE");
				}
				System.out.println("o " + upperBound);
				recordLastSolution();
				System.out.flush();
				timeLastSolution=stopwatch.getCurrentCpuTime();
				// best is 0 only if some step of this call reached zero conflicts.
				if (best == 0) setFullExploration(true);
			}
			// A progress line is printed at steps 0, 1000, 2000 and so on.
			if (!resolution.isCompetition() && ((cpt % 1000) == 0))
				OutputManager.print("\t" + conflictManager.size() + " conflicts (" + conflictManager.getCurrentEvaluation() + "), best = " + best + " time = " + resolution.getCurrentInstanceStopwatch().getCurrentWallClockTime()+" cpt="+ cpt , false);
			cpt++;
		}
	}

	@Override
	public void doRun() {
		// initialize, called from runSolver, checks constraints against the current assignment, so
		// a full assignment must be set first.
		randomSolution();
		runSolver();
	}

	/************************************************************************************************
	 * Prohibited method
	 ***********************************************************************************************/

	@Override
	public VariableManager getVariableManager() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void doAssignment(Variable variable, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void undoAssignmentOf(Variable variable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void undoPropagationOf(Variable v) {
		throw new UnsupportedOperationException();
	}

}
