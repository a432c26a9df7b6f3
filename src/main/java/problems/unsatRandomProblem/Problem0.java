/*
 * Generates a random constraint problem whose constraints are given by their disallowed tuples,
 * optionally with a hidden solution that keeps it satisfiable. Parameters reads its settings
 * through ArgumentsManager and offsets the seed by the instance number. addVariables creates
 * nbVariables variables with domain 0..domainSize-1. addConstraints then picks variable scopes
 * with a proportion list generator and builds one RandomExtensionConstraint per scope. Each
 * constraint gets its own seed, drawn from a single Random after the optional solution has been
 * drawn.
 */
package problems.unsatRandomProblem;

import norvetix.constraints.Constraint;
import norvetix.constraints.random.RandomExtensionConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.randomLists.CoarseProportionRandomListGenerator;
import norvetix.tools.randomLists.ProportionRandomListGenerator;

import java.util.Random;

/**
 * This is a class for generating problems containing random extensional constraints.
 */
public class Problem0 extends Problem {

	protected void setParametersOfInstance(int numInstance) {
		this.parameters = new Parameters(numInstance);
	}
	
	class Parameters implements IParameters {

		/**
		 * Field initializers run before the constructor body, so these four values are requested
		 * before the tightness mode and the later settings.
		 */
		int nbVariables = ArgumentsManager.getIntParameter("nbVariabless","Nb of variables : ",1,10000);  
		int domainSize =  ArgumentsManager.getIntParameter("domainSize","Domain Size : ",2,10000);
		int arity = ArgumentsManager.getIntParameter("arity","Constraint arity : ",2,1000);
		int nbConstraints =ArgumentsManager.getIntParameter("nbConstraints","Nb of constraints : ",1,1000000);
		int tightnessMode;
		double tightness;
		long seed;
		int constraintGraphType;
		int incompatibilityGraphType;
		boolean repetition;
		boolean alwaysSatisfiable;
		
		Parameters(int numInstance) {
			String s = "Tightness Mode\n  0 : tightness= nb of no goods \n  1 : tightness = proportion of no goods \n  2 : tightness = probability of no goods (real value between 0 and 1) \n  3 : tightness = probability of no goods (integer value between 1 and 255) \n Your choice: ";
			this.tightnessMode = ArgumentsManager.getIntParameter("tightnessMode", s, 0, 3);
			this.tightness = ArgumentsManager.getDoubleParameter("tightness","Tightness : ",0,100000);
			// Adding numInstance gives each instance of a series its own seed while keeping the
			// series reproducible.
			this.seed =  ArgumentsManager.getLongParameter("seed","Seed : ",Long.MIN_VALUE,Long.MAX_VALUE) + numInstance;
			s = "  0 : unstructured \n  1 : connected \n  2 : balanced \nYour choice : ";
			this.constraintGraphType =  ArgumentsManager.getIntParameter("type1","Constraint Graph Type\n"+s,0,2);
			this.incompatibilityGraphType =  ArgumentsManager.getIntParameter("type2","Incompatibility Graph Type\n"+s,0,2);
			repetition =  ArgumentsManager.getBooleanParameter("repetition","Possibility of generating several constraints with same signature (yes/no) : ");
			this.alwaysSatisfiable =  ArgumentsManager.getBooleanParameter("alwaysSatisfiable","Generation of satisfiable instances (yes/no) : ");
		}
	}
	
	public String getName() {
		return "Explicit random problem";
	}

	protected void addVariables() {
		Parameters p = (Parameters) parameters;
		for(int i = 0 ; i < p.nbVariables ; i++)
			addVariable(new Variable(this,0,p.domainSize-1));
	}
	

	/**
	 * Draws one value per variable, in variable order, from the shared Random; it must be called
	 * before any constraint seed is drawn.
	 */
	private int[] computeRandomSolution(Random random) {
		Parameters p = (Parameters) parameters;
		int[] solution = new int[p.nbVariables];
		for(int i = 0 ; i < solution.length ; i++)
			solution[i] = random.nextInt(p.domainSize);
		return solution;
	}
	
	
	/**
	 * Multiplies the current domain sizes of the scope and scales by tightness, truncating the
	 * result; two variables of size 10 with tightness 0.3 give 100 tuples and 30 disallowed ones.
	 */
	private long computeNbUnallowedTuplesFrom(Variable[] variables, double tightness) {
		long cpt = 1;	
		for (int i=0; i<variables.length;i++)
			cpt = cpt * variables[i].getDomain().getCurrentSize();
		return (long) (tightness * cpt); 
	}

	
	/**
	 * Modes 2 and 3 pass a probability, and mode 3 divides by 256, so 64 becomes 0.25; modes 0 and
	 * 1 pass a count of nogoods, taken directly in mode 0 and as a proportion of the tuple space
	 * in mode 1.
	 */
	private Constraint buildExplicitConstraint(Variable[] variables,long constraintSeed,int[] tuple) {
		Parameters p = (Parameters) parameters;
		if (p.tightnessMode == 2 || p.tightnessMode == 3)
			return new RandomExtensionConstraint(this, variables,(p.tightnessMode == 2 ?  p.tightness : p.tightness / 256), constraintSeed, tuple);	
		else
			return new RandomExtensionConstraint(this, variables,(p.tightnessMode == 0 ?  (long) p.tightness : computeNbUnallowedTuplesFrom(variables, p.tightness)),constraintSeed, p.incompatibilityGraphType, tuple);	
	}
	
	
	protected void addConstraints() {
		Parameters p = (Parameters) parameters;
		Random random = new Random(p.seed);
		// With alwaysSatisfiable off, solution and tuple stay null, and a null tuple is passed to
		// every constraint.
		int[] solution = p.alwaysSatisfiable ? computeRandomSolution(random) : null;
		forcedSolution = solution;
		int[] tuple = p.alwaysSatisfiable ? new int[p.arity] : null;
		ProportionRandomListGenerator r = new CoarseProportionRandomListGenerator(p.nbVariables,p.arity,p.seed);
		int[][] elements = r.selectTuples(p.nbConstraints,p.constraintGraphType,p.repetition, false);
		for(int i = 0 ; i < elements.length ; i++) {
			Variable[] variables = new Variable[p.arity];
			for(int j = 0 ; j < variables.length ; j++) {
				variables[j] = getVariable(elements[i][j]);
				// The projection of the forced solution onto the scope is handed to the
				// constraint, so that this assignment can be kept allowed.
				if (p.alwaysSatisfiable)
					tuple[j] = solution[variables[j].getId()];
			}
			// Seeds are drawn in constraint order, so reordering the loop or the solution draw
			// changes every generated relation.
			addConstraint(buildExplicitConstraint(variables, random.nextLong(),tuple));
		}
	}

	public static void main(String []args) {
		// Arguments are registered first because Parameters reads all its values through
		// ArgumentsManager.
		ArgumentsManager.setArguments(args);
		new Problem0();
	}
}
