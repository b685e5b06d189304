/*
 * Callback that MemberVisibilityService invokes once for each real change in visibility.
 */
package com.elbeno.xbrl.dts;

public interface MemberVisibilityListener {

	public void visibilityEvent(MemberVisibilityEvent e);

}
