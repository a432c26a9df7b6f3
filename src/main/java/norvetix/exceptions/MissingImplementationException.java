package norvetix.exceptions;

/**
 * Thrown when a case is reached that the library does not implement.
 */
public class MissingImplementationException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms compatible across recompilations.
	 */
	private static final long serialVersionUID = 1L;

	public MissingImplementationException() {
		super();
	}
}
