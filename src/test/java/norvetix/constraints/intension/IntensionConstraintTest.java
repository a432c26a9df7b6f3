/*
 * Carries predicates from the text written by the PredicateTokens helpers to a postfix program in
 * which each name becomes %i for its position in the scope, then evaluates it with
 * IntensionConstraint.Evaluator. The XCSP case also maps formal parameters to effective ones and
 * turns the postfix back into text.
 */
package norvetix.constraints.intension;

import static norvetix.instance.PredicateTokens.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.instance.intension.PredicateManager;

import org.junit.jupiter.api.Test;

/**
 * Predicates: the text of PredicateTokens, its compilation over the names of a scope, the XCSP 2 functional form and
 * the evaluation by the compiled postfix program.
 */
public class IntensionConstraintTest {

	private static final String[] AB = { "A", "B" };

	private static boolean check(String predicate, String[] names, int... values) {
		// A nonzero result from evaluate counts as true.
		return new IntensionConstraint.Evaluator(IntensionConstraint.buildUniversalPostfixExpression(predicate, names))
				.evaluate(values) != 0;
	}

	@Test
	public void operatorsAreParsedAndEvaluated() {
		assertEquals("ne ( A , add ( B , 1 ) )", ne("A", add("B", "1")));
		assertTrue(check(eq("A", "B"), AB, 5, 5));
		assertFalse(check(eq("A", "B"), AB, 3, 5));
		assertTrue(check(ne("A", "B"), AB, 3, 5));
		assertTrue(check(lt("A", "B"), AB, 3, 5));
		assertFalse(check(lt("A", "B"), AB, 5, 5));
		assertTrue(check(le("A", "B"), AB, 5, 5));
		assertFalse(check(gt("A", "B"), AB, 5, 5));
		assertTrue(check(ge("A", "B"), AB, 5, 5));
		assertTrue(check(eq(add("A", "B"), "8"), AB, 3, 5));
		assertTrue(check(eq(sub("A", "B"), "-2"), AB, 3, 5));
		assertTrue(check(eq(mul("A", "B"), "15"), AB, 3, 5));
		// 7 / 2 gives 3 and 7 mod 2 gives 1, so division keeps only the integer part.
		assertTrue(check(eq(div("A", "B"), "3"), AB, 7, 2));
		assertTrue(check(eq(mod("A", "B"), "1"), AB, 7, 2));
		// |3 - 5| = 2, so the bound 2 holds and 3 fails; the bound can also be given as an
		// Integer.
		assertTrue(check(ge(abs(sub("A", "B")), Integer.valueOf(2)), AB, 3, 5));
		assertFalse(check(ge(abs(sub("A", "B")), Integer.valueOf(3)), AB, 3, 5));
		assertFalse(check(and(lt("A", "B"), ne("A", "3")), AB, 3, 5));
		assertTrue(check(or(lt("A", "B"), ne("A", "3")), AB, 3, 5));
	}

	@Test
	public void xcspFunctionalExpressionIsTurnedIntoPostfixAndEvaluated() {
		String[] predicate = PredicateManager.buildUniversalPostfixExpression("and(ne(X0,X1),ne(abs(sub(X0,X1)),X2))",
				"int X0 int X1 int X2");
		assertArrayEquals(new String[] { "%0", "%1", "ne", "%0", "%1", "sub", "abs", "%2", "ne", "and" }, predicate);
		// effective parameters "V2 V0 2" over the scope (V0, V2)
		String[] names = { "V0", "V2" };
		// X0 takes V2, which sits at position 1 of the scope, X1 takes V0 at position 0, and X2
		// becomes the constant 2.
		String[] postfix = PredicateManager.buildNewUniversalPostfixExpression(predicate, "V2 V0 2", names);
		assertArrayEquals(new String[] { "%1", "%0", "ne", "%1", "%0", "sub", "abs", "2", "ne", "and" }, postfix);
		IntensionConstraint.Evaluator evaluator = new IntensionConstraint.Evaluator(postfix);
		// With V0 = 0 and V2 = 3, 3 != 0 and |3 - 0| = 3 != 2, giving 1; with V2 = 2 the distance
		// is 2, and with equal values ne fails, both giving 0.
		assertEquals(1, evaluator.evaluate(new int[] { 0, 3 }));
		assertEquals(0, evaluator.evaluate(new int[] { 0, 2 }));
		assertEquals(0, evaluator.evaluate(new int[] { 1, 1 }));
		// back to the text of the writer, then to the functional form
		String text = PredicateManager.buildPredicateExpression(postfix, names);
		assertEquals("and ( ne ( V2 , V0 ) , ne ( abs ( sub ( V2 , V0 ) ) , 2 ) )", text);
		assertEquals("and(ne(V2,V0),ne(abs(sub(V2,V0)),2))", PredicateManager.buildFunctionalExpression(text));
	}

	@Test
	public void repeatedVariableIsReadAtItsFirstPosition() {
		String[] scope = { "T1", "T0", "T2", "T1" };
		String predicate = ne(sub("T1", "T0"), sub("T2", "T1"));
		// T1 is compiled as %0 everywhere, so position 3 is never read.
		assertArrayEquals(new String[] { "%0", "%1", "sub", "%2", "%0", "sub", "ne" },
				IntensionConstraint.buildUniversalPostfixExpression(predicate, scope));
		// 5 - 2 = 3 equals 8 - 5 = 3, so ne is false; with 9 the second difference is 4.
		assertFalse(check(predicate, scope, 5, 2, 8, 5));
		assertTrue(check(predicate, scope, 5, 2, 9, 5));
	}
}
