/*
 * Builds a cross table from two presentation trees in a DTS, one for columns and one for rows,
 * which must share the same abstract head concept. process looks up both role types and walks the
 * first presentation root of each with followTreeForHeaders. That walk turns abstract nodes into a
 * ConceptHeader tree and collects the non-abstract leaf concepts. process then numbers both header
 * trees and pairs each column leaf with the equal row leaf to record a ConceptInTable. Before
 * process runs, both headers are null and the concept list is empty.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class to store table information about a roleType extended link
 * (Presentation or calc) providing corresponsing presentation (or calc) tree
 *
 */
public class TableInfo {
	/**
	 * Role type URIs are passed to dts.getRoleType, and only the first matching role type is used.
	 */
	private String rowsRole;
	private String columnsRole;
	/**
	 * Filled by process; each call appends, so running it twice duplicates entries.
	 */
	private List<ConceptInTable> vConcepts = new LinkedList<ConceptInTable>();
	private ConceptHeader headConceptRows = null;
	private ConceptHeader headConceptColumns = null;
 
	public TableInfo( String rowsroletype, String columnsroletype ){
		rowsRole = rowsroletype;
		columnsRole = columnsroletype;
	}
	
	public ConceptHeader getConceptHeaderColumns(){
		return headConceptColumns;
	}

	public ConceptHeader getConceptheaderRows(){
		return headConceptRows;
	}
	
	
	/**
	 * Returns the list of concepts with the table info to locate the position
	 * in the table.
	 */
	public Collection<ConceptInTable> getConcepts() {

		return vConcepts;
	}
	
	public void process(  DTSContainer dts, DTSExplorer presentation ) throws TableInfoException {
		
		List<XBRLTreeNode> columnsTree = new LinkedList<XBRLTreeNode>();

		XBRLRoleType colrole = null;
		try{
			// An empty role type list raises IndexOutOfBoundsException, which is caught so that
			// the missing role is reported as a TableInfoException.
			colrole = dts.getRoleType( columnsRole ).get( 0 );
			
		}catch( IndexOutOfBoundsException e ){}
		if ( colrole == null )
			throw new TableInfoException( "Role type " + columnsRole + " not found in the DTS." );

		Iterator<XBRLTreeRoot> roots = presentation.getRoots( colrole.getRoleAndArcroleURI(), PresentationLinkbase.lbType ).iterator();
		if ( roots.hasNext() ){
			// Column leaves are collected into columnsTree while the header tree is built.
			headConceptColumns = followTreeForHeaders( null, roots.next(), columnsTree );
		}
		// A second root aborts with an exception even though headConceptColumns is already set
		// from the first root.
		if ( roots.hasNext() ){
			throw new TableInfoException( "There are more than one root elements in role type " + columnsRole + " only the first one has been used to build cross table" );
		}

		List<XBRLTreeNode> rowsTree = new LinkedList<XBRLTreeNode>();

		XBRLRoleType rowsrole = null;
		try{
			rowsrole = dts.getRoleType( rowsRole ).get( 0 );
		}catch( IndexOutOfBoundsException e ){}
		
		if ( rowsrole == null )
			throw new TableInfoException( "Role type " + rowsRole + " not found in the DTS." );

		roots = presentation.getRoots( rowsrole.getRoleAndArcroleURI(), PresentationLinkbase.lbType ).iterator();
		if ( roots.hasNext() ){
			headConceptRows = followTreeForHeaders( null, roots.next(), rowsTree );			
		}
		if ( roots.hasNext() ){
			throw new TableInfoException( "There are more than one root elements in role type " + rowsRole + " only the first one has been used to build cross table" );
		}

		// A head is null when its role had no root or its root was non-abstract, because
		// followTreeForHeaders returns null for leaves.
		if ( headConceptRows == null || headConceptColumns == null ){
			throw new TableInfoException( "The rows or columns role type has no abstract root element in this cross presentation table." );
		}
		// Both axes must hang from the same root concept.
		if ( !headConceptRows.getNode().equals( headConceptColumns.getNode() ) ){
			throw new TableInfoException( "The head of rows is different from the head of columns in this cross presentation table." );
		}

		// Numbering starts at 0 on both axes and is done before the findNodeAndGetCol lookups
		// below.
		headConceptColumns.setRowNumbers( 0 );
		headConceptRows.setRowNumbers( 0 );
		headConceptColumns.setColNumbers( ( short ) 0 );
		headConceptRows.setColNumbers( ( short ) 0 );
		
		// Find concepts in the table, from the columns presentation - and build the table
		// by finding the other axis row and column headers.
		
		final Map<XBRLTreeNode, XBRLTreeNode> conceptsHT = new HashMap<XBRLTreeNode, XBRLTreeNode>();
		
		// Each row leaf is keyed by itself, so an equal column leaf can fetch the row tree's node
		// and its parent.
		for ( XBRLTreeNode concept: rowsTree ){
			conceptsHT.put( concept, concept );
		}
		
		// Every column leaf must also appear among the rows, or process fails; row leaves absent
		// from the columns are ignored. Example: columns Root>A>{x,y} and rows Root>B>{x,y} give
		// two entries, x and y. Each is built from findNodeAndGetCol for A in the column header
		// and for B in the row header.
		for ( XBRLTreeNode concept: columnsTree ){
			XBRLTreeNode foundNode = conceptsHT.get( concept );
			if ( foundNode != null ){
				ConceptInTable newconcept = new ConceptInTable( this.headConceptColumns.findNodeAndGetCol( concept.getParent() ),
																this.headConceptRows.findNodeAndGetCol( foundNode.getParent() ),  concept );
				vConcepts.add( newconcept );
			}else
				throw new TableInfoException( "Concept " + concept.getNodeName() + " is defined in the columns but it is not found in rows." );
				
		}
				
	}
	
	/**
	 * A non-abstract node is a leaf: it goes into concepts, must have no children, and returns
	 * null. An abstract node becomes a ConceptHeader under father and recurses into its children
	 * in order, adding only the abstract ones as header children.
	 */
	private ConceptHeader followTreeForHeaders( ConceptHeader father, XBRLTreeNode root, List<XBRLTreeNode> concepts ) throws TableInfoException{
		ConceptHeader curconcept = null;
		// The cast requires every tree node to wrap an XMLElementDefinition.
		XMLElementDefinition elem = ( XMLElementDefinition ) root.getNode();
	
		if ( !elem.isAbstract() ){
			concepts.add( root );
			if ( !( root.getChildren().length == 0 ) )
				throw new TableInfoException( "Node " + elem.getName() + " has children elements. The structure of the cross presentation linkbase for a table is not correct." );
		}else{
			curconcept = new ConceptHeader( father, root ); 

			XBRLTreeNode[] nodes = root.getChildren();
			for ( XBRLTreeNode node: nodes ){
				ConceptHeader newconcept = followTreeForHeaders( curconcept, node, concepts );
				if ( newconcept != null )
					curconcept.addChild( newconcept );
			}
		}

		return curconcept;
	}
	
		
}
