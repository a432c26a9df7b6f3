package norvetix.constraints.global;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A global constraint writes its own content when a problem is saved as an XML instance (instead of a relation or a predicate).
 */
public interface GlobalConstraint {

	/**
	 * Completes the specified constraint element (reference and parameters) of the specified document.
	 * 
	 * @param canonicalForm
	 *            true if the default names of the variables must be used
	 */
	void updateElement(Document document, Element element, boolean canonicalForm);
}
