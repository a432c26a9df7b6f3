/*
 * Defines the string keys that describe a selection of instances: a directory, a value, a
 * restriction, parameters, an instance count, a package, and min, max and step bounds.
 */
package norvetix.constants;

public class XMLSelectedInstances {

	public static final String INSTANCES = "instances";
	
	public static final String DIRECTORY = "directory";
	
	public static final String VALUE = "value";
	
	public static final String RESTRICTION = "restriction";	
	public static final String PARAMETERS = "parameters";
	/**
	 * Has the same text as XMLResults.NB_INSTANCES.
	 */
	public static final String NB_INSTANCES = "nbInstances";
	
	public static final String PACKAGE = "package";
	
	public static final String MIN = "min";
	public static final String MAX = "max";
	public static final String STEP = "step";
}
