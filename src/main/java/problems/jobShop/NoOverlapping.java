/*
 * Binary scheduling constraint stating that two tasks, whose start times are the two variables and
 * whose lengths are duration0 and duration1, never run at the same time.
 */
package problems.jobShop;

import norvetix.constraints.binary.BinaryConstraintWithTwoIntegers;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

public class NoOverlapping extends BinaryConstraintWithTwoIntegers {
    private int duration0;
    private int duration1;

    public NoOverlapping(Problem problem, Variable[] variables, int duration0,
            int duration1) {
        super(problem, variables, duration0, duration1);
        this.duration0 = duration0;
        this.duration1 = duration1;
    }

    public final boolean checkRealValues(int[] tuple) {
        int[] values = toValues(tuple);
        // Satisfied when one task ends no later than the other starts: with starts 3 and 7 and
        // duration0 4, 3 + 4 <= 7 holds, while starts 3 and 6 fail both tests.
        if (values[0] + duration0 <= values[1]
                || values[1] + duration1 <= values[0])
            return true;
        return false;
    }
    
    
    public static String getPredicateExpression(String[] variableNames, String[] constantNames) {        
        return
            PredicateTokens.or(
                    PredicateTokens.le(PredicateTokens.add(variableNames[0], constantNames[0]), variableNames[1]),
                    PredicateTokens.le(PredicateTokens.add(variableNames[1], constantNames[1]), variableNames[0])
            );
    } 

}
