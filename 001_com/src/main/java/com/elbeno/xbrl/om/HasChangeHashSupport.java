package com.elbeno.xbrl.om;

import java.beans.PropertyChangeListener;

/**
 * This is a support to smart hashing and comparing. Sometime it is needed to
 * provide a hash code and fast comparing mechanism for elements but that
 * requires to iterate all sub-tree of this element. To avoid that we can use a
 * change events mechanism. This is a minimal events required to achive such
 * behaviour.
 * 
 */
public interface HasChangeHashSupport {
	/**
	 * Return an information if a hash change events are enabled for this element.
	 * There is a required to invalidate some cache - if there is any. Please note
	 * that in this context caching is a main reason to use this mechanisms.
	 * However interface not insist on that but expect that there is possible to
	 * activate/deactivate such events.
	 * 
	 * @return true in case if those events are active for this element.
	 */
	public boolean isChangeHashEnabled();

	/**
	 * Register the listener for changing the internal state of objects;
	 * 
	 * @param propertyName
	 *            Internal property name.
	 * @param listener
	 *            A listener will be fired after property value change.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * This must remove a listener added under the same property name. FastXMLFragmentContent
	 * listens for "cachedHash-reset" and "cachedHash-ready" and reads the changed element from the
	 * event's new value, so implementations firing them must pass the element there.
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Fire a special event about changing a property.
	 * 
	 * @param propertyName
	 *            Internal property name that has changed.
	 * @param oldValue
	 *            the old value for it.
	 * @param newValue
	 *            the new value for it.
	 */
	public void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue);
}
