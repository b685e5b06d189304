/*
 * Unit rule for output that has no unit: getUnit always returns null.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import net.sf.saxon.s9api.XdmNode;

public class UnitNoUnitAspectRule extends CommonAspectRule implements UnitAspectInterface {
	private static final long serialVersionUID = -7415011873582462926L;
	
	public UnitNoUnitAspectRule(XBRLFormula formula, XdmNode element) throws XFValidationException {
		super(element, formula);
	}

	@Override
	public XBRLUnit getUnit() throws XFValidationException {
		return null;
	}

}
