/*
 * Implements an XPath function that reports whether two fact items hold the same value for one
 * dimension named by a QName. The dimension is looked up through the dimensions processor, which
 * is created on demand if the container has none. Each fact's value is read from the getDimData
 * map for selector 3, then the map for selector 4, and otherwise taken from the dimension default.
 * Dimensions of type code 1 compare as QNames, and all others compare as XML fragments using
 * s_equal2_xp2; two absent values count as equal.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class XFI_fact_dimension_s_equal2 extends XFI_fact_dim_container_remainder {

	private static final long serialVersionUID = -4602641227066255280L;

	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item1 = argument[0].evaluateItem(context);
		Item item2 = argument[1].evaluateItem(context);
		QNameValue val_item3 = (QNameValue) argument[2].evaluateItem(context);


		// Search for the Dimension...
		XDTProcessor dtsprocessor = (XDTProcessor) getDTSContainer().getProcessor("XBRLDimensions");
		// When the container holds no dimensions processor, one is created here. A license or
		// validation failure is printed and leaves it null, which ends in the invalid-dimension
		// error below.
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
		XDTDimension dimension;
		if (dtsprocessor != null) {
			dimension = dtsprocessor.getDimension(XMLTools.javaxQName(val_item3));
		} else {
			dimension = null;
		}
		if (dimension == null) {
			throw new XFIEInvalidExplicitDimensionQName(XMLTools.javaxQName(val_item3));
		}
		// The getDimData maps are keyed by the dimension element's own QName, so this value is
		// used for every lookup instead of the argument QName.
		QName dimensionQName = dimension.getItem().getQName();
		QName dimensionDefault = null;
		XMLFragment dimensionValue = null;

		// Verify the 1st parameter
		if (item1 instanceof XBRLFactItem) {

		} else {
			// A non-fact argument is rejected with XPTY0004, naming the node as prefix:local, or
			// just local when the prefix is null or empty.
			String prefix = ((XMLFragment) item1).getNodeName().getPrefix();
			throw new XPathException("The node '"
					+ ((prefix == null || prefix.length() == 0) ? "" : (prefix + ":"))
					+ ((XMLFragment) item1).getNodeName().getLocalPart() + "' is not an XBRL Fact item!",
					"XPTY0004");
		}
		// The map for selector 3 is searched first, and the map for selector 4 is used only when
		// the key is absent, so an entry under 3 hides any entry under 4.
		Map dims1 = dtsprocessor.getDimData((XBRLFactItem)item1, 3, false);
		if (dims1.containsKey(dimensionQName)) {
			if (dimension.getDimensionType() == 1) {
				dimensionDefault = ((XMLFragment)dims1.get(dimensionQName)).getQNameValue();
			} else {
				dimensionValue = (XMLFragment)dims1.get(dimensionQName);
			}
		} else {
			dims1 = dtsprocessor.getDimData((XBRLFactItem)item1, 4, false);
			if (dims1.containsKey(dimensionQName)) {
				if (dimension.getDimensionType() == 1) {
					dimensionDefault = ((XMLFragment)dims1.get(dimensionQName)).getQNameValue();
				} else {
					dimensionValue = (XMLFragment)dims1.get(dimensionQName);
				}
			} else {
				// With no entry in either map, the default is used. For dimensions whose type is
				// not 1 this sets only dimensionDefault, so dimensionValue stays null and the fact
				// counts as having no value.
				dimensionDefault = (dimension.getDefault() == null ? null : dimension.getDefault());
			}
		}
		
		// Verify the 2nd parameter
		QName dimensionQName2 = null;
		XMLFragment dimensionValue2 = null;
		if (item2 instanceof XBRLFactItem) {

		} else {
			String prefix = ((XMLFragment) item2).getNodeName().getPrefix();
			throw new XPathException("The node '"
					+ ((prefix == null || prefix.length() == 0) ? "" : (prefix + ":"))
					+ ((XMLFragment) item2).getNodeName().getLocalPart() + "' is not an XBRL Fact item!",
					"XPTY0004");
		}
		// dims1 is reused for the second fact but is still keyed on the first fact's
		// dimensionQName, so both facts are read for the same dimension.
		dims1 = dtsprocessor.getDimData((XBRLFactItem)item2, 3, false);
		if (dims1.containsKey(dimensionQName)) {
			if (dimension.getDimensionType() == 1) {
				dimensionQName2 = ((XMLFragment)dims1.get(dimensionQName)).getQNameValue();
			} else {
				dimensionValue2 = (XMLFragment)dims1.get(dimensionQName);
			}
		} else {
			dims1 = dtsprocessor.getDimData((XBRLFactItem)item2, 4, false);
			if (dims1.containsKey(dimensionQName)) {
				if (dimension.getDimensionType() == 1) {
					dimensionQName2 = ((XMLFragment)dims1.get(dimensionQName)).getQNameValue();
				} else {
					dimensionValue2 = (XMLFragment)dims1.get(dimensionQName);
				}
			} else {
				dimensionQName2 = (dimension.getDefault() == null ? null : dimension.getDefault());
			}
		}

		// Null on both sides, meaning neither an entry nor a default, counts as equal, and exactly
		// one null gives false. Example: fact A names member m1 and fact B falls back to default
		// m1, so equals returns true.
		if (dimension.getDimensionType() == 1) {
			if (dimensionDefault == null && dimensionQName2 == null) {
				return BooleanValue.TRUE;
			} else if (dimensionDefault != null && dimensionQName2 != null) {
				return BooleanValue.get(dimensionDefault.equals(dimensionQName2));
			} else {
				return BooleanValue.FALSE;
			}
		} else {
			// Fragment values are compared with s_equal2_xp2, and a value on one fact against none
			// on the other returns false.
			if (dimensionValue == null && dimensionValue2 == null) {
				return BooleanValue.TRUE;
			} else if (dimensionValue != null && dimensionValue2 != null) {
				return BooleanValue.get(dimensionValue.s_equal2_xp2(dimensionValue2));
			} else {
				return BooleanValue.FALSE;
			}
			
		}
	}

}
