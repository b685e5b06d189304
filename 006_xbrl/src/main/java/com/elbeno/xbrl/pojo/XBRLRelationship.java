package com.elbeno.xbrl.pojo;

/**
 * An arc of an extended link resolved to its two ends. from and to are concepts, resources or
 * facts; order, use and priority are the arc's attributes.
 */
public class XBRLRelationship extends XMLFragment {

	private static final long serialVersionUID = 1849925736104012578L;

	private XBRLExtendedLink parent;

	private XMLFragment from;

	private XMLFragment to;

	private XBRLArcroleType arcrole;

	private Double order;

	private String use;

	private int priority;

	public XBRLExtendedLink getParent() {
		return parent;
	}

	public void setParent(XBRLExtendedLink parent) {
		this.parent = parent;
	}

	public XMLFragment getFrom() {
		return from;
	}

	public void setFrom(XMLFragment from) {
		this.from = from;
	}

	public XMLFragment getTo() {
		return to;
	}

	public void setTo(XMLFragment to) {
		this.to = to;
	}

	public XBRLArcroleType getArcrole() {
		return arcrole;
	}

	public void setArcrole(XBRLArcroleType arcrole) {
		this.arcrole = arcrole;
	}

	public Double getOrder() {
		return order;
	}

	public void setOrder(Double order) {
		this.order = order;
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
