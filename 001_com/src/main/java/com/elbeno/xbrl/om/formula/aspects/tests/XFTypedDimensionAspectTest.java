/*
 * Builds an XPath comparison for one typed dimension and passes it to the base class, together
 * with the processor, the dimension name bound to the variable dimension, and an evaluation
 * fragment. The expression reads each fact's typed dimension value. If both are empty they match,
 * and if only one is empty they fail. Otherwise each must hold exactly one child, compared by node
 * correspondence or by the test of an equality definition linked from the typed element. At most
 * one such definition is allowed.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableEqualityDefinition;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveMultipleTypedDimensionEqualityDefinitions;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;

import java.util.Iterator;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmValue;

public class XFTypedDimensionAspectTest extends XFDimensionsAspectTest {

	public XFTypedDimensionAspectTest(XBRLFormulaProcessor fp, XMLFragment res, QName dimension, XDTDimension xd, XBRLVariableEqualityDefinition customEq) throws XFValidationException {
		// When an equality definition is present, it replaces res as the fragment passed to the
		// base class.
		super(fp, customEq != null ? customEq : res, prepareExpression(fp, xd), new QName("dimension"), dimension);
	}

	private static String prepareExpression(XBRLFormulaProcessor fp, XDTDimension xd) throws XFValidationException {
		// The relationships are scanned here and again by the controller's call to
		// getXBRLVariableEqualliDefinition, so a new test reads them twice.
		String xPath = readCustomXPath(xd, fp);
		if (xPath == null) {
			xPath = "let $tda := xfi:fact-typed-dimension-value($aspectTest:a,$dimension) return let $tdb := xfi:fact-typed-dimension-value($aspectTest:b,$dimension) return "
					+ "if (empty( ($tda/*,$tdb/*) )) then true() else if ( empty( ($tda/*) ) or empty( ($tdb/*) ) ) then false() else (fn:count($tda/*) eq 1) and (fn:count($tdb/*) eq 1) and (xfi:nodes-correspond($tda/*[1],$tdb/*[1]))";
		} else {
			// The custom test is put in parentheses and joined by and to the single-child checks,
			// so it replaces only the nodes-correspond call of the default expression.
			xPath = "let $tda := xfi:fact-typed-dimension-value($aspectTest:a,$dimension) return let $tdb := xfi:fact-typed-dimension-value($aspectTest:b,$dimension) return "
					+ "if (empty( ($tda/*,$tdb/*) )) then true() else if ( empty( ($tda/*) ) or empty( ($tdb/*) ) ) then false() else (fn:count($tda/*) eq 1) and (fn:count($tdb/*) eq 1) and ("
					+ xPath + ")";
		}
		return xPath;
	}

	private static String readCustomXPath(XDTDimension xd, XBRLFormulaProcessor fp) throws XFValidationException {
		XBRLVariableEqualityDefinition ve = getXBRLVariableEqualliDefinition(xd, fp);

		return ve != null ? ve.getTest() : null;
	}

	public static XBRLVariableEqualityDefinition getXBRLVariableEqualliDefinition(XDTDimension xd, XBRLFormulaProcessor fp) throws XFValidationException {
		XMLElementDefinition ed = xd.getTypedElement();

		@SuppressWarnings("unchecked")
		Iterator<XBRLRelationship> ri = ed.getFromRelationships(fp.getEqualityDefinitionArcroleType());

		XBRLVariableEqualityDefinition ved = null;

		// An exception is thrown when any relationship follows one whose target was an equality
		// definition. Targets of other kinds are skipped without counting, and no relationships
		// gives null.
		while (ri.hasNext()) {
			if (ved != null) {
				throw new XFxbrlveMultipleTypedDimensionEqualityDefinitions();
			}

			XBRLRelationship r = ri.next();
			XMLFragment to = r.getTo();

			if (to != null && (to instanceof XBRLVariableEqualityDefinition)) {
				ved = (XBRLVariableEqualityDefinition) to;
			}
		}

		return ved;
	}

	@Override
	public void clear() {
	}

	@Override
	public boolean equivalentValues(NodeInfo node, NodeInfo otherNode) throws XFValidationException {
		// The nodes are wrapped as XdmValues so that the base class's XPath evaluation compares
		// them.
		return equivalentValues(XdmValue.wrap(node), XdmValue.wrap(otherNode));
	}
}
