package com.elbeno.xbrl.dts;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Creates a list of headers hierachical for levels. Levels are the position for each level of
 * height. For table rows.
 * 
 *
 */
public class TableHeader {
	
	private Hashtable<Integer, Vector<ConceptHeader> >	vRows = new Hashtable<Integer, Vector<ConceptHeader> >();
	
	public TableHeader( ConceptHeader header ){
		processLevel( 0, header );
	}
	
	/**
	 * Depth-first walk: level 0 holds only the root, and each level lists its headers in
	 * pre-order.
	 */
	private void processLevel( int lvl, ConceptHeader node ){
		Vector<ConceptHeader> nodes = vRows.get(lvl);
		if ( nodes == null ){
			nodes = new Vector<ConceptHeader>();			
			vRows.put( lvl, nodes );			
		}
		nodes.add( node );
		
		ConceptHeader[] childnodes = node.getChildren();
		
		for ( ConceptHeader child: childnodes ){
			processLevel( lvl + 1, child );
		}
	}

	/**
	 * Levels are contiguous from 0, because a level is created before any deeper one.
	 */
	public int getLevels(){
		return vRows.size();
	}
	
	/**
	 * The level must be in 0..getLevels()-1; otherwise the lookup yields null.
	 */
	public ConceptHeader[] getLevel( int level ){
		ConceptHeader[] ret = new ConceptHeader[ vRows.get( level ).size() ];
		return  vRows.get( level ).toArray( ret );
	}

}
