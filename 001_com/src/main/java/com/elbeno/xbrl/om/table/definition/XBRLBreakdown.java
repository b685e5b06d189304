/*
 * Models a table breakdown as a sorted list of definition-node uses, read from its breakdown-tree
 * relationships at construction. Openness is answered from that list: isOpen looks only at direct
 * children, while hasOpen also asks each child's hasOpen. resetTable passes down to every node
 * use, and clear runs it before dropping the list. A shared blank instance stands for a breakdown
 * with no nodes.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.HasBreakdownTree;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.ParentChildAttributeHelper;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.XBRLTableResource;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

public class XBRLBreakdown extends XBRLTableResource implements HasParentChildAttribute, HasBreakdownTree
{
	private static final long serialVersionUID = 8950162227115037727L;

	public static final QName resourceName = new QName("http://xbrl.org/2014/table", "breakdown", "table");

	/* Singleton to represent a Break down without any breakdown node */
	public static XBRLBreakdown	blankBreakdown	= new XBRLBreakdown();
	
	private Vector<XBRLDefinitionNodeUse> vBreakdownTree = null;
	
	/**
	 * Called only to build blankBreakdown. No relationships are read, so the list stays null:
	 * getBreakdownTree yields an empty iterator, isLeaf is true and getNumberOfNodes is 0.
	 */
	private XBRLBreakdown()
	{
		super(DTSContainer.getStaticContainer());
	}

	public XBRLBreakdown(XBRLTableProcessor processor, XBRLResource fragment) 
	{
		super(processor, fragment);
		readBreakdownTree();
	}
	
	public static XBRLBreakdown make(XBRLTableProcessor processor, XBRLResource fragment)
	{
		return new XBRLBreakdown(processor, fragment);
	}

  private void readBreakdownTree() 
  {
    vBreakdownTree = new Vector<XBRLDefinitionNodeUse>();
    for (XBRLRelationship rel : GeneralIterable.asIterator(getFromRelationships(this.getProcessor().getBreakdownTreeArcroleType())))
    {
      XMLFragment frag = rel.getTo();
      // Targets that are not definition nodes are skipped.
      if(frag instanceof XBRLDefinitionNode)
      {
        XBRLDefinitionNode bdn = (XBRLDefinitionNode) frag;
	      XBRLDefinitionNodeUse defnodeUse = XBRLDefinitionNodeUse.createDefinitionNodeUse(rel, bdn, null);
	      vBreakdownTree.add(defnodeUse);
      }
    }
    // Sorted by XBRLDefinitionNodeUse's natural ordering, so getBreakdownTree returns nodes in
    // that order.
    Collections.sort(vBreakdownTree);
  }

	@Override
	public boolean isParentChildOrderDefined() 
	{
		return ParentChildAttributeHelper.isParentChildOrderDefined(this);
	}

	@Override
	public ParentChildEnum getParentChildOrder() 
	{
		return ParentChildAttributeHelper.getParentChildOrder(this);
	}

	public Iterator<XBRLDefinitionNodeUse> getBreakdownTree() 
	{
		if (vBreakdownTree == null)
			return EmptyIterator.newInstance();
		else
			return vBreakdownTree.iterator();
	}

	@Override
	public boolean isLeaf() 
	{
		return vBreakdownTree == null || vBreakdownTree.isEmpty();
	}

	/**
	 * A breakdown whose direct children are all closed still counts as open if any child's hasOpen
	 * reports an open node further down.
	 */
	public boolean hasOpen() 
	{
		if (isOpen())
			return true;
		Iterator<XBRLDefinitionNodeUse> breakdownTreeIte = GeneralIterable.asIterator(this.getBreakdownTree()).iterator();
		while (breakdownTreeIte.hasNext()) 
		{
			XBRLDefinitionNodeUse nodeTree = breakdownTreeIte.next();
			if (nodeTree.getDefinitionNode().hasOpen())
				return true;
		}
		return false;
	}
	
	/**
	 * Looks only at the direct child nodes' isOpen, and gives false for an empty or null list.
	 */
	@Override
	public boolean isOpen()
	{
		Iterator<XBRLDefinitionNodeUse> breakdownTreeIte = GeneralIterable.asIterator(this.getBreakdownTree()).iterator();
		while (breakdownTreeIte.hasNext())	{
			XBRLDefinitionNodeUse nodeTree = breakdownTreeIte.next();
			if (nodeTree.getDefinitionNode().isOpen())
				return true;
		}
		return false;
	}

	public int getNumberOfNodes() 
	{
		return vBreakdownTree == null ? 0 : vBreakdownTree.size();
	}

	public void resetTable() 
	{
		if (vBreakdownTree != null)
			for (XBRLDefinitionNodeUse aspectNodeUse : vBreakdownTree)
				aspectNodeUse.resetTable();
	}

	@Override
	public void clear() throws Throwable 
	{
		// Resets the node uses while the list still exists. After clear the list is null and
		// getBreakdownTree returns an empty iterator.
		resetTable();
		if (vBreakdownTree != null)
		{
			vBreakdownTree.clear();
			vBreakdownTree = null;
		}
		super.clear();
	}
}
