/*
 * Checked exception with no fields or message; callers can tell only its type.
 */
package com.elbeno.xbrl.dts;

public class NotRepresentableDurationException extends Exception {

	private static final long serialVersionUID = -5449497757887313616L;

}
