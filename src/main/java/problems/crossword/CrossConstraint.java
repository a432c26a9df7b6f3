package problems.crossword;

import norvetix.constraints.binary.BinaryConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * This class describes a constraint for asking that two chosen letters
 * of two distinct words are equal.
 */
public class CrossConstraint extends BinaryConstraint {

    // array of words of length equal to the domain size of the first variable involved in the constraint
    private String[] words0;

    // array of words of length equal to the domain size of the second variable involved in the constraint
    private String[] words1;

    // index of the chosen letter w.r.t. the word of words0 indicated by the variable of index 0
    private int offset0;

    // index of the chosen letter w.r.t. the word of words1 indicated by the variable of index 1
    private int offset1;

    /**
     * Builds a new cross constraint involving the two specified variables, and the two specified arrays of words,
     * by asking that the character at the specified index (offset) of the chosen word must be equal. 
     * @param problem the problem towhich this constraint will be attached
     * @param variables the variables involved in that constraint
     * @param words0 the array of words associated to the variable of index 0
     * @param words1 the array of words associated to the variable of index 1
     * @param offset0 index of the character to consider from any word of words0
     * @param offset1 index of the character to consider from any word of words1
     */
    public CrossConstraint(Problem problem, Variable[] variables, String[] words0, String[] words1, int offset0, int offset1) {
        super(problem, variables);
        this.words0 = words0;
        this.words1 = words1;
        this.offset0 = offset0;
        this.offset1 = offset1;
    }

    @Override
    public boolean checkRealValues(int[] tuple) {
        // Each tuple value is an index into the word array of that variable, so domains must be
        // sized to the two arrays.
        if (words0[tuple[0]].charAt(offset0) == words1[tuple[1]].charAt(offset1)) {
            return true;
        }
        return false;
    }


    public static String getPredicateExpression(String[] variableNames, String[] constantNames) {
        // No predicate text exists for this constraint; it can only be checked through
        // checkRealValues.
        return "Not defined for the moment";
    }
}
