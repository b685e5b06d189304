/*
 * Represents a key element in the mapper namespace that carries an id attribute and typed-member
 * children for its dimensions. A key is built either empty or from a list of dimensions; in the
 * second case the dimensions are sorted, each gets a typed member, and only then does the key
 * attach itself to its MapperKeys parent. Lookups walk the typed-member children in order and
 * return the first one that matches a part id or a dimension, or null when none matches.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class MapperKey extends XMLFragment {

	private static final long serialVersionUID = -4962243514691428431L;
	public static final QName mapperKeyQName = new QName(MapNamespaceResolver.mapperNs4, "key");
	
	
	public MapperKey(DTSContainer em) {
		super(em, mapperKeyQName);
	}
	
	public MapperKey(MapperKeys mapperKeys) {
		super(mapperKeys.getContainer(), mapperKeyQName);
		mapperKeys.addChild(this);
	}
	
	public MapperKey(DTSContainer em, MapperKeys mapperKeys, List<QName> dimensions, String keyKey) {
		super(em, mapperKeyQName);
		addAttribute(idQName, keyKey);
		// Sorting with the QName comparator gives the members the same order whatever the caller's
		// list order. The set also drops dimensions that compare equal, so each dimension produces
		// at most one typed member.
		SortedSet<QName> s=new TreeSet<QName>(XMLTools.QNameComparatorINSTANCE);
		s.addAll(dimensions);
		
		for (QName dname : s) {
			MapperTypedMember.make(this, mapperKeys, dname);
		}
		// The key is attached only after its members exist, so the parent receives a complete key.
		mapperKeys.addChild(this);
	}
	
	public static MapperKey make(MapperKeys mapperKeys, List<QName> dimensions, String keyKey) {
		return new MapperKey(mapperKeys.getContainer(), mapperKeys, dimensions, keyKey);
	}
	
	public String getKeyKey() {
		return getAttributeValue(idQName);
	}
	
	public Iterator<MapperTypedMember> getKeyMembers() {
		return new NodeTypeIterator<MapperTypedMember>(this, MapperTypedMember.class);
	}
	
	public MapperTypedMember getMapperTypedMemberForKey(String kpartId) {
		MapperTypedMember mtm=null;
		
		// A null part id returns null without scanning. Otherwise the loop stops at the first
		// member whose part id is equal.
		if (kpartId!=null) {
			Iterator<MapperTypedMember> i=GeneralIterable.asIterator(getKeyMembers()).iterator();
			while (mtm==null && i.hasNext()) {
				MapperTypedMember tmpimtm=i.next();
				
				if (kpartId.equals(tmpimtm.getPartId())) {
					mtm=tmpimtm;
				}
				
			}
		}
		
		return mtm;
	}
	
	public MapperTypedMember getMapperTypedMemberForDimension(QName dimension) {
		MapperTypedMember mtm=null;
		
		// This has the same early-stop scan as the part-id lookup, but it compares dimensions.
		if (dimension!=null) {
			Iterator<MapperTypedMember> i=GeneralIterable.asIterator(getKeyMembers()).iterator();
			while (mtm==null && i.hasNext()) {
				MapperTypedMember tmpimtm=i.next();
				
				if (dimension.equals(tmpimtm.getDimension())) {
					mtm=tmpimtm;
				}
				
			}
		}
		
		return mtm;
	}

}
