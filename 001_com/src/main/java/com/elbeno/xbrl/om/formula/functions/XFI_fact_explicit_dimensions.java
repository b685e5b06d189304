/*
 * Implements the XPath function that lists, as a sequence of QNames, the dimensions of type code 1
 * that apply to a fact item. A dimension is listed when it has a default or when the fact's
 * context names it. Only an already registered dimensions processor is consulted, and when there
 * is none the result is an empty sequence.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.QNameValue;

public class XFI_fact_explicit_dimensions extends XFFunction {


	public SequenceIterator iterate(XPathContext context) throws XPathException {
		
		// Get the Node
		Item item = argument[0].evaluateItem(context);
		
		if (item instanceof XBRLFactItem) {
			
			// The set gives fast membership tests while every dimension known to the processor is
			// scanned.
			HashSet<QName> aSet = new HashSet<QName>();
			FContext ctx = new FContext((XBRLFactItem)item);
			// the set of the dimension QNames of the fact item
			// TODO: it is better to check if contains the element instead of convertion to the set
			aSet.addAll(ctx.getDimensions());
		    // Get the DTS processot...
			XDTProcessor dtsprocessor = (XDTProcessor) getDTSContainer().getProcessor("XBRLDimensions");
			ArrayList<QNameValue> al = new ArrayList<QNameValue>();
			if (dtsprocessor != null) {
				// Output order follows the processor's dimension iteration, not the order in the
				// fact's context.
				for(XDTDimension dim: GeneralIterable.asIterator(dtsprocessor.getDimensions())) {
					if (dim.getDimensionType() == 1) {
						QName dimQName = dim.getItem().getQName();
						if (dim.getDefault() != null || aSet.contains(dimQName)) {
							al.add(XMLTools.qnameValue(dimQName));
						}
					}
				}
			}
			return new ListIterator(al);
		} else {
			// A null argument (empty sequence) is caught before the node name is read and gets a
			// generic message.
			if (item == null) {
				throw new XPathException("The argument is not an XBRL Fact item!", "XPTY0004");
			}
			String prefix = ((XMLFragment)item).getNodeName().getPrefix();
			throw new XPathException("The node '"
					+ ((prefix == null || prefix.length() == 0) ? "" : (prefix + ":"))
					+ ((XMLFragment)item).getNodeName()
							.getLocalPart() + "' is not an XBRL Fact item!",
					"XPTY0004");
		}
	}

}
