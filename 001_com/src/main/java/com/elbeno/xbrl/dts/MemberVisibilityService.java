/*
 * Holds one global set of hidden members, so any member not in the set counts as visible.
 * setVisible and setHidden change the set, and they notify listeners only when the set actually
 * changed. Listeners are static, shared by every caller, and are called synchronously in the order
 * they were registered. Member classes reach the service through getInstance.
 */
package com.elbeno.xbrl.dts;

import java.util.HashSet;
import java.util.LinkedList;

public class MemberVisibilityService extends HashSet<Member<?>> {

	private static final long serialVersionUID = -8996632480215762353L;

	private static final MemberVisibilityService theService = new MemberVisibilityService();
	
	/**
	 * The LinkedList keeps registration order for dispatch, while the HashSet gives a quick
	 * duplicate check. Both must be updated together.
	 */
	private static LinkedList<MemberVisibilityListener> vListeners = new LinkedList<MemberVisibilityListener>();
	private static HashSet<MemberVisibilityListener> hsListeners = new HashSet<MemberVisibilityListener>();
	public static void addMemberVisibilityListener(MemberVisibilityListener listener) {
		if (!hsListeners.contains(listener)) {
			hsListeners.add(listener);
			vListeners.add(listener);
		}
	}
	public static void removeMemberVisibilityListener(MemberVisibilityListener listener) {
		if (listener!=null && hsListeners.contains(listener)) {
			hsListeners.remove(listener);
			vListeners.remove(listener);
		}
	}

	public static MemberVisibilityService getInstance() {
		return theService;
	}

	private MemberVisibilityService() { }
	
	public boolean isVisible(Member<?> e) {
		return !contains(e);
	}
	private void fireMemberVisibilityEvent(Member<?> e, MemberVisibilityEvent.VisibilityState v) {
		MemberVisibilityEvent evt = new MemberVisibilityEvent(e,v);
		for (MemberVisibilityListener listener : vListeners) {
			listener.visibilityEvent(evt);
		}
	}
	public boolean setVisible(Member<?> e) {
		// remove returns false when the member was already visible, so a redundant call fires no
		// event.
		boolean res = remove(e);
		if (res) fireMemberVisibilityEvent(e,MemberVisibilityEvent.VisibilityState.VISIBLE);
		return res;
	}
	public boolean setHidden(Member<?> e) {
		// add returns false when the member was already hidden, so hiding it twice notifies
		// listeners once.
		boolean res = add(e);
		if (res) fireMemberVisibilityEvent(e,MemberVisibilityEvent.VisibilityState.HIDDEN);
		return res;
	}
	
}
