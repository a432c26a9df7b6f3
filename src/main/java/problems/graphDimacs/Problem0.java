/*
 * Reads a DIMACS graph file and builds a colouring instance with one variable per node and one
 * binary constraint per edge. addVariables opens the file, skips to the problem line and creates
 * the variables; the open reader is kept in a field so that addConstraints continues from that
 * point, reads the edge lines and closes the file, so the two must run in that order. After
 * attaching, a greedy clique search over the posted constraints prints the size of the clique it
 * finds.
 */
package problems.graphDimacs;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class Problem0 extends Problem {

	@Override
	public String getName() {
		return "Graph Dimacs coloring";
	}

	@Override
	public String getInstanceName() {
		@SuppressWarnings("hiding")
		String s = ((Parameters) parameters).name;
		// Drops the file extension; a name without '.' is kept whole.
		if (s.lastIndexOf('.') != -1) s = s.substring(0,s.lastIndexOf('.'));
		// A name of x.col with 5 colours gives graph-x-5.
		return "graph-"+s+"-"+((Parameters) parameters).nbColors;
	}

	@Override
	public String getDescription() {
		return "This is graph Dimacs coloring from the http://mat.gsia.cmu.edu/COLOR04/ archive";
	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		// Instance k asks for the given number of colours plus k.
		parameters = new Parameters();
		((Parameters) parameters).nbColors += numInstance;
	}
	
	// Private types, variables, and methods
	
	class Parameters implements IParameters {
		String name = ArgumentsManager.getParameter("Name", "Name of the instance : ");
		int nbColors = ArgumentsManager.getIntParameter("Number", "Number of colors : ", 2,10000);
	}
	
	/**
	 * Shared between addVariables, which leaves it just past the problem line, and addConstraints,
	 * which reads the rest and closes it.
	 */
	private BufferedReader in;
	
	@Override
	protected void addVariables() {
		@SuppressWarnings("hiding")
		Parameters p = (Parameters) parameters;
		String name = p.name;
		try  {
			int i,nbNodes;
			in = new BufferedReader(new FileReader(name));

			String line;
			
			// skip initial empty and comment lines
			for (line = in.readLine(); line.length() == 0 || (line != null && line.charAt(0) == 'c') ; line = in.readLine());

			// The first non-comment line is the problem line, and its third token is the node
			// count.
			StringTokenizer st = new StringTokenizer(line);
			st.nextToken(); // should be "p"
			st.nextToken(); // format
			nbNodes = Integer.parseInt(st.nextToken());
			Integer.parseInt(st.nextToken()); // number of edges, not used
			
			// File nodes are numbered from 1, so node k maps to variables[k-1].
			for (i = 0; i < nbNodes; i++) addVariable(new Variable(this,0,p.nbColors-1));	
					
		} catch (IOException e) {
			System.out.println("Erreur ouverture fichier "+name+e);
			System.exit(1);
		}
		
	}
	
	@Override
	protected void addConstraints() {
		int n1,n2,d;
		String predicate;
		boolean[][] defined = new boolean[variables.length][variables.length];
		
		try  {
			String line = in.readLine();
			
			while (line != null) {
				line = line.trim();
				if (line.length() != 0 && line.charAt(0) != 'c') {
					if (line.charAt(0) == 'f' || line.charAt(0) == 'n') {
						System.out.println("f or n not taken into coount for the m\ufffdoment");
						System.exit(1);
					}
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken(); // should be "e"
					n1 = Integer.parseInt(st.nextToken());
					n2 = Integer.parseInt(st.nextToken());
					if (n1 == n2) {
						System.out.println("pb with line "+line);
						System.exit(1);
					}
					// An optional fourth token gives a distance d: 1 gives plain inequality,
					// otherwise |a-b| >= d, so with d 3 the colours 2 and 5 are accepted.
					d = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 1;
					if (!defined[n2-1][n1-1]) {
						Variable[] involvedVariables = new Variable[] {variables[n1-1],variables[n2-1]};
						assert(d > 0);
						predicate = (d == 1) ? PredicateTokens.ne(involvedVariables[0], involvedVariables[1]) 
											: PredicateTokens.ge(PredicateTokens.abs(PredicateTokens.sub(involvedVariables[0], involvedVariables[1])) , d);
						addConstraint(new IntensionConstraint(this,involvedVariables,predicate));
						defined[n1-1][n2-1] = true;
					}
				}
				line = in.readLine();
			}
			in.close();
		} 
		catch (IOException e) {
			System.out.println("Erreur fichier "+e);
			System.exit(1);
		}
	}
	
	/**
	 * Greedy clique: picks the remaining node with most constrained neighbours among remaining
	 * nodes, adds it, then removes it and every node not constrained with it, so each chosen node
	 * is adjacent to all earlier ones.
	 */
	private List <Variable> computeLargeClique() {
		@SuppressWarnings("hiding")
		List <Variable> list = new LinkedList <Variable>();
		@SuppressWarnings("hiding")
		boolean[] absent = new boolean[variables.length];
		if (minConstraintArity != 2 || maxConstraintArity !=2) throw new IllegalArgumentException();
		boolean finished = false;
		while (!finished) {
			int bestId = -1;
			int bestDegree = -1;
			for (int i = 0; i < absent.length; i++) {
				if (absent[i]) continue;
				int cpt = 0;
				for (int j = 0; j < variables.length; j++) {
					if (i != j && !absent[j] && variables[i].getBinaryConstraintWith(variables[j]) != null) cpt++;
				}
				// Strict comparison keeps the lowest index among nodes of equal degree.
				if (cpt > bestDegree) {
					bestDegree = cpt;
					bestId = i;
				}
			}
			// bestDegree stays -1 only when every node has been removed.
			if (bestDegree == -1) finished = true;
			else {
				list.add(variables[bestId]);
				absent[bestId] = true;
				for (int j = 0; j < variables.length; j++) {
					if (!absent[j] && variables[bestId].getBinaryConstraintWith(variables[j]) == null) absent[j] = true;
				}
			}
		}
		System.out.println("nb = "+list.size());
		return list;	
	}
	
	@Override
	protected void attachToCore() {
		super.attachToCore();
		computeLargeClique();
	}

}
