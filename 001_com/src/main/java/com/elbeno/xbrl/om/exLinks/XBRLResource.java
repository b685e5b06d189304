/*
 * Models one XBRL extended-link resource element. Alongside the XML fragment it wraps, it keeps
 * the resolved roleType, whether its content is simple or complex (taken from the schema), and its
 * DTS base. The role type is resolved lazily: first from the container's static roles, then
 * through a roleRef of the enclosing linkbase. Each resolved roleType is told of this resource
 * through addUse and delUse, so setRoleType, cloning and clear keep both sides in step. Validation
 * goes through a per-instance NoCacheValidation that routes core processors to validateResource
 * and EFM processors to validateEFM.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMRoleTypeCannotBeUsedOnResource;
import com.elbeno.xbrl.adins.efm.errors.EFMRoleTypeMissing;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XBRLValueKey;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateSchemaException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionGenericLinkbaseInvalidRoleURI;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfRole;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRoleRefTargetIsNotSchema;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.ElementDecl;
import com.saxonica.ee.schema.PreparedSchema;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;

import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AnyURIValue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a resource of an extended link.
 */
public class XBRLResource extends XBRLPointerOfARelationship implements
		XBRLValueKey, XBRLValidation {

	public static final Logger log = LogManager.getLogger(XBRLResource.class);

	private static final long serialVersionUID = 1996708656513791032L;

	/**
	 * Cached result of getRoleType. While non-null, this resource is registered as a use of that
	 * roleType, and every code path that replaces or drops it calls delUse first.
	 */
	private XBRLRoleType roleType = null;

	/**
	 * Dispatches on the processor's runtime type: core processors go to validateResource and EFM
	 * processors go to validateEFM. Any other processor gets a null report. The field is
	 * transient, so it is not serialized with the resource.
	 */
	private transient XBRLValidation validation = new NoCacheValidation() {
		@Override
		protected XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor pluginProcessor) {
			if (pluginProcessor instanceof XBRLCoreProcessor)
				return validateResource((XBRLCoreProcessor) pluginProcessor);
			if (pluginProcessor instanceof EFMProcessor)
				return validateEFM((EFMProcessor) pluginProcessor);
			return null;
		};
	};

	/**
	 * bTypeDetected records whether isComplexType has been settled, either from the schema or by
	 * setSimpleType, setComplexType, setValue or addChild. Until it is true, isComplexType and
	 * isSimpleType call readType.
	 */
	private boolean bTypeDetected = false;

	private boolean isComplexType;

	private XBRLXSDTypeDefinition type = null;

	private DTSBase base = null;

	/**
	 * Holds whatever value is passed to setCode. It starts at -1 and is copied by cloneProps, but
	 * it is transient and so not serialized.
	 */
	private transient int code = -1;

	/**
	 * Sentinel resource with no container. equals treats it as equal to null.
	 */
	public static final XBRLResource nullResource = new XBRLResource();

	private XBRLResource() {
		super((DTSContainer) null);
	}

	/**
	 * Wraps an existing fragment under its parent link and takes over the parent's DTS base. It
	 * resolves the role type at once, which registers this resource with that roleType; a role
	 * that cannot be resolved fails construction with XBRLRuntimeException.
	 */
	public XBRLResource(XBRLExtendedLink parent, XMLFragment imp) {
		super(imp);
		this.replace(imp);
		this.setDTSBase(parent.getDTSBase());
		this.setRawParent(parent);
		this.getRoleType();
	}

	public XBRLResource(DTSContainer parser) {
		super(parser);
	}

	/**
	 * Copy constructor used by clone(). The copy takes over the original's place in the parent
	 * link and its roleType use, then fires ResourceModified with the original as old value and
	 * the copy as new value.
	 */
	protected XBRLResource(XBRLResource res) {
		super(res);
		if (res == null)
			return;
		replace(res);
		cloneProps(res);
		final XBRLResource original = res;
		try {
			// The swap in the parent link runs inside banEvents, so the remove and add do not fire
			// ResourceAdd or ResourceDel events. A failure during the swap is only logged, and
			// ResourceModified is fired anyway.
			this.getContainer().banEvents(
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							XBRLResource.this.getParentXBRL().removeResource(original);
							XBRLResource.this.getParentXBRL().addResource(XBRLResource.this);
							return null;
						}
					}, 
					"ResourceAdd", "ResourceDel"
			);
		} catch (Exception e) {
			log.error(e);
		}
		getContainer().firePropertyChangeEvent("ResourceModified",
				original, this);
	}

	/**
	 * Copies into another container for clone(DTSContainer). Like the copy constructor, it moves
	 * the roleType registration from the clonee to the new object.
	 */
	private XBRLResource(DTSContainer parser, XBRLResource clonee) {
		super(parser, clonee);
		cloneProps(clonee);
	}

	private void cloneProps(XBRLResource clonee) {
		base = clonee.base;
		bTypeDetected = clonee.bTypeDetected;
		code = clonee.code;
		isComplexType = clonee.isComplexType;
		roleType = clonee.roleType;
		// The roleType is shared rather than copied. Its use is moved from the clonee to this
		// object, so after a clone the clonee is no longer counted as a use of that roleType.
		if (roleType != null) {
			roleType.delUse(clonee);
			roleType.addUse(this);
		}
		type = clonee.type;
	}

	/**
	 * Creates a new resource element with the given name. Typing failures are logged, not thrown,
	 * so an element with no schema declaration can still be built. The parent link is only
	 * attached when keepParent is true; otherwise only its container and DTS base are used.
	 */
	public XBRLResource(XBRLExtendedLink parent, QName qName, boolean keepParent) {
		super(parent.getContainer(), qName);
		this.setSType("resource");
		try {
			this.getType();
		} catch (XBRLRuntimeException e) {
			log.error(e);
		}
		this.setDTSBase(parent.getDTSBase());
		if (keepParent) {
			this.setRawParentXBRL(parent);
		}
	}

	/**
	 * Uses objHashCode, and isHashDependsOnAtribute returns false, so changing attributes does not
	 * move the resource within hash-based collections.
	 */
	@Override
	public synchronized int hashCode() {
		return super.objHashCode();
	}

	@Override
	public boolean isHashDependsOnAtribute(QName attr) {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		// Lets the sentinel compare equal to null.
		if (nullResource == this && o == null)
			return true;

		if (o instanceof XBRLResource) {
			XBRLResource res = (XBRLResource) o;
			// Resources without a container are compared by parent link only. If exactly one side
			// has a container, they are unequal; otherwise objEquals decides.
			if (getContainer() == null && res.getContainer() == null) {
				if (getParentXBRL().equals(res.getParentXBRL()))
					return true;
			}
			if (getContainer() == null || res.getContainer() == null)
				return false;
		}
		return super.objEquals(o);
	}

	@Override
	public XBRLExtendedLink getParentXBRL() {
		return (XBRLExtendedLink) super.getParentXBRL();
	}

	/**
	 * Returns false and does nothing when the parent is unchanged. Otherwise it detaches from the
	 * old link before attaching to the new one, so the resource is never listed in two links. A
	 * non-null argument must be an XBRLExtendedLink, or the cast fails after the parent has
	 * already been set.
	 */
	@Override
	public boolean setRawParentXBRL(XMLFragment imp) {
		XBRLExtendedLink oldParent = getParentXBRL();
		if ((oldParent != null && oldParent.equals(imp))
				|| (oldParent == null && imp == null))
			return false;
		if (oldParent != null) {
			oldParent.removeResource(this);
		}
		super.setRawParentXBRL(imp);
		if (imp != null) {
			((XBRLExtendedLink) imp).addResource(this);
		}
		return true;
	}

	@Override
	protected int getElementType() {
		return 2;
	}

	/**
	 * Builds a label for messages. It prefers the id, then the xlink label, and returns the
	 * trimmed result, or "(null)" for a null resource or a null value.
	 */
	public static String getResourceIdentifier(XBRLResource resource) {
		if (resource == null)
			return "(null)";

		String asLabel = resource.getId();
		if (asLabel == null || asLabel.trim().isEmpty())
			asLabel = resource.getLabel();
		// These fallbacks to the text value and then the serialized fragment run only while debug
		// logging is enabled. With debug off, a blank id and label give an empty string after
		// trimming.
		if ((asLabel == null || asLabel.trim().isEmpty())
				&& log.isDebugEnabled()) {
			log.debug("Resource does not contain an xlink:label neither an ID, the resource text will be used instead");
			asLabel = resource.getStringValue();
		}
		if ((asLabel == null || asLabel.trim().isEmpty())
				&& log.isDebugEnabled()) {
			log.debug("Resource does not contain an xlink:label neither an ID, the resource text is null or the empty string so the XML fragment will be used instead");
			asLabel = resource.toString();
		}
		if ((asLabel == null || asLabel.trim().isEmpty())
				&& log.isDebugEnabled()) {
			log.debug("Resource does not contain an xlink:label neither an ID, the resource text is null or the empty string also, the XML fragment cannot be serialized to string. The resource id will be set to (null) string");
			asLabel = "(null)";
		}
		if (asLabel == null)
			asLabel = "(null)";
		else
			asLabel = asLabel.trim();
		return asLabel;
	}

	/**
	 * Returns the roleType that is being used on this resource or null if the
	 * resource does not contain the xlink:role attribute.
	 */
	public XBRLRoleType getRoleType() {
		try {
			// The result is cached. An absent or empty xlink:role returns null and leaves the
			// cache empty, so the role is looked up again on the next call.
			if (roleType == null) {
				String roleURI = getRole();

				if (roleURI == null || "".equals(roleURI))
					return null;

				roleType = getContainer().getStaticRoleTypeByURI(roleURI);

				// When the URI is not a static role, the roleRef is searched in the linkbase
				// document, which is the parent of the parent link.
				if (roleType == null && !isDead()) {
					// Note : Here are added the other virtual roleTypes
					// defined by this XBRL document.
					XdmValue roleRefs = getParentXBRL().getParentXBRL().getXPath()
							.evaluateList(
									"for $i in _rs__link:roleRef[@roleURI=_rs__xs:anyURI(\""
											+ roleURI.replace("\"", "\"\"")
											+ "\")] return resolve-uri($i/@_rs__xlink:href,base-uri($i))");

					if (XMLTools.isNullOrEmpty(roleRefs)) {
						throw new XBRLValidationException(
								559,
								"The roleURI "
										+ roleURI
										+ " is used on "
										+ getNodeName().toString()
										+ " but declaration of the roleType cannot be found via roleRef. XPath is "
										+ getXPathToRoot());
					}

					// When several roleRefs match, only the first resolved href is used.
					String roleTypeURI = roleRefs.itemAt(0).getStringValue();
					URI roleTypeAbsoluteURI;
					try {
						roleTypeAbsoluteURI = new URI(roleTypeURI);
					} catch (URISyntaxException e1) {
						throw new XBRLValidationExceptionEncapsulateURISyntaxException(
								e1, getFriendlyName(), roleTypeURI);
					}
					XMLDocumentURI schemaURI;

					try {
						XBRLExtendedLink parent = getParentXBRL();
						XBRLDocument parentDoc = parent == null ? null : parent.getParentDocument();
						// Loads or reuses the document the href points to, with the parent link's
						// document as referencing document. The target must turn out to be a
						// taxonomy schema, and the roleType is then looked up in it by the same
						// role URI.
						schemaURI = XBRLDocument.createDocument(getContainer(), roleTypeAbsoluteURI, null, true, parentDoc);
					} catch (DTSDiscoveryException e) {
						throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(
								e);
					} catch (LicenseVerificationException e) {
						throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(
								e, roleTypeURI);
					}
					if (!(schemaURI instanceof XBRLTaxonomy)) {
						throw new XBRLValidationExceptionRoleRefTargetIsNotSchema(
								this, roleURI, roleTypeURI);
					}
					XBRLTaxonomy schema = (XBRLTaxonomy) schemaURI;
					roleType = schema.getRoleTypeByURI(roleURI);
					if (roleType == null)
						throw new XBRLValidationException(
								559,
								"The roleURI "
										+ roleURI
										+ " is used on "
										+ getNodeName().toString()
										+ " but declaration of the roleType cannot be found via roleRef. XPath is "
										+ getXPathToRoot());
				}
				// The use is registered only when the cache is filled, so repeated calls do not
				// add the resource twice.
				roleType.addUse(this);
			}
			return roleType;
		} catch (XBRLValidationException e) {
			// Every validation failure during resolution, including codes 559, URI syntax,
			// discovery and license errors, reaches callers as an unchecked XBRLRuntimeException.
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns without change when the roleType is unchanged. Otherwise it releases the old use,
	 * stores the new one and writes its URI through super.setRole, which avoids the lookup done by
	 * the overriding setRole.
	 */
	public void setRoleType(XBRLRoleType rt) {
		if ((roleType != null && roleType.equals(rt))
				|| (roleType == null && rt == null))
			return;
		if (roleType != null) {
			roleType.delUse(this);
		}
		this.roleType = rt;
		try {
			if (roleType != null) {
				super.setRole(roleType.getRoleAndArcroleURI());
				roleType.addUse(this);
			} else
				super.setRole(null);
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void setRole(String role) {
		// Maps a URI to the first matching roleType known to the container. A URI with no declared
		// roleType clears the role instead of storing the raw string.
		@SuppressWarnings("unchecked")
		List<XBRLRoleType> l = getContainer().getRoleType(role);
		if (!l.isEmpty()) {
			setRoleType(l.get(0));
		} else
			setRoleType(null);
	}

	/**
	 * Falls back to the parent link's base and caches it. The result is null while the resource
	 * has neither its own base nor a parent.
	 */
	public DTSBase getDTSBase() {
		if (base == null) {
			XBRLExtendedLink parent = getParentXBRL();
			if (parent != null)
				base = parent.getDTSBase();
		}
		return base;
	}

	public void setDTSBase(DTSBase base) {
		this.base = base;
	}

	/**
	 * Returns the XBRLAttributes of this fragment, skipping the xlink attributes
	 */
	@Override
	public Iterator<XBRLAttribute> getAttributes() {
		// Leaves out every attribute in the XLink namespace, so callers see only the element's own
		// attributes.
		return new AttributeFilter(super.getAttributes(), null) {
			@Override
			public boolean shouldBeSkiped(XBRLAttribute xbrlAttribute) {
				return "http://www.w3.org/1999/xlink".equals(xbrlAttribute
						.getNodeName().getNamespaceURI());
			}
		};
	}

	/**
	 * The type is built lazily. readType can throw XBRLRuntimeException when the element is
	 * undeclared or its type is not recognised.
	 */
	public XBRLXSDTypeDefinition getType() {
		if (type == null)
			readType();
		return type;
	}

	private void readType() {
		readType(this.getNodeName());
	}

	/**
	 * Looks up the element declaration by its NamePool fingerprint, first in the configuration's
	 * super schema and then in the schema compiler's prepared schema.
	 */
	private void readType(QName none) {
		DTSContainer c = this.getContainer();
		String namespace = none.getNamespaceURI();
		int item = c.getConfiguration().getUnderlyingConfiguration()
				.getNamePool()
				.getFingerprint(namespace, none.getLocalPart());

		ElementDecl node = ((EnterpriseConfiguration)this.getContainer().getConfiguration().getUnderlyingConfiguration()).getSuperSchema().getElementDecl(item);
		
		if (node == null) {
			/* the element may be declared only in the prepared schema */
			PreparedSchema prepared = c.getSchemaCompiler().getPreparedSchema();
			node = prepared.getElementDecl(item);
			if (node != null) {
				// On this prepared-schema path only the simple or complex flags are set; no
				// XBRLXSDTypeDefinition is built, so type stays null. A positive type fingerprint
				// is needed before the type is looked up.
				int itemType = node.getTypeFingerprint();
				if (itemType > 0) {
					SchemaType type = prepared.getType(itemType);
					if (type instanceof SimpleType) {
						this.isComplexType = false;
						this.bTypeDetected = true;
						return;
					} else
					if (type instanceof ComplexType) {
						this.isComplexType = true;
						this.bTypeDetected = true;
						return;
					}
				}
			}
		}
		
		SchemaType nodeType = null;
		
		if (node != null) {
			nodeType = node.getType();
			/* without a type, use the head of the substitution group */
			if (nodeType == null) {
				// An element with no type of its own takes its type from the first substitution
				// group owner, by calling readType again with that head's name.
				Iterator<?> it = node.getSubstitutionGroupOwners().iterator(); 
				if (it.hasNext()) {
					ElementDecl node2 = (ElementDecl) it.next();
					readType(new QName(node2.getTargetNamespace(), node2.getName()));
					return;
				}
			}

			// Label resources count as simple content. Reference, footnote and generic XLink
			// resources count as complex content whatever their schema type says.
			if (LabelLinkbase.lbResource.equals(none)
					|| (nodeType instanceof SimpleType)) {
				this.bTypeDetected = true;
				this.isComplexType = false;
			} else if (ReferenceLinkbase.lbResource.equals(none)
					|| FootnoteLinkbase.lbResource.equals(none)
					|| new QName("http://www.xbrl.org/2003/XLink", "resource")
							.equals(none)
					|| (nodeType instanceof ComplexType)) {
				this.bTypeDetected = true;
				this.isComplexType = true;
			}
			// Reaching here means no rule matched. The error names the type's display name, or a
			// default message text when the type is null.
			if (!bTypeDetected) {
				String etype = Messages.getString("XBRLResource.1"); //$NON-NLS-1$
				if (nodeType != null)
					etype = nodeType.getDisplayName();
				XBRLValidationException e = new XBRLValidationExceptionEncapsulateSchemaException(
						3, etype);
				throw new XBRLRuntimeException(e.getMessage(), e);

			}
			this.type = new XBRLXSDTypeDefinition(this.getContainer(),
					nodeType);
			return;
		}
		// No declaration was found in either schema.
		XBRLValidationException e = new XBRLValidationExceptionEncapsulateSchemaException(
				4, none.toString());
		throw new XBRLRuntimeException(e.getMessage(), e);
	}

	/**
	 * When the type cannot be read, it guesses from the content instead: any child makes the
	 * resource complex. This guess does not set bTypeDetected, so the schema is consulted again on
	 * the next call.
	 */
	public boolean isComplexType() {
		if (!this.bTypeDetected) {
			try {
				readType();
			} catch (XBRLRuntimeException e) {
				isComplexType = this.getNumberOfChildren() > 0;
			}
		}
		return isComplexType;
	}

	public void setComplexType() {
		this.bTypeDetected = true;
		this.isComplexType = true;
	}

	public void setSimpleType() {
		this.bTypeDetected = true;
		this.isComplexType = false;
	}

	@Override
	public void setValue(XdmValue simpleValue) {
		super.setValue(simpleValue);
		setSimpleType();
	}

	/**
	 * Updates the owning document's id index with the old and new ids. If the document reports an
	 * inconsistency, the previous id is restored before the exception is rethrown.
	 */
	@Override
	public void setId(String name) throws XBRLInconsistentDTSException {
		String old = getId();
		try {
			super.setId(name);
			XBRLExtendedLink link = getParentXBRL();
			if (link != null) {
				XBRLDocument doc = link.getParentDocument();
				if (doc != null)
					doc.changeElementId(this, old, name);
			}
		} catch (XBRLInconsistentDTSException e) {
			super.setId(old);
			throw e;
		}
	}
	
	@Override
	public void addChild(XMLFragment node) {
		super.addChild(node);
		// adding child always marks the resource as complex type
		setComplexType();
	}

	/**
	 * Unlike isComplexType, this does not catch a failure to read the type, so an undeclared
	 * element makes it throw.
	 */
	public boolean isSimpleType() {
		if (!this.bTypeDetected) {
			readType();
		}
		return !isComplexType;
	}

	@Override
	public XBRLResource generateNode() throws XBRLSerializationException {
		// getLabel is called before super.generateNode runs.
		getLabel();
		super.generateNode();
		if (isComplexType()) {
			// The children are read before resetElements is called and are then rebuilt one by
			// one. Fragments are regenerated recursively, plain tree nodes are attached as they
			// are, and any other node is inserted.
			Collection<?> children = this.getChildren();
			if (!children.isEmpty()) {
				resetElements();
				for (NodeInfo o : (Collection<NodeInfo>) children) {
					if (o instanceof XMLFragment) {
						XMLFragment x2 = (XMLFragment) o;
						addChild(x2.generateNode());
					} else if (o instanceof NodeImpl) {
						NodeImpl x2 = (NodeImpl) o;
						addChildNode(this, x2);
					} else {
						insertChildren(new NodeInfo[] { o }, false, true);
					}
				}
			}
		}
		return this;
	}

	/**
	 * A resource with an id is keyed by its shorthand XPointer. Without one, it is keyed by the
	 * element-scheme pointer.
	 */
	@Override
	public AnyURIValue getValueKey() {
		String uri = null;
		if (getId() == null || "".equals(getId())) //$NON-NLS-1$
			uri = this.getXPointerElementScheme(); // returns XPath for use with
													// element scheme
		else
			uri = this.getXPointerShorthandScheme(); // returns reference for
														// use with
														// shorthand scheme

		return new AnyURIValue(uri);
	}

	/**
	 * Detaches the resource from its parent link and releases its roleType use before dropping its
	 * references, so neither one keeps pointing at a cleared resource. The superclass is cleared
	 * last.
	 */
	@Override
	public void clear() throws Throwable {
		if (getContainer() != null) {
			XBRLExtendedLink l = getParentXBRL();
			if (l != null)
				l.removeResource(this);
		}
		this.type = null;
		if (this.roleType != null) {
			this.roleType.delUse(this);
			this.roleType = null;
		}
		this.validation = null;
		this.base = null;
		super.clear();
	}

	@Override
	public XBRLResource clone() {
		return new XBRLResource(this);
	}

	@Override
	public XBRLResource clone(DTSContainer parser) {
		return new XBRLResource(parser, this);
	}

	@Override
	public String getFriendlyName() {
		// With flag 0x400, the name starts with the resource type, and the low bits 3 ask for a
		// location. SOURCE_DOCUMENT adds the file, shown relative to the container.
		return getFriendlyName(0x403 | SOURCE_DOCUMENT);
	}

	@Override
	public String getFriendlyName(int flags) {
		StringBuilder sb = new StringBuilder();
		boolean firstAppended = false;
		// Bit 0x400 prepends the resource kind, for example a label or a reference, as formatted
		// by getFriendlyNameResourceType.
		if ((flags & 0x400) == 0x400) {
			sb.append(getFriendlyNameResourceType(this.getNodeName()));
			firstAppended = true;
		}
		if ((flags & SOURCE_DOCUMENT) == SOURCE_DOCUMENT) {
			DocumentInfo doc = getDocumentRoot();
			if (doc != null) {
				String uri = doc.getBaseURI();
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(String.format(Messages.getString("OnFile"), getContainer().getRelativeURI(uri))); //$NON-NLS-1$
			}
		}
		String xpath = null;
		String identifier = null;
		// Low bits 0 or 3 mean the shorthand pointer when there is one, falling back to the XPath
		// 2 scheme. Bit 1 alone means shorthand only, and bit 2 alone means XPath only. For
		// example, flags 1 on a resource without an id give a null shorthand, so no location is
		// added here.
		if ((flags & 3) == 0 || (flags & 3) == 3) {
			xpath = this.getXPointerShorthandScheme();
			identifier = "AtXPointer"; //$NON-NLS-1$
			if (xpath == null) {
				xpath = this.getXPointerXPath2Scheme();
				identifier = "AtXPath"; //$NON-NLS-1$
			}
		} else {
			if ((flags & 1) == 1) {
				xpath = this.getXPointerShorthandScheme();
				identifier = "AtXPointer"; //$NON-NLS-1$
			} else if ((flags & 2) == 2) {
				xpath = this.getXPointerXPath2Scheme();
				identifier = "AtXPath"; //$NON-NLS-1$
			}
		}
		if (xpath != null && identifier != null) {
			if ((flags & SOURCE_DOCUMENT) == SOURCE_DOCUMENT) {
				DocumentInfo doc = getDocumentRoot();
				if (doc != null) {
					String uri2 = doc.getBaseURI();
					// When the file is already shown, a location that starts with the document's
					// base URI is cut to the part after it.
					if (xpath.startsWith(uri2)) {
						xpath = xpath.substring(uri2.length());
					}
				}
			}
			if (xpath != null) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(String.format(Messages.getString(identifier), xpath));
			}
		}

		// Without the type prefix, a generic resource text is always added at the end, using the
		// shorthand pointer or, failing that, the XPath 2 pointer.
		if (!firstAppended) {
			xpath = this.getXPointerShorthandScheme();
			if (xpath == null) {
				xpath = this.getXPointerXPath2Scheme();
			}
			sb.append(String.format(Messages.getString("XBRLResource.0"), xpath)); //$NON-NLS-1$
		}

		return sb.toString();
	}

	/**
	 * Label, reference and footnote resources get their own kind names. Any other element is shown
	 * as a generic resource with its qualified name.
	 */
	private Object getFriendlyNameResourceType(QName name) {
		String labelForResource = null;
		if (LabelLinkbase.lbResource.equals(name)) {
			labelForResource = String.format(Messages
					.getString("Resource.type"), Messages
					.getString("ResLabel")); //$NON-NLS-1$
		} else if (ReferenceLinkbase.lbResource.equals(name)) {
			labelForResource = String.format(Messages
					.getString("Resource.type"), Messages
					.getString("ResReference")); //$NON-NLS-1$
		} else if (FootnoteLinkbase.lbResource.equals(name)) {
			labelForResource = String.format(Messages
					.getString("Resource.type"), Messages
					.getString("ResFootnote")); //$NON-NLS-1$
		} else
			labelForResource = String.format(Messages
					.getString("Resource.type"), String.format(Messages
					.getString("ResGeneric"), XMLTools //$NON-NLS-1$
					.qnameToString3(name)));
		return labelForResource;
	}

	@Override
	public String getFriendlyName(int flags, LabelsProvider labels) {
		// With flag 0x40, the value tried first is the text for simple content, or the superclass
		// name for complex content. It then falls back to the id, then the xlink label, then
		// prefix:localName. With no prefix the value ends empty, and the superclass name is used
		// instead.
		if ((flags & 0x40) == 0x40) {
			String value = null;
			if (isSimpleType())
				value = getStringValue();
			else
				value = super.getFriendlyName(0x40, labels);
			if (value == null || value.isEmpty()) {
				value = getId();
			}
			if (value == null || value.isEmpty()) {
				value = getLabel();
			}
			if (value == null || value.isEmpty()) {
				String pfx = getNodeName().getPrefix();
				if (pfx == null || pfx.length() == 0)
					value = ""; //$NON-NLS-1$
				else
					value = pfx
							+ ":" + getNodeName().getLocalPart(); //$NON-NLS-1$
			}
			if (!value.isEmpty())
				return value;
		} else if ((flags & 0x100) == 0x100) {
			String id = getId();
			if (id != null)
				return "id=" + id; //$NON-NLS-1$
			String label = getLabel();
			if (label != null)
				return "label=" + label; //$NON-NLS-1$
			return "XPath(" + this.getXPointerXPath2Scheme() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return super.getFriendlyName(flags, labels);
	}

	/**
	 * Validates the xlink:role of this resource: within a standard extended
	 * link the role must not be the standard link role and must be allowed on
	 * the resource element; within a generic link the role URI must be
	 * absolute and its roleType must be valid.
	 */
	protected XBRLValidationReport validateResource(
			XBRLCoreProcessor xbrlCoreProcessor) {

		// A resource without a parent link gives a null report.
		if (getParentXBRL() == null)
			return null;

		// log, if DEBUG
		if (LogUtils.isEnabledFor(this.getContainer().log, Level.DEBUG)) {
			StringBuilder builder = new StringBuilder();
			String id = null;
			String xlinkLabel = null;
			builder.append("Validating Resource: "); //$NON-NLS-1$
			if ((id = this.getId()) != null) {
				builder.append("id='" + id + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ((xlinkLabel = this.getLabel()) != null) {
				builder.append("label='" + xlinkLabel + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				builder.append("XPointer='" + this.getXPointerElementScheme() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			this.getContainer().log.log(Level.DEBUG, builder.toString());
		}

		XBRLValidationReport output = new XBRLValidationReport(this
				.getContainer());

		// ****************************************
		// Validate xlink:role when used on resources contained in a standard
		// extended link
		if (this.getParentXBRL().isStandardExtendedLink()) {
			// In a standard link, the role is checked in three exclusive cases: the standard link
			// role is rejected outright, a standard resource role is only accepted on standard
			// resource elements, and any other role must list this element in its usedOn
			// declarations.
			XBRLRoleType roleType = this.getRoleType();
			if (roleType != null) {
				boolean success = true;
				QName resource = getNodeName();
				String roleTypeURI = roleType.getRoleAndArcroleURI();

				// case 1: ensure that roleType does not use the standard extended link URI.
				if ("http://www.xbrl.org/2003/role/link".equals(roleTypeURI)) {
					output.addException(new XBRLValidationExceptionInvalidUseOfRole(resource, roleTypeURI));
				}
				
				// case 2: a role defined as standard on resources of the parent link
				// may only be used on its standard resource elements.
				else if (linkbaseContainsRole(roleTypeURI)) {
					// If resource is not a standard resource, then an exception.
					success = true;
					// success ends true only when the element name matches none of the parent's
					// standard resource names. That case is the one reported.
					for (QName qn : this.getParentXBRL().getStandardResourceNodeNames()) {
						success = !resource.equals(qn);
						if (!success)
							break;
					}
					if (success) {
						output.addException(new XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement(
								this.getContainerDocumentURI().toString(), roleType
										.getRoleAndArcroleURI(), XMLTools
										.qnameToString(resource)));
					}
				}
				
				// case 3: ensure that the roleType declares usedOn for this resource element.
				else {
					success = true;
					// success stays true when no usedOn entry names this element, and that case is
					// reported.
					for (Object usedOn2 : GeneralIterable.asIterator(roleType.getUsedOn())) {
					    XBRLUsedOn usedOn = (XBRLUsedOn) usedOn2;
						if (usedOn.getQName().equals(resource)) {
							success = false;
							break;
						}
					}
					if (success) {
						output.addException(new XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement(
								this.getContainerDocumentURI().toString(), roleType
										.getRoleAndArcroleURI(), XMLTools
										.qnameToString(resource)));
					}
				}
			}
		}

		// In a generic link, the role URI must be absolute. A URI that cannot be parsed is
		// reported with the same exception. The roleType's own validation report is merged into
		// this one.
		if (this.getParentXBRL().getNodeName()
				.equals(GenericLinkbase.lbType)) {
			XBRLRoleType rt = getRoleType();
			if (rt != null) {
				try {
					if (!new URI(rt.getRoleAndArcroleURI()).isAbsolute())
						output
								.addException(new XBRLValidationExceptionGenericLinkbaseInvalidRoleURI(
										rt.getRoleAndArcroleURI()));
				} catch (URISyntaxException e) {
					output.addException(new XBRLValidationExceptionGenericLinkbaseInvalidRoleURI(
						rt.getRoleAndArcroleURI()));
				}
				output.merge(rt.validate(xbrlCoreProcessor));
			}
		}

		return output;
	}

	/**
	 * Returns true if <code>roleOrArcroleURI</code> is one of the roles the
	 * parent extended link defines as standard on resources, false otherwise.
	 */
	private boolean linkbaseContainsRole(String roleOrArcroleURI) {
		for (String roleURI : this.getParentXBRL().getStandardDefinedRolesOnResources()) {
			if (roleURI.equals(roleOrArcroleURI)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * EFM rules require a role on every resource. A non-static roleType is rejected when it is
	 * virtual or declared in a document the processor does not treat as standard.
	 */
	protected XBRLValidationReport validateEFM(EFMProcessor processor) {
		XBRLValidationReport output = new XBRLValidationReport(processor
				.getContainer());
		try {
			XBRLRoleType xbrlRoleType = this.getRoleType();
			if (xbrlRoleType == null) {
				output.addException(new EFMRoleTypeMissing(this));
			} else {
				if (!xbrlRoleType.isStatic())
				{
					if (xbrlRoleType.isVirtual()
							|| !processor.isStandard(xbrlRoleType
									.getParentDocument().getDocumentURI()))
						output
								.addException(new EFMRoleTypeCannotBeUsedOnResource(
										xbrlRoleType, this));
				}
			}
		} catch (XBRLRuntimeException e) {
		}
		return output;
	}

	/**
	 * The validation methods below delegate to the NoCacheValidation instance created in the field
	 * initializer.
	 */
	@Override
	public XBRLValidationReport getValidationReport() {
		return validation.getValidationReport();
	}

	@Override
	public XBRLValidationReport validate(XBRLPlugInProcessor pluginProcessor) {
		return validation.validate(pluginProcessor);
	}

	@Override
	public void invalidate() {
		validation.invalidate();
	}

	@Override
	public boolean invalidate(Direction dir) {
		return validation.invalidate(dir);
	}

	@Override
	public boolean isOnValidation() {
		return validation.isOnValidation();
	}

	/**
	 * Stores an int in the transient code field. Its only other reader is getCode.
	 */
	public void setCode(int hash) {
		code = hash;
	}

	public int getCode() {
		return code;
	}

}
