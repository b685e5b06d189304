/*
 * Reports code 573 for an ISO 4217 unit whose measure is in the wrong namespace. The message gets
 * the expected namespace, the unit's name and the namespace actually found.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLUnit;


public class XBRLValidationExceptionISO4217UnitHasWrongNamespace extends XBRLValidationException {
	private static final long serialVersionUID = 5112088506093943743L;

	public XBRLValidationExceptionISO4217UnitHasWrongNamespace(XBRLUnit unit) {
		// The numerator must hold at least one measure. iterator().next() on an empty collection
		// throws NoSuchElementException before the exception is built, and only the first
		// measure's namespace is reported.
		super(573, String.format( //
				Messages.getString("XBRLValidationExceptionISO4217UnitHasWrongNamespace"), // //$NON-NLS-1$
				"http://www.xbrl.org/2003/iso4217", unit.getFriendlyName(), unit.getNumerator().iterator() //$NON-NLS-1$
						.next().getNamespaceURI()));
	}
}
