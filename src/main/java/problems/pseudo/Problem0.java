package problems.pseudo;

import norvetix.constraints.Constraint;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.Elements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * This class allows to read pseudo boolean instances.
 */
public class Problem0 extends Problem {

	/******************************************************************************************************
		CLASS Factor
	******************************************************************************************************/
	
	/**
	 * This class allows to define a factor  
	 */
	class Factor implements Comparable<Factor> {
		int coefficient;
		PseudoVariable variable;
		
		Factor() {
		}
		Factor(Factor f) {
			this.coefficient = f.coefficient;
			this.variable = f.variable;
		}
		
		/**
		 * Computes the minimum value of the current factor (i.e., term .coefficient.x)  
		 * @return the minimum value of the current factor 
		 */
		int getMin() {
			// A fixed variable contributes its exact value; an open variable contributes the
			// smaller of 0 and the coefficient. For example, -4 gives -4 when open, and 0 when
			// fixed to 0.
			Elements elements = variable.getDomain().getElements();
			if (elements.getNbPresentElements() == 1) 
				return elements.isPresent(1) ? coefficient : 0;
			return coefficient > 0 ? 0 : coefficient;
		}
		
		/**
		 * Compares two factors by considering their coefficients. 
		 */
		public int compareTo(Factor other) {
			// Subtraction may overflow when coefficients of opposite sign are near the int limits.
			return coefficient - other.coefficient;
		}

		/**
		 * Displays the current factor 
		 */		
		@Override
		public String toString() {
			return coefficient + " " + variable;
		}
	}
	

	/******************************************************************************************************
		CLASS Parameters
	******************************************************************************************************/
	
	class Parameters implements IParameters {
		String instanceFileName;
		public Parameters() {
			instanceFileName = ArgumentsManager.getParameter("Name", "File Name of the instance : ");
		}
	}

	/******************************************************************************************************
		Attributes
	******************************************************************************************************/
	
	public int getNbRemovedUniversalConstraints() {return nbRemovedUniversalConstraints;}
	@Override public int getNbUnaryConstraints() {return nbUnaryConstraints;}
	public String getPseudoSolution() {return solutionBuffer.toString();}
	public boolean isOptimizationProblem() {return objectiveFactors != null;}
		
	/**
	 * The name of the instance
	 */
	@Override
	public String getInstanceName() {return ((Parameters) parameters).instanceFileName;}

	/**
	 * The token announcing the number of variables in the header line
	 */
	private static final String NB_VARIABLES = "#variable=";

	/**
	 * The number of variables of the instance
	 */
	private int nbVariables;
	
	/**
	 * The token announcing the number of constraints in the header line
	 */
	private static final String NB_CONSTRAINTS = "#constraint=";
	
	/**
	 * The number of constraints of the instance
	 */
	private int nbConstraints;
	
	/**
	 * The boolean values (0 for false and 1 for true)
	 */
	private static final int[] booleanValues = {0, 1};
	
	/**
	 * The input flow with the file describing the instance
	 */
	private BufferedReader in;
		
	/**
	 * The size of the problem file
	 */
	private long problemSize;

	/**
	 * The factors of the objective function
	 */
	private Factor[] objectiveFactors;

	/**
	 * The priority variable for the objective (if any)
	 */
	protected Variable[] priorityVariables = new Variable[0];
	
	/**
	 * A string which is used to build a potential solution
	 */
	private StringBuffer solutionBuffer;
	
	/**
	 * The number of removed universal constraints
	 */
	private int nbRemovedUniversalConstraints = 0;
	
	/**
	 * The number of unary constraints
	 */
	private int nbUnaryConstraints = 0;
	
	/**
	 * positions[i] : -1 if the ith variable is not present in the objective function
	 * 					or the indice of the factor otherwise
	 */
	protected int[] positions; 

	/**
	 * The minimum value of the objective
	 */
	private long min;	
	
	/******************************************************************************************************
		Methods used for optimization
	******************************************************************************************************/
	
	/**
	 * Fixes the position of each variable among the objective factors
	 */
	private void fixPositions() {
		positions = new int[variables.length];
		// -1 marks a variable absent from the objective; the update methods return early on it.
		for (int i = 0; i < positions.length; i++) positions[i] = -1;
		for (int i = 0; i < objectiveFactors.length; i++) 
			positions[objectiveFactors[i].variable.getId()] = i;
	}

	/******************************************************************************************************
		Methods dealing with problem's features (name, description, etc.)
	******************************************************************************************************/
	
	/**
	 * Returns the name of the problem
	 */
	@Override
	public String getName() {return "Pseudo Boolean";}
	
	/**
	 * Returns the description of the problem
	 */
	@Override
	public String getDescription() {return "This is a pseudo boolean instance.";}
	
	/**
	 * Sets the parameters of the instance generator
	 * @param numInstance the index of the current instance of the problem (if several instances of this problem are generated)
	 */
	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters();
		File file = new File(((Parameters) parameters).instanceFileName);
		problemSize = file.length();		
	}

	/******************************************************************************************************
		Methods creating variables and constraints
	******************************************************************************************************/

	/**
	 * Sets the value for nbVariables & nbConstraints from the specified line
	 * @param line the input line
	 */
	private void setNbVariablesAndNbConstraints(String line) {
		StringTokenizer st = new StringTokenizer(line); 
		while (st.hasMoreElements()) {
			String token = st.nextToken();
			if (token.equals(NB_VARIABLES)) 
				nbVariables = Integer.parseInt(st.nextToken());
			if (token.equals(NB_CONSTRAINTS)) 
				nbConstraints = Integer.parseInt(st.nextToken());
		}
		System.out.println("nb Variables = " + nbVariables + " nb Constraints = " + nbConstraints);
	}

	/**
	 * Adds all the variables of the current instance
	 */
	@Override
	protected void addVariables() {
		try {
			in = new BufferedReader(new FileReader(((Parameters) parameters).instanceFileName));
			// The first line must be the header with the variable and constraint counts; the
			// reader stays open so addConstraints continues from the next line.
			String line = in.readLine();
			setNbVariablesAndNbConstraints(line);
			for (int i = 0; i < nbVariables; i++) {
					addVariable(new PseudoVariable(this, booleanValues));
			}
			// Sized at about five characters per variable for its " x" or " -x" literal and index.
			solutionBuffer = new StringBuffer(nbVariables * 5);
		} catch (IOException e) {System.out.println("Error with File " + ((Parameters) parameters).instanceFileName + e); System.exit(1);}
	}
	
	/**
	 * Analyzes the specified line and extracts information about the objective function
	 * @param line the input line
	 * @param factors the factor to use for extracting information
	 */
	private void dealWithObjective(String line, Factor[] factors) {
		// With the objective skipped, objectiveFactors stays null, so the instance is handled as a
		// satisfaction problem.
		if (ConfigurationManager.getInt("//nbSearchedSolutions", "value") == 1) return; // only one solution searched: the objective is ignored
		int nbFactors = 0;
		// The first token, the objective keyword, is skipped; terms then come as
		// coefficient/variable pairs, the variable written as a letter followed by a 1-based
		// index.
		StringTokenizer st = new StringTokenizer(line, " +;");
		st.nextToken();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			Factor factor = factors[nbFactors];
			factor.coefficient = Integer.parseInt(token);
			token = st.nextToken();
			factor.variable = (PseudoVariable) variables[Integer.parseInt(token.substring(1)) - 1];
			factor.variable.setObjectiveCoefficient(factor.coefficient);
			nbFactors++;
		}
		// Copies are taken because factors is the shared scratch array that buildConstraintFrom
		// later overwrites and re-sorts.
		objectiveFactors = new Factor[nbFactors];
		for (int i = 0; i < objectiveFactors.length; i++) objectiveFactors[i] = new Factor(factors[i]);
		Arrays.sort(objectiveFactors, 0, nbFactors);
		priorityVariables = new PseudoVariable[nbFactors];
		int left = 0, right = nbFactors - 1;
		for (int i = 0; i < priorityVariables.length; i++) {
			// Factors are sorted ascending by signed coefficient, so the largest magnitudes sit at
			// the two ends; taking the larger end each step orders variables by decreasing
			// absolute coefficient. For example, coefficients -5, 1, 3 give the variables of -5,
			// 3, then 1. On a tie the right end is taken.
			int leftCoeff = Math.abs(objectiveFactors[left].coefficient);
			int rightCoeff = Math.abs(objectiveFactors[right].coefficient);
			priorityVariables[i] = (leftCoeff > rightCoeff) ? objectiveFactors[left++].variable : objectiveFactors[right--].variable;
		}
		// Needs variables to be created already, since positions is sized by variables.length.
		fixPositions();
		assert controlPriorityVariables();
	}

	/**
	 * Builds the constraint defined by the specified line
	 * @param line the input line
	 * @param factors the factor to use for extracting information
	 */
	private void buildConstraintFrom(String line, Factor[] factors) {
		int nbFactors = 0;
		StringTokenizer st = new StringTokenizer(line, " +;");
		String token = st.nextToken();
		// Terms are read as coefficient/variable pairs until the relational token; only lines
		// whose operator starts with '>' or '=' are recognised, and a missing operator ends the
		// tokens and makes nextToken throw.
		while(token.charAt(0) !=  '>'&& token.charAt(0) != '=') {
			factors[nbFactors].coefficient = Integer.parseInt(token);
			token = st.nextToken();
			factors[nbFactors].variable = (PseudoVariable) variables[Integer.parseInt(token.substring(1)) - 1];
			token = st.nextToken();
			nbFactors++;
		}
		boolean equality = (token.charAt(0) == '=');
		// Sorting orders terms by ascending coefficient; the mirrored equality constraint relies
		// on that order.
		Arrays.sort(factors, 0, nbFactors);
		Variable[] involvedVariables = new Variable[nbFactors];
		for (int i = 0; i < involvedVariables.length; i++) involvedVariables[i] = factors[i].variable;
		int[] coefficients = new int[nbFactors];
		int min = 0;
		for (int i = 0; i < coefficients.length; i++) {
			int coefficient = factors[i].coefficient;
			coefficients[i] = coefficient;
			if (coefficient < 0) min += coefficient;
		}
		token = st.nextToken();
		int limit = Integer.parseInt(token);
		// min is the smallest reachable left-hand side (every negative term at 1, every positive
		// term at 0); when it already reaches the right-hand side, the ">=" constraint holds for
		// every assignment and is dropped, still counted as unary if it has one variable.
		if (!equality && min >= limit) {
			nbRemovedUniversalConstraints++;
			if (involvedVariables.length == 1) nbUnaryConstraints++;
			return;
		}
		if (involvedVariables.length == 1) {// we deal directly with a unary constraint
			Elements elements = involvedVariables[0].getDomain().getElements();
			// Value indexes are the boolean values 0 and 1, so coefficient times index is the
			// term's value; values that fail the unary constraint are removed from the domain here
			// rather than posting a constraint.
			for(int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
				if (equality) {
					if (coefficients[0] * index != limit) elements.remove(index, 0);
				}
				else if (coefficients[0] * index < limit)	elements.remove(index, 0);
			}
			nbUnaryConstraints++;
			return;
		}
		Constraint constraint = new PseudoConstraint(this, involvedVariables, coefficients, limit, false);
		addConstraint(constraint);
		if (equality) {
			// An equality is posted as two ">=" constraints: the sum as written, and the negated
			// sum against the negated right-hand side. For example, 2 x1 + 3 x2 = 3 also gives -3
			// x2 - 2 x1 >= -3, with terms in reverse so the negated coefficients stay in ascending
			// order.
			involvedVariables = new Variable[nbFactors];
			for (int i = 0; i < involvedVariables.length; i++) involvedVariables[i] = factors[nbFactors - i - 1].variable;
			coefficients = new int[nbFactors];
			for (int i = 0; i < coefficients.length; i++) coefficients[i] = -factors[nbFactors - i - 1].coefficient;
			constraint = new PseudoConstraint(this, involvedVariables, coefficients, -limit, false);
			addConstraint(constraint);
		}
	}

	/**
	 * Adds all the constraints of the current instance
	 */
	@Override
	protected void addConstraints() {
		System.out.println(" start constraints");
		// One scratch factor per variable is reused for every line, which assumes no line holds
		// more terms than there are variables.
		Factor[] factors = new Factor[nbVariables];
		for(int i = 0; i < factors.length; i++) factors[i] = new Factor();
		try {
			int cpt = 0;
			String line = in.readLine();
			// Leading comment lines start with '*'; the objective, if any, must be the first
			// non-comment line and start with 'm'. An empty line makes charAt throw.
			while (line != null && line.charAt(0) == '*') {
				line = in.readLine();
			}
			if (line != null && line.charAt(0) == 'm') {
				dealWithObjective(line, factors);
				line = in.readLine();
			}
			while (line != null) {
				if (line.charAt(0) != '*') {
					buildConstraintFrom(line, factors);
					cpt++;
					if (cpt % 100 == 0) {
						System.out.println("cpt = " + cpt + " " + Toolkit.getMemoryInformation());
					}
				}
				line = in.readLine();
			}
		in.close();
		factors = null;
		} catch (IOException e) {System.out.println(e); System.exit(1);}
	}

	/******************************************************************************************************
		Methods dealing with optimization
	******************************************************************************************************/

	/**
	 * Computes the lower bound for the objective function.
	 * @return the lower bound for the objective function
	 */
	private long computeCurrentMinBound() {
		long sum = 0L;
		for (int i = 0; i < objectiveFactors.length; i++) sum += objectiveFactors[i].getMin();
		return sum;
	}

	/**
	 * Tells whether the current min bound for the objective does not need to be modified or not
	 * @return true if it is not necessary to update the current min bound
	 */
	private boolean needNotModifyMinBound() {
		// No update is needed while no solution has been found yet, or once more variables have been assigned than there are priority variables.
		return currentBestSolution == optimization.getOppositeExtremeValue() || priorityVariables.length < getSolver().getVariableManager().getNbPastVariables();
	}
	
	/**
	 * Recomputes the minimum bound for the goal.
	 */
	public void recomputeMinBoundOfObjective() {
		// The bound is recomputed only while this holds; otherwise min may go stale until
		// dealWithNewSolution or this call refreshes it.
		if (needNotModifyMinBound()) return;
		min = computeCurrentMinBound();
	}
	
	/**
	 * Updates the minimum bound of the objective because the specified variable has been instantiated
	 * @param variable the variable to take into account for updating the minimum bound
	 */
	public void updateMinBoundAfterRemoving(Variable variable) {
		if (needNotModifyMinBound()) return;
		// positions is filled only when an objective exists; otherwise this array is null.
		int position = positions[variable.getId()];
		if (position == -1) return;
		Elements elements = variable.getDomain().getElements();
		int coeff = objectiveFactors[position].coefficient;
		// Called once a value was removed: if 1 remains, 0 was removed and a positive term now
		// contributes its coefficient; if 1 was removed, a negative term no longer contributes its
		// coefficient. This mirrors getMin for the now single value.
		if (elements.isPresent(1)) {
			if (coeff > 0) 	min += coeff;
		}
		else if (coeff < 0) min -= coeff;
	}

	/**
	 * Updates the minimum bound of the objective because the specified variable has been uninstantiated
	 * @param variable the variable to take into account for updating the minimum bound
	 */
	public void updateMinBoundAfterAdding(Variable variable, int index) {
		if (needNotModifyMinBound()) return;
		int position = positions[variable.getId()];
		if (position == -1) return;
		Elements elements = variable.getDomain().getElements();
		if (elements.getNbPresentElements() == 0) return;
		int coeff = objectiveFactors[position].coefficient;
		// Reverses updateMinBoundAfterRemoving when a value is restored; skipped while the domain
		// is still empty, since getMin then does not match the contribution being undone.
		if (elements.isPresent(1)) {
			if (coeff > 0) 	min -= coeff;
		}
		else if (coeff < 0) min += coeff;
	}

	/**
	 * Computes the value of the objective given the current state of the problem
	 * @return the value of the objective given the current state of the problem
	 */
	@Override
	public double computeCurrentEvaluation() {
		// The incremental bound must always equal the full recomputation.
		assert min == computeCurrentMinBound();
		return min;
	}

	/******************************************************************************************************
		Methods dealing with optimization : priority variables
	******************************************************************************************************/

	/** 
	 * Returns the specific variable ordering heuristic to be used
	 * @return the specific variable ordering heuristic to be used
	 */
	@Override
	public Variable[] getPriorityVariables() {return priorityVariables;}
	
	/**
	 * Controls whether there are duplicates in the array priorityVariables
	 * @return false if duplicate has been found 
	 */
	private boolean controlPriorityVariables() {
		// Only adjacent entries are compared, so duplicates further apart are not detected.
		for (int i = 0; i < priorityVariables.length - 1; i++)
			if (priorityVariables[i] == priorityVariables[i + 1]) return false;
		return true;
	}
	
	/******************************************************************************************************
		Methods dealing with solution
	******************************************************************************************************/

	/** 
	 * Builds the current pseudo solution
	 */
	private void buildCurrentPseudoSolution() {
		solutionBuffer.delete(0, solutionBuffer.length());
		solutionBuffer.append("v");
		for (Variable variable : variables) {
			// Index 0 means false and prints a negated literal; a variable must be fixed when this
			// runs.
			solutionBuffer.append(variable.getDomain().getUniqueIndex() == 0 ? " -x" : " x");
			solutionBuffer.append(variable.getId() + 1);
		}
	}

	/**
	 * Deals with a new (better) solution : prints the value of the objective if any, and build the current pseudo-solution
	 */
	@Override
	public void dealWithNewSolution(){
		if (objectiveFactors == null) {// we are dealing with satisfaction problem
			buildCurrentPseudoSolution();
			resolution.setSuccessful(true);
			return;
		}
		// On the first solution the incremental bound has not been maintained
		// (needNotModifyMinBound returned true), so it is computed in full before use.
		if (currentBestSolution == optimization.getOppositeExtremeValue()) min = computeCurrentMinBound();
		double currentSolution = computeCurrentEvaluation();
		// Only strict improvements are printed as an "o" line, so the objective is treated as
		// minimized.
		if (currentSolution < currentBestSolution) {
			currentBestSolution = currentSolution;
			System.out.println("o " + (long) currentSolution);
			buildCurrentPseudoSolution();
		}
	}
	
	/******************************************************************************************************
		Methods dealing with XML outputs
	******************************************************************************************************/

	/**
	 * Stores an XML description of the current problem instance 
	 */
	@Override
	public void saveXMLDescription() {
		// Instances with any constraint over 150 variables are not written out.
		if (getMaxConstraintArity() > 150) return;
		super.saveXMLDescription();
	}
}
