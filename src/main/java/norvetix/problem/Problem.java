package norvetix.problem;

import norvetix.Resolution;
import norvetix.constants.NorvetixConstants;
import norvetix.constraints.ConflictsStructure;
import norvetix.constraints.Constraint;
import norvetix.constraints.ConstraintBuilder;
import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.constraints.extension.Semantics;
import norvetix.constraints.extension.structures.Bits;
import norvetix.constraints.global.AllDifferent;
import norvetix.constraints.global.GlobalConstraint;
import norvetix.constraints.global.LexLt;
import norvetix.constraints.global.LexLt2;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.exceptions.MissingImplementationException;
import norvetix.instance.PredicateTokens;
import norvetix.instance.ReflectionManager;
import norvetix.instance.Toolkit;
import norvetix.instance.XMLManager;
import norvetix.problem.cliques.PathManager;
import norvetix.problem.domains.Domain;
import norvetix.solvers.Solver;
import norvetix.solvers.Statistics;
import norvetix.tools.IParameters;
import norvetix.tools.Stopwatch;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.graphers.SaucySaver;
import norvetix.xml.OutputManager;
import norvetix.xml.ProblemDocumentBuilder;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import problems.XSax.Problem0;

/**
 * This class is a representation of a constraint problem instance.
 * 
 */
public abstract class Problem {

	// ==============================================================================================
	// Input Instance File Management Functions
	// ==============================================================================================

	/**
	 * Input parameters for a new instance
	 * 
	 * @return the list of instance filenames (null if the entered name is neither a file nor a directory)
	 */
	protected static List<String> loadInstanceFilenames(final String[] suffixFilters) {
		// Returns a one-element list for a yes answer or a single file, a generated series for a
		// no answer, the matching files for a directory, and null when the path exists but is
		// neither a file nor a directory.
		List<String> instanceFilenames = new ArrayList<String>();
		String first = ArgumentsManager.getParameter("First", "Enter the name of a XML file, the name of a directory or a boolean (y/n) if you want to use the multimode : ");
		String s = first.toLowerCase();
		// A yes answer asks for one file name; this answer never checks that the file exists.
		if (s.equals("yes") || s.equals("y") || s.equals("1")) {
			instanceFilenames.add(ArgumentsManager.getParameter("Name ", "Name of the XML file : "));
			return instanceFilenames;
		} else if (s.equals("no") || s.equals("n") || s.equals("0")) {
			// For a series of instances, we need to put also the number and the suffix of the instance series
			s = "As you can run several instances with norvetix, you have to enter three parameters: first, the prefix of the instance series, second, the number of the instances, and third, the suffix of the instance series."
					+ "\nFor instance,"
					+ "assume that you have a series of problem instances called:"
					+ "\n\t problem0.xml \n\t problem1.xml \n\t...\n\t problem99.xml \nthat are put in ../problems/ wrt the current directory where you are going to run norvetix"
					+ " then you have to enter ../problems/problem as first argument, 5 as second argument if you want to start from the instance called problem5.xml, and .xml as"
					+ " third argument.";
			final String prefix = ArgumentsManager.getParameter("prefix", s + "\nName (prefix) of the instance series (without number and extension) : ");
			final int number = ArgumentsManager.getIntParameter("number ", " Number of the first file instance : ", 0, 1000000);
			final String suffix = ArgumentsManager.getParameter("suffix", "Extension (suffix) of the instance series : ");
			final int index = prefix.lastIndexOf(File.separatorChar);
			// The path keeps its trailing separator so that prefix, number and suffix can be
			// joined straight on. For example, ../problems/problem, 5 and .xml give
			// ../problems/problem5.xml, ../problems/problem6.xml and so on.
			final String instancePath = index == -1 ? "" : prefix.substring(0, index + 1);
			final String instanceFileNamePrefix = index == -1 ? prefix : prefix.substring(index + 1);
			// The number of generated names comes from the global instance count, not from the
			// files on disk, so names may point to files that do not exist.
			for (int i = 0; i < ArgumentsManager.getNbInstances(); i++)
				instanceFilenames.add(instancePath + instanceFileNamePrefix + (number + i) + suffix);
			return instanceFilenames;
		} else {
			final File file = new File(first);
			if (!file.exists())
				throw new IllegalArgumentException(file + " does not exist");
			if (file.isFile()) {
				instanceFilenames.add(first);
				return instanceFilenames;
			} else if (file.isDirectory()) {
				// A file is accepted when its name ends with any of the given suffixes; with an
				// empty filter array no file matches.
				Toolkit.selectInDirectory(instanceFilenames, file, ArgumentsManager.getNbInstances(), new FileFilter() {
					public boolean accept(final File f) {
						for (String s : suffixFilters)
							if (f.getName().endsWith(s))
								return true;
						return false;
					}
				});
				return instanceFilenames;
			} else {
				return null;
			}
		}
	}

	// ==============================================================================================
	// Various Structures
	// ==============================================================================================

	/**
	 * Builds and returns an array whose elements are thosas names of the specified variables
	 * 
	 * @param variables
	 * @return an array with the names of the specified variables
	 */
	public static String[] buildArrayWithVariableNamesOf(final Variable[] variables) {
		final String[] variableNames = new String[variables.length];
		for (int i = 0; i < variableNames.length; i++)
			variableNames[i] = variables[i].getName();
		return variableNames;
	}

	/**
	 * Builds and returns a string with the names of the specified variables (the names are just concatenated)
	 * 
	 * @param variables
	 * @return a string with the names of the specified variables
	 */
	public static String buildStringWithVariableNamesOf(final Variable[] variables) {
		// The 3 per name is only an initial capacity hint; the buffer grows as needed.
		final StringBuffer sb = new StringBuffer(variables.length * 3);
		for (int i = 0; i < variables.length; i++)
			sb.append(variables[i].getName());
		return sb.toString();
	}

	// ==============================================================================================
	// Attributes
	// ==============================================================================================

	/**
	 * The resolution this problem belongs to
	 */
	protected Resolution resolution;

	/**
	 * Its level in the resolution
	 */
	protected int levelInResolution;

	/**
	 * Its number if it is an instance of a family
	 */
	protected int instanceNumber;

	/**
	 * The variables of the problem. They are created by the developer and added by calling addVariable.
	 */
	protected Variable[] variables;

	/**
	 * The constraints of the problem. They are created by the developer and added by calling addConstraint.
	 */
	protected Constraint[] constraints;

	protected Constraint[] constraintsTriggeredUponBacktracking;

	public Constraint[] getConstraintsTriggeredUponBacktracking() {
		return constraintsTriggeredUponBacktracking;
	}

	/**
	 * The parameters of this instance
	 */
	protected IParameters parameters;

	/**
	 * The clique manager
	 */
	protected PathManager cliqueManager;

	protected int[] forcedSolution;

	public int[] getForcedSolution() {
		return forcedSolution;
	}

	// ==============================================================================================
	// Counters Management
	// ==============================================================================================

	/**
	 * The minimum degree of a variable.
	 */
	protected int minVariableDegree = Integer.MAX_VALUE;

	/**
	 * The maximum degree of a variable.
	 */
	protected int maxVariableDegree;

	/**
	 * The minimum domain size in the problem.
	 */
	protected int minVariableDomainSize = Integer.MAX_VALUE;

	/**
	 * The maximum domain size in the problem.
	 */
	protected int maxVariableDomainSize;

	/**
	 * The minimum arity of a constraint.
	 */
	protected int minConstraintArity = Integer.MAX_VALUE;

	/**
	 * The sum of all arities of constraints (for obtaining at the end, by division, the average arity).
	 */
	protected int sumOfConstraintArities;

	/**
	 * The maximum arity of a constraint.
	 */
	protected int maxConstraintArity;

	/**
	 * The maximum domain size of a constraint.
	 */
	protected long maxConstraintDomainSize;

	/**
	 * The number of relation types in this instance
	 */
	protected int nbRelationTypes;

	private int[] frontiers;

	public int[] getFrontiers() {
		return frontiers;
	}

	/**
	 * To indicate if it is a problem (NO), a maximization problem (MAX) or a minimization problem (MIN).
	 */
	protected NorvetixConstants.MinMaxNo optimization;

	/**
	 * The number of unary constraints
	 */
	protected int nbUnaryConstraints;

	/**
	 * The number of global constraints.
	 */
	protected int nbGlobalConstraints;

	/**
	 * The number of constraints that have been merged
	 */
	protected int nbMergedConstraints;

	/**
	 * The number of added constraints
	 */
	protected int nbAddedConstraints;

	/**
	 * The number of universal constraints (constraints that are ignored because they are obviously satisfied)
	 */
	protected int nbUniversalConstraints;

	/**
	 * The number of disconnected variables
	 */
	protected int nbDisconnectedVariables;

	/**
	 * The number of singleton domain variables
	 */
	protected int nbSingletonDomainVariables;

	/**
	 * The number of constraint checks performed in the resolution
	 */
	private long nbConstraintChecks;

	/**
	 * The number of validity checks
	 */
	private long nbValidityChecks;

	/**
	 * For specifying, if the problem has or not cumulatives
	 */
	private boolean hasCumulative;

	public void incrementNbMergedConstraint() {
		nbMergedConstraints++;
	}

	public void incrementNbAddedConstraints(int offset) {
		nbAddedConstraints += offset;
	}

	public void incrementNbUniversalConstraints() {
		nbUniversalConstraints++;
	}

	public void incrementNbDisconnectedVariables() {
		nbDisconnectedVariables++;
	}

	public void incrementNbSingletonDomainVariables() {
		nbSingletonDomainVariables++;
	}

	public void incrementNbUnaryConstraints(int offset) {
		nbUnaryConstraints += offset;
	}

	public void incrementNbGlobalConstraints() {
		nbGlobalConstraints++;
	}

	/**
	 * @return the number of unary constraints
	 */
	public int getNbUnaryConstraints() {
		return nbUnaryConstraints;
	}

	/**
	 * @return the number of global constraints
	 */
	public int getNbGlobalConstraints() {
		return nbGlobalConstraints;
	}

	public void incrementNbMergedConstraints(int offset) {
		nbMergedConstraints += offset;
	}

	public void setCumulative(boolean b) {
		hasCumulative = b;
	}

	public boolean hasCumulative() {
		return hasCumulative;
	}

	/**
	 * @return the number of constraint checks performed in the resolution
	 */
	public long getNbConstraintChecks() {
		return nbConstraintChecks;
	}

	/**
	 * @return the number of validity checks
	 */
	public long getNbValidityChecks() {
		return nbValidityChecks;
	}

	public void incrementNbValidityChecks() {
		nbValidityChecks++;
	}

	/**
	 * Increments the number of constraint checks
	 */
	public final void incrementNbConstraintChecks() {
		nbConstraintChecks++;
	}

	/**
	 * The current best solution (only useful for optimization problems)
	 */
	protected double currentBestSolution = Double.MAX_VALUE;

	/**
	 * The limit best solution that must be obtained to stop a resolution (useful only for optimization problems)
	 */
	protected double limitBestSolution;

	// ==============================================================================================
	// Specific Parameters of the Instance
	// ==============================================================================================

	/**
	 * True if this problem instance has global constraints
	 */
	private boolean containsGlobalConstraints;

	// ==============================================================================================
	// Variables Collection and Constraints Collection
	// ==============================================================================================

	/**
	 * Just a collection of variables (in order to store variables into an array)
	 */
	private Collection<Variable> collectedVariables = new LinkedList<Variable>();

	/**
	 * Just a collection of constraints (in order to store constraints into an array)
	 */
	private Collection<Constraint> collectedConstraints = new LinkedList<Constraint>();

	/**
	 * Collection of LexLt, LexLt2 and AllDifferent constraints
	 */
	private Collection<Constraint> collectedConstraintsTriggeredUponBacktracking = new LinkedList<Constraint>();

	/**
	 * The duration to build the problem
	 */
	private long durationToBeBuilt;

	// ==============================================================================================
	// Static Public Constants
	// ==============================================================================================

	/**
	 * Size limit, in number of tuples
	 */
	public static final long SIZE_LIMIT = 10000000;

	/**
	 * Number of values beyond which a problem is considered as large
	 */
	public static final long NB_VALUES_LIMIT = 50000;

	// ==============================================================================================
	// Attributes for Counting Domain Types, Extension Structures and Conflicts Structures
	// ==============================================================================================

	private Solver solver;

	/**
	 * Used to store the solver used to solve this problem instance
	 * 
	 * @param solver
	 *            the solver used to solve this instance
	 */
	public void setSolver(Solver solver) {
		this.solver = solver;
	}

	/**
	 * @return the solver used to solve this instance
	 */
	public Solver getSolver() {
		return solver;
	}

	/**
	 * The number of different domain types
	 */
	private int nbDomainTypes;

	/**
	 * The number of unary/binary constraints for which domains have been removed
	 */
	private int nbConvertedConstraints;

	/**
	 * The number of corresponding constraint checks
	 */
	private int nbConvertConstraintsChecks;

	/**
	 * The number of extension structures used
	 */
	private int nbExtensionStructures;

	/**
	 * The number of shared extension structures used
	 */
	private int nbSharedExtensionStructures;

	/**
	 * The number of conflict structures used
	 */
	private int nbConflictsStructures;

	/**
	 * The number of unbuilt conflict structures used
	 */
	private int nbUnbuiltConflictsStructures;

	/**
	 * The number of shared conflict structures used
	 */
	private int nbSharedConflictsStructures;

	/**
	 * The number of evaluation manager structures used
	 */
	private int nbEvaluationManagers;

	/**
	 * The number of shared evaluation managers used
	 */
	private int nbSharedEvaluationManagers;

	/**
	 * The number of shared binary representations
	 */
	private int nbSharedBinaryRepresentations;

	private SaucySaver saucySaver;

	// ==============================================================================================
	// Attributes for Counting Domain Types, Extension Structures and Conflicts Structures
	// ==============================================================================================

	/**
	 * @return the total number of current values over all domains
	 */
	public int getNbCurrentValues() {
		int cpt = 0;
		for (int i = 0; i < variables.length; i++)
			cpt += variables[i].getDomain().getCurrentSize();
		return cpt;
	}

	/**
	 * @return the sum of the maximum sizes of all domains
	 */
	public int getNbMaximumValues() {
		int cpt = 0;
		for (int i = 0; i < variables.length; i++)
			cpt += variables[i].getDomain().getMaximumSize();
		return cpt;
	}

	/**
	 * @return the resolution this problem belongs to
	 */
	public Resolution getResolution() {
		return resolution;
	}

	/**
	 * @return the level of this problem in a resolution
	 */
	public int getLevelInResolution() {
		return levelInResolution;
	}

	/**
	 * @return the number of this problem instance when a problem family is solved
	 */
	public int getInstanceNumber() {
		return instanceNumber;
	}

	/**
	 * @return true if this problem is abstracted (and not original at the current level of abstraction)
	 */
	protected boolean isAbstracted() {
		// A problem is abstracted when its level is strictly below the number of abstraction
		// levels of its resolution.
		if (levelInResolution < resolution.getNbAbstractionLevels())
			return true;
		return false;
	}

	/**
	 * @return the number of variables of this problem instance
	 */
	public int getNbVariables() {
		return variables.length;
	}

	/**
	 * @return the variables of this problem instance
	 */
	public Variable[] getVariables() {
		return variables;
	}

	/**
	 * @param i
	 * @return the ith variable
	 */
	public Variable getVariable(int i) {
		return variables[i];
	}

	/**
	 * @return the number of constraint of this problem instance
	 */
	public int getNbConstraints() {
		return constraints.length;
	}

	/**
	 * @return the constraints of this problem instance
	 */
	public Constraint[] getConstraints() {
		return constraints;
	}

	/**
	 * @param i
	 * @return the ith constraint
	 */
	public Constraint getConstraint(int i) {
		return constraints[i];
	}

	/**
	 * @return the parameters of this instance
	 */
	public IParameters getParameters() {
		return parameters;
	}

	/**
	 * @return the clique manager attached to the instance (built on first access)
	 */

	public PathManager getCliqueManager() {
		// The clique manager is built lazily on first access and then reused.
		if (cliqueManager == null)
			cliqueManager = new PathManager(this);
		return cliqueManager;
	}

	/** @return the minimum degree of a variable */
	public int getMinVariableDegree() {
		return minVariableDegree;
	}

	/**
	 * @return the maximum degree of a variable
	 */
	public int getMaxVariableDegree() {
		return maxVariableDegree;
	}

	/** @return the minimum domain size among all domains of the problem */
	public int getMinVariableDomainSize() {
		return minVariableDomainSize;
	}

	/** @return the maximum domain size among all domains of the problem */
	public int getMaxVariableDomainSize() {
		return maxVariableDomainSize;
	}

	/** @return the minimum arity of the constraints */
	public int getMinConstraintArity() {
		return minConstraintArity;
	}

	/**
	 * @return the average arity of the constraints
	 */
	public String getAvgConstraintArity() {
		// The result is NaN when there are no constraints.
		return Statistics.decimalFormat.format((double) sumOfConstraintArities / constraints.length);
	}

	/** @return the maximum arity of the constraints */
	public int getMaxConstraintArity() {
		return maxConstraintArity;
	}

	/** @return the maximum constraint domain size */
	public long getMaxConstraintDomainSize() {
		return maxConstraintDomainSize;
	}

	/**
	 * @return the number of different domain types
	 */
	public int getNbDomainTypes() {
		return nbDomainTypes;
	}

	/**
	 * Sets the number of different domain types
	 */
	public void setNbDomainTypes(int nbDomainTypes) {
		this.nbDomainTypes = nbDomainTypes;
	}

	/**
	 * Incremented when a constraint is converted to a unary or binary constraint
	 */
	public void incrementNbConvertedConstraints() {
		nbConvertedConstraints++;
	}

	/**
	 * Increments the number of constraint checks used for converting
	 */
	public void incrementNbConvertConstraintsChecksOf(final int offset) {
		nbConvertConstraintsChecks += offset;
	}

	/**
	 * Incremented each time a extension structure is created
	 */
	public void incrementNbExtensionStructures() {
		nbExtensionStructures++;
	}

	/**
	 * @return the number of extension structures that have been shared (meaning it was already defined by another constraint)
	 */
	public int getNbSharedExtensionStructures() {
		return nbSharedExtensionStructures;
	}

	/**
	 * Incremented each time an extension structure is shared (meaning it was already defined by another constraint)
	 */
	public void incrementNbSharedExtensionStructures() {
		nbSharedExtensionStructures++;
	}

	public void decrementNbSharedExtensionStructures() {
		nbSharedExtensionStructures--;
	}

	/**
	 * Incremented each time a conflict structure is created
	 */
	public void incrementNbConflictsStructures() {
		nbConflictsStructures++;
	}

	/**
	 * Decrements the number of conflict structures
	 */
	public void decrementNbConflictsStructures() {
		nbConflictsStructures--;
	}

	/**
	 * Incremented each time a conflict structure is not built
	 */
	public void incrementNbUnbuiltConflictsStructures() {
		nbUnbuiltConflictsStructures++;
	}

	/**
	 * @return the number of conflict structures that have been shared (meaning it was already defined by another constraint)
	 */
	public int getNbSharedConflictsStructures() {
		return nbSharedConflictsStructures;
	}

	/**
	 * Incremented each time a conflict structure is shared (meaning it was already defined by another constraint)
	 */
	public void incrementNbSharedConflictStructures() {
		nbSharedConflictsStructures++;
	}

	/**
	 * Decrements the number of shared conflict structures
	 */
	public void decrementNbSharedConflictStructures() {
		nbSharedConflictsStructures--;
	}

	/**
	 * Incremented each time an evaluation manager is created
	 */
	public void incrementNbEvaluationManagers() {
		nbEvaluationManagers++;
	}

	/**
	 * Incremented each time an evaluation manager is shared (meaning it was already defined by another constraint)
	 */
	public void incrementNbSharedEvaluationManagers() {
		nbSharedEvaluationManagers++;
	}

	/**
	 * Decrements the number of shared evaluation managers
	 */
	public void decrementNbSharedEvaluationManagers() {
		nbSharedEvaluationManagers--;
	}

	public int getNbSharedBinaryRepresentations() {
		return nbSharedBinaryRepresentations;
	}

	public void incrementNbSharedBinaryRepresentations() {
		nbSharedBinaryRepresentations++;
	}

	/**
	 * Set the number of relations
	 */
	public void setNbRelationTypes(int nbRelationTypes) {
		this.nbRelationTypes = nbRelationTypes;
	}

	/**
	 * Returns the number of different relation types (not only type name but actual different relations) in this problem instance.
	 * 
	 * @return the number of different relation types found in this problem instance.
	 */
	public int getNbRelationTypes() {
		return nbRelationTypes;
	}

	/**
	 * Returns the maximal number of assignments for this problem
	 * 
	 * @return the maximal number of assignments for this problem
	 */
	public int getNbMaxAssignments() {
		// This computes the same sum as getNbMaximumValues.
		int cpt = 0;
		for (int i = 0; i < variables.length; i++)
			cpt += variables[i].getDomain().getMaximumSize();
		return cpt;
	}

	/**
	 * @return whether this is a satisfaction (NO), maximization (MAX) or minimization (MIN) problem
	 */
	public NorvetixConstants.MinMaxNo getOptimization() {
		return optimization;
	}

	/**
	 * @return the number of variables in the underlying collection of variables
	 */
	public int getNbCollectedVariables() {
		return collectedVariables.size();
	}

	/**
	 * @return the collection of variables collected so far
	 */
	public Collection<Variable> getCollectedVariables() {
		return collectedVariables;
	}

	/**
	 * @return the number of constraints in the underlying collection of constraints
	 */
	public int getNbCollectedConstraints() {
		return collectedConstraints.size();
	}

	/**
	 * @return the collection of constraints collected so far
	 */
	public Collection<Constraint> getCollectedConstraints() {
		return collectedConstraints;
	}

	/**
	 * Returns the set of all prioritary variables, meaning those which must be instantiated first
	 */
	public Variable[] getPriorityVariables() {
		return new Variable[0];
	}

	// ==============================================================================================
	// Reset Functions
	// ==============================================================================================

	/**
	 * Reset the values of the data structures used for counting various elements
	 */
	public void resetCounters() {
		nbConstraintChecks = 0;
		nbValidityChecks = 0;
	}

	public void resetWeightedDegrees() {
		System.out.println("reset weights");
		for (Variable variable : variables)
			variable.resetWeightedDegree();
		for (Constraint constraint : constraints)
			constraint.resetWeightedDegree();
	}

	/**
	 * @return the duration to build the problem
	 */
	public long getDurationToBeBuilt() {
		return durationToBeBuilt;
	}

	/**
	 * @return one minus the product of the impact at the current depth of variables
	 */
	public double getImpactAtCurrentDepth() {
		double d = 1.;
		for (int i = 0; i < variables.length; i++)
			d *= variables[i].getDomain().getImpactAtCurrentDepth();
		// The result is one minus the product of the domain impacts; for example impacts 0.5 and
		// 0.8 give 1 - 0.4 = 0.6.
		return 1. - d;
	}

	// ==============================================================================================
	// Additional Functions
	// ==============================================================================================

	/**
	 * Sets the duration to build the problem
	 */
	public void setDurationToBeBuilt(final long l) {
		durationToBeBuilt = l;
	}

	/**
	 * @return true as soon as one variable has an empty domain
	 */
	public boolean hasOneVariableWithEmptyDomain() {
		for (int i = 0; i < variables.length; i++)
			if (variables[i].getCurrentDomainSize() == 0)
				return true;
		return false;
	}

	/**
	 * Scans all constraints of the problem in order to update the number of recent domain removals on each of them
	 */
	public void updateConstraintDomainManagers(int nbRemovals) {
		for (int i = 0; i < constraints.length; i++)
			constraints[i].getDomainManager().setNbRecentDomainRemovals(nbRemovals);
	}

	/**
	 * Clones the structures of all constraints
	 */
	public void cloneConstraintStructures(boolean onlyConflictsStructure) {
		// Before cloning, each conflicts structure must list its own constraint; afterwards, each
		// structure must be tied to exactly that one constraint.
		assert controlConstraintsOfConflictStructures();
		System.out.println("   Before cloning, mem=" + Toolkit.getFormattedUsedMemorySize());
		for (Constraint constraint : constraints)
			constraint.cloneStructures(onlyConflictsStructure);
		System.out.println("   After cloning, mem=" + Toolkit.getFormattedUsedMemorySize());
		assert controlUnitListsOfConflictStructures();
	}

	private boolean controlConstraintsOfConflictStructures() {
		for (Constraint constraint : constraints) {
			if (constraint.getConflictsStructure() != null) {
				List<Constraint> list = constraint.getConflictsStructure().getAssociatedConstraints();
				if (!list.contains(constraint)) {
					System.out.println("pb cloneConstraitnStructure " + constraint + " " + constraint.getConflictsStructure().getFirstAssociatedConstraint());
					return false;
				}
			}
		}
		return true;
	}

	private boolean controlUnitListsOfConflictStructures() {
		for (Constraint constraint : constraints) {
			if (constraint.getConflictsStructure() != null) {
				List<Constraint> list = constraint.getConflictsStructure().getAssociatedConstraints();
				if (!list.contains(constraint)) {
					System.out.println("pb cloneConstraitnStructure " + constraint + " " + constraint.getConflictsStructure().getFirstAssociatedConstraint());
					return false;
				} else if (list.size() != 1) {
					System.out.println("pb cloneConstraitnStructure " + constraint + " of size not equal 1" + constraint.getConflictsStructure().getFirstAssociatedConstraint());
					return false;
				}
			}
		}
		return true;
	}

	// ==============================================================================================
	// Instance Management, with abstract Methods invoked by the (default) constructor
	// ==============================================================================================

	/**
	 * Sets the parameters of this instance
	 * 
	 * @param instanceNumber
	 *            the number of this instance when a problem family is solved
	 */
	protected abstract void setParametersOfInstance(int instanceNumber);

	/**
	 * Adds a variable
	 */
	public final void addVariable(Variable variable) {
		// The id is taken before the add, so the first variable gets 0 and the ids match array
		// positions after storeVariablesToArray.
		variable.setId(collectedVariables.size());
		collectedVariables.add(variable);
		// These bounds use the maximum domain size, so later reductions of a domain do not lower
		// them.
		if (variable.getDomain().getMaximumSize() > maxVariableDomainSize)
			maxVariableDomainSize = variable.getDomain().getMaximumSize();
		if (variable.getDomain().getMaximumSize() < minVariableDomainSize)
			minVariableDomainSize = variable.getDomain().getMaximumSize();
	}

	/**
	 * The routine called (internally) when all variables of the problem must be added (by successive calls to addVariable)
	 */
	protected abstract void addVariables();

	/**
	 * Adds a constraint
	 */
	public final void addConstraint(Constraint constraint) {
		if (constraint instanceof GlobalConstraint)
			containsGlobalConstraints = true;
		// The id is the position in the collection before adding, so ids run 0, 1, 2 and so on in
		// the order constraints are added.
		constraint.setId(collectedConstraints.size());
		collectedConstraints.add(constraint);
		minConstraintArity = Math.min(minConstraintArity, constraint.getArity());
		sumOfConstraintArities += constraint.getArity();
		maxConstraintArity = Math.max(maxConstraintArity, constraint.getArity());
		long size = constraint.getDomainManager().getCurrentDomainSize();
		// Once any constraint reports a domain size of -1, the maximum sticks at -1 for good, as a
		// marker that no size could be computed; later finite sizes never overwrite it.
		if (maxConstraintDomainSize != -1)
			maxConstraintDomainSize = size == -1 ? -1 : Math.max(maxConstraintDomainSize, size);
		// Only LexLt, LexLt2 and AllDifferent are kept aside here, and they become the array
		// returned by getConstraintsTriggeredUponBacktracking.
		if (constraint instanceof LexLt || constraint instanceof LexLt2 || constraint instanceof AllDifferent)
			collectedConstraintsTriggeredUponBacktracking.add(constraint);
	}

	/**
	 * The routine called (internally) when the constraints of the problem must be built (by successive calls to addConstraint)
	 */
	protected abstract void addConstraints();

	/**
	 * Finishes the filling of variables
	 */
	public void storeVariablesToArray() {
		// The array is built only once, so variables added after this call are missing from the
		// variables and frontiers arrays.
		variables = collectedVariables.toArray(new Variable[collectedVariables.size()]);
		if (resolution != null)
			resolution.getOutputManager().outputMap("variables", getMapOfVariablesAttributes(), 1);
		// One frontier slot is allocated per variable, so its length follows the variable count at
		// this point.
		frontiers = new int[variables.length];
	}

	private String addCycle(int[] cycle, String s) {
		// Only the first two positions of the cycle are used; the string argument is ignored.
		return PredicateTokens.le(variables[cycle[0]], variables[cycle[1]]);
	}

	private void buildSymmetries() {
		int mode = ConfigurationManager.getInt(levelInResolution, "problem/symmetry", "mode");
		if (mode == 0)
			return;
		// Symmetry detection is only allowed when the package named in the arguments is the one of
		// Problem0; with any other package, a nonzero mode throws.
		if (!ArgumentsManager.getPackageName().equals(Toolkit.getRelativeParentPackageNameOf(Problem0.class)))
			throw new IncompatiblePropertiesException();
		// Modes 3 and above first try to fold the symmetry-breaking order into constraints that
		// already bind the two variables.
		merge = mode > 2;
		saucySaver = new SaucySaver(variables, collectedConstraints);
		Comparator<Variable[]> comp = new Comparator<Variable[]>() {
			public int compare(Variable[] o1, Variable[] o2) {
				return o1[0].compareTo(o2[0]);
			}
		};
		for (List<int[]> generator : saucySaver.getGenerators()) {
			// Only the first cycle of each generator drives the merge and the binary ordering
			// constraint; the other cycles are used only in the lexicographic branch.
			int[] cycle = generator.get(0);
			Variable v1 = variables[cycle[0]], v2 = variables[cycle[1]];
			boolean found = false;
			if (merge) {
				for (Constraint constraint : collectedConstraints) {
					// Only unary or binary constraints holding both variables are updated, and
					// only a binary one counts as already providing the ordering, so no duplicate
					// is added.
					if (constraint.getPositionOf(v1) != -1 && constraint.getPositionOf(v2) != -1 && constraint.getArity() <= 2) {
						if (constraint.getArity() == 2)
							found = true;
						if (constraint instanceof ExtensionConstraint) {
							((ExtensionConstraint) constraint).updateWithLessThanOrEqual(v1, v2);
							nbFusions++;
						} else if (constraint instanceof IntensionConstraint) {
							((IntensionConstraint) constraint).updateWithLessThanOrEqual(v1, v2);
							nbFusions++;
						}
					}
				}
			}
			// Modes 1 and 3 post a binary ordering between the first pair; other nonzero modes
			// post one LexLt2 over the whole generator.
			if (mode == 1 || mode == 3) {
				if (!found) {
					Constraint constraint = new IntensionConstraint(this, new Variable[] { v1, v2 }, addCycle(cycle, null));
					addConstraint(constraint);
				}
			} else {
				// we retrieve the set of involved variables and the bijection to handle
				List<Variable> scope = new ArrayList<Variable>();
				List<Variable[]> bijection = new ArrayList<Variable[]>();
				for (int[] cycle2 : generator) {
					for (int i = 0; i < cycle2.length; i++)
						scope.add(variables[cycle2[i]]);
					// A 2-cycle gives a single pair, while a longer cycle gives one pair per
					// element to its successor, wrapping around. For example, cycle (a b c) gives
					// a->b, b->c and c->a.
					if (cycle2.length == 2)
						bijection.add(new Variable[] { variables[cycle2[0]], variables[cycle2[1]] });
					else
						for (int i = 0; i < cycle2.length; i++)
							bijection.add(new Variable[] { variables[cycle2[i]], variables[cycle2[(i + 1) % cycle2.length]] });
				}
				Variable[] involvedVariables = scope.toArray(new Variable[scope.size()]);
				// Both the scope and the bijection pairs are sorted, the pairs by their first
				// variable, so LexLt2 gets them in variable order and not in generator order.
				Arrays.sort(involvedVariables);
				Variable[][] m = bijection.toArray(new Variable[bijection.size()][2]);
				Arrays.sort(m, comp);
				Constraint constraint = new LexLt2(this, involvedVariables, m);
				addConstraint(constraint);
			}
		}

	}

	private boolean merge;

	private int nbFusions;

	private AllDifferentInferror allDifferentInferror;

	private void inferAllDifferents() {
		int mode = ConfigurationManager.getInt(levelInResolution, "problem/alldiff", "mode");
		if (mode == 0)
			return;
		allDifferentInferror = new AllDifferentInferror(this);
	}

	private boolean useFlyConstraints = false;

	private void addFlyConstraints() {
		if (!useFlyConstraints)
			return;
	}

	/**
	 * Computes the resulting arrays of variables and constraints after constructor of core problem
	 */
	public void storeConstraintsToArray() {
		// When abstraction levels exist, nothing below runs while the problem is being built
		// (attachToCore): the resolution calls this method again once the problem is at its level
		// and the abstraction managers (which may add constraints) are built.
		if (resolution != null && resolution.getNbAbstractionLevels() > 0 && resolution.getProblem(levelInResolution) != this)
			return;
		Stopwatch stopwatch = new Stopwatch();
		convertBinaryConstraintsInExtension();
		makeGraphComplete();
		buildSymmetries();
		inferAllDifferents();
		// The extra constraints are added before this snapshot because makeGraphComplete,
		// buildSymmetries and inferAllDifferents may still call addConstraint; anything added to
		// collectedConstraints after this line never reaches the constraints array.
		constraints = collectedConstraints.toArray(new Constraint[0]);
		constraintsTriggeredUponBacktracking = collectedConstraintsTriggeredUponBacktracking.toArray(new Constraint[0]);
		// Degrees are recomputed from scratch because each variable only learns its involving
		// constraints in fixInvolvingConstraints, which must run before getDegree is read.
		minVariableDegree = Integer.MAX_VALUE;
		maxVariableDegree = 0;
		for (Variable variable : variables) {
			variable.fixInvolvingConstraints();
			int variableDegree = variable.getDegree();
			if (variableDegree > maxVariableDegree) {
				maxVariableDegree = variableDegree;
			}
			if (variableDegree < minVariableDegree) {
				minVariableDegree = variableDegree;
			}
		}
		Map<String, ConflictsStructure> conflictsStructures = new HashMap<String, ConflictsStructure>();
		for (Constraint constraint : constraints)
			constraint.buildConflictsStructure(conflictsStructures);
		durationToBeBuilt += stopwatch.getCurrentWallClockTime();
		if (resolution != null)
			resolution.getOutputManager().outputMap("constraints", getMapOfConstraintsAttributes(), 1);
		// Ids must equal array positions, because addVariable and addConstraint assign each id as
		// the size of the collection at the moment of adding.
		assert controlIds();
		// The shared static caches of Bits, ExtensionConstraint and IntensionConstraint are
		// cleared only after every constraint is built, so constraints built later in the same run
		// cannot reuse entries from this instance.
		Bits.clearMap();
		ExtensionConstraint.clear();
		IntensionConstraint.clear();
		Runtime.getRuntime().gc();
	}

	public void fixDomains() {
		Stopwatch stopwatch = new Stopwatch();
		for (int i = 0; i < variables.length; i++)
			variables[i].getDomain().fix();
		durationToBeBuilt += stopwatch.getCurrentWallClockTime();
	}

	private boolean buildPrecliques;

	private boolean manageSymmetries = false;

	public boolean mustManageSymmetries() {
		return manageSymmetries;
	}

	private boolean shareSupportsOfBits;

	private boolean isBinaryConstraintWith(Variable variable, Collection<Constraint> constraints) {
		for (Constraint constraint : constraints)
			if (constraint.getArity() == 2 && (constraint.getInvolvedVariable(0) == variable || constraint.getInvolvedVariable(1) == variable))
				return true;
		return false;
	}

	private void makeGraphComplete() {
		// This setting is read at level 0 and not at levelInResolution, unlike the other problem
		// settings.
		boolean completeGraph = ConfigurationManager.getBoolean(0, "problem/completeBinaryGraph", "value");
		if (!completeGraph)
			return;
		int cpt = 0;
		// Every pair of variables not yet linked by a binary constraint gets an empty conflicts
		// constraint. With n variables at most n(n-1)/2 are added, for example 10 variables give
		// up to 45.
		for (int i = 0; i < variables.length - 1; i++) {
			Collection<Constraint> involvingConstraints = variables[i].getCollectedConstraints();
			for (int j = i + 1; j < variables.length; j++)
				if (!isBinaryConstraintWith(variables[j], involvingConstraints)) {
					Variable[] involvedVariables = { variables[i], variables[j] };
					// The relation key joins the domain type names of both variables, so pairs
					// whose domains have the same types share one key.
					String key = "R-1";
					for (Variable involvedVariable : involvedVariables) {
						key += involvedVariable.getDomain().getDomainTypeName();
					}
					Constraint constraint = ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, new int[0][0], Semantics.CONFLICTS, key);
					addConstraint(constraint);
					cpt++;
				}
		}
		incrementNbAddedConstraints(cpt);
	}

	/**
	 * Replaces (under the same id) each binary constraint in intension by a constraint in extension whose supports are the pairs of
	 * values (of the initial domains) that it accepts.
	 */
	private void convertBinaryConstraintsInExtension() {
		if (!ConfigurationManager.getBoolean(levelInResolution, "problem/convertBinaryConstraintsInExtension", "value"))
			return;
		List<Constraint> list = new ArrayList<Constraint>();
		for (Constraint constraint : collectedConstraints) {
			Variable[] scope = constraint.getInvolvedVariables();
			if (constraint instanceof IntensionConstraint && scope.length == 2 && scope[0] != scope[1]) {
				Domain domain0 = scope[0].getDomain(), domain1 = scope[1].getDomain();
				List<int[]> supports = new ArrayList<int[]>();
				for (int i = 0; i < domain0.getMaximumSize(); i++)
					for (int j = 0; j < domain1.getMaximumSize(); j++)
						if (constraint.checkRealValues(new int[] { domain0.toValue(i), domain1.toValue(j) }))
							supports.add(new int[] { domain0.toValue(i), domain1.toValue(j) });
				incrementNbConvertConstraintsChecksOf(domain0.getMaximumSize() * domain1.getMaximumSize());
				Constraint extensionConstraint = ConstraintBuilder.buildExtensionConstraint(this, scope, supports.toArray(new int[0][]), Semantics.SUPPORTS, null);
				extensionConstraint.setId(constraint.getId());
				extensionConstraint.setWeight(constraint.getWeight());
				constraint = extensionConstraint;
				incrementNbConvertedConstraints();
			}
			list.add(constraint);
		}
		collectedConstraints = list;
	}

	/**
	 * The order matters: the variables array must exist before addConstraints and
	 * storeConstraintsToArray read it.
	 */
	protected void attachToCore() {
		OutputManager.print("loading variables...", true);
		addVariables();
		storeVariablesToArray();
		OutputManager.print("loading constraints...", true);
		addConstraints();
		storeConstraintsToArray();
	}

	public boolean getShareSupportsOfBits() {
		return shareSupportsOfBits;
	}

	/**
	 * For initializing data associated with the resolution of this problem
	 * 
	 * @param resolution
	 *            the resolution this problem belongs to
	 * @param levelInResolution
	 *            the level of this problem in the resolution
	 * @param instanceNumber
	 *            the number of this instance when a problem family is solved
	 */
	public void attachTo(Resolution resolution, int levelInResolution, int instanceNumber) {
		String optimizationTag = "problem/optim";
		String s = ConfigurationManager.getString(levelInResolution, optimizationTag, "value").toLowerCase();
		optimization = NorvetixConstants.MinMaxNo.getMinMaxNoFrom(s);
		if (optimization != NorvetixConstants.MinMaxNo.NO) {
			double d = ConfigurationManager.getDouble(levelInResolution, optimizationTag, "initBound");
			// A bound of -1 means none was configured: the current best then starts at the
			// opposite extreme, and the limit at the extreme.
			currentBestSolution = d != -1 ? d : optimization.getOppositeExtremeValue();
			d = ConfigurationManager.getDouble(levelInResolution, optimizationTag, "limitBound");
			limitBestSolution = d != -1 ? d : optimization.getExtremeValue();
		}
		shareSupportsOfBits = ConfigurationManager.getBoolean(levelInResolution, "problem/shareSupportsOfBits", "value");
		this.resolution = resolution;
		this.levelInResolution = levelInResolution;
		this.instanceNumber = instanceNumber;
		// The level and the resolution are set before setParametersOfInstance and attachToCore,
		// because the configuration reads and the output maps both depend on them.
		setParametersOfInstance(instanceNumber);
		resolution.getOutputManager().outputMap("instance", getMapOfInstanceAttributes(), 1);
		// In competition mode the intermediate output save is skipped.
		if (!resolution.isCompetition())
			resolution.getOutputManager().save(resolution.getCurrentInstanceStopwatch().getCurrentWallClockTime());
		attachToCore();
	}

	/**
	 * This counts pairs of constraints over the same set of variables, so three constraints on the
	 * same scope count 3. The cost is quadratic in the number of constraints, and getExtendedName
	 * calls it every time.
	 */
	public int getNbConstraintsWithSimilarSignatures() {
		int cpt = 0;
		for (int i = 0; i < constraints.length; i++)
			for (int j = i + 1; j < constraints.length; j++)
				if (constraints[i].hasSetOfVariablesEqualTo(constraints[j].getInvolvedVariables()))
					cpt++;
		return cpt;
	}

	// ============================================================
	// ==== Managing Optimization Problems
	// ============================================================

	public double computeCurrentEvaluation() {
		// Subclasses for optimization must override this method; the base version always throws,
		// and mustContinue and dealWithNewSolution call it whenever optimization is not NO.
		throw new MissingImplementationException();
	}

	/**
	 * The comparison with the current best is always "less than", so a better evaluation must be a
	 * smaller number even for maximization. mustContinue also returns true while no solution has
	 * improved the initial opposite-extreme bound.
	 */
	public boolean mustContinue() {
		if (!optimization.isNotNo()) {
			return true;
		} else if (currentBestSolution == optimization.getOppositeExtremeValue()) {
			return true;
		} else if (computeCurrentEvaluation() < currentBestSolution) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the best value already computed for this optimization problem
	 */
	public double getCurrentBestSolution() {
		return currentBestSolution;
	}

	public void dealWithNewSolution() {
		if (!optimization.isNotNo())
			return;
		double currentSolution = computeCurrentEvaluation();
		// A solution is recorded only if it is strictly smaller, and the resolution is marked
		// successful once the best reaches the limit or goes below it.
		if (currentSolution < currentBestSolution) {
			currentBestSolution = currentSolution;
			System.out.println("o " + (long) currentBestSolution);
			if (currentBestSolution <= limitBestSolution)
				resolution.setSuccessful(true);
		}
	}

	// ==============================================================================================
	// Display Functions
	// ==============================================================================================

	/**
	 * @return a string with all ' depending on the levelInResolution (which has the goal to distinguish the original problem with the abstracted one)
	 */
	public String getQuotes() {
		String s = "";
		// Level 0 gives an empty string and level 2 gives two quotes.
		for (int i = 1; i <= levelInResolution; i++)
			s += "'";
		return s;
	}

	/**
	 * @return the general name of the instance, built from its level in the resolution
	 */
	public String getName() {
		return "**problem" + levelInResolution + "**";

	}

	/**
	 * @return an extended name: the name together with the characteristics of the problem (number of variables and constraints)
	 */
	public String getExtendedName() {
		int nb = getNbConstraintsWithSimilarSignatures();
		String s = getName() + " with " + variables.length + " variables and " + constraints.length + " (" + nb + " similar-signatured) constraints";
		if (resolution == null || resolution.getConciseResults())
			return s + " (" + maxVariableDegree + " " + maxVariableDomainSize + " " + maxConstraintArity + " " + maxConstraintDomainSize + ")";
		else
			return s + "\n  parameters = " + getStringListOfParameters() + "\n  max variable degree = " + maxVariableDegree + "   max variable domain size = " + maxVariableDomainSize
					+ "\n  max constraint arity = " + maxConstraintArity + "   max constraint domain size = " + maxConstraintDomainSize;
	}

	/**
	 * @return general description of the category
	 */
	public String getDescription() {
		return "This is an instance of " + Toolkit.getRelativeParentPackageNameOf(getClass());
	}

	/**
	 * @return the string representing the specified assignment
	 */
	public String getStringAssignment(Variable variable, int value) {
		return variable + ":=" + value;
	}

	// ==============================================================================================
	// Further Statistics
	// ==============================================================================================

	/**
	 * @return a map including all attributes relative to the instance (level, name, number and parameters)
	 */
	public Map<String, String> getMapOfInstanceAttributes() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (resolution.getNbAbstractionLevels() > 0)
			map.put("level", "" + getLevelInResolution());
		map.put("name", getInstanceName());
		if (ArgumentsManager.getNbInstances() > 1)
			map.put("number", "" + getInstanceNumber());
		if (!ArgumentsManager.getPackageName().equals(Toolkit.getRelativeParentPackageNameOf(Problem0.class)))
			map.put("parameters", ReflectionManager.getStringConcatenationOfDeclaredFieldsOf(getParameters()));
		return map;
	}

	/**
	 * @return a map including all attributes relative to variables (including elapsed times in seconds and the currently used memory)
	 */
	public Map<String, String> getMapOfVariablesAttributes() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("nbVariables", "" + getNbVariables());
		map.put("nbDomainTypes", "" + nbDomainTypes);
		map.put("minDomainSize", "" + getMinVariableDomainSize());
		map.put("maxDomainSize", "" + getMaxVariableDomainSize());
		map.put("nbTotalValues", "" + getNbCurrentValues());
		map.put("wckTime", "" + resolution.getCurrentInstanceStopwatch().getCurrentWallClockTime() / 1000.);
		map.put("cpuTime", "" + resolution.getCurrentInstanceStopwatch().getCurrentCpuTime() / 1000.);
		map.put("mem", Toolkit.getFormattedUsedMemorySize());
		return map;
	}

	/**
	 * @return a map including all attributes relative to constraints (including elapsed times in seconds and the currently used memory)
	 */
	public Map<String, String> getMapOfConstraintsAttributes() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("nbConstraints", "" + getNbCollectedConstraints());
		if (nbRelationTypes > 0)
			map.put("nbRelationTypes", "" + nbRelationTypes);
		if (nbUnaryConstraints > 0)
			map.put("nbUnaryConstraints", "" + nbUnaryConstraints);
		if (nbGlobalConstraints > 0)
			map.put("nbGlobalConstraints", "" + nbGlobalConstraints);
		if (nbMergedConstraints > 0)
			map.put("nbMergedConstraints", "" + nbMergedConstraints);
		if (nbAddedConstraints > 0)
			map.put("nbAddedConstraints", "" + nbAddedConstraints);
		if (nbUniversalConstraints > 0)
			map.put("nbUniversalConstraints", "" + nbUniversalConstraints);
		if (nbSingletonDomainVariables > 0)
			map.put("nbSingletonDomainVariables", "" + nbSingletonDomainVariables);
		if (Domain.getNbValuesRemoved() > 0)
			map.put("nbPurgedValues", "" + Domain.getNbValuesRemoved());
		if (nbDisconnectedVariables > 0)
			map.put("nbDisconnectedVariables", "" + nbDisconnectedVariables);
		if (nbConvertedConstraints > 0) {
			map.put("nbConvertedConstraints", "" + nbConvertedConstraints);
			map.put("nbConvertConstraintsChecks", "" + nbConvertConstraintsChecks);
		}
		if (nbExtensionStructures > 0) {
			map.put("nbExtensionStructures", "" + nbExtensionStructures);
			map.put("nbSharedExtensionStructures", "" + nbSharedExtensionStructures);
		}
		if (nbConflictsStructures > 0) {
			map.put("nbConflictsStructures", "" + nbConflictsStructures);
			map.put("nbSharedConflictsStructures", "" + nbSharedConflictsStructures);
		}
		if (nbUnbuiltConflictsStructures > 0)
			map.put("nbUnbuiltConflictsStructures", "" + nbUnbuiltConflictsStructures);
		map.put("nbSharedBinaryRepresentations", "" + nbSharedBinaryRepresentations);
		if (nbEvaluationManagers > 0) {
			map.put("nbEvaluationManagers", "" + nbEvaluationManagers);
			map.put("nbSharedEvaluationManagers", "" + nbSharedEvaluationManagers);
		}
		map.put("minDegree", "" + getMinVariableDegree());
		map.put("maxDegree", "" + getMaxVariableDegree());
		map.put("minArity", "" + getMinConstraintArity());
		if (getMinConstraintArity() != getMaxConstraintArity())
			map.put("avgArity", "" + getAvgConstraintArity());
		map.put("maxArity", "" + getMaxConstraintArity());
		if (saucySaver != null) {
			map.put("nbGenerators", "" + saucySaver.getGenerators().size());
			map.put("nbFusions", "" + nbFusions);
			map.put("symmetryWckTime", "" + saucySaver.getStopwatch().getCurrentWallClockTime() / 1000.);
			map.put("symmetryCpuTime", "" + saucySaver.getStopwatch().getCurrentCpuTime() / 1000.);
		}
		if (allDifferentInferror != null && allDifferentInferror.getNbBuiltCliques() > 0)
			map.put("nbCliques", "" + allDifferentInferror.getNbBuiltCliques());
		map.put("wckTime", "" + resolution.getCurrentInstanceStopwatch().getCurrentWallClockTime() / 1000.);
		map.put("cpuTime", "" + resolution.getCurrentInstanceStopwatch().getCurrentCpuTime() / 1000.);
		map.put("mem", Toolkit.getFormattedUsedMemorySize());
		return map;
	}

	/**
	 * Entirely displays the problem
	 */
	public void display() {
		System.out.println(getExtendedName());
		for (int i = 0; i < variables.length; i++)
			variables[i].display();
		for (int i = 0; i < constraints.length; i++)
			constraints[i].display();
		System.out.println();
	}

	/**
	 * Entirely displays the problem
	 */
	public void displayExhaustively() {
		System.out.println(getExtendedName());
		for (int i = 0; i < variables.length; i++)
			variables[i].displayExhaustively();
		System.out.println();
	}

	/**
	 * @return a string representing the list of the parameters
	 */
	public String getStringListOfParameters() {
		StringBuffer sb = new StringBuffer();
		String[][] des = ReflectionManager.getDescriptionOfDeclaredFieldsOf(parameters);
		for (int i = 0; i < des.length; i++) {
			sb.append(des[i][0]);
			sb.append("=");
			sb.append(des[i][1]);
			sb.append(i < des.length - 1 ? " " : "");
		}
		return sb.toString();
	}

	/**
	 * @return the instance name
	 */
	public String getInstanceName() {
		// The instance name is the name without spaces, followed by "_" and the value of each
		// declared parameter field in turn.
		String s = getName().replaceAll(" ", "");
		String[][] des = ReflectionManager.getDescriptionOfDeclaredFieldsOf(parameters);
		for (int i = 0; i < des.length; i++)
			s += "_" + des[i][1];
		return s;
	}

	/**
	 * @return an XML Document which represents the current instance
	 */
	public Document buildDocumentToBeSaved(boolean predicateForm) {
		return ProblemDocumentBuilder.buildDocumentOf(this, predicateForm, true);
	}

	private boolean keepSameName = false;

	/**
	 * Saves the problem in a file.
	 * 
	 * @param predicateForm
	 *            true if an XML intensional representation of the problem must be saved
	 */
	public void saveXMLDescription(boolean predicateForm) {
		if (!resolution.getConciseResults())
			System.out.println("\t <!-- Start saving the XML description -->");
		Document document = buildDocumentToBeSaved(predicateForm);
		Element predicatesElement = XMLManager.getFirstElementByTagNameFromRoot(document, "predicates");
		String s = getInstanceName();
		// Everything up to the last separator is dropped, so only the base name goes into the file
		// name; keepSameName uses the full name instead.
		String ss = s.substring(s.lastIndexOf(File.separator) + 1);
		// The suffix "_mgd" marks merged constraints, and "_ext" is added only when there is
		// neither a predicates element nor any global constraint.
		String fileName = ss + (nbMergedConstraints > 0 ? "_mgd" : "") + (predicatesElement != null || containsGlobalConstraints ? "" : "_ext") + ".xml";
		if (keepSameName)
			fileName = s;
		String format = "XCSP " + ConfigurationManager.getString("//XCSP", "version");
		// Any version other than 2.1 or 2.0 falls back to the 1.1 stylesheet.
		String styleSheetFileName = format.equals("XCSP 2.1") ? "instance_2_1.xsl" : format.equals("XCSP 2.0") ? "instance_2_0.xsl" : "instance_1_1.xsl";
		XMLManager.save(document, fileName, styleSheetFileName);
		if (!resolution.getConciseResults())
			System.out.println("\t <!-- Stop saving the XML description of " + fileName + " -->");
	}

	/**
	 * Saves the problem in a file if parameter saveProblemDescription of the XML configuration file is set.
	 */
	public void saveXMLDescription() {
		if (!ConfigurationManager.getBoolean("//saveProblemDescription", "value"))
			return;
		saveXMLDescription(ConfigurationManager.getBoolean("//saveProblemDescription", "intention"));
	}

	// ==============================================================================================
	// Checking Functions
	// ==============================================================================================

	public int countNbValidSupports() {
		int cpt = 0;
		for (Constraint constraint : constraints) {
			// The local tuple is reused across support calls and is changed in place by
			// getFirstSupport and getNextSupport.
			int[] t = constraint.getTupleManager().getLocalTuple();
			boolean anotherSupport = constraint.getFirstSupport(t);
			while (anotherSupport) {
				cpt++;
				anotherSupport = constraint.getNextSupport(t);
			}
		}
		return cpt;
	}

	private boolean controlIds() {
		for (int i = 0; i < variables.length; i++)
			if (i != variables[i].getId())
				return false;
		for (int i = 0; i < constraints.length; i++)
			if (i != constraints[i].getId())
				return false;
		return true;
	}

	public boolean controlNotEmptyDomains() {
		for (int i = 0; i < variables.length; i++)
			if (variables[i].getCurrentDomainSize() == 0) {
				System.out.println(variables[i] + " with empty domain");
				return false;
			}
		return true;
	}

	public boolean controlFullDomains() {
		for (int i = 0; i < variables.length; i++)
			if (!variables[i].getDomain().getElements().controlFullness())
				return false;
		return true;
	}

	public void displayEternityDomainSizes() {
		final int order = 16;
		DecimalFormat df = new DecimalFormat(" 000");
		System.out.print("   ");
		for (int i = 0; i < order; i++)
			System.out.print(df.format(i + 1));
		System.out.println();
		System.out.println();
		// The printout assumes at least 16 x 16 = 256 variables laid out by column. Row letter i
		// and column j read variable j*16 + i; for example row B, column 3 is variable 2*16 + 1 =
		// 33.
		for (int i = 0; i < order; i++) {
			System.out.print(((char) ('A' + i)) + "  ");
			for (int j = 0; j < order; j++) {
				System.out.print(df.format(variables[j * order + i].getDomain().getCurrentSize()));
			}
			System.out.println();
		}

	}

}
