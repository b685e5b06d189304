package com.elbeno.xbrl.dts;

import java.util.Collection;
import java.util.Iterator;

/**
 * A service used by other classes to retrieve languages.
 */
public interface LangsProvider {

	/**
	 * The list of all languages, listed according to the preference.<br>
	 * The method never returns null.
	 */
	public Iterator<String> getLangs();

	/**
	 * Replaces the list of languages.
	 * 
	 * @param langsColl
	 */
	void setLangs(Collection<String> langsColl);

	/**
	 * Called after languages found in a DTS have been added to the list.
	 */
	public void showNewLangsAddedMessage();

}
