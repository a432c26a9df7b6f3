package norvetix.exceptions;

/**
 * Thrown when an element or an attribute of an XML document (instance or configuration) holds a value which cannot be used.
 */
public class BadValueXMLAttributeException extends RuntimeException {

	/**
	 * Fixed so that serialized instances stay compatible when the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public BadValueXMLAttributeException() {
		super();
	}

	public BadValueXMLAttributeException(String message) {
		super(message);
	}
}
