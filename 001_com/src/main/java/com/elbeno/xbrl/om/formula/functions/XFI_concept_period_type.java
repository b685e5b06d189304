/*
 * Returns the period type of an item concept, named by the QName argument, as a string. Tuples and
 * unknown names raise the invalid-concept error.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptQName;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class XFI_concept_period_type extends XFFunction {

	private static final long serialVersionUID = 226362349662274758L;

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		QNameValue qName = (QNameValue)(argument[0]).evaluateItem(xpc);

		// get a concept
		XMLElementDefinition concept = getDTSContainer().getConcept(XMLTools.javaxQName(qName));
		if (concept == null || !(concept instanceof XBRLItem))
			throw new XFIEInvalidConceptQName(qName);
		
		// XBRLItem.PeriodType.getPeriodType turns the item's stored period type into the string
		// form that is returned.
		String result = XBRLItem.PeriodType.getPeriodType(((XBRLItem)concept).getPeriodType());
				
		return new StringValue(result);
	}
}
