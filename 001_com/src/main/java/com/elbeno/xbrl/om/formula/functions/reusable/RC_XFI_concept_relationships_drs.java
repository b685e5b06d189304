package com.elbeno.xbrl.om.formula.functions.reusable;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.functions.XFI_concept_relationships;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptRelationParameters;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.trans.XPathException;

public class RC_XFI_concept_relationships_drs extends RC_XFI_concept_relationshipsBase {
public RC_XFI_concept_relationships_drs() {
}

	
	/**
	 * Puts into the list the definition relationships reachable from the element "from"
	 * following the given axis.
	 * 
	 * @param relationships The list where collect the relationships.
	 * @param axis The kind of relationship to discover
	 * @param from The XBRL element from what collect relationships
	 * @param arcroleTypes The roles of the base sets to explore
	 * @param generations The number of generations to follow; 0 follows all of them
	 * @throws XPathException 
	 */
	public static void collectRelationships(ArrayList<XBRLRelationship> relationships,
											Axis axis, XMLElementDefinition from, 
											List<XBRLRoleType> arcroleTypes, 
                                            int generations) throws XPathException {
        // Only the descendant axis is rewritten, and it must happen before the switch so that a
        // null or root start uses the descendant-or-self path.
        axis = simplifyAxis(axis, generations, from);
        switch (axis) {
			case child:
        	case childOrSelf:
            	// Only plain child is limited to exactly one generation; child-or-self passes with
            	// any count, including 0.
            	checkGeneration(generations, axis);
                // Each top-level call gets a fresh set of explored relationships, so nothing from
                // a previous query is skipped.
                addDescendant(from, arcroleTypes, generations, relationships, null, new HashSet<XBRLRelationship>());
                break;
			case descendant:
        	case descendantOrSelf:
                addDescendant(from, arcroleTypes, generations, relationships, null, new HashSet<XBRLRelationship>());
                break;
        	default:
        		break;
		}
	}

    /**
     * A descendant axis starting at no element or at the root is turned into descendant-or-self.
     * @param axis
     * @param generation
     * @param from
     * @return 
     */
    public static Axis simplifyAxis(Axis axis, int generation, XMLElementDefinition from) {
        // A child axis from the root is left unchanged.
        if (axis == Axis.descendant) {
            if (from == null || XFI_concept_relationships.root.equals(from.getQName())) {
                return Axis.descendantOrSelf;
            }
        }
        return axis;
    }

    /**
     * The axes of {@link RC_XFI_concept_relationships_drs}, i.e.:
     * "child", "child-or-self", "descendant", "descendant-or-self".
     */
	public static enum Axis implements RC_XFI_concept_relationshipsBase.Axis {
		descendant("descendant"),
		descendantOrSelf("descendant-or-self"),
		child("child"),
		childOrSelf("child-or-self");

		private String value;

		private Axis(String value) {
			this.value = value;
		}

		public String getText() {
			return value;
		}

	    /**
	     * Matching ignores case; an empty string means descendant-or-self, and a null string is
	     * not accepted because equalsIgnoreCase is called on it.
	     */
	    public static Axis fromString(String axis) throws XFException {
			if (axis.equalsIgnoreCase("child-or-self")) {
				return childOrSelf;
			}
			if (axis.equalsIgnoreCase("child")) {
				return child;
			}
			if (axis.equalsIgnoreCase("descendant-or-self")) {
				return descendantOrSelf;
			}
			if (axis.equalsIgnoreCase("descendant")) {
				return descendant;
			}
			if (axis.isEmpty()) { 
				// An empty axis defaults to descendant-or-self
				return descendantOrSelf;
			}
			throw new XFIEInvalidConceptRelationParameters(axis);
		}

        /**
         * Returns null for parent, ancestor, sibling and sibling-or-descendant, so callers must
         * handle a missing conversion.
         */
        public static Axis fromXFIAxis(XFI_concept_relationships.Axis fromXFIAxis) {
            switch (fromXFIAxis) {
                case parent:
                    break; //no
                case child:
                    return child;
                case ancestor:
                    break; //no
                case descendant:
                    return descendant;
                case sibling:
                    break;
                case siblingOrDescendant:
                    break;
            }
            // Not converted!
            return null;
        }

    }


	/**
	 * Rejects child with any generation count other than 1; every other axis passes.
	 */
	private static void checkGeneration(int generations, Axis axis) throws XPathException {
		if (generations != 1 && axis.equals(Axis.child)) {
			throw new XFIEInvalidConceptRelationParameters(generations,axis);
		}
	}

    /**
     * Collect the descendents
     * @param from
     * @param fromRoles
     * @param generations
     * @param relationships
     * @param stop
     * @param alreadyExploredNodes
     */
	private static void addDescendant(XMLFragment from, List<XBRLRoleType> fromRoles,
                                      int generations,
                                      ArrayList<XBRLRelationship> relationships,
                                      XMLFragment stop, HashSet<XBRLRelationship> alreadyExploredNodes) {

        // With no start element there are no outgoing arcs to collect.
        if (from == null) {
            return;
        }

        // All outgoing arcs of this node are gathered and marked explored before any recursion, so
        // deeper levels cannot re-add them.
        List<XBRLRelationship> accumulator = new LinkedList<XBRLRelationship>();

        for (XBRLRoleType fromRole : fromRoles) {
            // The arcrole depends on the source concept: dimension-domain from a dimension,
            // domain-member otherwise, and null when the source is not an item.
            List<XBRLRelationship> rels = new ArrayList<XBRLRelationship>(from.getFromRelationships(getArcroleFromConcept(from),from.getContainer().getBase(DefinitionLinkbase.lbType, fromRole), XBRLRelationship.OrderComparator2));
            for (XBRLRelationship xr : rels) {
                XMLFragment target = xr.getTo();

                // Arcs that point at the stop node are dropped; collectRelationships always passes
                // a null stop.
                if (stop == null || !stop.equals(target)) {

                    // The set records relationships, not target nodes, and a null set disables the
                    // check, as in the depth-limited recursion.
                    if (alreadyExploredNodes != null && alreadyExploredNodes.contains(xr)) {
                        continue;
                    }
                    
                    if (alreadyExploredNodes != null) {
                        alreadyExploredNodes.add(xr);
                    }
                    accumulator.add(xr);
                }
            }
        }
		// With a positive count each level adds its arcs and goes down one less; for example, 2
		// adds this node's arcs and then the arcs of their targets.
		if (generations >= 1) {
			for (XBRLRelationship xr : accumulator) {
				relationships.add( xr );

                List<XBRLRoleType> targetFromRoles = new LinkedList<XBRLRoleType>();
                // Obtain the role to open
                XBRLRoleType targetRole = XDTProcessor.getTargetRole(xr);
                if (targetRole == null) {
                    // Use the parent
                    targetRole = xr.getParentXBRL().getRoleType();
                }
                targetFromRoles.add(targetRole);

				if (generations>1) {
					// Depth is bounded by generations here, so no explored set is passed.
					addDescendant(xr.getTo(), targetFromRoles, generations-1, relationships, stop, null);
				}
			}
		}
		// Zero means unlimited depth; only the shared explored set, passed down unchanged, ends
		// the recursion on cyclic networks.
		if (generations == 0) {
			if (!accumulator.isEmpty()) {
				for (XBRLRelationship xr : accumulator) {
					XDTProcessor xdtp = (XDTProcessor)from.getContainer().getProcessor("XBRLDimensions");

                    // dimension-domain relationships are followed but not collected
                    if (!xr.getArcroleType().equals(xdtp.getArcroleTypeDimensionDomain())) {
                        relationships.add( xr );
                    }
					List<XBRLRoleType> targetFromRoles = new LinkedList<XBRLRoleType>();
					XBRLRoleType targetRole = XDTProcessor.getTargetRole(xr);
					if (targetRole == null) {
						targetRole = xr.getParentXBRL().getRoleType();
					}
					targetFromRoles.add(targetRole);

				    addDescendant(xr.getTo(), targetFromRoles, generations, relationships, stop, alreadyExploredNodes);
				}
			}
		}
	}

    /**
     * Returns null when the concept is not an item or no dimensions processor is registered.
     */
    private static XBRLArcroleType getArcroleFromConcept(XMLFragment concept) {
        if (concept == null || !(concept instanceof XBRLItem)) {
            return null;
        }

        XDTProcessor xdtp = (XDTProcessor)concept.getContainer().getProcessor("XBRLDimensions");
        if (xdtp == null) {
            return null;
        }

        if (xdtp.getDimension(((XBRLItem) concept).getQName())!= null) {
            // A dimension opens to its domain
            return xdtp.getArcroleTypeDimensionDomain();

        } else {

            // Any other concept opens to its members
            return xdtp.getArcroleTypeDomainMember();

        }

    }


}
