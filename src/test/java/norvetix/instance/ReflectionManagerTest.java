/*
 * Checks two reflection helpers: a class name relative to the root package is turned back into an
 * instance and checked against a requested type, and the declared fields of a parameters object
 * are described as name and value pairs and joined by spaces.
 */
package norvetix.instance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.tools.IParameters;
import norvetix.tools.Stopwatch;

import org.junit.jupiter.api.Test;

class ReflectionManagerTest {

	/**
	 * The expected description lists these two fields in declaration order, the private one
	 * included, with each value written as a string.
	 */
	class Parameters implements IParameters {
		int nbNodes = 50;
		private String name = "x";
	}

	@Test
	void relativeClassNamesAreResolved() {
		String name = Toolkit.getRelativeClassNameOf(Stopwatch.class);
		assertEquals("tools.Stopwatch", name);
		assertTrue(ReflectionManager.getInstanceOf(name, Stopwatch.class) instanceof Stopwatch);
		// A fully qualified name resolves as well, and Object as the expected type accepts the
		// built instance.
		assertTrue(ReflectionManager.getInstanceOf("norvetix.tools.Stopwatch", Object.class) instanceof Stopwatch);
		// The name resolves, but the instance is refused as an IParameters, so the call throws
		// instead of returning.
		assertThrows(IllegalArgumentException.class, () -> ReflectionManager.getInstanceOf(name, IParameters.class));
	}

	@Test
	void declaredFieldsAreDescribed() {
		Parameters p = new Parameters();
		String[][] description = ReflectionManager.getDescriptionOfDeclaredFieldsOf(p);
		assertArrayEquals(new String[][] { { "nbNodes", "50" }, { "name", "x" } }, description);
		assertEquals("50 x", ReflectionManager.getStringConcatenationOfDeclaredFieldsOf(p));
	}
}
