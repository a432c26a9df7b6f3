/*
 * ArgumentsManager keeps the arguments statically. The first three arguments give the
 * configuration file, the number of instances and the package. Each later parameter consumes the
 * next argument the first time its name is asked for, and returns the kept value on any later
 * request. Once the arguments run out, or when a value is out of bounds, the value is read from
 * the standard input. Tests replace System.in and restore it after each test, so one test's input
 * never reaches another.
 */
package norvetix.tools.norvetixParameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArgumentsManagerTest {

	/**
	 * Captured when the test instance is created, before any test swaps the standard input.
	 */
	private final InputStream stdin = System.in;

	@AfterEach
	void restoreStandardInput() {
		System.setIn(stdin);
	}

	private static void setStandardInput(String s) {
		System.setIn(new ByteArrayInputStream(s.getBytes()));
	}

	@Test
	void parametersAreTakenInOrderAndKeptByName() {
		ArgumentsManager.setArguments(new String[] { "default.xml", "3", "graphColorability", "50", "200", "yes", "7" });
		assertEquals("default.xml", ArgumentsManager.getConfigurationFileName());
		assertEquals(3, ArgumentsManager.getNbInstances());
		assertEquals("graphColorability", ArgumentsManager.getPackageName());
		assertEquals(50, ArgumentsManager.getIntParameter("nbNodes", "", 1, 10000));
		assertEquals(200, ArgumentsManager.getIntParameter("nbEdges", "", 1, 10000));
		// a second instance asks again: the kept values are returned, nothing is consumed
		assertEquals(50, ArgumentsManager.getIntParameter("nbNodes", "", 1, 10000));
		// "yes" is read as true; the next argument, 7, is then read as a long.
		assertTrue(ArgumentsManager.getBooleanParameter("flag", ""));
		assertEquals(7L, ArgumentsManager.getLongParameter("seed", "", Long.MIN_VALUE, Long.MAX_VALUE));
		// nbEdges still gives its kept 200, even though later parameters have since consumed more
		// arguments.
		assertEquals(200, ArgumentsManager.getIntParameter("nbEdges", "", 1, 10000));
		// no argument left: the value is read on the standard input
		setStandardInput("0.5\n");
		assertEquals(0.5, ArgumentsManager.getDoubleParameter("tightness", "Tightness : ", 0, 1));
	}

	@Test
	void aValueOutOfBoundsIsRefused() {
		ArgumentsManager.setArguments(new String[] { "default.xml", "1", "queensPigeons", "0" });
		// With 0 below the bound 1 and nothing on the standard input, no acceptable value exists
		// and the call throws.
		setStandardInput("");
		assertThrows(IllegalArgumentException.class, () -> ArgumentsManager.getIntParameter("chessboardSize", "Size : ", 1, 1000));
		ArgumentsManager.setArguments(new String[] { "default.xml", "1", "queensPigeons", "1001" });
		// The argument 1001 is above the bound, so the value 1000 is taken from the standard input
		// instead.
		setStandardInput("1000\n");
		assertEquals(1000, ArgumentsManager.getIntParameter("chessboardSize", "Size : ", 1, 1000));
	}
}
