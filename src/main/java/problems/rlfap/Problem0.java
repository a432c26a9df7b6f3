/*
 * Loads a radio link frequency assignment instance from four text files sharing one prefix and
 * turns it into weighted binary constraints. setParametersOfInstance must run first, since it
 * fixes the prefix. readDomains then fills domainsMap, addVariables reads that map and fills
 * variablesMap, and addConstraints needs variablesMap to find variables. Domains may be cut by
 * dropping the highest frequencies, and constraints may be filtered by weight index. Each kept
 * constraint bounds or fixes the absolute difference of two frequencies, and hard constraints get
 * a weight above the total of all soft ones.
 */
package problems.rlfap;

import norvetix.constraints.Constraint;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Problem0 extends Problem {
	/** The prefix of the filename of this instance. */
    private String fileNamePrefix;

    @Override
    public String getName() {
		return "RLFAP";	
    }
    
    /**
     * Maps type and number to the file base name. Numbers below 10 get a leading zero only for
     * types 0 and 1, e.g. type 1 with number 5 gives graph05 and type 3 with number 5 gives
     * scen07-sub5. Any type other than 1, 2 or 3 falls through to the scen form.
     */
    private String buildPrefix(int type, int number) {
    	if (type == 3) return "scen07-sub"+number;
		else if (type == 2) return "scen06-sub"+number;
		else if (type == 1) return "graph"+(number<10 ? "0" : "")+number;
		return "scen"+(number<10 ? "0" : "")+number;
    }
    
    @Override
    public String getInstanceName() {
    	String s = buildPrefix(((Parameters)parameters).type,((Parameters)parameters).number);
    	// The -w and -f suffixes are appended only for values other than -1, e.g. type 0, number
    	// 11, weightLimit 2 and nbRemovals 10 give scen11-w2-f10.
    	s += (((Parameters)parameters).weightLimit == -1) ? "" : ("-w"+((Parameters)parameters).weightLimit);
    	s += (((Parameters)parameters).nbRemovals == -1) ? "" : ("-f"+((Parameters)parameters).nbRemovals);
    	return s;
    }
    
    @Override
    public String getDescription() {
    	int weight = ((Parameters)parameters).weightLimit;
    	int nbRemovals = ((Parameters)parameters).nbRemovals;
    	// The joining " and" is added only when both a weight limit and a removal count are set,
    	// so the two clauses read as one phrase.
    	String s = (weight == -1) ? "" : (" with only constraints of weight less than or equal to "+weight+((nbRemovals == -1) ? "" : " and"));
		s += (nbRemovals == -1) ? "" : (" with the "+nbRemovals+" highest frequencies removed");
		s += ". See http://www.inra.fr/bia/T/schiex/Doc/CELAR.html";
		int type = ((Parameters)parameters).type;
		if (type == 0) return "This is the real RLFAP (Radio Link Frequency Assignment Problem) instance called SCEN#" + ((Parameters)parameters).number + " of the FullRLFAP archive" + s;
		else if (type == 1) return "This is the artificially generated RLFAP (Radio Link Frequency Assignment Problem) instance called GRAPH#" + ((Parameters)parameters).number + " of the FullRLFAP archive" + s;
		else if (type == 2) return "This is the subinstance "+((Parameters)parameters).number+" of the scen06 RLFAP instance "+s;
		return "This is the subinstance "+((Parameters)parameters).number+" of the scen07 RLFAP instance "+s;
    }
    
    @Override
    protected void setParametersOfInstance(int numInstance) {
    	// The number read from the arguments is shifted by numInstance, so successive instances
    	// walk through consecutive file numbers, and the prefix uses the shifted number; e.g. path
    	// data, type 0, number 3 and numInstance 2 give data/scen05 where the separator is a
    	// slash.
    	parameters = new Parameters();
    	((Parameters)parameters).number += numInstance;
    	fileNamePrefix = ((Parameters)parameters).path + File.separatorChar + buildPrefix(((Parameters)parameters).type, ((Parameters)parameters).number);
    }
    
	/**
	 * Every field is read from the argument manager when a Parameters object is built, once per
	 * instance; -1 in weightLimit or nbRemovals means no filtering.
	 */
	class Parameters implements IParameters {
    	String path = ArgumentsManager.getParameter("path","Path of instance(s) : "); 
        int type = ArgumentsManager.getIntParameter("Type","Type of instance (0 = Scen ; 1 = Graph ; 2 = Scen06-sub ; 3 = Scen07-sub) : " , 0, 3);
        int number = ArgumentsManager.getIntParameter("Number", "Number of instance : ", 0, 14);
        int weightLimit = ArgumentsManager.getIntParameter("WeightLimit","Weight limit (-1 if no limit) : ", -1, 5);
        int nbRemovals = ArgumentsManager.getIntParameter("NbRemovals","Number of frequencies removed (-1 if no removal) : ", -1, 50);
    }
	
	/**
	 * Maps a domain number as written in the domain file to its row in the array readDomains
	 * returns; filled by readDomains and read by addVariables.
	 */
	private Map<Integer,Integer> domainsMap = new HashMap<Integer,Integer>();
	
	/**
	 * Reads the domain definitions in the file whose name is (prefixe) plus the extension ".dom.txt", an builds them.
	 */
	private int[][] readDomains() {
		String fileName = fileNamePrefix + ".dom.txt";
		try {
			// compute the number of domains
			int nbDomains = 0;
			// The file is read twice: this first pass only counts lines so the outer array can be
			// sized, and the second pass parses them.
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			while (in.readLine() != null)
				nbDomains++;
			in.close();
			// build domains
			int[][] domainDefinitions = new int[nbDomains][];
			in = new BufferedReader(new FileReader(fileName));
			for (int i = 0; i < nbDomains; i++) {
				StringTokenizer st = new StringTokenizer(in.readLine());
				// Each line holds a domain number, a value count, then that many values; a
				// repeated domain number leaves the map pointing at its last row.
				int domainNum = Integer.parseInt(st.nextToken());
				domainsMap.put(domainNum, i);
				int cardinality = Integer.parseInt(st.nextToken());
				domainDefinitions[i] = new int[cardinality];
				for (int j = 0; j < cardinality; j++)
					domainDefinitions[i][j] = Integer.parseInt(st.nextToken());
			}
			in.close();
			return domainDefinitions;
		} catch (IOException e) {
			// Any read failure prints the file name and ends the process, so the null below is not
			// returned to a caller on that path.
			System.out.println("Erreur ouverture fichier " + fileName + e);
			System.exit(1);
		}
		return null;
	}
	
	/**
	 * Returns, per domain, how many leading values survive; a domain loses its last value only
	 * when it equals the value being removed, so every domain must be sorted ascending. An
	 * emptied domain stays empty (the instance is then unsatisfiable).
	 */
	private int[] computeLimits(int[][] domains, int k) {
		// Every domain starts at its full length, so with k at -1 or 0 the loop below does nothing
		// and all values are kept.
		int[] limits = new int[domains.length];
		for(int i = 0; i < domains.length; i++)
			limits[i] = domains[i].length;
		for (int j = 0; j < k; j++) {
			int nbValues = domains[0].length;
			// The value removed at step j is the j-th from the end of the first domain, which
			// serves as the reference list. Example: first domain 10 20 30 40 and k 2 remove 40
			// then 30; a domain 10 20 40 drops 40 (limit 3 to 2) but keeps 20, since 30 is then
			// not its last value.
			int currentValueToRemove = domains[0][nbValues - 1 - j];
			for(int i = 0; i < domains.length; i++)
				if (limits[i] > 0 && currentValueToRemove == domains[i][limits[i]-1])
					limits[i]--;
		}
		return limits;
	}
	
	/**
	 * Copies the first limit values into a new array, so the rows returned by readDomains stay
	 * unchanged and can serve several variables.
	 */
	private int[] fixValues(int[] domain, int limit) {
		int[] t = new int[limit];
		for (int i = 0; i < t.length; i++) 
			t[i] = domain[i];
		return t;
	}
	
	/**
	 * Maps a variable number from the variable file to its position in creation order, which
	 * addConstraints uses as an index into getVariables().
	 */
	private Map<Integer,Integer> variablesMap = new HashMap<Integer,Integer>();
	
	@Override
	protected void addVariables() {
		Parameters p = (Parameters) parameters;
		int[][] domains = readDomains();
		// readDomains must run first because it fills domainsMap used below; limits are computed
		// once per domain, so all variables sharing a domain get the same truncated values.
		int[] limits = computeLimits(domains,p.nbRemovals);
		String fileName = fileNamePrefix + ".var.txt";
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			int i = 0;
			String line = in.readLine();
			while (line != null) {
				StringTokenizer st = new StringTokenizer(line);
				// Each line gives a variable number then a domain number; any further tokens are
				// ignored.
				int variableNum = Integer.parseInt(st.nextToken());
				variablesMap.put(variableNum, i);
				int domainNum = Integer.parseInt(st.nextToken());
				int domainPos = domainsMap.get(domainNum);
				Variable variable = new Variable(this, fixValues(domains[domainPos], limits[domainPos]));
				addVariable(variable);
				line = in.readLine();
				i++;
			}
			in.close();
		} catch (IOException e) {
			System.out.println("Erreur ouverture fichier " + fileName + e);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	@Override
	protected void addConstraints() {
		Parameters p = (Parameters) parameters;
		Variable[] variables = getVariables();
		// Holds weights for indexes 0 to 4; an index never defined in the weight file keeps weight
		// 0.
		int[] constraintWeights = new int[5];
		// remplissage du tableau constraintWeights
		String fileName = fileNamePrefix + ".cst.txt";
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals(""))
					continue;
				StringTokenizer st = new StringTokenizer(line);
				String token = st.nextToken();
				// Only lines whose first token starts with a define a weight, e.g. the tokens a3,
				// a separator and 100 store 100 at index 3; all other lines are skipped.
				if (token.charAt(0) == 'a') {
					// this line defines a weight value
					st.nextToken(); // skip the separator token
					constraintWeights[Integer.parseInt(token.substring(1))] = Integer.parseInt(st.nextToken());
				}
			}
			in.close();
		} catch (IOException e) {
			System.out.println("Erreur ouverture fichier " + fileName + e);
			e.printStackTrace();
			System.exit(1);
		}
		// lecture du fichier definissant les contraintes
		int sumOfSoftConstraintWeights = 1;
		// Constraints with weight index 0 are hard; they are collected here so their weight can be
		// raised once all weights are summed.
		List<Constraint> hardConstraints = new LinkedList<Constraint>();
		fileName = fileNamePrefix + ".ctr.txt";
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals(""))
					continue;
				StringTokenizer st = new StringTokenizer(line);
				// File variable numbers are translated to creation positions through variablesMap,
				// so addVariables must already have run.
				int id0 = variablesMap.get(Integer.parseInt(st.nextToken()));
				int id1 = variablesMap.get(Integer.parseInt(st.nextToken()));
				String operator;
				int value;
				int weightIndex;
				// Missing trailing tokens default to an empty operator, value 0 and weight index 0.
				if (st.hasMoreTokens())
					st.nextToken(); // skip the ignored third token
				if (st.hasMoreTokens())
					operator = st.nextToken();
				else
					operator = "";
				if (st.hasMoreTokens())
					value = Integer.parseInt(st.nextToken());
				else
					value = 0;
				if (st.hasMoreTokens())
					weightIndex = Integer.parseInt(st.nextToken());
				else
					weightIndex = 0;
				// With a weight limit set, constraints whose weight index exceeds it are dropped
				// entirely; a limit of 0 keeps only hard constraints.
				if (p.weightLimit != -1)
				if (weightIndex > p.weightLimit)
					continue; // do not take the constraint into account
				Variable[] involvedVariables = new Variable[] { variables[id0], variables[id1] };
				String predicate;
				// A '>' operator gives |x - y| > value; any other operator gives |x - y| = value. An
				// empty operator makes charAt throw.
				if (operator.charAt(0) == '>') {
					predicate = PredicateTokens.gt(PredicateTokens.abs(PredicateTokens.sub(involvedVariables[0], involvedVariables[1])), value + "");
				} else {
					predicate = PredicateTokens.eq(PredicateTokens.abs(PredicateTokens.sub(involvedVariables[0], involvedVariables[1])), value + "");
				}
				Constraint constraint = new IntensionConstraint(this,involvedVariables,predicate);
				constraint.setWeight(constraintWeights[weightIndex]);
				// The sum starts at 1 and adds the weight of each kept constraint, hard ones
				// included, so it exceeds the total of all soft weights. Example: soft weights 2
				// and 3 with index 0 undefined give 1 + 2 + 3 = 6 for each hard constraint.
				sumOfSoftConstraintWeights += constraintWeights[weightIndex];
				if (weightIndex == 0) {
					hardConstraints.add(constraint);
				}
				addConstraint(constraint);
			}
			in.close();
		} catch (IOException e) {
			System.out.println("Erreur ouverture fichier " + fileName + e);
			e.printStackTrace();
			System.exit(1);
		}
		// Runs after the whole constraint file is read, since only then is the sum complete.
		for (Constraint constraint : hardConstraints) {
			constraint.setWeight(sumOfSoftConstraintWeights);
		}

	}

}
