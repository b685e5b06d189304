/*
 * Tests whether the schema type of an item or tuple concept derives from the type named by the
 * second argument, and returns an XPath boolean.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptQName;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class XFI_concept_data_type_derived_from extends XFFunction {

	private static final long serialVersionUID = 7918439000712060822L;

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		QNameValue qName = (QNameValue)(argument[0]).evaluateItem(xpc);

		// get a concept
		XMLElementDefinition concept = getDTSContainer().getConcept(XMLTools.javaxQName(qName));
		if (concept == null || !(concept instanceof XBRLItem || concept instanceof XBRLTuple))
			throw new XFIEInvalidConceptQName(qName);
		
		// The second argument is evaluated only after the concept check, so an unknown concept
		// raises the invalid-concept error whatever this argument holds.
		QNameValue derivedFrom = (QNameValue)(argument[1]).evaluateItem(xpc);
		
		// The derivation test is delegated to the concept's type object, with the argument
		// converted to a javax QName.
		BooleanValue result = BooleanValue.get(concept.getType().isDerivedFrom(XMLTools.javaxQName(derivedFrom)));
		
		return result;
	}
}
