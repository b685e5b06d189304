/*
 * Holds the key elements of a mapper document and finds them by their id. Keys are added as
 * children through MapperKey.make, and each lookup iterates the key children in order. Separately,
 * it hands out part keys for dimensions from a map and a counter that advance together.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class MapperKeys extends XMLFragment {

	private static final long serialVersionUID = 7040501713801784868L;
	public static final QName mapperKeysQName = new QName(MapNamespaceResolver.mapperNs4, "keys");

	/**
	 * Part key already given to each dimension. Entries are added only by
	 * registerDimensionPartKey.
	 */
	private Map<QName,String> mapKeyToPartKey=new HashMap<QName,String>();
	private int nextKeyPartIndex=1;
	
	public MapperKeys(DTSContainer em) {
		super(em, mapperKeysQName);
	}
	
	public MapperKeys(MapperRootNode mapperRoot) {
		super(mapperRoot.getContainer(), mapperKeysQName);
		mapperRoot.addChild(this);
	}
	
	public void addKey(List<QName> dimensions, String keyKey) {
		MapperKey.make(this,dimensions, keyKey);
	}
	
	public static MapperKeys make(DTSContainer em) {
		return new MapperKeys(em);
	}
	
	public Iterator<MapperKey> getKeys() {
		return new NodeTypeIterator<MapperKey>(this, MapperKey.class);
	}
	
	public MapperKey getKeyForKey(String key) {
		MapperKey foundMapperKey=null;
		
		if (key!=null) {
			Iterator<MapperKey> i=GeneralIterable.asIterator(getKeys()).iterator();
			while (foundMapperKey==null && i.hasNext()) {
				MapperKey tmkey=i.next();
				
				if (key.equals(tmkey.getKeyKey())) {
					foundMapperKey=tmkey;
				}
					
			}
		}
	
		return foundMapperKey;
	}
	
	/**
	 * Ids that occur more than once become a single entry, and the HashSet keeps no order.
	 */
	public Set<String> getKeysKeys() {
		Set<String> keysKeys=new HashSet<String>();
		
		Iterator<MapperKey> i=GeneralIterable.asIterator(getKeys()).iterator();
		while (i.hasNext()) {
			MapperKey tmkey=i.next();
			
			keysKeys.add(tmkey.getKeyKey());
					
		}
		
		return keysKeys;
	}
	
	/**
	 * Synchronized so that concurrent callers cannot give one dimension two part keys or use one
	 * counter value twice. Example: registering A, then B, then A returns pk1, pk2, pk1.
	 */
	public synchronized String registerDimensionPartKey(QName dim) {
		String pk=mapKeyToPartKey.get(dim);
		
		if (pk==null) {
			pk="pk"+nextKeyPartIndex;
			mapKeyToPartKey.put(dim, pk);
			nextKeyPartIndex++;
		}
		
		return pk;
	}

	/**
	 * Reads the part id stored on the typed members rather than the registration map. It returns
	 * the first match across all keys in order, or null if there is none.
	 */
	public String getDimensionPartKey(QName dim) {
		Iterator<MapperKey> i=GeneralIterable.asIterator(getKeys()).iterator();

		while (i.hasNext()) {
			MapperKey ktmp=i.next();

			Iterator<MapperTypedMember> mi=GeneralIterable.asIterator(ktmp.getKeyMembers()).iterator();

			while (mi.hasNext()) {
				MapperTypedMember mtm=mi.next();

				if (dim.equals(mtm.getDimension())) {
					return mtm.getPartId();
				}
			}

		}
		
		return null;
		
	}

}
