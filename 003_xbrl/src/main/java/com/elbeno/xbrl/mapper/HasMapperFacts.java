package com.elbeno.xbrl.mapper;

import com.elbeno.xbrl.mapper.instance.MapperContext;
import com.elbeno.xbrl.mapper.instance.MapperFact;

import java.util.Iterator;
import java.util.Map;

/**
 * Objects that implement this interface can contain facts
 *   
 */
public interface HasMapperFacts {
	/**
	 * Gets the fact children of this section
	 * @return Fact children of this section
	 */
	public Iterator<MapperFact> getChildrenFacts();
	
	/**
	 * Gets the number of facts in this section
	 * @return Number of fact children of this section
	 */
	public int getChildrenFactsCount();
	
	/**
	 * Gets the parent of this section
	 * @return Parent of this section
	 */
	public HasMapperFacts getMapperParent();
	
	/**
	 * Adds the fact to the mapper. Fact context should be registered. Accepts null
	 * MapperFacts. In that case nothing is done.
	 * @param f Fact to be added
	 * @throws MapConfigurationFileException 
	 */
	public void addFact(MapperFact f) throws MapConfigurationFileException;
	
	/**
	 * Adds the fact to the mapper. Accepts null MapperFacts. In that case nothing is done.
	 * @param f Fact to be added
	 * @param htC Hashtable mapping MapperContexts
	 * To its corresponding destination context
	 * @throws MapConfigurationFileException 
	 */
	public void addFact(MapperFact f, Map<MapperContext, MapperContext> htC) throws MapConfigurationFileException;
	
	/**
	 * Adds a fact to the current element. Also adds it to the facts array. Accepts null MapperFacts. 
	 * In that case nothing is done.
	 * @param f Fact to be added
	 * @param pos Position
	 * @throws MapConfigurationFileException 
	 */
	public void addFactAt(MapperFact f, int pos) throws MapConfigurationFileException;
	
	/**
	 * Removes a MapperFact from this section
	 * @param f Fact to be removed
	 */
	public void delFact(MapperFact f);
	
	/**
	 * registerFact and unregisterFact are declared apart from addFact and delFact. The htC
	 * overload takes the same context map type as addFact.
	 */
	public void registerFact(MapperFact f) throws MapConfigurationFileException;
	public void registerFact(MapperFact f, Map<MapperContext, MapperContext> htC) throws MapConfigurationFileException;
	public void unregisterFact(MapperFact f);
	
	/**
	 * Redeclaring these adds nothing beyond Object's contract, since every implementing class
	 * already inherits both.
	 */
	public int hashCode();
	public boolean equals(Object obj);
	
	/**
	 * Unlike addFact and registerFact, this declares no checked exception, so implementations
	 * cannot report configuration errors through it.
	 */
	public void addChildToIndex(MapperFact childFact);
}
