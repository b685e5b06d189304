/*
 * Models a non-XDT dimension whose members are PMember objects built from presentation trees.
 * There is either one member per root, or one member per occurrence of a given element found by
 * searching the trees. Nested member domains are flattened depth-first by getMembers, and fact
 * matching, member lookup by string and findMember all work over that flat list. Identity rests
 * only on the starting element's QName, which falls back to Dimension.defaultDimensionsXBRL when
 * no element was given.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Dimension whose members come from a presentation tree.
 */
public class DDimension implements Dimension<MemberInfo> {
	private boolean bAllowDuplicates;
	private Collection<Member<?>> vDomain = null;
	private static final EmptyCollection<Member<?>> EmptyDomain = new EmptyCollection<>();
	private XMLElementDefinition startingElement = null;

	public DDimension(Collection<XBRLTreeRoot> roots) {
		this.setAllowDuplicates(true);
		for(final XBRLTreeRoot root: roots) {
			this.addMember(new PMember(root, this));
		}
	}

	/**
	 * The hypercube and dimension concepts are looked up once from the element's container and
	 * passed to every PMember built during the search.
	 */
	public DDimension(Collection<XBRLTreeRoot> roots, XMLElementDefinition elem, boolean lastChildOnly) {
		startingElement = elem;
		this.setAllowDuplicates(true);
		final XMLElementDefinition conceptHypercube = elem.getContainer().getConcept(XDTProcessor.hypercubeItemQName);
		final XMLElementDefinition conceptDimension = elem.getContainer().getConcept(XDTProcessor.dimensionItemQName);
		for(final XBRLTreeRoot root: roots) {
			keepProcessing(root, elem, conceptHypercube, conceptDimension, lastChildOnly);
		}
	}

	/**
	 * Searches the tree for the starting element and adds each occurrence as a member.
	 */
	private void keepProcessing(XBRLTreeNode x, XMLElementDefinition elem, XMLElementDefinition conceptHypercube, XMLElementDefinition conceptDimension, boolean lastChildOnly) {
		// With lastChildOnly set, a subtree is skipped when the dimension concept reports the node
		// as in its substitution group. The search stops at a matching node, so occurrences nested
		// beneath a match are not added on their own.
		if(lastChildOnly && x.getNode() instanceof XMLElementDefinition) {
			if(conceptDimension!=null && conceptDimension.isInSubstitutionGroup((XMLElementDefinition)x.getNode())) return;
		}
		if(x.getNode().equals(elem)) this.addMember(new PMember(x, this, lastChildOnly, conceptHypercube, conceptDimension));
		else for(final XBRLTreeNode child: x.getChildren()) keepProcessing(child, elem, conceptHypercube, conceptDimension, lastChildOnly);
	}

	@Override
	public boolean addMember(Member<?> m) {
		// Sets the back-reference before storing the member; the list is created on the first add.
		m.setDimension(this);
		if(vDomain==null) vDomain = new LinkedList<>();
		return vDomain.add(m);
	}

	@Override
	public boolean delMember(Member<?> m) {
		if(vDomain==null) return false;
		return vDomain.remove(m);
	}

	@Override
	public boolean bHasFixedName() {
		return true;
	}

	/**
	 * strictList is not consulted, so this gives the same result as the three-argument form.
	 */
	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions vi, Member<?> reqMember, Set<QName> strictList, Object dummy) {
		return factMatches(vi, reqMember, dummy);
	}

	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions a, Member<?> mem, Object dummy) {
		// A fact matches when its element name equals the QName of the item in the member's tree
		// node; a member that is not a PMember never matches.
		if(!(mem instanceof PMember)) return false;
		return a.getFact().getNodeName().equals(((PMember)mem).getMember().getItem().getQName());
	}

	@Override
	public Member<?> findMember(Member<?> m) {
		// Searches the flattened members, so nested members are found too; on a match, the
		// argument itself is returned.
		return getMembers().contains(m)? m: null;
	}

	@Override
	public Member<?> getDefault() {
		return null;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		if(vDomain==null) return EmptyDomain;
		return vDomain;
	}

	@Override
	public String getDimensionName() {
		// An empty domain gives the localized default label; otherwise only the top-level members'
		// strings are joined with commas.
		if(this.getDomain().isEmpty()) return Messages.getString("DDimension.Default"); //$NON-NLS-1$
		final StringBuilder sb = new StringBuilder();
		for(final Member<?> mem: vDomain) {
			if(sb.length()>0) sb.append(", "); //$NON-NLS-1$
			sb.append(mem.toString());
		}
		return sb.toString();
	}

	@Override
	public Collection<Member<?>> getMembers() {
		final Collection<Member<?>> alm = new LinkedList<>();
		final Set<Member<?>> coll = new HashSet<>();
		// Flattens in pre-order, so each member is followed by its whole nested domain. Both
		// constructors allow duplicates, so repeats are kept. After setAllowDuplicates(false),
		// only the first occurrence of each equal member stays.
		if(vDomain!=null) for(final Member<?> mem: vDomain) collectMembers(mem, alm, coll, true);
		return alm;
	}

	private void collectMembers(Member<?> a, Collection<Member<?>> r, Set<Member<?>> coll, boolean bAllow) {
		if(bAllow) {
			if(bAllowDuplicates || coll.contains(a)==false) { r.add(a); coll.add(a); }
		}
		if(a.getDomain()==null) return;
		for(final Member<?> child: a.getDomain()) {
			collectMembers(child, r, coll, true);
		}
	}

	@Override
	public QName getName() {
		return getName(startingElement);
	}

	public static QName getName(Object smem) {
		// Also covers a null starting element, which is the case for the roots-only constructor.
		if(smem instanceof XMLElementDefinition==false) return Dimension.defaultDimensionsXBRL;
		return ((XMLElementDefinition)smem).getQName();
	}

	@Override
	public int getSuggestedInitialPosition(QName n) {
		// Returns the same value whatever the name.
		return 3;
	}

	@Override
	public boolean isPrimary() {
		return true;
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
	public void setAllowDuplicates(boolean b) {
		bAllowDuplicates = b;
	}

	@Override
	public DimensionType getType() {
		return DimensionType.DEFAULT;
	}

	public void processFactDimensions(Set<ClsPackQNameContainer> set, DimensionalInstanceExplorerCommonParametersContext parms) {
		for(Member<?> mem: getMembers()) {
			if(mem instanceof PMember) ((PMember)mem).collectDimensions(set, parms);
		}
	}

	@Override
	public int compareTo(Dimension<?> dim) {
		// Orders dimensions by their names as rendered by XMLTools.jClarkNoPrefix.
		return XMLTools.jClarkNoPrefix(getName()).compareTo(XMLTools.jClarkNoPrefix(dim.getName()));
	}

	/**
	 * Finds the member whose string form equals the given text.
	 */
	@Override
	public Member<?> getMemberFromString(String s) {
		for(final Member<?> mem: getMembers()) {
			// When several members share a string form, the first one in pre-order wins.
			if(mem.toString().equals(s)) return mem;
		}
		return null;
	}

	@Override
	public String toString() { return "DDimension (from presentation tree): "+(vDomain==null? "(null)": vDomain.toString()); }

	@Override
	public boolean isOpen() { return false; }

	@Override
	public boolean equals(Object o) {
		if(this==o) return true;
		if(o==null) return false;
		if(o instanceof Dimension) {
			// Any Dimension with the same name counts as equal, whatever its members or class. Two
			// DDimensions built from roots alone both use the default name, so they are equal.
			return getName().equals(((Dimension<?>)o).getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
