/*
 * A mapper "file" element whose text value is an href. MapperDts compares these values to skip
 * files it already lists.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class MapperFile extends XMLFragment {

	private static final long serialVersionUID = 6910357106148174457L;

	public static final QName mapperFileQName = new QName(MapNamespaceResolver.mapperNs4, "file");

	public MapperFile(DTSContainer container) {
		super(container, mapperFileQName);
	}

	public MapperFile(DTSContainer container, String href) {
		super(container, mapperFileQName);
		setValue(href);
	}

}
