package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

/**
 * Class representing the base relationship construct from which we derive IX-1.0 and IX-1.1
 * 
 * The arcrole defaults to fact-footnote and the link role to the standard link role when the attributes are absent.
 * fromRefs and toRefs are space separated lists of ids.
 * 
 * */
public abstract class BaseIXRelationship extends BaseIXElement
{
	private static final long	serialVersionUID	= 9160488688140903476L;

	public BaseIXRelationship(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	protected BaseIXRelationship(HTMLDocumentImpl doc, QName name)
	{
		super(doc, name);
	}
	
	public String getArcrole()
	{
		String arcrole = getAttributeValue(IX11Attributes.qnIXArcrole);
		if (arcrole == null)
			return "http://www.xbrl.org/2003/arcrole/fact-footnote";
		else
			return arcrole;
	}

	protected String getIXFromRefs()
	{
		return getAttributeValue(IX11Attributes.qnIXFromRefs);
	}
	
	protected String getIXToRefs()
	{
		return getAttributeValue(IX11Attributes.qnIXToRefs);
	}
	
	public String getLinkRole()
	{
		String linkrole = getAttributeValue(IX11Attributes.qnIXLinkRole);
		if (linkrole == null)
			return "http://www.xbrl.org/2003/role/link";
		else
			return linkrole;
	}
	
	/**
	 * Returns the raw attribute string, or null when the attribute is absent. No default applies.
	 */
	public String getOrder()
	{
		return getAttributeValue(IX11Attributes.qnIXOrder);
	}
	
	/**
	 * Returns null, not an empty array, when the attribute is absent. Ids are split on single
	 * spaces, so "a b" gives ["a","b"].
	 */
	public String[] fromRefs()
	{
		String fromRefs = getIXFromRefs();
		
		return (fromRefs == null)?null:fromRefs.split(" ");
	}
	
	public String[] toRefs()
	{
		String toRefs = getIXToRefs();
		
		return (toRefs == null)?null:toRefs.split(" ");
	}
	
	/**
	 * The setters store the list string unchanged. Ids should be joined with single spaces so that
	 * fromRefs and toRefs split them back.
	 */
	protected void setIXFromRefs(String froms)
	{
		setAttribute(IX11Attributes.qnIXFromRefs, froms);
	}
	
	protected void setIXToRefs(String tos)
	{
		setAttribute(IX11Attributes.qnIXToRefs, tos);
	}

}
