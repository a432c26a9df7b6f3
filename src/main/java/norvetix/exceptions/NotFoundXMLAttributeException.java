package norvetix.exceptions;

/**
 * Thrown when an element or an attribute which is required is absent from an XML document (instance or configuration).
 */
public class NotFoundXMLAttributeException extends RuntimeException {

	/**
	 * Kept constant so serialized forms stay readable after recompiling.
	 */
	private static final long serialVersionUID = 1L;

	public NotFoundXMLAttributeException(String message) {
		super(message);
	}
}
