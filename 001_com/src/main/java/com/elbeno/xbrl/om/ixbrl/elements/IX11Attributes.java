/*
 * Holds the attribute names added on top of IX10Attributes, as one shared instance. getInstance
 * creates it on the first call and returns that same object afterwards. The constructor runs the
 * parent's setup first, then adds four unprefixed, no-namespace names while the building flag is
 * raised.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import javax.xml.namespace.QName;

public class IX11Attributes extends IX10Attributes {
	private static final long serialVersionUID = 1475878799339389391L;

	public static final String continuedAtLocal = "continuedAt";
	
	public static final String fromRefsLocal = "fromRefs";
	
	public static final String toRefsLocal = "toRefs";
	
	public static final String linkRoleLocal = "linkRole";
	
	/**
	 * The empty namespace and empty prefix make each of these four names a plain, unqualified
	 * attribute name.
	 */
	public static final QName qnIXContinuedAt = new QName("", continuedAtLocal, "");
	
	public static final QName qnIXFromRefs = new QName("", fromRefsLocal, "");

	public static final QName qnIXToRefs = new QName("", toRefsLocal, "");

	public static final QName qnIXLinkRole = new QName("", linkRoleLocal, "");
	
	private static IX11Attributes instance = null;

	/**
	 * Created lazily. Every later call returns the object made by the first call.
	 */
	public static IX11Attributes getInstance() {
		if (instance==null)
			instance = new IX11Attributes();
		return instance;
	}
	
	/**
	 * Protected, so subclasses can extend the set; other code reaches the instance through
	 * getInstance.
	 */
	protected IX11Attributes() {
		super();
		
		// building is true only while the four names below are added, and is set back to false
		// before the constructor returns.
		building = true;

		this.add(qnIXContinuedAt);
		this.add(qnIXFromRefs);
		this.add(qnIXToRefs);
		this.add(qnIXLinkRole);
		
		building = false;
	}

}
