/*
 * Builds a random problem whose constraints are given implicitly: each RandomIntensionConstraint
 * receives a scope, a tightness byte, the instance id and a hash algorithm name instead of
 * explicit tuple lists. Parameters are read once per instance, addVariables creates nbVariables
 * variables over 0..domainSize-1, and addConstraints lays down up to two groups of constraints,
 * each with its own arity, count and tightness. When alwaysSatisfiable is set, a hidden solution
 * is drawn first and each constraint is handed its projection onto its scope.
 */
package problems.implicitRandomProblem;

import norvetix.constraints.random.RandomIntensionConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.randomLists.CoarseProportionRandomListGenerator;
import norvetix.tools.randomLists.ProportionRandomListGenerator;

import java.util.Random;

public class Problem0 extends Problem {

    /**
     * idInstance is kept outside the parameters because every constraint built later receives it.
     */
    protected void setParametersOfInstance(int numInstance) {
    	idInstance = numInstance;
        parameters = new Parameters(numInstance);
    }

    class Parameters implements IParameters {

        int nbVariables;

        int domainSize;

        int nbConstraints1;

        int arity1;

        int tightness1;

        int nbConstraints2;

        int arity2;

        int tightness2;

        long seed;

        int type;

        boolean repetition;

        boolean alwaysSatisfiable;

        String algorithm;

        Parameters(int numInstance) {
            nbVariables = ArgumentsManager.getIntParameter("nbVariabless", 
            		"Nb of variables : ", 1, 10000);
            domainSize = ArgumentsManager.getIntParameter("domainSize", 
            		"Domain Size : ", 2, 10000);
            nbConstraints1 = ArgumentsManager.getIntParameter(
            		"nbConstraints1", "Nb of constraints of group 1 : ", 1, 1000000);
            arity1 = ArgumentsManager.getIntParameter("arity1", 
            		"Constraint arity of group 1 : ", 2, 1000);
            tightness1 = ArgumentsManager
                    .getIntParameter("tightness1",
                            "Constraint tightness of group 1 (an integer value between 1 and 255)", 1, 255);
            nbConstraints2 = ArgumentsManager.getIntParameter(
            		"nbConstraints2", "Nb of constraints of group 2 : ", 0, 1000000);
            // When group 2 is empty, arity2 and tightness2 stay 0; addConstraintGroup returns
            // before using them.
            if (nbConstraints2 > 0) {
	            arity2 = ArgumentsManager.getIntParameter("arity2", 
	            		"Constraint arity of group 2 : ", 2, 1000);
	            tightness2 = ArgumentsManager
	                    .getIntParameter("tightness2",
	                            "Constraint tightness of group 2 (an integer value between 1 and 255)", 1, 255);
            }
            // Adding the instance number makes successive instances differ from the same base
            // seed, e.g. seed 10 gives 10, 11, 12 for instances 0, 1, 2.
            seed = ArgumentsManager.getLongParameter("seed", "Seed : ",
                    Long.MIN_VALUE, Long.MAX_VALUE)
                    + numInstance;
            String s = 
            	"  0 : unstructured \n"+
            	"  1 : connected \n"+
            	"  2 : balanced \n"+
            	"Your choice : ";
            type = ArgumentsManager.getIntParameter("type",
                    "Constraint Graph Type \n"+s, 0, 2);
            repetition = ArgumentsManager
                    .getBooleanParameter("repetition",
                            "Possibility of generating several constraints with same signature (yes/no) : ");
            alwaysSatisfiable = ArgumentsManager.getBooleanParameter(
                    "alwaysSatisfiable",
                    "Generation of satisfiable instances (yes/no) : ");
            algorithm = ArgumentsManager.getParameter("algorithm",
                    "Algorithm (MD5/SHA) : ");
            
        }
    }

    public String getName() {
        return "Implicit random problem";
    }

    protected void addVariables() {
        Parameters p = (Parameters) parameters;
        for (int i = 0; i < p.nbVariables; i++)
            addVariable(new Variable(this, 0, p.domainSize - 1));
    }

    /**
     * Returns null when alwaysSatisfiable is off; otherwise draws one value in 0..domainSize-1 per
     * variable from a Random seeded with seed, so the same seed always yields the same solution,
     * and records it as forcedSolution.
     */
    private int[] computeRandomSolution(long seed) {
        Parameters p = (Parameters) parameters;
        int[] solution = null;
        
        if (p.alwaysSatisfiable) {
            Random random = new Random(seed);
            solution = new int[p.nbVariables];
            for (int i = 0; i < solution.length; i++)
                solution[i] = random.nextInt(p.domainSize);
            forcedSolution = solution;
        }
        return solution;
    }

    protected void addConstraintGroup(int arity, int nbConstraints,
            int tightness, long seed, int[] solution) {
        Parameters p = (Parameters) parameters;
        if (nbConstraints == 0)
        	return;
        // Scopes are drawn as arity-sized tuples of variable indices out of nbVariables, following
        // the graph type and repetition options.
        ProportionRandomListGenerator r = new CoarseProportionRandomListGenerator(
                p.nbVariables, arity, seed);
        r.selectTuples(nbConstraints, p.type, p.repetition,
                false);
        // Stays null when no solution was drawn, so solution is never read in that case.
        int [] tuple = p.alwaysSatisfiable ? new int[arity] : null;
        int[][] elements = r.getTuples();
        for (int i = 0; i < elements.length; i++) {
            Variable[] variables = new Variable[arity];
            for (int j = 0; j < variables.length; j++) {
                variables[j] = getVariable(elements[i][j]);
                if (p.alwaysSatisfiable) {
                    // solution is indexed by getId(), and values are copied in scope order so the
                    // tuple lines up with variables.
                    tuple[j] = solution[variables[j].getId()];
                }
            }
            // Tightness 1..255 is shifted into the signed byte range -127..127, e.g. 200 becomes
            // 72.
            addConstraint(new RandomIntensionConstraint(this,
                    variables, (byte) (tightness - 128), idInstance, p.algorithm, tuple));
        }
        
    }

    private int idInstance;
    
    protected void addConstraints() {
        Parameters p = (Parameters) parameters;
        int[] solution = computeRandomSolution(p.seed);
        
        // Group 2 draws its scopes from the complement of the seed, so that with equal arity the
        // two groups do not select the same variable scopes.
        addConstraintGroup(p.arity1, p.nbConstraints1, 
            p.tightness1, p.seed, solution);
        addConstraintGroup(p.arity2, p.nbConstraints2, 
                p.tightness2, ~p.seed, solution);
    }
}
