/*
 * Raises defaultAspectValueConflicts in the XBRLFE namespace, with the formula and aspect as
 * constructor inputs. The message is the bundle text for this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.XBRLFormula;

import javax.xml.namespace.QName;

public class XFxbrlfeDefaultAspectValueConflicts extends XFValidationException {

	private static final long serialVersionUID = -4118512739251275122L;

	/**
	 * Neither the formula nor the aspect is placed into the QName or the description.
	 */
	public XFxbrlfeDefaultAspectValueConflicts(XBRLFormula formula, Aspect aspect) {
		super(new QName(XBRLFE, "defaultAspectValueConflicts", XBRLFEPFX), Messages.getString("XFxbrlfeDefaultAspectValueConflicts"));
	}

}
