/*
 * Raises xfie:NodeIsNotXbrlItem; a null node gives an empty message rather than a
 * NullPointerException.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;

public class XFxfieNodeIsNotXbrlItem extends XFException {
	private static final long serialVersionUID = -123227057436967671L;

	public XFxfieNodeIsNotXbrlItem(NodeInfo node) {
		super(new QName(XBRLFIE, "NodeIsNotXbrlItem", XBRLFIEPFX), (node == null ? "" : node.toString())) ;
	}
}
