package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 3.2.3 Presentation parent-child relationships having the same parent and child in extended links with the same role should provide preferred labels.
 * 
 * Disclaimer: inspection is performed on the parent-child relationship not on arcs, no opening on linkbases.
 * 
 * Validation strategy:
 * <ul>
 * <li>scan XBRL bases to recover the list of existing base relationships of a given role
 * <li>for each relation check if at least another relationship exists having the same source and target
 * <li>if it is the case, check if the input relation has the preference label (preferredLabel) attribute.
 * </ul>
 *
 */
public class FRTA_3_2_3 extends FRTA_rule {
	
	@Override
	public String getRuleCode()
	{
		return "3.2.3";
	}

	@Override
	public String getRuleName()
	{
		return "Presentation parent-child relationships having the same parent and child in extended links with the same role should provide preferred labels.";
	}

	@Override
	public String getRuleDescription()
	{
		return "Although no pair of arcs in the same extended-type link can have the same \"from\" and \"to\" attributes [XLINK], it is still possible for separate extended-type links to have otherwise equivalent arcs. " +
				"XBRL does allow undirected cycles in parent-child arc sets. parent-child presentation arcs " +
				"should indicate using the preferredLabel attribute which label an XBRL processor should use for the child concept depending on which parent concept it is being presented as a child of.";
	}

	@Override
	public boolean isMust()
	{
		return false;
	}

	@Override
	public boolean isPersist()
	{
		return false;
	}

	@Override
	public Approach getApproach()
	{
		return Approach.Auto;
	}

	@Override
	public XBRLValidationReport validate(QualityProcessor validator)
	{
		DTSContainer current = validator.getContainer();
		XBRLValidationReport report = new XBRLValidationReport(current);
		// loop through the existing bases
		Iterator<XBRLRoleType> roleIds = current.getBaseRoles(PresentationLinkbase.lbType);
		while (roleIds.hasNext())
		{
			XBRLRoleType roleId = roleIds.next();
			// One base per presentation role, so duplicates are only sought among links sharing
			// that role.
			DTSBase base = current.getBase(PresentationLinkbase.lbType, roleId);
			validateBase(base,report);
		}
		return report;
	}

	private void validateBase(DTSBase base,XBRLValidationReport report)
	{
		DTSContainer dtsCurrent = base.getContainer();
		
		//scan extended links and arcs to build a map of relationships per parent and child.
		Map<RelKey, Set<XBRLRelationship>> table = new HashMap<>();
		// An XBRLValidationException ends the check for this base only. Anything already added to
		// the report stays there, and the other roles are still checked.
		try
		{
			Iterator<XBRLRelationship> relIterator = dtsCurrent.getRelationships(base);
			while (relIterator.hasNext())
			{
				XBRLRelationship rel = relIterator.next();
				try{				
				// The cast inside RelKey throws ClassCastException when either end is not an
				// XMLElementDefinition. Such relationships are left out of the grouping and are
				// never checked.
				RelKey key = new RelKey(rel);
				Set<XBRLRelationship> set = table.get(key);
				if (set==null)
				{
					set = new HashSet<>();
					table.put(key, set);
				}
				set.add(rel);
			}
			catch(ClassCastException ex){}		
			}

			//now identify duplicates and raise an inconsistency if there is no preferredLabel set
			for(Set<XBRLRelationship> subset:table.values())
			{
				// A set of one has no other relationship with the same parent and child, so it
				// needs no preferredLabel.
				if (subset.size()>1)
				{
					// Every member without preferredLabel is reported on its own, each carrying
					// the whole set. Two unlabelled relationships with the same ends therefore
					// give two inconsistencies.
					for(XBRLRelationship test:subset)
					{
						if (test.getAttributeValue(PresentationLinkbase.preferredLabel)==null)
						{
							report.addInconsistency(new FRTA_3_2_3_Inconsistency(test,subset,this));
						}
					}
				}
			}			
		}catch(XBRLValidationException ex){/*ignore*/}
	}
	
	/**
	 * Grouping key for relationships. Equality and hash use only the source and target
	 * definitions, so relationships from different extended links of the same role land in the
	 * same set. Two null ends count as equal.
	 */
	private static class RelKey
	{
		XMLElementDefinition from;
		XMLElementDefinition to;
		
		public RelKey(XBRLRelationship test) {
			from = (XMLElementDefinition) test.getFrom();
			to =(XMLElementDefinition) test.getTo();
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// Standard 31-based combination. For example, from hash 2 and to hash 3 give
			// 31*(31*1+2)+3 = 1026.
			result = prime * result + ((from == null) ? 0 : from.hashCode());
			result = prime * result + ((to == null) ? 0 : to.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (!(obj instanceof RelKey))
			{
				return false;
			}
			RelKey other = (RelKey) obj;
			if (from == null)
			{
				if (other.from != null)
				{
					return false;
				}
			}
			else if (!from.equals(other.from))
			{
				return false;
			}
			if (to == null)
			{
				if (other.to != null)
				{
					return false;
				}
			}
			else if (!to.equals(other.to))
			{
				return false;
			}
			return true;
		}
	}	
	
	public static class FRTA_3_2_3_Inconsistency extends FRTAValidationInconsistency {
		public static final String FRTACode_3_2_3 = "The following arc %1$s SHOULD have a preferredLabel attribute indicating the label role to use because it participates in a set of relationships having the same form and to concepts";

		private XBRLRelationship relationship;
		private Set<XBRLRelationship> relationshipSet;

		public FRTA_3_2_3_Inconsistency( XBRLRelationship relationship, Set<XBRLRelationship> relationshipSet, QualityCheck<QualityProcessor> check) {
			super(String.format(FRTACode_3_2_3, relationship.toString()), check);
			this.relationship = relationship;
			this.relationshipSet=relationshipSet;
		}

		public XBRLRelationship getRelationship() {
			return relationship;
		}

		public Set<XBRLRelationship> getRelationshipSet() {
			return relationshipSet;
		}
		
	}
	
}
