/*
 * Resolves concept relationships along a named axis through XBRL relationship networks, filtered
 * by roles, arcroles and optional link and arc element names. collectRelationships maps each Axis
 * to addDescendant, addAncestor, addSiblingOrSelf or addSiblingOrDescendant, and all of them
 * append to one list owned by the caller. Descendant and ancestor walks sort each level with
 * XBRLRelationship.OrderComparator2 and recurse one level at a time. Sibling axes first gather
 * candidate relationships with addDescendant, then TreeWalker filters them through a
 * CheckRelationship. A null concept means starting from the network roots, which addDescendant
 * finds and records in the shared computational set.
 */
package com.elbeno.xbrl.om.formula.functions.reusable;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.functions.XFI_concept_relationships;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptRelationParameters;
import com.elbeno.xbrl.om.table.errors.XTxbrlteAmbiguousConceptNetwork;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

public class RC_XFI_concept_relationships extends RC_XFI_concept_relationshipsBase {
	/**
	 * Names follow the XPath-style axis spellings; getText returns the hyphenated form that
	 * fromString accepts.
	 */
	public enum Axis implements com.elbeno.xbrl.om.formula.functions.reusable.RC_XFI_concept_relationshipsBase.Axis {
		descendant("descendant"),
		descendantOrSelf("descendant-or-self"),
		child("child"),
		childOrSelf("child-or-self"),
		sibling("sibling"),
		siblingOrSelf("sibling-or-self"),
		siblingOrDescendant("sibling-or-descendant"),
		siblingOrDescendantOrSelf("sibling-or-descendant-or-self"),
		parent("parent"),
		parentOrSelf("parent-or-self"),
		ancestor("ancestor"),
		ancestorOrSelf("ancestor-or-self");

		private String value;

		Axis(String value) {
			this.value = value;
		}

		public String getText() {
			return value;
		}

		/**
		 * Matching ignores case, so "Child" gives child; any text other than the twelve names or
		 * the empty string throws XFIEInvalidConceptRelationParameters.
		 */
		public static Axis fromString(String text) throws XFException {
			if(text.equalsIgnoreCase("child-or-self"))
				return childOrSelf;
			else if(text.equalsIgnoreCase("child"))
				return child;
			else if(text.equalsIgnoreCase("descendant-or-self"))
				return descendantOrSelf;
			else if(text.equalsIgnoreCase("descendant"))
				return descendant;
			else if(text.equalsIgnoreCase("parent-or-self"))
				return parentOrSelf;
			else if(text.equalsIgnoreCase("parent"))
				return parent;
			else if(text.equalsIgnoreCase("ancestor-or-self"))
				return ancestorOrSelf;
			else if(text.equalsIgnoreCase("ancestor"))
				return ancestor;
			else if(text.equalsIgnoreCase("sibling"))
				return sibling;
			else if(text.equalsIgnoreCase("sibling-or-self"))
				return siblingOrSelf;
			else if(text.equalsIgnoreCase("sibling-or-descendant"))
				return siblingOrDescendant;			
			else if(text.equalsIgnoreCase("sibling-or-descendant-or-self"))
				return siblingOrDescendantOrSelf;			
			else if (text.isEmpty()) {
				return descendantOrSelf; //Asumo que si se pasa <axis></axis> es descendant-or-self.
			}
			else
				throw new XFIEInvalidConceptRelationParameters(text);
		}

		/**
		 * Only the six plain axes have a counterpart here; any other value of the source enum maps
		 * to null, so callers must handle a null result.
		 */
		public static RC_XFI_concept_relationships.Axis fromXFIAxis(XFI_concept_relationships.Axis axis) {
			switch (axis) {
				case child:
					return RC_XFI_concept_relationships.Axis.child;
				case sibling:
					return RC_XFI_concept_relationships.Axis.sibling;
				case siblingOrDescendant:
					return RC_XFI_concept_relationships.Axis.siblingOrDescendant;
				case descendant:
					return RC_XFI_concept_relationships.Axis.descendant;
				case parent:
					return RC_XFI_concept_relationships.Axis.parent;
				case ancestor:
					return RC_XFI_concept_relationships.Axis.ancestor;
				default:
					return null;
			}
		}
	}

	/**
	 * If axis is descendant and no concept or the root concept is given, use axis = DescendantOrSelf
	 */
	public static Axis simplifyAxis(Axis axis, int generation, XMLElementDefinition root) {
		// Example: descendant with no concept, or with the root QName, yields descendantOrSelf;
		// any other axis or concept comes back unchanged.
		if((axis == Axis.descendant) && (root == null || XFI_concept_relationships.root.equals(root.getQName()))) {
			return Axis.descendantOrSelf;
		}
		else {
			return axis;
		}
	}

	/**
	 * Each branch starts a fresh visited set, so duplicates are suppressed only within one call.
	 * The child and parent axes and their or-self forms always walk one level whatever generations
	 * holds, while the descendant and ancestor forms pass generations through, where 0 means no
	 * depth limit.
	 */
	public static void collectRelationships(List<XBRLRelationship> relations, Set<XMLFragment> computationalRelationships, Axis axis,
			XMLElementDefinition conceptName, List<XBRLRoleType> rolesInScope, List<XBRLArcroleType> arcroles,
			int generations, QNameValue linkName, QNameValue arcName, boolean overrideInvalidConcept) throws XPathException {

		switch (axis) {
		case child:
			checkGeneration(generations, axis);
			addDescendant(conceptName, rolesInScope, arcroles, 1, linkName, arcName, relations, computationalRelationships, null, new HashSet<XBRLRelationship>(), false);
			break;
		case childOrSelf:
			checkGeneration(generations, axis);
			addDescendant(conceptName, rolesInScope, arcroles, 1, linkName, arcName, relations, computationalRelationships, null, new HashSet<XBRLRelationship>(), true);
			break;
		case descendant:
			addDescendant(conceptName, rolesInScope, arcroles, generations, linkName, arcName, relations, computationalRelationships, null, new HashSet<XBRLRelationship>(), false);
			break;
		case descendantOrSelf:
			addDescendant(conceptName, rolesInScope, arcroles, generations, linkName, arcName, relations, computationalRelationships, null, new HashSet<XBRLRelationship>(), true);
			break;
		case parent:
			checkGeneration(generations, axis);
			addAncestor(conceptName, rolesInScope, arcroles, 1, linkName, arcName, relations, null, new HashSet<XBRLRelationship>(), false);
			break;
		case parentOrSelf:
			checkGeneration(generations, axis);
			addAncestor(conceptName, rolesInScope, arcroles, 1, linkName, arcName, relations, null, new HashSet<XBRLRelationship>(), true);
			break;
		case ancestor:
			addAncestor(conceptName, rolesInScope, arcroles, generations, linkName, arcName, relations, null, new HashSet<XBRLRelationship>(), false);
			break;
		case ancestorOrSelf:
			addAncestor(conceptName, rolesInScope, arcroles, generations, linkName, arcName, relations, null, new HashSet<XBRLRelationship>(), true);
			break;
		case sibling:
			checkGeneration(generations, axis);
			addSiblingOrSelf(conceptName, rolesInScope, arcroles, generations, linkName, arcName, relations, computationalRelationships, false, overrideInvalidConcept);
			break;
		case siblingOrSelf:
			checkGeneration(generations, axis);
			addSiblingOrSelf(conceptName, rolesInScope, arcroles, generations, linkName, arcName, relations, computationalRelationships, true, overrideInvalidConcept);
			break;
		case siblingOrDescendant:
			addSiblingOrDescendant(conceptName, rolesInScope, arcroles, generations, linkName, arcName, relations, computationalRelationships, false);
			break;
		case siblingOrDescendantOrSelf:
			addSiblingOrDescendant(conceptName, rolesInScope, arcroles, generations, linkName, arcName, relations, computationalRelationships, true);
			break;
		}
	}

	/**
	 * Only child, parent and sibling reject a depth other than 1; the or-self forms pass this
	 * check with any value, so generations 3 with childOrSelf is accepted and still walked one
	 * level deep.
	 */
	private static void checkGeneration(int generations, Axis axis) throws XPathException {
		if(generations != 1 && (axis.equals(RC_XFI_concept_relationships.Axis.child) || axis.equals(RC_XFI_concept_relationships.Axis.parent) || axis.equals(RC_XFI_concept_relationships.Axis.sibling))) {
			throw new XFIEInvalidConceptRelationParameters(generations, axis);
		}
	}

	private static void addSiblingOrSelf(XMLFragment concept, List<XBRLRoleType> rolesInScope, List<XBRLArcroleType> arcroleTypes, int generations, QNameValue linkName, QNameValue arcName,
			List<XBRLRelationship> relations, Set<XMLFragment> computationalSet, boolean orSelf, boolean overrideInvalidConcept)
	{
		// outVal holds the parent's children before filtering; sorting it fixes the order in which
		// TreeWalker visits them.
		List<XBRLRelationship> outVal = new ArrayList<>();
		XMLFragment parent = null;
		boolean conceptIsRoot = false;
		if(concept != null) {
			//Determine if the concept is the root of the arcroleType for roleType
			out:
			for (XBRLArcroleType arcroleType : arcroleTypes) {
				// conceptIsRoot becomes true once, in some role in scope, the concept has an
				// outgoing relationship but no incoming one in that relationship's DTS base.
				for (XBRLRoleType roleType : rolesInScope)
					for (XBRLRelationship r : GeneralIterable.asIterator(concept.getFromRelationships(arcroleType))) {
						if (roleType.equals(r.getParentXBRL().getRoleType())) {
							conceptIsRoot |= ! concept.getToRelationships(arcroleType, r.getDTSBase()).hasNext();
							if (conceptIsRoot)
								break out;
						}
					}
			}

			//find the parent of concept
			out:
			for (XBRLArcroleType arcroleType : arcroleTypes) {
				// Within one arcrole the last matching incoming relationship sets parent; the
				// outer loop stops at the first arcrole that yields one.
				for (XBRLRoleType roleType : rolesInScope) {
					for (XBRLRelationship r : GeneralIterable.asIterator(concept.getToRelationships(arcroleType))) {
						if (r.getParentXBRL().getRoleType().equals(roleType)) {
							parent = r.getFrom();
						}
					}
				}
				if(parent != null)
					break out;
			}
		}
		// A root concept without the override gets no candidates, so relations is left unchanged.
		// With a null parent, addDescendant collects the network roots instead of a parent's
		// children.
		if(!conceptIsRoot || overrideInvalidConcept)
			addDescendant(parent, rolesInScope, arcroleTypes, 1, linkName, arcName, outVal, computationalSet, null, new HashSet<>(), orSelf);
		Collections.sort(outVal, XBRLRelationship.OrderComparator2);
		// With a parent, the walk keeps relationships whose source is a parent of the concept;
		// with no parent but a concept, every collected relationship is returned as is; a null
		// concept adds nothing.
		if (parent != null) {
			TreeWalker.walkDown(outVal, new CheckSiblig(parent, concept, orSelf), relations);
		}
		else if(concept != null)
			relations.addAll(outVal);
	}

	private static void addSiblingOrDescendant(XMLFragment concept,
		List<XBRLRoleType> rolesInScope, List<XBRLArcroleType> arcroleTypes, int generations,
		QNameValue linkName, QNameValue arcName, List<XBRLRelationship> relations, Set<XMLFragment> computationalSet, boolean orSelf) {
		List<XBRLRelationship> outVal = new ArrayList<XBRLRelationship>();
		// Candidates are the root relationships at depth 1; walkDown then descends from them
		// through whole subtrees, keeping each relationship that is a sibling or a descendant of
		// concept.
		addDescendant(null, rolesInScope, arcroleTypes, 1, linkName, arcName, outVal, computationalSet, null, new HashSet<XBRLRelationship>(), orSelf);
		Collections.sort(outVal, XBRLRelationship.OrderComparator2);
		TreeWalker.walkDown(outVal, new CheckSibligOrDescendant(null, concept, orSelf), relations);
	}

	private static void addAncestor(XMLFragment concept, List<XBRLRoleType> rolesInScope, List<XBRLArcroleType> arcroleTypes,
			int generations, QNameValue linkName, QNameValue arcName, List<XBRLRelationship> relations, XMLFragment CONCEPT_TO_IGNORE,
			HashSet<XBRLRelationship> visitedRelations, boolean orSelf) {
		// Collected across every role and arcrole before sorting, so a level is ordered as a whole
		// rather than per role.
		List<XBRLRelationship> relationsForAllRoles = new LinkedList<>();
		for(XBRLRoleType roleType : rolesInScope)
		{
			for(XBRLArcroleType arcroleType : arcroleTypes)
			{
				// A null concept has no ancestors, so nothing is collected and relations stays
				// unchanged.
				if(concept == null) break;
				for (XBRLRelationship r : GeneralIterable.asIterator(concept.getToRelationships(arcroleType))) {
					// Keeps only relationships in the role being scanned and, when given, with the
					// requested arc and link element names.
					if(r.getDTSBase().getRole().equals(roleType) &&
						(arcName == null || r.getNodeName().equals(XMLTools.javaxQName(arcName))) &&
						(linkName == null || r.getParentXBRL().getNodeName().equals(XMLTools.javaxQName(linkName)))) {
						XMLFragment xmlFragment = r.getFrom();

						// Skipping CONCEPT_TO_IGNORE also stops the walk from climbing past that
						// source along this path.
						if(CONCEPT_TO_IGNORE != null && CONCEPT_TO_IGNORE.equals(xmlFragment))
							continue;
						if (visitedRelations != null && visitedRelations.contains(r))
							continue;
						if(visitedRelations != null)
							visitedRelations.add(r);
						relationsForAllRoles.add(r);
					}
				}
			}
		}
		Collections.sort(relationsForAllRoles, XBRLRelationship.OrderComparator2);
		// With a bounded depth each relationship is added before its source's own ancestors, so
		// with generations 2 the order is parent, its parents, next parent, its parents. Deeper
		// calls get a null visited set and do no de-duplication.
		if(generations >= 1) {
			for(XBRLRelationship r : relationsForAllRoles)
			{
				relations.add(r);
				if(generations > 1)
					addAncestor(r.getFrom(), rolesInScope, arcroleTypes, generations - 1, linkName, arcName, relations, CONCEPT_TO_IGNORE, null, false);
			}
		}
		// generations 0 means no limit; the shared visited set lets each relationship be expanded
		// once, which ends the walk even on cyclic networks. Negative values collect relationships
		// but add none.
		if(generations == 0 && relationsForAllRoles.size() != 0) {
			for(XBRLRelationship r : relationsForAllRoles)
			{
				relations.add(r);
				addAncestor(r.getFrom(), rolesInScope, arcroleTypes, 0, linkName, arcName, relations, CONCEPT_TO_IGNORE, visitedRelations, false);
			}
		}
	}

	private static void addDescendant(XMLFragment concept,  List<XBRLRoleType> rolesInScope, List<XBRLArcroleType> arcroleTypes,
		int generations, QNameValue linkName, QNameValue arcName, List<XBRLRelationship> relations, Set<XMLFragment> computationalSet, XMLFragment CONCEPT_TO_IGNORE,
									  HashSet<XBRLRelationship> visitedRelations, boolean orSelf) {
		List<XBRLRelationship> relationsForAllRoles = new LinkedList<>();
		// The caller's arc name is kept so the ambiguity checks below test what was requested, not
		// a name filled in for an earlier base set.
		QNameValue requestedArcName = arcName;
		for (XBRLRoleType roleType : rolesInScope) {
			for (XBRLArcroleType arcroleType : arcroleTypes) {
			// With no concept, the starting points are the roots of each base set: source concepts
			// with no incoming relationship in the same DTS base.
			if (concept == null) {
				//find all root concepts for all dts for role (across all dts)
				//and add them to computational set
				HashSet<XBRLRelationship> tmp = new HashSet<>();
				for (XMLFragment xmlFragment : GeneralIterable.asIterator(roleType.getUses())) {
					if (xmlFragment instanceof XBRLExtendedLink) {
						XBRLExtendedLink extendedLink = (XBRLExtendedLink) xmlFragment;
						// Each extended link that uses the role leads to the DTS base for its
						// linkbase type and role; only bases that define a base set for this
						// arcrole are searched.
						DTSBase dtsBase = extendedLink.getContainer().getBase(extendedLink.getLinkbaseType(), roleType);
						if (dtsBase.isBaseSetDefined(arcroleType)) {
							DTSBaseSet dtsBaseSet = dtsBase.getBaseSet(arcroleType);
							HashSet<QName> arcTypes = collectArcTypes(dtsBaseSet);
							// A base set that mixes arc element names is ambiguous unless arcName
							// picks one. When there is exactly one and none was given, arcName is
							// set to it for this base set.
							if (arcTypes.size() > 1 && requestedArcName == null) {
								throw new XBRLRuntimeException("CustomCode_1_ConceptRelationship", new XTxbrlteAmbiguousConceptNetwork());
							}
							if(requestedArcName == null && arcTypes.size() == 1) {
								// From here on arcName filters every later relationship in this
								// call and in its recursive calls.
								arcName = XMLTools.qnameValue(arcTypes.iterator().next());
							}
							for (XBRLRelationship r : dtsBaseSet) {
								// Relationships leaving a root go to tmp for the depth-1 case, and
								// the roots themselves go to computationalSet, which the caller
								// reads back.
								if(!r.getFrom().getToRelationships(arcroleType, dtsBase).hasNext()) {
									computationalSet.add(r.getFrom());
									tmp.add(r);
								}
							}
						}
					}
				}
				// Depth 1 adds the roots found for this role and arcrole, in
				// HashSet order rather than sorted.
				if(generations == 1) {
					for(XBRLRelationship r : tmp)
					{
						relations.add(r);
					}
					continue;
				}
				else {
					//go through all the roots and add the descendants
					for(XMLFragment root : computationalSet) {
						// For deeper searches each root is expanded with the same generations, so
						// the relationships leaving a root form the first level.
						addDescendant(root, rolesInScope, arcroleTypes, generations, linkName, arcName, relations, null, CONCEPT_TO_IGNORE, visitedRelations, false);
					}
				}

			} else {
			for (XBRLRelationship r : GeneralIterable.asIterator(concept.getFromRelationships(arcroleType))) {
				// Same filter as in addAncestor, applied to outgoing relationships.
				if (r.getDTSBase().getRole().equals(roleType) &&
					(arcName == null || r.getNodeName().equals(XMLTools.javaxQName(arcName))) &&
					(linkName == null || r.getParentXBRL().getNodeName().equals(XMLTools.javaxQName(linkName)))) {
				XMLFragment xmlFragment = r.getTo();
				if(CONCEPT_TO_IGNORE != null && CONCEPT_TO_IGNORE.equals(xmlFragment))
					continue;
				if (visitedRelations != null && visitedRelations.contains(r))
					continue;
				if(visitedRelations != null)
					visitedRelations.add(r);
				relationsForAllRoles.add(r);
				}
			}
			}
			}
		}
		// Depth handling matches addAncestor: with generations 2 each child is followed by its own
		// children before the next child, and 0 walks without limit using the shared visited set.
		Collections.sort(relationsForAllRoles, XBRLRelationship.OrderComparator2);
		if(generations >= 1) {
			for(XBRLRelationship r : relationsForAllRoles)
			{
				relations.add(r);
				if(generations > 1)
					addDescendant(r.getTo(), rolesInScope, arcroleTypes, generations-1, linkName, arcName, relations, null, CONCEPT_TO_IGNORE, null, false);
			}
		}
		if(generations == 0 && relationsForAllRoles.size() != 0) {
			for(XBRLRelationship r : relationsForAllRoles)
			{
				relations.add(r);
				addDescendant(r.getTo(), rolesInScope, arcroleTypes, 0, linkName, arcName, relations, null, CONCEPT_TO_IGNORE, visitedRelations, false);
			}
		}
	}

	/**
	 * Gathers the distinct arc element names in a base set; more than one marks the network as
	 * ambiguous.
	 */
	private static HashSet<QName> collectArcTypes(DTSBaseSet dtsBaseSet) {
		HashSet<QName> out = new HashSet<>();
		for(XBRLRelationship r : dtsBaseSet)
			out.add((r.getNodeName()));
		return out;
	}
	/**
	 * Helper class used to walk the set of relationships.
	 */
	private static class TreeWalker
	{
		public static void walkDown(Collection<XBRLRelationship> relations, CheckRelationship check, List<XBRLRelationship> outRelations)
		{
			// A fresh visited set per call means each relationship is tested and expanded at most
			// once.
			walkDown(relations, check, outRelations, new HashSet<XBRLRelationship>());
		}

		private static void walkDown(Collection<XBRLRelationship> relations, CheckRelationship check, List<XBRLRelationship> outRelations, Set<XBRLRelationship> visited)
		{
			// Depth first: a relationship that passes the check is added, then the target's
			// outgoing relationships in the same arcrole and DTS base are walked in
			// OrderComparator2 order.
			for (XBRLRelationship r : relations)
			{
				if(!visited.add(r))
					continue;
				if(check.includeRelationship(r))
					outRelations.add(r);
				walkDown(r.getTo().getFromRelationships(r.getArcroleType(), r.getDTSBase(), XBRLRelationship.OrderComparator2), check, outRelations, visited);
			}
		}

		/**
		 * Walks up the hierachy until it finds the concept it is looking for
		 * @param relation - the starting relation to compare to
		 * @param check - the concept to match on
		 * @return true if found a concept in the ancesters, false otherwise
		 */
		public static boolean checkUpConcept(XBRLRelationship relation, CheckConcept check)
		{
			// Climbs through the incoming relationships of the source in the same arcrole and DTS
			// base, depth first, stopping at the first match.
			if(check.isConcept(relation.getFrom()))
				return true;
			for (XBRLRelationship r : relation.getFrom().getToRelationships(relation.getArcroleType(), relation.getDTSBase(), XBRLRelationship.OrderComparator2))
			{
				if(checkUpConcept(r, check))
					return true;
			}
			return false;
		}
	}

	/**
	 * Used to check if relation is descendant from the concept
	 */
	private static class CheckDescendant implements CheckRelationship, CheckConcept
	{
		private XMLFragment concept;
		private boolean orSelf;

		public CheckDescendant(XMLFragment concept, boolean orSelf)
		{
			this.concept = concept;
			this.orSelf = orSelf;
		}

		/**
		 * Includes a relationship when concept is its source or an ancestor of its source; without
		 * orSelf a relationship ending at concept is excluded. With a null concept nothing
		 * matches.
		 */
		public boolean includeRelationship(XBRLRelationship relation)
		{
			if(!orSelf && relation.getTo().equals(concept))
				return false;
			else
				return TreeWalker.checkUpConcept(relation, this);
		}

		public boolean isConcept(XMLFragment refConceptName)
		{
			if(concept == null)
				return false;
			else if(concept.equals(refConceptName))
				return true;
			return false;
		}
	}

	private static class CheckSiblig implements CheckRelationship {
		private XMLFragment concept;
		private boolean orSelf;

		public CheckSiblig(XMLFragment parent, XMLFragment concept, boolean orSelf)
		{
			this.concept = concept;
			this.orSelf = orSelf;
		}

		//includes the relation if its source is also a parent of the concept
		public boolean includeRelationship(XBRLRelationship relation)
		{
			// Example: with concept C whose parent is P, a relationship from P to D passes because
			// C has an incoming relationship from P, and P to C passes only with orSelf. A source
			// named with the root QName, or a null concept, always fails.
			if(!orSelf && relation.getTo().equals(concept))
				return false;
			XMLFragment parent = relation.getFrom();
			if(concept != null && !XFI_concept_relationships.root.equals(parent.getNodeName())) {
				for (XBRLRelationship r : concept.getToRelationships(relation.getArcroleType(), relation.getDTSBase(), XBRLRelationship.OrderComparator2)) {
					if (parent.equals(r.getFrom()))
						return true;
				}
				return false;
			}
			return false;
		}
	}
	/**
	 * Used to check if relation if either sibling or descendant from the concept
	 */
	private static class CheckSibligOrDescendant implements CheckRelationship
	{
		/**
		 * Both checks are combined with OR, so a relationship qualifies as either a sibling or a
		 * descendant of the concept.
		 */
		private CheckSiblig chSibling;
		private CheckDescendant chDescendant;

		public CheckSibligOrDescendant(XMLFragment parent, XMLFragment concept, boolean orSelf)
		{
			chSibling = new CheckSiblig(parent, concept, orSelf);
			chDescendant = new CheckDescendant(concept, orSelf);
		}

		public boolean includeRelationship(XBRLRelationship relation)
		{
			return chSibling.includeRelationship(relation) || chDescendant.includeRelationship(relation);
		}
	}
}
