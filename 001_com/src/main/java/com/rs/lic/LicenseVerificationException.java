/*
 * Checked exception that carries a LicenseVerificationExceptionType reason next to the usual
 * message and cause. The reason is set only in the constructors through a private setter, so it is
 * fixed once the exception exists. getLink maps three reasons to help-link message keys and
 * returns null for all others.
 */
package com.rs.lic;

import java.net.URI;

public class LicenseVerificationException extends Exception {
	private LicenseVerificationExceptionType reason;
	private static final long serialVersionUID = -2973329447722378277L;

	// Get a new exception of the defined type with its default message
	public LicenseVerificationException(LicenseVerificationExceptionType reason) {
		// The enum constant's name doubles as the message key, so each constant used here needs a
		// matching entry in the message bundle.
		super(Messages.getString(reason.name()));
		setReason(reason);
	}

	public LicenseVerificationException(LicenseVerificationExceptionType reason, String message) {
		super(message);
		setReason(reason);
	}

	// Get a new exception of the defined type with a given cause
	public LicenseVerificationException(LicenseVerificationExceptionType reason, Throwable cause) {
		// With only a cause, Exception uses the cause's toString as the message, or null when the
		// cause is null.
		super(cause);
		setReason(reason);
	}

	public LicenseVerificationException(LicenseVerificationExceptionType reason, String message, Throwable cause) {
		super(message, cause);
		setReason(reason);
	}

	public LicenseVerificationException(LicenseVerificationExceptionType reason, URI file) {
		// The URI is concatenated as text, so a null file shows as "null" in the message.
		this(reason, "The file " + file + " cannot be loaded in the DTS because of restrictions in the license");
	}

	private void setReason(LicenseVerificationExceptionType reason) {
		this.reason = reason;
	}

	public LicenseVerificationExceptionType getReason() {
		return reason;
	}

	// get a link, if any, for more information
	public String getLink() {
		if (getReason() == LicenseVerificationExceptionType.LICENSE_BAD_SIGNATURE) {
			return Messages.getString("LICENSE_BAD_SIGNATURE.LINK");
		} else if (getReason() == LicenseVerificationExceptionType.LICENSE_HARDWARE_TOKEN_CHANGED) {
			return Messages.getString("LICENSE_HARDWARE_TOKEN_CHANGED.LINK");
		} else if (getReason() == LicenseVerificationExceptionType.LICENSE_REVOKED) {
			return Messages.getString("LICENSE_REVOKED.LINK");
		}
		return null;
	}

	public enum LicenseVerificationExceptionType {
		LICENSE_IS_UNCHECKED, LICENSE_IS_VALID, LICENSE_FILE_NOT_FOUND, LICENSE_EXPIRED, LICENSE_BAD_SIGNATURE, LICENSE_DOES_NOT_ALLOWS_FUNCTIONALITY, LICENSE_EXPIRED_FOR_VERSION, LICENSE_HARDWARE_TOKEN_CHANGED, LICENSE_REVOKED, WRAPS_ERROR

	}

}
