package norvetix.instance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * This class allows to load, build, explore and save XML documents (DOM).
 */
public class XMLManager {

	private static DocumentBuilder buildDocumentBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the DTD possibly named by an instance is never fetched
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Loads the XML document held by the specified file. A file whose name ends with ".bz2" is decompressed (bzip2) on the fly.
	 */
	public static Document load(File file) {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			// Compression is decided by the file name only, not by the content.
			InputStream is = file.getName().endsWith(".bz2") ? new BZip2CompressorInputStream(in) : in;
			// A new builder per call, since a DocumentBuilder must not be shared between threads.
			return buildDocumentBuilder().parse(is);
		} catch (IOException | SAXException e) {
			throw new IllegalArgumentException("Cannot load the XML file " + file + " : " + e.getMessage(), e);
		}
	}

	/**
	 * @return a new empty document
	 */
	public static Document createNewDocument() {
		return buildDocumentBuilder().newDocument();
	}

	/**
	 * @return the first element (in document order) with the specified tag name, or null if there is none
	 */
	public static Element getFirstElementByTagNameFromRoot(Document document, String tagName) {
		// item returns null on an empty list, so the cast yields null.
		return (Element) document.getElementsByTagName(tagName).item(0);
	}

	/**
	 * @return the element with the specified tag name at the specified position (from 0, in document order) among the descendants of
	 *         the specified element, or null if there is none
	 */
	public static Element getElementByTagNameFrom(Element element, String tagName, int position) {
		return (Element) element.getElementsByTagName(tagName).item(position);
	}

	/**
	 * Removes the text nodes made of whitespaces only which lie between elements, so that the saved document is indented uniformly.
	 */
	private static void removeIndentation(Node node) {
		NodeList children = node.getChildNodes();
		boolean hasElementChild = false;
		// Whitespace is removed only beside elements; the text of a leaf element, even blank, is
		// kept.
		for (int i = 0; i < children.getLength(); i++)
			hasElementChild |= children.item(i).getNodeType() == Node.ELEMENT_NODE;
		// Backwards, because the child list is live and removing a child shifts the later indices.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				removeIndentation(child);
			else if (hasElementChild && child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty())
				node.removeChild(child);
		}
	}

	/**
	 * Saves (indented) the specified document in the file with the specified name. When styleSheet is not null, a processing
	 * instruction xml-stylesheet referring to it is written before the root element. A file whose name ends with ".bz2" is
	 * compressed (bzip2), so that load reads it back.
	 */
	public static void save(Document document, String fileName, String styleSheet) {
		// This removal is kept in the caller's document after saving.
		removeIndentation(document);
		ProcessingInstruction pi = null;
		if (styleSheet != null) {
			pi = document.createProcessingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" + styleSheet + "\"");
			// Inserted before the root element, so it is written in the prolog.
			document.insertBefore(pi, document.getDocumentElement());
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Two spaces per level; this property is read by the Xalan-based transformer of the
			// JDK.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			// Closing the bzip2 stream writes its end, without which the file cannot be read back.
			try (OutputStream out = fileName.endsWith(".bz2") ? new BZip2CompressorOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)))
					: new BufferedOutputStream(new FileOutputStream(fileName))) {
				transformer.transform(new DOMSource(document), new StreamResult(out));
			}
		} catch (TransformerException | IOException e) {
			throw new IllegalStateException("Cannot save the XML file " + fileName + " : " + e.getMessage(), e);
		} finally {
			// In finally, so the document gets back its former prolog even when saving fails.
			if (pi != null)
				document.removeChild(pi);
		}
	}
}
