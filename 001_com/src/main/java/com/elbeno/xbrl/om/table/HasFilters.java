/*
 * Exposes the parameter names and filter uses that FilterHelper.filter turns into one XPath
 * condition.
 */
package com.elbeno.xbrl.om.table;

import java.util.Collection;
import java.util.Iterator;

import net.sf.saxon.s9api.QName;

public interface HasFilters {

	Collection<QName> getParameterNames();
	
	Iterator<XBRLFilterUse> getFilters();
		
}
