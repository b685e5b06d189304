package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMValidationException;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidEmptyHRef;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRoleRefTargetIsNotSchema;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Class that implements the <code>loc</code> locator element of an XBRL extended link. <br>
 * As an <code>XLink</code> element it has attributes such as:<br>
 * <ul>
 * <li>type
 * <li>href
 * <li>role
 * <li>title
 * <li>label
 * </ul>
 */
public class XBRLLocator extends XBRLPointerOfARelationship implements
		XBRLValidation {

	private static final long serialVersionUID = 461481378586054133L;
	
	public static final QName standardLocQName = new QName("http://www.xbrl.org/2003/linkbase", "loc", "link");
	/**
	 * Saxon representation of {@link #standardLocQName}
	 */
	public static final StructuredQName sqnStandardLocQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "loc");

	/**
	 * Reference to the referenced role type 
	 * It's cached 
	 */
	private XBRLRoleType roleType = null;

	/**
	 * Reference (if exists) to the Arc this locator was created for
	 */
	private XBRLArc arc = null;

	/**
	 * Delegate that runs the core and EFM validation of this locator
	 */
	private XBRLValidation validation = new NoCacheValidation() {
		
		@Override
		protected XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor proc) {
			// Only the core and EFM processors validate a locator; any other processor gets a null
			// report from this delegate.
			if (proc instanceof XBRLCoreProcessor) 
				return validateLocator((XBRLCoreProcessor) proc);
			else if (proc instanceof EFMProcessor) 
				return validateLocatorEFM((EFMProcessor) proc);
			return null;
		}
	};
	
	/**
	 * @param container {@link DTSContainer} that owns the locator
	 */
	public XBRLLocator(DTSContainer container) {
		super(container);
	}

	/**
	 * @param arc the {@link XBRLArc} this locator belongs to
	 * @param frag the fragment whose content is loaded into this locator
	 */
	public XBRLLocator(XBRLArc arc, XMLFragment frag) {
		super(frag);
		
		// reset type to a loc type
		setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), standardLocQName));
		// load the fragment content
		this.replace(frag);
		// set up the arc 
		this.arc = arc;
	}
	
	/**
	 * @param item can be null. In such a case the locator is not yet added to a fragment. 
	 * Otherwise the locator is added as a child of this fragment and the href is made 
	 * relative to its base
	 * @param ref not null fragment the locator points to
	 */
	public XBRLLocator(XMLFragment item, XMLFragment ref) {
		super(ref.getContainer(), standardLocQName);
		
		// If the loc type cannot be resolved in the configuration, a fixed annotation code is used
		// so that construction does not fail here.
		try {
			setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), standardLocQName));
		} catch (UnresolvedReferenceException e) {
			// fall back to a fixed type annotation code
			setTypeAnnotation(630);	
		}
		setSType("locator");
		// The childExists check keeps the locator from being added twice when item already holds
		// it.
		if (item != null && !item.childExists(this))
			item.addChild(this);
				
		this.reference = ref;
		
		URI uri = ref.getContainerDocumentURI();
		URITools.removeFragment(uri);
		String path = ref.getId();
		// without an id, targets outside instances are addressed by an XPath2 XPointer
		if (path == null && ( ! (ref.getParentDocument() instanceof XBRLInstance)) ) 
			path = ref.getXPointerXPath2Scheme();
		else {
			// Instance targets and targets with an id use the shorthand pointer. An instance
			// target without an id gets one generated first, so the shorthand has an id to name.
			if (path == null)
				ref.getOrGenerateId();
			path = ref.getXPointerShorthandScheme();
		}
			
		try {
			// generate it
			uri = null;
			try {
				uri = new URI(path);
			} catch (URISyntaxException e1) {
				throw new XBRLSerializationException("Can't generate locator URI to " + path, e1);
			}
				
			// change it to relative 
			if (item != null) {
				URI itemUri = item.getBase();
				if (itemUri != null) {
					// The href is made relative to the item's base. With no item or no base, the
					// pointer is kept as built.
					uri = URITools.relativizeMore(itemUri, uri);
				}
			}
							
			try {
				// A rejected href surfaces as an XBRLRuntimeException, so this constructor
				// declares no checked exceptions.
				setHRef(uri.toString());
			} catch (XBRLValidationException e) {
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
			// The node is generated only after the href is set, so it carries the final value.
			generateNode();
			
			
		} catch (XBRLSerializationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
		
	} 
	
	public XBRLLocator(XMLFragment src) {
		super(src);
		// No arc is set here, so getArc returns null for locators built this way.
		replace(src);
	}
	
	private XBRLLocator(XBRLLocator clone){
		super(clone);
		cloneProps(clone);
	}
	
	private XBRLLocator(DTSContainer cont, XBRLLocator orig){
		super(cont, orig);
		cloneProps(orig);
	}
	
	/**
	 * The role type and arc are shared by reference with the original. The clone is not recorded
	 * as a user of the role type.
	 */
	private void cloneProps(XBRLLocator orig){
		roleType = orig.roleType;
		arc = orig.arc;
	}

	@Override
	protected int getElementType() {
		return 0;
	}

	/**
	 * @return the arc this locator was created for, or null.
	 */
	public XBRLArc getArc() {
		return arc;
	}

	/**
	 * Validates that the {@link #getHRef() href} uri, if present, is not empty.
	 * @param url to validate
	 * @throws XBRLValidationExceptionInvalidEmptyHRef if href uri is empty
	 */
	public void validateNotEmptyHref(URI url) throws XBRLValidationExceptionInvalidEmptyHRef {
		// A null url passes. Only an href that is blank after trimming is rejected.
		if (url != null && url.toString().trim().isEmpty()) {
			// The message gains detail as context is found: first the link role when there is a
			// parent link, then the document URI when that is also known.
			XBRLExtendedLink link = (XBRLExtendedLink) getParentXBRL();		
			String sLink = Messages.getString("XBRLLocator.noParent");
			String m0 = Messages.getString("ExtendedLink.noParent");
			String message = String.format(m0, sLink);
			if (link != null) {
				sLink = link.getRole();
				message = String.format(m0, sLink );
				XBRLDocument doc = link.getParentDocument();
				if (doc != null) {
					URI uri = doc.getDocumentURI();
					if (uri != null) {
						String sUri = uri.toString();
						m0 = Messages.getString("XBRLLocator.invalidURL");
						message = String.format(m0, sLink, sUri);
					}
				}
			}
			throw new XBRLValidationExceptionInvalidEmptyHRef(this, message);
		}

	}
	
	public boolean isStandardLoc() {
		// QName equality ignores the prefix, so any prefix bound to the linkbase namespace
		// matches.
		return standardLocQName.equals(getNodeName());
	}

	/**
	 * @return the {@link XBRLRoleType roletype} referenced by the role of this locator,
	 * or <code>null</code> if the locator has no role. If the role type is not yet known
	 * in the dts it is searched via the roleRef elements of the linkbase.
	 * @throws XBRLRuntimeException encapsulating an {@link XBRLValidationException} if the 
	 * roletype cannot be resolved
	 */
	public XBRLRoleType getRoleType() {
		try{
			// The role type is resolved once and cached. A missing or empty role is not cached, so
			// it is checked again on each call.
			if (roleType == null) {
				String role = getRole();
				
				if (role == null || "".equals(role))
					return null;
				
				// Role types already known to the container are tried first. The roleRef search
				// runs only when that fails and the locator is not dead.
				roleType = getContainer().getStaticRoleTypeByURI(role);
				if (roleType == null && (!isDead())) {
					// Resolve the roleRef declared in the linkbase that contains the parent extended link
					String escapedRole = role.replace("\"", "\"\"");
					// The XPath runs on the locator's grandparent, the node holding the parent
					// extended link. It yields the href of each matching roleRef, resolved against
					// that roleRef's base URI.
					XdmValue xvUris = getParentXBRL().getParentXBRL().getXPath().evaluateList(
							"for $i in " + 
							"_rs__link:roleRef" + 
							"[@roleURI=_rs__xs:anyURI(\"" + escapedRole + "\")] " + 
							"return resolve-uri($i/@_rs__xlink:href,base-uri($i))");
					
					if (XMLTools.isNullOrEmpty(xvUris)) {
						throw new XBRLValidationException(559,
								"The roleURI "
										+ role
										+ " is used on "
										+ this.getNodeName().toString()
										+ " but declaration of the roleType cannot be found via roleRef. XPath is "
										+ this.getXPathToRoot());
				
					}
					
					// Only the first matching roleRef is used.
					String sUri = xvUris.itemAt(0).getStringValue();
					URI uri = null;
					try {
						uri = new URI(sUri);
					} catch (URISyntaxException e1) {
						throw new XBRLValidationExceptionEncapsulateURISyntaxException(e1, getFriendlyName(), sUri);
					}
					XMLDocumentURI doc = null;
					try {
						XBRLExtendedLink xLink = (XBRLExtendedLink) getParentXBRL();
						XBRLDocument xDoc = xLink == null ? null : xLink.getParentDocument();
						// The document of the parent link is passed as the referencing document.
						// It is null when the locator has no parent link.
						doc = XBRLDocument.createDocument(getContainer(), uri, null, true,
								xDoc);
					} catch (DTSDiscoveryException e1) {
						throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(
								e1);
					} catch (LicenseVerificationException e) {
						throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(
								e, sUri);
	
					} 
	
					if (!(doc instanceof XBRLTaxonomy))
						throw new XBRLValidationExceptionRoleRefTargetIsNotSchema(
								this, role, sUri);
					
					roleType = ((XBRLTaxonomy) doc).getRoleTypeByURI(role);
					if (roleType == null) 
						throw new XBRLValidationException(559,
								"The roleURI " + role + " is used on " + this.getNodeName().toString() + " but"
								+ " declaration of the roleType cannot be found via roleRef. XPath is " +
								this.getXPathToRoot());
				}
				
				// The use is recorded only on the first successful resolution, because later calls
				// return the cached value.
				if (roleType != null)
					roleType.addUse(this);		
			}
		}catch(XBRLValidationException xve){
			// Validation failures leave this method unchecked, wrapped in XBRLRuntimeException.
			throw new XBRLRuntimeException(xve.getMessage(), xve);
		}
		return roleType;
	}
	
	/**
	 * Replaces locator referenced roletype with the new one and updates the role. 
	 * @param type can be <code>null</code> to remove the role
	 */
	public void setRoleType(XBRLRoleType type) {
		// Setting the same role type again, or null over null, changes nothing and leaves the
		// recorded uses alone.
		if ((roleType != null && roleType.equals(type)) || (roleType == null && type == null))
			return; 
		
		// The old role type drops this locator as a user before the new one takes it.
		if (roleType != null)
			roleType.delUse(this);
		roleType = type;
		try{
			if (roleType != null){
				super.setRole(roleType.getRoleAndArcroleURI());
				roleType.addUse(this);
			}
			else{
				super.setRole(null);
			}
		}catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	private XBRLValidationReport validateLocator(XBRLCoreProcessor proc) {
		XBRLValidationReport report = new XBRLValidationReport(getContainer());
		URI uri = null;
		// An href failure caused by a validation error ends validation with that error. Other
		// runtime failures are swallowed and leave uri null.
		try{
			uri = getHRef();
		}catch(XBRLRuntimeException xre){
			if (xre.getCause() instanceof XBRLValidationException){
				report.addException((XBRLValidationException)xre.getCause());
				return report;
			}
		}
		try{
			// The XPointer check runs before the empty check. The first failure is the only one
			// reported.
			validateXPointer(uri);
			validateNotEmptyHref(uri);
		}catch(XBRLValidationException xve){
			report.addException(xve);
			return report;
		}
		
		// Role checks apply only inside standard extended links. The parent is cast to an extended
		// link.
		if (((XBRLExtendedLink)getParentXBRL()).isStandardExtendedLink()){
			XBRLRoleType rt = getRoleType();
			if (rt != null){
				report.merge(rt.validate(proc));
				// The role type must list this element's QName among its usedOn declarations, or
				// an error is added.
				boolean error = true;
				QName target = getNodeName();
				Iterator<?> it = GeneralIterable.asIterator(rt.getUsedOn()).iterator();
				while(it.hasNext()){
					XBRLUsedOn tmpuo = (XBRLUsedOn) it.next();
					if (tmpuo.getQName().equals(target)){
						error = false;
						break;
					}
				}
				if (error){
					report.addException(new XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement(getContainerDocumentURI().toString(), rt.getRoleAndArcroleURI(), XMLTools.qnameToString(target)));
				}
			}
		}
		return report;
	}
	
	protected XBRLValidationReport validateLocatorEFM(EFMProcessor proc) {
		XBRLValidationReport report = new XBRLValidationReport(proc.getContainer());
				
		try {
			proc.validateEFMURI(getHRef());
		} catch (EFMValidationException e) {
			e.addPrefixMessage("Validating locator");
			report.addException(e);
		} catch (XBRLRuntimeException e) {
			/* Ignore here.
			 * Href errors are reported by the core validation.
			 */
		}		
		return report;
	}

	@Override
	public XBRLValidationReport getValidationReport() {
		return validation.getValidationReport();
	}

	@Override
	public XBRLValidationReport validate(XBRLPlugInProcessor proc) {
		return validation.validate(proc);
	}

	@Override
	public void invalidate() {
		validation.invalidate();
	}
	
	@Override
	public boolean invalidate(XBRLValidation.Direction direction) {
		return validation.invalidate(direction);
	}

	@Override
	public boolean isOnValidation() {
		return validation.isOnValidation();
	}

	/**
	 * Forces references of the roletype, arc and validation to null
	 */ 
	@Override
	public void clear() throws Throwable {
		roleType = null;
		arc = null;
		// After clear the validation delegate is null, so the validation methods fail if called
		// again.
		validation = null;
		super.clear();
	}

	@Override
	public XBRLLocator clone(){
		return new XBRLLocator(this);
	}
	
	@Override
	public XBRLLocator clone(DTSContainer cont){
		return new XBRLLocator(cont, this);
	}
}
