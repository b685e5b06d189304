package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTDimensionUse;
import com.elbeno.xbrl.om.xdt.XDTDimensionalPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTDomainMemberUse;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.namespace.QName;

public class XDimension implements Dimension<MemberInfo> {
	private boolean bAllowDuplicates;
	private XDTDimensionUse dUse;
	private Collection<Member<?>> vDomain=null;
	private int container;
	private Member<?> _default=null;
    private DimensionalInstanceExplorer dimensionalInstanceExplorer;

	/**
	 * Duplicates are allowed by default. The domain holds the members of the domain-member uses,
	 * plus the declared default member when it is not already reachable in the member tree. After
	 * construction the domain list is never null.
	 */
	public XDimension(DimensionalInstanceExplorer mom, int container, XDTDimensionUse xu, XBRLRoleType role) {
		setAllowDuplicates(true);
		this.dimensionalInstanceExplorer = mom;
		this.container = container;
		dUse = xu;
		XBRLItem dimension = xu.getDimension().getItem();
		DTSContainer cont = dimension.getContainer();
		
		for (XDTDomainMemberUse memberUse : xu.getUsesOfDomainMembers()) {
			addMember(new PMember(memberUse,this));
		}
		QName qn = xu.getDimension().getDefault();
		if (qn != null) {
			XBRLItem defaultMember = (XBRLItem) cont.getConcept(qn);
			PMember pmi= new PMember(defaultMember,this);
			if (vDomain == null || !getMembers().contains(pmi)) {//Filtramos repetidos;
				addMember(pmi);
			}
		}
		if (vDomain ==null ) vDomain = new LinkedList<Member<?>>();
	}

    public boolean isUsable(QName name){
        return dUse.isUsable(name);
    }

	/**
	 * Sets whether getMembers may return the same member more than once
	 */
	public void setAllowDuplicates(boolean value){
		bAllowDuplicates=value;
	}

	@Override
	public boolean bHasFixedName() {
		return false;
	}
	
	public int getContainer() {return container;}

	/**
	 * The label of the dimension item
	 */
    public String getDimensionName() {
        XBRLItem itm =  getDimensionItem();
        return LabelsProviderInstance.getLabelsProvider().getLabel(itm);
    }

    public XBRLItem getDimensionItem(){
        return dUse.getDimension().getItem();
    }
    /**
     * Returns 1 or 2. The result is 2 only when the named primary item requires this dimension in
     * this container and the dimension is not typed; a null or unknown name gives 1. The infoset
     * consumer is asked first, then the processor.
     */
    public int getSuggestedInitialPosition(QName name){
        int r= 1;
        if (name != null) {
        	XDTDimensionalPrimaryItem primItem = getInstanceExplorer().getXDTInfosetConsumer().getPrimaryItem(name);
        	if (primItem == null) {
        		XDTPrimaryItem primItem2 = getInstanceExplorer().getXDTProc().getPrimaryItem(name);
        		if (primItem2 != null) {
        			primItem = new XDTDimensionalPrimaryItem(primItem2);
        		}
        	}
        	if (primItem != null) {
	            // required non-typed dimensions go to the other position
	            if (primItem.isRequiredDimension(getName(), container) && getDimension().getDimensionType() != 2) r= 2;
        	}
        }
        return r;
    }

    public DimensionalInstanceExplorer getInstanceExplorer(){
        return dimensionalInstanceExplorer;
    }

	/**
	 * Adds a MemberInfo to the domain
	 *
	 * @param m MemberInfo to be added to the domain
	 * @return boolean if there are succefully added
	 */
	public boolean addMember(Member<?> m) {
		// The member is bound to this dimension before it is added; duplicates are not checked
		// here.
		m.setDimension(this);
		if (vDomain ==null ) vDomain = new LinkedList<Member<?>>();
		return vDomain.add(m);
	}
    
    public boolean delMember(Member<?> m) {
		if (vDomain ==null ) return false;
		return vDomain.remove(m);
	}


	/**
	 * The members of the dimension
	 *
	 * @return Collection<MemberInfo>
	 */
	public Collection<Member<?>> getMembers() {
		// Returns a flattened copy of the whole member tree, depth first, with each member before
		// its own domain.
		LinkedList<Member<?>> v = new LinkedList<Member<?>>();
		HashSet<Member<?>> h = new HashSet<Member<?>>();
		if (vDomain !=null ) {
			for (Member<?> mi : vDomain) {
				collectMembers(mi, v, h);
			}
		}
		return v;
	}

	private void collectMembers(Member<?> m, Collection<Member<?>> v, HashSet<Member<?>> h) {
		// The seen-set is consulted only when duplicates are disallowed. The subtree is still
		// walked when the member itself is skipped.
		if (bAllowDuplicates || !h.contains(m) ) {
			v.add(m);
			h.add(m);
		}
		if (m.getDomain()!=null){
			Collection<Member<?>> closeVec = m.getDomain();
			for (Member<?> mi : closeVec) {
				collectMembers(mi, v, h);
			}
		}
	}

	@Override
	public boolean isTree() {
		return true;
	}
	public boolean isXDTDimension() {
		return true;
	}
	@Override
	public Collection<Member<?>> getDomain() {
		if (vDomain ==null) return EmptyDomain;
		return vDomain;
	}
	private static final EmptyCollection<Member<?>> EmptyDomain = new EmptyCollection<Member<?>>();
	public boolean isPrimary() {
		return false;
	}


	/**
	 * Does this MemberInfo matches this fact?
	 * 
	 * @param fact Fact to test
	 */
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> mi, Set<QName> qs, Object parent) {
		// This dimension's name is removed from qs whether or not the fact matches.
		if (qs != null) qs.remove(getName());
		if (mi instanceof PMember) {
		Object val = fact.getDimensionValue(container, getName());
			if (val instanceof QName) {
				// Explicit members match by the QName of the member item. Typed members are
				// compared with the first element of the fact's value. Any other member kind never
				// matches.
				return ((PMember) mi).getMember().getItem().getQName().equals(val);
			}
		} else if (mi instanceof XMLFragmentMember) {
			Object val = fact.getDimensionValue(container, getName());
			if (val instanceof XMLFragment) {
				return ((XMLFragmentMember) mi).getMember().s_equal2(((XMLFragment) val).getNthElement(0));
			}
		}
		return false;
	}

	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> mi, Object parent) {
		return factMatches(fact, mi, null, parent);
	}


	public Member<?> getDefault(){
		return _default;
	}

	public void setDefault(PMember def){
		_default=def;
	}

	public QName getQNameDefault(){
		return dUse.getDimension().getDefault();
	}

	/**
	 * The xml qname of the dimension name
	 *
	 * @return QName the qname
	 */
	public QName getName() {
		return getName(dUse);
	}

	public static QName getName(XDTDimensionUse use) {
		return use.getDimension().getItem().getQName();
	}

	/**
	 * Search a MemberInfo in the domain of the Dimension (the entire tree).
	 *
	 * @param mi Member to search
	 * @return MemberInfo found or null
	 */
	public Member<?> findMember(Member<?> mi){
		// Returns the argument itself, not the stored equal member.
		if (getMembers().contains(mi)) return mi;
		return null;
	}

	/**
	 * The Type of the dimension, can be:
	 * <ul>
	 *  <li>DimensionType.EXPLICIT</li>
	 *  <li>DimensionType.TYPED</li>
	 *  <li>DimensionType.UNKNOWN</li>
	 * </ul>
	 * @return the DimensionType of the dimension
	 */
	public  DimensionType getType(){
		// 1 is explicit and 2 is typed, the same value that isOpen and getSuggestedInitialPosition
		// test.
		switch (dUse.getDimension().getDimensionType()){
			case 1:return DimensionType.EXPLICIT;
			case 2:return DimensionType.TYPED;
			default:return DimensionType.UNKNOWN;
		}
	}
	
	public XDTDimension getDimension(){
		return dUse.getDimension();
	}

	public int compareTo(Dimension<?> o) {
		// Ordered by namespace-qualified name without prefix.
		return XMLTools.jClarkNoPrefix(getName()).compareTo(XMLTools.jClarkNoPrefix(o.getName()));
	}

	


    public Member<?> getMemberFromString(String member){
       Iterator<Member<?>> it=getMembers().iterator();
        while (it.hasNext()){
        Member<?> mi= it.next();
           // Returns the first member in getMembers order whose toString equals the text.
           if (mi.toString().equals(member)) return mi;
        }
       return null;
    }

	/**
	 * Is a dimension that accepts new members
	 * if the type is Open the result will be true in other case false
	 * @return isOpen
	 */
	public boolean isOpen(){
		return (dUse != null) && (dUse.getDimension().getDimensionType() == 2);
	}

	/**
	 *	Two dimensions are equal if their names are equal
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;//Si son el mismo objeto...
		}

		if (obj==null){ return false;}

		// Equal to any Dimension with the same QName, whatever its class. hashCode uses the same
		// name to stay consistent.
		if (obj instanceof Dimension) {
			return this.getName().equals(((Dimension<?>)obj).getName());
		}
		return false;
	}
	public int hashCode(){
		return this.getName().hashCode();
	}

}
