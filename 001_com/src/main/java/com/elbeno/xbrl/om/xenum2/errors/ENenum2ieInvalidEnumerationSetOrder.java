package com.elbeno.xbrl.om.xenum2.errors;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * "The attribute xenum2i:order on each xfi:item under an xenum2i:enumerations element
 *  does not match the order specified by the array in xenum2i:enumerationSetValues"
 *
 */
public class ENenum2ieInvalidEnumerationSetOrder
	extends ENenum2Error
{
	/** serialisation version identifier */
	private static final long serialVersionUID = 8881029242797158799L;

	/**
	 * The message lists the first pair of values found out of order, as they appear in the fact.
	 */
	public ENenum2ieInvalidEnumerationSetOrder(final Collection<QName> theAllowedValues)
	{
		super(
			610
		,	new QName("http://xbrl.org/2020/extensible-enumerations-2.0/instance-errors", "InvalidEnumerationSetOrder", "enum2ie")
		,	String.format(
				Messages.getString("ENenum2ieInvalidEnumerationSetOrder")
			,	qnamesToString(theAllowedValues)
			)
		);
	}

}
