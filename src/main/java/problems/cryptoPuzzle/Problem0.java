package problems.cryptoPuzzle;

import norvetix.constraints.Constraint;
import norvetix.constraints.binary.DifferentFrom;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

/**
 * Cryptarithm word1 + word2 = word3. Each distinct letter gets one variable holding a digit 0 to
 * 9, and the columns run from the last letter (weight 0) leftwards.
 */
public class Problem0  extends Problem {

	//****************************************************************************************
	// ***** Attributes
	//****************************************************************************************
	
	/**
	 * All the possible variables.
	 * The index of a variable into the array "vars" is exactly the letter (the byte minus 97).
	 */
	private Variable[] vars = new Variable[26];
	
	//****************************************************************************************
	// ***** Methods to set parameters
	//****************************************************************************************
	
	/**
	 * Set the parameters of the instance.
	 */
	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters(numInstance);
	}
	
	
	/**
	 * This class allow to collect the parameters of the cryptarithm we have to solve.
	 */
	class Parameters implements IParameters {
		
		/**
		 * Verify that a word does not contain the same letter twice.
		 * @param word The word to control.
		 * @throws IllegalArgumentException If a letter is present more than one time.
		 */
		private void controlWord(String word) {
			// This compares every pair of positions, so a word of length 0 or 1 always passes. A
			// letter may still appear in different words, where it maps to one shared variable.
			for (int i=0; i<word.length()-1; i++)
				for (int j=i+1; j<word.length(); j++)
					if (word.charAt(i) == word.charAt(j))
						throw new IllegalArgumentException("A word can not contain two times the same letter");
		}
		
		/**
		 * Field initializers run before the constructor body, so word1 is read and checked before
		 * word2 is asked for.
		 */
		String word1 = ArgumentsManager.getParameter("word1", "Word 1 : ");
		
		String word2;

		String word3;
		
		Parameters(int numInstance) {
			controlWord(word1);
			word2 = ArgumentsManager.getParameter("word2", "Word 2 : ");
			controlWord(word2);
			word3 = ArgumentsManager.getParameter("word3", "Word 3 : ");
			controlWord(word3);
			// The columns read word1, word2 and word3 at the same weights, and word3's top digit alone
			// holds a carry out.
			if (word2.length() != word1.length() || word3.length() < word1.length() || word3.length() > word1.length() + 1)
				throw new IllegalArgumentException("Word 2 must have the length of word 1, and word 3 this length or one more");
		}
	}
	
	//****************************************************************************************
	// ***** Constraints
	//****************************************************************************************
		
	/**
	 * Constraint imposed by the sum of the word with the lowest weight.
	 */

	class LowestWeightSum extends Constraint {
		
		LowestWeightSum(Problem p, Variable[] vars) {
			super(p,vars);
		}
		
		@Override
		public final boolean checkRealValues(int[] realValues) {
			// Units column, with no incoming carry: 7 and 5 give 12, which accepts 2.
			if ((realValues[0] + realValues[1]) % 10 == realValues[2])
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Constraint imposed by the sum of the word with the highest weight.
	 */
	
	class HighestWeightSum extends Constraint {
		
		HighestWeightSum(Problem p, Variable[] vars) {
			super(p,vars);
		}

		@Override
		public final boolean checkRealValues(int[] realValues) {
			// Values 3, 4 and 5 are the three digits one weight below; as that column holds, it
			// carries 1 exactly when d3 + d4 exceeds d5. The sum is not reduced modulo 10, so word3's
			// top digit must equal it in full: 4 + 3 with 8 + 5 = 3 below gives 8. A seventh value is
			// word3's digit at this weight when word3 is one letter longer: its top digit is then the
			// tens of the sum.
			int sum = realValues[0] + realValues[1] + (realValues[3] + realValues[4] > realValues[5] ? 1 : 0);
			if (sum == (realValues.length == 6 ? realValues[2] : 10 * realValues[2] + realValues[6]))
				return true;
			else
				return false;
				
		}
	}
	
	/**
	 * Constraint imposed by a sum other than the highest or the lowest.
	 */
	
	class MediumWeightSum extends Constraint {
		
		MediumWeightSum(Problem p, Variable[] vars) {
			super(p,vars);
		}

		@Override
		public final boolean checkRealValues(int[] realValues) {
			// The carry from the column below (values 3, 4 and 5) is computed as in HighestWeightSum,
			// and the column total is reduced modulo 10.
			if ((realValues[0] + realValues[1] + (realValues[3] + realValues[4] > realValues[5] ? 1 : 0)) % 10 == realValues[2])
				return true;
			else
				return false;
		}
	}

	//****************************************************************************************
	// ***** Methods
	//****************************************************************************************
	
	@Override
	public String getName() {
		return "Crypto problem";
	}

	/**
	 * Obtain the index of the letter of the word at the corresponding weight.
	 * The parameter weight begins at 0.
	 */
	private int getIndexOf(String word, int weight) {
		// Weight 0 is the last character. Since 97 is 'a', only letters a to z give an index
		// inside vars: weight 0 of "send" is 'd', which is index 3. A weight at or past the word
		// length makes charAt throw.
		return ((word.charAt(word.length()-weight-1)) - 97);
	}
	
	/**
	 * Add to the global array of variables ("vars") the variables of a word.
	 */
	private void addVariablesForWord(String word) {
		for (int i=0; i<word.length(); i++) {
			int index = getIndexOf(word,i);
			// A letter already met in an earlier word keeps its first variable.
			if (vars[index] == null) {
				Variable var = new Variable(this,0,9);
				vars[index] =var ;
				addVariable(var);
			}
		}
	}
	
	/**
	 * Add all the variables.
	 */
	@Override
	protected void addVariables() {
		Parameters p = (Parameters)parameters;

		addVariablesForWord(p.word1);
		addVariablesForWord(p.word2);
		addVariablesForWord(p.word3);
	}
	
	/**
	 * Return the variable for a word at a given weight.
	 */
	private Variable getVariableFor(String word, int weight) {
		return vars[getIndexOf(word, weight)];
	}
	
	/**
	 * Add the constraints.
	 */
	@Override
	protected void addConstraints() {
		
		// After the column sums, every pair of letter variables gets a DifferentFrom, so distinct
		// letters take distinct digits.
		Parameters p = (Parameters)parameters;
		// This local array hides the field vars; getVariableFor still reads the field.
		Variable[] vars;
				
		//-- One constraint for the lowest weight
		
		vars = new Variable[3];
		vars[0] = getVariableFor(p.word1, 0);
		vars[1] = getVariableFor(p.word2, 0);
		vars[2] = getVariableFor(p.word3, 0);
		
		addConstraint(new LowestWeightSum(this,vars));
		
		
		//-- One constraint for each medium weigth
		
		for (int i=1; i<p.word1.length()-1; i++) {
			// Middle weights run from 1 to word1.length()-2. word2 and word3 are read at the same
			// weights, so they need that many letters or getIndexOf throws.
			vars = new Variable[6];
			vars[0] = getVariableFor(p.word1, i);
			vars[1] = getVariableFor(p.word2, i);
			vars[2] = getVariableFor(p.word3, i);
			vars[3] = getVariableFor(p.word1, i-1);
			vars[4] = getVariableFor(p.word2, i-1);
			vars[5] = getVariableFor(p.word3, i-1);
			addConstraint(new MediumWeightSum(this,vars));
		}
		
		//-- One constraint for the highest weigth
		
		vars = new Variable[p.word3.length() > p.word1.length() ? 7 : 6];
		// Each word is read at its own top weight, but the carry digits come from the three words
		// at word1's length-2, so word1 and word2 need at least two letters.
		vars[0] = getVariableFor(p.word1, p.word1.length()-1);
		vars[1] = getVariableFor(p.word2, p.word2.length()-1);
		vars[2] = getVariableFor(p.word3, p.word3.length()-1);
		vars[3] = getVariableFor(p.word1, p.word1.length()-2);
		vars[4] = getVariableFor(p.word2, p.word2.length()-2);
		vars[5] = getVariableFor(p.word3, p.word1.length()-2);
		if (vars.length == 7)
			vars[6] = getVariableFor(p.word3, p.word1.length()-1);
		addConstraint(new HighestWeightSum(this,vars));
		
		//-- Difference constraints
		
		for (int i=0; i<variables.length-1; i++)
			for (int j=i+1; j<variables.length; j++)
				addConstraint(new DifferentFrom(this, new Variable[] {variables[i], variables[j]}));
	}
}
