package problems.enigme5;

import norvetix.constraints.Constraint;
import norvetix.constraints.ConstraintBuilder;
import norvetix.constraints.extension.Semantics;
import norvetix.constraints.global.AllDifferent;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.Stopwatch;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 64 cells of a 4x4x4 cube, each holding 1..limit. Every row, column, pillar and space diagonal
 * must be an ordering of four distinct numbers whose product is value, and all cells must differ.
 */
public class Problem0 extends Problem {

	//****************************************************************************************
	// ***** Methods
	//****************************************************************************************

	/**
	 * Return the name of the problem.
	 */
	@Override
	public String getName() {
		return "Ms";
	}

	/**
	 * Return a instance name for this instance.
	 */
	@Override
	public String getInstanceName() {
		return "ms-" + ((Parameters)parameters).limit + "-" + ((Parameters)parameters).value ;
	}

	//****************************************************************************************
	// ***** Methods (to avoid)
	//****************************************************************************************

	/**
	 * Set the parameters of the instance.
	 */
	@Override
	protected void setParametersOfInstance(int numInstance) {
		// numInstance is ignored, so every instance reads the same limit and value.
		parameters = new Parameters();
	}

	//****************************************************************************************
	// ***** Part dedicated to the parameters
	//****************************************************************************************

	/**
	 * This class allow to collect the parameters of the problem (for the instance we are solving).
	 */
	class Parameters implements IParameters {

		/**
		 * The limit of numbers used in decompositions.
		 */
		int limit = ArgumentsManager.getIntParameter("limit", "Limit: ", 2, 1000);

		/**
		 * The final value of decompositions.
		 */
		int value = ArgumentsManager.getIntParameter("value", "Value: ", 2, 1000000000);
	}

	//****************************************************************************************
	// ***** Part dedicated to the variables
	//****************************************************************************************


	/**
	 * For each number, the number of occurrences in all the solutions.
	 * The position of the value is the value itself.
	 */
	private int[] nbOccurrences;
	

	/**
	 * Compute the number of decompositions of the given value into a product of four distinct numbers.
	 * If decs is null, the number of occurrences of each number in all the found decompositions is saved in this.nbOccurrences;
	 * otherwise the decompositions are stored in decs.
	 */
	private int nbDecompositions(int limit, int value, int[][] decs) {
		// Counts quadruples i < j < k < l in 1..limit whose product is value; limit 4 and value 24
		// give only 1*2*3*4. The bounds are computed in long, as limit^4 does not fit in an int.
		int cnt = 0;
		// This is cleared on every call, even when decs is given, so nbOccurrences must already
		// hold at least limit+1 slots.
		Arrays.fill(nbOccurrences, 0);
		for (int i=1; i<=limit; i++) {
			// the test below is to avoid unuseful processing for high value of i
			long ub = (long) i*limit*(limit-1)*(limit-2); // uper bound
			if (ub >= value) {
				// the test below is to stop as soon as possible if i is too big
				long lb = (long) i*(i+1)*(i+2)*(i+3); // lower bound
				if (lb > value) break;

				for (int j=i+1; j<=limit; j++) {
					// the test below is to avoid unuseful processing for high value of j
					ub=(long) i*j*limit*(limit-1);
					if (ub >= value) {
						// the test below is to stop as soon as possible if j is too big
						lb = (long) i*j*(j+1)*(j+2); // lower bound
						if (lb > value) break;

						for (int k=j+1; k<=limit; k++) {
							// the test below is to avoid unuseful processing for high value of k
							ub=(long) i*j*k*limit;
							if (ub >= value) {
								// the test below is to stop as soon as possible if k is too big
								lb = (long) i*j*k*(k+1); // lower bound
								if (lb > value) break;
								// look for value
								for (int l=k+1; l<=limit; l++) {
									if (i*j*k*l > value) break; // avoid unnecessary test if the product is already bigger than value
									if ((i*j*k*l) == value) {
										// decs needs at least as many rows as there are
										// decompositions; a first pass with null supplies that
										// count.
										if (decs == null) { // get the number of occurrence of each number
											nbOccurrences[i]++;
											nbOccurrences[j]++;
											nbOccurrences[k]++;
											nbOccurrences[l]++;
										} else { // get the decompositions
											int[] dec = decs[cnt];
											dec[0] = i;
											dec[1] = j;
											dec[2] = k;
											dec[3] = l;
										}
										cnt++;
									}
								}								
							}
						}
					}
				}
			}
		}
		return cnt;
	}
	
	/**
	 * Count the number of values that are repeated at least nb times.
	 */
	private int count(int nb) {
		int cnt = 0;
		for (int i=0; i < nbOccurrences.length; i++)
			if (nbOccurrences[i] >= nb)
				cnt++;
		return cnt;
	}

	/**
	 * This is a first approach to build a map with values and the number of their decompositions.
	 */
	private Map<Integer,Integer> buildMap1(int limit) {
		Map<Integer,Integer> map = new HashMap<Integer,Integer>(100000);
		for (int i=1; i<=limit; i++)
			for (int j=i+1; j<=limit; j++)
				for (int k=j+1; k<=limit; k++) {
					Integer v = map.get(i*j*k);
					if (v == null)
						map.put(i*j*k,1);
					else
						map.put(i*j*k,v+1);
				}
		return map;
	}

	/**
	 * This is second approach to build a map with values and the number of their decompositions.
	 */
	private Map<Integer,Integer> buildMap2(int limit) {

		nbOccurrences = new int[limit+1];
		int cnt = 0;
		// Kept as a double so that limit^4, 1e12 for limit 1000, does not wrap as an int would.
		double d = limit;
		d*=limit;d*=limit;d*=limit;
		Stopwatch stop = new Stopwatch();

		for (int i=1; i<d; i++) {
			int nb = nbDecompositions(limit, i, null);
			if (nb >= 52 && count(3) >= 64 && count(4) >= 16) {
				cnt++;
				System.out.println("i=" + i + " nb=" + nb + " cnt= " + cnt);
			}
			if ((i%10000) == 0) {
				System.out.println("i=" + i + " nb=" + nb + " cnt= " + cnt + " " + stop.getCurrentCpuTime());
			}
		}
		System.out.println("cnt=" + cnt);


		Map<Integer,Integer> map = new HashMap<Integer,Integer>(100000);
		for (int i=0; i<=limit; i++) {
			System.out.println("i=" + i + " mem=" + Toolkit.getFormattedUsedMemorySize());
			for (int j=i+1; j<=limit; j++)
				for (int k=j+1; k<=limit; k++)
					for (int l=k+1; l<=limit; l++) {
						Integer v = map.get(i*j*k*l);
						if (v == null)
							map.put(i*j*k*l,1);
						else
							map.put(i*j*k*l,v+1);
					}
		}

		return map;
	}

	@Override
	protected void addVariables() {
		// Cell index is layer*16 + row*4 + col.
		int order = 4;
		for (int i=0; i<order*order*order; i++)
			addVariable(new Variable(this, 1, ((Parameters)parameters).limit));
	}


	//****************************************************************************************
	// ***** Part dedicated to the constraints
	//****************************************************************************************


	/**
	 * Build all the permutations of each decomposition.
	 */
	private int[][] buildPermutations(int[][] decs) {

		// There are 4! = 24 orderings per decomposition, and its four values are distinct, so no
		// tuple repeats. With no decomposition the table is empty and no line constraint has any
		// support.
		int[][] tuples = new int[decs.length*24][4];

		int cnt = 0;
		for (int[] dec : decs)
			for (int i=0; i<4; i++)
				for (int j=0; j<4; j++) {
					if (i==j) continue;
					for (int k=0; k<4; k++) {
						if (k==i || k ==j) continue;
						for (int l=0; l<4; l++) {
							if (l==i || l==j | l== k) continue;
							int[] tuple = tuples[cnt++];
							tuple[0] = dec[i];
							tuple[1] = dec[j];
							tuple[2] = dec[k];
							tuple[3] = dec[l];
						}
					}
				}

		return tuples;
	}

	@Override
	protected void addConstraints() {

		int limit = ((Parameters)(parameters)).limit;
		int value = ((Parameters)(parameters)).value;

		// get the number of occurrences of each number
		this.nbOccurrences = new int[limit+1];

		// get the exact number of decompositions for this value
		int nb = nbDecompositions(limit,value,null);
		
		for (int i=0; i < nbOccurrences.length; i++)
			if (nbOccurrences[i] > 0)
				System.out.print(i + "=" + nbOccurrences[i] + " ");
		System.out.println(count(3) + " " + count(4));
		
		int[][] decs = new int[nb][4];
		// This call clears nbOccurrences again, so the counts had to be printed before it.
		nbDecompositions(limit,value,decs);
		System.out.println("size=" + decs.length);
		for (int i=0; i<decs.length; i++){
			for (int j=0; j<decs[i].length; j++)
				System.out.print(decs[i][j] + " ");
			System.out.println();
		}

		int[][] tuples = buildPermutations(decs);

		Variable[] involvedVariables;
		Constraint constraint;
		// These are the 16 rows, four in each layer, each made of consecutive indices.
		for (int i=0; i<4*4; i++) { // each constraint on a row of length order
			involvedVariables = new Variable[] {variables[i*4], variables[i*4+1], variables[i*4+2], variables[i*4+3]};
			// Every line constraint uses this same tuples array.
			constraint = ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS, "keyEnigme");
			addConstraint(constraint);
		}
		// The four column loops differ only by the layer base: 0, 16, 32 and 48.
		for (int i=0; i<4; i++) { // each constraint on a column of length order
			involvedVariables = new Variable[] {variables[i], variables[i+4], variables[i+8], variables[i+12]};
			addConstraint(ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS ,"keyEnigme"));
		}
		for (int i=16; i<20; i++) { // each constraint on a column of length order
			involvedVariables = new Variable[] {variables[i], variables[i+4], variables[i+8], variables[i+12]};
			addConstraint(ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS ,"keyEnigme"));
		}

		for (int i=32; i<36; i++) { // each constraint on a column of length order
			involvedVariables = new Variable[] {variables[i], variables[i+4], variables[i+8], variables[i+12]};
			addConstraint(ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS ,"keyEnigme"));
		}
		for (int i=48; i<52; i++) { // each constraint on a column of length order
			involvedVariables = new Variable[] {variables[i], variables[i+4], variables[i+8], variables[i+12]};
			addConstraint(ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS ,"keyEnigme"));
		}

		for (int i=0; i<16; i++){ // each constraint across the four layers
			involvedVariables = new Variable[] {variables[i], variables[i+16], variables[i+32], variables[i+48]};
			constraint = ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS ,"keyEnigme");
			addConstraint(constraint);
		}

		// the four main diagonals of the cube
		involvedVariables = new Variable[] {variables[0], variables[21], variables[42], variables[63]};
		// As (layer,row,col), cells 0, 21, 42, 63 run from (0,0,0) to (3,3,3). The other three
		// diagonals start at layer-0 corners 15, 3 and 12 and end at the opposite corners.
		addConstraint(ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS, "keyEnigme"));

		involvedVariables = new Variable[] {variables[15], variables[26], variables[37], variables[48]};
		addConstraint(ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS, "keyEnigme"));

		involvedVariables = new Variable[] {variables[3], variables[22], variables[41], variables[60]};
		addConstraint(ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS, "keyEnigme"));

		involvedVariables = new Variable[] {variables[12], variables[25], variables[38], variables[51]};
		addConstraint(ConstraintBuilder.buildExtensionConstraint(this, involvedVariables, tuples, Semantics.SUPPORTS, "keyEnigme"));



		// Sixty-four distinct values are needed from 1..limit, so no solution exists when limit is
		// below 64.
		addConstraint(new AllDifferent(this,getVariables()));

	}



}
