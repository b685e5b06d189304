package com.elbeno.xbrl.om.xenum2.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * "No xbrli:element with id equal to domain with name " + theQElement " can be found in the DTS.
 *
 */
public class ENenum2teMissingDomainError
	extends ENenum2Error
{
	/** serialisation version identifier */
	private static final long serialVersionUID = 788782740297971123L;

	/**
	 * Raised when no element for the named domain is found in the DTS. The domain QName is the
	 * only format argument.
	 */
	public ENenum2teMissingDomainError(final QName theQElement)
	{
		super(
			610
		,	new QName("http://xbrl.org/2020/extensible-enumerations-2.0/taxonomy-errors", "MissingDomainError", "enum2te")
		,	String.format(Messages.getString("ENenumteMissingDomainError"), XMLTools.qnameToString2(theQElement))
		);
	}

}
