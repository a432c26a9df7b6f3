/*
 * ConfigurationManager holds one loaded configuration statically, so it is reloaded from the
 * shipped file before each test, which discards any change made with setString. Paths starting
 * with "//" are global entries, while other paths are read at a level. An absent attribute or
 * level raises NotFoundXMLAttributeException. A value that cannot be read as the requested type
 * raises BadValueXMLAttributeException.
 */
package norvetix.tools.norvetixParameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvetix.exceptions.BadValueXMLAttributeException;
import norvetix.exceptions.NotFoundXMLAttributeException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigurationManagerTest {

	@BeforeEach
	void load() {
		ConfigurationManager.loadConfigurationFile("configurations/default.xml");
	}

	@Test
	void globalAndLevelEntriesAreRead() {
		assertEquals(1, ConfigurationManager.getInt("//nbSearchedSolutions", "value"));
		assertEquals(2.1, ConfigurationManager.getDouble("//XCSP", "version"));
		assertFalse(ConfigurationManager.getBoolean("//retry", "value"));
		assertEquals("propagation.forward.ArcConsistency", ConfigurationManager.getString(0, "preprocessing/propagationTechnique", "class"));
		assertEquals("propagation.propagationSets.PropagationSetOfArcs",
				ConfigurationManager.getString(0, "search/propagationTechnique/propagationSet", "class"));
		assertEquals(1, ConfigurationManager.getInt(0, "search/restarts", "nbRuns"));
		assertThrows(NotFoundXMLAttributeException.class, () -> ConfigurationManager.getInt(0, "search/restarts", "absent"));
		// The shipped file has level 0 but no level 1, so this lookup fails even though the
		// attribute exists at level 0.
		assertThrows(NotFoundXMLAttributeException.class, () -> ConfigurationManager.getInt(1, "search/restarts", "nbRuns"));
		assertThrows(BadValueXMLAttributeException.class, () -> ConfigurationManager.getBoolean(0, "search/restarts", "nbRuns"));
	}

	@Test
	void setStringChangesTheLoadedConfiguration() {
		// The change is made only in memory: a sibling attribute keeps its value, and reloading
		// the file restores nbRuns to 1.
		ConfigurationManager.setString(0, "search/restarts", "nbRuns", "10000");
		assertEquals(10000, ConfigurationManager.getInt(0, "search/restarts", "nbRuns"));
		assertEquals(-1, ConfigurationManager.getInt(0, "search/restarts", "cutoff"));
		ConfigurationManager.loadConfigurationFile("configurations/default.xml");
		assertEquals(1, ConfigurationManager.getInt(0, "search/restarts", "nbRuns"));
	}
}
