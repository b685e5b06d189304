package com.elbeno.xbrl.om.xenum2.errors;

import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * "The element with a substitution group derived from
 *  enum2i:enumerationItem does not resolve to one of its domain members.
 *
 *  The domain members are the set of elements that may be used for the element
 *  that has a substitution group of enum2i:enumerationItem or its type derivations recursively.
 *  This includes any domain values in the first occurring ruleSet and all domain values
 *  in all preceding ruleSets."
 */
public class ENenum2ieInvalidEnumerationValue
	extends ENenum2Error
{
	/** serialisation version identifier */
	private static final long serialVersionUID = 8881029242797158799L;

	/**
	 * The caller passes the values that are not domain members, then the domain. They are
	 * formatted in that order.
	 */
	public ENenum2ieInvalidEnumerationValue(final Collection<QName> theAllowedValues,
		                                     final QName theProvidedValue)
	{
		super(
			610
		,	new QName("http://xbrl.org/2020/extensible-enumerations-2.0/instance-errors", "InvalidEnumerationValue", "enum2ie")
		,	String.format(
				Messages.getString("ENenumieInvalidEnumerationValue")
			,	qnamesToString(theAllowedValues)
			,	XMLTools.qnameToString2(theProvidedValue)
			)
		);
	}

}
