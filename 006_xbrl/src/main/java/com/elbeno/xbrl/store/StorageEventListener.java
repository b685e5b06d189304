/*
 * Callback that receives a StorageEvent for each storage outcome reported to it.
 */
package com.elbeno.xbrl.store;

public interface StorageEventListener {
	public void documentStoredEvent(StorageEvent ev);
	
}
