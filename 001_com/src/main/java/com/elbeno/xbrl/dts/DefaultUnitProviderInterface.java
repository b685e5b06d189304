/*
 * Exposes a single getter for the default unit's QName.
 */
package com.elbeno.xbrl.dts;

import javax.xml.namespace.QName;

public interface DefaultUnitProviderInterface {

	public QName getDefaultUnit();
	
}
