package com.elbeno.xbrl.pojo;

/**
 * A link:documentation element. Its parent is a linkbase or an extended link; the parents keep
 * their documentation in their docs collection, so the parent itself is not stored.
 */
public class XBRLDocumentation extends XMLFragment {

	private static final long serialVersionUID = 4529741024585170347L;

	private transient XBRLHasDocumentation parent;

	private String documentation;

	public XBRLHasDocumentation getParent() {
		return parent;
	}

	public void setParent(XBRLHasDocumentation parent) {
		this.parent = parent;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

}
