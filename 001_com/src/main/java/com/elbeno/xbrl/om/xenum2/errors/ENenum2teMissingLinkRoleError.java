package com.elbeno.xbrl.om.xenum2.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * "The domain and domain member tree for " + theQElement
 *  + " does not resolve to exactly one link:roleType element.",
 *
 */
public class ENenum2teMissingLinkRoleError
	extends ENenum2Error
{
	/** serialisation version identifier */
	private static final long serialVersionUID = -3350464300183340563L;

	/**
	 * Raised when the domain tree's link role resolves to no roleType or to more than one, since
	 * exactly one is required.
	 */
	public ENenum2teMissingLinkRoleError(final QName theQElement)
	{
		super(
			610
		,	new QName("http://xbrl.org/2020/extensible-enumerations-2.0/taxonomy-errors", "MissingLinkRoleError", "enum2te")
		,	String.format(Messages.getString("ENenumteMissingLinkRoleError"), XMLTools.qnameToString2(theQElement))
		);
	}

}
