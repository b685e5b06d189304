/*
 * Models an inline tuple fact and turns it, with its nested facts, into an XBRLFactTuple. The
 * content object, given by setTupleContent, holds the child facts and is read by addFact,
 * addTupleContent and validate, so it must be set before those calls. getFact builds only the bare
 * tuple with its name and attributes; addTupleContent then fills that tuple, recursing into nested
 * tuples.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

/**
 * Class representing the base tuple construct from which we derive IX-1.0 and IX-1.1
 * 
 * Unless the tuple is nil, its {tuple content} MUST hold at least one element (see validate).
 * 
 * */
public abstract class BaseIXTuple extends BaseIXFact implements IXHiddenContent
{
	private static final long	serialVersionUID	= -5800497500477568943L;

	/**
	 * Null until setTupleContent is called; addFact, validate and a non-nil addTupleContent all
	 * dereference it.
	 */
	IXTupleContent	content;

	public BaseIXTuple(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	protected BaseIXTuple(HTMLDocumentImpl doc, QName name, XBRLFactTuple fact, int position)
	{
		super(doc, name, fact, position);
	}

	public boolean addFact(BaseIXFact intermediateFact, IXBRLKeyElementsInterceptor saxTransform) throws XPathException
	{
		return content.addFact(intermediateFact, saxTransform);
    }

	@Override
	public XBRLFact getFact(IXBRLKeyElementsInterceptor saxTransform) throws XPathException
	{
		XBRLFactTuple fact = new XBRLFactTuple(getContainer());
		
		setName(fact);
		
		setAttributes(fact,saxTransform);
			
		return fact;
	}
	
	public void addTupleContent(XBRLFactTuple tuple, IXBRLKeyElementsInterceptor saxTransform) throws XPathException
	{
		if (!setNil(tuple))
		{
			// Children go in at positions 0, 1, 2 in the map's iteration order; i advances only
			// when a child produced a fact, so a null result leaves no gap.
			int i = 0;
			for (Map.Entry entry : content.tupleContent.entrySet())
			{
				BaseIXFact intermediateFact = (BaseIXFact) entry.getValue();

				XBRLFact fact = intermediateFact.getFact(saxTransform);
				if (fact != null)
				{
					tuple.add(i++,fact);
					
					String targetId = fact.getId();
					if (targetId != null)
						saxTransform.setGeneratedElementById(targetId, fact);
					
					intermediateFact.addRelationships(saxTransform,fact);
				}
				// A nested tuple is filled only after it has been added, so its own children land
				// inside that child XBRLFactTuple.
				if (intermediateFact instanceof BaseIXTuple)
				{
					((BaseIXTuple) intermediateFact).addTupleContent((XBRLFactTuple) fact, saxTransform);
				}
			}
		}
	}
	
	public void setIXTupleID(String tupleID)
	{
		setAttribute(IX10Attributes.qnIXTupleID, tupleID);
	}

	public void setTupleContent(IXTupleContent content) throws XPathException
	{
		this.content = content;
		content.setTuple(this);
	}

	public void validate() throws XPathException
	{
		// Nil defaults to false when the attribute is absent, so an empty tuple without nil set to
		// true fails here.
		if (content.tupleContent.isEmpty() && !getAttributeBooleanValue(XMLFragment.nil, false))
			throw new XPathException(
					"If the ix:tuple element does not have an xsi:nil attribute with the value true then there MUST be at least one element in the {tuple content} property.");
	}

	@Override
	public boolean isEquivalent(BaseIXFact intermediateFact, IXBRLKeyElementsInterceptor saxTransform)
	{
		// A tuple is never judged equivalent to another fact, whatever its content.
		return false;
	}

}
