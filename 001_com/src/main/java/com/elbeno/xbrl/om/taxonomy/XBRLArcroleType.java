package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidEmptyDefinitionOfArcroleType;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidURILength;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateSchemaException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionGenericLinkbaseInvalidArcroleURI;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfArcrole;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * Represents a <code>link:arcroleType</code> definition, including its
 * <code>cyclesAllowed</code> setting and the relationships that use it.
 */
public class XBRLArcroleType extends XBRLRoleAndArcroleTypes implements Serializable {
	/** The QName of element <code>arcroleType</code>. */
	public static final QName arcroleTypeQName = new QName("http://www.xbrl.org/2003/linkbase", "arcroleType", "link");

	/** The QName of element <code>arcroleType</code> using StructuredQName. */
	public static final StructuredQName sqnArcroleTypeQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "arcroleType");

	/** The QName of attribute <code>arcroleURI</code>. */
	public static final QName arcroleAttribute = new QName("", "arcroleURI");
	/** The QName of attribute <code>cyclesAllowed</code>. */
	public static final QName cyclesAllowedAttribute = new QName("", "cyclesAllowed");
	private static final long serialVersionUID = -3107805663975275305L;

	private HashSet<XBRLRelationship> arcroleUses = new HashSet<XBRLRelationship>();
	/**
	 * arcroleUses is a HashSet keyed on relationship hashes. A relationship is removed when its
	 * cached hash is reset and re-added once the new hash is ready; without this it would sit in
	 * the wrong bucket and could no longer be found or removed. Both listeners are transient and
	 * are not serialized.
	 */
	private transient PropertyChangeListener onCachedHashReset = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			arcroleUses.remove((XBRLRelationship) evt.getNewValue());
		}
	};
	private transient PropertyChangeListener onCachedHashReady = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			arcroleUses.add((XBRLRelationship) evt.getNewValue());
		}
	};
	//Arcrole URI values
	// XBRL Specification 2.1 standard arcrole values
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_FACT_FOOTNOTE = new XBRLArcroleType();
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_CONCEPT_LABEL = new XBRLArcroleType();
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_CONCEPT_REFERENCE = new XBRLArcroleType();
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_PARENT_CHILD = new XBRLArcroleType();
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_SUMMATION_ITEM = new XBRLArcroleType();
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_GENERAL_SPECIAL = new XBRLArcroleType();
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_ESSENCE_ALIAS = new XBRLArcroleType();
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_SIMILAR_TUPLES = new XBRLArcroleType();
	/** Standard arcrole */
	public static final XBRLArcroleType STANDARD_REQUIRES_ELEMENT = new XBRLArcroleType();

	static {
		// Of the standard arcroles, parent-child, general-special and essence-alias allow only
		// undirected cycles; the rest allow any.
		STANDARD_FACT_FOOTNOTE.setCyclesAllowed(XBRLArcroleType.ANY);
		STANDARD_FACT_FOOTNOTE.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/fact-footnote");

		STANDARD_CONCEPT_LABEL.setCyclesAllowed(XBRLArcroleType.ANY);
		STANDARD_CONCEPT_LABEL.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/concept-label");

		STANDARD_CONCEPT_REFERENCE.setCyclesAllowed(XBRLArcroleType.ANY);
		STANDARD_CONCEPT_REFERENCE.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/concept-reference");

		STANDARD_PARENT_CHILD.setCyclesAllowed(XBRLArcroleType.UNDIRECTED);
		STANDARD_PARENT_CHILD.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/parent-child");

		STANDARD_SUMMATION_ITEM.setCyclesAllowed(XBRLArcroleType.ANY);
		STANDARD_SUMMATION_ITEM.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/summation-item");

		STANDARD_GENERAL_SPECIAL.setCyclesAllowed(XBRLArcroleType.UNDIRECTED);
		STANDARD_GENERAL_SPECIAL.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/general-special");

		STANDARD_ESSENCE_ALIAS.setCyclesAllowed(XBRLArcroleType.UNDIRECTED);
		STANDARD_ESSENCE_ALIAS.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/essence-alias");

		STANDARD_SIMILAR_TUPLES.setCyclesAllowed(XBRLArcroleType.ANY);
		STANDARD_SIMILAR_TUPLES.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/similar-tuples");

		STANDARD_REQUIRES_ELEMENT.setCyclesAllowed(XBRLArcroleType.ANY);
		STANDARD_REQUIRES_ELEMENT.setRoleAndArcroleURI("http://www.xbrl.org/2003/arcrole/requires-element");

		// each standard arcrole of XBRL 2.1 is used on the arc of its standard link
		XBRLUsedOn.make(STANDARD_FACT_FOOTNOTE, FootnoteLinkbase.standard_arc);
		XBRLUsedOn.make(STANDARD_CONCEPT_LABEL, LabelLinkbase.standard_arc);
		XBRLUsedOn.make(STANDARD_CONCEPT_REFERENCE, ReferenceLinkbase.standard_arc);
		XBRLUsedOn.make(STANDARD_PARENT_CHILD, PresentationLinkbase.standard_arc);
		XBRLUsedOn.make(STANDARD_SUMMATION_ITEM, CalculationLinkbase.standard_arc);
		XBRLUsedOn.make(STANDARD_GENERAL_SPECIAL, DefinitionLinkbase.standard_arc);
		XBRLUsedOn.make(STANDARD_ESSENCE_ALIAS, DefinitionLinkbase.standard_arc);
		XBRLUsedOn.make(STANDARD_SIMILAR_TUPLES, DefinitionLinkbase.standard_arc);
		XBRLUsedOn.make(STANDARD_REQUIRES_ELEMENT, DefinitionLinkbase.standard_arc);
	}

	private XBRLArcroleType() {
		super(DTSContainer.getStaticContainer(), XBRLArcroleType.arcroleTypeQName, true, false);
	}

	/**
	 * Creates a new instance from a XMLFragment containing this arcroleType.
	 *
	 * @param fragment The arcroleType defintion
	 * @throws XBRLValidationException XBRLValidationException
	 */
	public XBRLArcroleType(XMLFragment fragment) throws XBRLValidationException {
		super(fragment, false, false);
		replace(fragment);
	}

	/**
	 * Creates a new instance of a <code>XBRLArcroleType</code>.
	 *
	 * @param container The DTSContainer this node belongs to.
	 * @param arcUri The arcrole URI.
	 * @param cyclesAllowed The allowed cycles for the arcrole. Valid values are:
	 * <ul>
	 * <li><code>XBRLArcroleType.ANY</code> - Any combination of cycles allowed;</li>
	 * <li><code>XBRLArcroleType.UNDIRECTED</code> - An undirected cycle allowed;
	 * </li>
	 * <li><code>XBRLArcroleType.NONE</code> - No cycles allowed.</li>
	 * </ul>
	 */
	public XBRLArcroleType(DTSContainer container, String arcUri, int cyclesAllowed) {
		super(container, XBRLArcroleType.arcroleTypeQName, false, false);
		setRoleAndArcroleURI(arcUri);
		setCyclesAllowed(cyclesAllowed);
	}

	/**
	 * Clones to a new instance of a <code>XBRLArcroleType</code>.
	 *
	 * @param arcroleType The arcroleType to clone.
	 */
	protected XBRLArcroleType(XBRLArcroleType arcroleType) {
		// Clones into the source's container, as the public cloning constructor does.
		this(arcroleType.getContainer(), arcroleType);
	}

	/**
	 * Clones to a new instance of a <code>XBRLArcroleType</code>.
	 *
	 * @param container The DTSContainer this node belongs to.
	 * @param arcroleType The arcroleType to clone.
	 */
	public XBRLArcroleType(DTSContainer container, XBRLArcroleType arcroleType) {
		super(container, arcroleType);
		copyProps(arcroleType);
	}

	private XBRLArcroleType(DTSContainer container) {
		super(container);
	}

	public static XBRLArcroleType make(DTSContainer container) {
		XBRLArcroleType container_node = new XBRLArcroleType(container);
		container_node.setNodeName(XBRLArcroleType.arcroleTypeQName);
		container_node.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(container_node.getConfiguration(), XBRLArcroleType.arcroleTypeQName));
		return container_node;
	}

	public XBRLArcroleType(DTSContainer container, boolean isVirtual) {
		super(container, XBRLArcroleType.arcroleTypeQName, false, isVirtual);
	}

	@Override
	public XBRLArcroleType clone() {
		return new XBRLArcroleType(this);
	}

	@Override
	public XBRLArcroleType clone(DTSContainer container) {
		return new XBRLArcroleType(container, this);
	}

	private void copyProps(XBRLArcroleType arcroleType) {
		if (arcroleType.arcroleUses == null) {
			this.arcroleUses = null;
		} else {
			// HashSet.clone is shallow: the copy holds the same relationship objects. This
			// instance registers its own listeners on each of them so its set also follows their
			// hash changes.
			this.arcroleUses = (HashSet<XBRLRelationship>) arcroleType.arcroleUses.clone();
			// Copy propertyListener to keep updates
			for (XBRLRelationship rel : arcroleType.arcroleUses) {
				registerListeners(rel);
			}
		}
		// A virtual source reports ANY here, so the copy stores "any" whatever the source's
		// attribute says.
		this.setCyclesAllowed(arcroleType.getCyclesAllowed());
	}

	/**
	 * Records a relationship using this arcrole. A non-static type accepts only relationships
	 * whose element has a usedOn declaration, and otherwise throws XBRLRuntimeException. Static
	 * types accept any element.
	 */
	public boolean addUse(XBRLRelationship relationship) {
		QName usedElement = relationship.getType();
		// If this arcrole is not a static definition, check that
		// the relationship used element is one included in the used on
		if (!isStatic() && !isUsedOn(usedElement)) {
			StringBuilder msg = new StringBuilder();
			msg.append("Arcrole uri ");
			msg.append(getRoleAndArcroleURI());
			msg.append(" is used on element ");
			msg.append(usedElement.toString());
			msg.append(" but there is no a usedOn declaration for that element QName.");
			if (!isStatic()) {
				msg.append(" Valid elements are: ");
				for (Iterator<XBRLUsedOn> i = getUsedOn(); i.hasNext();) {
					XBRLUsedOn useOnType = i.next();
					msg.append(useOnType.getQName().toString());
					msg.append(" ");
				}
			}
			XBRLValidationException ex = new XBRLValidationExceptionInvalidUseOfArcrole(msg.toString());
			throw new XBRLRuntimeException(ex.getMessage(), ex);
		}
		// Listeners are registered only for a newly added relationship, so adding a duplicate
		// never registers twice.
		boolean ret = this.arcroleUses.add(relationship);
		if (ret) {
			registerListeners(relationship);
		}
		return ret;
	}

	public boolean delUse(XBRLRelationship relationship) {
		// Listeners are removed only if the relationship was actually held.
		boolean ret = this.arcroleUses.remove(relationship);
		if (ret) {
			unregisterListeners(relationship);
		}
		return ret;
	}

	/**
	 * Get all the uses of this arcrole type
	 *
	 * @return an iterator over the relationships that use this arcrole type
	 */
	public Iterator<XBRLRelationship> getUses() {
		return arcroleUses.iterator();
	}

	/**
	 * Gets the attribute <code>cyclesAllowed</code> of the arcroleType. Virtual
	 * definitions always return {@link XBRLArcroleType#ANY}.
	 *
	 * @return Valid values are: {@link XBRLArcroleType#ANY} any cycles allowed;
	 * {@link XBRLArcroleType#UNDIRECTED} only undirected cycles are allowed;
	 * {@link XBRLArcroleType#NONE} no cycles are allowed.
	 * @throws XBRLRuntimeException if the attribute value is not a valid one
	 */
	public int getCyclesAllowed() {
		// Virtual types never read the attribute. Otherwise a missing or unrecognised value throws
		// instead of returning a default.
		if (isVirtual()) {
			return XBRLArcroleType.ANY;
		}
		String value = getAttributeValue(XBRLArcroleType.cyclesAllowedAttribute);
		Integer ret = XBRLArcroleType.getCyclesAllowed(value);
		if (ret == null) {
			XBRLValidationException ex = new XBRLValidationExceptionEncapsulateSchemaException(0, value);
			throw new XBRLRuntimeException(ex.getMessage(), ex);
		}
		return ret;
	}

	/**
	 * Sets the cycles allowed for this arcrole type.
	 *
	 * @param cyclesAllowed The allowed cycles for the arcrole. Valid values are:
	 * <ul>
	 * <li>"any" or <code>XBRLArcroleType.ANY</code> - Any combination of cycles
	 * allowed;</li>
	 * <li>"undirected" or <code>XBRLArcroleType.UNDIRECTED</code> - An undirected
	 * cycle allowed;</li>
	 * <li>"none" or <code>XBRLArcroleType.NONE</code> - No cycles allowed.</li>
	 * </ul>
	 * @throws XBRLRuntimeException XBRLRuntimeException
	 */
	public void setCyclesAllowed(String cyclesAllowed) {
		if (XBRLArcroleType.getCyclesAllowed(cyclesAllowed) == null) {
			XBRLValidationException ex = new XBRLValidationExceptionEncapsulateSchemaException(0, cyclesAllowed);
			throw new XBRLRuntimeException(ex.getMessage(), ex);
		}
		// Matching is case-insensitive, but the string is stored as given, so "ANY" is kept in
		// that spelling.
		addAttribute(XBRLArcroleType.cyclesAllowedAttribute, cyclesAllowed);
	}

	/**
	 * Sets the cycles allowed for this arcrole type.
	 *
	 * @param cyclesAllowed The allowed cycles for the arcrole. Valid values are:
	 * <ul>
	 * <li><code>XBRLArcroleType.ANY</code> - Any combination of cycles allowed;</li>
	 * <li><code>XBRLArcroleType.UNDIRECTED</code> - An undirected cycle allowed;
	 * </li>
	 * <li><code>XBRLArcroleType.NONE</code> - No cycles allowed.</li>
	 * </ul>
	 * @throws XBRLRuntimeException XBRLRuntimeException
	 */
	public void setCyclesAllowed(int cyclesAllowed) {
		// Only ANY, UNDIRECTED and NONE map to a string. Any other int throws.
		String val = XBRLArcroleType.getCyclesAllowed(cyclesAllowed);
		if (val == null) {
			XBRLValidationException ex = new XBRLValidationExceptionEncapsulateSchemaException(0, String.valueOf(cyclesAllowed));
			throw new XBRLRuntimeException(ex.getMessage(), ex);
		}
		addAttribute(XBRLArcroleType.cyclesAllowedAttribute, val);
	}

	/**
	 * Gets the string representation of a cyclesAllowed value.
	 *
	 * @param cyclesAllowed The integer representation.
	 * @return The string representation; valid values are: <code>any</code>;
	 * <code>undirected</code>; <code>none</code>.
	 */
	public static String getCyclesAllowed(int cyclesAllowed) {
		String val;
		switch (cyclesAllowed) {
			case XBRLArcroleType.ANY -> val = "any";
			case XBRLArcroleType.UNDIRECTED -> val = "undirected";
			case XBRLArcroleType.NONE -> val = "none";
			default -> val = null;
		}
		return val;
	}
	public static final int ANY = 0;
	public static final int UNDIRECTED = 1;
	/**
	 * NONE is 3, not 2; the value 2 is rejected.
	 */
	public static final int NONE = 3;

	/**
	 * Returns null for null or unrecognised text. Callers treat null as invalid.
	 */
	public static Integer getCyclesAllowed(String cyclesAllowed) {
		Integer val;
		if ("none".equalsIgnoreCase(cyclesAllowed)) {
			val = XBRLArcroleType.NONE;
		} else if ("any".equalsIgnoreCase(cyclesAllowed)) {
			val = XBRLArcroleType.ANY;
		} else if ("undirected".equalsIgnoreCase(cyclesAllowed)) {
			val = XBRLArcroleType.UNDIRECTED;
		} else {
			val = null;
		}
		return val;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		String uri = getRoleAndArcroleURI();
		if (uri != null) {
			sb.append(uri);
		} else {
			sb.append("No URI assigned to arcrole type");
		}

		if (isStatic()) {
			sb.append(" (Static definition)");
		} else if (isVirtual()) {
			sb.append(" (Virtual definition)");
		} else {
			String superStr = super.toString();
			if (superStr != null && !"null".equals(superStr)) {
				sb.append("\n");
				sb.append(superStr);
			}
		}
		sb.append(" Cycles allowed: ");
		// Reads the attribute through getCyclesAllowed(), so an invalid attribute makes toString
		// throw.
		sb.append(XBRLArcroleType.getCyclesAllowed(this.getCyclesAllowed()));
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof XBRLArcroleType)) {
			return false;
		}
		XBRLArcroleType objtype = (XBRLArcroleType) obj;
		// A virtual type equals only itself, through the identity check above.
		if (this.isVirtual() || objtype.isVirtual()) {
			return false;
		}
		boolean eq;
		String o1 = this.getRoleAndArcroleURI();
		String o2 = objtype.getRoleAndArcroleURI();
		// Two null URIs count as equal. Uses are left out of the comparison on purpose, so a
		// type's identity does not change as relationships are added.
		eq = (o1 == null && o2 == null || o1 != null && o1.equals(o2));

		// check that all the UseOnElements are the same
		eq = eq && this.sameUsedOn(objtype);
		// The relationships using this arcrole are not compared
		eq = eq && this.getCyclesAllowed() == objtype.getCyclesAllowed();
		return eq;
	}

	/**
	 * Combines the superclass hash with the cycles allowed value.
	 */
	@Override
	public int hashCode() {
		// Once cachedHash is set, it is returned without recomputing from the URI or
		// cyclesAllowed.
		if (cachedHash != null) {
			return cachedHash;
		}
		int hash = 79 * super.hashCode() + this.getCyclesAllowed();
		cachedHash = hash;
		return hash;
	}

	/** @return An arcroleRef equivalent to this arcrole type. */
	public XBRLArcroleRef getArcroleRef(DTSContainer container) {
		return new XBRLArcroleRef(container, this);
	}

	@Override
	public void clear() throws Throwable {
		// Listeners are detached before the set is emptied, because afterwards the relationships
		// can no longer be reached.
		if (arcroleUses.size() > 0) {
			for (XBRLRelationship rel : arcroleUses) {
				unregisterListeners(rel);
			}
		}
		this.arcroleUses.clear();
		super.clear();
	}

	@Override
	public XBRLArcroleType generateNode() throws XBRLSerializationException {
		super.generateNode();
		String uri = getRoleAndArcroleURI();
		// A type with a null or empty URI cannot be serialized.
		if (uri != null && !"".equals(uri)) {
			return this;
		}
		throw new XBRLSerializationException("Arcrole URI cannot be empty.");
	}

	/**
	 * @see
	 * com.elbeno.xbrl.om.taxonomy.XBRLRoleAndArcroleTypes#getRoleAndArcroleTypesUri()
	 */
	@Override
	protected String getRoleAndArcroleTypesUri() {
		return getAttributeValue(XBRLArcroleType.arcroleAttribute);
	}

	@Override
	protected void registerType() {
		DTSContainer container = getContainer();
		if (container == null) {
			return;
		}
		container.addArcroleType(this);
	}

	@Override
	protected XBRLArcroleType getRegisteredType() {
		try {
			DTSContainer container = getContainer();
			if (container == null) {
				return null;
			}
			return container.getArcroleType(this.code);
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	@Override
	protected void unregisterType() {
		DTSContainer container = getContainer();
		if (container == null) {
			return;
		}
		container.delArcroleType(this);
	}

	@Override
	public String getFriendlyName() {
		XBRLTaxonomy doc = getParentDocument();
		String docStr = Messages.getString("XBRLArcroleType.1");
		if (doc != null) {
			docStr = doc.getFriendlyName();
		}
		return String.format(Messages.getString("XBRLArcroleType.0"), docStr, getRoleAndArcroleURI());
	}

	@Override
	public String getFriendlyName(int options) {
		// Bit 0x100 selects the definition-based name, falling back to the URI when there is no
		// definition.
		if ((options & 0x100) == 256) {
			String def = getDefinition();
			if (def == null) {
				def = getRoleAndArcroleURI();
			}
			return String.format(Messages.getString("XBRLArcroleType.2"), def);
		}
		return super.getFriendlyName(options);
	}

	/**
	 * Checks that arcrole types used on generic arcs declare an absolute
	 * arcrole URI.
	 */
	@Override
	protected XBRLValidationReport validateRoleOrArcrole(XBRLCoreProcessor owner) {
		XBRLValidationReport ret = new XBRLValidationReport(getContainer());
		// If usedOn contains arc value
		for (Iterator<XBRLUsedOn> i = getUsedOn(); i.hasNext();) {
			XBRLUsedOn uo = i.next();
			if (uo.getQName().equals(GenericLinkbase.standard_arc)) {
				try {
					URI arcUri = new URI(getRoleAndArcroleURI());
					if (!arcUri.isAbsolute()) {
						// The arcrole URI must be an absolute URI
						ret.addException(new XBRLValidationExceptionGenericLinkbaseInvalidArcroleURI(getRoleAndArcroleURI()));
					}
				} catch (URISyntaxException ex) {
					ret.addException(new XBRLValidationExceptionGenericLinkbaseInvalidArcroleURI(getRoleAndArcroleURI()));
				}
			}
		}
		return ret;
	}

	/**
	 * @see
	 * com.elbeno.xbrl.om.taxonomy.XBRLRoleAndArcroleTypes#validateEFM(com.elbeno.xbrl.adins.efm.EFMProcessor)
	 */
	@Override
	protected XBRLValidationReport validateEFM(EFMProcessor owner) {
		XBRLValidationReport ret = new XBRLValidationReport(getContainer());

		String def = this.getDefinition();
		// A definition made only of whitespace counts as empty.
		if (def == null || def.trim().isEmpty()) {
			ret.addException(new EFMInvalidEmptyDefinitionOfArcroleType(this));
		}
		// The limit is on UTF-8 bytes, not characters. A URI of 130 two-byte characters is 260
		// bytes and is reported.
		byte[] utf8 = this.getRoleAndArcroleURI().getBytes(Charset.forName("UTF-8"));
		if (utf8.length > 255) {
			ret.addException(new EFMInvalidURILength(this.getParentDocument(), this.getRoleAndArcroleURI()));
		}
		return ret;
	}

	@Override
	protected QName getRoleArcArcroleAttributeName() {
		return arcroleAttribute;
	}

	private void registerListeners(XBRLRelationship arcUse) {
		// Listen for changes in hash
		arcUse.addPropertyChangeListener("cachedHash-reset", onCachedHashReset);
		arcUse.addPropertyChangeListener("cachedHash-ready", onCachedHashReady);
	}

	private void unregisterListeners(XBRLRelationship arcUse) {
		arcUse.removePropertyChangeListener("cachedHash-reset", onCachedHashReset);
		arcUse.removePropertyChangeListener("cachedHash-ready", onCachedHashReady);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		onCachedHashReset = evt -> arcroleUses.remove((XBRLRelationship) evt.getNewValue());
		onCachedHashReady = evt -> arcroleUses.add((XBRLRelationship) evt.getNewValue());
		if (arcroleUses != null) {
			for (XBRLRelationship rel : arcroleUses) {
				registerListeners(rel);
			}
		}
	}
}
