/*
 * Exception raised when dimension-domain and domain-member relationships form an undirected cycle.
 * It is reported with error number 61604 and a fixed message that names both arcroles concerned.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

import java.util.Set;

public class EFMUndirectecCyclesInDomain extends EFMValidationException
{

	private static final long serialVersionUID = -2166332323436661794L;

	public EFMUndirectecCyclesInDomain(Set<XMLFragment> fragments) {
		super (61604, "There is an undirected cycle on a dimenion domain. " +
				"EFM rule 6.16.4 states that the xlink:arcrole attributes \"http://xbrl.org/int/dim/arcrole/domain-member\" " +
				"and \"http://xbrl.org/int/dim/arcrole/dimension-domain\" must have no undirected cycles in any Directed Relationship Set as " +
				"defined in XBRL Dimensions 1.0.");
	}

}
