/*
 * Models a dimension built from a primary item. The constructor creates one root member for the
 * item and, when the role has a definition linkbase, hangs a child under it for each live
 * domain-member relationship leaving the item. Each child builds its own subtree inside PMember,
 * and getMembers flattens that tree depth-first. Members cannot be added or removed afterwards.
 * Equality, hashing and ordering all rest on the item's QName.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class PDimension implements Dimension<MemberInfo> {
	private XDTPrimaryItem			pItem;
	private boolean					bAllowDuplicates;
	
	private Collection<Member<?>>	vDomain = null;
	private	Member<?>				_default = null; 
	
	public PDimension(XDTPrimaryItem pItem, XBRLRoleType role) throws LicenseVerificationException, XBRLValidationException {
		super();
		
		// Duplicates are allowed by default, so getMembers lists a member once for every place it
		// occurs in the tree.
		this.setAllowDuplicates(true);
		this.pItem	= pItem;
		XBRLItem item	= pItem.getItem();
		
		PMember dm	= new PMember(item, this);
		if (vDomain == null)
			vDomain = new LinkedList<>();
		
		vDomain.add(dm);

		DTSContainer container	= item.getContainer();
		XDTProcessor	p		= XDTProcessor.create(container);
		DTSBase			b		= null;
		if (container.isBaseDefined(DefinitionLinkbase.lbType, role))
			b	= container.getBase(DefinitionLinkbase.lbType, role);
		
		// Without a definition linkbase for the role, the dimension keeps only the root member,
		// with no children.
		if (b == null)
			return;

		XBRLItem		i			= item;
		Iterator<XBRLRelationship>			r	            = i.getFromRelationships(p.getArcroleTypeDomainMember(), b);
		// The TreeSet sorts relationships with the order comparator; two relationships it ranks as
		// equal keep only the first one added.
		Set<XBRLRelationship>				xr	            = new TreeSet<XBRLRelationship>(XBRLRelationship.OrderComparator);
		while (r.hasNext()) {
			XBRLRelationship relationship	= r.next();
			if (relationship.isDead())
				continue;
			
			xr.add(relationship);
		}
		
		Collection<Member<?>>	coll	= new LinkedList<Member<?>>();
		Iterator<XBRLRelationship> it3 = xr.iterator();
		while (it3.hasNext()) {
			XBRLRelationship	t	= it3.next();
			
			// This constructor takes the relationship's target as the child's element and builds
			// that child's own subtree from the target role.
			coll.add(new PMember(i, t, this));
		}

		// Children go under the root member, so vDomain itself still holds the single root.
		dm.addDomain(coll);
	}
	
	public XBRLItem getParentItem() {
		return pItem.getItem();
	}

	@Override
	public boolean addMember(Member<?> member) {
		return false;
	}

	@Override
	public boolean delMember(Member<?> member) {
		return false;
	}

	@Override
	public boolean bHasFixedName() {
		return false;
	}

	@Override
	public String getDimensionName() {
		XBRLItem		item	= this.getParentItem();
		return LabelsProviderInstance.getLabelsProvider().getLabel(item);
	}

	@Override
	public int getSuggestedInitialPosition(QName qname) {
		// The same position is suggested for every QName.
		return 3;
	}

	@Override
	public void setAllowDuplicates(boolean duplicates) {
		this.bAllowDuplicates = duplicates;
	}

	@Override
	public Collection<Member<?>> getMembers() {
		Collection<Member<?>>	coll	= new LinkedList<Member<?>>();
		Set<Member<?>>			set		= new HashSet<Member<?>>();
		if (vDomain != null)
			for (Member<?> domain : vDomain)
				collectMembers(domain, coll, set);
		return coll;
	}

	/**
	 * Walks the tree pre-order: for root R with children A and B, where A has child C, the result
	 * is R, A, C, B. When duplicates are disallowed, a repeated member is left out of the list,
	 * but its children are still visited.
	 */
	private void collectMembers(Member<?> dm, Collection<Member<?>> coll, Set<Member<?>> set) {
		if (this.bAllowDuplicates) {
			coll.add(dm);
			set.add(dm);
		}
		else {
			if (!set.contains(dm)) {
				coll.add(dm);
				set.add(dm);
			}
		}
		
		if (dm.getDomain() != null)
			for (Member<?> domain : dm.getDomain())
				collectMembers(domain, coll, set);
	}

	@Override
	public boolean isTree() {
		return true;
	}

	@Override
	public boolean isXDTDimension() {
		return false;
	}

	@Override
	public XDTDimension getDimension() {
		return null;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		return vDomain;
	}
	
	@Override
	public boolean isPrimary() {
		return true;
	}
	
	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> member, Set<QName> badDims, Object modelValuesCacheIdentifier) {
		// A fact matches when its element name equals the member item's QName; badDims and the
		// cache identifier are not used, and the member must be a PMember for the cast.
		return fact.getFact().getNodeName().equals(((PMember)member).getMember().getItem().getQName());
	}

	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> member, Object modelValuesCacheIdentifier) {
		return factMatches(fact, member, null, modelValuesCacheIdentifier);
	}
	
	 @Override
	public Member<?> getDefault() {
		// _default is private and only set at its declaration, so this returns null for every
		// PDimension.
		return _default;
	}

	@Override
	public QName getName() {
		return getName(pItem);
	}

	public static QName getName(XDTPrimaryItem pItem) {
		return pItem.getItem().getQName();
	}

	@Override
	public Member<?> findMember(Member<?> member) {
		// Rebuilds the whole member list on each call and returns the argument itself, not the
		// stored instance.
		return getMembers().contains(member) ? member : null;
	}

	@Override
	public DimensionType getType() {
		return DimensionType.EXPLICIT;
	}

	@Override
	public int compareTo(Dimension<?> dim) {
		// Orders dimensions by plain String comparison of the names produced by
		// XMLTools.jClarkNoPrefix.
		String arg0 = XMLTools.jClarkNoPrefix(getName());
		String arg1 = XMLTools.jClarkNoPrefix(dim.getName());
		return arg0.compareTo(arg1);
	}

	@Override
	public Member<?> getMemberFromString(String s) {
		Collection<Member<?>> coll	= this.getMembers();
		Iterator<Member<?>>	iter = coll.iterator();
		
		while (iter.hasNext()) {
			Member<?> curr = iter.next();
			// Matches on the display label; if labels repeat, the first match in depth-first order
			// wins.
			if (curr.toString().equals(s)) {
				return curr;
			}
		}
		
		return null;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}
		if(o == null) {
			return false;
		}
		// Any Dimension with the same QName counts as equal, whatever its class, which keeps
		// equals consistent with the QName-based hashCode.
		if(o instanceof Dimension) {
			Dimension<?> oDim = (Dimension<?>)o;
			QName oQn = oDim.getName();
			return getName().equals(oQn);
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
