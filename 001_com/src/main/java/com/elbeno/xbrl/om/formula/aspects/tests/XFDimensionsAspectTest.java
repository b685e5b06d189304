/*
 * Base for XPath-defined dimension aspect tests. It passes the expression and the optional extra
 * variable name and value unchanged to the XPath test, and reports the dimension aspect.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import net.sf.saxon.s9api.QName;

public abstract class XFDimensionsAspectTest extends XFAspectTestXPathAbstract {

	public XFDimensionsAspectTest(XBRLFormulaProcessor fp, XMLFragment element, String expression, QName varName, QName varValue) {
		super(fp, element, expression, varName, varValue);
	}

	public Aspect getAspect() {
		return Aspects.DIMENSION;
	}
}
