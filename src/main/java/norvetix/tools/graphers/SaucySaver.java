package norvetix.tools.graphers;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.SoftExtensionConstraint;
import norvetix.constraints.global.AllDifferent;
import norvetix.problem.Variable;
import norvetix.tools.Stopwatch;
import norvetix.tools.elements.Elements;
import norvetix.xml.OutputManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computes generators of the group of variable symmetries of an instance. The instance is saved as a coloured graph in the input format of the external symmetry
 * program "saucy" (found on the PATH), which returns generators of the automorphism group of the graph; the generators are kept as cycles over variable ids.
 * 
 * The graph has one vertex per variable, coloured by its domain, and one vertex per constraint, coloured by its relation (the set of allowed tuples of real values). A
 * constraint over distinct variables whose relation does not change when its positions are permuted is linked directly to its variables; otherwise a vertex per
 * position (coloured by the relation and the position) lies between the constraint and the variable at that position. A constraint whose relation is not computed
 * (too many tuples, or soft) gets a colour of its own. Any automorphism of this graph maps variables onto variables with the same domain and constraints onto
 * constraints with the same relation, so it is a symmetry of the instance.
 * 
 * Input written for the program (vertices are numbered from 0 and sorted by colour):
 * 
 * <pre>
 * nbVertices nbEdges nbColours
 * first vertex of colour 1, ..., first vertex of colour nbColours-1
 * u v   (one line per edge)
 * </pre>
 * 
 * Output read from the program: one generator per line, written as cycles of vertices, e.g. (0 3)(1 2); other lines are ignored.
 */
public class SaucySaver {

	// ************************************************************************
	// ***** Constants
	// ************************************************************************

	/**
	 * The name of the external program (looked for on the PATH).
	 */
	public static final String COMMAND = "saucy";

	/**
	 * The maximal number of tuples enumerated to identify the relation of a constraint; a larger constraint gets a colour of its own.
	 */
	private static final long TUPLES_LIMIT = 100000;

	/**
	 * This captures the content between a pair of parentheses, such as "0 3" in "(0 3)(1 2)".
	 */
	private static final Pattern CYCLE = Pattern.compile("\\(([^)]*)\\)");

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	private Variable[] variables;

	private Collection<Constraint> constraints;

	/**
	 * The colour of each vertex of the graph (in order of creation: variables first).
	 */
	private List<Integer> colours = new ArrayList<Integer>();

	/**
	 * The ids of colours, keyed by their description.
	 */
	private Map<String, Integer> colourIds = new HashMap<String, Integer>();

	/**
	 * The edges of the graph (pairs of vertices in order of creation), without duplicates.
	 */
	private Set<List<Integer>> edges = new LinkedHashSet<List<Integer>>();

	/**
	 * The generators of the symmetry group, each one given as a list of cycles of variable ids.
	 */
	private List<List<int[]>> generators = new ArrayList<List<int[]>>();

	private Stopwatch stopwatch;

	public List<List<int[]>> getGenerators() {
		return generators;
	}

	public Stopwatch getStopwatch() {
		return stopwatch;
	}

	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Builds the coloured graph of the given variables and constraints and computes the generators of its automorphism group (restricted to variables). With no program
	 * available, the list of generators is empty.
	 */
	public SaucySaver(Variable[] variables, Collection<Constraint> constraints) {
		stopwatch = new Stopwatch();
		this.variables = variables;
		this.constraints = constraints;
		// The graph must be complete before computeGenerators writes it to the file.
		buildGraph();
		computeGenerators();
		stopwatch.stop();
	}

	// ************************************************************************
	// ***** Building the graph
	// ************************************************************************

	private int addVertex(String colourKey) {
		Integer colour = colourIds.get(colourKey);
		if (colour == null) {
			// Colour ids follow the order in which keys first appear, and equal keys share a
			// colour.
			colour = colourIds.size();
			colourIds.put(colourKey, colour);
		}
		colours.add(colour);
		return colours.size() - 1;
	}

	private void addEdge(int u, int v) {
		// Pairs are normalised so that (u, v) and (v, u) are one edge. Insertion order keeps the
		// written file deterministic.
		edges.add(u < v ? Arrays.asList(u, v) : Arrays.asList(v, u));
	}

	/**
	 * Returns the description of the current domain of the variable (its values), so that only variables with the same values may be exchanged.
	 */
	private static String domainKeyOf(Variable variable) {
		return variable.getDomain().getStringListOfValues();
	}

	/**
	 * Returns the current indexes of the domain of the variable.
	 */
	private static int[] presentIndexesOf(Variable variable) {
		Elements elements = variable.getDomain().getElements();
		int[] indexes = new int[elements.getNbPresentElements()];
		int i = 0;
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index))
			indexes[i++] = index;
		return indexes;
	}

	/**
	 * Returns the set of allowed tuples of the constraint, given by their ranks in the enumeration of the Cartesian product of current domains (first position varying
	 * slowest), or null if there are too many tuples.
	 */
	private static BitSet allowedTuplesOf(Constraint constraint) {
		Variable[] scope = constraint.getInvolvedVariables();
		int[][] indexes = new int[scope.length][];
		long size = 1;
		for (int i = 0; i < scope.length; i++) {
			indexes[i] = presentIndexesOf(scope[i]);
			// The limit is tested after each factor, so the product cannot overflow. For example,
			// three domains of 50 give 50, 2500, then 125000, so null is returned.
			size *= indexes[i].length;
			if (size > TUPLES_LIMIT)
				return null;
		}
		// The cast is within int range since size is at most TUPLES_LIMIT.
		BitSet allowed = new BitSet((int) size);
		// An empty domain means no tuple, so the bit set is empty.
		if (size == 0)
			return allowed;
		int[] positions = new int[scope.length];
		int[] values = new int[scope.length];
		for (int rank = 0; rank < size; rank++) {
			// The constraint is checked on real values, not on indexes.
			for (int i = 0; i < scope.length; i++)
				values[i] = scope[i].getDomain().toValue(indexes[i][positions[i]]);
			if (constraint.checkRealValues(values))
				allowed.set(rank);
			// This works as an odometer: the last position varies fastest. For example, with sizes
			// 2 and 3, tuple (1, 2) has rank 1*3+2 = 5.
			for (int i = scope.length - 1; i >= 0; i--) {
				if (++positions[i] < indexes[i].length)
					break;
				positions[i] = 0;
			}
		}
		return allowed;
	}

	/**
	 * Returns true if the relation, over positions that all have the same domain of size d, is unchanged by any permutation of positions (checked on the two generators
	 * of the symmetric group: the exchange of the first two positions and the rotation).
	 */
	private static boolean isSymmetric(BitSet allowed, int arity, int d) {
		int[] tuple = new int[arity];
		for (int rank = allowed.nextSetBit(0); rank >= 0; rank = allowed.nextSetBit(rank + 1)) {
			int r = rank;
			for (int i = arity - 1; i >= 0; i--) {
				// Decoding uses base d, which is valid only because every position has the same
				// present values.
				tuple[i] = r % d;
				r /= d;
			}
			int swapped = 0, rotated = 0;
			for (int i = 0; i < arity; i++) {
				// Closure under these two permutations implies closure under the whole symmetric
				// group. With arity 2, the rotation equals the exchange.
				swapped = swapped * d + tuple[i == 0 ? 1 : i == 1 ? 0 : i];
				rotated = rotated * d + tuple[(i + 1) % arity];
			}
			if (!allowed.get(swapped) || !allowed.get(rotated))
				return false;
		}
		return true;
	}

	private void buildGraph() {
		// Vertex k is variables[k], and edges use variable ids as vertices, so ids must run from 0
		// to n-1 in array order.
		for (Variable variable : variables)
			addVertex("V " + domainKeyOf(variable));
		for (Constraint constraint : constraints) {
			Variable[] scope = constraint.getInvolvedVariables();
			String relation = null;
			boolean symmetric = false;
			// with a repeated variable, the positions of the scope are kept apart (as for a relation that is not symmetric)
			boolean distinct = new HashSet<Variable>(Arrays.asList(scope)).size() == scope.length;
			// An AllDifferent relation is not enumerated. It is symmetric only over distinct
			// variables.
			if (constraint instanceof AllDifferent) {
				relation = "allDifferent";
				symmetric = distinct;
			} else if (!(constraint instanceof SoftExtensionConstraint)) {
				// Soft constraints are not enumerated and fall back to a colour of their own.
				BitSet allowed = allowedTuplesOf(constraint);
				if (allowed != null) {
					StringBuilder sb = new StringBuilder("R");
					boolean sameDomains = true;
					for (Variable variable : scope) {
						sb.append(" ").append(domainKeyOf(variable)).append(" /");
						// Exchanging positions is only valid between positions with the same
						// domain.
						sameDomains = sameDomains && domainKeyOf(variable).equals(domainKeyOf(scope[0]));
					}
					// The domains are part of the key, so equal bit sets compare relations over
					// the same tuple enumeration.
					sb.append(" ").append(Arrays.toString(allowed.toLongArray()));
					relation = sb.toString();
					// A unary relation has a single position, so it is always symmetric.
					symmetric = scope.length == 1 || (distinct && sameDomains && isSymmetric(allowed, scope.length, scope[0].getDomain().getCurrentSize()));
				}
			}
			if (relation == null) // a colour of its own: the constraint and its variables are fixed by any automorphism
				relation = "C" + constraint.getId();
			// The prefix and the arity keep symmetric and ordered constraint vertices in different
			// colours.
			int vertex = addVertex((symmetric ? "S " : "O ") + scope.length + " " + relation);
			// Position vertices carry their index in their colour, so an automorphism maps each
			// position onto the same position.
			for (int i = 0; i < scope.length; i++) {
				if (symmetric)
					addEdge(vertex, scope[i].getId());
				else {
					int position = addVertex("P " + i + " " + scope.length + " " + relation);
					addEdge(vertex, position);
					addEdge(position, scope[i].getId());
				}
			}
		}
	}

	// ************************************************************************
	// ***** Running the program
	// ************************************************************************

	/**
	 * Writes the graph in the input format of the program; vertices are renumbered so that they are sorted by colour (newIds[old] = new).
	 */
	private void writeGraph(File file, int[] newIds, int[] oldIds) throws IOException {
		int nbColours = colourIds.size();
		// This is a counting sort, where colourStarts[c] is the first new id of colour c. For
		// example, colours [1, 0, 1] give starts [0, 1, 3] and new ids 1, 0, 2.
		int[] colourStarts = new int[nbColours + 1];
		for (int colour : colours)
			colourStarts[colour + 1]++;
		for (int c = 0; c < nbColours; c++)
			colourStarts[c + 1] += colourStarts[c];
		int[] next = Arrays.copyOf(colourStarts, nbColours);
		for (int v = 0; v < colours.size(); v++) {
			newIds[v] = next[colours.get(v)]++;
			oldIds[newIds[v]] = v;
		}
		try (PrintWriter out = new PrintWriter(file)) {
			out.println(colours.size() + " " + edges.size() + " " + nbColours);
			StringBuilder sb = new StringBuilder();
			// Colour 0 always starts at 0, so only the starts of colours 1 and above are written.
			for (int c = 1; c < nbColours; c++)
				sb.append(c > 1 ? " " : "").append(colourStarts[c]);
			out.println(sb);
			for (List<Integer> edge : edges)
				out.println(newIds[edge.get(0)] + " " + newIds[edge.get(1)]);
		}
	}

	/**
	 * Parses a line of the output of the program as a generator (a sequence of cycles of vertices, renumbered as in the input) and returns its cycles over variable
	 * ids (oldIds gives the id of each renumbered vertex; the first nbVariables ids are those of variables), or null if the line is not a generator. Each cycle starts
	 * with its smallest variable id and cycles are sorted by it, so that the first cycle starts with the smallest variable moved by the generator (the one that the
	 * ordering constraints, given on variables sorted by id, compare first); vertices are renumbered by colour, which may not follow variable ids.
	 */
	static List<int[]> parseGenerator(String line, int[] oldIds, int nbVariables) {
		line = line.trim();
		if (!line.startsWith("("))
			return null;
		List<int[]> cycles = new ArrayList<int[]>();
		Matcher matcher = CYCLE.matcher(line);
		while (matcher.find()) {
			// Vertices may be separated by spaces or commas.
			String[] tokens = matcher.group(1).trim().split("[\\s,]+");
			// A cycle with a single vertex moves nothing and is skipped.
			if (tokens.length < 2)
				continue;
			int[] cycle = new int[tokens.length];
			boolean onVariables = true;
			for (int i = 0; i < tokens.length; i++) {
				// Vertices are mapped back to their creation order, where numbers below
				// nbVariables are variables.
				cycle[i] = oldIds[Integer.parseInt(tokens[i])];
				onVariables = onVariables && cycle[i] < nbVariables;
			}
			// Only variable vertices have "V " colours, so a cycle lies either wholly on variables
			// or wholly off them.
			if (onVariables)
				cycles.add(cycle);
		}
		for (int[] cycle : cycles) {
			int min = 0;
			for (int i = 1; i < cycle.length; i++)
				if (cycle[i] < cycle[min])
					min = i;
			// Rotating a cycle leaves the permutation unchanged.
			int[] copy = cycle.clone();
			for (int i = 0; i < cycle.length; i++)
				cycle[i] = copy[(min + i) % cycle.length];
		}
		cycles.sort((cycle1, cycle2) -> Integer.compare(cycle1[0], cycle2[0]));
		return cycles;
	}

	private void computeGenerators() {
		File file = null;
		try {
			// The temporary file is deleted in the finally block, including on the early return.
			file = File.createTempFile("symmetry", ".saucy");
			int[] newIds = new int[colours.size()], oldIds = new int[colours.size()];
			writeGraph(file, newIds, oldIds);
			Process process;
			try {
				// Error output is discarded so the program cannot block on a full error pipe.
				process = new ProcessBuilder(COMMAND, file.getAbsolutePath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			} catch (IOException e) {
				OutputManager.printInfo("no symmetry program (" + COMMAND + ") found on the PATH: no generator");
				return;
			}
			// All output is read before waitFor, otherwise the program could block on a full
			// output pipe.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					List<int[]> generator = parseGenerator(line, oldIds, variables.length);
					// A generator that moves only non-variable vertices leaves no cycle and is
					// dropped.
					if (generator != null && generator.size() > 0)
						generators.add(generator);
				}
			}
			int exitValue = process.waitFor();
			// Generators already read are kept despite a non-zero exit code.
			if (exitValue != 0)
				OutputManager.printInfo("the symmetry program (" + COMMAND + ") ended with code " + exitValue);
		} catch (IOException e) {
			OutputManager.printInfo("symmetry computation failed: " + e.getMessage());
		} catch (InterruptedException e) {
			// The interrupt flag is restored. Only waitFor throws this, after all output has been
			// read, so the generators are complete.
			Thread.currentThread().interrupt();
		} finally {
			if (file != null)
				file.delete();
		}
	}
}
