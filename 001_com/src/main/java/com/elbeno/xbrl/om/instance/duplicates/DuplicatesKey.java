package com.elbeno.xbrl.om.instance.duplicates;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import javax.xml.namespace.QName;

/**
 * Key to find potential duplicate facts. All the facts with the same {concept, context, parent, unit} are considered duplicates
 * (when it applies).<br/>
 * 
 * Equality and hash code exclude the value, if the fact is of a numeric type.
 * <br/>
 * Example code to find all duplicates of an XBRLFactUnsafe:<br/>
 * <br clear="all">
 * <code>
 * Map<DuplicatesKey, List<XBRLFact>> possibleDuplicates = new HashMap<DuplicatesKey, List<XBRLFact>>();
 * <br/>
 * // in the loop use the following code to get all duplicate facts<br/>
 * fact = (next fact from an iteration of the list of facts)<br/>
 * List<XBRLFact> sameValueFacts = possibleDuplicates.get(new DuplicatesKey(fact));<br/>
 * if (sameValueFacts == null) {<br/>
 * 		sameValueFacts = new LinkedList<XBRLFact>();<br/>
 * 	    possibleDuplicates.put(new DuplicatesKey(fact), sameValueFacts);
 * <br/>
 * }<br/>
 * sameValueFacts.add(fact);
 * <br/>
 * // now it is possible to do analysis on each subset of duplicates:<br/>
 * for (List<XBRLFact> sameValueFacts : possibleDuplicates.values()) {<br/>
 * }
 * </code>
 * <br/>
 *
 */
public class DuplicatesKey {
	private QName concept;
	private XBRLContext context;
	private XBRLFactsList parent;
	private XBRLUnit unit;
	
	/**
	 * Fields that are not set stay null, and null matches null in equals. So all non-items share a
	 * null context and all non-numeric facts share a null unit. The value is never part of the
	 * key.
	 */
	public DuplicatesKey(XBRLFact fact) {
		super();
		
		this.concept = fact.getNodeName();
		
		// context set only implements equality for items
		if (fact instanceof XBRLFactItem) {
			this.context = ((XBRLFactItem) fact).getContext();
		}
		
		// parent set if it implements equality
		parent = fact.getParentXBRLFactsList();
		
		if (fact instanceof XBRLFactNumeric) {
			this.unit = ((XBRLFactNumeric) fact).getUnit();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses the same four fields as equals, so equal keys hash alike. A field added to one
		// method must be added to the other.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((concept == null) ? 0 : concept.hashCode());
		result = prime * result + ((context == null) ? 0 : context.hashCode());
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass instead of using instanceof keeps equality symmetric if a subclass is
		// introduced.
		if (getClass() != obj.getClass())
			return false;
		DuplicatesKey other = (DuplicatesKey) obj;
		if (concept == null) {
			if (other.concept != null)
				return false;
		} else if (!concept.equals(other.concept))
			return false;
		if (context == null) {
			if (other.context != null)
				return false;
		} else if (!context.equals(other.context))
			return false;
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		if (unit == null) {
			if (other.unit != null)
				return false;
		} else if (!unit.equals(other.unit))
			return false;
		return true;
	}
}
