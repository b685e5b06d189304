/*
 * Raises xfie:unrecognisedExplicitDimensionValueQName by formatting a localized template with five
 * values in this order: the dimension name, the member name, valueName, document and element. Both
 * QNames drop the prefix and colon when the prefix is null or empty.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEUnrecognisedExplicitDimensionValueQName extends XFException {
	private static final long serialVersionUID = 742945326264906195L;

	public XFIEUnrecognisedExplicitDimensionValueQName(QName dimension, QName value, String valueName, String document, String element) {
		super(new QName(XBRLFIE, "unrecognisedExplicitDimensionValueQName" , XBRLFIEPFX)
			, String.format(
					Messages.getString("XFIEUnrecognisedExplicitDimensionValueQName"),
					(dimension.getPrefix() != null && dimension.getPrefix().length() != 0 
						? dimension.getPrefix() + ":" 
						: ""
					) + dimension.getLocalPart(),
					(value.getPrefix() != null && value.getPrefix().length() != 0 
						? value.getPrefix() + ":" 
						: ""
					) + value.getLocalPart(),
					valueName,
					document,
					element
				)
			) ;
	}
}
