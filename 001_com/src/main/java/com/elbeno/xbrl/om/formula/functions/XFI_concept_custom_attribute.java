/*
 * Reads an attribute value from a concept declaration. The first argument names the concept and
 * the second names the attribute, and the attribute's atomic value is returned as the lookup gives
 * it.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptQName;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

public class XFI_concept_custom_attribute extends XFFunction {

	private static final long serialVersionUID = -3398380790613734015L;

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		QNameValue qName = (QNameValue)(argument[0]).evaluateItem(xpc);

		// get a concept
		XMLElementDefinition concept = getDTSContainer().getConcept(XMLTools.javaxQName(qName));
		// Unlike the balance and period-type functions, any element definition is accepted here,
		// not only items.
		if (concept == null)
			throw new XFIEInvalidConceptQName(qName);
		
		// concept custom attributes
		QName attributeName = XMLTools.javaxQName((QNameValue)(argument[1]).evaluateItem(xpc));
		Item result = concept.getAttributeAtomicValue(attributeName);
		
		// A null from the attribute lookup is seen by XPath as the empty sequence.
		return result;
	}
}
