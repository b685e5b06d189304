/*
 * A formula filter that additionally exposes a concept name as a QName.
 */
package com.elbeno.xbrl.om.formula.filters;

import javax.xml.namespace.QName;

public interface XBRLFormulaConceptFilter extends XBRLFormulaFilter {
	public QName  getConceptName();
}
