/*
 * Raises missingSAVForExplicitDimensionRule in the XBRLFE namespace. It can be built from either
 * an output attribute node or a formula.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.XBRLFormula;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeMissingSAVForExplicitDimensionRule extends XFValidationException {

	private static final long serialVersionUID = -6951211073059387368L;

	/**
	 * Both constructors produce the same QName and the same bundle message, so callers may use
	 * whichever object they hold.
	 */
	public XFxbrlfeMissingSAVForExplicitDimensionRule(XdmNode outputAttribute) {
		super(new QName(XBRLFE, "missingSAVForExplicitDimensionRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingSAVForExplicitDimensionRule"));
	}

	/**
	 * Gives the same result as the node constructor, since the formula is not read.
	 */
	public XFxbrlfeMissingSAVForExplicitDimensionRule(XBRLFormula formula) {
		super(new QName(XBRLFE, "missingSAVForExplicitDimensionRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingSAVForExplicitDimensionRule"));
	}

}
