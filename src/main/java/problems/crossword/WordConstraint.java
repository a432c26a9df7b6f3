/*
 * Constraint on letter variables that accepts a tuple only when its letters spell a word of the
 * given list, found by binary search. The list must therefore be sorted in String natural order.
 */
package problems.crossword;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.Arrays;

public class WordConstraint extends Constraint {

    private String[] words;

    /**
     * One buffer, sized to the number of variables, is reused by every check.
     */
    private char[] buffer;

    public WordConstraint(Problem problem, Variable[] variables, String[] words) {
        super(problem, variables);
        this.words = words;
        this.buffer = new char[variables.length];
    }

    @Override
    public boolean checkRealValues(int[] tuple) {
        // Letter indices become characters, e.g. {2, 0, 1} gives "cab".
        for (int i = 0; i < buffer.length; i++) buffer[i] = (char) (tuple[i] + 'a');
        String s = new String(buffer);
        // binarySearch returns a non-negative index only when the word is found in the sorted
        // array.
        if (Arrays.binarySearch(words, s) >= 0)
            return true;
        return false;
    }

    public static String getPredicateExpression(String[] variableNames, String[] constantNames) {
        return "Not defined for the moment";
    }
}
