/*
 * Orders formula filters by a per-class integer weight, then by comparing two filters.
 */
package com.elbeno.xbrl.om.formula.filters;

import java.util.Comparator;

public interface XBRLFilterOrderTool extends Comparator<XBRLFormulaFilter> {
	int getFilterWeight(Class<? extends XBRLFormulaFilter> c);

	int compare(XBRLFormulaFilter f1, XBRLFormulaFilter f2);
}
