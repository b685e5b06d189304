package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLSimpleLink;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * Represents an XBRL roleRef object
 */
public class XBRLRoleRef extends XBRLSimpleLink {

	private static final long serialVersionUID = 3762224869308391453L;

	public static final QName standardRoleRefQName = new QName("http://www.xbrl.org/2003/linkbase", "roleRef", "link");
	/**
	 * Saxon representation of {@link XBRLRoleRef#standardRoleRefQName} comparable 
	 * qname object
	 */
	public static final StructuredQName sqnStandardRoleRefQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "roleRef");

	/**
	 * QName of the roleURI attribute
	 */
	public static QName roleURI = new QName("", "roleURI");

	/**
	 * Creates an empty roleRef
	 */
	private XBRLRoleRef(DTSContainer cont){
		super(cont);
	}

	public XBRLRoleRef(XMLFragment src) {
		super(src);
		// reset type to a roleRef type
		setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), standardRoleRefQName));
		// load the fragment content
		this.replace(src);
	} 

	/**
	 * @param rt the roletype that the roleRef will point to. The created roleRef 
	 * gets an href to the roletype, relative to its base when a base is known
	 */
	public XBRLRoleRef(DTSContainer cont, XBRLRoleType rt) {
		super(cont);
		
		setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), standardRoleRefQName)); 
		// The type annotation is set before the attributes are added by setRole.
		setRole(rt);
	}
	
	protected XBRLRoleRef(XBRLRoleRef orig) {
		super(orig);
	}
	
	private XBRLRoleRef(DTSContainer cont, XBRLRoleRef orig){
		super(cont, orig);
	}
	
	@Override
	public XBRLRoleRef clone() {
		return new XBRLRoleRef(this);
	}
	
	@Override
	public XBRLRoleRef clone(DTSContainer cont) {
		return new XBRLRoleRef(cont, this);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		XBRLRoleType rt = getRoleType();
		// Hash and equality both depend on the role type resolved from roleURI, so they can change
		// when the container's role types change.
		result = prime * result + ((rt == null) ? 0 : rt.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Superclass equality must hold before the role types are compared.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof XBRLRoleRef))
			return false;
		XBRLRoleRef other = (XBRLRoleRef) obj;
		XBRLRoleType rt = getRoleType();
		XBRLRoleType otherRt = other.getRoleType();
		if (rt == null) {
			if (otherRt != null)
				return false;
		} else if (!rt.equals(otherRt))
			return false;
		return true;
	}

	@Override
	protected QName getNode(){
		return standardRoleRefQName;
	}

	/**
	 * @return the value of roleURI attribute as an {@link URI URI}, or null if the attribute is absent.
	 * Spaces are removed from an invalid value when the container allows spaces on uris
	 * @throws XBRLValidationExceptionEncapsulateURISyntaxException if there is an {@link URISyntaxException} thrown if 
	 * the URI is invalid
	 */
	public URI getRoleURI() throws XBRLValidationException {
		URI ret = null;
		String ruri = getAttributeValue(roleURI);
		if (ruri != null){
			try{
				ret = new URI(ruri);
			}catch (URISyntaxException e1) {
				// Only when this property is true is a value retried with all spaces removed, e.g.
				// "a b" becomes "ab". If the retry fails, the first error, for the original value,
				// is reported.
				boolean allowSpacesOnUris = Boolean.parseBoolean(this.getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/allow-spaces-on-uris", "false"));
				if (allowSpacesOnUris){
					try{
						ret = new URI(ruri.replace(" ", ""));
					}catch (URISyntaxException e2) {
						 throw new XBRLValidationExceptionEncapsulateURISyntaxException(
									e1, ruri, ruri);
					}
				}else{
					throw new XBRLValidationExceptionEncapsulateURISyntaxException(
							e1, ruri, ruri);
				}
			}
		}
		
		return ret;
	}
	
	public XBRLRoleType getRoleType(){
		String ruri = getAttributeValue(roleURI);
		if (ruri != null){
			// Lookup tries the roleURI as written, then decoded, then encoded. The first role type
			// of the first form that matches is returned.
			List<?> roles = getContainer().getRoleType(ruri); //usual course
			if (!roles.isEmpty()){
				return (XBRLRoleType)roles.get(0);
			}
			roles = getContainer().getRoleType(URITools.decodeUri(ruri));
			if (!roles.isEmpty()){
				return (XBRLRoleType)roles.get(0);
			}
			roles = getContainer().getRoleType(URITools.encodeUri(ruri));
			if (!roles.isEmpty()){
				return (XBRLRoleType)roles.get(0);
			}
		}
		return null;
	}
	
	@Override
	public XBRLRoleRef generateNode() throws XBRLSerializationException{
		return (XBRLRoleRef) super.generateNode();
	}
	
	/**
	 * Adds roleURI and href to the roleRef, or removes 
	 * them when the roletype is null
	 */
	private void setRole(XBRLRoleType rt){
		if (rt != null){
			addAttribute(roleURI, rt.getRoleAndArcroleURI()); 
			// The href is the role type's document URI plus "#" and its id, e.g. "a.xsd" and "r1"
			// give "a.xsd#r1". With no document URI it is just "#r1".
			URI roleURI = rt.getContainerDocumentURI();
			URI ret = null;
			StringBuilder bldr = new StringBuilder();
			if (roleURI != null)
				bldr.append(roleURI.toString());
			bldr.append("#");
			bldr.append(rt.getOrGenerateId());
			try {
				ret = new URI(bldr.toString());
			} catch (URISyntaxException e) {
				throw new RuntimeException("Excapsulated Exception", e);
			}
			// The href is relativized against the base only when a base is known.
			URI base = getBase();
			if (base != null)
				ret = URITools.relativizeMore(base, ret);
			try{
				setHRef(ret.toString());
			}catch (XBRLValidationException e) {
				throw new RuntimeException(e);
			}
		}else{
			// A null role type removes both roleURI and the href.
			delAttribute(roleURI);
			try{
				setHRef(null);
			}catch (XBRLValidationException e) {
				throw new RuntimeException("Cannot create the roleRef due to an XBRLValidationException", e);
			}
		}
	}
}
