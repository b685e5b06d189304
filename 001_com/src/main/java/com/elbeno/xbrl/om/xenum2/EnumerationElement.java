/*
 * Builds a tree of domain members in the constructor, starting from a domain concept and following
 * domain-member relationships in a definition link role. It then answers membership checks, label
 * lookups and whole-collection validation against that tree. readDomain resolves the dimensions
 * processor and the role type, and processRelationships walks relationships recursively, adding
 * nodes only for usable members. validateContainsAll rejects duplicate values first, then values
 * outside the domain.
 */
package com.elbeno.xbrl.om.xenum2;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xenum2.errors.ENenum2Error;
import com.elbeno.xbrl.om.xenum2.errors.ENenum2ieInvalidEnumerationSetValue;
import com.elbeno.xbrl.om.xenum2.errors.ENenum2ieInvalidEnumerationValue;
import com.elbeno.xbrl.om.xenum2.errors.ENenum2ieRepeatedEnumerationSetValue;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/*An EnumerationElement wraps a concept and its domain concept (an abstract concept) and validates enumeration values against the domain members.*/
public class EnumerationElement implements HasDomainNodes {
	// the concept.
	private XMLElementDefinition concept;
	// the domain. is an abstract concept
	private XMLElementDefinition domain;
	// the enumeration type of the concept.
	private Enum2Type type;
	// the link role of the enumerations.
	private String enumLinkrole;
	// if the head of domain is usable or not.
	private boolean headUsable;
	// the domain root nodes.
	private List<DomainNode> domainNodes = new LinkedList<DomainNode>();

	// constructor.
	public EnumerationElement(XMLElementDefinition concept, Enum2Type type,
			XMLElementDefinition domain, String enumLinkrole, boolean headUsable) {
		this.concept = concept;
		this.domain = domain;
		this.enumLinkrole = enumLinkrole;
		this.headUsable = headUsable;
		this.type = type;
		// The tree is filled during construction, so every field that readDomain reads must be
		// assigned before this call.
		readDomain();
	}

	private void readDomain() {
		DTSContainer dtsContiner = this.domain.getContainer();
		XDTProcessor xbrlDimensions = (XDTProcessor) dtsContiner
				.getProcessor("XBRLDimensions");
		// Without the XBRLDimensions processor the tree stays empty: contains returns false, and
		// validateContainsAll rejects any non-empty collection when the type is SINGLE or SET.
		if (xbrlDimensions == null) {
			return;
		}
		XBRLRoleType linkRoleType = null;
		// Only the first role type registered for the link role is used; if there is none, the
		// role stays null and the walk adds at most the head node.
		List<XBRLRoleType> lats = dtsContiner.getRoleType(this.enumLinkrole);
		if (lats != null && !lats.isEmpty()) {
			linkRoleType = lats.get(0);
		}
		// The domain head becomes a member only when headUsable is true.
		this.processRelationships(null, this.isHeadUsable(), domain,
				linkRoleType, xbrlDimensions);
	}

	private void processRelationships(DomainNode parent, boolean usable,
			XMLElementDefinition element, XBRLRoleType role,
			XDTProcessor xbrlDimensions) {
		// An unusable member gets no node, but its descendants are still walked and attach to the
		// nearest usable ancestor, or become roots. Example: an unusable head with children A and
		// B yields two root nodes, A and B.
		if (usable) {
			DomainNode newNode = new DomainNode(element);
			if (parent != null) {
				parent.addChild(newNode);
			} else {
				this.domainNodes.add(newNode);
			}
			parent = newNode;
		}
		DTSContainer dtsContiner = element.getContainer();
		// Relationships are read only when the role has a definition base; otherwise this element
		// ends its branch.
		if (role != null) {
			if (dtsContiner.isBaseDefined(DefinitionLinkbase.lbType, role)) {

				DTSBase dtsBase = dtsContiner.getBase(
						DefinitionLinkbase.lbType, role);
				// Arcs are sorted by OrderComparator, so children are added to the tree in that
				// order.
				for (XBRLRelationship rel : element
						.getFromRelationships(
								xbrlDimensions.getArcroleTypeDomainMember(),
								dtsBase, XBRLRelationship.OrderComparator)) {
					// Each arc may switch to its target role, which then governs the whole subtree
					// below it.
					processRelationships(parent,
							XDTProcessor.getUsable(rel),
							(XMLElementDefinition) rel.getTo(),
							getTargetRoleOrRole(rel, role), xbrlDimensions);
				}
			}
		}
	}

	/**
	 * Uses the arc's target role when it has one; otherwise it keeps the current role.
	 */
	private static XBRLRoleType getTargetRoleOrRole(XBRLRelationship rel,
			XBRLRoleType role) {
		XBRLRoleType newRole = XDTProcessor.getTargetRole(rel);
		if (newRole != null) {
			return newRole;
		}
		return role;
	}

	public XMLElementDefinition getConcept() {
		return concept;
	}

	public XMLElementDefinition getDomain() {
		return domain;
	}

	public Enum2Type getType() {
		return type;
	}

	@Override
	public Iterator<DomainNode> getChildren() {
		if (this.domainNodes == null) {
			return EmptyIterator.newInstance();
		}
		return this.domainNodes.iterator();
	}

	public String getEnumLinkrole() {
		return this.enumLinkrole;
	}

	public boolean isHeadUsable() {
		return this.headUsable;
	}

	/**
	 * Unlike DomainNode.contains, this also compares the root concepts, so a usable domain head
	 * matches too.
	 */
	public boolean contains(QName value) {
		for (DomainNode child : this.domainNodes) {
			if (child.getConcept().getQName().equals(value)) {
				return true;
			}
			if (child.contains(value)) {
				return true;
			}
		}
		return false;
	}

	public void validateContainsAll(Collection<QName> values)
			throws ENenum2Error {
		// A set smaller than the input means at least one QName repeats. Example: [a, b, a] gives
		// a set of size 2 against an input size of 3.
		Set<QName> set = new HashSet<QName>(values);
		if (values.size() != set.size()) {
			Collection<QName> repeated = new LinkedList<QName>();
				// find repeated.
				set.clear();
				for (QName qname : values) {
					if (set.contains(qname)) {
						repeated.add(qname);
					}
					set.add(qname);
				}
				throw new ENenum2ieRepeatedEnumerationSetValue(repeated,
						getDomain().getQName());
		}
		
		// After every domain member is removed, whatever remains lies outside the domain; for type
		// NONE nothing is thrown.
		set.removeAll(domainSet());
		if (!set.isEmpty()) {
			// Only the leftover values are passed on, not the whole input.
			if (this.type == Enum2Type.SINGLE) {
				throw new ENenum2ieInvalidEnumerationValue(set, getDomain()
						.getQName());
			} else if (this.type == Enum2Type.SET) {
				throw new ENenum2ieInvalidEnumerationSetValue(set, getDomain()
						.getQName());
			}
		}
			
		}
	

	/**
	 * Flattens the whole tree, roots included, into one set for the difference taken in
	 * validateContainsAll.
	 */
	private Set<QName> domainSet() {
		Set<QName> set = new HashSet<QName>();
		for (DomainNode node : GeneralIterable.asIterator(getChildren())) {
			collectDomainSet(node, set);
		}
		return set;
	}

	private void collectDomainSet(DomainNode node, Set<QName> set) {
		set.add(node.getConcept().getQName());
		for (DomainNode child : GeneralIterable.asIterator(node.getChildren())) {
			collectDomainSet(child, set);
		}
	}

	/**
	 * Returns the first member, in depth-first pre-order, whose label equals the text, or null if
	 * none matches; label must not be null.
	 */
	public QName getDomainValueFromLabel(String label) {
		return exploreChildrenForLabel(getChildren(), label);
	}

	private QName exploreChildrenForLabel(Iterator<DomainNode> iterator,
			String label) {
		for (DomainNode child : GeneralIterable.asIterator(iterator)) {
			if (label.equals(LabelsProviderInstance.getLabelsProvider()
					.getLabel(child.getConcept()))) {
				return child.getConcept().getQName();
			}
			// search in child
			QName qname = exploreChildrenForLabel(child.getChildren(), label);
			if (qname != null) {
				return qname;
			}
		}
		return null;
	}

	/**
	 * Clears each root's subtree and drops the references; after this call, getChildren returns an
	 * empty iterator.
	 */
	public void clear() throws Throwable {
		concept = null;
		domain = null;
		if (this.domainNodes != null) {
			for (DomainNode node : domainNodes) {
				node.clear();
			}
			this.domainNodes.clear();
			this.domainNodes = null;
		}
		enumLinkrole = null;
	}
}
