/*
 * Inline footnote element whose text becomes an XBRL footnote resource. The writing constructor
 * only stores the text. getFootnote builds a resource in the given extended link: it requires
 * xml:lang in scope, lets the property set fill in the escaped text, and sets a role type from
 * ix:footnoteRole or the default footnote role. It also copies the element id and sets the link as
 * the resource's parent. BaseIXFact.getTitle reads the title attribute of this element when a
 * footnote arc is made.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

/**
 * Base class from which both the 1.0 and the 1.1 footnote elements will derive.
 * 
 */
public abstract class BaseIXFootnote extends BaseIXElement implements IXHiddenContent {

	private static final long serialVersionUID = 7833964008669030652L;

	public BaseIXFootnote(DTSContainer container) {
		super(container);
	}

	public BaseIXFootnote(HTMLDocumentImpl ownerDocument, QName nodeName, String footnote, String arcRole) {
		super(ownerDocument, nodeName);
		setText(footnote);
		// arcRole is not used here.
	}

	public XBRLResource getFootnote(XBRLExtendedLink linkRole, IXBRLKeyElementsInterceptor propertySet) throws XPathException {
		String lang = getLang();
		if (lang == null) {
			// A footnote resource needs a language, so a missing xml:lang stops the conversion
			// with an XPathException instead of producing a resource without one.
			throw new XPathException("xml:lang is not in scope for the footnote text");
		}
		XBRLResource footnote = new XBRLResource(linkRole, FootnoteLinkbase.lbResource, false);
		footnote.setLang(lang);
		// The property set writes this element's effective content, escaped, into the resource.
		// The language is set on the resource before this call.
		propertySet.getEffectiveFootnoteValueWithEscape(footnote, this);

		XBRLRoleType roleType = new XBRLRoleType(getContainer(), true);
		roleType.setRoleAndArcroleURI(getFootnoteRole());

		footnote.setRoleType(roleType);
		try {
			footnote.setId(getId());
		} catch (XBRLInconsistentDTSException e) {
			//not possible, not a reference type.
		}
		footnote.setRawParentXBRL(linkRole);
		return footnote;
	}

	/**
	 * Gets the role from the footnote, or the default value of
	 * http://www.xbrl.org/2003/role/footnote.
	 */
	public String getFootnoteRole() {
		// When the element has no role attribute, the standard footnote role is used, so a role
		// type is always set.
		String role = getAttributeValue(IX11Attributes.qnIXFootnoteRole);
		if (role == null) {
			role = "http://www.xbrl.org/2003/role/footnote";
		}
		return role;
	}

}
