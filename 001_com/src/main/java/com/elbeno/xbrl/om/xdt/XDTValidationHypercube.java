package com.elbeno.xbrl.om.xdt;

import javax.xml.namespace.QName;

/**
 * Pairs a hypercube name with the dimension results found for it, and renders a heading line
 * followed by those results. setHypercube must be called before getName or toString, because both
 * read the QName without a null check.
 */
public class XDTValidationHypercube {
	private QName hypercubeQName = null;
	private XDTValidationDimensions valDimensions = null;
	
	public XDTValidationHypercube() {
	}
	
	public void setHypercube(QName hypercube) {
		this.hypercubeQName = hypercube;
	}
	
	public String getName() {
		StringBuilder	buf = new StringBuilder();
		buf.append(hypercubeQName.getPrefix());
		// The colon is added only for a non-empty prefix: prefix "h" and local part "Cube" give
		// "h:Cube", while an empty prefix gives "Cube".
		if (buf.length() > 0)
			buf.append(':');
		buf.append(hypercubeQName.getLocalPart());
		return buf.toString();
	}
	
	public void setValidationDimensions(XDTValidationDimensions valDim) {
		this.valDimensions = valDim;
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(Messages.getString("XDTFact.HYPERCUBE"));
		buf.append(" ");
		buf.append(getName());
		buf.append("\n");
		// Without dimension results the text is just the heading line, ending in its newline.
		if (valDimensions != null) {
			buf.append(valDimensions.toString());
		}
		return buf.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((hypercubeQName == null) ? 0 : hypercubeQName.hashCode());
		result = prime * result
				+ ((valDimensions == null) ? 0 : valDimensions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof XDTValidationHypercube))
			return false;
		XDTValidationHypercube other = (XDTValidationHypercube) obj;
		if (hypercubeQName == null) {
			if (other.hypercubeQName != null)
				return false;
		} else if (!hypercubeQName.equals(other.hypercubeQName))
			return false;
		if (valDimensions == null) {
			if (other.valDimensions != null)
				return false;
		} else if (!valDimensions.equals(other.valDimensions))
			return false;
		return true;
	}
}
