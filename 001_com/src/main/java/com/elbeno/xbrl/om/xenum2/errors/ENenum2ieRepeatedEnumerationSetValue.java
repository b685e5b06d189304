package com.elbeno.xbrl.om.xenum2.errors;

import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * "A value in xenum2i:enumerationSetValues is repeated, and so does
 *  not represent an unique set of domain items."
 *
 */
public class ENenum2ieRepeatedEnumerationSetValue
	extends ENenum2Error
{
	/** serialisation version identifier */
	private static final long serialVersionUID = 8881029242797158799L;

	/**
	 * The caller passes the repeated entries, then the domain. They are formatted in that
	 * order.
	 */
	public ENenum2ieRepeatedEnumerationSetValue(final Collection<QName> theAllowedValues,
		                                         final QName theProvidedValue)
	{
		super(
			610
		,	new QName("http://xbrl.org/2020/extensible-enumerations-2.0/instance-errors", "RepeatedEnumerationSetValue", "enum2ie")
		,	String.format(
				Messages.getString("ENenumieRepeatedEnumerationSetValue")
			,	qnamesToString(theAllowedValues)
			,	XMLTools.qnameToString2(theProvidedValue)
			)
		);
	}

}
