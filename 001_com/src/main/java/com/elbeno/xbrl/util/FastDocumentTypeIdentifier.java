package com.elbeno.xbrl.util;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Finds the kind of an XBRL document (taxonomy, linkbase, instance, inline report) with a SAX
 * pass over the file, without building a tree or reading external DTDs.
 */
public class FastDocumentTypeIdentifier
{
	/**
	 * @param file the file to examine
	 * @return the explorer that read the file; getFileType() gives the kind, and after a read
	 *         error getException() gives the error
	 */
	public static XBRLDocumentContentExplorer getDocumentType(File file)
	{
		XBRLDocumentContentExplorer explorer = new XBRLDocumentContentExplorer();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Only the elements matter: an external DTD (e.g. of XHTML) is not fetched.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(file, explorer);
		} catch (Exception e) {
			explorer.setException(e);
		}
		return explorer;
	}
}
