package norvetix.exceptions;

/**
 * Thrown when the chosen options (configuration, problem, solver, propagation technique) cannot be used together.
 */
public class IncompatiblePropertiesException extends RuntimeException {

	/**
	 * A fixed value keeps serialized instances compatible across recompilations of this class.
	 */
	private static final long serialVersionUID = 1L;

	public IncompatiblePropertiesException() {
		super();
	}
}
