/*
 * Holds the concepts an aspect node enumerates, built from a set of QNames, and answers which
 * concept a cell's headers select. The parent aspect node supplies the container used for concept
 * lookup and decides whether an extra unreported-value slot exists.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.ArrayList;
import java.util.Set;

import javax.xml.namespace.QName;

public class ConceptAspectNode implements ConceptsAspectInterface, HasAspectNode {
	private XMLElementDefinition[] concepts = null;
	private XBRLAspectNode parent;
	
	public ConceptAspectNode(XBRLAspectNode parent) {
		this.parent = parent;
	}

	@Override
	public XBRLAspectNode getAspectNode() {
		return parent;
	}

	@Override
	public Object getAspectClashIdentity() {
		return CommonAspectRule.CONCEPT;
	}

	@Override
	public int getAspectType() {
		return CommonAspectRule.CONCEPT;
	}

	@Override
	public XMLElementDefinition[] getConcepts() {
		// Before setValues runs, this returns a new all-null array sized by getMembersCount:
		// length 1 with an unreported value, and 0 otherwise.
		return concepts == null ? new XMLElementDefinition[getMembersCount()] : concepts;
	}

	@Override
	public void setValues(Set<?> theSet) {
		ArrayList<XMLElementDefinition> result = new ArrayList<XMLElementDefinition>();
		for (Object obj: theSet) {
			if (obj instanceof QName) {
				XMLElementDefinition concept = parent.getContainer().getConcept((QName)obj);
				if (concept != null)
					result.add(concept);
			}
		}
		
		// One extra slot is reserved for the unreported value
		concepts = new XMLElementDefinition[result.size() + (parent.isIncludeUnreportedValue() ? 1 : 0)];
		// toArray copies the list into the larger array. With 2 found concepts and an unreported
		// value, the array has length 3 and index 2 stays null.
		concepts = result.toArray(concepts);
	}
	
	@Override
	public int getMembersCount() {
		return concepts == null ? (parent.isIncludeUnreportedValue() ? 1 : 0) : concepts.length;
	}

	@Override
	public QName getMember(XBRLStructuralTable table, CellHeader[] headers) {
		// The first non-null header that holds a cell for this aspect decides. A negative index,
		// an out-of-range index or the null unreported slot gives null.
		for (int i = 0; i < headers.length; i++) {
			CellHeader current = headers[i];
			if (current != null) {
				CellHeader descendant = current.findAspect(this, null);
				if (descendant != null) {
					int index = descendant.getIndexNumber();
					if (index < 0)
						return null;

					XMLElementDefinition[] concepts = getConcepts();
					if (index >= concepts.length)
						return null;

					if (concepts[index] == null)
						return null;

					return concepts[index].getQName();
				}
			}
		}
		return null;
	}

	@Override
	public String getLabel(CellHeader topDimensionCH) {
		int index = topDimensionCH.getIndexNumber();
		if (index < 0)
			return "Invalid index value " + index;

		XMLElementDefinition[] items = getConcepts();
		if (index >= items.length)
			return "Invalid index value " + index;

		// For the unreported slot this is null, and it is passed to the labels provider as it is.
		XMLElementDefinition concept = items[index];
		return LabelsProviderInstance.getLabelsProvider().getLabel(concept);
	}

	
	@Override
	public void clear() {
		concepts = null;
		parent = null;
	}

	@Override
	public void resetNode() {
		
	}
}
