package problems.colorabilitySmallWorld;

import norvetix.constraints.binary.DifferentFrom;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * 
 * this colorabilty problem is built on a graph obtained by merging a ring graph and a random graph,
 * the goal being to produce a graph that verifies small world properties.
 *
 */
public class Problem0 extends Problem {

	private Random random ;

	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters(numInstance);
	}
	
	class Parameters implements IParameters {
		int nbNodes = ArgumentsManager.getIntParameter("nbNodes" , "Nb of nodes : " , 3 , 10000) ;
		// The random graph draws nbNodes * nbEdges distinct edges among nbNodes * (nbNodes - 1) / 2 pairs.
		int nbEdges = ArgumentsManager.getIntParameter("nbEdges" , "Nb of edges : " , 1 , (nbNodes - 1) / 2) ;
		int nbColors = ArgumentsManager.getIntParameter("nbColors" , "Nb of colors : " , 1 , 10000) ;
		int seed ;
		double shuffleProbability = ArgumentsManager.getDoubleParameter("shuffleProbability" , "Shuffle Probability" , 0D , 1D) ;

		/**
		 * The seed is shifted by the instance number so that successive instances build different
		 * random graphs.
		 */
		Parameters(int numInstance) {
			seed = ArgumentsManager.getIntParameter("seed" , "Seed : " , 0 , 10000) + numInstance;
		}
		
	}
	
	@Override
	public String getName() {
		Parameters p = ((Parameters) parameters);
		return "graph Colorability (" + p.nbNodes + "," + p.nbEdges + "," + p.nbColors + "," + p.seed + ")" ;
	}

	@Override
	protected void addVariables() {
		Parameters p = ((Parameters)parameters) ;
		// The first nbColors nodes get domains 0..i, so node i can only take a color up to i,
		// which removes color permutations among them.
		for (int i = 0 ; i < p.nbColors && i < p.nbNodes ; i++)
			addVariable(new Variable(this, 0, i)) ;
		for (int i = p.nbColors ; i < p.nbNodes ; i++)
			addVariable(new Variable(this, 0, p.nbColors - 1)) ;
	}

	@Override
	protected void addConstraints() {
		Parameters p = ((Parameters)parameters) ;
		random = new Random(p.seed);

		// Start with a ring graph in which each vertex is connected to its nbEdges following neighbors.
		Vector<int[]> ringGraph = new Vector<int[]>((variables.length + 1) * p.nbEdges);
		for (int v = 0 ; v < variables.length ; v++) {
			for (int i = 1 ; i <= p.nbEdges ; i++) {
				int[] edge = new int[2];
				edge[0] = v;
				edge[1] = ring(v, i);
				// Edges are stored with the smaller index first, so isInGraph can compare them
				// with Arrays.equals whatever the direction.
				Arrays.sort(edge);
				ringGraph.add(edge);
			}
		}

		// Generate a random graph.
		Vector<int[]> randomGraph = new Vector<int[]>((variables.length + 1) * p.nbEdges);
		for (int v = 0 ; v < variables.length ; v++) {
			for (int i = 1 ; i <= p.nbEdges ; i++) {
				int[] edge = new int[2];
				// Self-loops and edges already drawn are redrawn; the bound on nbEdges leaves a pair
				// not drawn yet.
				do {
					edge[0] = random.nextInt(variables.length);
					do {
						edge[1] = random.nextInt(variables.length);
					} while (edge[0] == edge[1]);
					Arrays.sort(edge);
				} while (isInGraph(edge, randomGraph));
				randomGraph.add(edge);
			}
		}

		// Merge the two graphs with respect to the specified shuffle probability.
		Vector<int[]> graph = new Vector<int[]>((variables.length + 1) * p.nbEdges);
		Vector<Integer> removed = new Vector<Integer>();
		// The ring and random graphs have the same size and order, so index i of a removed ring
		// edge picks the random edge at the same index as its replacement.
		for (int i = 0 ; i < ringGraph.size() ; i++) {
			if (random.nextDouble() < p.shuffleProbability) {
				removed.add(i);
			}
			else {
				graph.add(ringGraph.get(i));
			}
		}
		for (int i : removed) {
			if (! isInGraph(randomGraph.get(i), graph))
				graph.add(randomGraph.get(i));
			else {
				// When the random edge is already present, the ring edge is put back instead, so
				// the edge count stays close to the ring count.
				if (! isInGraph(ringGraph.get(i), graph))
					graph.add(ringGraph.get(i));
			}			
		}

		for (int[] edge : graph) {
			addConstraint(new DifferentFrom(this, new Variable[] { variables[edge[0]], variables[edge[1]] }));
		}
	}
	
	
	private boolean isInGraph(int[] edge, Vector<int[]> graph) {
		for (int[] seekEdge : graph) {
			if (Arrays.equals(edge, seekEdge)) {
				return true;
			}
		}
		return false;
	}

	private int ring(int v, int i) {
		// Only positive offsets up to nbEdges are passed, so the wrap below is enough when nbEdges
		// does not exceed the number of nodes.
		int r = v + i;
		if (r >= variables.length)
			return r - variables.length;
		else if (r < 0)
			return r + variables.length;
		else
			return r;
	}

}
