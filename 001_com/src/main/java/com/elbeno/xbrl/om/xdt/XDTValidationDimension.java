/*
 * Records how one dimension fared in validation and turns that into a message. A caller creates it
 * for a dimension name, sets the result and either a reason token or the value-not-in-domain
 * details through the setters, and toString reads that state. Equality and hashing use only the
 * dimension, the offending value and the result, so records that differ only in token or domain
 * list are equal.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.util.TextTools;

import java.util.Collection;

import javax.xml.namespace.QName;

public class XDTValidationDimension {
	private QName dim;
	private boolean validationResult = false;
	private String token = null; // Describes the reason why validation fails
	private QName dimValue = null; // Describes the reason why validation fails
	private Collection<QName> domain = null; // Describes the reason why validation fails
	
	public XDTValidationDimension(QName dim) {
		this.dim = dim;
	}

	public String getName() {
		StringBuilder	buf = new StringBuilder();
		buf.append(dim.getPrefix());
		if (buf.length() > 0)
			buf.append(':');
		buf.append(dim.getLocalPart());
		return buf.toString();
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(Messages.getString("XDTHypercubeUse.DIMENSION"));
		buf.append(" ");
		buf.append(getName());
		boolean tokenUsed = false;
		// The token is printed as its own sentence only when no offending value was set; after
		// setValueNotInDomain the token is ignored here and the domain text below is used instead.
		if ((token != null) && (dimValue == null)) {
			buf.append(" ");
			buf.append(Messages.getString(token));
			tokenUsed = true;
			buf.append(".");
		}
		buf.append(" ");

		String s = validationResult ? Messages.getString("XDTValidationDimension.VALID") : Messages.getString("XDTValidationDimension.INVALID");
		// When no token sentence came first, the valid/invalid word continues the "dimension name"
		// phrase, so it goes through TextTools.lowerFirstWord.
		buf.append(tokenUsed ? s : TextTools.lowerFirstWord(s));
		// Add the dimension members
		if ((dimValue != null) && (domain != null)) {
			// List the domain members, separated by commas
			buf.append(" ");
			// The formatted message is followed directly by the domain members, joined by commas
			// with no spaces, e.g. "{n}a,{n}b".
			buf.append(String.format(Messages.getString("XDTDimensionUse.VALUENOTINDOMAIN"), getQName(dimValue)));
			boolean comma = false;
			for (QName name : domain) {
				if (comma) buf.append(",");
				buf.append(getQName(name));
				comma = true;
			}
		}
		
		buf.append(".");
		return buf.toString();
	}
	
	/**
	 * Clark-style form, namespace URI in braces then local name: namespace "n" and local name "a"
	 * give "{n}a".
	 */
	public String getQName(QName name) {
		StringBuilder buf = new StringBuilder();
		buf.append("{" + name.getNamespaceURI() + "}");
		buf.append(name.getLocalPart());
		return buf.toString();
	}
	
	public void setValidationResult(boolean validationResult) {
		this.validationResult = validationResult;
	}
	
	public void setMessageToken(String token) {
		this.token = token;
	}
	
	public void setValueNotInDomain(String token, QName dimValue, Collection<QName> domain) {
		this.token = token;
		this.dimValue = dimValue;
		this.domain = domain;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dim == null) ? 0 : dim.hashCode());
		result = prime * result + ((dimValue == null) ? 0 : dimValue.hashCode());
		result = prime * result + (validationResult ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof XDTValidationDimension))
			return false;
		XDTValidationDimension other = (XDTValidationDimension) obj;
		if (dim == null) {
			if (other.dim != null)
				return false;
		} else if (!dim.equals(other.dim))
			return false;
		if (dimValue == null) {
			if (other.dimValue != null)
				return false;
		} else if (!dimValue.equals(other.dimValue))
			return false;
		if (validationResult != other.validationResult)
			return false;
		return true;
	}
}
