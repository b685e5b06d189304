package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

/**
 * Root "instance" element in the mapper namespace. Children are kept in the order dts, sections,
 * contexts, units, facts, whatever order the add methods are called in.
 */
public class MapperInstance extends XMLFragment {

	private static final long serialVersionUID = 1575263779239277831L;
	public static final QName mapperInstanceQName = new QName(MapNamespaceResolver.mapperNs4, "instance");

	public MapperInstance(
			DTSContainer em) {
		super(em, mapperInstanceQName);
	}
	
	/**
	 * The new instance attaches itself to the given root as one of its children.
	 */
	public MapperInstance(MapperRootNode root) {
		this(root.getContainer());
		root.addChild(this);
	}
	
	
	/**
	 * Adds a section, if not already present, after the dts and the existing sections.
	 * @param section MapperSection
	 */
	public void addSection(MapperSection section) {
		link(section);
	}

	/**
	 * Adds the contexts section, if not already present, after the dts and the sections.
	 * @param mapperContexts MapperContexts
	 */
	public void addContexts(MapperContexts mapperContexts) {
		link(mapperContexts);
	}
	
	/**
	 * Adds the dts section, if not already present, after any existing dts.
	 * @param mapperDts MapperDts
	 */
	public void addDts(MapperDts mapperDts) {
		link(mapperDts);
	}
	
	/**
	 * Adds the facts section, if not already present, after the dts, sections, contexts and units.
	 * @param mapperFacts MapperFacts
	 */
	public void addFacts(MapperFacts mapperFacts) {
		link(mapperFacts);
	}
	
	/**
	 * Adds the units section, if not already present, after the dts, sections and contexts.
	 * @param mapperUnits MapperUnits
	 */
	public void addUnits(MapperUnits mapperUnits) {
		link(mapperUnits);
	}
	
	public void delSection(MapperSection section) {
		removeChild(section);
	}
	
	/**
	 * A child that is already present is left where it is, so adding the same node twice still
	 * gives one copy.
	 */
	private void link(MapperDts mapperDts) {
		if (!childExists(mapperDts)) {
			int si=getNewDtsPosition();
			addChildAt(mapperDts, si);
		}
	}
	
	private void link(MapperFacts mapperFacts) {
		if (!childExists(mapperFacts)) {
			int si=getNewFactsPosition();
			addChildAt(mapperFacts, si);
		}
	}
	
	private void link(MapperSection section) {
		if (!childExists(section)) {
			int si=getNewSectionPosition();
			addChildAt(section, si);
		}
	}

	private void link(MapperContexts mapperContexts) {
		if (!childExists(mapperContexts)) {
			int si=getNewContextsPosition();
			addChildAt(mapperContexts, si);
		}
	}

	private void link(MapperUnits mapperUnits) {
		if (!childExists(mapperUnits)) {
			int si=getNewUnitsPosition();
			addChildAt(mapperUnits, si);
		}
	}

	/**
	 * Each list names the child kinds handed to findPosition. Each list extends the one before it,
	 * which is what gives the order dts, sections, contexts, units, facts.
	 */
	private int getNewDtsPosition() {
		LinkedList knownExceptions=new LinkedList();
		
		knownExceptions.add(MapperDts.class);

		return findPosition(knownExceptions);
	}

	private int getNewSectionPosition() {
		LinkedList knownExceptions=new LinkedList();
		
		knownExceptions.add(MapperDts.class);
		knownExceptions.add(MapperSection.class);
		
		return findPosition(knownExceptions);
	}

	private int getNewContextsPosition() {
		LinkedList knownExceptions=new LinkedList();
		
		knownExceptions.add(MapperDts.class);
		knownExceptions.add(MapperSection.class);
		knownExceptions.add(MapperContexts.class);

		
		return findPosition(knownExceptions);
	}

	private int getNewUnitsPosition() {
		LinkedList knownExceptions=new LinkedList();
		
		knownExceptions.add(MapperDts.class);
		knownExceptions.add(MapperSection.class);
		knownExceptions.add(MapperContexts.class);
		knownExceptions.add(MapperUnits.class);
		
		return findPosition(knownExceptions);
	}

	private int getNewFactsPosition() {
		LinkedList knownExceptions=new LinkedList();
		
		knownExceptions.add(MapperDts.class);
		knownExceptions.add(MapperSection.class);
		knownExceptions.add(MapperContexts.class);
		knownExceptions.add(MapperUnits.class);
		knownExceptions.add(MapperFacts.class);
		
		return findPosition(knownExceptions);
	}

	/**
	 * A fresh list is built on each call, so adding to or removing from it does not change this
	 * instance's children.
	 */
	public Collection<MapperSection> getSections() {
		Collection<MapperSection> ms=new LinkedList<MapperSection>();
		NodeTypeIterator<MapperSection> it=new NodeTypeIterator<MapperSection>(this, MapperSection.class);
		while (it.hasNext()) {
			ms.add(it.next());
		}
		return ms;
	}
	
	@SuppressWarnings("unchecked")
	public MapperSection getSectionForKey(String key) {
		MapperSection s=null;
		NodeTypeIterator<MapperSection> it=new NodeTypeIterator<MapperSection>(this, MapperSection.class);
		while (s==null && it.hasNext()) {
			MapperSection ti=it.next();
			if (ti.getId().equals(key)) {
				s=ti;
			}
		}
		return s;
	}
	
}
