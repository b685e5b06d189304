/*
 * Forms one branch of the validation message tree: either a single message token or a list of
 * hypercube results, optionally headed by the role URI of the ELR being validated. When a token is
 * set, toString and getTitle both return its text and the hypercube list is not shown. The
 * expanded flag is display state only and takes no part in equality or hashing.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.errors.Branch;

import java.util.Vector;

public class XDTValidationELRorNothing implements Branch {
	private String token = null;
	private String uri = null;  // Not null only for the ELR version of the validation
	private Vector<XDTValidationHypercube>hypercubes = new Vector<XDTValidationHypercube>();
	
	private boolean expanded = false;
	
	public XDTValidationELRorNothing() {}
	
	public void setMessageToken(String token) {
		this.token = token;
	}
	
	public String toString() {
		if (token != null) {
			return Messages.getString(token);
		}
		StringBuilder buf = new StringBuilder();
		if (uri != null) {
			buf.append(String.format(Messages.getString("XDTFact.VALIDATINGHYPERCUBESINBASE.0"), uri));
			buf.append("\n");
		}
		// With a role set, the output is the formatted role header line, then the hypercube text.
		buf.append(getDetailedDescription());
		return buf.toString().trim();
	}

	public void addHypercubeValidation(XDTValidationHypercube hypercube) {
		hypercubes.add(hypercube);
	}
	
	public void setRole(String uri) {
		this.uri = uri;
	}

	@Override
	public String getTitle() {
		if (token != null) {
			return Messages.getString(token);
		}
		if (uri != null) 
			return String.format(Messages.getString("XDTFact.VALIDATINGHYPERCUBESINBASE.0"), uri);
		// Reached only when neither a token nor a role was set.
		return Messages.getString("NO_MESSAGE_SET");
	}

	@Override
	public String getDetailedDescription() {
		StringBuilder buf = new StringBuilder();
		for (XDTValidationHypercube cube : hypercubes) {
			String s = cube.toString();
			// Hypercubes whose text is empty add no line.
			if (s.length() == 0) continue;
			buf.append(s);
			buf.append("\n");
		}
		if (buf.length() == 0) {
			// An empty list, or one where every hypercube text was empty, yields the fallback
			// message instead of an empty string.
			buf.append(Messages.getString("UNDEFINED_MESSAGE"));
		}
		return buf.toString().trim();
	}

	@Override
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public boolean isLeaf() {
		// The branch counts as a leaf whenever no hypercube was added, even if a token is set.
		return hypercubes.size() == 0;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((hypercubes == null) ? 0 : hypercubes.hashCode());
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		result = prime * result + ((uri == null) ? 0 : uri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof XDTValidationELRorNothing))
			return false;
		XDTValidationELRorNothing other = (XDTValidationELRorNothing) obj;
		if (hypercubes == null) {
			if (other.hypercubes != null)
				return false;
		} else if (!hypercubes.equals(other.hypercubes))
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		if (uri == null) {
			if (other.uri != null)
				return false;
		} else if (!uri.equals(other.uri))
			return false;
		return true;
	}
	
}
