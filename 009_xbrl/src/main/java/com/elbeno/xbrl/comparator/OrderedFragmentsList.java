package com.elbeno.xbrl.comparator;

import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class OrderedFragmentsList extends Vector<XBRLFragmentWrapper>
{
	private static final long serialVersionUID = 8873400773343643493L;

	/**
	 * constructor (initializes an empty list)
	 */
	public OrderedFragmentsList()
	{
		super();
	}
	
	/**
	 * instantiates a list of wrapped XBRL fragments and sorts them
	 * @param fragments an iterator over the XBRL fragments
	 * @param documentComparator the document comparator
	 */
	public OrderedFragmentsList(Iterator<?> fragments, DTSComparator documentComparator)
	{
		super();
		// A null iterator yields an empty list.
		if (fragments != null)
		{
			while (fragments.hasNext())
			{
				Object fragment = fragments.next();
				if (fragment instanceof XBRLAttribute)
				{
					XBRLAttribute attribute = (XBRLAttribute) fragment;
					Event.EventNodeXBRLAttribute auxAttr = new Event.EventNodeXBRLAttribute(attribute);
					this.add( new XBRLFragmentWrapper( auxAttr,documentComparator));
				}
				else
				{
					// Anything that is not an XBRLAttribute is cast here, so any other type throws
					// ClassCastException.
					XMLFragment xmlFragment = (XMLFragment) fragment;
					Event.EventNodeXMLFragment auxFrag = new Event.EventNodeXMLFragment(xmlFragment);
					this.add( new XBRLFragmentWrapper( auxFrag,documentComparator));
				}
			}
			// The sort uses the wrapper's natural ordering and is stable, so equal fragments keep
			// their iteration order.
			Collections.sort(this);
		}
	}

}
