package com.elbeno.xbrl.om.xenum2.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * "The fact with concept enum2:enumerationValueErrorConcept
 *  has a QName fact value that is not one of its allowed values."
 *
 */
public class ENenum2ieInvalidFactValue
	extends ENenum2Error
{
	/** serialisation version identifier */
	private static final long serialVersionUID = -8222874146447768258L;

	/**
	 * This message names the expected concept instead of listing the allowed values. The concept
	 * is formatted first, then the provided QName.
	 */
	public ENenum2ieInvalidFactValue( final QName theExpectedConcept
		                             , final QName theProvidedValue)
	{
		super(
			610
		,	new QName("http://xbrl.org/2020/extensible-enumerations-2.0/instance-errors", "InvalidFactValue", "enum2ie")
		,	String.format(
				Messages.getString("ENenumieInvalidFactValue")
			,	XMLTools.qnameToString2(theExpectedConcept)
			,	XMLTools.qnameToString2(theProvidedValue)
			)
		);
	}

}
