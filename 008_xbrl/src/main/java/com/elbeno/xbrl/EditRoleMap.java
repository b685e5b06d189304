package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.ComparatorMapping;
import com.elbeno.xbrl.comparator.DTSComparator;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.Iterator;
import java.util.Vector;

/**
 * Edits the role map of the comparator: role URIs of the From DTS paired with role URIs of the To
 * DTS.
 */
public class EditRoleMap extends EditStringMap {

	private static final long serialVersionUID = 2719581934357026853L;

	public EditRoleMap(ComparatorMapping<String> roleMapper, CompareDTS comp) {
		super(roleMapper, comp, "Edition of the Roles Map", "From DTS Roles:", "To DTS Roles:",
				"Roles in the From DTS", "Roles in the To DTS");
	}

	protected Iterator<String> getURIs(DTSContainer dts) {
		Vector<String> uris = new Vector<String>();
		for (Iterator<XBRLRoleType> i = dts.getRoleTypes(); i.hasNext();) {
			uris.add(i.next().getRoleAndArcroleURI());
		}
		return uris.iterator();
	}

	protected void setMapper(DTSComparator comparator, ComparatorMapping<String> map) {
		comparator.setRoleMapper(map);
	}

	protected void cancel() {
		comp.resetEditRoleMap();
	}
}
