package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * The link:linkbaseRef simple link. Instances from the linkbase constructor and from make always
 * carry the fixed xlink linkbase arcrole.
 */
public class XBRLLinkbaseRef extends com.elbeno.xbrl.om.XBRLSimpleLink {
	
	private static final long serialVersionUID = -1630477365120268362L;
	public static final QName standardLinkbaseRefQName = new QName("http://www.xbrl.org/2003/linkbase", "linkbaseRef", "link");
	public static final StructuredQName sqnStandardLinkbaseRefQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "linkbaseRef");
	public static final String arcrole = "http://www.w3.org/1999/xlink/properties/linkbase";

	/**
	 * Programmatic creation of a linkbaseRef. It creates an XBRLLinkbaseRef with all the required values
	 * that points to the document <code>linkbase</code>
	 * @param container the current container of the element
	 * @param linkbase the Linkbase reference that this interface should point to. 
	 */
	public XBRLLinkbaseRef(DTSContainer container, XBRLLinkbase linkbase) {
		super(container);
		this.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), standardLinkbaseRefQName));
		try {
			this.setArcrole(arcrole);
		} catch (XBRLValidationException e) {
			/* This should not happen */
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
		this.setLinkbase(linkbase);
	}

	/**
	 * Clone constructor
	 * @param elt the XBRLLinkbaseRef that is being cloned
	 */
	private XBRLLinkbaseRef(XBRLLinkbaseRef elt) {
		super(elt);
	}

	/**
	 * Clone constructor 
	 * @param container The DTSContainer where this cloned object is going to be attached
	 * @param elt The XBRLLinkbaseRef that is being cloned
	 */
	private XBRLLinkbaseRef(DTSContainer container, XBRLLinkbaseRef elt) {
		super(container, elt);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLSimpleLink#clone()
	 */
	@Override
	public XBRLLinkbaseRef clone() {
		return new XBRLLinkbaseRef(this);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLSimpleLink#clone(DTSContainer)
	 */
	@Override
	public XBRLLinkbaseRef clone(DTSContainer container) {
		return new XBRLLinkbaseRef(container, this);
	}


	@Override
	protected QName getNode() {
		return standardLinkbaseRefQName;
	}

	/**
	 * A null linkbase sets an empty href and clears the reference. Otherwise the href is the
	 * linkbase's document URI, made relative to this element's base when a base exists.
	 */
	private void setLinkbase(XBRLLinkbase linkbase){
		URI uriValue;
		if(linkbase == null) {
			try {
				setHRef("");
			} catch (XBRLValidationException e) {
				/* This should not happen */
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
			this.setReference(null);
		} else {
			URI uriStrValue = null;
			uriValue = linkbase.getDocumentURI();
			// A linkbase without a document URI yields an empty href instead of a null
			// dereference.
			if(uriValue == null) {
				uriValue = URI.create("");
			}
			URI absDocumentURI = this.getBase();
			URI relURI = absDocumentURI == null ? uriValue : URITools.relativizeMore(absDocumentURI, uriValue);
			try {
				this.setHRef(relURI.toString());
			} catch (XBRLValidationException e) {
				/* This should not happen */
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
			// The object reference is set after the href, so both point to the same linkbase.
			this.setReference(linkbase);
			/* Take the roleRef of the referenced linkbase and set it
			 * on this referencing element.
			 */
			try {
				// The linkbase's roleRef is copied into this element's role only when it is
				// non-null. Otherwise any existing role is left unchanged.
				String roleURIStr = linkbase.getRoleRef();
				if(roleURIStr != null) this.setRole(roleURIStr);
			} catch (XBRLSerializationException e) {
				/* This should not happen */
				throw new XBRLRuntimeException(e.getMessage(), e);
			} catch (XBRLValidationException e) {
				/* This should not happen */
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
			try {
				String roleURIStr = linkbase.getRoleRef();
				if(roleURIStr != null) this.setRole(roleURIStr);
			} catch (XBRLSerializationException e) {
				/* This should not happen */
				throw new XBRLRuntimeException(e.getMessage(), e);
			} catch (XBRLValidationException e) {
				/* This should not happen */
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
		}

	}

	/**
	 * Returns the referenced linkbase referenced by this element.
	 * @return The XBRLLinkbase referenced by this linkbaseref, or null if there is none.
	 */
	public XBRLLinkbase getLinkbase() {
		// Returns null both when the href does not resolve to a linkbase document and when
		// resolving it fails validation.
		XBRLLinkbase retval;
		try {
			XMLDocumentURI doc = this.getHRefDocument();
			if(doc instanceof XBRLLinkbase)
				retval = (XBRLLinkbase)doc;
			else
				retval = null;
		} catch (XBRLValidationException e) {
			retval = null;
		}
		return retval;
	}


	private XBRLLinkbaseRef(DTSContainer container) {
		super(container);
	}
	
/**
 * Factory method
 * @param container The current container context for the XBRLLinkbaseRef element
 * @return The XBRLLinkbaseRef created in the container
 */
	public static XBRLLinkbaseRef make(DTSContainer container){
		XBRLLinkbaseRef retval;
		retval = new XBRLLinkbaseRef(container);
		retval.setNodeName(standardLinkbaseRefQName);
		retval.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(retval.getConfiguration(), standardLinkbaseRefQName));
		try {
			retval.setArcrole(XBRLLinkbaseRef.arcrole);
		} catch (XBRLValidationException e) {
			/* This should never happen */
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
		return retval;
	}
	
	/**
	 * This API is for serialization purposes only. It uses the fragment passed as parameter to produce an API of 
	 * an XBRLLinkbaseRef.
	 * @param fragment The fragment of DOM to use to extract the data for this object
	 */
	public XBRLLinkbaseRef(XMLFragment fragment) {
		super(fragment);
		replace(fragment);
	}
	
	@Override
	public XBRLLinkbaseRef generateNode() throws XBRLSerializationException {
		return (XBRLLinkbaseRef) super.generateNode();
	}


}
