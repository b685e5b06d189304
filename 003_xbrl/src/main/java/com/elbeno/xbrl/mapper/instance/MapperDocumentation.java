/*
 * A mapper "documentation" element; the two-argument constructor names it and stores the given
 * text as its value.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class MapperDocumentation extends XMLFragment {

	private static final long serialVersionUID = -8248551639084254894L;

	public static final QName mapperDocumentationQName = new QName(MapNamespaceResolver.mapperNs4, "documentation");

	public MapperDocumentation(DTSContainer container) {
		super(container);
	}

	public MapperDocumentation(DTSContainer container, String value) {
		super(container, mapperDocumentationQName);
		setValue(value);
	}

}
