/*
 * Builds one node of a tree of domain-member uses by walking the domain-member arcs that leave a
 * member, and recursing into each target. Each arc is copied into the shared default linkbase, and
 * its target member is resolved through the processor or created standalone. The target's
 * usability is recorded in the shared usableMemCheck map. The path set and usableMemCheck are
 * shared by every recursive call of one build. Children are kept in arc order, so callers read the
 * tree through getUsesOfDomainMembers.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Represents an explicit or typed domain member use within a particular usable domain member.
 */
public class XDTDomainMemberUse {
    /**
     * Child uses, filled only at the end of the constructor after sorting by arc order.
     */
    private List<XDTDomainMemberUse> vDomain = new LinkedList<XDTDomainMemberUse>();
    private XDTDomainMember mem;

    
    // Constructors --------------------------------------------------------------------------------
    
    public XDTDomainMemberUse(final XDTProcessor processor, QName from, XDTDomainMember mem, final XDTDimensionUse dim,
    	final DTSBase base, final Map<QName, Boolean> usableMemCheck, final DefinitionLinkbase defaultLinkbase) {
    	// Starts each top-level build with an empty path; the private constructor shares that set
    	// across all the recursion below.
    	this(processor, from, mem, dim, base, usableMemCheck, defaultLinkbase, new HashSet<QName>());
    }

    @SuppressWarnings({ "unchecked" })
    private XDTDomainMemberUse(final XDTProcessor processor, QName from, XDTDomainMember mem, final XDTDimensionUse dim,
    	final DTSBase base, final Map<QName, Boolean> usableMemCheck, final DefinitionLinkbase defaultLinkbase,
    	final Set<QName> path) {
    	this.mem = mem;
    	// The path holds only the members on the current branch, because this QName is removed
    	// again once the loop ends. A member reached along two separate branches is therefore not
    	// treated as a cycle.
    	path.add(mem.getItem().getQName());
    	Map<XBRLRelationship, XDTDomainMemberUse> mapFacts = new HashMap<XBRLRelationship, XDTDomainMemberUse>();
    	List<XBRLRelationship> vRelLoc = new LinkedList<XBRLRelationship>();
    	// The arcs are read from the given base, which for children is the target-role base chosen
    	// for the parent's arc.
    	for (Iterator iRelLoc = mem.getItem().getFromRelationships(processor.getArcroleTypeDomainMember(), base); iRelLoc.hasNext();) {
    	    // Copy the relationship into the default linkbase.
    	    XBRLRelationship drel = (XBRLRelationship) iRelLoc.next();
    	    XBRLItem drelTo;
    	    try {
    	    	    defaultLinkbase.addRelationship(new XBRLRelationship(defaultLinkbase, drel.getType(), drel.getFrom(), drel.getTo(), drel.getArcroleType(), null, false));
    	    	} catch (XBRLInconsistentDTSException e) {
		} catch (XBRLValidationException e) {
		} // Endof: try catch
    	    
	    final Boolean isVisible = XDTProcessor.getUsable(drel);
	    // Children of this target are looked up in this base, so the recursion follows the arc's
	    // target role.
	    final DTSBase linkbase = XDTProcessor.getTargetRoleBase(processor.getContainer(), drel, base);
	    
	    XMLFragment itemTo = drel.getTo();
	    XDTDomainMember newMem;
	    // Usable targets are checked for cycles and resolved; unusable targets skip the cycle
	    // check.
	    if (isVisible) {
	        drelTo = (XBRLItem) itemTo;
	        QName memQN = drelTo.getQName();
	        
		// An arc back to the caller's source member, to its own source, or to any member on the
		// current path is a cycle. It ends the whole build with DRSDirectedCycleError.
		if (!memQN.equals(from) && !memQN.equals(((XBRLItem) drel.getFrom()).getQName()) && !path.contains(memQN)) {
		    // A member already recorded as unusable gets a fresh standalone member instead of the
		    // processor's shared one. Unseen members, or those recorded as usable, go through
		    // createOrGetDomainMember.
		    Boolean systemMem = usableMemCheck.get(memQN);
		    if (systemMem != null && systemMem == false) {
			newMem = new XDTDomainMember(drelTo);
		    } else {
		        newMem = processor.createOrGetDomainMember(itemTo);
		    } // Endof: else
		} else {
			// The message lists every QName recorded in usableMemCheck so far in this build.
			StringBuilder strbError = new StringBuilder();
			strbError.append("Element '");
			strbError.append(memQN.toString());
			strbError.append("' already exist in the '");
			strbError.append(dim.getDimension().getItem().getQName().toString());
			strbError.append("' dimension.\n");
			strbError.append("That means that direct cycles exists in members of the domain.\n");
			strbError.append("Other members of this domain are:\n");
		    for (Iterator iMemCheck = usableMemCheck.keySet().iterator(); iMemCheck.hasNext();) {
		    	QName memCheck = (QName) iMemCheck.next();
		    	strbError.append(memCheck.toString());
			strbError.append("\n");
		    } // Endof: for each in memberChecks
		    
			throw new XDTRuntimeException(
				new QName("http://xbrl.org/2005/xbrldt/errors", "DRSDirectedCycleError"),
				strbError.toString());
		} // Endof: else
	    } else {
		// An unusable target is dropped from the processor's members and wrapped in a standalone
		// member.
		processor.removeDomainMember(itemTo);
		newMem = new XDTDomainMember((XBRLItem) itemTo);
	    } // Endof: else if !isVisible
	    
            XBRLItem drFrom = (XBRLItem) drel.getFrom();
            final QName drQNFrom = drFrom.getQName();
            QName memQNTo = newMem.getItem().getQName();
            Boolean v = usableMemCheck.get(memQNTo);
            // An unusable sighting always wins over an earlier usable one. For example, seen
            // usable then unusable gives false, while seen unusable then usable stays false.
            if (v == null || !isVisible) {
		usableMemCheck.put(memQNTo, isVisible);
            } // Endof: if
	   
	    // The source QName is passed as the child's from, so an arc from the child straight back
	    // to this member is caught as a cycle.
	    mapFacts.put(drel, new XDTDomainMemberUse(processor, drQNFrom, newMem, dim, linkbase, usableMemCheck, defaultLinkbase, path));
	    vRelLoc.add(drel);
        } // Endof: for
        path.remove(mem.getItem().getQName());
        
        // The uses are keyed by relationship, so after sorting each arc maps back to the use built
        // from it.
        Collections.sort(vRelLoc, XBRLRelationship.OrderComparator);
        for (Iterator<XBRLRelationship> i = vRelLoc.iterator(); i.hasNext();) {
            XBRLRelationship relLoc = i.next();
            vDomain.add(mapFacts.get(relLoc));
        } // Endof: for
    }

    
    // Accessors -----------------------------------------------------------------------------------

    /**
     * Returns all the use members of this domain.
     */
    public Collection<XDTDomainMemberUse> getUsesOfDomainMembers() {
        return vDomain;
    }

    /**
     * Returns the {@link XDTDomainMember}.
     */
    public XDTDomainMember getXDTDomainMember() {
        return mem;
    }
    
    /**
     * Drops both references; afterwards both getters return null.
     */
    public void clear() {
        mem = null;
        vDomain = null;
    }
}
