/*
 * Reports an item declaration when two of the summation-item relationships that getToRelationships
 * returns for it lead to concept sets that overlap partly. validate stops when the summation-item
 * arcrole is unused and otherwise calls checkItem for every item declaration. checkItem forms each
 * unordered pair of those relationships once, using XBRLRelationshipPair and a set of pairs
 * already checked. For each pair, distinctNetworks compares the sets that recursiveCollectConcepts
 * builds by following summation-item relationships from the relationship's target. Each pair that
 * fails adds an RS_7_1_1_Inconsistency for the item.
 */
package com.elbeno.xbrl.om.quality.rs.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.rs.errors.RSCHTQValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

public class RS_7_1_1 extends RS_rule {

	public RS_7_1_1(){
		;
	}
	
	@Override
	public String getRuleCode() {
		return "7.1.1";
	}

	@Override
	public String getRuleName() {
		return Messages.getString("RS_7_1_1.2")+'.';
	}

	@Override
	public String getRuleDescription() {
		return Messages.getString("RS_7_1_1.3")+'.';
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		DTSContainer container = processor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(container);
		if(!container.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/summation-item")) return result;
		XBRLArcroleType ralatedArcrole = container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
		Iterator<XBRLItem> itemDeclarations = container.getItemDeclarations();
		while(itemDeclarations.hasNext())
			checkItem(itemDeclarations.next(), result, container, ralatedArcrole);
		return result;
	}

	/**
	 * Pairs each incoming summation-item relationship with every other one. Each pair not yet seen is
	 * checked, and the item is reported when the two contributing trees share some concepts but
	 * not all.
	 */
	private void checkItem(XBRLItem item, XBRLValidationReport result, DTSContainer container,
						   XBRLArcroleType ralatedArcrole) {
		Iterator<XBRLRelationship> toRelationships = item.getToRelationships(ralatedArcrole);
		// A pair of relationships compared as unordered, so that (A,B) and (B,A) are one key in
		// the checked set.
		class XBRLRelationshipPair {
			XBRLRelationship rel1 = null;
			XBRLRelationship rel2 = null;
			@Override
			public int hashCode() {
				// The hash is the sum of both hashes, which does not depend on order: (A,B) and
				// (B,A) hash the same, as equals needs for swapped pairs.
				int result = 0;
				result += rel1 == null ? 0 : rel1.hashCode();
				result += rel2 == null ? 0 : rel2.hashCode();
				return result;
			}
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				XBRLRelationshipPair other = (XBRLRelationshipPair) obj;
				if(rel1!=null && rel1.equals(other.rel1)){
					if (rel2 == null) {
						if (other.rel2 != null)
							return false;
					} else if (!rel2.equals(other.rel2))
						return false;
				} else if(rel1!=null && rel1.equals(other.rel2)){
					if (rel2 == null) {
						if (other.rel1 != null)
							return false;
					} else if (!rel2.equals(other.rel1))
						return false;
				} else if(rel2!=null && rel2.equals(other.rel2)){
					if (rel1 == null) {
						if (!other.rel1.equals(rel1))
							return false;
					} else if (!rel1.equals(other.rel1))
						return false;
				} else if(rel2!=null && rel2.equals(other.rel1)){
					if (rel1 == null) {
						if (other.rel2 != null)
							return false;
					} else if (!rel1.equals(other.rel2))
						return false;
				} else if(other.rel1!=null || other.rel2!=null)
						return false;
				return true;
			}
		}
		// Pairs already checked for this item, so each unordered pair is compared only once.
		HashSet<XBRLRelationshipPair> checkSet = new HashSet<XBRLRelationshipPair>();
		while(toRelationships.hasNext()){
			XBRLRelationship rel1 = toRelationships.next();
			// A fresh iterator each time, so rel1 is paired with every relationship that is not rel1.
			// With A, B this gives (A,B) and (B,A); (B,A) counts as (A,B) and is skipped.
			Iterator<XBRLRelationship> toRelationships2 = item.getToRelationships(ralatedArcrole);
			while(toRelationships2.hasNext()){
				XBRLRelationshipPair pair = new XBRLRelationshipPair();
				pair.rel1 = rel1;
				pair.rel2 = toRelationships2.next();
				// Uses identity, so only the very same relationship object is skipped, not one
				// that is merely equal.
				if(pair.rel1 == pair.rel2) continue;
				// An item with only one incoming relationship has no pair and is never checked.
				if(pair.rel1!=null && pair.rel2!=null && !checkSet.contains(pair)){
					checkSet.add(pair);
					// Each failing pair adds its own inconsistency, so an item can be reported
					// more than once.
					if(!distinctNetworks(pair.rel1, pair.rel2, ralatedArcrole))
						result.addInconsistency(new RS_7_1_1_Inconsistency(item, this));
				}
			}
		}
	}

	/**
	 * Returns true when the two sets are equal or share no QName, and false when they overlap only
	 * partly. Example: {A,B} and {A,B} give true; {A} and {C} give true; {A,B} and {B,C} share B
	 * and give false, so the item is reported.
	 */
	private boolean distinctNetworks(XBRLRelationship rel1, XBRLRelationship rel2, XBRLArcroleType ralatedArcrole) {
		Set<QName> concepts1 = recursiveCollectConcepts(rel1, new HashSet<QName>(), ralatedArcrole);
		Set<QName> concepts2 = recursiveCollectConcepts(rel2, new HashSet<QName>(), ralatedArcrole);
		if(concepts1.equals(concepts2)) return true;
		for(QName qName : concepts1)
			if(concepts2.contains(qName))
				return false;
		for(QName qName : concepts2)
			if(concepts1.contains(qName))
				return false;
		return true;
	}

	/**
	 * Adds the QName of the relationship's target when it is an item, then follows the target's
	 * outgoing summation-item relationships. A QName already in the set stops the descent, which
	 * ends the recursion on cycles. Targets that are not items add nothing.
	 */
	private Set<QName> recursiveCollectConcepts(XBRLRelationship rel, HashSet<QName> hashSet,
			XBRLArcroleType ralatedArcrole) {
		XMLFragment to = rel.getTo();
		if(to instanceof XBRLItem){
			if(!hashSet.add(((XBRLItem)to).getQName())) return hashSet;
			Iterator<XBRLRelationship> toRelationships = to.getFromRelationships(ralatedArcrole);
			while(toRelationships.hasNext())
				recursiveCollectConcepts(toRelationships.next(), hashSet, ralatedArcrole);
		}
		return hashSet;
	}

	/**
	 * Message argument is the item's QName from qnameToString3.
	 */
	static public class RS_7_1_1_Inconsistency extends RSCHTQValidationInconsistency {

		/* %s - concept */
		final static public String RSCode_7_1_1 = Messages.getString("RS_7_1_1.0")+'.';

		private XBRLItem concept;

		public RS_7_1_1_Inconsistency(XBRLItem concept, QualityCheck<QualityProcessor> rule) {
			super(String.format(RSCode_7_1_1, XMLTools.qnameToString3(concept.getQName())), rule);
			this.concept = concept;
		}

		public XBRLItem getConcept() {
			return concept;
		}

	}

}
