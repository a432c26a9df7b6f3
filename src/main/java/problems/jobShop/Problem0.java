/*
 * Reads a job shop instance of 10 jobs with 5 operations each from a text file and turns it into a
 * problem whose variables are operation start times. setParametersOfInstance parses the file at
 * once, filling durations, resources and due dates that addVariables and addConstraints then rely
 * on. Start-time domains come from durations and due dates, precedence constraints keep each job's
 * order, and operations on one resource get pairwise no-overlap disjunctions.
 */
package problems.jobShop;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class Problem0 extends Problem {

	public String getName() {
		return "jobShop";
	}

	public String getInstanceName() {
		return ((Parameters) parameters).instanceFileNamePrefix
				+ ((Parameters) parameters).instanceFileNameNumber;
	}

	public String getDescription() {
		String fileName = ((Parameters) parameters).instanceFileNamePrefix
				+ ((Parameters) parameters).instanceFileNameNumber;
		return "This is the job shop instance proposed by N. Sadeh and defined in the file "
				+ fileName + "";
	}

	class Parameters implements IParameters {

		private String instanceFileNamePrefix;

		private int instanceFileNameNumber;

		Parameters() {
			instanceFileNamePrefix = ArgumentsManager.getParameter(
					"instanceFileNamePrefix",
					"Prefix of the instance file name (series) : ");

			instanceFileNameNumber = ArgumentsManager.getIntParameter(
					"instanceFileNameNumber",
					"Number of of the instance file name : ", 0, 100000);
		}

	}

	private int nbJobs = 10;

	private int nbOperations = 5;

	private int[] dueDates = new int[nbJobs];

	private int[] releaseDates = new int[nbJobs];

	private int[][] durations = new int[nbJobs][nbOperations];

	private int[][] resources = new int[nbJobs][nbOperations];

	private BufferedReader in;

	/**
	 * Splits on spaces and parentheses, skips the first token and parses the second as an int.
	 */
	private int extractIntegerFromSecondTokenIn(String line) {
		StringTokenizer st = new StringTokenizer(line, " ()");
		st.nextToken();
		return Integer.parseInt(st.nextToken());
	}

	private boolean controlPrecedenceIn(String line, int value) {
		StringTokenizer st = new StringTokenizer(line, " ()");
		st.nextToken();
		// Only the single character at index 9 of each token is parsed, so for value 2 the check
		// passes only when the two digits read are 2 and 3.
		int number1 = Integer.parseInt("" + st.nextToken().charAt(9));
		int number2 = Integer.parseInt("" + st.nextToken().charAt(9));
		if (number1 == value && number2 == value + 1)
			return true;
		return false;
	}

	/**
	 * Reads nbOperations - 1 lines, one per consecutive pair of operations, then requires a line
	 * that is just ")".
	 */
	private boolean controlPrecedences() throws IOException {
		for (int i = 0; i < nbOperations - 1; i++)
			if (!controlPrecedenceIn(in.readLine(), i))
				return false;
		return in.readLine().trim().equals(")");
	}

	/**
	 * Consumes exactly seven lines per activity: the second holds the duration, the fifth the
	 * resource, read as the single digit at index 8 of its second token.
	 */
	private void readActivity(int jobId, int activityId) throws IOException {
		in.readLine();
		durations[jobId][activityId] = extractIntegerFromSecondTokenIn(in
				.readLine());
		in.readLine();
		in.readLine();
		String resourceLine = in.readLine();
		StringTokenizer st = new StringTokenizer(resourceLine, " ()");
		st.nextToken();
		resources[jobId][activityId] = Integer.parseInt(""
				+ st.nextToken().charAt(8));
		in.readLine();
		in.readLine();
	}

	/**
	 * Reads the due and release dates from the second and third lines, checks the precedence
	 * block, reads the activities in order, then consumes one trailing line.
	 */
	private void readJob(int jobId) throws IOException {
		in.readLine();
		dueDates[jobId] = extractIntegerFromSecondTokenIn(in.readLine());
		releaseDates[jobId] = extractIntegerFromSecondTokenIn(in.readLine());
		in.readLine();
		in.readLine();
		in.readLine();
		in.readLine();
		if (!controlPrecedences())
			throw new RuntimeException("pas bon");
		for (int i = 0; i < nbOperations; i++)
			readActivity(jobId, i);
		in.readLine();
	}

	private void fillMatrix() {
		String fileName = ((Parameters) parameters).instanceFileNamePrefix
			+ ((Parameters) parameters).instanceFileNameNumber;
		try {
			in = new BufferedReader(new FileReader(fileName));
			in.readLine();
			in.readLine();
			in.readLine();
			for (int i = 0; i < nbJobs; i++)
				readJob(i);
			in.close();
		} catch (IOException e) {
			System.out.println("File " + fileName + " not found\n" + e);
			System.exit(1);
		}
	}

	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters();
		((Parameters) parameters).instanceFileNameNumber+= numInstance;
		fillMatrix();
	}

	/**
	 * Earliest start of an operation is the sum of durations of the operations before it in its
	 * job, counting from time 0.
	 */
	private int getReleaseDateOf(int jobId, int activityId) {
		int sum = 0;
		for (int i = 0; i < activityId; i++)
			sum += durations[jobId][i];
		return sum;
	}
	
	/**
	 * Latest start is the due date minus the durations of this and all later operations; with
	 * durations 3,2,4,1,5 and due date 20, operation 2 gets earliest 5 and latest 20 - 10 = 10.
	 */
	private int getDueDateOf(int jobId, int activityId) {
		int sum = 0;
		for (int i = activityId; i < nbOperations; i++)
			sum += durations[jobId][i];
		return dueDates[jobId] - sum;
	}

	protected void addVariables() {
		for (int i = 0; i < nbJobs; i++)
			for (int j = 0; j < nbOperations; j++) {
				assert (getReleaseDateOf(i, j) <= getDueDateOf(i,j));
				// Variables are created job by job, so operation j of job i has index i *
				// nbOperations + j.
				addVariable(new Variable(this, getReleaseDateOf(i,j), getDueDateOf(i,j)));
			}
	}

	protected void addConstraints() {
		for (int i = 0; i < nbJobs; i++)
			for (int j = 0; j < nbOperations - 1; j++) {
				Variable[] involvedVariables = new Variable[] {
						variables[i * nbOperations + j], variables[i * nbOperations + j + 1] };
				// Operation j must finish before operation j + 1 of the same job starts.
				String predicate = PredicateTokens.le(PredicateTokens.add(involvedVariables[0],
				        durations[i][j]+""), involvedVariables[1]);
				addConstraint(new IntensionConstraint(this, involvedVariables,predicate));
			}
		// Every unordered pair of operations sharing a resource, in the same job or not, gets one
		// disjunction; index 13 maps back to job 2, operation 3.
		for (int i = 0; i < variables.length - 1; i++)
			for (int j = i + 1; j < variables.length; j ++)
				if (resources[i / nbOperations][i % nbOperations] 
				      == resources[j / nbOperations][j % nbOperations]) {
						int duri = durations[i / nbOperations][i % nbOperations];
						int durj = durations[j / nbOperations][j % nbOperations];
						Variable[] involvedVariables = new Variable[] {
								variables[i], variables[j] };
						String predicate = PredicateTokens.or(PredicateTokens.le(PredicateTokens.add(involvedVariables[0],duri+""), involvedVariables[1]), 
								                              PredicateTokens.le(PredicateTokens.add(involvedVariables[1],durj+""), involvedVariables[0]));						
						addConstraint(new IntensionConstraint(this,involvedVariables, predicate));
					}
	}

}
