/*
 * Implements a boolean XPath function that tells whether a fact item has the explicit dimension
 * named by a QName, either set in its context or supplied by the dimension's default. The
 * dimensions processor is taken from the DTS container, or created when the container has none. If
 * creation fails, the dimension lookup is skipped, and the call ends in an invalid-dimension
 * error. The answer depends on whether the fact's primary item is known to the processor and on
 * its hypercubes. A container property can make defaults always apply. Non-fact input produces
 * either a recorded inconsistency and false, or an XPTY0004 error, depending on another container
 * property.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XBRLFormulaInconsistencyOnXFIFunction;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTHypercubeUse;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Iterator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class XFI_fact_has_explicit_dimension extends XFI_fact_dim_container_remainder {

	private static final long serialVersionUID = 6928558054094227272L;

	public XFI_fact_has_explicit_dimension() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		Item item = this.argument[0].evaluateItem(xpc);
		if (item instanceof XBRLFactItem) {
			QNameValue qnv = (QNameValue) this.argument[1].evaluateItem(xpc);

			// The processor is looked up under the name "XBRLDimensions". Creation failures are
			// printed and leave xdtp null rather than propagating.
			XDTProcessor xdtp = (XDTProcessor) this.getDTSContainer().getProcessor("XBRLDimensions");
			if (xdtp == null)
				try {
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

			// This throw also covers the case where no processor could be obtained, because xdtdim
			// stays null then.
			if (xdtdim == null)
				throw new XFIEInvalidExplicitDimensionQName(XMLTools.javaxQName(qnv));

			
			// The lookup uses the fact's element name to find its primary item in the dimensional
			// model.
			XDTPrimaryItem pitem = xdtp.getPrimaryItem(((XBRLFactItem) item).getNodeName());
			// For a primary item the processor does not know, no hypercube is consulted. The
			// answer is true if the context sets the dimension or the dimension has a default.
			if (pitem == null) {
				FContext ctx = new FContext((((XBRLFactItem)item).getElementDefinition()), ((XBRLFactItem)item).getContext());
				return BooleanValue.get((ctx.getDimension(xdtdim.getItem().getQName()) != null) || (xdtdim.getDefault() != null));
			}
			
			Iterator<DTSBase> bases = pitem.getBases();
			while (bases.hasNext()) {
				Iterator<XDTHypercubeUse> hypercubes = pitem.getHypercubes(bases.next());
				
				while (hypercubes.hasNext()) {
					XDTHypercubeUse hu = hypercubes.next();
					// A hypercube decides the result if it contains the dimension, if it is open
					// with arcrole type 1, or if it is closed with arcrole type 2. The first
					// deciding hypercube, in base order, ends the search with the same
					// context-or-default test used above.
					if ((hu.getDimension(xdtdim.getItem().getQName()) != null) ||
							(!hu.getClosed()&&hu.getArcroleType()==1) ||
							(hu.getClosed()&&hu.getArcroleType()==2))							
						return BooleanValue.get(new FContext((((XBRLFactItem)item).getElementDefinition()), ((XBRLFactItem)item).getContext()).getDimension(xdtdim.getItem().getQName()) != null || xdtdim.getDefault() != null);
				}
			}
			
			// When no hypercube decided, a default counts only if the container property equals
			// "Defaults-ALWAYS-apply". Otherwise the result is false even when the context sets
			// the dimension.
			String appl = this.getDTSContainer().getProperties().getProperty("http://www.reportingstandard.com/DimensionsProcessor/DefaultsApplicancy");
			if ("Defaults-ALWAYS-apply".equals(appl))
				return BooleanValue.get(xdtdim.getDefault()!=null);
			return BooleanValue.FALSE;
			
		}
				

		// A non-fact item with this property set to "warning" is reported as an inconsistency and
		// yields false. Without it, the XPTY0004 error below is raised.
		if ("warning".equals(this.getFormulaProcessor().getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/LevelOfExceptionsInsideFilterXPathExpressions"))) {
			XBRLFormulaInconsistencyOnXFIFunction xfie = new XBRLFormulaInconsistencyOnXFIFunction(this.getFunctionName().toJaxpQName(), "Is this an attempt to access to this function on a fact that MUST not contain dimensions? try adding a filter to the variable. Fact item is "+((XMLFragment)item).getNodeName().toString());
			this.getFormulaProcessor().getValidationReport().addInconsistency(xfie);
			return BooleanValue.FALSE;
		}
	
		String prefix = ((XMLFragment) item).getNodeName().getPrefix();
		// The error names the node as prefix:local, or just the local part when there is no
		// prefix.
		String name = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + (((XMLFragment) item).getNodeName().getLocalPart());
		throw new XPathException("The node '" + name + "' is not an XBRL Fact item!", "XPTY0004");
	}

}
