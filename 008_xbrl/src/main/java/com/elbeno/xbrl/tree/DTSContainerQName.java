/*
 * Leaf node labelled with the prefix, or "QName: " by default, followed by the QName's toString
 * text; a null QName throws.
 */
package com.elbeno.xbrl.tree;

import javax.xml.namespace.QName;

public class DTSContainerQName extends DTSContainerSimple {

	private static final long serialVersionUID = 1328266960602073922L;

	public DTSContainerQName(String prefix, QName qname) {
		super("QName: ", prefix);
		label += qname.toString();
	}

}
