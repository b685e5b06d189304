/*
 * Wraps an XML fragment as a dimension member. It holds the fragment, its dimension, a display
 * text and an optional list of other members as its domain. When no text is given, the text is
 * derived from the fragment nodes once the fragment and dimension are set. Visibility is not kept
 * in this object; it is read from and written to the shared MemberVisibilityService, which is
 * passed this member. toFragment builds a typed-member container for a DTS container, and equality
 * combines the dimension with a structural comparison of the fragments.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import java.util.Collection;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.tree.linked.NodeImpl;

/**
 * XML fragment member
 */
public class XMLFragmentMember implements Member<XMLFragment> {
	private static final long serialVersionUID = -1067313035759177748L;
	private XMLFragment fragment = null;
	private Dimension<?> dim = null;
	private String text = null;
	private Vector<Member<?>> domain = null; 
	
	public XMLFragmentMember(XMLFragment fragment, Dimension<?> dim, String text) {
		super();
		this.fragment = fragment;
		this.dim = dim;
		// The helper receives this object, so fragment and dim are assigned before it runs.
		this.text = text == null ? TypedDimensionsDomainController.getNameFromFragmentNodes(this) : text;
	}
	
	@Override
	public XMLFragmentMember clone() {
		// The copy shares the same fragment and dimension objects and takes the current text; the
		// domain list is not carried over.
		return new XMLFragmentMember(fragment, dim, text);
	}
	
	@Override
	public void addDomain(Collection<Member<?>> domain) {
		// The vector is created on first use and sized to the first batch; later calls append to
		// it, keeping order and duplicates.
		if (this.domain == null) this.domain = new Vector<Member<?>>(domain.size());
		this.domain.addAll(domain);
	}
	
	@Override
	public int compareTo(Member<?> other) {
		// Returns 0 when the other member wraps an equal fragment, 1 for a different fragment and
		// -1 for any member that does not wrap a fragment.
		Object o = other.getMember();
		if (o instanceof XMLFragment)
			return o.equals(fragment) ? 0 : 1; 
		else
			return -1;
	}
	
	@Override
	public Dimension<?> getDimension() {
		return dim;
	}

	@Override
	public Dimension<?> setDimension(Dimension<?> dim) {
		Dimension<?> old = this.dim;
		this.dim = dim;
		return old;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		// Null until addDomain has been called at least once.
		return domain;
	}

	@Override
	public XMLFragment getMember() {
		return fragment;
	}

	@Override
	public boolean hasDomain() {
		return domain != null && domain.size() > 0;
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public boolean isPrimary() {
		return false;
	}

	@Override
	public boolean isUsable() {
		return true;
	}

	@Override
	public boolean isVisible() {
		return MemberVisibilityService.getInstance().isVisible(this);
	}

	public void setVisible() {
		setVisible(true);
	}

	@Override
	public void setVisible(boolean visibility) {
		if (visibility)
			MemberVisibilityService.getInstance().setVisible(this);
		else
			MemberVisibilityService.getInstance().setHidden(this);
	}

	public void setHidden() {
		setVisible(false);
	}

	public XMLFragment toFragment(DTSContainer dtsContainer) {
		XMLFragment xf = new XMLFragment(dtsContainer, XDTProcessor.typedMemberContainerQName);
		// The type annotation comes from the fragment's parent node, or from its physical root
		// when it has no parent.
		NodeImpl root = fragment.getParent();
		if (root == null) {
			root = fragment.getPhysicalRoot();
		}
		xf.setTypeAnnotation(root.getTypeAnnotation());
		QName dimension = null;
		// Only EDimension and XDimension supply a dimension item; for any other dimension type the
		// attribute gets a null QName.
		if (getDimension() instanceof EDimension) {
			dimension = ((EDimension)getDimension()).getDimensionItem().getQName();
		} else if (getDimension() instanceof XDimension) {
			dimension = ((XDimension)getDimension()).getDimensionItem().getQName();
		}
		xf.addAttribute(XDTProcessor.dimensionQName.getLocalPart(), dimension);
		// A clone is attached rather than this member's own fragment.
		xf.addChild(fragment.clone());
		return xf;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((dim == null) ? 0 : dim.hashCode());
		result = prime * result
				+ ((fragment == null) ? 0 : fragment.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof XMLFragmentMember))
			return false;
		XMLFragmentMember other = (XMLFragmentMember) obj;
		// Two members are equal only when their dimensions are equal or both null, and their
		// fragments match through s_equal2 or are both null.
		if (dim == null) {
			if (other.dim != null)
				return false;
		} else if (!dim.equals(other.dim))
			return false;
		if (fragment == null) {
			if (other.fragment != null)
				return false;
		} else if (!fragment.s_equal2(other.fragment))
			return false;
		return true;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public boolean isTotal() {
		return false;
	}

	@Override
	public boolean isNet() {
		return false;
	}

	@Override
	public boolean isNegated() {
		return false;
	}

}
