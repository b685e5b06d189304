package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.TextRawImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.value.QNameValue;

/**
 * Common base for XHTML element wrappers. It forwards to XMLFragment and adds attribute helpers in
 * which a null value removes the attribute.
 */
public class BaseElem extends XMLFragment {

	private static final long serialVersionUID = 5387192284214017925L;

	/*********************
	 * General Constants *
	 *********************/

	public static final String styleLocal = "style";
	/**
	 * Attribute names use the empty namespace, as unprefixed XHTML attributes have none. Element
	 * names, by contrast, carry the XHTML namespace.
	 */
	public static final QName qnXHTMLstyle = new QName("", styleLocal, "");

	public static final String classLocal = "class";
	public static final QName qnXHTMLclass = new QName("", classLocal, "");

	public static final String alignLocal = "align";
	public static final QName qnXHTMLalign = new QName("", alignLocal, "");

	public static final String titleLocal = "title";
	public static final QName qnXHTMLtitle = new QName("", titleLocal, "");

	/***********************
	 * Consutructors/Clone *
	 ***********************/

	protected BaseElem(DTSContainer container) {
		super(container);
	}

	/**
	 * htmlDoc must be non-null; only its container is passed on.
	 */
	protected BaseElem(HTMLDocumentImpl htmlDoc, QName qname) {
		super(htmlDoc.getContainer(), qname);
	}

	/***********
	 * Methods *
	 ***********/

	/**
	 * Add another XHTML element as a new child to the last position in the
	 * element list.
	 */
	public void addElem(BaseElem alem) {
		super.addChild(alem);
	}

	/**
	 * Add another XHTML element as a new child to a specific position in the
	 * element list.
	 */
	public void addElemAt(BaseElem alem, int pos) {
		super.addChildAt(alem, pos);
	}

	/**
	 * Add text to the BaseElem as a new child to the last position in the
	 * element list.
	 * 
	 * @param validateHTML
	 *            whether the text is validated as XHTML first
	 */
	public void addHTMLText(String text, boolean validateHTML) {
		// When validating, the validated result replaces the text before it is wrapped as
		// TextRawImpl. addText wraps in Saxon's TextImpl instead.
		if (validateHTML)
			text = HTMLDocumentImpl.validateXhtml(text);
		XMLFragment.addChildNode(this, new TextRawImpl(text));
	}

	/**
	 * Add text as a new child to the last position in the element list.
	 */
	public void addText(String text) {
		XMLFragment.addChildNode(this, new TextImpl(text));
	}

	/**
	 * Remove all XTHML element children from the BaseElem.
	 */
	public void delAllElems() {
		super.resetElements();
	}

	/**
	 * Removes the specified XHTML element from the BaseElem.
	 */
	public void delElem(BaseElem alem) {
		super.removeChild(alem);
	}

	/**
	 * Returns the value of an attribute of the BaseElem; null is returned if
	 * the attribute is not defined
	 */
	public String getAttribute(String name) {
		// Looks only in the empty namespace, so a namespaced attribute with the same local name is
		// not found.
		return super.getAttributeValue(new QName("", name));
	}

	/**
	 * Returns the value of the XTHML class attribute of the BaseElem; null is
	 * returned if the attribute is not defined
	 */
	public String getAttributeClass() {
		return super.getAttributeValue(qnXHTMLclass);
	}

	/**
	 * Returns the number of XHTML element children of this BaseElem.
	 */
	public int getNumberOfElems() {
		return super.getNumberOfElements();
	}

	/**
	 * Returns the text value of the XHTMLElement
	 */
	public String getText() {
		return super.getStringValue();
	}

	/**
	 * align="center" align="left" align="right" Sets an alignment of the
	 * BaseElem or its contents.
	 * 
	 * @param value
	 */
	public void setAttributeAlign(String value) {
		// Null deletes the attribute instead of storing it; the setAttribute overloads follow the
		// same rule.
		if (value == null)
			super.delAttribute(qnXHTMLalign);
		else
			super.addAttribute(qnXHTMLalign, value);
	}

	/**
	 * Adds or replaces an attribute of the BaseElem.
	 */
	public void setAttribute(String name, String value) {
		if (value == null)
			super.delAttribute(name);
		else
			super.addAttribute(name, value);
	}

	/**
	 * Adds or replaces an attribute of the BaseElem.
	 */
	public void setAttribute(QName name, String value) {
		if (value == null)
			super.delAttribute(name);
		else
			super.addAttribute(name, value);
	}

	/**
	 * Adds or replaces an attribute of the BaseElem.
	 */
	public void setAttribute(QName name, QNameValue value) {
		if (value == null)
			super.delAttribute(name);
		else
			super.addAttribute(name, value);
	}

	/**
	 * Sets or replaces the class attribute of the BaseElem.
	 */
	public void setAttributeClass(String value) {
		setAttribute(qnXHTMLclass, value);
	}

	/**
	 * Adds a new class to the class attribute of a BaseElem.
	 */
	public void addClass(String newClassStr) {
		String oldClassStr = getAttributeClass();
		// A missing class attribute is treated as an empty list.
		if (oldClassStr == null)
			oldClassStr = "";
		// add the class if it is not already defined in the class attribute
		StringTokenizer st = new StringTokenizer(oldClassStr, " ");
		while (st.hasMoreTokens()) {
			if (st.nextToken().equals(newClassStr))
				return; // class has already been added
		}
		// append new class to the class attribute list
		StringBuilder sb = new StringBuilder(oldClassStr);
		// A space goes only between entries: no class plus "wide" gives "wide", "note" plus "wide"
		// gives "note wide", and "note wide" plus "wide" is unchanged.
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(newClassStr);
		setAttributeClass(sb.toString());
	}

	/**
	 * id= Document wide unique id.
	 */
	public void setAttributeId(String value) {
		try {
			// The checked exception is rethrown unchecked, so callers need not declare it.
			super.setId(value);
		} catch (XBRLInconsistentDTSException e) {
			throw new RuntimeException(
					"Unexpected BaseElem.setId() exception!!", e);
		}
	}

	/**
	 * lang= Specifies the language code of the element.
	 */
	public void setAttributeLang(String value) {
		super.setLang(value);
	}

	/**
	 * Defines a CSS attribute of the BaseElem.
	 */
	public void setAttributeStyle(String value) {
		setAttribute(qnXHTMLstyle, value);
	}

	/**
	 * title= Provides a description of the element (used by browsers and search
	 * engines).
	 */
	public void setAttributeTitle(String value) {
		setAttribute(qnXHTMLtitle, value);
	}

	/**
	 * Set the BaseElem text value.
	 */
	public void setText(String text) {
		super.setValue(text);
	}

	/**
	 * Set the BaseElem QName value.
	 */
	public void setQName(javax.xml.namespace.QName value) {
		super.setValue(value);
	}

}
