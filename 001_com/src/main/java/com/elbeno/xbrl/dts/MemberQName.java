/*
 * Represents a dimension member identified by a QName and tied to the dimension it belongs to,
 * with an optional domain list of further members. Visibility is not stored in the object. It is
 * read and changed through the shared MemberVisibilityService, which looks members up by equals
 * and hashCode, so two instances with the same QName and dimension share one visibility state. For
 * explicit dimensions (EDimension), toString resolves the concept to a label and toFragment builds
 * the explicit-member XML fragment used in contexts.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Vector;

import javax.xml.namespace.QName;

public class MemberQName implements Member<QName> {

	private static final long serialVersionUID = 1911817465130065876L;

	private QName member;

	private Dimension<?> dim;
	
	/**
	 * Stays null until addDomain or getDomain fills it.
	 */
	private Vector<Member<?>> domain = null;
	
	/**
	 * Creates a new instance of MemberQName
	 * @param member
	 * @param dim
	 */
	public MemberQName(QName member, Dimension<?> dim) {
		this.member = member;
		this.dim = dim;
	}

	/**
	 * Copies the member and dimension references only; clone fills in the domain afterwards.
	 */
	private MemberQName(MemberQName member) {
		this.member = member.member;
		this.dim = member.dim;
	}
	
	public MemberQName clone() {
		MemberQName that = new MemberQName(this);
		if (domain != null) {
			that.domain = new Vector<Member<?>>(domain.size());
			for (Member<?> e : domain) {
				// getDomain can seed the domain with this member itself. Mapping that entry to the
				// copy keeps the copy pointing at itself rather than at the original, and avoids
				// cloning this member again.
				that.domain.add(e == this ? that : e.clone());
			}
		} else {
			that.domain = null;
		}
		return that;
	}

	public void addDomain(Collection<Member<?>> dom) {
		// The vector is sized to the first batch only. Later calls append, and duplicates are
		// kept.
		if (domain==null) domain = new Vector<Member<?>>(dom.size());
		domain.addAll(dom);
	}
	
	public Dimension<?> getDimension() {
		return dim;
	}
	public Collection<Member<?>> getDomain() {
		// For the open member (null QName) the domain is not seeded, and null is returned until
		// addDomain is called.
		if (domain==null && member!=null) {
			domain = new Vector<Member<?>>();
			domain.add(this);
		}
		return domain;
	}
	public QName getMember() {
		return member;
	}
	public boolean hasDomain() {
		return domain != null && domain.size() > 0;
	}
	
	public boolean isAbstract() {
		return true;
	}

	public boolean isPrimary() {
		return false;
	}
	
	public boolean isVisible() {
		return MemberVisibilityService.getInstance().isVisible(this);
	}
	public boolean isUsable() {
		// Only an XDimension can restrict which members are usable; any other dimension reports
		// the member as usable.
		if (getDimension() instanceof XDimension) {
			return ((XDimension)getDimension()).isUsable(member);
		}
		return true;
	}
	public void setVisible() {
		setVisible(true);
	}
	public void setVisible(boolean visible) {
		if (visible) {
			MemberVisibilityService.getInstance().setVisible(this);
		} else {
			MemberVisibilityService.getInstance().setHidden(this);
		}
	}
	public void setHidden() {
		setVisible(false);
	}
	public String toString() {
		// Looks the concept up in the container of the dimension item and asks the labels provider
		// for its label. With no label it falls back to the QName text, and any non-explicit
		// dimension yields "unknown name".
		if (dim instanceof EDimension) {
			XMLElementDefinition def = ((EDimension) dim).getDimensionItem().getContainer().getConcept(member);
			String lbl = LabelsProviderInstance.getLabelsProvider().getLabel(def);
			if (lbl == null) {
				return XMLTools.qnameToString2(def.getQName());
			} else {
				return lbl;
			}
		}
		return "unknown name";
	}
	
	/**
	 * Builds a fragment instance for this member for use in context
	 * definitions. If this is the open member, this method returns
	 * <code>null</code>!
	 * 
	 * @param cont
	 * @return
	 */
	public XMLFragment toFragment(DTSContainer cont) {
		if (getMember()==null) return null;
		XMLFragment frag = new XMLFragment(cont);
		frag.setNodeName(XDTProcessor.explicitMemberContainerQName);
		// The cast assumes an explicit dimension. The dimension attribute holds the dimension
		// item's QName, and the element content is the member QName.
		frag.addAttribute(XDTProcessor.dimensionQName.getLocalPart(), ((EDimension)getDimension()).getDimensionItem().getQName());
		frag.setValue(getMember());
		return frag;
	}

	/**
	 * Returns 0 for an equal QName, 1 for any other QName, and -1 when the other member's value is
	 * not a QName. For example, comparing with a MemberString or a NullMember gives -1.
	 */
	public int compareTo(Member<?> obj) {
		Object o = obj.getMember();
		if (o instanceof QName) {
			if (member.equals(o)) {
				return 0;
			}
			return 1;
		}
		return -1;
	}

	/**
	 * Returns the previous dimension. hashCode mixes in dim, so this changes the member's hash,
	 * which matters for entries held in hash sets such as MemberVisibilityService.
	 */
	public Dimension<?> setDimension(Dimension<?> dim) {
		Dimension<?> temp = this.dim;
		this.dim = dim;
		return temp;
	}

	public boolean isTotal() {
		return false;
	}

	public boolean isNet() {
		return false;
	}

	public boolean isNegated() {
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dim == null) ? 0 : dim.hashCode());
		result = prime * result + ((member == null) ? 0 : member.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MemberQName))
			return false;
		MemberQName other = (MemberQName) obj;
		if (dim == null) {
			if (other.dim != null)
				return false;
		} else if (!dim.equals(other.dim))
			return false;
		if (member == null) {
			if (other.member != null)
				return false;
		} else if (!member.equals(other.member))
			return false;
		return true;
	}
	
}
