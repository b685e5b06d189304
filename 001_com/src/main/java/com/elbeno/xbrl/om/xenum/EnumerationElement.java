/*
 * Builds, for an enumeration concept, the tree of allowed domain values by following domain-member
 * relationships from the domain head within the given extended link role. The constructor does the
 * whole build at once through the dimensions processor. contains and getDomainValueFromLabel then
 * search the resulting forest of DomainNode objects by QName or by label. Usable members become
 * nodes; unusable members are skipped, but their descendants are still attached to the nearest
 * usable ancestor. clear releases the tree and all references.
 */
package com.elbeno.xbrl.om.xenum;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class EnumerationElement implements HasDomainNodes {
	private XMLElementDefinition concept;
	private XMLElementDefinition domain;
	private String enumLinkrole;
	private boolean headUsable;
	/**
	 * Top-level nodes: the head if it is usable, otherwise the first usable members found below
	 * it, possibly through unusable ones.
	 */
	private List<DomainNode> domainNodes = new LinkedList<DomainNode>();

	public EnumerationElement(XMLElementDefinition concept, XMLElementDefinition domain, String enumLinkrole, boolean headUsable) {
		this.concept = concept;
		this.domain = domain;
		this.enumLinkrole = enumLinkrole;
		this.headUsable = headUsable;
		// The tree is read eagerly here, so domain must be non-null when the constructor runs.
		readDomain();
	}

	private void readDomain() {
		DTSContainer dtsContainer = domain.getContainer();
		XDTProcessor proc = (XDTProcessor) dtsContainer.getProcessor("XBRLDimensions");
		// Without the dimensions processor nothing is read and the tree stays empty, so contains
		// returns false for every name.
		if (proc == null)
			return;

		XBRLRoleType roleType = null;
		List<XBRLRoleType> roletypes = dtsContainer.getRoleType(enumLinkrole);
		// Only the first role type registered for the link role is used. With none, roleType stays
		// null and only the head node, if usable, is added.
		if (roletypes != null && !roletypes.isEmpty()) {
			roleType = roletypes.get(0);
		}
		processRelationships(null, isHeadUsable(), domain, roleType, proc);
	}

	/**
	 * Recursive step: adds target as a node under parent, or at top level when parent is null, but
	 * only if it is usable. It then follows the target's domain-member arcs in arc order. It
	 * passes down either the new node or, for an unusable target, the same parent.
	 */
	private void processRelationships(DomainNode parent, boolean headUsable, XMLElementDefinition target, XBRLRoleType roleType, XDTProcessor proc) {
		DomainNode headNode = null;
		if (headUsable) {
			headNode = new DomainNode(target);
			if (parent != null)
				parent.addChild(headNode);
			else
				domainNodes.add(headNode);
		} else
			headNode = parent;

		DTSContainer dtsContainer = target.getContainer();
		if (roleType != null) {
			// Arcs are followed only when a definition base exists for the role; otherwise target
			// is treated as a leaf.
			if (dtsContainer.isBaseDefined(DefinitionLinkbase.lbType, roleType)) {
				DTSBase base = dtsContainer.getBase(DefinitionLinkbase.lbType, roleType);
				for (XBRLRelationship rel : target.getFromRelationships(proc.getArcroleTypeDomainMember(), base, XBRLRelationship.OrderComparator)) {
					// Each child's usable flag comes from its arc, and a targetRole on the arc
					// switches the role used for the next level. For example, with head A usable,
					// arc A→B unusable and arc B→C usable, the result is node A with child C.
					processRelationships(headNode, XDTProcessor.getUsable(rel), (XMLElementDefinition) rel.getTo(), getTargetRoleOrRole(rel, roleType), proc);
				}
			}
		}
	}

	/**
	 * Returns the arc's targetRole when it is set, else the role currently in use.
	 */
	private static XBRLRoleType getTargetRoleOrRole(XBRLRelationship rel, XBRLRoleType defaultValue) {
		XBRLRoleType targetRole = XDTProcessor.getTargetRole(rel);
		if (targetRole != null)
			return targetRole;
		return defaultValue;
	}

	public XMLElementDefinition getConcept() {
		return concept;
	}

	public XMLElementDefinition getDomain() {
		return domain;
	}

	@Override
	public Iterator<DomainNode> getChildren() {
		// domainNodes is null only after clear, and then an empty iterator is returned.
		return domainNodes == null ? EmptyIterator.newInstance() : domainNodes.iterator();
	}

	public String getEnumLinkrole() {
		return enumLinkrole;
	}

	public boolean isHeadUsable() {
		return headUsable;
	}

	/**
	 * Determines if the qualified name of the domain value passed in is a valid member of this domain.
	 * 
	 * @param qNameLocal
	 *            (valid domain value)
	 * @return true or false
	 */
	public boolean contains(QName qNameLocal) {
		// Top-level nodes are compared here because DomainNode.contains only checks the
		// descendants of the node it is called on.
		for (DomainNode dn : domainNodes) {
			if (dn.getConcept().getQName().equals(qNameLocal))
				return true;
			if (dn.contains(qNameLocal))
				return true;
		}
		return false;
	}

	/**
	 * Determine the QName of the enumeration domain value based on the String label passed in. If the label is not a match then null will be returned.
	 * 
	 * @param label
	 * @return qName
	 */
	public QName getDomainValueFromLabel(String label) {

		// Searches the whole forest, starting from the top-level nodes, using the shared labels
		// provider.
		return exploreChildrenForLabel(getChildren(), label);
	}

	/**
	 * This method finds matching labels and will return the QName for the first occurrence of matching labels
	 * 
	 * @param children
	 * @param label
	 * @return the matching QName, or null
	 */
	private QName exploreChildrenForLabel(Iterator<DomainNode> children, String label) {

		// Depth-first in insertion order: a node's own label is tested before its subtree, and its
		// subtree before its later siblings.
		for (DomainNode dn : GeneralIterable.asIterator(children)) {
			// equals is called on the argument, so a null label throws rather than matching. The
			// comparison is exact and case sensitive.
			if (label.equals(LabelsProviderInstance.getLabelsProvider().getLabel(dn.getConcept()))) {
				return dn.getConcept().getQName();
			}
			QName qNameLocal = exploreChildrenForLabel(dn.getChildren(), label);
			if (qNameLocal != null)
				return qNameLocal;
		}
		return null;
	}

	/**
	 * Clears the nodes recursively and drops all references; headUsable keeps its value.
	 */
	public void clear() throws Throwable {
		concept = null;
		domain = null;
		if (domainNodes != null) {
			for (DomainNode dn : domainNodes)
				dn.clear();
			domainNodes.clear();
			domainNodes = null;
		}
		enumLinkrole = null;
	}
}
