/*
 * Represents one node of a dimension's member tree: an element definition wrapped in MemberInfo,
 * plus a list of child members. Each constructor builds the subtree from a different source. These
 * are domain-member relationships followed through their target role, XDT domain-member uses, or
 * an XBRLTreeNode hierarchy. A label role taken from a tree node drives the label text and the
 * total, net, negated, BOY and EOY flags. Visibility lives in MemberVisibilityService, not in the
 * object. Equality and hashing use only MemberInfo, so the same element under different parents
 * counts as equal.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDomainMemberUse;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PMember implements Member<MemberInfo> {
	private static final long serialVersionUID = 3455946461297208235L;
	/**
	 * member and dim are transient, so default Java serialization leaves them out.
	 */
	private transient MemberInfo			member;
	private Collection<Member<?>>	domain              = null;
 	private transient Dimension<?>	dim;
	private	XBRLRoleType			labelRole				= null;
	
	public PMember(XMLElementDefinition m, Dimension<?> d) {
		super();
		
		this.member	= new MemberInfo(m);
		this.dim	= d;

		// Each public constructor passes through here, so building a member whose QName equals an
		// XDimension's default QName registers it as that dimension's default.
		if ((d instanceof XDimension) && m.getQName().equals(((XDimension)d).getQNameDefault()))
			((XDimension)d).setDefault(this);
	}
	
	public PMember(XMLElementDefinition m, XBRLRelationship r, Dimension<?> d) {
		// The member's element is the relationship's target; its children are then read through
		// buildDomain.
		this(((XMLElementDefinition)r.getTo()), d);
		
		buildDomain(r);
	}

	/**
	 * Shares MemberInfo, dimension and label role with the source but leaves domain null, so clone
	 * can fill in deep copies of the children.
	 */
	private PMember(PMember clonee) {
		member	= clonee.member;
		dim		= clonee.dim;
		labelRole	= clonee.labelRole;
	}

	public PMember(XDTDomainMemberUse u, XDimension d) {
		this(u.getXDTDomainMember().getItem(), d);
		
		// Each nested use becomes a child built the same way, recursively; domain stays null when
		// there are no uses.
		for (Iterator<XDTDomainMemberUse> it = u.getUsesOfDomainMembers().iterator(); it.hasNext(); ) {
			XDTDomainMemberUse m = it.next();

			if (domain == null)
				domain = new LinkedList<Member<?>>();
			
			domain.add(new PMember(m, d));
		}
	}

	public PMember(XBRLTreeNode node, DDimension dd) {
		this(node, dd, false, null, null);
	}
	
	public PMember(XBRLTreeNode node, DDimension dim, boolean skipSubstitutes, XMLElementDefinition ignoreA, XMLElementDefinition ignoreB) {
		this((XMLElementDefinition)node.getNode(), dim);
		
		// The tree node's preferred label role drives toString and the total, net, negated, BOY
		// and EOY checks.
		labelRole	= node.getPreferredLabelRole();
		this.buildTree(node, skipSubstitutes, ignoreA, ignoreB);
	}
	
	@Override
	public PMember clone() {
		PMember	pm					= new PMember(this);
		pm.domain					= null;
		// Children are copied through their own clone calls, so the result is a deep copy of the
		// subtree while MemberInfo objects stay shared.
		if (this.domain != null) {
			if (pm.domain == null)
				pm.domain	= new LinkedList<Member<?>>();
			for (Member<?> m : this.domain)
				pm.domain.add(m.clone());
		}
			
		return pm;
	}

	private void buildTree(XBRLTreeNode node, boolean skipSubstitutes, XMLElementDefinition ignoreA, XMLElementDefinition ignoreB) {
		for (Iterator<XBRLTreeNode> it = Arrays.asList(node.getChildren()).iterator(); it.hasNext(); ) {
			XBRLTreeNode curr = it.next();

			// With skipSubstitutes, a child is dropped, along with its whole subtree, when ignoreA
			// or ignoreB reports the child's element as in its substitution group.
			if (skipSubstitutes && (curr.getNode() instanceof XMLElementDefinition)) {
				if (((ignoreA != null) && (ignoreA.isInSubstitutionGroup((XMLElementDefinition)curr.getNode())))
					|| ((ignoreB != null) && (ignoreB.isInSubstitutionGroup((XMLElementDefinition)curr.getNode()))))
					continue;
			}
			
			if (domain == null)
				domain = new LinkedList<Member<?>>();
				
			// The flags and ignore elements are passed down, so the same exclusions apply at every
			// depth; dim must be a DDimension here.
			PMember	pm = new PMember(curr, ((DDimension)dim), skipSubstitutes, ignoreA, ignoreB);

			domain.add(pm);
		}
	}
	
	public void buildDomain(XBRLRelationship r) {
		DTSContainer				c		= r.getContainer();
		XDTProcessor	p		= (XDTProcessor)c.getProcessor("XBRLDimensions");
		XBRLAttribute					t		= r.getAttribute(XDTProcessor.targetRole);
		DTSBase			b		= null;
		
		XBRLRoleType rt;
		// A targetRole attribute switches to that role, using the first role type the container
		// returns; if the role is unknown, the list is empty and the member stays a leaf. Without
		// the attribute, the relationship's own link role is used.
		if (t != null) {
			String sRole	= t.getStringValue();
			
			try {
				List<?>	lrt	= c.getRoleType(sRole);
				rt = (XBRLRoleType) lrt.get(0);
			}
			catch (IndexOutOfBoundsException iobe) {
				return;
			}
		}
		else {
			rt	= r.getParentXBRL().getRoleType();
		}

		if (c.isBaseDefined(DefinitionLinkbase.lbType, rt))
				b	= c.getBase(DefinitionLinkbase.lbType, rt);
		
		// With no definition linkbase for the chosen role, the member has no children.
		if (b == null)
			return;

		Iterator<XBRLRelationship>			it	= member.getItem().getFromRelationships(p.getArcroleTypeDomainMember(), b);
		// Relationships are sorted by the order comparator, and any that compare equal collapse to
		// one entry.
		Set<XBRLRelationship>				set	= new TreeSet<XBRLRelationship>(XBRLRelationship.OrderComparator);

		while (it.hasNext()) {
			XBRLRelationship o	= it.next();
				set.add(o);
		}
		
		Iterator<XBRLRelationship> it2 = set.iterator();
		while (it2.hasNext()) {
			XBRLRelationship	rel	= it2.next();
		
			if (domain == null)
				domain = new LinkedList<Member<?>>();
				
			// Each child uses the relationship's target and recursively reads its own children the
			// same way.
			PMember	pm = new PMember(member.getItem(), rel, dim);
			domain.add(pm);
		}
	}
	
	@Override
	public MemberInfo getMember() {
		return member;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		return this.domain;
	}

	@Override
	public boolean hasDomain() {
		// Returns false both for a null domain and for an empty one.
		return (this.domain != null) && (!this.domain.isEmpty());
	}

	@Override
	public String toString() {
		String label = null;
		// Uses the preferred label role when one is set, and falls back to the element's friendly
		// name when the provider returns no label.
		if (labelRole == null)
			label	= LabelsProviderInstance.getLabelsProvider().getLabel(this.member.getItem());
		else
			label	= LabelsProviderInstance.getLabelsProvider().getLabel(this.member.getItem(), labelRole);
		
		if (label == null)
			label = this.member.getItem().getFriendlyName();
		
		return label;
	}

	@Override
	public boolean isTotal() {
		if (this.labelRole == null)
			return false;
		
		return RoleChecker.isTotal(this.labelRole);
	}

	@Override
	public boolean isNet() {
		if (this.labelRole == null)
			return false;
		
		return RoleChecker.isNet(this.labelRole);
	}

	@Override
	public boolean isNegated() {
		if (this.labelRole == null)
			return false;
		
		return RoleChecker.isNegated(this.labelRole);
	}
	
	public boolean isBOY() {
		if (this.labelRole == null)
			return false;
		
		// Counts as BOY when FactUseItem.getUseFromRole gives 1 for the label role; isEOY below
		// checks for 2 in the same way.
		return (FactUseItem.getUseFromRole(labelRole) == 1);
	}
	
	public boolean isEOY() {
		if (this.labelRole == null)
			return false;
		
		return (FactUseItem.getUseFromRole(labelRole) == 2);
	}
	
	@Override
	public void addDomain(Collection<Member<?>> members) {
		// Appends without checking for duplicates; the domain list is created on first use.
		if (domain == null)
			domain = new LinkedList<Member<?>>();
			
		domain.addAll(members);
	}

	@Override
	public boolean isAbstract() {
		// For an XDimension, abstract means the dimension reports this QName as unusable; for
		// other dimensions, it means the element is dead or abstract.
		if (dim instanceof XDimension) {
			if (!(((XDimension)dim).isUsable(member.getItem().getQName())))
				return true;
		}
		else {
			if (getMember().getItem().isDead() || getMember().getItem().isAbstract())
				return true;
		}

		return false;
	}

	@Override
	public boolean isPrimary() {
		return dim.isPrimary();
	}

	@Override
	public boolean isVisible() {
		return MemberVisibilityService.getInstance().isVisible(this);
	}
	
	public void setVisible() {
		this.setVisible(true);
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (visible)
			MemberVisibilityService.getInstance().setVisible(this);
		else
			MemberVisibilityService.getInstance().setHidden(this);
	}
	
	public void setHidden() {
		this.setVisible(false);
	}

	@Override
	public Dimension<?> getDimension() {
		return dim;
	}

	@Override
	public Dimension<?> setDimension(Dimension<?> dim) {
		Dimension<?> oldDim = this.dim;
		this.dim = dim;
		return oldDim;
	}

	public boolean isDefault() {
		if (getDimension() instanceof XDimension) {
			// Uses equals, so any member with an equal MemberInfo counts as the default.
			return this.equals(((XDimension)getDimension()).getDefault());
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isUsable() {
		if (getDimension() instanceof XDimension) {
			return ((XDimension)getDimension()).isUsable(getMember().getItem().getQName());
		}
		// Members of dimensions that are not XDimension are always usable.
		return true;
	}

	public XMLFragment toFragment(DTSContainer container) {
		XMLFragment fragment = new XMLFragment(container);
		fragment.setNodeName(XDTProcessor.explicitMemberContainerQName);
		// The cast requires the member to belong to an XDimension. The fragment carries the
		// dimension item's QName as its attribute and this member's QName as its value.
		fragment.addAttribute(XDTProcessor.dimensionQName.getLocalPart(), ((XDimension)getDimension()).getDimensionItem().getQName());
		fragment.setValue(getMember().getItem().getQName());
		return fragment;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash comes from MemberInfo alone, consistent with equals.
		result = prime * result + ((member == null) ? 0 : member.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PMember))
			return false;
		PMember other = (PMember) obj;
		if (member == null) {
			if (other.member != null)
				return false;
		} else if (!member.equals(other.member))
			return false;
		return true;
	}

	@Override
	public int compareTo(Member<?> arg) {
		// Returns 0 when both items share a QName, 1 for any other MemberInfo, and -1 when the
		// other member does not hold a MemberInfo.
		Object oArg	= arg.getMember();
		if (oArg instanceof MemberInfo)
			return (member.getItem().getQName().equals(((MemberInfo)oArg).getItem().getQName()) ? 0 : 1);
		
		return -1;
	}

	public void collectDimensions(Set<ClsPackQNameContainer> set, DimensionalInstanceExplorerCommonParametersContext ctxt) {
		XMLElementDefinition i = member.getItem();
		// Only XBRLItem elements are looked up among facts: first the root-level items for this
		// element, then those inside every tuple, at any depth. PMember children are then
		// processed recursively.
		if (i instanceof XBRLItem) {
			collectDimensionsOnFactIter(set, ctxt.instance.getInstanceRootNode().getItemsSg((XBRLItem)i), ctxt);
			collectDimensionsOnTupleIter(set, ctxt.instance.getInstanceRootNode().getTuples(), (XBRLItem)i, ctxt);
		}
		if (hasDomain()) {
			Iterator<Member<?>> it3 = getDomain().iterator();
			while (it3.hasNext()) {
				Member<?> m = it3.next();
				if (m instanceof PMember)
					((PMember)m).collectDimensions(set, ctxt);
			}
		}
	}
	
	private void collectDimensionsOnTupleIter(Set<ClsPackQNameContainer> set, Iterator<XBRLFactTuple> it,
			XBRLItem i, DimensionalInstanceExplorerCommonParametersContext ctxt) {
		while (it.hasNext()) {
			XBRLFactTuple t = it.next();
			collectDimensionsOnFactIter(set, t.getItemsSg(i), ctxt);
			collectDimensionsOnTupleIter(set, t.getTuples(), i, ctxt);
		}
	}

	private void collectDimensionsOnFactIter(Set<ClsPackQNameContainer> set, Iterator<XBRLFactItem> it,
			DimensionalInstanceExplorerCommonParametersContext ctxt) {
		while (it.hasNext()) {
			XBRLFactItem f = it.next();
			ctxt.dimensionalInstanceExplorer.collectDimensionsForFact(f, set);
		}
	}

	public HandleDateStep.InstantMode getInstantMode() {
		HandleDateStep.InstantMode mode = HandleDateStep.InstantMode.valueOf(FactUseItem.getUseFromRole(this.labelRole));
		if (this.member != null) {
			XMLElementDefinition i = this.member.getItem();
			// Duration items always get InstantMode.ANY, whatever the label role gives.
			if (i instanceof XBRLItem && ((XBRLItem)i).getPeriodType() == XBRLItem.PeriodType.DURATION) {
				mode = HandleDateStep.InstantMode.ANY;
			}
		}
		return mode;
	}
	
	
}
