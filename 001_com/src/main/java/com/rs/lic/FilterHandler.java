package com.rs.lic;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Copies the XML/XHTML answer of the license request service to a page, which the request dialog
 * then opens in the browser. Elements, attributes and text are written again as markup, with text
 * and attribute values escaped. Scripts are dropped: script elements with their content, and the
 * on... event attributes. Processing instructions are not copied. The writer is flushed at the end
 * of the document and left open for the caller to close.
 */
public class FilterHandler extends DefaultHandler {

	private final Writer out;

	/**
	 * Depth inside a dropped element; 0 while copying.
	 */
	private int skipDepth = 0;

	public FilterHandler(Writer out) {
		this.out = out;
	}

	private static boolean isScript(String localName, String qName) {
		String name = localName != null && localName.length() > 0 ? localName : qName;
		int colon = name.indexOf(':');
		if (colon >= 0) {
			name = name.substring(colon + 1);
		}
		return "script".equalsIgnoreCase(name);
	}

	private void write(String s) throws SAXException {
		try {
			out.write(s);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private void writeEscaped(char[] ch, int start, int length, boolean inAttribute) throws SAXException {
		StringBuilder sb = new StringBuilder(length + 16);
		for (int i = start; i < start + length; i++) {
			char c = ch[i];
			switch (c) {
			case '<' -> sb.append("&lt;");
			case '>' -> sb.append("&gt;");
			case '&' -> sb.append("&amp;");
			case '"' -> sb.append(inAttribute ? "&quot;" : "\"");
			default -> sb.append(c);
			}
		}
		write(sb.toString());
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (skipDepth > 0 || isScript(localName, qName)) {
			skipDepth++;
			return;
		}
		write("<" + qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			if (name.toLowerCase().startsWith("on")) {
				continue;
			}
			String value = attributes.getValue(i);
			write(" " + name + "=\"");
			writeEscaped(value.toCharArray(), 0, value.length(), true);
			write("\"");
		}
		write(">");
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (skipDepth > 0) {
			skipDepth--;
			return;
		}
		write("</" + qName + ">");
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (skipDepth > 0) {
			return;
		}
		writeEscaped(ch, start, length, false);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		characters(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
