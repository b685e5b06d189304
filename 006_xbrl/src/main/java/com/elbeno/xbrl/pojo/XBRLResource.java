package com.elbeno.xbrl.pojo;

import java.util.Set;

/**
 * A resource of an extended link (a label, a reference, ...). from and to hold the relationships
 * that start or end at this resource.
 */
public class XBRLResource extends XMLFragment {

	private static final long serialVersionUID = -6100213380383505263L;

	private XBRLExtendedLink parent;

	private XBRLRoleType role;

	private Set<XBRLRelationship> from;

	private Set<XBRLRelationship> to;

	public XBRLExtendedLink getParent() {
		return parent;
	}

	public void setParent(XBRLExtendedLink parent) {
		this.parent = parent;
	}

	public XBRLRoleType getRole() {
		return role;
	}

	public void setRole(XBRLRoleType role) {
		this.role = role;
	}

	public Set<XBRLRelationship> getFrom() {
		return from;
	}

	public void setFrom(Set<XBRLRelationship> from) {
		this.from = from;
	}

	public Set<XBRLRelationship> getTo() {
		return to;
	}

	public void setTo(Set<XBRLRelationship> to) {
		this.to = to;
	}

}
