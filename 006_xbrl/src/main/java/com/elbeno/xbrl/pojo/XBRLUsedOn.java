package com.elbeno.xbrl.pojo;

import java.io.Serializable;

/**
 * One usedOn element of a role or arcrole type: the QName of the element the type may be used on.
 */
public class XBRLUsedOn implements Serializable, HasId {

	private static final long serialVersionUID = 8937032615487224458L;

	private Long id;

	private XBRLRoleArcroleType parent;

	private QName target;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public XBRLRoleArcroleType getParent() {
		return parent;
	}

	public void setParent(XBRLRoleArcroleType parent) {
		this.parent = parent;
	}

	public QName getTarget() {
		return target;
	}

	public void setTarget(QName target) {
		this.target = target;
	}

}
