/*
 * Implements a boolean XPath function that tells whether a fact item's explicit dimension (second
 * argument) holds a given member QName (third argument). A formula-processor cache keyed on fact,
 * dimension and member is consulted first. On a miss, the dimension is resolved through the
 * container's dimensions processor, which is created on demand. The fact's hypercubes are then
 * scanned to decide whether the dimension applies and whether its default may be used. Finally,
 * the member set in the context, or else the default, is compared with the requested member.
 * Non-fact input follows the same warning-or-XPTY0004 rule as the sibling dimension functions.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XBRLFormulaInconsistencyOnXFIFunction;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTHypercubeUse;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class XFI_fact_has_explicit_dimension_value extends XFI_fact_dim_container_remainder {

	private static final long serialVersionUID = 6928558054094227272L;

	public XFI_fact_has_explicit_dimension_value() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		Item item = this.argument[0].evaluateItem(xpc);
		XMLFragment fragment = (XMLFragment) item;
		if (item instanceof XBRLFactItem) {
			XBRLFact fact = (XBRLFactItem) item;
			QNameValue qnv = (QNameValue) this.argument[1].evaluateItem(xpc);
			QNameValue qvv = (QNameValue) this.argument[2].evaluateItem(xpc);

			// A cached result is returned as is, so every later step is skipped for a repeated
			// fact, dimension and member.
			BooleanValue cachedValue = this.getFormulaProcessor().getFactHasExplicitDimensionValueCache().cacheGet((XBRLFactItem)fact, qnv, XMLTools.javaxQName(qvv));
			if (cachedValue != null) {
				return cachedValue;
			}				
			
			QName dimQName = XMLTools.javaxQName(qnv);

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
				xdtdim = xdtp.getDimension(dimQName);

			// Unknown dimensions are rejected, as are those whose dimension type is 2, since only
			// explicit members can be compared here. A missing processor also ends up here,
			// because xdtdim stays null.
			if ((xdtdim == null) || (xdtdim.getDimensionType() == 2)) {
					throw new XFIEInvalidExplicitDimensionQName(dimQName);
			}
			
			QName valQName = XMLTools.javaxQName(qvv);
			// defApp controls whether the dimension default may stand in for a missing context
			// value. hasDim records whether some hypercube makes the dimension applicable.
			boolean defApp = true;
			boolean hasDim = false;
			XDTPrimaryItem pitem = xdtp.getPrimaryItem(fact.getNodeName());
			
			if (pitem != null) {
				
				Iterator<DTSBase> bases = pitem.getBases();
				// Bases are scanned until one makes the dimension applicable. Within a base, the
				// scan stops at the first hypercube that contains the dimension.
				while ((bases.hasNext()) && (!hasDim)) {
					Iterator<XDTHypercubeUse> hypercubes = pitem.getHypercubes(bases.next());
					
					// true while every hypercube of this base seen so far is open
					boolean allOpen = true;
					while ((hypercubes.hasNext()) && (!hasDim)) {
						XDTHypercubeUse hu = hypercubes.next();
						hasDim = (hu.getDimension(dimQName) != null);
						// allOpen is combined over the hypercubes read so far. A base with no
						// hypercubes leaves it true.
						allOpen = (allOpen && !hu.getClosed());
					}
					// A base whose hypercubes are all open, none of them naming the dimension,
					// still counts as applicable, but only without defaults. For example, two open
					// hypercubes lacking the dimension give hasDim true and defApp false.
					if (!hasDim && allOpen) {
						hasDim = true;
						defApp = false;
					}
				}
				// If no base qualifies, the answer is false before the context is read at all. An
				// unknown primary item skips this block, keeping defApp true.
				if (!hasDim) {
					return BooleanValue.FALSE;
				}
			}
			if (!defApp) {
				// The container property value "Defaults-ALWAYS-apply" restores default use in the
				// all-open case.
				String appl = this.getDTSContainer().getProperties().getProperty("http://www.reportingstandard.com/DimensionsProcessor/DefaultsApplicancy");
				if ("Defaults-ALWAYS-apply".equals(appl))
					defApp = true;
			}
			
			FContext ctx = new FContext((fact.getElementDefinition()), ((XBRLFactItem)fact).getContext());
			XMLFragment ctxDim = ctx.getDimension(dimQName);
			BooleanValue ret = BooleanValue.FALSE;
			if (ctxDim != null) {
				// A member set in the context always wins, even when it differs from the default.
				ret = BooleanValue.get(ctxDim.getQNameValue().equals(valQName));
			} else if (defApp && (xdtdim.getDefault() != null)) {
				ret = BooleanValue.get(xdtdim.getDefault().equals(valQName));
			}
			return ret;			
			
		}
				

		// With this property set to "warning", a non-fact item is logged as an inconsistency and
		// yields false instead of raising XPTY0004.
		if ("warning".equals(this.getFormulaProcessor().getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/LevelOfExceptionsInsideFilterXPathExpressions"))) {
			XBRLFormulaInconsistencyOnXFIFunction xfie = new XBRLFormulaInconsistencyOnXFIFunction(this.getFunctionName().toJaxpQName(), "attempt to access to a dimension on a fact that MUST not contain dimensions. Try adding a filter. Fact item is "+fragment.getNodeName().toString());
			this.getFormulaProcessor().getValidationReport().addInconsistency(xfie);
			return BooleanValue.FALSE;
		}
		String prefix = fragment.getNodeName().getPrefix();
		String name = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + (fragment.getNodeName().getLocalPart());
		throw new XPathException("The node '" + name + "' is not an XBRL Fact item!", "XPTY0004");
	}

}
