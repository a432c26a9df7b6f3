/*
 * Models a Towers of Hanoi instance as a chain of variables, each encoding a whole disc
 * configuration as a number in base nbTowers. setParametersOfInstance must run first, since it
 * sizes the state0, state1 and frozenTowers scratch arrays that every HanoiConstraint built in
 * addConstraints, and getStringAssignment too, then share and overwrite.
 */
package problems.hanoi;

import norvetix.exceptions.MissingImplementationException;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.math.BasisConvertor;

public class Problem0 extends Problem {
	
	public String getName() {
		return "Hanoi Towers";
	}
	
	public String getInstanceName() {
		return "hanoi_" + ((Parameters)parameters).nbDiscs;
	}

	public String getDescription() {
		int nbDiscs = ((Parameters)parameters).nbDiscs;
		return "This is the Hanoi towers problem instance whith " + nbDiscs + " discs.";
	}

	private final int nbTowers = HanoiConstraint.NB_TOWERS;
	
    private int[] state0;
    
    private int[] state1;
    
    private boolean[] frozenTowers;
    
    protected void setParametersOfInstance(int numInstance) {
   		parameters = new Parameters();
   		// The disc count read from the arguments is shifted by the instance number, so instance 2
   		// with nbDiscs 3 uses 5 discs.
   		int nbDiscs = ((Parameters)parameters).nbDiscs += numInstance;
   		state0 = new int[nbDiscs];
   		state1 = new int[nbDiscs];
   		frozenTowers = new boolean[nbTowers];
	}

   	class Parameters implements IParameters {
   		int nbDiscs = ArgumentsManager.getIntParameter("nbDiscs", "Number of discs : ", 2, 1000);
   		boolean binaryVersion = ArgumentsManager.getBooleanParameter("binary", "Binary version (yes/no) : ");
   	}
    
    protected void addVariables() {
    	Parameters p = (Parameters)parameters;
    	// Each disc sits on one of nbTowers towers, so 3 discs give 27 codes, 0 to 26.
    	int nbStates = (int)Math.pow(nbTowers, p.nbDiscs);
        addVariable(new Variable(this, new int[] { 1, 2 }));
    	// For 3 discs nbSteps is 7 and the loop adds 4 free variables, so with the two
    	// fixed-domain ends the chain holds 6 variables.
    	int nbSteps = (int)Math.pow(2, p.nbDiscs) - 1;
        for(int i = 1;i < nbSteps - 2;i++)
            addVariable(new Variable(this, 0, nbStates - 1));
        addVariable(new Variable(this, new int[] {nbStates - 3, nbStates - 2}));
    }
    
    protected void addConstraints() {
    	Parameters p = (Parameters)parameters;
        if (p.binaryVersion) {
	        // Each consecutive pair of chain variables gets one constraint, and all of them share
	        // the same scratch arrays.
	        for(int i = 0;i < variables.length - 1;i++) {
	        	HanoiConstraint hc = new HanoiConstraint(this, new Variable[] { variables[i], variables[i + 1] });
	        	hc.setDataStructures(frozenTowers,state0,state1);
	            addConstraint(hc);
	        }
        } else {
        	throw new MissingImplementationException();	
        }
    }
    
    public String getStringAssignment(Variable variable, int value) {
        String s = variable + "<-{";
        // Fills state0 with one tower index per disc taken from value, then prints those indices
        // comma-separated inside braces.
        BasisConvertor.getValueFor(value, state0, nbTowers);
        for(int i = 0;i < state0.length;i++)
            s += state0[i] + (i < state0.length - 1 ? "," : "}");
        return s;
    }
    
}
