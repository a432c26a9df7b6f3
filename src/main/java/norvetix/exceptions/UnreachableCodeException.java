package norvetix.exceptions;

/**
 * Thrown when a piece of code that should never be reached is reached.
 */
public class UnreachableCodeException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms readable after recompiling this class.
	 */
	private static final long serialVersionUID = 1L;

	public UnreachableCodeException() {
		super();
	}

	public UnreachableCodeException(String message) {
		super(message);
	}
}
