/*
 * Implements an XPath function that returns the member QName a fact item has for an explicit
 * dimension, read from the selector 3 dimension data or else from the dimension default. The
 * dimension must be known to the dimensions processor, which is created if the container lacks
 * one. Some base of the fact's primary item must also admit the dimension, either by a hypercube
 * that names it or by having only non-closed hypercubes. Failing that check gives an empty result,
 * and a non-fact argument is either thrown as XPTY0004 or reported as an inconsistency at warning
 * level.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.formula.errors.XBRLFormulaInconsistencyOnXFIFunction;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTDimensionUse;
import com.elbeno.xbrl.om.xdt.XDTHypercubeUse;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class XFI_fact_explicit_segment_dimension_value extends XFI_fact_dim_container_remainder {

	private static final long serialVersionUID = -6844253367273944398L;

	public Item evaluateItem(XPathContext context) throws XPathException {

		// Get the Node
		Item item = argument[0].evaluateItem(context);

		// A null argument skips this branch and is rejected in the else branch, before the
		// warning-level check.
		if (item instanceof XBRLFactItem) {

			QName dQName;

			// Get the Dimension QName in parameter
			dQName = XMLTools.javaxQName((QNameValue) argument[1].evaluateItem(context));


			// Search for the Dimension...
			XDTProcessor dtsprocessor = (XDTProcessor) getDTSContainer().getProcessor("XBRLDimensions");
			// If no dimensions processor is registered, one is built. Exceptions from creation are
			// printed and swallowed, so a failure surfaces as an unknown-dimension error.
			if (dtsprocessor == null) {
				
				try {
					dtsprocessor = XDTProcessor.create(getDTSContainer());
				} catch (LicenseVerificationException e) {
					e.printStackTrace();
					dtsprocessor = null;
				} catch (XBRLValidationException e) {
					e.printStackTrace();
					dtsprocessor = null;
				}
				
			}
			XDTDimension dim;
			if (dtsprocessor != null) {
				dim = dtsprocessor.getDimension(dQName);
			} else {
				dim = null;
			}
			// The dimension must be declared in the DTS, otherwise the invalid explicit dimension
			// QName error is thrown.
			if (dim == null) {
				throw new XFIEInvalidExplicitDimensionQName(dQName);
			}


		    
			// Check the the dimension is treated by the hypercube base
			// set definned in network of relationships arround the primary
			// item...
			boolean res = false;
			// The search runs base by base. Inside a base, finding a hypercube that names the
			// dimension ends both loops with res true.
			XDTPrimaryItem primaryItem = dtsprocessor.getPrimaryItem(((XBRLFactItem)item).getNodeName());
			Iterator aBases = primaryItem.getBases();
			while(aBases.hasNext() && res == false) {
				DTSBase base = (DTSBase)aBases.next();
				Iterator aHyCubes = primaryItem.getHypercubes(base);
				// This flag becomes false as soon as any visited hypercube reports getClosed true.
				boolean dmclosed = true;
				while(aHyCubes.hasNext() && res == false) {
					XDTHypercubeUse hu = (XDTHypercubeUse)aHyCubes.next();
					XDTDimensionUse adim = hu.getDimension(dQName);
					if (adim != null) {
						res = true;
					}
					dmclosed = dmclosed && (!hu.getClosed());
				}
				// A base whose hypercubes are all open, or that has none, admits any dimension
				// even when no hypercube names it.
				if ((res != true) && (dmclosed)) {
					res = true;
				}
			}
			// When no base admits the dimension the function yields the empty sequence, not the
			// default.
			if (res == false) return null;

			
			// Loop the dimensions in the fact item...
			Map dims = dtsprocessor.getDimData((XBRLFactItem) item, 3, false);
			// The member comes from the map entry's QName value. When the key is absent the
			// default is used, and with no default the result is empty.
			if (dims.containsKey(dQName)) {
				return XMLTools.qnameValue(((XMLFragment)dims.get(dQName)).getQNameValue());
			} else {
				// add default...
				if (dim.getDefault() == null) {
					return null;
				} else {
					return XMLTools.qnameValue(dim.getDefault());
				}
			}

			
		} else {

			// An empty first argument is a type error.
			if (item == null) throw new XPathException("The argument is not an XBRL Fact item!", "XPTY0004");

			// The inconsistency is recorded only when the container property equals "warning", and
			// any other value, including none, throws.
			if ("warning".equals(getFormulaProcessor().getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/LevelOfExceptionsInsideFilterXPathExpressions"))) {
				XBRLFormulaInconsistencyOnXFIFunction error = new XBRLFormulaInconsistencyOnXFIFunction(getFunctionName().toJaxpQName(), "attempt to access to a dimension on a fact that MUST not contain dimensions. Try adding a filter. Fact item is " + (((XMLFragment) item).getNodeName()).toString());
				// Report the exception
				getFormulaProcessor().getValidationReport().addInconsistency(error);
				return BooleanValue.FALSE;
			} else {
				// The XPTY0004 message names the node as prefix:local, dropping the colon when the
				// prefix is null or empty.
				String prefix = ((XMLFragment)item).getNodeName().getPrefix();
				throw new XPathException("The node '"
						+ ((prefix == null || prefix.length() == 0) ? "" : (prefix + ":"))
						+ ((XMLFragment)item).getNodeName()
								.getLocalPart() + "' is not an XBRL Fact item!",
						"XPTY0004");
			}
			
		}
	}

}
