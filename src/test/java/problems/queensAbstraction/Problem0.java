package problems.queensAbstraction;

/**
 * The concrete problem (level 0): the queens problem of the family queensPigeons (parameters chessboardSize and formulation).
 */
public class Problem0 extends problems.queensPigeons.Problem0 {
}
