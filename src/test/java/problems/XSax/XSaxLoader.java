/*
 * Builds a Problem from an XCSP file the way a XSax run does, stopping before any solving. The
 * first load writes a generated configuration and the instance text into a directory, then passes
 * both paths to the second load. That method sets the global arguments, loads the configuration,
 * clears the recorded instance file names and runs the construction steps of Problem0 in order.
 * Arguments and configuration go through static managers, so each call replaces the settings that
 * earlier calls left.
 */
package problems.XSax;

import norvetix.problem.Problem;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builds, for tests, a problem from an XCSP file with the SAX reader, as Resolution does (without solver nor output).
 */
public class XSaxLoader {

	/**
	 * A configuration with the given problem/alldiff@mode (everything else as the starting-point configuration).
	 */
	static String configuration(int alldiffMode) {
		// The settings are fixed: one searched solution, timeout 0, abstraction level count 0,
		// extension type 0, elements type 2, symmetry mode 0, and no graph completion, conversion
		// or merging. Only the alldiff mode varies; it is inserted into the alldiff element's mode
		// attribute.
		return "<configuration>\n <test value=\"no\"/><nbAbstractionLevels value=\"0\"/><nbSearchedSolutions value=\"1\"/><timeout value=\"0\"/>\n"
				+ " <recordSolutions value=\"yes\"/><displayMode value=\"0\"/><conciseResults value=\"yes\"/><competition value=\"no\"/>\n"
				+ " <XCSP version=\"2.1\"/><retry value=\"no\"/><saveProblemDescription value=\"no\" intention=\"no\"/>\n" + " <abstractionLevel>\n  <problem>\n"
				+ "   <optim value=\"no\" initBound=\"-1\" limitBound=\"-1\"/><extension type=\"0\" variant=\"0\"/><elements type=\"2\"/>\n"
				+ "   <symmetry mode=\"0\"/><alldiff mode=\"" + alldiffMode + "\"/><completeBinaryGraph value=\"no\"/><shareSupportsOfBits value=\"no\"/>\n"
				+ "   <convertBinaryConstraintsInExtension value=\"no\"/><mergeConstraints value=\"no\"/>\n  </problem>\n"
				+ "  <solver class=\"solvers.systematic.SystematicSolver\" localPrepro=\"no\"/>\n" + "  <preprocessing enabled=\"yes\">\n"
				+ "   <propagationTechnique class=\"propagation.forward.ArcConsistency\" variant=\"0\" spac=\"no\" upperBound=\"-1\">\n"
				+ "    <supportManager class=\"propagation.supportManagers.SupportManager3\"/>\n"
				+ "    <revisionManager class=\"propagation.revisionManagers.RevisionManager0\"/>\n"
				+ "    <propagationSet class=\"propagation.propagationSets.PropagationSetOfArcs\"/>\n   </propagationTechnique>\n  </preprocessing>\n"
				+ "  <search>\n   <propagationTechnique class=\"propagation.forward.ArcConsistency\" variant=\"0\" spac=\"no\" upperBound=\"-1\">\n"
				+ "    <supportManager class=\"propagation.supportManagers.SupportManager3\"/>\n"
				+ "    <revisionManager class=\"propagation.revisionManagers.RevisionManager0\"/>\n"
				+ "    <propagationSet class=\"propagation.propagationSets.PropagationSetOfArcs\"/>\n   </propagationTechnique>\n"
				+ "   <restarts nbRuns=\"1\" cutoff=\"-1\"/>\n   <variableHeuristic class=\"heuristics.variables.dynamic.WDegOnDom\" last=\"0\" resetPeriod=\"-1\"/>\n"
				+ "   <valueHeuristic class=\"heuristics.values.statc.RawLexico\" optim=\"min\"/>\n"
				+ "   <assignmentHeuristic class=\"solvers.local.neighborHeuristics.BestLocal\" resetWeights=\"0\" initialBias=\"0.0\" weighting=\"no\"/>\n"
				+ "   <stateRecording mode=\"0\" technic=\"0\"/>\n  </search>\n </abstractionLevel>\n</configuration>\n";
	}

	/**
	 * Loads the configuration (with the given alldiff mode) and builds the problem of the given XCSP file, written in the given directory.
	 */
	public static Problem load(Path directory, String fileName, String xml, int alldiffMode) throws IOException {
		// The file name carries the mode, so configurations of different modes can sit in one
		// directory. A file that already has the same name is overwritten by writeString.
		Path configuration = directory.resolve("configuration" + alldiffMode + ".xml");
		Files.writeString(configuration, configuration(alldiffMode));
		Path instance = directory.resolve(fileName);
		Files.writeString(instance, xml);
		return load(configuration.toString(), instance.toString());
	}

	/**
	 * Builds the problem of the given XCSP file, with the given configuration file.
	 */
	public static Problem load(String configurationFileName, String instanceFileName) {
		// The arguments follow the order used after the settings in ResolutionRun: the
		// configuration file, then "1", the problem name XSax and the instance file.
		ArgumentsManager.setArguments(new String[] { configurationFileName, "1", "XSax", instanceFileName });
		ConfigurationManager.loadConfigurationFile(configurationFileName);
		// Clearing here keeps instance file names recorded by earlier runs in the same JVM out of
		// this problem.
		Problem0.clearInstanceFileNames();
		Problem0 problem = new Problem0();
		// The construction steps are called in this order: instance parameters for index 0, then
		// variables added and stored in an array, then constraints added and stored, so variables
		// exist before any constraint is built.
		problem.setParametersOfInstance(0);
		problem.addVariables();
		problem.storeVariablesToArray();
		problem.addConstraints();
		problem.storeConstraintsToArray();
		return problem;
	}
}
