package com.elbeno.xbrl.om.xdt;

import javax.xml.namespace.QName;

/*
 * A dimension as seen by the validation code, identified by its name.
 */
public interface XDTVirtualDimension {
	/**
	 * The qualified name that identifies this dimension.
	 */
	public QName getName();
}
