package problems.graceful;

import norvetix.constraints.global.AllDifferent;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

public class Problem0 extends Problem {

	@Override
	public String getName() {
		return "Graceful";
	}

	@Override
	public String getInstanceName() {
		String s = "graceful-";
		if (((Parameters) parameters).model == 1) {
			s += "-K" + ((Parameters) parameters).m + "-P"+((Parameters) parameters).n;
		}
		return s;
	}

	@Override
	public String getDescription() {
		return "This is a graceful graph instance";
	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters();
		((Parameters) parameters).m += numInstance;
	}
	
	// Private types, variables, and methods
	
	class Parameters implements IParameters {
		int model = ArgumentsManager.getIntParameter("model", "Model : ", 1,5);
		int m = ArgumentsManager.getIntParameter("m", "m : ", 1,500); // clique size for model==1
		int n = ArgumentsManager.getIntParameter("n", "n : ", 1,500);  // number of cliques for model==1	
		boolean global = ArgumentsManager.getBooleanParameter("global", "Do you want to use the global allDiff (yes/no) : ");
	}

	private int nbEdges; //nb of edges in the graph
	private Variable[][] cliqueNodes; // for the model, variables corresponding to the nodes of the cliques
	@SuppressWarnings("hiding")
	private Variable[][] cliqueEdges; // for the model, variables corresponding to the edges of the cliques
	@SuppressWarnings("hiding")
	private Variable[][] cliqueInterEdges; // for the model, variables corresponding to the inter edges in the cliques

	@Override
	protected void addVariables() {
		int i,j,k;
		Variable x;
		int cpt;
		Parameters p = (Parameters) parameters; // just in order to have a short name
		
		// Edge count of n cliques of m nodes each, plus m edges joining each consecutive pair of
		// cliques; e.g. m=3, n=2 gives 3*2*2/2 + 3*1 = 9. Node values run 0..nbEdges so each edge
		// label can equal one node difference.
		nbEdges = p.m*(p.m-1)*p.n/2 + p.m*(p.n-1); // we assume that the clique model is used
		cliqueNodes = new Variable[p.n][p.m];
		for (i = 0; i < p.n; i++) {
			for (j = 0; j < p.m; j++) {
				x = new Variable(this,0,nbEdges);
				cliqueNodes[i][j] = x;
				addVariable(x);
			}
		}
		// One edge variable per unordered node pair (j,k) with j<k, numbered by cpt in the same
		// order that addConstraints walks, so index cpt links each pair to its edge.
		cliqueEdges = new Variable[p.n][p.m*(p.m-1)/2];
		for (i = 0; i < p.n; i++) {
			cpt = 0;
			for (j = 0; j < p.m-1; j++) {
				for (k = j+1; k < p.m; k++) {
					// Distinct nodes give a nonzero absolute difference, so edge labels start at
					// 1.
					x = new Variable(this,1,nbEdges); // value 0 not possible
					cliqueEdges[i][cpt] = x;
					addVariable(x);
					cpt++;
				}
			}
		}
		// Node j of clique i is linked to node j of clique i+1, so there are n-1 inter rows of m
		// edges each; with n=1 this is empty.
		cliqueInterEdges = new Variable[p.n-1][p.m];
		for (i = 0; i < p.n-1; i++) {
			for (j = 0; j < p.m; j++) {
				x = new Variable(this,1,nbEdges); // value 0 not possible
				cliqueInterEdges[i][j] = x;
				addVariable(x);
			}
		}
	}
	
	@Override
	protected void addConstraints() {
		int i,j,k;
		IntensionConstraint c;
		Variable[] t;
		String predicate;
		int cpt;
		Parameters p = (Parameters) parameters; // to have a short name
			
		//intra-clique constraints
		for (i = 0; i < p.n; i++) {
			// cpt must restart per clique and advance in the same j<k order as in addVariables, or
			// edges get tied to the wrong node pair.
			cpt = 0;
			for (j = 0; j < p.m-1; j++) {
				for (k = j+1 ; k < p.m; k++) {
					t = new Variable[] {cliqueNodes[i][j], cliqueNodes[i][k], cliqueEdges[i][cpt]};
					// Edge label equals |node j - node k|, the graceful labelling rule.
					predicate = PredicateTokens.eq(PredicateTokens.abs(PredicateTokens.sub(t[0], t[1])),t[2]);
					c = new IntensionConstraint(this,t,predicate);
					addConstraint(c);
					cpt ++;
				}
			}
		}
		// inter-clique constraints
		for (i = 0; i < p.n-1; i++) {
			for (j = 0; j < p.m; j++) {
				// Joins node j of clique i to node j of clique i+1, matching
				// cliqueInterEdges[i][j].
				t = new Variable[] {cliqueNodes[i][j], cliqueNodes[i+1][j], cliqueInterEdges[i][j]};
				predicate = PredicateTokens.eq(PredicateTokens.abs(PredicateTokens.sub(t[0], t[1])),t[2]);
				c = new IntensionConstraint(this,t,predicate);
				addConstraint(c);
			}
		}		
		// all different constraints
		{
			// Nodes and edges are kept in separate arrays: node labels must differ among
			// themselves and edge labels among themselves, but a node may share a value with an
			// edge.
			Variable[] tn = new Variable[p.n*p.m]; // nodes
			Variable[] te = new Variable[nbEdges]; // edges
			cpt = 0;
			for (i = 0; i < cliqueNodes.length; i++)
				for (j = 0; j < cliqueNodes[i].length; j++)
					tn[cpt++] = cliqueNodes[i][j];
			cpt = 0;
			for (i = 0; i < cliqueEdges.length; i++)
				for (j = 0; j < cliqueEdges[i].length; j++)
					te[cpt++] = cliqueEdges[i][j];
			// cpt is not reset here, so inter edges follow the clique edges; together they fill te
			// exactly when nbEdges matches the formula used in addVariables.
			for (i = 0; i < cliqueInterEdges.length; i++)		
				for (j = 0; j < cliqueInterEdges[i].length; j++)
					te[cpt++] = cliqueInterEdges[i][j];
			
			if (!((Parameters) parameters).global) {  
				// no global constraint. We post binary constraints. 
				for (i = 0; i < tn.length-1; i++) {
					for (j = i+1; j < tn.length; j++) {
						t = new Variable[] {tn[i],tn[j]};
						predicate = PredicateTokens.ne(t[0], t[1]);
						c = new IntensionConstraint(this,t,predicate);
						addConstraint(c);
					}
				}
				for (i = 0; i < te.length-1; i++) {
					for (j = i+1; j < te.length; j++) {
						t = new Variable[] {te[i],te[j]};
						predicate = PredicateTokens.ne(t[0], t[1]);
						c = new IntensionConstraint(this,t,predicate);
						addConstraint(c);
					}
				}
			}
			else { // global allDifferent constraints on nodes and on edges
				addConstraint(new AllDifferent(this,tn) );
				addConstraint(new AllDifferent(this,te) );	
			}				
		}
	}
}
