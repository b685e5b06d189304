package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidDefinitionOnRoleType;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidURILength;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidUsedOnRoleTypeDefinition;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.HasChangeHashSupport;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionGenericLinkbaseInvalidRoleURI;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.util.GeneralIterable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * <p>
 * Represents an XBRL <code>link:roleType</code> definition: a role URI together
 * with an optional definition and the <code>link:usedOn</code> declarations
 * listing the elements on which the role can be used.
 * </p>
 * 
 * <p>
 * XML representation example:
 * </p>
 * 
 * <pre>
 * &lt;link:roleType id="ExampleRole" roleURI="http://taxonomy.example/role/ExampleRole">
 * 			&lt;link:definition>100200 - Statement - Statement of financial position&lt;/link:definition>
 * 			&lt;link:usedOn>link:presentationLink&lt;/link:usedOn>
 * 			&lt;link:usedOn>gen:link&lt;/link:usedOn>
 * 		&lt;/link:roleType>
 * </pre>
 */

public class XBRLRoleType extends XBRLRoleAndArcroleTypes implements Serializable {

	static public final QName roleTypeQName = new QName("http://www.xbrl.org/2003/linkbase","roleType","link");
	static public final StructuredQName sqnRoleTypeQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "roleType");
	
	/**
	 * roleURI is an unqualified attribute, hence the empty namespace.
	 */
	public final static QName roleAttribute = new QName("", "roleURI");

	private static final long serialVersionUID = -7711969442346942996L;

	private HashSet<XMLFragment> roleUses = new HashSet<XMLFragment>();
	/**
	 * A fragment's hash can change while it sits in roleUses, and a HashSet entry filed under an
	 * old hash can no longer be found or removed. On a "cachedHash-reset" event the fragment is
	 * taken out before its hash changes, and the matching "cachedHash-ready" listener puts it back
	 * under the new hash.
	 */
	private transient PropertyChangeListener onCachedHashReset = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			roleUses.remove(evt.getNewValue());
		}
	};
	/**
	 * Re-adds the fragment once its new hash is ready, so it is filed in the bucket for its
	 * current hash. This pairs with the reset listener.
	 */
	private transient PropertyChangeListener onCachedHashReady = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			roleUses.add((XMLFragment) evt.getNewValue());
		}
	};
	
	/**
	 * Builds a new static role type definition held by the static container.  
	 */
	protected XBRLRoleType() {
		// Static definitions all share the static container and have the static flag set. Their
		// URIs are assigned after construction.
		super(DTSContainer.getStaticContainer(), roleTypeQName, true, false);
	}

	/**
	 * Builds a new instance of an XBRL role type representing a parsed XBRL element.
	 * @param element	XBRLElement corresponding to the parsed XBRL role element.
	 * @throws XBRLValidationException if the XBRL element is not a valid definition.
	 */
	public XBRLRoleType(XMLFragment element) throws XBRLValidationException {
		super(element, false, false);
		
		replace(element);
	}

	/**
	 * Copies a XBRL roleType definition onto a new container.
	 * @param container  Container holding the cloned element.
	 * @param source	Source live element from which to copy attributes and children.
	 */
	public XBRLRoleType(DTSContainer container, XBRLRoleType source) {
		super(container, source);
		
		copyProps(source);
	}
	
	/**
	 * Copy constructor used by {@link #clone()}.  
	 */
	protected XBRLRoleType(XBRLRoleType source) {
		// Clones into the source's container, as the public cloning constructor does.
		this(source.getContainer(), source);
	}
	
	@Override
	public XBRLRoleType clone() {
		return new XBRLRoleType(this);
	}
	
	@Override
	public XBRLRoleType clone(DTSContainer container) {
		return new XBRLRoleType(container, this);
	}
	
	/**
	 * The cloned set is shallow and shares its fragments with the source. The copy must register
	 * its own listeners on each fragment, or its set goes stale when a shared fragment's hash
	 * changes. A null set is copied as null.
	 */
	private void copyProps(XBRLRoleType source) {
		if (source.roleUses == null) {
			roleUses = null;
		} else {
			roleUses = (HashSet<XMLFragment>) source.roleUses.clone();
			for (XMLFragment element: source.roleUses) {
				registerListeners(element);
			}
		}
	}
	
	private XBRLRoleType(DTSContainer container) {
		super(container);
	}

	/**
	 * The private constructor leaves the node unnamed and untyped. The name and schema type
	 * annotation are set here explicitly.
	 */
	public static XBRLRoleType make(DTSContainer container) {
		XBRLRoleType built = new XBRLRoleType(container);
		built.setNodeName(roleTypeQName);

		built.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(built.getConfiguration(), roleTypeQName));
		
		return built;
	}
	
	/**
	 * Creates a new role definition.
	 * @param container container to which the definition belongs.
	 * @param virtual	<code>true</code> to create a virtual definition.
	 */
	public XBRLRoleType(DTSContainer container, boolean virtual) {
		super(container, roleTypeQName, false, virtual);
		
	}

	/**
	 * Adds a new reference of this role type for a specific element.
	 * Element name must be declared in a <code>usedOn</code> declaration.
	 * 
	 * @param element	Element containing a reference to this roleType.
	 * 
	 * @return <code>true</code> if the reference was added.
	 * 
	 * @throws XBRLRuntimeException if a usedOn declaration associated with the parsed XMLFragment qualified name is missing 
	 */
	public boolean addUse(XMLFragment element)  {
		// Rejects any use on an element whose QName has no usedOn declaration. The validation
		// error 559 is wrapped in an unchecked XBRLRuntimeException, so callers are not forced to
		// catch it.
		QName targetName = element.getNodeName();
		if (!isUsedOn(targetName)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Role uri ");
			buffer.append(getRoleAndArcroleURI());
			buffer.append(" is used on element ");
			buffer.append(targetName.toString());
			buffer.append(" but there is no a usedOn declaration for that element QName.");
			
			// The list of valid elements is left out of the message for static definitions.
			if (!isStatic()) {
				buffer.append(" Valid elements are: ");
				
				Iterator<XBRLUsedOn> types = getUsedOn();
				while (types.hasNext()) {
					buffer.append(types.next().getQName().toString());
					buffer.append(" ");
				}
			}
			
			XBRLValidationException cause = new XBRLValidationException(559, buffer.toString());
			throw new XBRLRuntimeException(cause.getMessage(), cause);
		}
		
		// Adding a fragment that is already present returns false and registers no second pair of
		// listeners. Each fragment is therefore listened to at most once per role type.
		boolean change = roleUses.add(element);
		if (change) {
			registerListeners(element);
		}
		return change;
	}

	/**
	 * Deletes a reference of this role type from a specific element.
	 * 
	 * @param element	Element containing a reference to this roleType.
	 * 
	 * @return <code>true</code> if the reference was removed.
	 */
	public boolean delUse(XMLFragment element)  {
		// Listeners are detached only when the fragment was actually in the set. Deleting an
		// unknown fragment is a no-op that returns false.
		boolean removed = roleUses.remove(element);
		if (removed) {
			unregisterListeners(element);
		}
		
		return removed;
	}
	
	/**
	 * Gets an iterator over all elements using this role type.
	 * @return	Iterator over referencing elements.
	 */
	public Iterator<XMLFragment> getUses() {
		return roleUses.iterator();
	}
	
	/**
	 * Gets a human representation of this role type.
	 * @return	String value representing the role type (field uri).
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		String uri = getRoleAndArcroleURI();
		if (uri != null) {
			buffer.append(uri);
		} else {
			buffer.append("No URI assigned to role type");
		}
		
		if (!isStatic() && !isVirtual()) {
			String fragment = super.toString();
			// The parent's text is left out when it is null or the literal string "null".
			if (fragment != null && !"null".equals(fragment)) {
				buffer.append("\n");
				buffer.append(fragment);
			}
		} else {
			if (isStatic()) {
				buffer.append(" (Static definition)");				
			} else if (isVirtual()) {
				buffer.append(" (Virtual definition)");				
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Tests if two roleTypes are semantically the same (have same URI and usedOn values).
	 * Virtual role types return <code>false</code> if compared to any other instance.
	 * 
	 * @return	<code>true</code> if this and the parsed instance represents the same role type.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj instanceof XBRLRoleType) {
			XBRLRoleType other = (XBRLRoleType) obj;
			
			// A virtual role type equals only itself, through the identity check above, even when
			// its URI and usedOn match another instance.
			if (isVirtual() || other.isVirtual()) {
				return false;
			}
			
			String thisURI = getRoleAndArcroleURI();
			String otherURI = other.getRoleAndArcroleURI();
			// Two role types without a URI count as having the same URI. Equality then depends
			// only on their usedOn declarations.
			if ((thisURI ==  null && otherURI== null) || 
				(thisURI != null && thisURI.equals(otherURI))) {
				
				// Both types contains the same URI or none. Test usedOn definition.
				if (sameUsedOn(other)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a role reference to this role type.
	 * 
	 * @param container	The holding container for the reference to be created.
	 * @return A reference for this role type of an XBRL link.
	 */
	public XBRLRoleRef getRoleRef(DTSContainer container) {
		return new XBRLRoleRef(container, this);
	}

	@Override
	public XBRLRoleType generateNode() throws XBRLSerializationException {
		// The URI is checked only after the parent has generated the node. Both a null URI and an
		// empty URI are rejected.
		super.generateNode();
		String uri = getRoleAndArcroleURI();
		if (uri == null || "".equals(uri)) {
			throw new XBRLSerializationException("Role URI cannot be empty.");
		}
		
		return this;
	}

	@Override
	protected String getRoleAndArcroleTypesUri() {
		return getAttributeValue(roleAttribute);
	}

	@Override
	protected void registerType() {
		final DTSContainer container = getContainer();
		// A role type with no container has nowhere to register, so this is a no-op. The same
		// holds for getRegisteredType and unregisterType.
		if (container == null) {
			return;
		}
		
		container.addRoleType(this);
	}

	@Override
	protected XBRLRoleType getRegisteredType() {
		try {
			final DTSContainer container = getContainer();
			if (container == null) {
				return null;
			}
			
			// The container signals an unregistered type with NoSuchElementException, which is
			// turned into a null result below.
			return container.getRoleType(code);
		} catch (NoSuchElementException ex) {
			// Not registered in the container.
		}
		
		
		return null;
	}

	@Override
	protected void unregisterType() {
		final DTSContainer container = getContainer();
		if (container == null) {
			return;
		}
		
		container.delRoleType(this);
	}
	
	/**
	 * Retrieves a human friendly name for the role type.
	 * @return String with role type friendly name. 
	 */
	@Override
	public String getFriendlyName() {
		XBRLTaxonomy parent = getParentDocument();
		String friendly = Messages.getString("XBRLRoleType.1");
		if (parent != null) {
			friendly = parent.getFriendlyName();
		}
		
		return String.format(Messages.getString("XBRLRoleType.0"), friendly, getRoleAndArcroleURI());
	}

	@Override
	public String getFriendlyName(final int flags) {

		// When bit 0x100 is set, the other flag bits are ignored. The name uses the definition, or
		// the URI when there is no definition.
		if ( (flags & 0x100) == 0x100) {
			String description = getDefinition();
			if (description == null) {
				description = getRoleAndArcroleURI() ;
			}

			return String.format(Messages.getString("XBRLRoleType.2"), description);
		}
		
		return super.getFriendlyName(flags);
	}

	@Override
	public void clear() throws Throwable {
		// Listeners are detached before the set is emptied. Otherwise a later "cachedHash-ready"
		// event from a former user would add it back into the cleared set.
		if (!roleUses.isEmpty()) {
			for (XMLFragment user: roleUses) {
				unregisterListeners(user);
			}
		}
		
		roleUses.clear();
		super.clear();
	}

	@Override
	protected XBRLValidationReport validateRoleOrArcrole(XBRLCoreProcessor controller) {
		XBRLValidationReport report = new XBRLValidationReport(getContainer());
		
		boolean invalidGenericRoleURI = false;
		Iterator<XBRLUsedOn> it = getUsedOn();
		while (it.hasNext()) {
			XBRLUsedOn on = it.next();
			if (on.getQName().equals(GenericLinkbase.lbType)) {
				// Used On Generic Linkbase. Validate URI is absolute.
				try {
					URI uri = new URI(getRoleAndArcroleURI());
					if (!uri.isAbsolute()) {
						invalidGenericRoleURI = true;
						report.addException(new XBRLValidationExceptionGenericLinkbaseInvalidRoleURI(getRoleAndArcroleURI()));
					}
				} catch (URISyntaxException e) {
					invalidGenericRoleURI = true;
					report.addException(new XBRLValidationExceptionGenericLinkbaseInvalidRoleURI(getRoleAndArcroleURI()));
				}
			}
		}
		
		// Skip the general check when the generic linkbase check already reported the URI.
		if (!invalidGenericRoleURI) {
			validateUriIsAbsolute(report);
		}
		
		return report;
	}

	@Override
	protected XBRLValidationReport validateEFM(EFMProcessor controller) {
		boolean pres, calc, def;
		pres = calc = def = false;
		XBRLValidationReport report = new XBRLValidationReport(getContainer());
		
		for (XBRLUsedOn usedOn: GeneralIterable.asIterator(getUsedOn())) {
			if (!pres)
				pres = usedOn.getQName().equals(PresentationLinkbase.lbType);
			
			if (!def)
				def = usedOn.getQName().equals(DefinitionLinkbase.lbType);
			
			if (!calc)
				calc = usedOn.getQName().equals(CalculationLinkbase.lbType);
		}
		
		// If any of presentationLink, definitionLink or calculationLink is declared, all three
		// must be. For example, usedOn on presentation and calculation only is reported. Declaring
		// none of the three is accepted.
		if (pres || def || calc) {
			if (!(pres && calc && def)) {
				// Invalid used on definitions. Basic set (pre/cal/def) partial defined for role 
				report.addException(new EFMInvalidUsedOnRoleTypeDefinition(this));
			}
		}
		
		// Validate definition content
		String definition = getDefinition();
		// matches() tests the whole string. It needs digits, " - ", one of the four keywords, "
		// -", and a last character that is not whitespace. "100200 - Statement - Statement of
		// financial position" passes, while "Statement - Balance" and "100 - Report - X" fail. A
		// definition with a trailing space also fails.
		if (definition == null || !definition.matches("[0-9]+ - (Statement|Disclosure|Schedule|Document) -.*[^\\s]")) {
			// Wrong definition format for the roleType element.
			report.addException(new EFMInvalidDefinitionOnRoleType(this));
		}

		// Role URI may not exceed 255 bytes in UTF-8
		String role = getRoleAndArcroleURI();

		// The limit counts UTF-8 bytes, not characters. A 250-character URI holding ten 2-byte
		// characters such as "é" is 260 bytes, so it is reported even though it is under 255
		// characters.
		if (role.getBytes(Charset.forName("UTF-8")).length > 255) {
			report.addException(new EFMInvalidURILength(getParentDocument(), getRoleAndArcroleURI()));
		}

		return report;
	}

	@Override
	protected QName getRoleArcArcroleAttributeName() {
		return roleAttribute;
	}
	
	/**
	 * Only fragments implementing HasChangeHashSupport get the hash listeners. Other fragments are
	 * kept in roleUses without any rehash tracking.
	 */
	private void registerListeners(XMLFragment user) {
		if (user instanceof HasChangeHashSupport) {
			user.addPropertyChangeListener("cachedHash-reset", this.onCachedHashReset);
			user.addPropertyChangeListener("cachedHash-ready", this.onCachedHashReady);
		}
	}
	
	private void unregisterListeners(XMLFragment user) {
		if (user instanceof HasChangeHashSupport) {
			user.removePropertyChangeListener("cachedHash-reset", this.onCachedHashReset);
			user.removePropertyChangeListener("cachedHash-ready", this.onCachedHashReady);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		onCachedHashReset = evt -> roleUses.remove(evt.getNewValue());
		onCachedHashReady = evt -> roleUses.add((XMLFragment) evt.getNewValue());
		if (roleUses != null) {
			for (XMLFragment user : roleUses) {
				registerListeners(user);
			}
		}
	}
	
	/**
	 * These field initializers use roleTypeQName in the protected constructor, so roleTypeQName
	 * must stay declared above them. Static initializers run in text order, and moving it below
	 * would pass a null QName. The URIs are assigned afterwards in the static block.
	 */
	public static final XBRLRoleType STANDARD_ROLE_URI = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_FOOTNOTE = new XBRLRoleType();

	public static final XBRLRoleType STANDARD_LABEL = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_TERSE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_VERBOSE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_POSITIVE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_POSITIVE_TERSE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_POSITIVE_VERBOSE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_NEGATIVE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_NEGATIVE_TERSE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_NEGATIVE_VERBOSE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_ZERO = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_ZERO_TERSE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_ZERO_VERBOSE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_TOTAL = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_PERIOD_START = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_PERIOD_END = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_DOCUMENTATION = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_DEFINITION_GUIDANCE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_DISCLOSURE_GUIDANCE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_PRESENTATION_GUIDANCE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_MEASUREMENT_GUIDANCE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_COMMENTARY_GUIDANCE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LABEL_EXAMPLE_GUIDANCE = new XBRLRoleType();

	public static final XBRLRoleType STANDARD_REFERENCE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_DEFINITION = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_DISCLOSURE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_MANDATORY_DISCLOSURE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_RECOMMENDED_DISCLOSURE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_UNSPECIFIED_DISCLOSURE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_PRESENTATION = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_MEASUREMENT = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_COMMENTARY = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_REFERENCE_EXAMPLE = new XBRLRoleType();

	public static final XBRLRoleType STANDARD_LINKBASE_LABEL = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LINKBASE_PRESENTATION = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LINKBASE_DEFINITION = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LINKBASE_REFERENCE = new XBRLRoleType();
	public static final XBRLRoleType STANDARD_LINKBASE_CALCULATION = new XBRLRoleType();

	static {
		STANDARD_ROLE_URI.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/link");
		STANDARD_FOOTNOTE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/footnote");

		STANDARD_LABEL.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/label");
		STANDARD_LABEL_TERSE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/terseLabel");
		STANDARD_LABEL_VERBOSE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/verboseLabel");
		STANDARD_LABEL_POSITIVE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/positiveLabel");
		STANDARD_LABEL_POSITIVE_TERSE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/positiveTerseLabel");
		STANDARD_LABEL_POSITIVE_VERBOSE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/positiveVerboseLabel");
		STANDARD_LABEL_NEGATIVE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/negativeLabel");
		STANDARD_LABEL_NEGATIVE_TERSE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/negativeTerseLabel");
		STANDARD_LABEL_NEGATIVE_VERBOSE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/negativeVerboseLabel");
		STANDARD_LABEL_ZERO.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/zeroLabel");
		STANDARD_LABEL_ZERO_TERSE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/zeroTerseLabel");
		STANDARD_LABEL_ZERO_VERBOSE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/zeroVerboseLabel");
		STANDARD_LABEL_TOTAL.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/totalLabel");
		STANDARD_LABEL_PERIOD_START.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/periodStartLabel");
		STANDARD_LABEL_PERIOD_END.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/periodEndLabel");
		STANDARD_DOCUMENTATION.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/documentation");
		STANDARD_LABEL_DEFINITION_GUIDANCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/definitionGuidance");
		STANDARD_LABEL_DISCLOSURE_GUIDANCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/disclosureGuidance");
		STANDARD_LABEL_PRESENTATION_GUIDANCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/presentationGuidance");
		STANDARD_LABEL_MEASUREMENT_GUIDANCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/measurementGuidance");
		STANDARD_LABEL_COMMENTARY_GUIDANCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/commentaryGuidance");
		STANDARD_LABEL_EXAMPLE_GUIDANCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/exampleGuidance");

		STANDARD_REFERENCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/reference");
		STANDARD_REFERENCE_DEFINITION.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/definitionRef");
		STANDARD_REFERENCE_DISCLOSURE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/disclosureRef");
		STANDARD_REFERENCE_MANDATORY_DISCLOSURE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/mandatoryDisclosureRef");
		STANDARD_REFERENCE_RECOMMENDED_DISCLOSURE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/recommendedDisclosureRef");
		STANDARD_REFERENCE_UNSPECIFIED_DISCLOSURE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/unspecifiedDisclosureRef");
		STANDARD_REFERENCE_PRESENTATION.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/presentationRef");
		STANDARD_REFERENCE_MEASUREMENT.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/measurementRef");
		STANDARD_REFERENCE_COMMENTARY.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/commentaryRef");
		STANDARD_REFERENCE_EXAMPLE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/exampleRef");

		STANDARD_LINKBASE_LABEL.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/labelLinkbaseRef");
		STANDARD_LINKBASE_CALCULATION.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/calculationLinkbaseRef");
		STANDARD_LINKBASE_DEFINITION.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/definitionLinkbaseRef");
		STANDARD_LINKBASE_REFERENCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/referenceLinkbaseRef");
		STANDARD_LINKBASE_PRESENTATION.setRoleAndArcroleURI("http://www.xbrl.org/2003/role/presentationLinkbaseRef");
		
	}

	/**
	 * Comparator that places the standard link role first, then the other roles in alphabetical
	 * order of their URIs, and finally the roles with no URI.
	 */
	private static class StandardComparator implements Comparator<XBRLRoleType> {
		@Override
		public int compare(XBRLRoleType a, XBRLRoleType b) {
			final String staString = "http://www.xbrl.org/2003/role/link";
			// A null role type is treated like a role type without a URI.
			String r1 = a == null ? null : a.getRoleAndArcroleURI();
			String r2 = b == null ? null : b.getRoleAndArcroleURI();
			// Entries without a URI sort after all others. Two such entries compare equal.
			if (r1 == null) {
				if (r2 == null) {
					return 0;
				}

				return 1;
			} else if (r2 == null) {
				return -1;
			}

			// The standard link role sorts before every other URI.
			if (staString.equals(r1)) {
				if (staString.equals(r2)) {
					return 0;
				}

				return -1;
			} else if (staString.equals(r2)) {
				return 1;
			}

			// Regular comparison
			return r1.compareTo(r2);
		}
	}
	
	public static Comparator<? super XBRLRoleType> standardRoleComparator = new StandardComparator();
}
