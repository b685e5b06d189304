/*
 * Base class for the XLink elements of extended links (locators, arcs, resources, extended links,
 * simple links and titles), giving checked getters and setters for the xlink attributes. Each
 * subclass reports its kind through getElementType, and that index selects a row in two static
 * tables that say which attributes the kind may carry and which it must carry. Label, from and to
 * values are kept in step across linked elements: changing a label rewrites the from or to of the
 * relationships that use it, and those setters push the new value back to their endpoints. An href
 * is normalized, resolved against the base URI, loaded as a document through the container, and
 * cached in reference once its XPointer has been resolved. updateHRef rewrites hrefs when the base
 * changes and walks down the children of extended links.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidXPointerSyntaxForXBRL;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionLocatorTargetError;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionXLINKErrorUnresolvableURI;
import com.elbeno.xbrl.om.sax.XBRLDTSDiscoveryInterceptor;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.URITools;
import com.rs.lic.LicenseVerificationException;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Class for all elements in Extended Links that belongs to the XLINK 1.0 Recommendation
 * 
 */
public abstract class XLinkElement extends XMLFragment implements Serializable {

	private static final long serialVersionUID = -8194524339489153755L;

	/**
	 * Element kind codes 0 to 5. They index the rows of validityMatrix and mandatoryMatrix and the
	 * entries of sElementName, so getElementType must return one of them.
	 */
	public static final int LOCATOR = 0;

	public static final int ARC = 1;

	public static final int RESOURCE = 2;

	public static final int EXTENDED = 3;

	public static final int SIMPLE = 4;

	public static final int ETITLE = 5;

	public static final String XLINKPREFIX = "xlink";

	/**
	 * Names used only in error messages, in the same order as the kind codes, so ARC (1) prints as
	 * "arc".
	 */
	private static final String sElementName[] = { "locator", "arc", "resource", "extended", "simple", "title" };

	/**
	 * Attribute codes 0 to 9. They index the columns of both matrices, in the order given in the
	 * matrix header comments.
	 */
	public static final int X_TYPE = 0;

	public static final int X_ROLE = 1;

	public static final int X_ARCROLE = 2;

	public static final int X_TITLE = 3;

	public static final int X_SHOW = 4;

	public static final int X_ACTUATE = 5;

	public static final int X_LABEL = 6;

	public static final int X_FROM = 7;

	public static final int X_TO = 8;

	public static final int X_HREF = 9;

	// Attributes
	public static final QName type = new QName("http://www.w3.org/1999/xlink", "type", XLINKPREFIX);

	public static final QName role = new QName("http://www.w3.org/1999/xlink", "role", XLINKPREFIX);

	public static final QName arcrole = new QName("http://www.w3.org/1999/xlink", "arcrole", XLINKPREFIX);

	public static final QName title = new QName("http://www.w3.org/1999/xlink", "title", XLINKPREFIX);

	public static final QName show = new QName("http://www.w3.org/1999/xlink", "show", XLINKPREFIX);

	public static final QName actuate = new QName("http://www.w3.org/1999/xlink", "actuate", XLINKPREFIX);

	public static final QName label = new QName("http://www.w3.org/1999/xlink", "label", XLINKPREFIX);

	public static final QName from = new QName("http://www.w3.org/1999/xlink", "from", XLINKPREFIX);

	public static final QName to = new QName("http://www.w3.org/1999/xlink", "to", XLINKPREFIX);

	public static final QName href = new QName("http://www.w3.org/1999/xlink", "href", XLINKPREFIX);

	/**
	 * Matriz de atributos obligatorios para los distintos tipos de EL y EEL
	 */
	private static boolean[][] mandatoryMatrix = {

	/* type, role, arcrole, title, show, actuate, label, from, to, href */
	{ true, false, false, false, false, false, false, false, false, true }, { true, false, false, false, false, false, false, false, false, false },

	{ true, false, false, false, false, false, false, false, false, false }, { true, false, false, false, false, false, false, false, false, false },

	{ true, false, false, false, false, false, false, false, false, false }, { true, false, false, false, false, false, false, false, false, false } };

	/**
	 * Matriz de validez para los distintos attributos de los elementos
	 */
	private static boolean[][] validityMatrix = {

	/* type, role, arcrole, title, show, actuate, label, from, to, href */
	{ true, true, false, true, true, true, true, false, false, true },

	{ true, true, true, true, true, true, false, true, true, false },

	{ true, true, false, true, true, true, true, false, false, true },

	{ true, true, false, true, false, false, false, false, false, false },

	{ true, true, true, true, true, true, false, false, false, true },

	{ true, false, false, false, false, false, false, false, false, false } };

	/**
	 * Plain table lookup with no range check: an elementType outside 0..5 or an attrType outside
	 * 0..9 throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean isValidAttribute(int elementType, int attrType) {
		return validityMatrix[elementType][attrType];
	}

	public static boolean isRequiredAttribute(int elementType, int attrType) {
		return mandatoryMatrix[elementType][attrType];
	}

	/**
	 * Shared by all instances. It supplies the number suffix of generated labels, and
	 * getLabelNumber increments it under the class lock.
	 */
	private static int labelNumber = 0;

	/**
	 * This variable is used to avoid a loop between getLabel and setLabel.
	 */
	private boolean settingLabel = false;

	/**
	 * This variable is used to avoid a loop between getFromTxt and setFrom.
	 */
	private boolean settingFrom = false;

	/**
	 * This variable is used to avoid a loop between getToTxt and setTo.
	 */
	private boolean settingTo = false;

	/**
	 * Fragment the href refers to. null until it has been resolved.
	 */
	protected XMLFragment reference = null;

	protected XLinkElement(DTSContainer dtsContainer, XMLFragment linkBase) {
		super(dtsContainer, linkBase);
	}

	protected XLinkElement(XMLFragment parentXBRL) {
		super(parentXBRL);
	}

	/**
	 * Copy constructors also copy the cached reference, so the copy points at the same resolved
	 * fragment object as the original and does not resolve it again.
	 */
	protected XLinkElement(XLinkElement original) {
		super(original);
		cloneProps(original);
	}

	protected XLinkElement(DTSContainer dtsContainer, XLinkElement original) {
		super(dtsContainer, original);
		cloneProps(original);
	}

	protected XLinkElement(DTSContainer dtsContainer) {
		super(dtsContainer);
	}

	/**
	 * A null original leaves the reference unresolved.
	 */
	private void cloneProps(XLinkElement original) {
		this.reference = (original == null) ? null : original.reference;
	}

	protected XLinkElement(DTSContainer dtsContainer, QName tag) {
		super(dtsContainer, tag);
	}

	/**
	 * The result is cached in cachedHash, so a later change to the href or the base does not alter
	 * the hash already returned. When the kind allows href, the resolved URI is mixed in as 47 *
	 * superHash + uriHash; if resolution throws, only the inherited hash is used.
	 */
	@Override
	public synchronized int hashCode() {
		if (this.cachedHash != null)
			return this.cachedHash;
		int hash = super.hashCode();
		try {
			if (XLinkElement.isValidAttribute(getElementType(), X_HREF))
				hash = 47 * hash + getHRefResolved().hashCode();
		} catch (XBRLValidationException e) {
			/*
			 * nothing to do. The href can't be resolved; it is reported elsewhere.
			 */
		}

		this.cachedHash = hash;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	/**
	 * Returns the XBRLAttributes of this XMLFragment. While the hash is being
	 * calculated, the href attribute is left out.
	 *
	 * @return XBRLAttributes of this XMLFragment.
	 */
	@Override
	public Iterator<XBRLAttribute> getAttributes() {
		// Outside hash computation all attributes are returned as they are. During it, the
		// attributes are wrapped in an AttributeFilter that is given href as the name to drop, so
		// the hash and equivalence do not depend on how the href is written.
		if (!bCalculatingHash)
			return super.getAttributes();

		// Skip HREF. It is not part of equivalence.
		return new AttributeFilter(super.getAttributes(), new QName[] { href }) {

			@Override
			public boolean shouldBeSkiped(XBRLAttribute attr) {
				// The extra predicate rejects nothing, so href is the only name the filter is
				// given.
				return false;
			}
		};

	}

	@Override
	public boolean isHashDependsOnAtribute(QName qname) {
		// A change to href never counts as a hash-relevant change, in line with the filtering in
		// getAttributes.
		return super.isHashDependsOnAtribute(qname) && !qname.equals(href);
	}

	/**
	 * Must return one of the kind codes LOCATOR..ETITLE; every accessor uses it to index the
	 * matrices.
	 */
	protected abstract int getElementType();

	/**
	 * Getters turn the validity failure into the unchecked XBRLRuntimeException. A missing
	 * attribute yields whatever getAttributeValue returns for it, which the setters treat as null.
	 */
	public final String getTitle() {
		try {
			if (!isValidAttribute(getElementType(), X_TITLE))
				throw new XBRLValidationException(566, "Invalid get of attribute 'TITLE' on xlink element "
						+ sElementName[getElementType()]);

			return getAttributeValue(title);
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Shared setter pattern: a null argument deletes the attribute only if one is present, and a
	 * value equal to the current one is not written again, so no needless change is made to the
	 * fragment.
	 */
	public void setTitle(String attrTitle) throws XBRLValidationException {
		if (!isValidAttribute(getElementType(), X_TITLE))
			throw new XBRLValidationException(566, "Invalid set of attribute 'TITLE' on xlink element "
					+ sElementName[getElementType()]);

		String stv = getTitle();
		if (attrTitle != null) {
			if (!attrTitle.equals(stv))
				addAttribute(title, attrTitle);
		} else {
			if (stv != null)
				delAttribute(title);
		}
	}

	public final String getRole() {
		try {
			if (!isValidAttribute(getElementType(), X_ROLE))
				throw new XBRLValidationException(566, "Invalid get of attribute 'ROLE' on xlink element "
						+ sElementName[getElementType()]);

			return getAttributeValue(role);
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Same pattern as setTitle, applied to xlink:role.
	 */
	public void setRole(String attrRole) throws XBRLValidationException {
		if (!isValidAttribute(getElementType(), X_ROLE))
			throw new XBRLValidationException(566, "Invalid set of attribute 'ROLE' on xlink element "
					+ sElementName[getElementType()]);

		String stv = getRole();
		if (attrRole != null) {
			if (!attrRole.equals(stv))
				addAttribute(role, attrRole);
		} else {
			if (stv != null)
				delAttribute(role);
		}
	}

	/**
	 * Produces "lbl" followed by the next counter value, e.g. "lbl0" on the first call and "lbl1"
	 * on the second. It is used to fill in missing label, from and to values.
	 */
	public static String getStaticLabel() {

		StringBuilder sb = new StringBuilder("lbl");
		sb.append(getLabelNumber());
		return sb.toString();
	}

	private static synchronized int getLabelNumber() {
		return labelNumber++;
	}

	/**
	 * A missing label is created on first read. For example, reading an unlabeled locator
	 * generates "lbl0" and stores it through setLabel, so later reads return the same value.
	 */
	public final String getLabel() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_LABEL))
				throw new XBRLValidationException(566, "Invalid get of attribute 'LABEL' on xlink element "
						+ sElementName[getElementType()]);

			String labelin = getAttributeValue(label);
			if (labelin != null)
				return labelin;

			// Reached only from inside setLabel: returning null here stops getLabel and setLabel
			// from calling each other without end and tells setLabel there was no previous value.
			if (settingLabel)
				return null;

			labelin = getStaticLabel();
			setLabel(labelin);
			return labelin;
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	public void setLabel(String labelin) throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_LABEL))
				throw new XBRLValidationException(566, "Invalid set of attribute 'LABEL' on xlink element "
						+ sElementName[getElementType()]);
			// The flag must be set before reading the previous value, or a missing label would
			// make getLabel generate a label and call setLabel again.
			settingLabel = true;
			String labelprev = getLabel();
			settingLabel = false;
			boolean changed = false;
			if (labelin != null) {
				if (!labelin.equals(labelprev)) {
					addAttribute(label, labelin);
					changed = true;
				}
			} else {
				if (labelprev != null) {
					delAttribute(label);
					changed = true;
				}
			}
			// The new label is pushed into the from and to of every relationship that refers to
			// this element. Each setFrom/setTo calls back into setLabel on its endpoint, but there
			// the label already equals the new value, so changed stays false and the chain stops.
			if (changed) {
				for (Iterator<XBRLRelationship> i = getFromRelationships(); i.hasNext();)
					(i.next()).setFrom(labelin);
				for (Iterator<XBRLRelationship> i = getToRelationships(); i.hasNext();)
					(i.next()).setTo(labelin);
			}
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Retorna el HREF del objeto sin resolver si es valido para el elemento, y null si no lo tiene
	 *
	 * @throws XBRLRuntimeException
	 */
	public final String getRawHRef() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_HREF))
				throw new XBRLValidationException(566, "Invalid get of attribute 'HREF' on xlink element "
						+ sElementName[getElementType()]);

			String sHREF = getAttributeValue(href);
			if (sHREF != null)
				return sHREF;
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Retorna el HREF del objeto normalizado si es valido para el elemento (null si no lo tiene)
	 *
	 * @throws XBRLRuntimeException
	 */
	public final URI getHRef() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_HREF))
				throw new XBRLValidationException(566, "Invalid get of attribute 'HREF' on xlink element "
						+ sElementName[getElementType()]);

			String sHREF = getAttributeValue(href);
			if (sHREF == null)
				return null;

			// The text first passes through the interceptor's fix for standard well-known schema
			// URLs, using the container and this document's URI. normalize then removes "." and
			// ".." segments, e.g. "a/./b/../c.xsd" becomes "a/c.xsd".
			sHREF = XBRLDTSDiscoveryInterceptor.fixStandardWellKnownSchemaURLs(sHREF, getContainer(), getContainerDocumentURI());
			try {
				return new URI(sHREF).normalize();
			} catch (URISyntaxException e) {
				// A syntax error is reported with the containing document URI and the offending
				// text, wrapped as an unchecked exception.
				URI currentLocation = getContainerDocumentURI();
				XBRLValidationExceptionEncapsulateURISyntaxException e1 = new XBRLValidationExceptionEncapsulateURISyntaxException(e, currentLocation
						.toString(), sHREF);
				throw new XBRLRuntimeException(Messages.getString("INVALID_HREF_ATTRIBUTE"), e1);
			}
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The comparison is made against the normalized current href. If the stored text is "./c.xsd"
	 * and the new value is "c.xsd", both normalize to "c.xsd" and nothing is written.
	 */
	public void setHRef(String hrefin) throws XBRLValidationException {
		if (!isValidAttribute(getElementType(), X_HREF))
			throw new XBRLValidationException(566, "Invalid set of attribute 'HREF' on xlink element "
					+ sElementName[getElementType()]);
		URI sHRef = getHRef();
		if (hrefin != null) {
			if ((sHRef == null) || (!hrefin.equals(sHRef.toString())))
				addAttribute(href, hrefin);
		} else {
			if (sHRef != null)
				delAttribute(href);
		}
	}

	/**
	 * Points reference at the root node of the given document and skips XPointer resolution;
	 * getReference returns it from then on.
	 */
	protected void setReference(XMLDocumentURI xmlDocumentURI) {
		reference = xmlDocumentURI.getDocumentRootNode();
	}

	/**
	 * With both bases null nothing changes. With only oldBase, the href is made absolute against
	 * it. With newBase, the href is resolved against oldBase when one is given and then made
	 * relative to newBase. For example, oldBase file:/a/b/x.xml with href "c.xsd" gives
	 * file:/a/b/c.xsd in the first case.
	 */
	@Override
	protected void updateHRef(URI oldBase, URI newBase) {
		if ((oldBase == null) && (newBase == null))
			return;
		if (isValidAttribute(getElementType(), X_HREF) && isAttribute(href)) {
			// newBase is null here, so the first check guarantees that oldBase is not null.
			if (newBase == null) {
				// Open case: Consider the oldbase to be complete
				URI no = oldBase.resolve(getHRef());
				try {
					setHRef(no.toString());
				} catch (XBRLValidationException e) {
					throw new RuntimeException("Updating HREF", e);
				}
			} else {
				// SaveAs. Relativize.
				try {
					URI u = getHRef();
					// Without an old base the href is used as it is
					if (oldBase != null)
						u = oldBase.resolve(u);
					setHRef(URITools.relativizeMore(newBase, u).toString());
				} catch (XBRLValidationException e) {
					throw new RuntimeException("Updating HREF", e);
				}
			}
		}
		// Propagate to the children of extended links
		if ("extended".equals(getSType())) {
			XMLFragment node = getFirstChildNoComment();
			while (node != null) {
				if (node instanceof XLinkElement) {
					XLinkElement el = (XLinkElement) node;
					el.updateHRef(oldBase, newBase);
				}
				node = node.getNextSiblingNoComment();
			}
		}
	}

	public final String getArcrole() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_ARCROLE))
				throw new XBRLValidationException(566, "Invalid get of attribute 'ARCROLE' on xlink element "
						+ sElementName[getElementType()]);
			return getAttributeValue(arcrole);
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Same pattern as setTitle, applied to xlink:arcrole.
	 */
	public void setArcrole(String attrArcrole) throws XBRLValidationException {
		if (!isValidAttribute(getElementType(), X_ARCROLE))
			throw new XBRLValidationException(566, "Invalid set of attribute 'ARCROLE' on xlink element "
					+ sElementName[getElementType()]);

		String stv = getArcrole();
		if (attrArcrole != null) {
			if (!attrArcrole.equals(stv))
				addAttribute(arcrole, attrArcrole);
		} else {
			if (stv != null)
				delAttribute(arcrole);
		}
	}

	/**
	 * Like getLabel: a missing from value is generated as "lblN" and stored through setFrom. The
	 * settingFrom flag makes the inner read return null instead of generating a second value.
	 */
	public final String getFromTxt() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_FROM))
				throw new XBRLValidationException(566, "Invalid get of attribute 'FROM' on xlink element "
						+ sElementName[getElementType()]);

			String fromin = getAttributeValue(from);
			if (fromin != null)
				return fromin;

			if (settingFrom)
				return null;

			fromin = getStaticLabel();
			setFrom(fromin);
			return fromin;
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	public void setFrom(String fromin) throws XBRLValidationException {
		if (!isValidAttribute(getElementType(), X_FROM))
			throw new XBRLValidationException(566, "Invalid set of attribute 'FROM' on xlink element "
					+ sElementName[getElementType()]);
		settingFrom = true;
		String fromprev = getFromTxt();
		settingFrom = false;
		boolean changed = false;
		if (fromin != null) {
			if (!fromin.equals(fromprev)) {
				addAttribute(from, fromin);
				changed = true;
			}
		} else {
			if (fromprev != null) {
				delAttribute(from);
				changed = true;
			}
		}
		// On an actual change, the new value becomes the label of the relationship's from element
		// and, for arcs, of every object on the from side. setLabel on those elements calls
		// setFrom again, but the value no longer differs, so the recursion ends.
		if (changed) {
			if (this instanceof XBRLRelationship) {
				XMLFragment from = ((XBRLRelationship) this).getFrom();
				if (from instanceof XLinkElement)
					((XLinkElement) from).setLabel(fromin);
			}
			if (this instanceof XBRLArc)
				for (Iterator<XMLFragment> i = ((XBRLArc) this).getObjectsFrom(); i.hasNext();) {
					XMLFragment child = i.next();
					if (child instanceof XLinkElement)
						((XLinkElement) child).setLabel(fromin);
				}
		}
	}

	/**
	 * Like getFromTxt for the to side; settingTo plays the role that settingFrom plays there.
	 */
	public final String getToTxt() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_TO))
				throw new XBRLValidationException(566, "Invalid get of attribute 'TO' on xlink element "
						+ sElementName[getElementType()]);

			String toin = getAttributeValue(to);
			if (toin != null)
				return toin;

			if (settingTo)
				return null;

			toin = getStaticLabel();
			setTo(toin);
			return toin;
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	public void setTo(String toin) throws XBRLValidationException {
		if (!isValidAttribute(getElementType(), X_TO))
			throw new XBRLValidationException(566, "Invalid set of attribute 'TO' on xlink element "
					+ sElementName[getElementType()]);
		settingTo = true;
		String toprev = getToTxt();
		settingTo = false;
		boolean changed = false;
		if (toin != null) {
			if (!toin.equals(toprev)) {
				addAttribute(to, toin);
				changed = true;
			}
		} else {
			if (toprev != null) {
				delAttribute(to);
				changed = true;
			}
		}
		// Mirrors the from case: the to endpoint and, for arcs, every object on the to side take
		// toin as their label.
		if (changed) {
			if (this instanceof XBRLRelationship) {
				XMLFragment to = ((XBRLRelationship) this).getTo();
				if (to instanceof XLinkElement)
					((XLinkElement) to).setLabel(toin);
			}
			if (this instanceof XBRLArc)
				for (Iterator<XMLFragment> i = ((XBRLArc) this).getObjectsTo(); i.hasNext();) {
					XMLFragment child = i.next();
					if (child instanceof XLinkElement)
						((XLinkElement) child).setLabel(toin);
				}
		}
	}

	/**
	 * The type column is true for every kind, so the validity check here never fails. updateHRef
	 * and generateNode rely on this.
	 */
	public final String getSType() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_TYPE))
				throw new XBRLValidationException(566, "Invalid get of attribute 'TYPE' on xlink element "
						+ sElementName[getElementType()]);

			return getAttributeValue(type);
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Same pattern as setTitle, but any failure is rethrown unchecked.
	 */
	public void setSType(String attrType) throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_TYPE))
				throw new XBRLValidationException(566, "Invalid set of attribute 'TYPE' on xlink element "
						+ sElementName[getElementType()]);
			String stv = getSType();
			if (attrType != null) {
				if (!attrType.equals(stv))
					addAttribute(type, attrType);
			} else {
				if (stv != null)
					delAttribute(type);
			}
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	public final String getShow() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_SHOW))
				throw new XBRLValidationException(566, "Invalid get of attribute 'SHOW' on xlink element "
						+ sElementName[getElementType()]);

			return getAttributeValue(show);
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Same pattern as setTitle, applied to xlink:show.
	 */
	public void setShow(String attrShow) throws XBRLValidationException {
		if (!isValidAttribute(getElementType(), X_SHOW))
			throw new XBRLValidationException(566, "Invalid set of attribute 'SHOW' on xlink element "
					+ sElementName[getElementType()]);

		String stv = getShow();
		if (attrShow != null) {
			if (!attrShow.equals(stv))
				addAttribute(show, attrShow);
		} else {
			if (stv != null)
				delAttribute(show);
		}
	}

	public final String getActuate() throws XBRLRuntimeException {
		try {
			if (!isValidAttribute(getElementType(), X_ACTUATE))
				throw new XBRLValidationException(566, "Invalid get of attribute 'ACTUATE' on xlink element "
						+ sElementName[getElementType()]);

			return getAttributeValue(actuate);
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Same pattern as setTitle, applied to xlink:actuate.
	 */
	public void setActuate(String attrActuate) throws XBRLValidationException {
		if (!isValidAttribute(getElementType(), X_ACTUATE))
			throw new XBRLValidationException(566, "Invalid set of attribute 'ACTUATE' on xlink element "
					+ sElementName[getElementType()]);

		String stv = getActuate();
		if (attrActuate != null) {
			if (!attrActuate.equals(stv))
				addAttribute(actuate, attrActuate);
		} else {
			if (stv != null)
				delAttribute(actuate);
		}
	}

	@Override
	public void clear() throws Throwable {
		// The referenced fragment is cleared as well, and the field is set to null so a later
		// getReference resolves it again.
		if (reference != null) {
			reference.clear();
			reference = null;
		}
		super.clear();
	}

	/**
	 * Checks the required attributes from mandatoryMatrix before serializing: type for every kind
	 * and href for locators. Href parse errors from getHRef are turned into
	 * XBRLSerializationException.
	 */
	@Override
	public XLinkElement generateNode() throws XBRLSerializationException {
		int etype = getElementType();

		if (isRequiredAttribute(etype, X_TYPE) && getSType() == null)
			throw new XBRLSerializationException("xlink:type is a required attribute");
		try {
			if (isRequiredAttribute(etype, X_HREF) && getHRef() == null)
				throw new XBRLSerializationException("xlink:href is a required attribute");
		} catch (XBRLRuntimeException e) {
			throw new XBRLSerializationException("Exception while generating or getting the xlink:href attribute", e);
		}

		return (XLinkElement) super.generateNode();
	}

	/**
	 * Order matters: a missing href fails at once, the fragment is checked for xmlns()/xpointer()
	 * schemes, then the href is resolved against the current base URI. A RuntimeException from
	 * getBase is reported as an unresolvable URI.
	 */
	public URI getHRefResolved() throws XBRLValidationException {
		URI u = getHRef();

		if (u == null)
			throw new XBRLValidationExceptionXLINKErrorUnresolvableURI(this);

		validateXPointer(u);

		URI opb = null;
		try {
			// Use the current base URI
			opb = getBase();
		} catch (RuntimeException e) {
			throw new XBRLValidationExceptionXLINKErrorUnresolvableURI(this);
		}
		u = XBRLDocument.resolveURI(opb, u);
		return u;
	}

	/*
	 * Should be validated by the caller!
	 */
	public XMLFragment getReference() throws XBRLValidationException {
		// Resolution happens on the first call only; after the XPointer step the result is kept in
		// reference and returned directly.
		if (reference == null) {
			URI resolvedURI = getHRefResolved();
			XMLDocumentURI doc = null;
			try {
				// If I'm on a footnote linkbase node, I cannot really follow the link. It must be on the same document.
				if (getParentXBRL() instanceof FootnoteLinkbase) {
					doc = getParentDocument();
					if (!doc.getDocumentURI().equals(URITools.removeFragment(resolvedURI)))
						throw new XBRLValidationExceptionLocatorTargetError(this, getHRef());
				} else {
					// Look up the nearest enclosing XBRL document to pass as the parent of the loaded one
					XMLFragment parentXBRL = getParentXBRL();
					XBRLDocument parentDoc = null;
					// Climbs the parent chain until some ancestor belongs to an XBRLDocument,
					// which is then used as the parent of the loaded document; if no ancestor
					// does, null is passed.
					while (parentDoc == null && parentXBRL != null) {
						if (parentXBRL.getParentDocument() instanceof XBRLDocument) {
							parentDoc = parentXBRL.getParentDocument();
						} else {
							parentXBRL = parentXBRL.getParentXBRL();
						}
					}
					doc = XBRLDocument.createDocument(getContainer(), resolvedURI, null, true, parentDoc);
				}
			} catch (DTSDiscoveryException e) {
				throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
			} catch (LicenseVerificationException e) {
				// The license failure message carries the href text, or "(null)" when there is
				// none.
				String hRefTxt = null;
				URI hRef = getHRef();
				if (hRef == null)
					hRefTxt = "(null)";
				else
					hRefTxt = hRef.toString();
				throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(e, hRefTxt);
			}

			// Before the container reaches SCHEMAVALIDATION, the whole document root is returned
			// and reference is left null, so a later call resolves again once the status has
			// advanced.
			if (getContainer().getStatus().ordinal() < DTSContainer.Status.SCHEMAVALIDATION.ordinal())
				return doc.getDocumentRootNode();

			// Resolve the XPointer and keep the result as the reference.

			reference = getContainer().resolveXPointer(getHRef(), doc);
		}
		return reference;
	}

	/*
	 * Returns the document that HREF points to. Unlike getReference, it doesn't return the referenced
	 * fragment but the document that contains it.
	 */
	public XMLDocumentURI getHRefDocument() throws XBRLValidationException {

		// A cached reference answers directly from its parent document, without resolving
		// anything.
		if (reference != null) {
			if (reference.getParentDocument() instanceof XMLDocumentURI)
				return reference.getParentDocument();
		}

		XBRLDocument doc = null;
		// Otherwise the reference is resolved, which may load documents, and its ancestors are
		// walked until one belongs to an XMLDocumentURI. The result is null if none does.
		XMLFragment parent = getReference();
		while (doc == null && parent != null) {
			if (parent.getParentDocument() instanceof XMLDocumentURI)
				doc = parent.getParentDocument();
			else
				parent = parent.getParentXBRL();
		}
		return doc;
	}

	/**
	 * Returns the document that HREF points to if the reference is already resolved, null otherwise.
	 */
	public XMLDocumentURI getHRefDocumentResolved() {

		// Unlike getHRefDocument, this never triggers resolution: it returns null until something
		// has set reference.
		if (reference != null) {
			if (reference.getParentDocument() instanceof XMLDocumentURI)
				return reference.getParentDocument();
		}

		return null; // We can't get it by resolving.
	}

	/*
	 * XPointer is only supported by XBRL as XPointer Fragment names so
	 * we throw exceptions if xmlns() and xpointer() schemes are found.
	 */
	public void validateXPointer(URI u) throws XBRLValidationException {
		// Only bare fragment names pass. A null URI, no fragment, or a blank fragment is accepted;
		// "#xmlns(...)" throws with code 0 and "#xpointer(...)" with code 1, while "#item1"
		// passes. The check finds these texts anywhere in the fragment, not only at its start.
		if (u == null)
			return;

		String fragment = u.getFragment();
		if (fragment == null)
			return;

		if (fragment.trim().isEmpty())
			return;

		if (fragment.indexOf("xmlns(") != -1) {
			throw new XBRLValidationExceptionInvalidXPointerSyntaxForXBRL(0, fragment);
		}

		if (fragment.indexOf("xpointer(") != -1) {
			throw new XBRLValidationExceptionInvalidXPointerSyntaxForXBRL(1, fragment);
		}
	}
}
