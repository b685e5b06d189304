package com.elbeno.xbrl.maintenance.gui;

import com.elbeno.xbrl.pojo.user.FriendlyTaxonomy;

/**
 * A wrapper class for encapsulating the friendly taxonomy
 */
class FriendlyTaxonomyWrapper {
	private FriendlyTaxonomy object = null;

	public FriendlyTaxonomyWrapper(FriendlyTaxonomy friendlyTaxonomy) {
		object = friendlyTaxonomy;
	}

	/**
	 * Get the name of the friendly taxonomy for displaying in the UI
	 */
	@Override
	public String toString() {
		// This text is what list and combo views display for the taxonomy.
		return object.getFriendlyName();
	}

	public FriendlyTaxonomy getObject() {
		return object;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses the friendly name and URI only. Both must be non-null, here and in
		// hashCode.
		if (obj instanceof FriendlyTaxonomyWrapper){
			final FriendlyTaxonomyWrapper w = (FriendlyTaxonomyWrapper)obj;
			if (!w.getObject().getFriendlyName().equals(object.getFriendlyName())){ return false; }
			if (!w.getObject().getURI().equals(object.getURI())){ return false; }
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// This uses the same two fields as equals, keeping equal wrappers in the same hash bucket.
		return object.getFriendlyName().hashCode() ^ object.getURI().hashCode();
	}

}
