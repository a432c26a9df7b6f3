/*
 * Builds a random graph-colouring instance: one variable per node with domain 0 to nbColors-1, and
 * nbEdges node pairs from a seeded random generator, each pair constrained to take different
 * colours. The seed is offset by the instance number so that successive instances get different
 * graphs.
 */
package problems.graphColorability;

import norvetix.constraints.binary.DifferentFrom;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.randomLists.FineProportionRandomListGenerator;
import norvetix.tools.randomLists.ProportionRandomListGenerator;

public class Problem0 extends Problem {

	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters(numInstance);
	}
	
	// Private types, variables, and methods
	
	class Parameters implements IParameters {
		int nbNodes = ArgumentsManager.getIntParameter("nbNodes", "Nb of nodes : ", 1,10000);
		int nbEdges = ArgumentsManager.getIntParameter("nbEdges", "Nb of edges : ", 1,10000);
		int nbColors = ArgumentsManager.getIntParameter("nbColors", "Nb of colors : ", 1,10000);
		int seed;		
		Parameters(int numInstance) {
			// Instance k uses the given seed plus k; seed 5 gives seeds 5, 6 and 7 for instances
			// 0, 1 and 2.
			seed = ArgumentsManager.getIntParameter("seed", "Seed : ", 0,10000) + numInstance;
		}
	}
	
	@Override
	public String getName() {
		@SuppressWarnings("hiding")
		Parameters p = (Parameters) parameters;
		return "graph Colorability ("+p.nbNodes+","+p.nbEdges+","+p.nbColors+","+p.seed+")";
	}

	@Override
	protected void addVariables() {
		@SuppressWarnings("hiding")
		Parameters p = (Parameters) parameters;
		// Node i becomes variables[i], which addConstraints relies on when it turns generated
		// indices into variables; nbColors 3 gives the domain {0,1,2}.
		for (int i = 0; i < p.nbNodes; i++) addVariable(new Variable(this,0,p.nbColors-1));	
	}

	@Override
	protected void addConstraints() {
		@SuppressWarnings("hiding")
		Parameters p = (Parameters) parameters;
		ProportionRandomListGenerator r = new FineProportionRandomListGenerator(p.nbNodes, 2, p.seed);
		r.selectTuples(p.nbEdges, 1, false, false);
		int[][] elements = r.getTuples();
		for (int i = 0; i < elements.length; i++) {
			// Each tuple's two entries are used directly as indices into variables, giving one
			// binary inequality per selected pair.
			addConstraint(new DifferentFrom(this, new Variable[] {variables[elements[i][0]],variables[elements[i][1]]}));
		}	
	}

}
