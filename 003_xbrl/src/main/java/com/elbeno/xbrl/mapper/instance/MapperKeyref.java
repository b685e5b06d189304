/*
 * Represents a keyref element whose ref attribute names a key. The factory constructor sets that
 * attribute and appends the element to the given dimensions container, and getKeyName reads the
 * attribute back.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;

import javax.xml.namespace.QName;

public class MapperKeyref extends XMLFragment {

	private static final long serialVersionUID = 6280697951862936971L;
	
	public static final QName mapperKeyrefQName = new QName(MapNamespaceResolver.mapperNs4, "keyref");
	public static final QName mapperRefQName = new QName("ref");

	public MapperKeyref(DTSContainer em) {
		super(em);
	}
	
	public MapperKeyref(DTSContainer em, MapperKeyref m) {
		super(em, m);
	}
	
	/**
	 * Cloning delegates to the copy constructor, using the target container.
	 */
	@Override
	public MapperKeyref clone(DTSContainer con) {
		return new MapperKeyref(con, this);
	}
	
	public MapperKeyref(XBRLDimensionsContainer xdc, String keyref) {
		super(xdc.getContainer(), mapperKeyrefQName);
		// new QName("ref") equals mapperRefQName because QName compares namespace and local part.
		// That is why getKeyName finds this value.
		addAttribute(new QName("ref"), keyref);
		xdc.addContent(this);
	}
	
	public static MapperKeyref make(XBRLDimensionsContainer xdc, String keyref) {
		return new MapperKeyref(xdc, keyref);
	}
	
	public String getKeyName() {
		return getAttributeValue(mapperRefQName);
	}
	
	
}
