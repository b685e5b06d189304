/*
 * Answers whether the concept named by a QName argument is an XBRL item whose isFraction flag is
 * set. The Saxon QName is converted to a javax QName and looked up in the DTS container.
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

public class XFI_is_fraction  extends XFFunction {
	private static final long serialVersionUID = -1150347083112125915L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		QNameValue oqName = (QNameValue)argument[0].evaluateItem(context);
		DTSContainer dtsContainer = getDTSContainer();
		XMLElementDefinition conceptAcctype = dtsContainer.getConcept(XMLTools.javaxQName(oqName));
		// If no concept is found, or the definition found is not an XBRLItem, the answer is false
		// rather than an error.
		if (conceptAcctype instanceof XBRLItem){
			return BooleanValue.get(((XBRLItem)conceptAcctype).isFraction());
		}
		return BooleanValue.get(false);
	}

}
