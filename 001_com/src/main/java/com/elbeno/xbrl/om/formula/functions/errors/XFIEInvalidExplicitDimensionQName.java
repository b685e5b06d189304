/*
 * Raises xfie:invalidExplicitDimensionQName by formatting a localized template with the dimension
 * name. The prefix and colon are left out when the prefix is null or empty.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEInvalidExplicitDimensionQName extends XFException {
	private static final long serialVersionUID = 5085631387710009797L;

	public XFIEInvalidExplicitDimensionQName(QName dimension) {
		super(new QName(XBRLFIE, "invalidExplicitDimensionQName" , XBRLFIEPFX)
			, String.format(
					Messages.getString("XFIEInvalidExplicitDimensionQName"),
					(dimension.getPrefix() != null && dimension.getPrefix().length() != 0 
						? dimension.getPrefix() + ":" 
						: ""
					) + dimension.getLocalPart()
				)
			) ;
	}
}
