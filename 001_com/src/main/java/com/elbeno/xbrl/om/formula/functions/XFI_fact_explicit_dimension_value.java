/*
 * Implements the XPath function that returns a fact item's explicit-dimension member for a
 * dimension QName, delegating the lookup to the formula processor's cache. A non-fact argument
 * either raises XPTY0004 or, when the container property selects warning level, is logged as an
 * inconsistency and gives an empty result.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.errors.XBRLFormulaInconsistencyOnXFIFunction;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;

public class XFI_fact_explicit_dimension_value extends
		XFI_fact_dim_container_remainder {

	private static final long serialVersionUID = -5936950862965469797L;

	public Item evaluateItem(XPathContext context) throws XPathException {
		// Get the Node
		Item item = argument[0].evaluateItem(context);

		// if atomize of the 1st arument return an empty sequence
		if (item == null) {
			throw new XPathException("The first argument of the xfi:fact-explicit-dimension-value(schema-element(xbrli:item), xs:QName) is the empty sequence and not an XBRL Fact item!",
																					"XPTY0004");
		}

		// Only fact items reach the cache. The QName argument is read only in this branch and is
		// passed through as given.
		if (item instanceof XBRLFactItem) {

			QNameValue dQName;

			// Get the Dimension QName in parameter
			dQName = (QNameValue) argument[1].evaluateItem(context);

			// Retrieve the value...
			return getFormulaProcessor().getCacheXFIFactExplicitDimension().getFactExplicitDimensionValue((XBRLFactItem)item, dQName);
			
		} else {
			
			
			// Writing the test as "warning".equals(...) means an unset (null) property simply
			// selects the throwing branch.
			if ("warning".equals(getFormulaProcessor().getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/LevelOfExceptionsInsideFilterXPathExpressions"))) {
				XBRLFormulaInconsistencyOnXFIFunction error = new XBRLFormulaInconsistencyOnXFIFunction(getFunctionName().toJaxpQName(), "attempt to access to a dimension on a fact that MUST not contain dimensions. Try adding a filter. Fact item is " + (((XMLFragment) item).getNodeName()).toString());
				// Report the exception
				getFormulaProcessor().getValidationReport().addInconsistency(error);
				// At warning level evaluation goes on with an empty sequence, so a filter
				// expression can move past the non-fact node.
				return EmptySequence.getInstance().asItem();
			} else {
				// The node is named as prefix:local, or local alone when the prefix is null or
				// empty.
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
