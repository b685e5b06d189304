package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeMap;

import net.sf.saxon.trans.XPathException;

/**
 * Content of an IXBRL tuple: the facts and tuples it holds, ordered by their
 * order attribute.
 */
public class IXTupleContent implements IXBRLKeyElementsInterceptor.NestedStackageIXElement 
{
	/**
	 * Keys are compared numerically by TreeMap, so order values "1" and "1.0" collide on the same
	 * key.
	 */
	TreeMap<BigDecimal, BaseIXFact> tupleContent = new TreeMap<BigDecimal, BaseIXFact>();
	/**
	 * The empty default matches facts that have no target attribute.
	 */
	String target = "";
	BaseIXTuple baseTuple = null;
	boolean checkIsNillDelayed = false;
	
	/**
	 * Throws on a target mismatch, a nil tuple, a missing or non-decimal order, or a
	 * non-equivalent fact with the same order. An equivalent duplicate is accepted and the first
	 * fact is kept.
	 */
	public boolean addFact( BaseIXFact ixFact,
							IXBRLKeyElementsInterceptor sendBy ) 
					throws XPathException 
	{
		String ixTarget = ixFact.getAttributeValue(IX10Attributes.qnIXTarget);
		
		// Target could be null. in that case we expext that the target has a default
		// empty string value.
		
		if( ixTarget == null )
			ixTarget = "";
		
		if( ixTarget.equals(this.target) == false )
			throw new XPathException( "Tuple fact must have the same target attribute value" );
		
		// Postpone some checks
		
		if( baseTuple == null )
			checkIsNillDelayed = true;
		else
			checkIsNillAction();

		// check if fact has valid order attribute value
		
		String ixOrderStr = ixFact.getAttributeValue(IX10Attributes.qnIXOrder);
		BigDecimal ixOrder;

		if( ixOrderStr == null )
			throw new XPathException( "Tuple fact must have an order attribute." );
		
		try
		{
			// Whitespace around the order value is allowed.
			ixOrder = new BigDecimal( ixOrderStr.trim() );
		}
		catch( NumberFormatException e )
		{
			throw new XPathException( "The value '" + ixOrderStr + "' can't be converted to a decimal value" );
		}

		// verify if we allready have non equivalent fact with same order property value
		
		BaseIXFact exFact = tupleContent.get(ixOrder);
		
		if( exFact != null )
		{
			if(	exFact.isEquivalent(ixFact, sendBy) == false)
				throw new XPathException( "Duplicate value of the order property " + ixOrder );
			else
				return true;
		}
		
		// add fact to the content and verify the recursion
		
		tupleContent.put(ixOrder, ixFact);
		
		// The loop check needs the owning tuple. If it is not set yet, setTuple runs the check
		// later.
		if( (ixFact instanceof BaseIXTuple) && (baseTuple != null) )
			checkRecurse( new HashSet<BaseIXTuple>() );
		
		return true;
	}
	
	private void checkIsNillAction() throws XPathException
	{
		if( baseTuple.getAttributeBooleanValue( XMLFragment.nil, false )) 
			throw new XPathException( "Tuple with xsi:nil=\"true\" cannot have content" );
	}
	
	/**
	 * Each child branch gets its own copy of the visited set. A tuple reached through two sibling
	 * branches is therefore allowed, and only a repeat along one path fails.
	 */
	private void checkRecurse( HashSet<BaseIXTuple> checkSet ) throws XPathException
	{
		if( checkSet.contains(baseTuple) )
			throw new XPathException( "Two tuples refers one to the other in a loop." );
			
		checkSet.add(baseTuple);

		// do recurision

		Collection<BaseIXFact> children = tupleContent.values();

		for( BaseIXFact iFact: children )

			if( iFact instanceof BaseIXTuple ) 
				((BaseIXTuple)iFact).content.checkRecurse( (HashSet<BaseIXTuple>)checkSet.clone() );
	}

	public void setTarget(String target) 
	{
		this.target = target;
	}

	public void setTuple(BaseIXTuple baseTuple) throws XPathException 
	{
		this.baseTuple = baseTuple;
		
		if( this.baseTuple != null )
		{
			// Runs the nil check for facts that addFact accepted before the tuple was known.
			if( checkIsNillDelayed == true )
				checkIsNillAction();

			checkRecurse( new HashSet<BaseIXTuple>() );
		}
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		
		if( baseTuple != null )
			sb.append( baseTuple.toString() );
		else
			sb.append( "No Base Tuple" ); 
			
		sb.append( "\n" );

		if( tupleContent != null )
			sb.append( tupleContent.toString() );
		else
			sb.append( "No Content" );

		return sb.toString();
	}
	
	
}
