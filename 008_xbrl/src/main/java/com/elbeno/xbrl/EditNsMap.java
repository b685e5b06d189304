package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.ComparatorMapping;
import com.elbeno.xbrl.comparator.DTSComparator;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.util.Iterator;
import java.util.Vector;

/**
 * Edits the namespace map of the comparator: target namespaces of the taxonomies of the From DTS
 * paired with those of the To DTS.
 */
public class EditNsMap extends EditStringMap {

	private static final long serialVersionUID = -1208547216262917725L;

	public EditNsMap(ComparatorMapping<String> nsMapper, CompareDTS comp) {
		super(nsMapper, comp, "Edition of the Namespaces Map", "From DTS Namespaces:", "To DTS Namespaces:",
				"Namespaces in the From DTS", "Namespaces in the To DTS");
	}

	protected Iterator<String> getURIs(DTSContainer dts) {
		Vector<String> uris = new Vector<String>();
		for (Iterator<XBRLTaxonomy> i = dts.getTaxonomies(); i.hasNext();) {
			uris.add(i.next().getTargetNamespace());
		}
		return uris.iterator();
	}

	protected void setMapper(DTSComparator comparator, ComparatorMapping<String> map) {
		comparator.setNamespaceMapper(map);
	}

	protected void cancel() {
		comp.resetEditNsMap();
	}
}
