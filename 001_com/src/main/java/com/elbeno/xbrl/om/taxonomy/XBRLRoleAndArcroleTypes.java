/*
 * Models an XBRL role or arcrole type definition: static and virtual flags, a registration code,
 * an optional definition text and a list of usedOn children. Validation goes through a
 * per-instance NoCacheValidation that sends each processor to one of two abstract subclass
 * validators. isUsedOn decides whether the type may appear on an element QName, using a built-in
 * table for static types in the linkbase namespace and declared usedOn entries otherwise.
 * Subclasses supply the URI attribute, its name and the register, unregister and lookup hooks that
 * setRoleAndArcroleURI, copyProps and setRawParentXBRL call.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.dts.LangsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyURINotAbsolute;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionDuplicateUseOn;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.TextTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * This class is the base for XBRLRoleType and XBRLArcroleType
 */
public abstract class XBRLRoleAndArcroleTypes extends XMLFragment implements XBRLValidation, Comparable<XBRLRoleAndArcroleTypes> {
	private static final long serialVersionUID = -7502482917923339387L;

	/**
	 * Static types skip definition lookup, compare equal by URI alone and, for linkbase-namespace
	 * QNames, answer isUsedOn from the hard-coded table.
	 */
	private boolean isStatic = false;
	
	/**
	 * Virtual types are not attached to a parent element in a document.
	 */
	private boolean isVirtual = true;
	
	/**
	 * Starts at -1; copyProps copies it only between instances of the same container.
	 */
	protected Integer code = -1;
	
	/**
	 * Dispatch order matters: a processor that is an XBRLCoreProcessor goes to
	 * validateRoleOrArcrole even if it is also an EFMProcessor, and any other processor yields a
	 * null report.
	 */
	private XBRLValidation validation = new NoCacheValidation() {
		@Override
		protected XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor p) {
			if(p instanceof XBRLCoreProcessor)
				return validateRoleOrArcrole((XBRLCoreProcessor)p);
			if(p instanceof EFMProcessor)
				return validateEFM((EFMProcessor)p);
			return null;
		}
		
	};
	
	protected abstract XBRLValidationReport validateRoleOrArcrole(XBRLCoreProcessor processor);
	
	protected void validateUriIsAbsolute(XBRLValidationReport report) {
		if(!report.getContainer().isBUG368Mode() && !report.getContainer().isVersion20122501() && !report.getContainer().isVersion20132002())
			return;
		String uri = getRoleAndArcroleURI();
		if(uri != null) {
			try {
				URI uu = new URI(uri);
				if(!uu.isAbsolute()) {
					report.addInconsistency(new XBRLInconsistencyURINotAbsolute(uri));
				}
			} catch (URISyntaxException e) {
				report.addInconsistency(new XBRLInconsistencyURINotAbsolute(uri));
			}
		}
		
	}
	protected abstract XBRLValidationReport validateEFM(EFMProcessor processor);
	

	/**
	 * Takes both flags from the caller; the isVirtual default of true applies only where a
	 * constructor leaves it unset.
	 */
	protected XBRLRoleAndArcroleTypes(XMLFragment e, boolean isStatic, boolean isVirtual) {
		super(e);
		this.isStatic = isStatic;
		this.isVirtual = isVirtual;
	}
	
	/**
	 * A type built for a container alone is attached, so it is not virtual, and isStatic stays
	 * false.
	 */
	protected XBRLRoleAndArcroleTypes(DTSContainer container) {
		super(container);
		this.isVirtual = false;
	}
	
	protected XBRLRoleAndArcroleTypes(DTSContainer container, QName qname, boolean isStatic, boolean isVirtual) {
		super(container, qname);
		this.isStatic = isStatic;
		this.isVirtual = isVirtual;
	}
	
	public XBRLRoleAndArcroleTypes(XBRLRoleAndArcroleTypes other) {
		super(other);
		copyProps(other);
	}
	
	public XBRLRoleAndArcroleTypes(DTSContainer container, XBRLRoleAndArcroleTypes other) {
		super(container, other);
		copyProps(other);
	}
	
	/**
	 * Within one container the existing code is reused; across containers registerType is called
	 * instead of copying the code.
	 */
	private void copyProps(XBRLRoleAndArcroleTypes other) {
		this.isStatic = other.isStatic;
		this.isVirtual = other.isVirtual;
		if(getContainer() == other.getContainer())
			this.code = other.code;
		else
			registerType();
	}
	
	/**
	 * Returns this so callers keep the role/arcrole type after serialization.
	 */
	@Override
	public XBRLRoleAndArcroleTypes generateNode() throws XBRLSerializationException {
		super.generateNode();
		return this;
	}
	
	/**
	 * Static and virtual types have no backing link:definition element, so null is returned
	 * without an XPath query.
	 */
	public String getDefinition() {
		if(isStatic || isVirtual)
			return null;
		return getXPath().evaluateString("_rs__link:definition/text()");
	}
	
	/**
	 * The null-safe compare avoids creating an empty definition child when the value is unchanged.
	 */
	public void setDefinition(String definition) {
		if(!TextTools.equalsNullSafe(getDefinition(), definition))
			getOrCreateDefinitionNode().setValue(definition);
	}
	
	/**
	 * Creates and inserts the definition node only on first write, so reading never changes the
	 * tree.
	 */
	private XBRLDefinition getOrCreateDefinitionNode() {
		XBRLDefinition node = getDefinitionNode();
		if(node == null) {
			node = XBRLDefinition.make(getContainer());
			link(node);
		}
		return node;
	}

	private void link(XBRLDefinition node) {
		if(!childExists(node))
			addChildNodeAt(this, node, getNewDefinitionPosition());
	}

	/**
	 * The ordering list holds only XBRLDefinition, so findPosition places the new child by that
	 * single class.
	 */
	private int getNewDefinitionPosition() {
		List<Class<? extends XMLFragment>> orderedNodes = new LinkedList<Class<? extends XMLFragment>>();
		orderedNodes.add(XBRLDefinition.class);
		return findPosition(orderedNodes);
	}

	private XBRLDefinition getDefinitionNode() {
		List<Class<? extends XMLFragment>> orderedNodes = new LinkedList<Class<? extends XMLFragment>>();
		orderedNodes.add(XBRLDefinition.class);
		return (XBRLDefinition)findFirstNodeOfClass(orderedNodes);
	}
	
	@Override
	public XBRLTaxonomy getParentDocument() {
		return (XBRLTaxonomy)super.getParentDocument();
	}

	/**
	 * The old id is captured first so that, if the taxonomy rejects the change, the id is set back
	 * before the exception is rethrown.
	 */
	@Override
	public void setId(String _id) throws XBRLInconsistentDTSException {
		String id = getId();
		try {
			super.setId(_id);
			XBRLTaxonomy ref = getParentDocument();
			if(ref != null)
				ref.changeElementId(this, id, _id);
		} catch (XBRLInconsistentDTSException e) {
			//set back id
			setId(id);
			throw e;
		}
	}

	/**
	 * A null parent makes the type virtual; a non-null one makes it attached. registerType runs on
	 * every call, including detaching.
	 */
	@Override
	public boolean setRawParentXBRL(XMLFragment e) {
		boolean result = super.setRawParentXBRL(e);
		setVirtual(e == null);
		registerType();
		return result;
	}
	
	protected abstract void registerType();
	
	public Integer getCode() { return code; }
	public void setCode(Integer code) { this.code = code; }
	
	/**
	 * A LinkedHashSet keeps document order, which sameUsedOn relies on. Virtual types return an
	 * empty iterator, and a repeated usedOn element throws a runtime exception wrapping the
	 * duplicate-usedOn error.
	 */
	public Iterator<XBRLUsedOn> getUsedOn() {
		HashSet<XBRLUsedOn> usedOn = new LinkedHashSet<XBRLUsedOn>();
		if(!isVirtual) {
			XdmSequenceIterator nodesit = this.getXPath().evaluateList("_rs__link:usedOn").iterator();
			while(nodesit.hasNext()) {
				XdmNode n = (XdmNode)nodesit.next();
				XBRLUsedOn uo = (XBRLUsedOn) n.getUnderlyingValue();
				if(!usedOn.add(uo)) {
					XBRLValidationException e = new XBRLValidationExceptionDuplicateUseOn(this, uo);
					throw new XBRLRuntimeException(e.getMessage(), e);
				}
			}
		}
		return usedOn.iterator();
	}
	
	/**
	 * The linear scan rejects an equal entry; getUsedOn itself throws first if the tree already
	 * holds a duplicate.
	 */
	public void addUsedOn(XBRLUsedOn usedOn) {
		boolean alreadyExists = false;
		Iterator<XBRLUsedOn> it = getUsedOn();
		while(it.hasNext() && !alreadyExists) {
			if(it.next().equals(usedOn)) alreadyExists = true;
		}
		if(alreadyExists) {
			XBRLValidationException e = new XBRLValidationExceptionDuplicateUseOn(this, usedOn);
			throw new XBRLRuntimeException(e.getMessage(), e);
		} else {
			addChild(usedOn);
		}
			
	}
	
	public void removeUsedOn(XBRLUsedOn usedOn) {
		removeChild(usedOn);
	}
	
	/**
	 * Virtual types accept any QName.
	 */
	public boolean isUsedOn(QName qname) {
		if(isVirtual())
			return true;
		
		// Static types in the linkbase namespace are checked against a fixed table of standard
		// roles and arcroles instead of usedOn children; static types with other namespaces fall
		// to the else branch.
		if(isStatic() && "http://www.xbrl.org/2003/linkbase".equals(qname.getNamespaceURI())) {
			if(this instanceof XBRLRoleType) {
				// The standard link role defers to the container's list of standard extended link
				// elements.
				if("http://www.xbrl.org/2003/role/link".equals(getRoleAndArcroleURI()))
					return DTSContainer.isStandardExtendedLink(qname);
				// The five standard linkbaseRef roles are accepted on the linkbase element itself.
				if(
					new QName("http://www.xbrl.org/2003/linkbase", "linkbase").equals(qname) &&
									(
										"http://www.xbrl.org/2003/role/labelLinkbaseRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/calculationLinkbaseRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/definitionLinkbaseRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/referenceLinkbaseRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/presentationLinkbaseRef".equals(getRoleAndArcroleURI())
									)
								)
					return true;
				
				
				// Standard reference roles are allowed only on the reference resource element.
				if(
					ReferenceLinkbase.lbResource.equals(qname)&&
									(
										"http://www.xbrl.org/2003/role/reference".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/definitionRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/disclosureRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/mandatoryDisclosureRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/recommendedDisclosureRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/unspecifiedDisclosureRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/presentationRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/measurementRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/commentaryRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/exampleRef".equals(getRoleAndArcroleURI())
									)
								)
					return true;
				// Standard label roles are allowed only on the label resource element.
				if(
					LabelLinkbase.lbResource.equals(qname) &&
									(
										"http://www.xbrl.org/2003/role/label".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/terseLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/verboseLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/positiveLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/positiveTerseLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/positiveVerboseLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/negativeLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/negativeTerseLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/negativeVerboseLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/zeroLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/zeroTerseLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/zeroVerboseLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/totalLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/periodStartLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/periodEndLabel".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/documentation".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/definitionGuidance".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/disclosureGuidance".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/presentationGuidance".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/measurementGuidance".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/commentaryGuidance".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/exampleGuidance".equals(getRoleAndArcroleURI())
									)
								)
					return true;
				// The footnote resource accepts both the footnote role and the plain label role.
				if(
					FootnoteLinkbase.lbResource.equals(qname) &&
									(
										"http://www.xbrl.org/2003/role/footnote".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/label".equals(getRoleAndArcroleURI())
									)
								)
					return true;
				// The footnote extended link accepts only the footnote role.
				if(
					FootnoteLinkbase.lbType.equals(qname)&&
									(
										"http://www.xbrl.org/2003/role/footnote".equals(getRoleAndArcroleURI())
									)
								)
					return true;
				// The standard linkbaseRef element accepts the same five linkbaseRef roles as the
				// linkbase element.
				if(
					XBRLLinkbaseRef.standardLinkbaseRefQName.equals(qname)&&
									(
										"http://www.xbrl.org/2003/role/presentationLinkbaseRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/calculationLinkbaseRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/labelLinkbaseRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/definitionLinkbaseRef".equals(getRoleAndArcroleURI()) ||
										"http://www.xbrl.org/2003/role/referenceLinkbaseRef".equals(getRoleAndArcroleURI())
									)
								)
					return true;
				// The standard locator accepts only the footnote role.
				if(
					XBRLLocator.standardLocQName.equals(qname) &&
									(
										"http://www.xbrl.org/2003/role/footnote".equals(getRoleAndArcroleURI())
									)
								)
					return true;
				// Any other static role/QName pair is refused.
				return false;
			} else if(this instanceof XBRLArcroleType) {
				// Each standard arcrole is paired with one standard arc; for example
				// summation-item matches only the calculation arc. Unmatched static arcroles fall
				// through to the final false.
				if(
					(
						"http://www.xbrl.org/2003/arcrole/concept-label".equals(getRoleAndArcroleURI())
						&& LabelLinkbase.standard_arc.equals(qname)
					) ||
					(
						"http://www.xbrl.org/2003/arcrole/parent-child".equals(getRoleAndArcroleURI())
						&& PresentationLinkbase.standard_arc.equals(qname)
					) ||
					(
						"http://www.xbrl.org/2003/arcrole/fact-footnote".equals(getRoleAndArcroleURI())
						&& FootnoteLinkbase.standard_arc.equals(qname)
					) ||
					(
						"http://www.xbrl.org/2003/arcrole/requires-element".equals(getRoleAndArcroleURI())
						&& DefinitionLinkbase.standard_arc.equals(qname)
					) ||
					(
						"http://www.xbrl.org/2003/arcrole/essence-alias".equals(getRoleAndArcroleURI())
						&& DefinitionLinkbase.standard_arc.equals(qname)
					) ||
					(
						"http://www.xbrl.org/2003/arcrole/general-special".equals(getRoleAndArcroleURI())
						&& DefinitionLinkbase.standard_arc.equals(qname)
					) ||
					(
						"http://www.xbrl.org/2003/arcrole/similar-tuples".equals(getRoleAndArcroleURI())
						&& DefinitionLinkbase.standard_arc.equals(qname)
					) ||
					(
						"http://www.xbrl.org/2003/arcrole/summation-item".equals(getRoleAndArcroleURI())
						&& CalculationLinkbase.standard_arc.equals(qname)
					) ||
					(
						"http://www.xbrl.org/2003/arcrole/concept-reference".equals(getRoleAndArcroleURI())
						&& ReferenceLinkbase.standard_arc.equals(qname)
					)
					)
					return true;
			}
		} else {
			// Entries are needed only for standard arcs, standard links and standard resources,
			// plus generic ones when the container property requiring roleRef/arcroleRef parses as
			// true.
			boolean usedOnRequired = false;
			// Arcrole types require usedOn on any listed arc, static or not.
			if(this instanceof XBRLArcroleType) {
				if(
					LabelLinkbase.standard_arc.equals(qname) ||
					CalculationLinkbase.standard_arc.equals(qname) ||
					DefinitionLinkbase.standard_arc.equals(qname) ||
					ReferenceLinkbase.standard_arc.equals(qname) ||
					PresentationLinkbase.standard_arc.equals(qname) ||
					FootnoteLinkbase.standard_arc.equals(qname) ||
					(
						GenericLinkbase.standard_arc.equals(qname) && 
						Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/generic-linkbase/require-roleRef-arcroleRef"))
					)
				) usedOnRequired = true;
			}
			// Role types require it only when not static, so a static role reaching this branch is
			// always accepted.
			if(this instanceof XBRLRoleType) {
				if(
					LabelLinkbase.lbType.equals(qname) ||
					CalculationLinkbase.lbType.equals(qname) ||
					DefinitionLinkbase.lbType.equals(qname) ||
					ReferenceLinkbase.lbType.equals(qname) ||
					PresentationLinkbase.lbType.equals(qname) ||
					FootnoteLinkbase.lbType.equals(qname) ||
					LabelLinkbase.lbResource.equals(qname) ||
					FootnoteLinkbase.lbResource.equals(qname) ||
					ReferenceLinkbase.lbResource.equals(qname)||
					(
						GenericLinkbase.lbType.equals(qname) && 
						Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/generic-linkbase/require-roleRef-arcroleRef"))
					)
				) usedOnRequired = !isStatic();
			}
			
			// Elements outside the required set accept the type without usedOn entries.
			if(!usedOnRequired)
				return true;
			
			// Each declared usedOn entry is compared with the QName; one equal entry allows the
			// use.
			Iterator<XBRLUsedOn> it = getUsedOn();
			while(it.hasNext()) {
				XBRLUsedOn uo = it.next();
				if(uo.equals(qname)) return true;
			}
		}
		
		// Reached when usedOn was required but none matched, or when a static arcrole matched no
		// pair in the table.
		return false;
	}
	
	public boolean isStatic() {
		return isStatic;
	}
	public boolean isVirtual() {
		return isVirtual;
	}
	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}
	public void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}
	/**
	 * Public accessor over the subclass-specific attribute read.
	 */
	public String getRoleAndArcroleURI() {
		return getRoleAndArcroleTypesUri();
	}
	
	protected abstract String getRoleAndArcroleTypesUri();
	protected abstract QName getRoleArcArcroleAttributeName();
	/**
	 * The registered instance is looked up before anything changes. If it exists and the URI
	 * really changes, it is unregistered, the attribute is written, then the type is registered
	 * again. A type with no registration and a non-null new URI is registered for the first time;
	 * setting null on an unregistered type only writes the attribute.
	 */
	public void setRoleAndArcroleURI(String uri) {
		XBRLRoleAndArcroleTypes sameRoleAndArcroleElement = null;
		String oldUri = getRoleAndArcroleURI();
		if(
				(sameRoleAndArcroleElement = getRegisteredType()) != null
				&& getRoleAndArcroleURI() != null &&
				! getRoleAndArcroleURI().equals(uri)
		)
			unregisterType();
		this.addAttribute(getRoleArcArcroleAttributeName(), uri);
		if(
				(sameRoleAndArcroleElement != null && oldUri != null && !oldUri.equals(uri)) ||
				(sameRoleAndArcroleElement == null && uri != null)
		)
			this.registerType();
	}
	
	protected abstract XBRLRoleAndArcroleTypes getRegisteredType();
	
	protected abstract void unregisterType();
	
	/**
	 * Two static types are equal when their URIs are equal; two non-static ones use the fragment
	 * equality; a static and a non-static type are never equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o instanceof XBRLRoleAndArcroleTypes) {
			XBRLRoleAndArcroleTypes cmp = (XBRLRoleAndArcroleTypes)o;
			if(isStatic() == cmp.isStatic()) {
				if(isStatic)
					return getRoleAndArcroleURI().equals(cmp.getRoleAndArcroleURI());
				else
					return super.equals(cmp);
			}
		}
		return false;
	}
	
	/**
	 * Combines URI (0 when null), the static and virtual flags and the getUsedOn result with
	 * multiplier 71, then caches it in cachedHash and sets bChangeHashEnabled.
	 */
	@Override
	public int hashCode() {
		if(cachedHash != null)
			return cachedHash;
		int hash = 1;
		String uri = getRoleAndArcroleURI();
		
		hash = 71 * hash + (uri == null ? 0 : uri.hashCode());
		hash = 71 * hash + new Boolean(isStatic).hashCode();
		hash = 71 * hash + new Boolean(isVirtual).hashCode();
		hash = 71 * hash + getUsedOn().hashCode();
		cachedHash = hash;
		bChangeHashEnabled = true;
		
		return cachedHash;
	}
	
	
	/**
	 * Two static types, or any virtual one, count as matching. Otherwise entries are compared
	 * pairwise in document order and both lists must end together, so [A, B] against [B, A] or [A]
	 * against [A, B] gives false.
	 */
	public boolean sameUsedOn(XBRLRoleAndArcroleTypes cmp) {
		if(isStatic() && cmp.isStatic())
			return true;
		if(isVirtual() || cmp.isVirtual())
			return true;
		else {
			boolean same = true;
			Iterator<XBRLUsedOn> it1 = getUsedOn();
			Iterator<XBRLUsedOn> it2 = cmp.getUsedOn();
			while(it1.hasNext() && it2.hasNext()) {
				XBRLUsedOn uo1 = it1.next();
				XBRLUsedOn uo2 = it2.next();
				if(!uo1.equals(uo2))
					same = false;
			}
			if(it1.hasNext() || it2.hasNext()) {
				same = false;
			}
			return same;
		}
	}
	
	/**
	 * getOrGenerateId ensures the fragment has an id before it is used. With document URI
	 * file:/t/x.xsd and id r1 the result is file:/t/x.xsd#r1; with no document URI it is the bare
	 * "#r1".
	 */
	public URI getHRefURI() {
		URI baseURI = getParentDocument().getDocumentURI();
		this.getOrGenerateId();
		if(baseURI != null) {
			return baseURI.resolve("#"+getId());
		} else {
			return URI.create("#" + getId());
		}
	}
	
	/**
	 * Kept only for compatibility; the body does nothing.
	 */
	@Deprecated
	public void addRef(XBRLDocument ref) {
	}
	
	/**
	 * Role and arcrole types expose no child elements through this iterator.
	 */
	@Override
	public Iterator<XMLFragment> getElements() {
		return EmptyIterator.newInstance();
	}
	
	@Override
	public String getFriendlyName(int options, LabelsProvider labelsProvider) {
		if((options & 0x80)==0x80) {
			DTSContainer dts = getContainer();
			if(dts == null) return "";
			
			/*check if element-label exists*/
			List<XBRLArcroleType> definitionlabels = dts.getArcroleType("http://xbrl.org/arcrole/2008/element-label");
			XBRLArcroleType definitionLabel = null;
			if(definitionlabels != null && !definitionlabels.isEmpty()) {
				definitionLabel = definitionlabels.get(0);
			}
			
			if(definitionLabel != null) {
				List<XBRLRoleType> labelRoles = null;
				XBRLRoleType labelRole = null;
				labelRoles = dts.getRoleType("http://www.xbrl.org/2008/role/label");
				if(labelRoles != null && !labelRoles.isEmpty()) labelRole = labelRoles.get(0);

				String text = null;
				
				Iterator<String> langs = LangsProviderInstance.getLangsProviderInstance().getLangs();
				
				while(langs.hasNext()) {
					String lang = langs.next();
					if(lang == null) continue;
					String nlabel = null;
					Iterator<XBRLRelationship> relationships = this.getFromRelationships(definitionLabel);
					while(relationships.hasNext()) {
						XBRLRelationship rel = relationships.next();
						XMLFragment target = rel.getTo();
						if(lang.equals(target.getLang())) {
							String from = target.getStringValue();
							if(from != null && !from.isEmpty()) {
								if(target instanceof XBRLResource && labelRole != null && labelRole.equals(((XBRLResource)target).getRoleType())) {
									return from;
								} else if(from != null && !from.isEmpty()) {
									nlabel = from.trim();
									if(text == null) text = nlabel;
								}
							}
						}
					}
					if(nlabel != null) {
						return nlabel;
					}
				}
				if(text != null) {
					return text;
				}
			}
		}
		String definition = getDefinition();
		if(definition == null || definition.trim().isEmpty()) {
			definition = getRoleAndArcroleURI();
			if(definition.startsWith("http://www.xbrl.org/2003/role/")) {
				definition = definition.substring("http://www.xbrl.org/2003/role/".length());
			}
			if(definition.startsWith("http://www.xbrl.org/2003/arcrole/")) {
				definition = definition.substring("http://www.xbrl.org/2003/arcrole/".length());
			}
			if("link".equals(definition))
				definition = Messages.getString("XBRLRoleAndArcroleTypes.standardLink");
		}
		return definition.trim();
	}
	/**
	 * The validation methods below all forward to the shared delegate, which performs validation
	 * and keeps its own report state.
	 */
	@Override
	public XBRLValidationReport getValidationReport() {
		return validation.getValidationReport();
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
	public XBRLValidationReport validate(XBRLPlugInProcessor p) {
		return validation.validate(p);
	}
	@Override
	public boolean isOnValidation() {
		return validation.isOnValidation();
	}
	
	/**
	 * Orders types by URI text alone, ignoring the static and virtual flags that equals checks.
	 */
	@Override
	public int compareTo(XBRLRoleAndArcroleTypes o) {
		return getRoleAndArcroleURI().compareTo(o.getRoleAndArcroleURI()); 
	}
	
	/**
	 * The delegate is dropped before the parent clears its own state; the validation methods need
	 * it.
	 */
	@Override
	public void clear() throws Throwable {
		validation = null;
		super.clear();
	}
	
}
