package com.elbeno.xbrl.om.xenum2.errors;

import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * "The QName in a xfi:item under an xenum2i:enumerationSetValues array is not of one
 *  of the domain members defined by the xenum2i:domain with the same name as that item."
 *
 */
public class ENenum2ieInvalidEnumerationSetValue
	extends ENenum2Error
{
	/** serialisation version identifier */
	private static final long serialVersionUID = 8881029242797158799L;

	/**
	 * The caller passes the values that are not domain members, then the domain. They are
	 * formatted in that order.
	 */
	public ENenum2ieInvalidEnumerationSetValue(final Collection<QName> theAllowedValues,
		                                        final QName theProvidedValue)
	{
		super(
			610
		,	new QName("http://xbrl.org/2020/extensible-enumerations-2.0/instance-errors", "InvalidEnumerationSetValue", "enum2ie")
		,	String.format(
				Messages.getString("ENenumieInvalidEnumerationSetValue")
			,	qnamesToString(theAllowedValues)
			,	XMLTools.qnameToString2(theProvidedValue)
			)
		);
	}

}
