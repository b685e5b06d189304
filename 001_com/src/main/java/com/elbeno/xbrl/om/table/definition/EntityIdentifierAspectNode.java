/*
 * Holds the entity identifiers that an aspect node lays out along a table axis, as an indexed
 * array filled by setValues. Cell headers carry an index into that array. getMember returns the
 * entity at the index of the first header that matches this aspect, and getLabel turns an index
 * into the identifier text. When the parent includes the unreported value, one extra trailing slot
 * is kept and left null.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import java.util.Set;

public class EntityIdentifierAspectNode implements EntityIdentifiersAspectInterface, HasAspectNode {

	private XBRLAspectNode parent;
	private XBRLEntity[] entities = null;
	
	public EntityIdentifierAspectNode(XBRLAspectNode parent) {
		this.parent = parent;
	}
	
	@Override
	public void resetNode() {
		// Do nothing
	}

	@Override
	public XBRLAspectNode getAspectNode() {
		return parent;
	}

	@Override
	public Object getAspectClashIdentity() {
		return 8;
	}

	@Override
	public int getAspectType() {
		return 8;
	}

	@Override
	public XBRLEntity[] getEntities() {
		return entities == null ? new XBRLEntity[getMembersCount()] : entities;
	}

	@Override
	public void setValues(Set<?> values) {
		// For example, 3 entities with the unreported value included give length 4. toArray fills
		// slots 0 to 2 and, because the array is larger than the set, sets slot 3 to null, which
		// then labels as empty text.
		entities = new XBRLEntity[values.size() + (parent.isIncludeUnreportedValue() ? 1 : 0)];
		entities = values.toArray(entities);
	}

	@Override
	public int getMembersCount() {
		return entities == null ? (parent.isIncludeUnreportedValue() ? 1 : 0) : entities.length;
	}

	@Override
	public XBRLEntity getMember(XBRLStructuralTable structuralTable, CellHeader[] moduleCombiHeaders) {
		for (int t=0; t<moduleCombiHeaders.length; t++) {
			CellHeader ch = moduleCombiHeaders[t];
			if (ch!=null) {
				CellHeader r = ch.findAspect(this, null);
				if (r != null) {
					int indexNumber = r.getIndexNumber();
					// A negative or past-the-end index yields null rather than an exception.
					if (indexNumber<0) return null;
					XBRLEntity[] array = getEntities();
					if (indexNumber>=array.length) return null;
					return array[indexNumber];
				}
			}
		}
		return null;
	}

	@Override
	public String getLabel(CellHeader ch) {
		int indexNumber = ch.getIndexNumber();
		if (indexNumber<0) return "Invalid index value "+indexNumber;
		XBRLEntity[] array = getEntities();
		if (indexNumber>=array.length) return "Invalid index value "+indexNumber;
		return array[indexNumber] == null ? "" : array[indexNumber].getIdentifier();
	}

	@Override
	public void clear() {
		entities = null;
		parent = null;
	}

}
