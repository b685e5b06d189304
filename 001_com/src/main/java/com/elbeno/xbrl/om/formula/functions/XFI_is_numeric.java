/*
 * Answers whether the concept named by a QName argument is an XBRL item flagged numeric, resolving
 * the name through the DTS container's concept lookup.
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

public class XFI_is_numeric  extends XFFunction {
	private static final long serialVersionUID = -1150347083112125915L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		QNameValue oqName = (QNameValue)argument[0].evaluateItem(context);
		DTSContainer dtsContainer = getDTSContainer();
		XMLElementDefinition conceptAcctype = dtsContainer.getConcept(XMLTools.javaxQName(oqName));
		// A name with no matching concept, or one whose definition is not an XBRLItem, yields
		// false instead of an error.
		if (conceptAcctype instanceof XBRLItem){
			return BooleanValue.get(((XBRLItem)conceptAcctype).isNumeric());
		}
		return BooleanValue.get(false);
	}

}
