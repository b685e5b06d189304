package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

/**
 * Provides access to the selected role in the DTS for the implementing object.
 */
public interface HasAccessSelectedRole {

	/**
	 * The role currently selected in the DTS for the implementing object.
	 */
	public XBRLRoleType getSelectedRole();
}

/* EOF */
