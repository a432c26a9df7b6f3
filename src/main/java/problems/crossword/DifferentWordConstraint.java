package problems.crossword;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * This class describes a constraint for asking that two words (given by their letters) be different
 * with the possibility of one intersection (a letter shared by both words)
 */
public class DifferentWordConstraint extends Constraint {

    /**
     * The number of letters of a word; the letters of the second word start at this index in the scope
     * (except the shared letter, if any)
     */
    private int center;

    /**
     * The values at indexes 0 and 1 of this array provide information for the cross point, if any.
     * It is null when there is no intersection
     */
	private int[] offsets;

    /**
     * Builds a new constraint that is in charge of checking that two words are different
     * @param problem the problem towhich this constraint will be attached
     * @param variables the variables involved in that constraint
     * @param offsets the information about the cross point, or null if there is no intersection
     */
	public DifferentWordConstraint(Problem problem, Variable[] variables, int[] offsets) {
		super(problem, variables);
		if (offsets != null)
			this.offsets = offsets.clone();
		// With a shared letter, the scope holds 2*length-1 variables, so (2L-1)/2+1 = L; without
		// one it holds 2L and center is L.
		center  = variables.length / 2 + (offsets == null ? 0 : 1);
	}

	// private since this method is only for being used in checkRealValues.
    // it is assumed that the given index is not the center (and of course in the range of indexes)
	private int computeOtherLetterIndex(int i) {
		if (offsets == null) {
			 return i + center;
		} else {
			 // Letters before the cross point follow the first word directly; from the cross point
			 // on, one slot is missing because the shared letter appears only once.
			 if (i < offsets[1]) {
				  return i + center;
			 } else if (i == offsets[1]) {
				  // The shared letter sits in the first word at offsets[0].
				  return offsets[0];
			 } else {
				   return i+center-1;
			 }
		}
	}

    @Override
    public boolean checkRealValues(int[] tuple) {
		// One differing letter is enough to make the two words different; only fully identical
		// words are rejected.
		for (int i=0;i<center;i++) {
			int j = computeOtherLetterIndex(i);
			if (tuple[i] != tuple[j]) { 
                return true;
            }
        }
        return false;
    }


    public static String getPredicateExpression(String[] variableNames, String[] constantNames) {
        return "Not defined for the moment";
    }
}
