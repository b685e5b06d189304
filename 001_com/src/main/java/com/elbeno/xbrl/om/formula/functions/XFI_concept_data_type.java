/*
 * Returns the QName of a concept's schema type for an item or tuple concept named by the QName
 * argument. Unknown names and any other kind of definition raise the invalid-concept error.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptQName;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

public class XFI_concept_data_type extends XFFunction {

	private static final long serialVersionUID = -6152218311479598593L;

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		QNameValue qName = (QNameValue)(argument[0]).evaluateItem(xpc);

		// get a concept
		XMLElementDefinition concept = getDTSContainer().getConcept(XMLTools.javaxQName(qName));
		if (concept == null || !(concept instanceof XBRLItem || concept instanceof XBRLTuple))
			throw new XFIEInvalidConceptQName(qName);
		
		// the type name of the concept
		QName type = concept.getType().getName();
		
		// anonymous types give an empty result
		if ("http://ns.saxonica.com/anonymous-type".equals(type.getNamespaceURI())) {
			// Saxon names anonymous types in its own namespace, so that name is not a schema type
			// name. Returning null gives an empty sequence instead.
			return null;
		}
		
		// Converts the javax QName back into a Saxon QNameValue for the XPath result.
		QNameValue result = XMLTools.qnameValue(type);
		
		return result;
	}
}
