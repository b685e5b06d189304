/*
 * Decides whether two fact nodes agree on a chosen set of dimensions by handing each dimension to
 * an explicit or typed aspect test kept in the formula processor's caches. Callers first fix the
 * dimensions, either directly or as the intersection of both facts' context dimensions, and then
 * call equivalentValues. clear resets the set to null, and a comparison with no set reports a
 * match. Typed tests are built from the stored processor and result fragment, while explicit tests
 * only need the dimension name.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public class XFDimensionsTestController extends XFAspectTestBase {
	private XBRLFormulaProcessor fp;
	private XMLFragment res;
	/**
	 * Null means no set was given, which equivalentValues treats as equal. The collection is held
	 * by reference, not copied.
	 */
	private Collection<QName> dimensionsToTest = null;

	public XFDimensionsTestController(XBRLFormulaProcessor fp, XMLFragment res) {
		this.fp = fp;
		this.res = res;
	}

	/**
	 * Unwraps a one-item XdmValue to its node and casts the underlying Saxon node to XBRLFact, so
	 * a value of any other size must already be an XdmNode.
	 */
	protected XBRLFact getFact(XdmValue value) {
		if (value instanceof XdmValue && value.size() == 1)
			value = (XdmNode) value.itemAt(0);

		return (XBRLFact) ((XdmNode) value).getUnderlyingNode();
	}


	@Override
	public boolean equivalentValues(NodeInfo node, NodeInfo otherNode) throws XFValidationException {
		if (node == otherNode)
			return true;

		XDTProcessor dp = null;
		try {
			// Failures here are rethrown unchecked with the cause kept. This runs before the set
			// is checked, so it can throw even when no dimensions are set.
			dp = XDTProcessor.create(fp.getContainer());
		} catch (LicenseVerificationException e) {
			throw new RuntimeException("Cannot create dimensions processor", e);
		} catch (XBRLValidationException e) {
			throw new RuntimeException("Dimensional taxonomy is not valid", e);
		}

		boolean equals = true;

		if (dimensionsToTest == null) {
			return equals; // no dimensions to test
		}

		// The loop stops at the first dimension that does not match. With an empty set the result
		// stays true.
		for (QName dimension : dimensionsToTest) {
			if (!equals)
				break; // one of dimensions returned false

			XDTDimension dimEl = dp.getDimension(dimension);

			// A dimension the taxonomy does not define counts as a mismatch rather than being
			// skipped.
			if (dimEl == null) {
				equals = false;
				break;
			}

			switch (dimEl.getDimensionType()) {
			case 1: // explicit dimension
				// Tests are looked up by dimension name, so repeated comparisons reuse one
				// instance instead of rebuilding it.
				XFExplicitDimensionAspectTest mat = fp.getFromCacheExplicit(dimension);
				if (mat == null) {
					mat = new XFExplicitDimensionAspectTest(dimension);
					fp.putInCacheExplicit(dimension, mat);
				}

				equals = mat.equivalentValues(node, otherNode);
				break;

			case 2: // typed dimension
				XFTypedDimensionAspectTest specTest = fp.getFromCacheTyped(dimension);
				// The equality definition found on the typed element, if any, is passed so that
				// the test uses it in place of res.
				if (specTest == null) {
					// instantiating object will prepare expression
					specTest = new XFTypedDimensionAspectTest(fp, res, XMLTools.saxonQName(dimension), dimEl,
							XFTypedDimensionAspectTest.getXBRLVariableEqualliDefinition(dimEl, fp));
					fp.putInCacheTyped(dimension, specTest);
				}

				equals = specTest.equivalentValues(node, otherNode);
				break;
			// equals keeps its value, so such dimensions never cause a mismatch.
			default :
				// other dimension types are not tested
			}

		}

		return equals;
	}

	public void setDimensionsToTest(Collection<QName> c) {
		this.dimensionsToTest = c;
	}

	/**
	 * The set is replaced only when both facts are items; otherwise the previous set, possibly
	 * null, stays in effect. Example: dimensions {A, B} and {B, C} yield {B}.
	 */
	public void setDimensionsToTest(XBRLFact a, XBRLFact b) {
		if (a instanceof XBRLFactItem && b instanceof XBRLFactItem) {
			XBRLFactItem itemA = (XBRLFactItem) a;
			XBRLFactItem itemB = (XBRLFactItem) b;
			XBRLContext cA = itemA.getContext();
			XBRLContext cB = itemB.getContext();
			// test only the dimensions both facts have
			FContext fContextA = new FContext(itemA.getElementDefinition(), cA);
			FContext fContextB = new FContext(itemB.getElementDefinition(), cB);
			// Copies are taken so that retainAll leaves the contexts' own collections untouched.
			HashSet<QName> uniqueA = new HashSet<QName>(fContextA.getDimensions());
			HashSet<QName> uniqueB = new HashSet<QName>(fContextB.getDimensions());
			uniqueA.retainAll(uniqueB);

			setDimensionsToTest(uniqueA);
		}
	}

	@Override
	public void clear() {
		// After this, equivalentValues returns true until a set is supplied again.
		dimensionsToTest = null;
	}
}
