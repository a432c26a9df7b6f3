/*
 * Loads weighted constraint problems from text files in the wcsp format, taking either one file or
 * the .wcsp files of a directory. setParametersOfInstance builds the file list once and picks the
 * file for the given instance number. addVariables opens that file, reads the header and the
 * domain sizes, and must run before addConstraints. addConstraints keeps reading the same reader
 * and tokenizer, building one soft constraint per non-nullary constraint. It caps costs at the
 * upper bound, sums the costs of nullary constraints into the lower bound and closes the file.
 */
package problems.wcsp;

import norvetix.constraints.extension.SoftExtensionConstraint;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class Problem0 extends Problem {

	/**
	 * upperBound comes from the file header, and lowerBound is the sum of the nullary constraint
	 * costs once addConstraints has finished.
	 */
	private long lowerBound, upperBound;

	public long getLowerBound() {
		return lowerBound;
	}

	public long getUpperBound() {
		return upperBound;
	}

	@Override
	public String getName() {
		return ((Parameters) parameters).instanceFileName;
	}

	@Override
	public String getInstanceName() {
		return ((Parameters) parameters).instanceFileName;
	}

	@Override
	public String getDescription() {
		return "This is an instance called " + ((Parameters) parameters).instanceFileName + " from the Soft CSP archibve";
	}

	/**
	 * The list is static, so it is filled on the first instance and shared by every later one.
	 */
	private static List<String> instanceFilenames;

	/**
	 * Loading the list of the file names of the instances from the name passed in parameter
	 * @return the list of the file names
	 */
	protected static List<String> loadInstanceFilenames() {
		instanceFilenames = new ArrayList<String>();
		String msg = "Name of the file or of the directory : ";
		String first = ArgumentsManager.getParameter("First", msg);
		File file =  new File(first);
		if (!file.exists())
			throw new IllegalArgumentException(file + " does not exist");
		if (file.isFile())
			instanceFilenames.add(first);
		else if (file.isDirectory()) {
			// At most ArgumentsManager.getNbInstances() files are requested from the directory,
			// and only names ending in .wcsp are accepted.
			Toolkit.selectInDirectory(instanceFilenames, file, ArgumentsManager.getNbInstances(), new FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.getName().endsWith(".wcsp");
				}
			});
		}
		else
			return null;
		return instanceFilenames;
	}

	class Parameters implements IParameters {
		String instanceFileName;
	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		this.parameters = new Parameters();
		if (instanceFilenames == null) {
			instanceFilenames = loadInstanceFilenames();
			// The instance count is reset to the number of files found, so that numInstance
			// indexes inside the list.
			ArgumentsManager.setNbInstances(instanceFilenames.size());
		}
		((Parameters) parameters).instanceFileName = instanceFilenames.get(numInstance);
	}


	/**
	 * The reader and tokenizer are shared by addVariables and addConstraints, and the file
	 * position carries over from one method to the other.
	 */
	private BufferedReader in;
	private StringTokenizer st;

	private BufferedReader open(String fileName) throws IOException {
		return new BufferedReader(new FileReader(new File(fileName)));
	}

	/**
	 * When the current line is used up, exactly one new line is read, so tokens may span lines but
	 * a line with no tokens is not skipped.
	 */
	private int nextInt() throws IOException {
		if (!st.hasMoreTokens())
			st = new StringTokenizer(in.readLine());  
		return Integer.parseInt(st.nextToken());
	}

	private long nextLong() throws IOException {
		if (!st.hasMoreTokens())
			st = new StringTokenizer(in.readLine()); 
		return Long.parseLong(st.nextToken());
	}

	private long nbConstraints;
	private int nbZeroAryConstraints;
	private int globalCost;

	@Override
	protected void addVariables() {
		try {
			in = open(((Parameters) parameters).instanceFileName);
			// The first token of the first line is the instance name, and the general values that
			// follow are read through nextInt and nextLong.
			st = new StringTokenizer(in.readLine());  // on lit la premiere ligne
			System.out.println(" name : " + st.nextToken());
			int nbVariables = nextInt();  // on lit les parametres generaux suivants
			int maxDomainSize = nextInt();
			nbConstraints = nextInt();
			upperBound = nextLong();
			System.out.println(" nbVariables =" + nbVariables + " maxDomainSize = " + maxDomainSize + " nbConstraints = " + nbConstraints + " globalUpperBound = " + upperBound);
			for (int i=0;i<nbVariables;i++) {  // on cree les variables
				// Each domain size d read from the file becomes the value range 0..d-1.
				Variable x = new Variable(this, 0, nextInt() - 1);
				addVariable(x);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}



	protected void addConstraints() {
		try {
			for (int cpt=0;cpt<nbConstraints;cpt++) {   // on cree les contraintes
				int arity = nextInt();  // on lit l'arite
				// A negative arity ends the process.
				if (arity < 0) { 
					System.out.println("****************************************** shared constraint");
					System.exit(1);
					arity = -arity;
				}
				if (arity != 0) {
					Variable[] involvedVariables = new Variable[arity];
					for (int i=0;i<arity;i++) 
						involvedVariables[i] = getVariable(nextInt());   // on lit la liste des variables 
					// Costs above the upper bound are clipped; with an upper bound of 1000, a cost
					// of 5000 is stored as 1000.
					long defaultCost = Math.min(upperBound, nextInt());  // on lit la valeur de defaultCost
					int nbTuples = nextInt();
					// Each row holds the arity values of an assignment followed by its cost in the
					// last column.
					int[][] tuples = new int[nbTuples][arity + 1];
					for (int i=0;i<tuples.length;i++) {
						for (int j=0;j<tuples[i].length - 1;j++)
							tuples[i][j] = nextInt();  // on lit les valeurs de l'affectation
						tuples[i][tuples[i].length-1] = (int) Math.min(upperBound, nextInt()); // on lit sa valeur 
					}
					Arrays.sort(tuples, Toolkit.lexicographicComparator);
					addConstraint(new SoftExtensionConstraint(this, involvedVariables, tuples, defaultCost));
				}
				else {
					nbZeroAryConstraints++;
					// A nullary constraint contributes only a constant cost; with nullary costs of
					// 3 and 4, lowerBound becomes 7.
					globalCost += nextInt(); // on lit le cout de cette contrainte nullaire
					int nbTuples = nextInt(); // c'est toujours 0
					// A nullary constraint that lists tuples ends the process.
					if (nbTuples != 0) { System.out.println("**************************************** strange :  zero ary constraint with nbTuples > 0"); System.exit(1); }
				}
			}
			lowerBound = globalCost;
			System.out.println(" nbZeroConstraints = " + nbZeroAryConstraints + " global cost = " + globalCost);
			// The file is closed only when every constraint has been read; an IOException is
			// printed and rethrown as an IllegalStateException.
			in.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}



}
