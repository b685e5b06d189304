/*
 * Identifies a table row by the segment and scenario of an XBRL context, so that rows from
 * contexts with the same dimensional qualifiers share one key. The constructor reads both
 * containers and fixes the hash at once. equals and hashCode let the key work in hash maps.
 * passFilter tests whether another context carries at least this key's segment and scenario items.
 * getMembersArrayList turns the explicit and typed members of both containers into Member objects
 * tied to dimensions resolved through an XDTProcessor.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.rs.lic.LicenseVerificationException;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

/***
 * Rows are generated with a context.
 * This object identifies a row by the segment and scenario of its context.
 *				
 */
public class RowKey {
	/***
	 * Used in combination with "equals" is to test if two objects
	 *        are identical
	 */
	private int 		hashCode	= 0;
	private XBRLSegment segment		= null;
	private XBRLScenario scenario	= null;
	
	public static RowKey EMPTYROWKEY = new RowKey();
	

	/**
	 * Constructor 
	 * @param context
	 */	
	public RowKey( XBRLContext context ){		
		// The containers are read once and the hash is cached, so changing them while the key sits
		// in a hash collection leaves the stored hash out of date.
		segment = context.getEntity().getSegment();
		scenario = context.getScenario();		
		
		
		// Trace for a context with neither container: the hash starts at 1, becomes 245234511*1+0,
		// then 245234511*245234511+0 with int overflow, which is exactly what EMPTYROWKEY
		// computes.
		hashCode = 1;
		final int prime = 245234511;
		// A null or empty container adds 0, so a context without a segment and one with an empty
		// segment hash alike.
		hashCode = prime * hashCode + (segment!= null && !segment.isEmpty() ? segment.hashCode() : 0);
		hashCode = prime * hashCode + (scenario!= null && !scenario.isEmpty() ? scenario.hashCode() : 0);
	}
	
	private RowKey(){
		// Same hash the context constructor gives a key without segment and scenario
		final int prime = 245234511;
		hashCode = prime * (prime * 1 + 0) + 0;
		
		segment = null;
		scenario = null;
	}
	
	/**
	 * True if the context can be filtered with the filters of this object
	 * @param context
	 * @return
	 */
	public boolean passFilter(XBRLContext context){
		// This key acts as the filter. A context passes when its segment and scenario are empty
		// exactly where this key's are, and, where both exist, each item of this key's container
		// matches some item of the context's.
		XBRLSegment seg2 = context.getEntity().getSegment();
		XBRLScenario sce2 = context.getScenario();
		
		boolean segempty1, segempty2, sceempty1, sceempty2;
		
		// Special care with empty segments
		segempty1 = this.segment == null 		  ? true :  !this.segment.getElements().hasNext();  
		segempty2 =         seg2 == null 		  ? true :  !        seg2.getElements().hasNext();  
		sceempty1  = this.scenario == null ? true :  !this.scenario.getElements().hasNext();  
		sceempty2 =         sce2 == null 		  ? true :  !        sce2.getElements().hasNext();		
		
		// A key without segment items never passes a context that has some, and the reverse also
		// fails, even though the subset test below would accept an empty subset.
		if ( segempty1 != segempty2 )	return false;
		if ( sceempty1 != sceempty2 )	return false;
		
		// Example: a key segment {dimA=m1} passes a context segment {dimA=m1, dimB=m2}, but a key
		// with both members fails against a context with only dimA=m1.
		if ( (seg2 != null && this.segment != null 		) && !checkContains( seg2, this.segment ))
			return false;
		
		if ( (sce2  != null && this.scenario != null 	) && !checkContains(sce2, this.scenario) )
			return false;
		
		
		return true;
	}
	
	private boolean checkContains(XBRLDimensionsContainer superContainer, XBRLDimensionsContainer subContainer){
		// A container trivially contains itself. Otherwise every fragment of subContainer needs an
		// s_equal2 match in superContainer, which is rescanned from the start for each fragment;
		// an empty subContainer returns true.
		if ( superContainer == subContainer )
			return true;
		
		Iterator frags = subContainer.getElements();
		while ( frags.hasNext() ){
			boolean match = false;
			
			XMLFragment f = (XMLFragment)frags.next();
			Iterator contelems = superContainer.getElements();
			while ( !match && contelems.hasNext() ){
				XMLFragment contelem = (XMLFragment)contelems.next();
				if ( contelem.s_equal2(f) ) match = true;
			}
			
			// One unmatched fragment ends the search with false.
			if ( !match )
				return false;
		}
		
		return true;	
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {		
		
		// Any object that is not a RowKey, including null, is unequal.
		if ( obj instanceof RowKey ){
			
			// When this scenario is null, the other key may have a null or empty scenario;
			// otherwise the container's own equals decides. The segment below follows the same
			// rule.
			if ( this.scenario == null )
				if ( ((RowKey)obj ).scenario== null || ((RowKey)obj ).scenario.isEmpty() )
					;
				else
					return false;
			else if ( !this.scenario.equals(((RowKey)obj ).scenario) )
				return false;

			if ( this.segment == null )
				if ( ((RowKey)obj ).segment == null || ((RowKey)obj ).segment.isEmpty() )
					;
				else
					return false;
			else if ( !this.segment.equals(((RowKey)obj ).segment) )
				return false;
			return true;
		}else
			return false;
	}
	
	public ArrayList<Member<?>> getMembersArrayList() throws XBRLValidationException{
		ArrayList<Member<?>> members = new ArrayList<Member<?>>();
		// 3 = segment dimensions, 4 = scenario dimensions
		processContainer( segment, members, 3 );		
		// Segment members come first in the list, then scenario members; a null container adds
		// nothing.
		processContainer( scenario, members, 4 );		
		
		return members;
	}
	
	private void processContainer(XBRLDimensionsContainer container, ArrayList<Member<?>> members, int dimension_category) throws  XBRLValidationException{
		if ( container == null )
			return ;
		
		Iterator<XMLFragment>	 elements = container.getElements();
		XDTProcessor xdt;
		try {
			// Dimensions are resolved by QName through a processor built from the object that
			// holds the container.
			xdt = XDTProcessor.create(container.getContainer());
		} catch (LicenseVerificationException e) {
			// No license: the container is skipped
			return;
		} catch ( XBRLValidationException e ) {
			throw e;
		}
				
		while ( elements.hasNext() ){
			XMLFragment xmlfrag = elements.next();
			
			// Only explicitMember and typedMember children are converted; any other element is
			// ignored.
			if ( XDTProcessor.explicitMemberContainerQName.equals(xmlfrag.getNodeName()) ){ // xbrldi:explicitMember
				// Find the virtual dimension to which belongs
				QName xdtdim = xmlfrag.getAttributeQNameValue( XDTProcessor.dimensionQName );				
				
				XDTDimension dimension = xdt.getDimension( xdtdim );
				Dimension useddimension = null;
				
				// A dimension known to the processor becomes an EDimension with the segment or
				// scenario category; an unknown QName becomes an UndefDimension of the matching
				// type. Each member gets its own new dimension object.
				if ( dimension != null ){
					useddimension = new EDimension( null, dimension, dimension_category ); 
				}else{
					useddimension = new UndefDimension( xdtdim, Dimension.DimensionType.EXPLICIT ); 
				}
				
				MemberQName value = new MemberQName( xmlfrag.getQNameValue(), useddimension );
				useddimension.addMember( value );	
				
				members.add( value );
			}else if ( XDTProcessor.typedMemberContainerQName.equals(xmlfrag.getNodeName()) ){ // XBRL_DI_NS:typedMember
				// Find the virtual dimension to which belongs
				QName xdtdim = xmlfrag.getAttributeQNameValue( XDTProcessor.dimensionQName );				
				
				XDTDimension dimension = xdt.getDimension( xdtdim );
				Dimension useddimension = null;
				
				if ( dimension != null ){
					useddimension = new EDimension( null, dimension, dimension_category ); 
				}else{
					useddimension = new UndefDimension( xdtdim, Dimension.DimensionType.TYPED ); 
				}
				
				// The typed value is the first child element of the typedMember.
				XMLFragment frag = xmlfrag.getNthElement(0);
				
				XMLFragmentMember value = new XMLFragmentMember( frag, useddimension, null );	
				useddimension.addMember( value );
				
				members.add( value );
			}			
		}
		
	}	
}
