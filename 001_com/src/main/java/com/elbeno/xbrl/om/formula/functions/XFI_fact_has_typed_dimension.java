/*
 * Implements a boolean XPath function that tells whether a fact item's context sets the dimension
 * named by a QName. The dimensions processor is taken from the DTS container, or created when
 * missing, and an unresolvable dimension raises a typed-dimension QName error. Only the context is
 * consulted, so hypercubes and dimension defaults play no part. Non-fact input is either logged as
 * an inconsistency returning false or rejected with XPTY0004, depending on a container property.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XBRLFormulaInconsistencyOnXFIFunction;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidTypedDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class XFI_fact_has_typed_dimension extends XFI_fact_dim_container_remainder {

	private static final long serialVersionUID = 6928558054094227272L;

	public XFI_fact_has_typed_dimension() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		Item item = this.argument[0].evaluateItem(xpc);
		if (item instanceof XBRLFactItem) {
			QNameValue qnv = (QNameValue) this.argument[1].evaluateItem(xpc);

			XDTProcessor xdtp = (XDTProcessor) this.getDTSContainer().getProcessor("XBRLDimensions");
			if (xdtp == null)
				try {
					// Creation errors are printed and leave xdtp null. The lookup below is then
					// skipped, and the typed-dimension error is thrown.
					xdtp = XDTProcessor.create(this.getDTSContainer());
				} catch (LicenseVerificationException e) {
					e.printStackTrace();
					xdtp = null;
				} catch (XBRLValidationException e) {
					e.printStackTrace();
					xdtp = null;
				}
			XDTDimension xdtdim = null;
			if (xdtp != null)
				xdtdim = xdtp.getDimension(XMLTools.javaxQName(qnv));

			if (xdtdim == null)
				throw new XFIEInvalidTypedDimensionQName(XMLTools.javaxQName(qnv));
			
			// The context is wrapped in an FContext and queried with the dimension's QName. Any
			// value present gives true, with no check of what that value is.
			return BooleanValue.get(new FContext((((XBRLFactItem)item).getElementDefinition()), ((XBRLFactItem)item).getContext()).getDimension(xdtdim.getItem().getQName()) != null);
		}
				

		// Only the property value "warning" turns a non-fact argument into a recorded
		// inconsistency and false.
		if ("warning".equals(this.getFormulaProcessor().getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/LevelOfExceptionsInsideFilterXPathExpressions"))) {
			XBRLFormulaInconsistencyOnXFIFunction xfie = new XBRLFormulaInconsistencyOnXFIFunction(this.getFunctionName().toJaxpQName(), "attempt to access to a dimension on a fact that MUST not contain dimensions. Try adding a filter. Fact item is "+((XMLFragment)item).getNodeName().toString());
			this.getFormulaProcessor().getValidationReport().addInconsistency(xfie);
			return BooleanValue.FALSE;
		}
	
		// The node name is shown as prefix:local, or just the local part when there is no prefix.
		String prefix = ((XMLFragment) item).getNodeName().getPrefix();
		String name = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + (((XMLFragment) item).getNodeName().getLocalPart());
		throw new XPathException("The node '" + name + "' is not an XBRL Fact item!", "XPTY0004");
	}

}
