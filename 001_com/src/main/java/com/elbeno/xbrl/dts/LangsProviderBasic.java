/*
 * Keeps an ordered, duplicate-free list of preferred language codes and fires a "langs" property
 * change when setLangs replaces it with a different collection. The list is filled from the
 * default locale when it is read while empty. Creating any instance registers it as the shared
 * LangsProviderInstance, through the instance initializer.
 */
package com.elbeno.xbrl.dts;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

public class LangsProviderBasic implements LangsProvider {

	// ---------------- fields

	// contains list of langs sorted by priority
	private LinkedHashSet<String> vLangs = new LinkedHashSet<String>();

	private PropertyChangeSupport ppch = new PropertyChangeSupport(this);

	// ---------------- static constants
	public static final String LANG_PROPERTY_NAME = "langs";

	{
		// instance should be replaced later
		LangsProviderInstance.setLangsProviderInstance(this);
	}

	// ----------------- methods
	@Override
	public Iterator<String> getLangs() {
		// An empty list is seeded from the default locale. For example, locale de_DE gives
		// "de-DE", "de", "en", and en_US gives "en-US", "en" with no second "en".
		if (vLangs.size() == 0) {

			boolean addLang = true;

			// get default langs
			Locale systemLoc = Locale.getDefault();

			String lang = systemLoc.getLanguage();
			String locString;

			// With an empty locale language, only "en" is added.
			if (!lang.isEmpty()) {

				if (addLang && "en".equals(lang)) {
					addLang = false; // en is added below
				}

				// add to langs
				locString = lang + "-" + systemLoc.getCountry();
				vLangs.add(locString);

				vLangs.add(lang);
			}// known locale

			if (addLang) {
				vLangs.add("en");
			}

		}

		return vLangs.iterator();

	}

	@Override
	public void setLangs(Collection<String> othLangs) {
		// needed for the event fire
		LinkedHashSet<String> hlCopy = new LinkedHashSet<String>(vLangs);
		vLangs.clear();
		vLangs.addAll(othLangs);

		// fire
		fireLangsChangedEvent(hlCopy, othLangs);
	}

	// --------------------------- fire metohds
	private void fireLangsChangedEvent(Collection<String> initLangs,
			Collection<String> newLangs) {

		// Set.equals is false for any argument that is not a Set, so a List with the same entries
		// still goes on to firePropertyChange.
		if (initLangs.equals(newLangs)) {
			return;
		}

		ppch.firePropertyChange(LANG_PROPERTY_NAME, initLangs, newLangs);
	}

	// ---------- property change methods
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		ppch.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		// Only listeners for LANG_PROPERTY_NAME are registered; other names are ignored.
		if (!LANG_PROPERTY_NAME.equals(propertyName)) {
			return;
		}
		ppch.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		ppch.removePropertyChangeListener(listener);

	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		ppch.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * The body is empty, so the call made after new languages are added does nothing here.
	 */
	@Override
	public void showNewLangsAddedMessage(){
		
	}
	
}
