/*
 * Resource element in the rendering-hints namespace whose roletype attribute holds a role or
 * arcrole URI. The linkbase constructor creates a new staticrole element and sets that attribute.
 * The wrapping constructor reads an existing resource, and RenderHintsProcessor calls
 * getStaticRole on it to key hints by role.
 */
package com.elbeno.xbrl.om.renderhints;

import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.namespace.QName;

/**
 * <p>StaticRole</p>
 * <p>Resource carrying a role type URI in its roletype attribute, used as the source of a rendering hints relationship.</p>
 */
public class StaticRole extends XBRLResource {

	private static final long serialVersionUID = -8266236366405438957L;
	public final static QName staticRoleNode = new QName(RenderHintsProcessor.namespace, "staticrole", RenderHintsProcessor.prefix);

	public StaticRole(GenericLinkbase linkbase, String roleTypeURI) {
		super(linkbase, staticRoleNode, true);
		this.setStaticRole(roleTypeURI);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.exLinks.XBRLResource#generateNode()
	 */
	@Override
	public StaticRole generateNode() throws XBRLSerializationException {
		super.generateNode();
		return this;
	}


	public StaticRole(XBRLResource node) {
		super(node);
	}


	/**
	 * Stores the URI under roletype, the unprefixed attribute that getStaticRole reads.
	 */
	public void setStaticRole(String roleTypeORarcroleTypeURI) {
		this.addAttribute("roletype", roleTypeORarcroleTypeURI);
	}

	
	public String getStaticRole() {
		return this.getAttributeValue(new QName("roletype"));
	}
}
