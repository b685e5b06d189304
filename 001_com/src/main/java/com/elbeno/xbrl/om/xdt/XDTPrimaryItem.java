/*
 * Wraps an item used as a primary item and rejects items in the hypercubeItem or dimensionItem
 * substitution groups. setAffectedByHypercube files each hypercube use under its use base and
 * repeats this for every descendant in the item-use tree. The query methods walk bases, then
 * hypercubes, then dimensions, either to collect dimension names or to count segment and scenario
 * hypercubes that hold a given dimension.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class XDTPrimaryItem {
	
private XBRLItem item;
	/**
	 * Bases keep first-registration order, and each list keeps call order with no duplicate check.
	 */
	private Map<DTSBase, List<XDTHypercubeUse>> hypercubesByBase = new LinkedHashMap<DTSBase, List<XDTHypercubeUse>>();
	/**
	 * One shared empty iterator is returned for any base with no hypercubes.
	 */
	private static EmptyIterator<XDTHypercubeUse> EmptyVectorHypercubeUseIterator = new EmptyIterator<XDTHypercubeUse>();

	/**
	 * @param item
	 */
	public XDTPrimaryItem(XBRLItem item) {
		this.item = item;
		// Either substitution group makes the item an invalid has-hypercube source, so
		// construction throws.
		if(item.isInSubstitutionGroup(XDTProcessor.hypercubeItemQName)){
			throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors","HasHypercubeSourceError"),"The Source of a has-hypercube relationship is in the xbrldt:hypercubeItem substitution group");
		}
		if(item.isInSubstitutionGroup(XDTProcessor.dimensionItemQName)){
			throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors","HasHypercubeSourceError"),"The Source of a has-hypercube relationship is in the xbrldt:dimensionItem substitution group");
		}
	}
	
	public XBRLItem getItem() {
		return this.item;
	}


	/**
	 * @param hypercube
	 * @param itemUse
	 */
	public void setAffectedByHypercube(XDTHypercubeUse hypercube, XDTPrimaryItemUse itemUse) {
		DTSBase base = hypercube.getUseBase();
		List<XDTHypercubeUse> hypercubeList = this.hypercubesByBase.get(base);
		if (hypercubeList == null) {
			hypercubeList = new LinkedList<XDTHypercubeUse>();
			this.hypercubesByBase.put(base, hypercubeList);
		}
		hypercubeList.add(hypercube);
		
		// its family is also affected
		Iterator<XDTPrimaryItemUse> i = itemUse.getChildren();
		// Each child item use gets the same hypercube under the same base, recursing through all
		// descendants.
		while (i.hasNext()) {
			XDTPrimaryItemUse iu = i.next();
			iu.getItem().setAffectedByHypercube(hypercube, iu);
		}
	}



	public Iterator<DTSBase> getBases() {
		return this.hypercubesByBase.keySet().iterator();
	}

	public Iterator<XDTHypercubeUse> getHypercubes(DTSBase base) {
		List<XDTHypercubeUse> l = this.hypercubesByBase.get(base);
		if(l==null)
			return EmptyVectorHypercubeUseIterator;
		else
			return l.iterator();
	}

	
	public Iterator<QName> allDimensionsInAllHypercubes() {
		// Duplicate dimensions found in several hypercubes appear once, in order of first
		// encounter.
		Set<QName> k = new LinkedHashSet<QName>();
		
		for (Iterator<DTSBase> baseIterator = GeneralIterable.asIterator(this.getBases()).iterator(); baseIterator.hasNext();) {
			DTSBase base = baseIterator.next();
			for (Iterator<XDTHypercubeUse> hypercubeIterator = GeneralIterable.asIterator(this
					.getHypercubes(base)).iterator(); hypercubeIterator.hasNext();) {
				XDTHypercubeUse hu = hypercubeIterator.next();
				
				for (Iterator<XDTDimensionUse> dimensionIterator = GeneralIterable.asIterator(hu
						.getDimensions()).iterator(); dimensionIterator.hasNext();) {
					XDTDimensionUse du = dimensionIterator.next();
					k.add(du.getDimension().getItem().getQName());
				}
			}
		}
		return k.iterator();
	}

	
	/**
	 * @param qName
	 * @return
	 */
	public int[] getDimensionUseContainer(QName qName) {
		// v[0] counts segment hypercubes and v[1] scenario hypercubes holding the dimension; one
		// segment and two scenario hypercubes give {1, 2}.
		int[] v = new int[2];
		v[0]=0;
		v[1]=0;
		Iterator<DTSBase> i =GeneralIterable.asIterator(this.getBases()).iterator();
		while(i.hasNext()){
			Iterator<XDTHypercubeUse> j =GeneralIterable.asIterator(this.getHypercubes(i.next())).iterator();
			while(j.hasNext()){
				XDTHypercubeUse hu = j.next();
				if(hu.getDimension(qName)!=null){
					if(hu.getContextElement()==XDTHypercubeUse.SEGMENT){
						v[0]++;
					}
					if(hu.getContextElement()==XDTHypercubeUse.SCENARIO){
						v[1]++;
					}
				}
			}
		}
		return v;
	}
	

	// utility methods
	public void clear() {
		this.item =null;
		// Clears each hypercube use first, then drops the map; the null check lets clear run
		// twice.
		if(this.hypercubesByBase != null) {
			Iterator<DTSBase> i = GeneralIterable.asIterator(this.getBases()).iterator();
			while(i.hasNext()) {
				Iterator<XDTHypercubeUse> hu = GeneralIterable.asIterator(this.getHypercubes(i.next())).iterator();
				while(hu.hasNext()) {
					XDTHypercubeUse XDTHypercubeUse =hu.next();
					XDTHypercubeUse.clear();
				}
			}
			this.hypercubesByBase.clear();
			this.hypercubesByBase =null;
		}
	}
}
