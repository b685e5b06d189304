/*
 * Answers whether the concept named by a QName argument is an XBRL item whose isNumeric flag is
 * clear. The concept is looked up in the DTS container after the Saxon QName is converted to a
 * javax QName.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class XFI_is_non_numeric extends XFFunction {
	private static final long serialVersionUID = 5562036331745093476L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		QNameValue oqName = (QNameValue)argument[0].evaluateItem(context);
		DTSContainer dtsContainer = getDTSContainer();
		XMLElementDefinition conceptAcctype = dtsContainer.getConcept(XMLTools.javaxQName(oqName));
		// Unknown concepts and non-item definitions give false, so this is not simply the negation
		// of the numeric test: both tests answer false for them.
		if (conceptAcctype instanceof XBRLItem){
			return BooleanValue.get(!((XBRLItem)conceptAcctype).isNumeric());
		}
		return BooleanValue.get(false);
	}

}
