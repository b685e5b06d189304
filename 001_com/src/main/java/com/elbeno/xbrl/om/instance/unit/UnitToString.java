/*
 * Builds a static table from unit QNames to display symbols once, at class load, and then uses it
 * to render XBRL units as plain text or HTML. The static block seeds the shares measure from
 * Messages. It then reads unit.xml from the system class path, or the embedded default when that
 * file is absent, and parses it with Saxon, validating against the embedded schema when the
 * processor is schema-aware. getUnitString and getUnitHtml pass the numerator and then the
 * denominator to appendIter, which joins measures and asks unitChars for each measure's symbol.
 * The table is written only inside the static block, so the public methods just read it.
 */
package com.elbeno.xbrl.om.instance.unit;

import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.util.XMLTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.value.QNameValue;

import org.apache.log4j.Logger;

/**
 * Unit as a string.
 * 
 */
public class UnitToString {
	/**
	 * The logger.
	 */
	private static Logger log = Logger.getLogger(UnitToString.class);

	/**
	 * XML namespace for unit.xml.
	 */
	private static final String UNITS_URI = "http://www.reportingstandard.com/units";

	/**
	 * Schema for unit.xml.
	 */
	private static final String UNITS_SCHEMA = 
		"<schema \n"  + 
		"	xmlns='http://www.w3.org/2001/XMLSchema'\n" + 
		"	targetNamespace='http://www.reportingstandard.com/units'\n" + 
		"	xmlns:tns='http://www.reportingstandard.com/units'\n" + 
		"	elementFormDefault='qualified'>\n" +
		
		"	<element name='units'>\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element name='unit' maxOccurs='unbounded'>\n" +
		"					<complexType>\n" +
		"						<simpleContent>\n" +
		"							<extension base='string'>\n" +
		"								<attribute name='name' type='QName' use='required'/>\n" +
		"							</extension>\n" +
		"						</simpleContent>\n" +
		"					</complexType>\n" +
		"				</element>\n" +
		"			</sequence>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"</schema>";

	/**
	 * Default contents of unit.xml, used when unit.xml is not found.
	 */
	private static final String UNITS_SYMBOLS = 
		"<?xml version='1.0' encoding='utf-16'?>" +
		"<units \n" +
		"  xmlns:iso4217='http://www.xbrl.org/2003/iso4217' \n" + 
		"  xmlns='http://www.reportingstandard.com/units'\n" + 
		"  xmlns:xbrli='http://www.xbrl.org/2003/instance'>\n" +
		"	<unit name='iso4217:EUR'>&#x20AC;</unit>\n" +
		"	<unit name='iso4217:GBP'>\u00a3</unit>\n" +
		"	<unit name='iso4217:USD'>$</unit>\n" +
		"	<unit name='iso4217:JPY'>\u00a5</unit>\n" +
		"</units>\n";

	/**
	 * String for each unit. This string is language dependent.
	 */
	private static Map<javax.xml.namespace.QName, String> htUnitString = new HashMap<javax.xml.namespace.QName, String>();

	static {
		// pre-populate with shares.
		htUnitString.put(XBRLUnit.SHARES, Messages.getString("XBRLGFactNumeric.Shares"));
		
		// getSystemResource returns null when no unit.xml is on the system class path, and that
		// null selects the embedded UNITS_SYMBOLS below.
		URL systemResource = ClassLoader.getSystemResource("unit.xml");
		// Declared outside the try so the finally block can close it; it stays null when the
		// embedded string is parsed.
		InputStream is = null;

		// Collect information about unit.xml.
		try {
			StreamSource src = null;
			
			if (systemResource != null) {
				is = systemResource.openStream();
				src = new StreamSource(is);
			} else {
				src = new StreamSource(new StringReader(UNITS_SYMBOLS));
			}
			
			if (src != null) {
				Processor processor = XMLTools.newProcessor(true);

				// With a schema-aware processor, the schema types the name attribute as xs:QName,
				// so Saxon resolves the prefix itself; otherwise the else branch resolves the
				// prefix by hand.
				if (processor.isSchemaAware()) {
					processor.getSchemaManager().load(new StreamSource(new StringReader(UNITS_SCHEMA)));
					SchemaValidator sv = processor.getSchemaManager().newSchemaValidator();
					// Strict validation makes build throw on elements the loaded schema does not
					// declare, so no symbols from an invalid file reach the table.
					sv.setLax(false);
					XdmNode node = XMLTools.newDocumentBuilder(processor, XBRLDocument.getTreeModel(), sv).build(src);

					NodeInfo ni = node.getUnderlyingNode();
					if (ni instanceof DocumentImpl) {
						XMLTools.removeLineNumbering((DocumentImpl) ni);
					}

					XPathCompiler xpc = processor.newXPathCompiler();
					xpc.setSchemaAware(true);
					xpc.declareNamespace("u", UNITS_URI);

					// Matches by namespace, not by prefix; the default document binds UNITS_URI as
					// its default namespace, and the u prefix here still matches it.
					XPathSelector xps = xpc.compile("/u:units/u:unit").load();
					xps.setContextItem(node);

					XdmSequenceIterator it = xps.evaluate().iterator();
					while (it.hasNext()) {
						XdmNode unit = (XdmNode) it.next();
						QName qnName = new QName("name");
						// <unit>
						XdmNode attUnit = (XdmNode) unit.axisIterator(Axis.ATTRIBUTE, qnName).next();
						// A unit whose name does not atomize to a QNameValue is skipped without
						// any message.
						if ((attUnit.getUnderlyingNode().atomize()) instanceof QNameValue) {
							QNameValue qname = (QNameValue) attUnit.getUnderlyingNode().atomize();
							javax.xml.namespace.QName nsName = new javax.xml.namespace.QName(qname.getNamespaceURI(), qname.getLocalName());
							// The element's text is the symbol; for the EUR entry in the default
							// document the character reference yields the euro sign.
							String value = unit.getStringValue();
							htUnitString.put(nsName, value);
						}
					}
				} else {
					XdmNode node = XMLTools.newDocumentBuilder(processor, XBRLDocument.getTreeModel(), null).build(src);

					NodeInfo ni = node.getUnderlyingNode();
					if (ni instanceof DocumentImpl) {
						XMLTools.removeLineNumbering((DocumentImpl) ni);
					}

					XPathCompiler xpc = processor.newXPathCompiler();
					xpc.declareNamespace("u", UNITS_URI);

					XPathSelector xps = xpc.compile("/u:units/u:unit").load();
					xps.setContextItem(node);

					XdmSequenceIterator it = xps.evaluate().iterator();
					while (it.hasNext()) {
						XdmNode unit = (XdmNode) it.next();
						// <unit>
						QName qnName = new QName("name");
						XdmNode attUnit = (XdmNode) unit.axisIterator(Axis.ATTRIBUTE, qnName).next();
						// Splits on the first colon, so "iso4217:EUR" gives p=7, local "EUR" and
						// pref "iso4217"; with no colon p=-1, local is the whole string and pref
						// is empty.
						String qname = attUnit.getStringValue();
						int p = qname.indexOf(':');
						String local = qname.substring(p + 1);
						String pref = p < 0 ? "" : qname.substring(0, p);

						XdmSequenceIterator nit = attUnit.axisIterator(Axis.NAMESPACE);
						String namespace = null;
						// Stops at the first namespace node whose prefix equals pref; if none
						// matches, namespace stays null.
						while (nit.hasNext() && namespace == null) {
							XdmItem n = nit.next();
							if (n instanceof XdmNode) {
								NodeInfo ninfo = ((XdmNode) n).getUnderlyingNode();
								if (ninfo instanceof NamespaceNode) {
									NamespaceNode ns = (NamespaceNode) ninfo;
									if (ns.getLocalPart().equals(pref)) {
										namespace = ns.getStringValue();
									}
								}
							}
						}
						
						// A null namespace becomes the empty namespace URI, and QName equality
						// ignores the prefix, so getUnitSymbol matches on namespace and local part
						// only.
						javax.xml.namespace.QName nsName = new javax.xml.namespace.QName(namespace, local, pref);
						String value = unit.getStringValue();
						htUnitString.put(nsName, value);
					}
				}
			}

		} catch (IOException e) {
			// Errors are logged, not rethrown, so class loading still succeeds and the table keeps
			// the shares entry plus any units stored before the failure.
			log.error(e);
		} catch (SaxonApiException | XPathException e) {
			log.error(e);
		} finally {
			// Only the class path stream needs closing; the StringReader sources hold no external
			// resource.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * @param xbrlUnit
	 * @return a string representing the symbol of a unit. Example: for the unit
	 *         Euros it could return the string "€"
	 */
	public static String getUnitSymbol(javax.xml.namespace.QName xbrlUnit) {
		// Returns null for measures not in the table; unitChars relies on this to fall back to the
		// local name.
		return htUnitString.get(xbrlUnit);
	}

	/**
	 * @param unit
	 * @return the string representing the unit (breaking fractions)
	 */
	public static String getUnitString(XBRLUnit unit) {
		return getUnitString(unit, null);
	}

	/**
	 * @param unit
	 * @param associatedItem, can be <code>null</code>
	 * @return the string representing the unit (breaking fractions, and using a "%" symbol if the item is a percent item)<br/>
	 */
	public static String getUnitString(XBRLUnit unit, XBRLItem associatedItem) {
		final StringBuilder sb = new StringBuilder();
		
		// A null unit yields an empty string rather than an exception.
		if (unit != null) {
			appendIter(unit.getNumerator().iterator(), sb, true, associatedItem, "");

			// The slash is added only when the denominator has at least one measure; for example,
			// USD over shares renders as "$/" followed by the shares message text.
			Iterator<javax.xml.namespace.QName> denominator = unit.getDenominator()==null?null:unit.getDenominator().iterator();
			if (denominator != null && denominator.hasNext()) {
				sb.append("/");
				appendIter(denominator, sb, true, null, "");
			}
		}

		return sb.toString();
	}

	/**
	 * @param unit
	 * @return the string representing the unit (breaking fractions) in HTML
	 */
	public static String getUnitHtml(XBRLUnit unit) {
		return getUnitHtml(unit, null);
	}

	/**
	 * @param unit
	 * @param associatedItem
	 * @return the string representing the unit (breaking fractions) in HTML
	 */
	public static String getUnitHtml(XBRLUnit unit, XBRLItem associatedItem) {
		final StringBuilder sb = new StringBuilder();
		
		sb.append("<html>");
		// Unlike getUnitString, the unit must be non-null here; pure measures print as "pure" in
		// HTML but as nothing in the text form.
		appendIter(unit.getNumerator().iterator(), sb, false, associatedItem, "pure");

		Iterator<javax.xml.namespace.QName> denominator = unit.getDenominator()==null?null:unit.getDenominator().iterator();
		if (denominator != null && denominator.hasNext()) {
			// The horizontal rule acts as the fraction bar between the numerator and denominator
			// blocks.
			sb.append("<hr/>");
			// No associated item is passed for the denominator, so a pure denominator never
			// becomes "%".
			appendIter(denominator, sb, false, null, "pure");
		}
		sb.append("</html>");

		return sb.toString();
	}
	
	/**
	 * @param it
	 * @param sb
	 * @param unicode, prefer a Unicode value when available
	 * @param associatedItem
	 * @param unitPureStr
	 */
	private static void appendIter(Iterator<javax.xml.namespace.QName> it, StringBuilder sb, boolean unicode, XBRLItem associatedItem, String unitPureStr) {
		// The flag puts the separator between measures only, so two numerator measures A and B
		// give "A×B" in text and "A&#215;B" in HTML.
		boolean first = true;
		while (it.hasNext()) {
			javax.xml.namespace.QName unit = it.next();
			if (first == false) {
				sb.append(unicode ? "\u00D7" : "&#215;");
			}
			sb.append(unitChars(unit, associatedItem, unitPureStr));
			first = false;
		}
	}

	private static String unitChars(javax.xml.namespace.QName nsName, XBRLItem associatedItem, String unitPureStr) {
		
		// Pure is tested before the table lookup, so a pure entry in unit.xml would never be
		// shown.
		if (nsName.equals(XBRLUnit.PURE) == true) {
			// special unit
			if (associatedItem != null && associatedItem.isPercentageType()) {
				return "%";
			} else {
				return unitPureStr;
			}
		} else {
			String symb = UnitToString.getUnitSymbol(nsName);
			if (symb == null) {
				// Unknown measures fall back to their local part, so a currency absent from the
				// table prints as its code.
				symb = nsName.getLocalPart();
			}
			return symb;
		}
	}

	/**
	 * No instances are needed because every member is static.
	 */
	private UnitToString() {
		// private constructor to force static use
	}
}
