/*
 * Reports a negative (notAll) table that has no matching positive table in the same extended link
 * role, under code 61607. Three constructors describe the table from different starting points: a
 * list of notAll relationships, an item plus a role, or a single relationship plus a role. The
 * list form takes its subject from fromInList.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.ArrayList;

public class EFMNetativeTableWithoutPositiveTableFound extends EFMValidationException {
	private static final long serialVersionUID = -8434161517345144205L;

	/**
	 * Only the source of the first relationship is named. An empty list gives a message that
	 * starts directly with the contains clause.
	 */
	public EFMNetativeTableWithoutPositiveTableFound(ArrayList<XBRLRelationship> notAllRelationShips) {
		super (61607, fromInList(notAllRelationShips) + " contains a negative table but does not contains a"
				+" positive table to remove combinations from. EFM rule 6.16.7 states that an axis of a"
				+" negative table must appear in a positive table in a definitionLink having an equal"
				+" value of xlink:role.");
				
	}
	
	public EFMNetativeTableWithoutPositiveTableFound(XBRLItem o, String eLinkRole) {
		super (61607, o.toString() + " contains a negative table in role "+eLinkRole+
				" but does not contains a"
				+" positive table to remove combinations from in the same role. EFM rule 6.16.7 states that an axis of a"
				+" negative table must appear in a positive table in a definitionLink having an equal"
				+" value of xlink:role.");
	}
	
	public EFMNetativeTableWithoutPositiveTableFound(XBRLRelationship o, String eLinkRole) {
		super (61607, o.toString() + " declares a negative table in role "+eLinkRole+
				" but does not contains a"
				+" positive table to remove combinations from in the same role. EFM rule 6.16.7 states that an axis of a"
				+" negative table must appear in a positive table in a definitionLink having an equal"
				+" value of xlink:role.");
	}
	
	/**
	 * Returns the text of the first relationship's source, or an empty string for an empty list. A
	 * null list throws NullPointerException.
	 */
	private static String fromInList(ArrayList<XBRLRelationship> allRelationships) {
		String name = "";
		if (allRelationships.size() > 0) {
			name = allRelationships.get(0).getFrom().toString();
		}
		return name;
	}

}
