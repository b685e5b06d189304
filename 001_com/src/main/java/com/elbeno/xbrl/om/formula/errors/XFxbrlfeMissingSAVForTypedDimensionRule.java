/*
 * Raises missingSAVForTypedDimensionRule in the XBRLFE namespace. It can be built from either an
 * output attribute node or a formula.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.XBRLFormula;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeMissingSAVForTypedDimensionRule extends XFValidationException {

	private static final long serialVersionUID = -6951211073059387368L;

	/**
	 * Both constructors give an identical QName and bundle message, whichever argument type is
	 * supplied.
	 */
	public XFxbrlfeMissingSAVForTypedDimensionRule(XdmNode outputAttribute) {
		super(new QName(XBRLFE, "missingSAVForTypedDimensionRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingSAVForTypedDimensionRule"));
	}

	/**
	 * Gives the same result as the node constructor, since the formula does not enter the message.
	 */
	public XFxbrlfeMissingSAVForTypedDimensionRule(XBRLFormula formula) {
		super(new QName(XBRLFE, "missingSAVForTypedDimensionRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingSAVForTypedDimensionRule"));
	}

}
