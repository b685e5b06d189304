package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLNamespaceContext;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptRelationParameters;
import com.elbeno.xbrl.om.formula.functions.reusable.RC_XFI_concept_relationships;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Implements xfi:concept-relationships. Every accepted call form, with 3 to 7 arguments, is mapped
 * onto one 7-argument array: node, linkrole, arcrole, axis, distance, link, arc. Relationships are
 * then collected from the given concept, or from the root wildcard, and one node is returned per
 * relationship found.
 */
public class XFI_concept_relationships extends XFFunctionMultiArguments
{
	private static final long serialVersionUID = 1786293782494279534L;

	/**
	 * Axis names accepted by the function. getText returns the hyphenated spelling used in calls,
	 * e.g. "sibling-or-descendant".
	 */
	public static enum Axis
	{
		child("child"),
		descendant("descendant"),
		parent("parent"),
		ancestor("ancestor"),
		sibling("sibling"),
		siblingOrDescendant("sibling-or-descendant");
		
		private String value = null;
		
		private Axis(String value)
		{
			this.value = value;
		}
		
		public String getText()
		{
			return value;
		}
		
		/**
		 * Matching ignores case, so "Child" also gives child. Any other text, including the
		 * constant name "siblingOrDescendant", throws XFIEInvalidConceptRelationParameters. A null
		 * str throws NullPointerException from equalsIgnoreCase.
		 */
		public static Axis fromString(String str) throws XFException
		{
			if (str.equalsIgnoreCase("child"))
				return child;
			if (str.equalsIgnoreCase("descendant"))
				return descendant;
			if (str.equalsIgnoreCase("parent"))
				return parent;
			if (str.equalsIgnoreCase("ancestor"))
				return ancestor;
			if (str.equalsIgnoreCase("sibling"))
				return sibling;
			if (str.equalsIgnoreCase("sibling-or-descendant"))
				return siblingOrDescendant;
			
			throw new XFIEInvalidConceptRelationParameters(str);
		}
	}
	
	/* Wildcard concept name: when passed as the source, relationships are collected from the network roots.
	 */
	public static final QName root = new QName("http://www.xbrl.org/2008/function/instance", "root", "xfi");

	/**
	 * Rewrites the call into the 7-slot argument array once. If no known form matches, only slot 0
	 * is filled and argumentsResolved stays false, so a later call tries the mapping again.
	 */
	@Override
	public void checkArguments(ExpressionVisitor visitor) throws XPathException 
	{
		// Once mapped, the array already holds the rewritten arguments, and mapping them again
		// would shift them a second time.
		if (argumentsResolved)
			return;
		
		/* Without a visitor the argument count is not checked.
		 */
		if (visitor != null)
			checkArgumentCount(getDetails().minArguments, getDetails().maxArguments);
		
		if (incomingArguments != null)
		{
			/* The full function signature is:
			 *  concept-relationships($nodes as node()*, 
             *                        $linkroles as (xs:string? | xs:QName?), 
             *                        $arcroles as (xs:string? | xs:QName?), 
             *                        $Axis as xs:string, 
             *                        $end-distance as xs:int?, 
             *                        $link as xs:QName?, 
             *                        $arc as xs:QName?
             *                       ) 
			 *
			 * Shorter calls are mapped onto the 7 arguments, filling in default values
			 * where an argument has been left out.
			 */
			argument = new Expression[7];
			// The first argument is in the same position in every call form, so it is copied
			// before the forms are told apart.
			argument[0] = incomingArguments[0];
			
			Container container = getContainer();
			
			// Forms are told apart by argument count and, for 4 to 6 arguments, by the static item
			// type of a literal argument. A non-literal in the probed position leaves the call
			// unmapped.
			switch(incomingArguments.length)
			{
				case 3:
				
					/*  $nodes as node()*, $arcroles , $Axis */

					// link role is set to default
					argument[1] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"), container);
					// In the 3-argument form the second argument is the arcrole and the third the
					// axis. The axis is evaluated now, at compile time, so the default distance is
					// fixed before any fact is seen.
					argument[2] = incomingArguments[1];

					// axis is set to the given last argument
					argument[3] = incomingArguments[2];

					// Evaluate axis as e.g. "descendant" and based on that set the distance argument
					String axis = argument[3].evaluateAsString(visitor.makeDynamicContext()).toString();
					
					// distance is 0 for the descendant and ancestor axes, 1 otherwise
					argument[4] = Literal.makeLiteral(new Int64Value(!"descendant".equals(axis) && !"ancestor".equals(axis) ? 1L : 0L, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false), container);
					// Empty sequences evaluate to null in iterate, so link and arc reach the
					// collector as null.
					argument[5] = Literal.makeEmptySequence(container);
					argument[6] = Literal.makeEmptySequence(container);

					// Everyone is now set
					argumentsResolved = true;
					break;
					
				case 4:
					
				    // Only a literal has a static item type that can be read here. Any other 4th
				    // argument leaves this form unmapped.
				    if (incomingArguments[3] instanceof Literal)
				    {
				    	/* detect the type of the 4th argument */
					    ItemType type = ((Literal) incomingArguments[3]).getItemType();
					    
					    /* $nodes as node()*, $linkroles , $arcroles , xs:string 
					     */
					    if (type == BuiltInAtomicType.STRING)
					    {
							// A string 4th argument is the axis, which means the linkrole, arcrole
							// and axis were all given in place.
							argument[1] = incomingArguments[1];
							argument[2] = incomingArguments[2];
							argument[3] = incomingArguments[3];
							
							String axis2 = argument[3].evaluateAsString(visitor.makeDynamicContext()).toString();
							
							// distance is 0 for the descendant and ancestor axes, 1 otherwise
							argument[4] = Literal.makeLiteral(new Int64Value(!"descendant".equals(axis2) && !"ancestor".equals(axis2) ? 1L : 0L, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false), container);
							argument[5] = Literal.makeEmptySequence(container);
							argument[6] = Literal.makeEmptySequence(container);
	
							// Everyone is now set
							argumentsResolved = true;
					    }
					    else
					    if (type == BuiltInAtomicType.NUMERIC || 
							type == BuiltInAtomicType.INTEGER ||
							type == BuiltInAtomicType.NON_NEGATIVE_INTEGER)
					    {
	    	                // link role is set to default
	    					argument[1] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"), container);
	    					// A numeric 4th argument means the linkrole was left out, so each
	    					// given argument moves one slot right. For example, the 2nd argument
	    					// (arcrole) goes to slot 2 and the 4th (distance) to slot 4.
	    					argument[2] = incomingArguments[1];
	
	    					// axis
							argument[3] = incomingArguments[2];
							
	    					// if it's already non negative, then no need to add cast
							if (type != BuiltInAtomicType.NON_NEGATIVE_INTEGER)
								argument[4] = new CastExpression(incomingArguments[3], BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
							else
								argument[4] = incomingArguments[3];
							
	    					// link and arc are left out
							argument[5] = Literal.makeEmptySequence(container);
							argument[6] = Literal.makeEmptySequence(container);
	    					
	    					// Everyone is now set
	    					argumentsResolved = true;
					    }
					    else
					    if (type == BuiltInAtomicType.QNAME)
					    {
							/*  $nodes as node()*, $arcroles , $Axis, xs:QName? */
	
							// link role is set to default
							argument[1] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"), container);
							// A QName 4th argument is the link name. The linkrole is defaulted and
							// the distance is derived from the axis, as in the 3-argument form.
							argument[2] = incomingArguments[1];
	
							// axis
							argument[3] = incomingArguments[2];

							String axis2 = argument[3].evaluateAsString(visitor.makeDynamicContext()).toString();
							
							// distance is 0 for the descendant and ancestor axes, 1 otherwise
							argument[4] =  Literal.makeLiteral(new Int64Value(!"descendant".equals(axis2) && !"ancestor".equals(axis2) ? 1L : 0L, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false), container);
							// The 4th argument fills the link slot, not the distance slot.
							argument[5] = incomingArguments[3];

							// Linkbase arc QName is not set.
							argument[6] = Literal.makeEmptySequence(container);
							
							// Everyone is now set
							argumentsResolved = true;
					    }
				    }
					break;
					
				case 5:
					
				    // The 4th argument's type selects the form. A string means linkrole, arcrole
				    // and axis were given. A number or a QName means the linkrole was left out.
				    if (incomingArguments[3] instanceof Literal)
				    {
				    	/* detect the type of the 4th argument */
					    ItemType type = ((Literal) incomingArguments[3]).getItemType();
					
					    /* $nodes as node()*, $linkroles , $arcroles , xs:string , node()?
					     */
					    if (type == BuiltInAtomicType.STRING)
					    {
						    /* detect the type of the 5th argument */
						    type = incomingArguments[4] instanceof Literal ? ((Literal) incomingArguments[4]).getItemType() : null;
	
						    // A non-literal 5th argument leaves this form unmapped. Its type decides
						    // whether it is the distance or the link name.
						    if (type == BuiltInAtomicType.NUMERIC || 
								type == BuiltInAtomicType.INTEGER || 
								type == BuiltInAtomicType.NON_NEGATIVE_INTEGER)
						    {
								// link roles & arc roles
								argument[1] = incomingArguments[1];
								argument[2] = incomingArguments[2];
		
								// axis
								argument[3] = incomingArguments[3];
		
								// distance; only xs:integer gets a cast
		    					if (type == BuiltInAtomicType.INTEGER)
		    						argument[4] = new CastExpression(incomingArguments[4], BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
		    					else
		    						argument[4] = incomingArguments[4];
		    					
		    					// link and arc are left out
								argument[5] = Literal.makeEmptySequence(container);
								argument[6] = Literal.makeEmptySequence(container);
		    					
		    					// Everyone is now set
		    					argumentsResolved = true;
						    }
						    else
						    if (type == BuiltInAtomicType.QNAME)
						    {
								// link roles & arc roles
								argument[1] = incomingArguments[1];
								argument[2] = incomingArguments[2];
		
								// axis
								argument[3] = incomingArguments[3];
		
								String axis2 = argument[3].evaluateAsString(visitor.makeDynamicContext()).toString();
								
								// distance is 0 for the descendant and ancestor axes, 1 otherwise
								argument[4] =  Literal.makeLiteral(new Int64Value(!"descendant".equals(axis2) && !"ancestor".equals(axis2) ? 1L : 0L, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false), container);
								// Here the 5th argument is the link QName and the distance comes
								// from the axis.
								argument[5] = incomingArguments[4];
								
								// arc is left out
								argument[6] = Literal.makeEmptySequence(container);
							
								// Everyone is now set
								argumentsResolved = true;
						    }
					    }
	
					    /* $nodes as node()*, $arcroles , $Axis , xs:int? , xs:QName? 
					     */
					    else
					    if (type == BuiltInAtomicType.NUMERIC || 
							type == BuiltInAtomicType.INTEGER ||
							type == BuiltInAtomicType.NON_NEGATIVE_INTEGER
					    )
					    {
	    	                // link role is set to default
	    					argument[1] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"), container);
	    					// Form: arcrole, axis, distance, link. The linkrole is defaulted.
	    					argument[2] = incomingArguments[1];
	
	    					// axis
							argument[3] = incomingArguments[2];
							
	    					// distance; only xs:integer gets a cast
							if (type == BuiltInAtomicType.INTEGER)
								argument[4] = new CastExpression(incomingArguments[3], BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
							else
								argument[4] = incomingArguments[3];
	
							// link is kept as given
							argument[5] = incomingArguments[4];
							
							// arc is left out
							argument[6] = Literal.makeEmptySequence(container);
	    					
	    					// Everyone is now set
	    					argumentsResolved = true;
					    }

					    /* $nodes as node()*, $arcroles , $Axis , xs:QName? , xs:QName? 
					     */
					    else
					    if (type == BuiltInAtomicType.QNAME)
					    {
							// link role is set to default
							argument[1] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"), container);
							// Two QNames follow the axis: the link name, then the arc name.
							argument[2] = incomingArguments[1];
	
							// axis
							argument[3] = incomingArguments[2];

							String axis2 = argument[3].evaluateAsString(visitor.makeDynamicContext()).toString();
							
							// distance is 0 for the descendant and ancestor axes, 1 otherwise
							argument[4] = Literal.makeLiteral(new Int64Value(!"descendant".equals(axis2) && !"ancestor".equals(axis2) ? 1L : 0L, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false), container);

							// link and arc are kept
							argument[5] = incomingArguments[3];
							argument[6] = incomingArguments[4];
							
							// Everyone is now set
							argumentsResolved = true;
					    }
				    }

					break;
					
				case 6:
					
				    // For 6 arguments the 4th argument's type selects the form. Numeric selects
				    // the linkrole-omitted form. String selects the full forms, which are then
				    // split by the 5th argument's type.
				    if (incomingArguments[3] instanceof Literal)
				    {
				    	/* detect the type of the 4th argument */
					    ItemType type = ((Literal) incomingArguments[3]).getItemType();
					
					    if (type == BuiltInAtomicType.NUMERIC || 
							type == BuiltInAtomicType.INTEGER ||
							type == BuiltInAtomicType.NON_NEGATIVE_INTEGER)
					    {
	                        /*  $nodes as node()*, $arcroles , $Axis , distance , xs:QName? , xs:QName?  */
			
	    	                // link role is set to default
							argument[1] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"), container);
							argument[2] = incomingArguments[1];
		
							// axis is copied
							argument[3] = incomingArguments[2];
	
							// distance
							if (type != BuiltInAtomicType.NON_NEGATIVE_INTEGER)
								argument[4] = new CastExpression(incomingArguments[3], BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
	    					else
	    						argument[4] = incomingArguments[3];
	    					
							// The last two arguments fill the link and arc slots.
							argument[5] = incomingArguments[4];
							argument[6] = incomingArguments[5];
							
	    					// Everyone is now set
	    					argumentsResolved = true;
					    }
					    else
					    if (type == BuiltInAtomicType.STRING)
					    {
					    	/* detect the type of the 5th argument */
						    ItemType lastType = incomingArguments[4] instanceof Literal ? ((Literal) incomingArguments[4]).getItemType() : null;
						
						    // A QName 5th argument gives the form linkrole, arcrole, axis, link,
						    // arc, with the distance derived from the axis.
						    if (lastType == BuiltInAtomicType.QNAME)
						    {
	                            /*  $nodes as node()*, $linkroles , $arcroles , $Axis , xs:QName? , xs:QName?  */
		    	                
								// copied "as is"
								argument[1] = incomingArguments[1];
								argument[2] = incomingArguments[2];
								argument[3] = incomingArguments[3];
			
								String axis2 = argument[3].evaluateAsString(visitor.makeDynamicContext()).toString();
								
								// distance is 0 for the descendant and ancestor axes, 1 otherwise
								argument[4] = Literal.makeLiteral(new Int64Value(!"descendant".equals(axis2) && !"ancestor".equals(axis2) ? 1L : 0L, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false), container);
		
								// link and arc are kept
								argument[5] = incomingArguments[4];
								argument[6] = incomingArguments[5];
		
		    					// Everyone is now set
		    					argumentsResolved = true;
						    }
						    else
						    if (lastType == BuiltInAtomicType.NUMERIC ||
						    	lastType == BuiltInAtomicType.INTEGER ||
						    	lastType == BuiltInAtomicType.NON_NEGATIVE_INTEGER)
						    {
								// copied "as is"
								argument[1] = incomingArguments[1];
								argument[2] = incomingArguments[2];
								argument[3] = incomingArguments[3];
								
								if (type != BuiltInAtomicType.NON_NEGATIVE_INTEGER)
									argument[4] = new CastExpression(incomingArguments[4], BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
								else
									argument[4] = incomingArguments[4];
								
								// The 6th argument fills the link slot and the arc is left out.
								argument[5] = incomingArguments[5];
								argument[6] = Literal.makeEmptySequence(container);
								
		    					// Everyone is now set
		    					argumentsResolved = true;
						    }
					    }
				    }
					break;
					
				case 7:
					
					/* This is the most complete call
					 * $nodes as node()*, $linkroles , $arcroles , xs:string , xs:int?, xs:QName?, xs:QName?
                     */
					
    	            // everything copied
					argument[1] = incomingArguments[1];
					argument[2] = incomingArguments[2];
					argument[3] = incomingArguments[3];
		
					// distance is always cast
					argument[4] = new CastExpression(incomingArguments[4], BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
			
					argument[5] = incomingArguments[5];
					argument[6] = incomingArguments[6];
							
					// Everyone is now set
					argumentsResolved = true;
					
					break;
			}
		}
		
		/* We do a general checkArgument for all arguments #0 to #6
		 */
		if (argumentsResolved)
			for(int i=0; i<argument.length; i++)
				checkArgument(i, visitor);
	}
	
	/**
	 * Maps the arguments if that has not been done yet, then resolves the concept, role sets, axis
	 * and distance, and collects relationships. An unknown concept or an unmatched arcrole gives
	 * an empty sequence, not an error.
	 */
	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException 
	{
		/* Map the incoming arguments onto the full 7-argument form.
		 */
		checkArguments(null);
		if (!argumentsResolved)
			throw new XPathException("xfi:concept-relationships: the arguments do not match any accepted call form");

		DTSContainer container = getFormulaProcessor().getContainer();
		
		// The first argument is cast to QNameValue, so it must evaluate to a single xs:QName.
		QNameValue qvalue = (QNameValue)argument[0].evaluateItem(context);
		
		XMLElementDefinition concept = null;
		
		/* If the wildcard element has been passed in, then we don't have any concept, and the collecting code 
		 * gets a null concept.
		 */
		if (!root.equals(XMLTools.javaxQName(qvalue)))
		{
			// An unknown concept QName yields an empty result rather than an error.
			concept = container.getConcept(XMLTools.javaxQName(qvalue));
			if (concept == null)
				return EmptyIterator.emptyIterator();
		}
		
		Item linkRoleArg = argument[1].evaluateItem(context);
		// A missing or empty linkrole falls back to the standard link role.
		String linkRole = "http://www.xbrl.org/2003/role/link";
		if (linkRoleArg != null)
		{
			String lr = linkRoleArg.getStringValue();
			if (!lr.isEmpty())
				linkRole = lr;
		}
		
		List linkRoles = container.getRoleType(linkRole);
		
		Item arcRoleArg = argument[2].evaluateItem(context);
		String arcRole = "";
		if (arcRoleArg != null)
		{
			String ar = arcRoleArg.getStringValue();
			if (!ar.isEmpty())
				arcRole = ar;
		}
		
		// With no arcrole type found nothing can match, so the function returns before the axis
		// and distance are read. An invalid axis is therefore not reported in this case.
		List arcRoles = container.getArcroleType(arcRole);
		if (arcRoles.isEmpty())
			return EmptyIterator.emptyIterator();
		
		// Axis text is matched ignoring case. Unknown text throws
		// XFIEInvalidConceptRelationParameters.
		Axis axis = Axis.fromString(((StringValue)argument[3].evaluateItem(context)).getStringValue());
		
		// The distance is read as a decimal and narrowed with BigDecimal.intValue, e.g. 2.0 gives
		// 2.
		int distanceArg = ((NumericValue)argument[4].evaluateItem(context)).getDecimalValue().intValue();
		// Checked again as nonNegativeInteger, so a distance of -1 raises the validation error
		// here instead of reaching the collector.
		ValidationFailure failure = Int64Value.makeDerived(distanceArg, BuiltInAtomicType.NON_NEGATIVE_INTEGER).validateAgainstSubType(BuiltInAtomicType.NON_NEGATIVE_INTEGER); 
		if (failure != null)
			throw failure.makeException("xfi:concept-relationships");

		QNameValue linkArg = (QNameValue)argument[5].evaluateItem(context);
		QNameValue arcArg = (QNameValue)argument[6].evaluateItem(context);
		
		ArrayList<XBRLRelationship> rsList = new ArrayList<>();
		
		RC_XFI_concept_relationships.collectRelationships(
			rsList, 
			new HashSet<>(),
			RC_XFI_concept_relationships.Axis.fromXFIAxis(axis),
			concept, // null for the wildcard root
			linkRoles,
			arcRoles,
			distanceArg, 
			linkArg,  // may be null
			arcArg,  // may be null
			false);
		
		/* Return an iterator over one node per relationship.
		 */
		ArrayList<NodeInfo> rsNodes = new ArrayList<>(rsList.size());
		
		// Relationships whose source is the root wildcard produce no node and are dropped, so the
		// result can be shorter than rsList.
		for(XBRLRelationship rs : rsList)
		{
			NodeInfo nodeInfo = buildNodeFromRelationship(rs);
			if (nodeInfo != null)
				rsNodes.add(nodeInfo);
		}
		
		return new ListIterator(rsNodes);
	}
	
	/* Builds an XMLFragment describing the relationship:
	 * 
	 *  <rs:relationship name="..." fromConcept="..." toConcept="...">
	 *      <rs:link name="..."/>
	 *  </rs:relationship>
	 */
	private static NodeInfo buildNodeFromRelationship(XBRLRelationship rel)
	{
		XMLFragment fromNode = rel.getFrom();
		
		/* A relationship coming from the wildcard root is skipped.
		 */
		if (root.equals(fromNode.getNodeName()))
			return null;

		/*
		 * <rs:relationship>
		 */
		XMLFragment relFragment = new XMLFragment(
			rel.getContainer(),
			new QName("http://www.reportingstandard.com/2014/RSRelationshipType", 
					  "relationship", 
					  XBRLNamespaceContext.fixRemoveRSPrefix(XBRLNamespaceContext.getStaticPrefix("http://www.reportingstandard.com/2014/RSRelationshipType"))));
		// name holds the relationship element's QName.
		relFragment.addAttribute("name", rel.getNodeName());
		
		// Only item and tuple concepts give their QName as fromConcept. Any other source is
		// written as xfi:root.
		if (fromNode instanceof XBRLItem || fromNode instanceof XBRLTuple)
		{
			relFragment.addAttribute("fromConcept", ((XMLElementDefinition)fromNode).getQName());
		}
		else
		{
			relFragment.addAttribute("fromConcept", root);
		}
		
		XMLFragment toNode = rel.getTo();
		
		// A target that is neither an item nor a tuple gets no toConcept attribute.
		if (toNode instanceof XBRLItem || toNode instanceof XBRLTuple)
		{
			relFragment.addAttribute("toConcept", ((XMLElementDefinition)toNode).getQName());
		}
		
		/* The relationship element may also have parameter attributes
		 */
		for (XBRLAttribute a : GeneralIterable.asIterator(rel.getAllAttributes()))
			relFragment.addAttribute(a.getSimpleType(),
				                     a.getNodeName().getLocalPart(), 
				                     a.getStringValue(), 
				                     a.getNodeName().getPrefix(), 
				                     a.getNodeName().getNamespaceURI());

		/* <rs:link>
		 */
		XBRLExtendedLink link = rel.getParentXBRL();
		// A relationship without a parent extended link gets no rs:link child.
		if (link != null)
		{
			XMLFragment linkFragment = new XMLFragment(
				relFragment.getContainer(),
				new QName("http://www.reportingstandard.com/2014/RSRelationshipType", 
						  "link", 
						  XBRLNamespaceContext.fixRemoveRSPrefix(XBRLNamespaceContext.getStaticPrefix("http://www.reportingstandard.com/2014/RSRelationshipType"))));
			// name holds the linkbase type of the parent link.
			linkFragment.addAttribute("name", link.getLinkbaseType());
			
			/* link may have other attributes, such as xlink:role
			 */
			for (XBRLAttribute a : GeneralIterable.asIterator(link.getAllAttributes()))
				linkFragment.addAttribute(a.getSimpleType(),
					                      a.getNodeName().getLocalPart(), 
					                      a.getStringValue(), 
					                      a.getNodeName().getPrefix(), 
					                      a.getNodeName().getNamespaceURI());

			relFragment.addChild(linkFragment);
		}
		
		return relFragment;
	}
}
