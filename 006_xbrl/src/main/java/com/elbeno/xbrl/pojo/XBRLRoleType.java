package com.elbeno.xbrl.pojo;

/**
 * A roleType definition (table roletypes).
 */
public class XBRLRoleType extends XBRLRoleArcroleType {

	private static final long serialVersionUID = 4302563000471626489L;

}
