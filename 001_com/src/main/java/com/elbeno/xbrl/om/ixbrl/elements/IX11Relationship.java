/*
 * Models an ix:relationship element in the 2013 inline XBRL namespace. The public constructor
 * attaches it to an HTML document, then appends the source fact's id and a target reference to two
 * space-separated ref lists, skipping any entry already listed.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11Relationship extends BaseIXRelationship {
	private static final long serialVersionUID = -5612920300935568331L;

	public static final QName qnIX = new QName( "http://www.xbrl.org/2013/inlineXBRL", "relationship", "ix" );
	public static final StructuredQName sqnIX = new StructuredQName( "ix", "http://www.xbrl.org/2013/inlineXBRL", "relationship" );


	/**
	 * Builds an element from the owner alone, for clone; no refs are set.
	 */
	private IX11Relationship( DTSContainer locOwner )
	{
		super( locOwner );
	}

	/**
	 * Constructor IX11Relationship
	 * 
	 * @param locOwner HTMLDocumentImpl
	 * @param from BaseIXFact
	 * @param to String
	 */
	public IX11Relationship( HTMLDocumentImpl locOwner, BaseIXFact from, String to )
	{
		super( locOwner, qnIX );

		addIXFromRef( from );
		addIXToRef( to );
	}
	
	/**
	 * @param from 
	 * 
	 */
	private void addIXFromRef( BaseIXFact from )
	{
		String id = from.getId();
		String[] refs = fromRefs();
		
		// With no refs yet the id starts the list; otherwise a matching id returns early, else it
		// is appended after a space, e.g. "f1" plus "f2" gives "f1 f2".
		if( refs == null )
			setIXFromRefs( id );

		else {
			for( int i = 0; i < refs.length; i++ )
				if( refs[i].equals( id ))
					return;

			setIXFromRefs( String.format( "%s %s",getIXFromRefs(), id ));
		}
	}
	
	/**
	 * @param to 
	 * 
	 */
	private void addIXToRef( String to )
	{
		String[] refs = toRefs();
		
		// Same rule as the from list: a target already listed is not added twice.
		if( refs == null )
			setIXToRefs( to );

		else {
			for( int i = 0; i < refs.length; i++ )
				if( refs[i].equals( to ))
					return;

			setIXToRefs( String.format( "%s %s",getIXToRefs(), to ));
		}
	}

	/**
	 * Method clone
	 * 
	 * @param locOwner
	 * 
	 * @return IX11Relationship
	 */
	@Override
	public IX11Relationship clone( DTSContainer locOwner )
	{
		return new IX11Relationship( locOwner );
	}
}
