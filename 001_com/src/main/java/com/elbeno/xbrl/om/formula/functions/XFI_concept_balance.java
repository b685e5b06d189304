/*
 * Returns the balance of a concept, named by a QName argument, as a string. Unknown names and
 * concepts that are not items raise the invalid-concept error.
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

public class XFI_concept_balance extends XFFunction {

	private static final long serialVersionUID = -6152218311479598593L;

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		QNameValue qName = (QNameValue)(argument[0]).evaluateItem(xpc);

		// get a concept
		XMLElementDefinition concept = getDTSContainer().getConcept(XMLTools.javaxQName(qName));
		// Tuples and other non-item definitions are rejected here, since the balance is read
		// through the XBRLItem cast below.
		if (concept == null || !(concept instanceof XBRLItem))
			throw new XFIEInvalidConceptQName(qName);
		
		// the balance attributes
		String result = XBRLItem.BalanceType.getBalance(((XBRLItem)concept).getBalance());
		
		// When the balance mapping yields null, the empty string is returned rather than an empty
		// sequence.
		return result == null ? new StringValue("") : new StringValue(result);
	}
}
