package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * Represents a link:arcroleRef simple link. The arcroleURI attribute names the arcrole, and the
 * href points at the arcroleType definition as a document URI plus "#" and an id.
 */
public class XBRLArcroleRef extends com.elbeno.xbrl.om.XBRLSimpleLink {

	private static final long serialVersionUID = -140070941993363888L;
	public static final QName standardArcroleRefQName = new QName("http://www.xbrl.org/2003/linkbase", "arcroleRef", "link");
	public static final StructuredQName sqnStandardArcroleRefQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "arcroleRef");
	/**
	 * This attribute name has no namespace. The setter, getArcroleURI and getArcroleType all read
	 * and write the arcrole through it.
	 */
	public static QName arcroleURI = new QName("", "arcroleURI");

	/**
	 * Private container constructor, hidden to outsiders.
	 * 
	 * @param container
	 */
	private XBRLArcroleRef(DTSContainer container) {
		super(container);
	}

	/**
	 * XBRLArcroleRef constructor used for serialization purposes. It used when creating the element
	 * from an DOM element
	 * @param fragment The DOM element to use to extract element data.
	 */
	public XBRLArcroleRef(XMLFragment fragment) {
		super(fragment);
		setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), standardArcroleRefQName));
		replace(fragment);
	}

	/**
	 * XBRLArcroleRef API. It creates an arcroleRef from an arcroleType
	 * @param container The container where the arcroleRef is being added.
	 * @param arcroleType The reference to the arcroleType object defining the arcrole for this arcroleRef.
	 */
	public XBRLArcroleRef(DTSContainer container, XBRLArcroleType arcroleType) {
		super(container);
		setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), standardArcroleRefQName));
		setArcrole(arcroleType);
	}

	private XBRLArcroleRef(XBRLArcroleRef elt) {
		super(elt);
	}

	private XBRLArcroleRef(DTSContainer container, XBRLArcroleRef elt) {
		super(container, elt);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLSimpleLink.clone()
	 */
	@Override
	public XBRLArcroleRef clone() {
		return new XBRLArcroleRef(this);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLSimpleLink.clone(DTSContainer container)
	 */
	@Override
	public XBRLArcroleRef clone(DTSContainer container) {
		return new XBRLArcroleRef(container, this);
	}

	/**
	 * With a non-null arcroleType, this writes both arcroleURI and href. With null, it removes
	 * both, so the two never refer to different arcroles.
	 */
	private void setArcrole(XBRLArcroleType arcroleType) {
		if (arcroleType != null) {
			addAttribute(XBRLArcroleRef.arcroleURI, arcroleType.getRoleAndArcroleURI());
			//Now we need to translate the docURI into a local relative reference
			URI targetDocument = arcroleType.getContainerDocumentURI();
			// The href is built as document URI, then "#", then id. For example, document doc.xsd
			// and id ar1 give "doc.xsd#ar1". A null document URI gives just "#ar1", a
			// same-document reference.
			StringBuilder sb = new StringBuilder();
			if (targetDocument != null)
				sb.append(targetDocument.toString());
			sb.append("#");
			sb.append(arcroleType.getOrGenerateId());
			URI arcroleRefURI;
			URI localDocumentURI;
			try {
				//this would make the XPointer shortcut convention assumed
				arcroleRefURI = new URI(sb.toString());
			} catch (URISyntaxException e) {
				throw new RuntimeException("Excapsulated Exception", e);
			}
			// Without a base URI the href is kept exactly as built, so it stays absolute when the
			// document URI is absolute.
			localDocumentURI = getBase();
			//Need to convert to relative URI
			if (localDocumentURI != null) {
				arcroleRefURI = URITools.relativizeMore(localDocumentURI, arcroleRefURI);
			}
			try {
				this.setHRef(arcroleRefURI.toString());
			} catch (XBRLValidationException e) {
				// this should not happen
				throw new RuntimeException(e);
			}
		} else {
			delAttribute(arcroleURI);
			try {
				setHRef(null);
			} catch (XBRLValidationException e) {
				// This should not happen
				throw new RuntimeException("Cannot create the arcroleRef due to an XBRLValidationException", e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLSimpleLink.hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash includes the arcroleType resolved through the container at call time. It
		// therefore changes if the container's arcroleTypes change, but it stays consistent with
		// equals, which compares the same lookup.
		final int prime = 31;
		int result = super.hashCode();
		XBRLArcroleType arcroleType = this.getArcroleType();
		result = prime * result + ((arcroleType == null) ? 0 : arcroleType.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLSimpleLink.equals(Object obj)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass comparison runs before the type check. Both sides then resolve their
		// arcroleType through their containers on every call.
		if (super.equals(obj) == false)
			return false;
		if (!(obj instanceof XBRLArcroleRef))
			return false;
		XBRLArcroleRef other = (XBRLArcroleRef) obj;
		XBRLArcroleType arcroleType1 = this.getArcroleType();
		XBRLArcroleType arcroleType2 = other.getArcroleType();
		if (arcroleType1 == null) {
			if (arcroleType2 != null)
				return false;
		} else if (!arcroleType1.equals(arcroleType2))
			return false;
		return true;
	}

	@Override
	protected QName getNode() {
		return XBRLArcroleRef.standardArcroleRefQName;
	}

	/**
	 * Finds the arcroleType's URI referenced by the arcroleRef
	 * @return The XBRLArcroleType URI referenced by the arcroleRef
	 * @throws XBRLValidationException
	 */
	public URI getArcroleURI() throws XBRLValidationException {
		// Returns null when the attribute is absent. An unparsable value throws, unless the
		// container property allow-spaces-on-uris is "true". In that case every space is removed
		// and the value is parsed again, so "my role" becomes "myrole". If that still fails, the
		// original parse error is reported.
		URI retVal = null;
		String arcroleURIStr = getAttributeValue(arcroleURI);
		if (arcroleURIStr != null) {
			try {
				retVal = new URI(arcroleURIStr);
			} catch (URISyntaxException e1) {
				boolean allowSpaces = Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/allow-spaces-on-uris", "false"));
				if (!allowSpaces) {
					throw new XBRLValidationExceptionEncapsulateURISyntaxException(e1, arcroleURIStr, arcroleURIStr);
				} else {
					try {
						retVal = new URI(arcroleURIStr.replace(" ", ""));
					} catch (URISyntaxException e) {
						throw new XBRLValidationExceptionEncapsulateURISyntaxException(e1, arcroleURIStr, arcroleURIStr);
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the arcroleType element referenced by the arcroleURI
	 * @return arcroleType referenced by the arcroleURI or null if there is nothing referenced
	 */
	public XBRLArcroleType getArcroleType() {
		String arcroleURIStr = getAttributeValue(arcroleURI);
		// The lookup tries three forms in order: the raw string, the decoded form, then the
		// encoded form. The first form that matches wins, and only the first arcroleType in its
		// list is returned. Null means none of the three matched.
		if (arcroleURIStr != null) {
			List<XBRLArcroleType> arcroleTypeList;
			arcroleTypeList = getContainer().getArcroleType(arcroleURIStr);// try first with the string the way it is
			if (!arcroleTypeList.isEmpty())
				return arcroleTypeList.get(0);
			arcroleTypeList = getContainer().getArcroleType(URITools.decodeUri(arcroleURIStr));
			if (!arcroleTypeList.isEmpty())
				return arcroleTypeList.get(0);
			arcroleTypeList = getContainer().getArcroleType(URITools.encodeUri(arcroleURIStr));
			if (!arcroleTypeList.isEmpty())
				return arcroleTypeList.get(0);
		}
		return null;
	}

	@Override
	public XBRLArcroleRef generateNode() throws XBRLSerializationException {
		return (XBRLArcroleRef)super.generateNode();
	}

	
}
