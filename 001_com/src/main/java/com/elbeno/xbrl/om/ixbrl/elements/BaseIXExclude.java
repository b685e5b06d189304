/*
 * Abstract ix:exclude element with no state or behaviour of its own. Both constructors pass
 * straight to BaseIXElement: one builds from a container, the other builds a new element inside a
 * document.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

/**
 * Represents an ix:exclude element in an inline document.
 * 
 */
public abstract class BaseIXExclude extends BaseIXElement {

	private static final long serialVersionUID = 1312770090308630352L;

	public BaseIXExclude(DTSContainer container) {
		super(container);
	}

	public BaseIXExclude(HTMLDocumentImpl ownerDocument, QName nodeName) {
		super(ownerDocument, nodeName);
	}

}
