/*
 * Abstract base for non-fraction numeric facts that may sit in hidden content; it only forwards
 * its two constructors to BaseIXFactNumeric.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

/**
 * Class representing the base nonfraction fact construct from which we derive IX-1.0 and IX-1.1
 * 
 * */
public abstract class BaseIXNonFraction extends BaseIXFactNumeric implements IXHiddenContent
{
	private static final long	serialVersionUID	= -1094055177789074712L;

	public BaseIXNonFraction(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	/**
	 * Passes the European flag, scale and format through unchanged; the shorter constructor below
	 * leaves those values to the parent's four-argument constructor.
	 */
	protected BaseIXNonFraction(HTMLDocumentImpl doc, QName name, XBRLFactNumeric fact, int position, boolean isEuropean, int scale,
			QName format)
	{
		super(doc, name, fact, position, isEuropean, scale, format);
	}
	
	protected BaseIXNonFraction(HTMLDocumentImpl doc, QName name, XBRLFactNumeric fact, int position)
	{
		super(doc, name, fact, position);
	}
}
