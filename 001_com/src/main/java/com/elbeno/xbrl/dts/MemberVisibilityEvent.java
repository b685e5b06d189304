/*
 * Carries one member together with the visibility state it has just been given.
 * MemberVisibilityService creates it and passes it to every listener.
 */
package com.elbeno.xbrl.dts;

public class MemberVisibilityEvent {

	public enum VisibilityState { VISIBLE, HIDDEN };

	private VisibilityState state;
	private Member<?> member;
	
	public MemberVisibilityEvent(Member<?> e, VisibilityState v) {
		member = e;
		this.state = v;
	}
	public Member<?> getMember() {
		return member;
	}
	public VisibilityState getState() {
		return state;
	}
	
}
