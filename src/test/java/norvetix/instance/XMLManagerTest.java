/*
 * Writes a tiny instance document through a bzip2 compressor into a temporary directory, then
 * checks that XMLManager.load reads the compressed file into a DOM, that elements are found by tag
 * name from the root or by index below an element, and that an absent tag yields null.
 */
package norvetix.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XMLManagerTest {

	@Test
	void aBz2FileIsRead(@TempDir Path directory) throws Exception {
		File file = directory.resolve("instance.xml.bz2").toFile();
		// Try-with-resources closes the compressor, which writes its final block before the file
		// is loaded.
		try (OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(file))) {
			out.write("<instance><domains nbDomains=\"1\"><domain name=\"D0\">0..3</domain></domains></instance>".getBytes(StandardCharsets.UTF_8));
		}
		Document document = XMLManager.load(file);
		assertEquals("1", XMLManager.getFirstElementByTagNameFromRoot(document, "domains").getAttribute("nbDomains"));
		assertEquals("0..3", XMLManager.getElementByTagNameFrom(document.getDocumentElement(), "domain", 0).getTextContent());
		// The document has no relations element.
		assertNull(XMLManager.getFirstElementByTagNameFromRoot(document, "relations"));
	}
}
