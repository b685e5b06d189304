/*
 * A lazily created singleton set of the unprefixed attribute names used by inline XBRL 1.0
 * elements, plus name constants that other classes use for attribute lookups. The building flag
 * lets the constructor fill the set and then locks add, while remove always throws, so once built
 * the set cannot grow or shrink through those two methods. getInstance returns the same set on
 * every call after the first.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import java.util.HashSet;

import javax.xml.namespace.QName;

public class IX10Attributes extends HashSet<QName>
{
	/**
	 * True only while the constructor runs; add checks it to choose between inserting and
	 * throwing.
	 */
	protected boolean	building	= false;

	private static final long	serialVersionUID	= 7860238622226155842L;

	/**
	 * Created by the first getInstance call and returned unchanged afterwards.
	 */
	private static IX10Attributes	instance	= null;
	
	public static final String			arcroleLocal					= "arcrole";
	/**
	 * Each constant has an empty namespace URI and empty prefix, so it matches only unqualified
	 * attributes.
	 */
	public static final QName			qnIXArcrole						= new QName("", arcroleLocal, "");
	
	public static final String contextRefLocal						="contextRef";
	public static final QName			qnIXContextRef					= new QName("", contextRefLocal, "");
	
	public static final String			decimalsLocal					= "decimals";
	public static final QName			qnIXDecimals					= new QName("", "decimals", "");
	
	public static final QName			qnIXEscape						= new QName("", "escape", "");
	
	public static final QName			qnIXFootnoteID					= new QName("", "footnoteID", "");
	public static final QName			qnIXFootnoteLinkRole			= new QName("", "footnoteLinkRole", "");
	public static final QName			qnIXFootnoteRefs				= new QName("", "footnoteRefs", "");
	public static final QName			qnIXFootnoteRole				= new QName("", "footnoteRole", "");
	public static final QName			qnIXFormat						= new QName("", "format", "");
	
	public static final QName			qnIXId							= new QName("", "id", "");
	
	public static final QName			qnIXName						= new QName("", "name", "");
	
	public static final QName			qnIXPrecision					= new QName("", "precision", "");
	public static final QName			qnIXOrder						= new QName("", "order", "");

	public static final QName			qnIXScale						= new QName("", "scale", "");
	public static final QName			qnIXSign						= new QName("", "sign", "");
	
	public static final QName			qnIXTarget						= new QName("", "target", "");
	public static final QName			qnIXTitle						= new QName("", "title", "");
	public static final QName			qnIXTupleID						= new QName("", "tupleID", "");
	public static final QName			qnIXTupleRef					= new QName("", "tupleRef", "");
	public static final QName			qnIXUnitRef						= new QName("", "unitRef", "");

	protected IX10Attributes()
	{
		super();		
		// Must be set before the adds below, because add throws whenever building is false.
		building = true;
		
		this.add(qnIXArcrole);
		this.add(qnIXContextRef);
		this.add(qnIXDecimals);
		this.add(qnIXEscape);
		this.add(qnIXFootnoteID);
		this.add(qnIXFootnoteLinkRole);
		this.add(qnIXFootnoteRefs);
		this.add(qnIXFootnoteRole);
		this.add(qnIXFormat);
		this.add(qnIXId);
		this.add(qnIXName);
		this.add(qnIXPrecision);
		this.add(qnIXOrder);
		this.add(qnIXScale);
		this.add(qnIXSign);
		this.add(qnIXTarget);
		this.add(qnIXTitle);
		this.add(qnIXTupleID);
		this.add(qnIXTupleRef);
		this.add(qnIXUnitRef);		

		// Resetting the flag locks the set; any later add, including one made through addAll,
		// throws.
		building = false;
	}

	public static IX10Attributes getInstance()
	{
		if (instance == null)
			instance = new IX10Attributes();
		return instance;
	}

	@Override
	public boolean add(QName e)
	{
		if (building)
			return super.add(e);
		else
			throw new UnsupportedOperationException("Cannot add an attribute to IX10Attributes class!");
	}
	
	@Override
	public boolean remove(Object o)
	{
		// Throws on every call, even during construction, so nothing is ever taken out of the set.
		throw new UnsupportedOperationException("Cannot add an attribute to IX10Attributes class!");
	}
}
