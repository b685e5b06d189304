package com.elbeno.xbrl.om.xenum2.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * "The taxonomy does not represent a valid closed tree for xenum2t:permittedDomain with name " + theQElement
 *
 */
public class ENenum2teInvalidDomainError
	extends ENenum2Error
{
	/** serialisation version identifier */
	private static final long serialVersionUID = 5641291561477792036L;

	/**
	 * This is a taxonomy-level error in the enum2te namespace, not an instance error. The domain
	 * element's QName is its only format argument.
	 */
	public ENenum2teInvalidDomainError(final QName theQElement)
	{
		super(
			610
		,	new QName("http://xbrl.org/2020/extensible-enumerations-2.0/taxonomy-errors", "InvalidDomainError", "enum2te")
		,	String.format(Messages.getString("ENenumteInvalidDomainError"), XMLTools.qnameToString2(theQElement))
		);
	}

}
