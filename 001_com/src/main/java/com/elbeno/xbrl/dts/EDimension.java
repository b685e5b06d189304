/*
 * Wraps an XDT dimension as a table dimension, building MemberQName members for explicit
 * dimensions (type 1) and taking XMLFragmentMember members for typed ones (type 2). The populating
 * constructor fills members from the taxonomy domain or from a typed-dimension domain controller
 * and records the default, while the shell constructor records only the default. Members sit in an
 * ordered list plus a hash set, and factMatches compares a fact's value for this dimension's QName
 * with a given member. Equality, hashing and ordering rest only on that QName.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.interfaces.HasTypedDimensionsController;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTDimensionalPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * 
 * Dimension class made from an XDT dimension
 * Members are QNames for explicit dimensions, or XML fragments for typed dimensions.
 * 
 *
 */
public class EDimension implements Dimension<QName> {
	/**
	 * Set false by the constructor before any member is added, so repeated domain entries are
	 * skipped unless a caller enables duplicates later.
	 */
	private boolean bAllowDuplicates;
	private List<Member<?>> vMembers=new LinkedList<Member<?>>();
	private HashSet<Object> hsMembers=new HashSet<Object>();
	private XDTDimension dim;
	/**
	 * The member the XDT dimension names as default, or null; when members are populated, the list
	 * also holds an equal member, and in a shell it does not.
	 */
	private Member<?> _default = null;
	/**
	 * Container code stored as given and passed to isRequiredDimension; the shell constructor uses
	 * 5.
	 */
	private int container;
	/**
	 * May be null for the public populating constructor, but the shell constructor and
	 * getSuggestedInitialPosition with a non-null primary item dereference it.
	 */
	private DimensionalInstanceExplorer ie;
	
	/**
	 * 
	 * @param ie
	 * @param dim defining this dimension
	 * @param container dimensionContainer
	 */
	public EDimension(DimensionalInstanceExplorer ie, XDTDimension dim, int container) {
		this(ie, dim, container, true);
	}
	
	/**
	 * b chooses whether to populate members; when false, only the default is built and no member
	 * is added.
	 */
	private EDimension(DimensionalInstanceExplorer ie, XDTDimension dim, int container, boolean b) {
		this.dim=dim;
		this.ie=ie;
		this.container=container;
		// Must run before the loops below so that addMember already refuses duplicates.
		setAllowDuplicates(false);
		if (dim.getDimensionType()==1) {
			// For explicit dimension, use the static definition
			if (b) {
				Iterator<QName> mems=dim.getDomain();
				QName def=dim.getDefault();
				while (mems.hasNext()) {
					QName memberQName=mems.next();
					MemberQName memberXM=new MemberQName(memberQName, this);
					if (memberQName.equals(def)) {
						_default=memberXM;
					}
					addMember(memberXM);
				}
				// A default outside the declared domain is still created and appended last, so the
				// list then holds a member equal to the default.
				if (def!=null && _default==null) {
					// build and add default
					MemberQName memberQName=new MemberQName(def, this);
					_default=memberQName;
					addMember(_default);
				}
			} else {
				// set default
				if (dim.getDefault()!=null) {
					_default=new MemberQName(dim.getDefault(), this);
				} else {
					_default= null;
				}
			}
		} else if (dim.getDimensionType()==2) {
			// typed dimension
			if (b) {
				// Add members from TypedDimensionsDomainController
				TypedDimensionsDomainController dc=null;
				// Prefers the explorer's controller and falls back to the application's only when
				// ie is null; with neither, the typed dimension starts empty.
				if (ie!=null) {
					dc=ie.getTypedDimensionsDomainController();
				} else {
					// no instance explorer provided: take the controller from the application
					Object app=AppContext.getApplication();
					if (app instanceof HasTypedDimensionsController) {
						dc=((HasTypedDimensionsController)app).getTypedDimensionsController(); 
					}
				}
				if (dc!=null) {
					for (XMLFragmentMember xmlfm : dc.get(this)) {
						addMember(xmlfm);
					}
				}
			}
		}
	}
	
	/**
	 * Build an empty shell for this dimension, with empty list of members.
	 * This can be used to delay the population of the dimension.
	 * @param ie
	 * @param dimQName
	 */
	public EDimension(DimensionalInstanceExplorer ie, QName dimQName) {
		// Needs a non-null ie to resolve the XDT dimension from its QName; it builds the default
		// only and leaves the member list empty.
		this(ie, ie.getXDTProc().getDimension(dimQName), 5, false);
		
	}
	
	////// Methods specific to an EDimension
	public DimensionalInstanceExplorer getInstanceExplorer() {
		return ie;
	}
	
	/** add a member. This lets the possibility to add members that are not in the taxonomy */
	public boolean addMember(Member<?> dm) {
		// Refuses a member already present unless duplicates are allowed; accepted members are
		// rebound to this dimension before storage.
		if (!(bAllowDuplicates || !hsMembers.contains(dm))) return false;
		dm.setDimension(this);
		vMembers.add(dm);
		hsMembers.add(dm);
		return true;
	}
	
	public boolean delMember(Member<?> dm) {
		if (!hsMembers.contains(dm)) return false;
		vMembers.remove(dm);
		// List removal drops one occurrence; the set entry goes only when no equal member remains,
		// which matters once duplicates are allowed.
		if (!vMembers.contains(dm))
			hsMembers.remove(dm);
		return true;
	}
	
	public boolean bHasFixedName() {
		return false;
	}
	
	public boolean factMatches(XDTFactWithVirtualDimensions adw, Member<?> dm, Set<QName> typedDims, Object currentTable) {
		Object v=adw.getDimensionValue(getName());
		// Removes this dimension's name from the caller's set as a side effect, marking it handled
		// even when the match fails.
		if (typedDims!=null) typedDims.remove(getName());
		if (v instanceof QName) {
			if (dm instanceof MemberQName) {
				MemberQName qnm=(MemberQName) dm;
				QName target=qnm.getMember();
				if (target==null) {
					if (v==null) return true;
					return false;
				}
				// Explicit case: the member matches when its QName equals the fact's QName.
				return target.equals(v);
			} 
		} else if (v instanceof XMLFragment) {
			if (dm instanceof XMLFragmentMember) {
				// Typed case: compares the first element of the fact's fragment with the member's
				// value through s_equal2.
				return ((XMLFragment)v).getNthElement(0).s_equal2(dm.getMember());
			}
		} 
		// A fact with no value for this dimension matches a null or NullMember member, which
		// stands for the dimension default; any type mismatch ends in false.
		if (v==null && (dm==null || dm instanceof NullMember)) return true; // checking for a dimension default
		return false;
	}
	
	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions adw, Member<?> dm, Object currentTable) {
		return factMatches(adw, dm, null, currentTable);
	}
	
	public Collection<Member<?>> getDomain() {
		return vMembers;
	}
	
	public String getDimensionName(){
		XBRLItem dim=getDimensionItem();
			
		return LabelsProviderInstance.getLabelsProvider().getLabel(dim);

		
	}
	
	public Collection<Member<?>> getMembers() {
		return vMembers;
	}
	
	public int getSuggestedInitialPosition(QName currentPrimaryItem) {
		// Takes the primary item from the infoset consumer, else wraps the processor's definition;
		// if neither exists or this dimension isn't required in its container, the result is
		// POSITION_AVAIL. For example, a required explicit dimension gives POSITION_COLUMN_HEADERS
		// and a required typed one gives POSITION_AVAIL.
		if (currentPrimaryItem!=null) {
			DimensionalInstanceExplorer ie = getInstanceExplorer();
			XDTInfosetConsumer xdtic = ie.getXDTInfosetConsumer();
			XDTDimensionalPrimaryItem dpi = xdtic.getPrimaryItem(currentPrimaryItem);
			if (dpi==null) {
				XDTProcessor xdt=ie.getXDTProc();
				XDTPrimaryItem pi = xdt.getPrimaryItem(currentPrimaryItem);
				if (pi!=null) dpi=new XDTDimensionalPrimaryItem(pi);
			}
			if (dpi!=null && dpi.isRequiredDimension(dim.getItem().getQName(), getContainer())) {
				// typed dimensions are not suggested for column headers
				if (dim.getDimensionType()!=2) {
					return POSITION_COLUMN_HEADERS;
				}
			}
		}
		return POSITION_AVAIL;
	}
	
	public boolean isPrimary() {
		return false;
	}
	
	public boolean isTree() {
		return false;
	}
	
	public boolean isXDTDimension() {
		return true;
	}
	
	public int getContainer(){
		return this.container;
	}
	
	public void setAllowDuplicates(boolean bAllowDuplicates){
		this.bAllowDuplicates = bAllowDuplicates;
	}
	
	public XBRLItem getDimensionItem() {
		return dim.getItem();
	}
	
	public XDTDimension getDimension(){
		return dim;
	}
	
	public Member<?> getDefault(){
		return _default;
	}
	
	@Override
	public  QName getName() {
		return getName(dim);
	}

	public static QName getName(XDTDimension dim) {
		return dim.getItem().getQName();
	}

    @Override
    public  Member<?> findMember(Member<?> dm){
    	// Returns the argument itself when an equal member is listed, not the stored instance.
    	return this.getMembers().contains(dm) ? dm : null;
    }
    
    public  DimensionType getType(){
    	// Maps the XDT type codes 1 and 2; any other code gives UNKNOWN.
    	switch(dim.getDimensionType()){
    	case 1:
    		return DimensionType.EXPLICIT;
    	case 2:
    		return DimensionType.TYPED;
    	default:
    		return DimensionType.UNKNOWN;
    	}
    }
    
	public String toString(){
		XMLElementDefinition item = getDimensionItem();
		String label = LabelsProviderInstance.getLabelsProvider().getLabel(item);
		// Falls back to the QName's string form when no label is found, unlike getDimensionName,
		// which returns the label as is.
		if(label == null){
			label = XMLTools.qnameToString2(item.getQName());
		}
		return label;
	}
	
	@Override
	public int compareTo(Dimension<?> dim2) {
		// Orders lexically by the strings XMLTools.jClarkNoPrefix produces from both names.
		String id1=XMLTools.jClarkNoPrefix(getName());
		String id2=XMLTools.jClarkNoPrefix(dim2.getName());
		return id1.compareTo(id2);
		
	}
	/**
	 * Returns the member whose string form equals the given string, or null.
	 */
	@Override
	public Member<?> getMemberFromString(String str){
		// Linear scan returning the first member whose toString equals str, or null if none does.
		for(Member<?> m : getMembers()){
			if(m.toString().equals(str)){
				return m;
			}
		}
		return null;
	}
	
	@Override
	public boolean isOpen(){
		// typed dimensions are open
		if(dim != null && dim.getDimensionType() == 2){
			return true;
		}
		return false;
	}
	
	/**
	 * Equal to any Dimension with the same QName whatever its class, for example a shell and a
	 * populated EDimension for one dimension; hashCode hashes that QName to stay consistent.
	 */
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		if(obj == null){
			return false;
		}
		if(obj instanceof Dimension){
			return this.getName().equals(((Dimension<?>)obj).getName());
		}
		return false;
	}
	
	public int hashCode(){
		return this.getName().hashCode();
	}
}
