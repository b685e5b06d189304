/*
 * Checked exception DTSLoader throws when the requested schema was not loaded.
 */
package com.elbeno.xbrl.store.cmd;

class FixSchemaException extends Exception {
	private static final long serialVersionUID = 6745986438247610082L;

	public FixSchemaException(String msg) {
		super(msg);
	}
}
