/*
 * Mutable holder grouping a mapped fact, its facts, identifier fields and duplicate-identifier
 * nodes.
 */
package com.elbeno.xbrl.mapper.instance;

import java.util.List;

public class ClsDataForNewNode
{
	public MapperFact factMap;
	public List<MapperFact> facts;
	public boolean newMapId;
	public String mapIdentifier;
	public List<ClsDataForNewNode> vDuplicateIdentifierNodes;
}
