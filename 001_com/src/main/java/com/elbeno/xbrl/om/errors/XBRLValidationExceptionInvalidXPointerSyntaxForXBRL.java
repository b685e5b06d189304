package com.elbeno.xbrl.om.errors;

/**
 * Raised when an xpointer fragment uses a syntax not allowed for XBRL.
 * The reason ({@link #DUE_TO_XMLNS} or {@link #DUE_TO_XPOINTER}) selects the message.
 */
public class XBRLValidationExceptionInvalidXPointerSyntaxForXBRL extends XBRLValidationException {

	private static final long serialVersionUID = 1003087560168796653L;

	public static final int DUE_TO_XMLNS   = 0;
	public static final int DUE_TO_XPOINTER = 1;

	/**
	 * The int is appended to the message key, so 0 (DUE_TO_XMLNS) selects key ".0" and 1
	 * (DUE_TO_XPOINTER) selects ".1".
	 */
	public XBRLValidationExceptionInvalidXPointerSyntaxForXBRL(int due_to_xmlns, String fragment) {
		super(528,
				String.format(Messages.getString("XBRLValidationExceptionInvalidXPointerSyntaxForXBRL." + due_to_xmlns), fragment)); //$NON-NLS-1$
	}

}
