/*
 * Builds the EFM 60903 error for ineffectual relationships. Its message groups the offending arcs
 * by the document that holds each arc.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.exLinks.XBRLArc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * EFM 6.9.3<br/>
 * A link:linkbase in a submission must have no ineffectual relationships. 
 */
public class EFMIneffectualRelationshipsFound extends EFMValidationException {

	private static final long serialVersionUID = -3524083906863060737L;

	public EFMIneffectualRelationshipsFound(List<XBRLArc> ineffectuals) {
		// showRelationships is evaluated before super runs, so it and the helpers it calls must be
		// static.
		super(60903, "Ineffectual relationships found " 
				+ showRelationships(ineffectuals) + ". "
				+ "EFM rule 6.9.3 states that a link:linkbase in a submission must have "
				+ "no ineffectual relationships."
				);
	}

	/**
	 * Groups the arcs per document through classify, then renders the groups through report. An
	 * empty list gives an empty string.
	 */
	private static String showRelationships(List<XBRLArc> ineffectuals) {
		HashMap<XBRLDocument, List<XBRLArc>> relationshipsPerDocument = new HashMap<XBRLDocument, List<XBRLArc>>();
		classify(ineffectuals, relationshipsPerDocument);
		return report(relationshipsPerDocument);
	}

	private static String report(HashMap<XBRLDocument, List<XBRLArc>> relationshipsPerDocument) {
		StringBuilder sb = new StringBuilder();
		
		// HashMap iteration has no fixed order, so linkbases may appear in any order, while the
		// arcs within one linkbase keep their input order. For example, arcs A and B in X plus C
		// in Y give " at linkbase X relationships: A and B at linkbase Y relationships: C".
		for(Map.Entry<XBRLDocument, List<XBRLArc>> entry : relationshipsPerDocument.entrySet()) {
			XBRLDocument doc = entry.getKey();
			sb.append(" at linkbase ").append(doc.getDocumentURI());
			List<XBRLArc> relationships = entry.getValue();
			boolean first = true;
			for(XBRLArc relationship : relationships) {
				if (first) sb.append(" relationships: ");
				else sb.append(" and ");
				first = false;
				sb.append(relationship.toString());
				
			}
		}		
		
		return sb.toString();
	}

	private static void classify(List<XBRLArc> ineffectuals, HashMap<XBRLDocument, List<XBRLArc>> relationshipsPerDocument) {
		addRelationships(relationshipsPerDocument, ineffectuals);
	}

	private static void addRelationships(
			HashMap<XBRLDocument, List<XBRLArc>> relationshipsPerDocument,
			List<XBRLArc> ineffectuals) {
		
		for(XBRLArc a : ineffectuals) {
			XBRLDocument doc = a.getParentDocument();
			List<XBRLArc> relationships = relationshipsPerDocument.get(doc);
			// The first arc seen for a document creates that document's list, and later arcs from
			// the same document append to it.
			if (relationships == null) {
				relationships = new LinkedList<XBRLArc>();
				relationshipsPerDocument.put(doc, relationships);
			}
			relationships.add(a);
		}		
	}
}
