package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionXLINKErrorDuplicateArcs;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.SortedCollection;
import com.elbeno.xbrl.util.XMLTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

import org.apache.logging.log4j.Level;

/**
 * DTSBase keeps group of base sets.<br/>
 * <br/>
 * Base set is a set of arcs with the same arcrole (arcrole type code/id), and belong to the same extended link type, and in same
 * extended link role (role id). E.g. if ext linkbase A has extendedLink1 of role R and type lbType with attribute arcrole=a.xsd#arcroleType1
 * and extendedLink2 of role R and type lbType with attribute arcrole=a.xsd#arcroleType2 then there will be two base sets: one with arcs of
 * type a.xsd#arcroleType1 and one with arcs of type a.xsd#arcroleType2.
 * <br>
 * The object of this class collects set of base sets plus info for exactly one extended link type which data particularly applies to
 * this object.
 * <br>
 * The particular fields of this class are: role and lbType - provide identification data - i.e. which extended links belongs to the
 * object, and extendedLinkCodes - holds the codes of the extended links with the same role and lbType. Note that baseSets data are
 * collected on demand.
 * 
 */
public class DTSBase implements Serializable, Comparable<DTSBase> {
    /**
     * The ids of the extended links having the same role and lbType
     * 
     * @serial
     */
    private Set<Integer> extendedLinkCodes = new LinkedHashSet<Integer>();
    /**
     * Base sets by arcrole type code, in a concurrent map: validation rules running side by side
     * build base sets while others iterate over their codes.
     * 
     * @serial
     */
    private Map<Integer, DTSBaseSet> baseSets = null;
    /**
     * Resources cached per XPath suffix, filled on demand.
     */
    private transient Map<String, Set<XBRLResource>> resourcesByXPath = null;

    /**
     * The qualified name of the type of extended linkbase
     * 
     * @serial
     */
    private QName lbType;
    /**
     * The container this belongs to
     * 
     * @serial
     */
    private DTSContainer dts;
    /**
     * serial ID for Serializable interface
     * 
     * @serial
     */
    private static final long serialVersionUID = -8202984087251940302L;
    /**
     * Code of the role type of the extended links
     */
    private Integer role;
    /**
     * hashCode cache
     */
    private Integer cachedHash = null;

    /**
     * Arcs collected from one extended link
     * 
     */
    private static class ClsExtLinkAndArcs extends LinkedList<XBRLArc> {
        /**
         * serial ID for Serializable interface
         */
        private static final long serialVersionUID = 4862175241395056131L;

        public ClsExtLinkAndArcs() {
            super();
        }
    }

    /**
     * Create object only with its role.
     * 
     * @param dts the container this belongs to
     * @param lbType the type of the extended links
     * @param role the role code of the extended links
     */
    public DTSBase(DTSContainer dts, QName lbType, Integer role) {
        this.dts = dts;
        this.lbType = lbType;
        this.role = role;
        // The container gets the role for this linkbase type; removeExtendedLink withdraws it once
        // no extended link is left.
        dts.addRoleTypeForExtendedLink(lbType, role);
    }

    @Override
    public int hashCode() {
        // The hash depends only on lbType and role, which are assigned only in the constructor, so
        // the cached value stays valid. The result is 61 * (61 * 1 + hash(lbType)) + hash(role),
        // with 0 for a null part.
        if (this.cachedHash != null) {
            return this.cachedHash;
        }
        this.cachedHash = 1;
        this.cachedHash = 61 * this.cachedHash + (lbType == null ? 0 : lbType.hashCode());
        this.cachedHash = 61 * this.cachedHash + (role == null ? 0 : role.hashCode());
        return this.cachedHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Like hashCode, equality uses only lbType and role. The container and the extended link
        // codes take no part.
        DTSBase other = (DTSBase) obj;
        if (lbType == null) {
            if (other.lbType != null) {
                return false;
            }
        } else if (!lbType.equals(other.lbType)) {
            return false;
        }
        if (role == null) {
            if (other.role != null) {
                return false;
            }
        } else if (!role.equals(other.role)) {
            return false;
        }
        return true;
    }

    public boolean containsExtendedLink(Integer code) {
        return extendedLinkCodes.contains(code);
    }

    public void addExtendedLink(XBRLExtendedLink extLink) throws XBRLInconsistentDTSException {
        XBRLRoleType roleType = dts.getRoleType(role);
        // Precondition: the link's role URI and linkbase type must match this object's. Roles are
        // compared by URI, not by code. A mismatch raises error 0, carrying both role URIs and
        // both types.
        if (!roleType.getRoleAndArcroleURI().equals(extLink.getRoleType().getRoleAndArcroleURI()) || !lbType.equals(extLink.getLinkbaseType())) {
            throw new XBRLInconsistentDTSException(0,
                    roleType.getRoleAndArcroleURI(), extLink.getRoleType().getRoleAndArcroleURI(), XMLTools.qnameToString3(lbType),
                    XMLTools.qnameToString3(extLink.getLinkbaseType()));
        }
        // An extended link belongs to at most one DTSBase. If it is already here, nothing changes.
        // If it is in another one, it is removed there first, which may withdraw that base's role
        // registration.
        DTSBase dtsBase = extLink.getDTSBase();
        if (dtsBase != null && dtsBase.equals(this)) {
            return;
        }
        if (dtsBase != null) {
            dtsBase.removeExtendedLink(extLink);
        }
        addExtendedLink(extLink.getDTSKey());
        extLink.setDTSBase(this);
        // Base sets are only dropped if they have been built. Only those for the new link's
        // arcroles are dropped, so that they are rebuilt on demand and include the link's arcs.
        if (baseSets != null) {
            invalidateBaseSets(extLink.getDTSKey());
        }
    }

    /**
     * Add link only by key.
     * 
     * @param codeExtLink code of the extended link
     */
    public void addExtendedLink(Integer codeExtLink) {
        // Only the code is recorded. Unlike the overload taking the link, this sets no
        // back-reference on the link and drops no base sets. A code already present is ignored by
        // the set.
        extendedLinkCodes.add(codeExtLink);
    }

    public boolean removeExtendedLink(XBRLExtendedLink extLink) {
        return removeExtendedLink(extLink.getDTSKey());
    }

    public boolean removeExtendedLink(Integer extLink) {
        // Returns false when the code was not present. When the last link leaves, the role
        // registration made in the constructor is withdrawn. Built base sets are left as they are.
        if (extendedLinkCodes.remove(extLink)) {
            if (extendedLinkCodes.isEmpty()) {
                // delete back-reference
                getContainer().delRoleTypeForExtendedLink(getLinkbaseType(), role);
            }
            return true;
        }
        return false;
    }

    /**
     * Clear the relationships of the base sets for the arcroles of the given extended link and drop those base sets.
     */
    private void invalidateBaseSets(Integer extendedLinkId) {
        // The caller must have checked that baseSets is not null. Relationships are cleared from
        // an array copy, so the loop does not depend on what the clear calls do to the set. A
        // failure on one relationship is swallowed so the rest are still cleared.
        XBRLExtendedLink extLinkById = getContainer().getXBRLExtendedLink(extendedLinkId);
        Iterator<XBRLArcroleType> iter = extLinkById.getArcroles();
        while (iter.hasNext()) {
            XBRLArcroleType arcroleType = iter.next();
            DTSBaseSet bs = baseSets.get(arcroleType.getCode());
            if (bs != null) {
                for (XBRLRelationship rel : bs.toArray(new XBRLRelationship[0])) {
                    try {
                        rel.clear();
                    } catch (Throwable t) {
                        // ignored
                        XMLTools.noopThrowableIgnored(t);
                    }
                }
                baseSets.remove(arcroleType.getCode());
                bs.clear();
            }
        }
    }

    public DTSContainer getContainer() {
        return dts;
    }

    /**
     * Get Arcrole types, which have base sets defined. This calls {@link DTSContainer#getArcroleType(Integer)}.
     * 
     * @return all arcroles that are defined
     */
    public Iterator<XBRLArcroleType> getBaseSetArcroles() {
        // A null map means no base set has been built yet. remove() on the returned iterator drops
        // that base set from the map.
        if (baseSets == null) {
            return EmptyIterator.newInstance();
        }
        return new Iterator<XBRLArcroleType>() {
            Iterator<Integer> iter = baseSets.keySet().iterator();

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public XBRLArcroleType next() {
                return getContainer().getArcroleType(iter.next());
            }

            @Override
            public void remove() {
                iter.remove();
            }
        };
    }

    /**
     * Get codes of the Arcrole types, which have base sets defined.
     * 
     * @return all arcroles codes that are defined
     */
    public Iterator<Integer> getBaseSetArcroleCodes() {
        if (baseSets == null) {
            return EmptyIterator.newInstance();
        }
        // This is a live key iterator: its remove() drops the base set.
        return baseSets.keySet().iterator();
    }

    /**
     * Iterate over arcrole types, defined in the given extended link. Duplicates are ignored.
     * 
     * @param filter Filter for extended link
     * @return iterate
     */
    public Iterator<XBRLArcroleType> getArcroles(final XBRLExtendedLink filter) {
        return new Iterator<XBRLArcroleType>() {
            // The codes are collected when this iterator is created, so later base set changes are
            // not seen. Its remove() only affects that collected list.
            Iterator<Integer> iter = getArcrolesCodes(filter);
            DTSContainer dts = getContainer();

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public XBRLArcroleType next() {
                return dts.getArcroleType(iter.next());
            }

            @Override
            public void remove() {
                iter.remove();
            }
        };
    }

    /**
     * Get arcrole type codes of the baseSets that contain a relationship of the given extended link. Duplicates are not included.
     * 
     * @param filter Filter for extended link
     * @return iterate
     */
    public Iterator<Integer> getArcrolesCodes(XBRLExtendedLink filter) {
        // Only base sets already built are searched; none is built here. Parents are compared by
        // identity, and each arcrole is added at most once because the scan stops at the first
        // match.
        LinkedList<Integer> res = new LinkedList<Integer>();
        if (baseSets == null) {
            return res.iterator();
        }
        for (Integer key : baseSets.keySet()) {
            Iterator<XBRLRelationship> iter = baseSets.get(key).iterator();
            boolean fFound = false;
            while (!fFound && iter.hasNext()) {
                if (iter.next().getParentXBRL() == filter) {
                    fFound = true;
                    res.add(key);
                }
            }
        }
        return res.iterator();
    }

    /**
     * Returns an iterator over the relationships of the base set for the given arcrole type in the current DTSBase.
     * 
     * @param arcroleType the arcrole type
     * @return collection of relationships
     * @see #getBaseSetRelationshipsIterator(XBRLArcroleType, XBRLValidationReport)
     */
    public Iterator<XBRLRelationship> getBaseSetRelationshipsIterator(XBRLArcroleType arcroleType) {
        // Builds the base set if it is missing and has no report, so validation errors surface as
        // XBRLRuntimeException. A null arcrole gives an empty iterator.
        DTSBaseSet baseSet = getBaseSet(arcroleType);
        if (baseSet != null) {
            return baseSet.iterator();
        }
        return EmptyIterator.newInstance();
    }

    /**
     * Returns an iterator over the relationships of the base set for the given arcrole type in the current DTSBase.
     * 
     * @param arcroleType the arcrole type
     * @param reportExceptions if non null, the method will report exceptions instead of throwing
     * @return collection of relationships
     */
    public Iterator<XBRLRelationship> getBaseSetRelationshipsIterator(XBRLArcroleType arcroleType, XBRLValidationReport reportExceptions) {
        // Unlike the one-argument overload, arcroleType must not be null here.
        DTSBaseSet baseSet = getBaseSet(arcroleType.getCode(), reportExceptions);
        if (baseSet != null) {
            return baseSet.iterator();
        }
        return EmptyIterator.newInstance();
    }

    /**
     * Get base set for given arcroletypecode
     * 
     * @param arcroletypeCode the arcrole type code
     * @param reportExceptions see {@link #getBaseSetRelationshipsIterator(XBRLArcroleType, XBRLValidationReport)}
     * @return dts base set
     */
    private DTSBaseSet getBaseSet(Integer arcroletypeCode, XBRLValidationReport reportExceptions) {
        // A base set that does not exist yet is built and stored, even when it comes out empty. So
        // this never returns null.
        if (baseSets == null) {
            baseSets = new ConcurrentHashMap<Integer, DTSBaseSet>();
        }
        DTSBaseSet baseSet = baseSets.get(arcroletypeCode);
        if (baseSet != null) {
            return baseSet;
        }
        baseSet = createBaseSet(arcroletypeCode, reportExceptions);
        return baseSet;
    }

    /**
     * Get base set for given arcroletypecode
     * 
     * @param arcroletypeCode the arcrole type code
     * @return dts base set
     */
    public DTSBaseSet getBaseSet(Integer arcroletypeCode) {
        return getBaseSet(arcroletypeCode, null);
    }

    /**
     * Get base set for given arcroletype
     * 
     * @param arcroletype the arcrole type
     * @return dts base set
     */
    public DTSBaseSet getBaseSet(XBRLArcroleType arcroletype) {
        if (arcroletype == null) {
            return null;
        }
        return getBaseSet(arcroletype.getCode());
    }

    /**
     * True if the given arcrole type has a base set
     * 
     * @param arcroletype the arcrole type
     * @return true if the given arcrole type has a base set, else false
     */
    public boolean isBaseSetDefined(XBRLArcroleType arcroletype) {
        if (arcroletype == null) {
            return false;
        }
        return isBaseSetDefined(arcroletype.getCode());
    }

    /**
     * True if the given arcrole type has a base set
     * 
     * @param arcroletypeCode the arcrole type code
     * @return true if the given arcrole type has a base set, else false
     */
    public boolean isBaseSetDefined(Integer arcroletypeCode) {
        // Nothing is built here. The result is false both when the base set is not built and when
        // it is built but empty.
        if (baseSets == null) {
            return false;
        }
        DTSBaseSet bs = baseSets.get(arcroletypeCode);
        return bs != null && !bs.isEmpty();
    }

    /**
     * Collect all arcs for the given arcrole type from all extended links in current dtsBase to the given vector
     * 
     * @param arcrd list receiving one entry per extended link with arcs
     * @param arcroletypeCode code
     * @return count of arcs
     */
    private int populateVectorOfArcs(List<ClsExtLinkAndArcs> arcrd, Integer arcroletypeCode) {
        // Adds one entry for each extended link that has arcs of the arcrole; links without any
        // add nothing. Example: links with 2, 0 and 3 arcs give two entries and a count of 5.
        int countArcs = 0;
        for (Iterator<Integer> iter = extendedLinkCodes.iterator(); iter.hasNext();) {
            // add all relations arcs
            XBRLExtendedLink el = getContainer().getXBRLExtendedLink(iter.next());
            List<XBRLArc> subList = el.getArcsByArcrole(arcroletypeCode);
            ClsExtLinkAndArcs arcRec = null;
            int subListSize = subList.size();
            if (subListSize > 0) {
                countArcs += subListSize;
                arcRec = new ClsExtLinkAndArcs();
                arcrd.add(arcRec);
                arcRec.addAll(subList);
            }
        }
        return countArcs;
    }

    /**
     * Check base set bs for relationships. If empty remove from collection of baseSets. This is needed in the case where baseSet has many
     * relationships and for some reason all of them are deleted one by one. This method delete invalidated empty baseSet instance from
     * <code>baseSets</code>
     * 
     * @param arcroleTypCode the arcrole type code
     */
    void checkBaseSet(Integer arcroleTypCode) {
        // The map goes back to null when its last base set is dropped, so it again reads as
        // "nothing built".
        if (baseSets == null) {
            return;
        }
        DTSBaseSet bs = baseSets.get(arcroleTypCode);
        if (bs != null && bs.isEmpty()) {
            baseSets.remove(arcroleTypCode);
            if (baseSets.isEmpty()) {
                baseSets = null;
            }
        }
    }

    /**
     * Creates the BaseSet object for given arcroleTypCode.
     * 
     * @param arcroletypeCode id of arcrole type node
     * @param reportExceptions if non null, exceptions are reported to it instead of thrown
     * @return result
     */
    private DTSBaseSet createBaseSet(Integer arcroletypeCode, XBRLValidationReport reportExceptions) {
        // The set is stored in baseSets before it is filled. Every bail-out below therefore leaves
        // it registered, possibly only partly filled, and later getBaseSet calls return it as it
        // is without rebuilding it.
        DTSBaseSet bs = new DTSBaseSet();
        // Register the new base set in the table
        baseSets.put(arcroletypeCode, bs);

        // Collect all concrete Arcs that describe Relationships in specific
        // arcrole type
        List<ClsExtLinkAndArcs> arcrd = new LinkedList<ClsExtLinkAndArcs>();
        int countArcs = populateVectorOfArcs(arcrd, arcroletypeCode);

        if (countArcs < 0 || getContainer().shouldStop()) {
            // Processing was stopped - bail out
            return bs;
        }

        if (!arcrd.isEmpty()) {
            // Exactly one link holding exactly one arc means there is nothing to compare.
            if (arcrd.size() == 1 && arcrd.get(0).size() == 1) {
                // optimization: only one arc is found
                XBRLArc singleArc = arcrd.get(0).get(0);
                singleArc.getOrder();
                // use 1: prohibited
                if (singleArc.getUse() == 1) {
                    singleArc.getParentXBRL().accountArcForArcroleUses(singleArc);
                    bs.addTopProhibitedArc(singleArc);
                } else {
                    try {
                        Iterator<XBRLRelationship> tmpIter = singleArc.getRelationships();
                        while (tmpIter.hasNext()) {
                            tmpIter.next();
                        }
                    } catch (XBRLValidationException e) {
                        // Without a report, validation errors are wrapped in the unchecked
                        // XBRLRuntimeException. With a report they are recorded, and building
                        // continues.
                        if (reportExceptions == null) {
                            throw new XBRLRuntimeException(Messages.getString("DTSBase.EncapsulatedException"), e);
                        }
                        reportExceptions.addException(e);
                    }
                }
            } else {
                // arcrd.size() > 1 or arcrd.get( 0 ).size() > 1
                // regular arc comparison
                if (getContainer().shouldStop()) {
                    // Processing was stopped - bail out
                    return bs;
                }
                // Progress is only logged for more than 1000 arcs and at debug level.
                if (countArcs > 1000 && LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
                    getContainer().log.log(Level.DEBUG, "Comparing " + countArcs + " arcs for equality will take long time!");
                }
                // There are more then one arcs
                Map<ArcCompareKey, List<XBRLArc>> apw = new HashMap<ArcCompareKey, List<XBRLArc>>(countArcs);
                // - Distinct arcs. Select arcs, which have the same pair of
                // Objects XBRLElements
                // (from() and to()) and put it in appropriate bin

                // Classify arcs by from() - to() cardinality
                int maxMix = classifyArcsBySource(apw, arcrd, reportExceptions);
                if (maxMix < 0 || getContainer().shouldStop()) {
                    // processing was stopped
                    // ==> bail out
                    return bs;
                }
                if (countArcs > 1000 && LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
                    getContainer().log.log(Level.DEBUG, "Step 1 done maxMix=" + maxMix);
                }

                // Every from-to pair has exactly one arc, so there is no priority resolution. An
                // arc that links several pairs sits in several bins and is handled once per bin.
                if (maxMix == 1) {
                    // Easy case - only one element in each bin
                    for (List<XBRLArc> arr : apw.values()) {
                        XBRLArc singleArc = arr.get(0);
                        singleArc.getOrder();
                        if (singleArc.getUse() == 1) {
                            singleArc.getParentXBRL().accountArcForArcroleUses(singleArc);
                            bs.addTopProhibitedArc(singleArc);
                        } else {
                            try {
                                Iterator<XBRLRelationship> tmpIter = singleArc.getRelationships();
                                while (tmpIter.hasNext()) {
                                    tmpIter.next();
                                }

                            } catch (XBRLValidationException e) {
                                if (reportExceptions == null) {
                                    throw new XBRLRuntimeException(Messages.getString("DTSBase.EncapsulatedException"), e);
                                }
                                reportExceptions.addException(e);
                            }
                        }
                    }
                } else {
                    // There are more then 1 arc for single pair of objects.
                    int cntr = 0;
                    List<XBRLArc> candidates = new ArrayList<XBRLArc>(maxMix);
                    for (ArcCompareKey arcKey : apw.keySet()) {
                        if (getContainer().shouldStop()) {
                            // Processing was stopped - bail out
                            return bs;
                        }
                        if (cntr > 0 && (cntr % 1000) == 0 && countArcs > 1000
                                && LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
                            getContainer().log.log(Level.DEBUG, "Step 2 " + cntr + " done");
                        }
                        cntr++;
                        // arcKey is the key for the arcs between two specific
                        // XBRLElements

                        // find all arcs from one node based on the unique key
                        List<XBRLArc> arr = apw.get(arcKey);
                        if (arr == null) {
                            continue;
                        }
                        // all items in arcArr are out of the same source to
                        // same target
                        XBRLArc[] arcArr = new XBRLArc[arr.size()];
                        arr.toArray(arcArr);
                        for (int i1 = 0; i1 < arcArr.length; i1++) {
                            if (arcArr[i1] == null) {
                                continue;
                            }
                            XBRLArc ar1 = arcArr[i1];

                            candidates.clear();
                            candidates.add(ar1);
                            arcArr[i1] = null;

                            for (int j = i1 + 1; j < arcArr.length; j++) {
                                if (arcArr[j] != null) {
                                    XBRLArc ar2 = arcArr[j];
                                    // Two different arcs in the same extended link with the same
                                    // from and to labels form an XLink duplicate-arc error. The
                                    // error is thrown when there is no report; otherwise it is
                                    // recorded and grouping goes on.
                                    if (ar1 != ar2 && ar1.getParentXBRL() == ar2.getParentXBRL() && ar1.getFromTxt().equals(ar2.getFromTxt())
                                            && ar1.getToTxt().equals(ar2.getToTxt())) {
                                        // We found two duplicate arcs,
                                        XBRLValidationException xbrlException = new XBRLValidationExceptionXLINKErrorDuplicateArcs(ar1, ar2);
                                        if (reportExceptions == null) {
                                            throw new XBRLRuntimeException(Messages.getString("DTSBase.EncapsulatedException"), xbrlException);
                                        }
                                        reportExceptions.addException(xbrlException);
                                        // continue anyway
                                    }

                                    // XBRLArc.equals decides equivalence. Equivalent arcs are
                                    // gathered as candidates and taken out of the array, so they
                                    // are not compared again.
                                    if (ar1.equals(ar2)) {
                                        candidates.add(ar2);
                                        arcArr[j] = null;
                                    }
                                }

                                // The stop flag is checked on every comparison because the work
                                // grows with the square of the bin size.
                                if (getContainer().shouldStop()) {
                                    // Processing was stopped - bail out
                                    return bs;
                                }
                            }
                            if (candidates.size() == 1) {
                                // Easy - only one arc is for these two objects
                                if (ar1.getUse() == 1) {
                                    ar1.getParentXBRL().accountArcForArcroleUses(ar1);
                                    bs.addTopProhibitedArc(ar1);
                                } else {
                                    try {

                                        ar1.getRelationships();
                                    } catch (XBRLValidationException e) {
                                        if (reportExceptions == null) {
                                            throw new XBRLRuntimeException(Messages.getString("DTSBase.EncapsulatedException"), e);
                                        }
                                        reportExceptions.addException(e);
                                    }
                                }
                                continue;
                            }

                            // more then one arc in candidates. Prioritize and
                            // evaluate them
                            Collections.sort(candidates, XBRLArc.ArcPriorityAndUseComparatorInstance);
                            XBRLArc topArc = candidates.get(0);
                            int topPriority = topArc.getPriority();

                            // Find if there are permitting and prohibiting
                            // relations mixed on the same priority level.
                            boolean onlyPermitting = true;
                            for (XBRLArc a : candidates) {
                                if (a.getPriority() < topPriority) {
                                    break;
                                }
                                if (a.getUse() == 1) {
                                    onlyPermitting = false;
                                }
                            }

                            // Only the top arc yields relationships; the equivalent lower-ranked
                            // arcs yield none.
                            if (onlyPermitting) {
                                try {
                                    topArc.getRelationships();
                                } catch (XBRLValidationException e) {
                                    if (reportExceptions == null) {
                                        throw new XBRLRuntimeException(Messages.getString("DTSBase.EncapsulatedException"), e);
                                    }
                                    reportExceptions.addException(e);
                                }
                            } else {
                                topArc.getParentXBRL().accountArcForArcroleUses(topArc);
                                bs.addTopProhibitedArc(topArc);
                                topArc.setIneffectual(false);
                            }
                        }
                    }
                }
            }
        }

        // iterate through the extended links and ensure their relationship
        // count is known and stored
        for (Iterator<XBRLExtendedLink> iter1 = GeneralIterable.asIterator(getExtendedLinks()).iterator(); iter1.hasNext();) {
            iter1.next().checkCountOfRelationships(arcroletypeCode);
        }

        return bs;
    }

    /**
     * Classify arcs by from() - to() cardinality
     * 
     * @param apm map receiving the arcs per from()-to() pair
     * @param arcrd arcs collected per extended link
     * @param reportExceptions see {@link #getBaseSetRelationshipsIterator(XBRLArcroleType, XBRLValidationReport)}
     * @return the maximum number of arcs for equal from()-to() pair, -1 if processing was stopped
     */
    private int classifyArcsBySource(Map<ArcCompareKey, List<XBRLArc>> apm, List<ClsExtLinkAndArcs> arcrd, XBRLValidationReport reportExceptions) {
        // Each arc goes into one bin per from-to object pair. An arc with 2 from objects and 3 to
        // objects lands in 6 bins. The return value is the size of the largest bin: 0 when there
        // are no arcs, and -1 when the container asked to stop. A validation exception skips only
        // the current arc's remaining pairs; pairs already binned stay in the map.
        int maxMix = 0;
        for (Iterator<ClsExtLinkAndArcs> iterExptLink = arcrd.iterator(); iterExptLink.hasNext();) {
            // choose mixed set to be classified
            for (Iterator<XBRLArc> iterArcs = iterExptLink.next().iterator(); iterArcs.hasNext();) {
                XBRLArc tmpXBRLArc = iterArcs.next();
                if (getContainer().shouldStop()) {
                    // Processing was stopped - bail out
                    return -1;
                }

                try {
                    for (Iterator<XMLFragment> iterFrom = tmpXBRLArc.getObjectsFrom(); iterFrom.hasNext();) {
                        XMLFragment objFrom = iterFrom.next();
                        for (Iterator<XMLFragment> iterTo = tmpXBRLArc.getObjectsTo(); iterTo.hasNext();) {
                            XMLFragment objTo = iterTo.next();
                            ArcCompareKey ac = new ArcCompareKey(objFrom, objTo);

                            // put every arc to the right bin according to the
                            // from() and to()
                            List<XBRLArc> apl = apm.get(ac);
                            if (apl == null) {
                                // The From-To pair not represented yet
                                apl = new LinkedList<XBRLArc>();
                                apm.put(ac, apl);
                            }
                            apl.add(tmpXBRLArc);
                            if (apl.size() > maxMix) {
                                maxMix = apl.size();
                            }
                        }
                    }
                } catch (XBRLValidationException e) {
                    if (reportExceptions == null) {
                        throw new XBRLRuntimeException(Messages.getString("DTSBase.EncapsulatedException"), e);
                    }
                    reportExceptions.addException(e);
                }
            }
        }
        return maxMix;
    }

    /**
     * Groups the arcs of the extended links by equal attributes and equal from and to objects. Each group is sorted by priority and use;
     * its first arc maps to the list of the remaining, potentially ineffectual arcs. Groups with only one arc are left out.
     * 
     * @param arcroleTypCode the arcrole type code
     * @return a Map of {@link XBRLArc} objects and list of potential ineffectual arcs
     * @throws XBRLValidationException on validation errors
     */
    public Map<XBRLArc, List<XBRLArc>> getPotentialIneffectualBaseSet(Integer arcroleTypCode) throws XBRLValidationException {

        // first pass, creating inverted context-ArcREC relation based on the "weak arc equality" predicate of ArcKey
        Map<ArcKey, SortedCollection<XBRLGlueInterface>> context2ArcREC = new HashMap<ArcKey, SortedCollection<XBRLGlueInterface>>();
        // Every XBRLGlueInterface child of every extended link is grouped by ArcKey. Each group is
        // kept sorted by priority and use.
        ArcKey key;
        for (Iterator<XBRLExtendedLink> iter = GeneralIterable.asIterator(getExtendedLinks()).iterator(); iter.hasNext();) {
            XBRLExtendedLink el = iter.next();
            XMLFragment child = el.getFirstChildNoComment();
            while (child != null) {
                if (child instanceof XBRLGlueInterface) {
                    XBRLGlueInterface arcRec = (XBRLGlueInterface) child;
                    key = new ArcKey(arcRec);
                    SortedCollection<XBRLGlueInterface> arcrecs = context2ArcREC.get(key);
                    if (arcrecs == null) {
                        arcrecs = new SortedCollection<XBRLGlueInterface>(XBRLArc.ArcPriorityAndUseComparatorInstance);
                        context2ArcREC.put(key, arcrecs);
                    }
                    arcrecs.add(arcRec);
                }

                child = child.getNextSiblingNoComment();
            }
        }
        Iterator<XBRLGlueInterface> iter2;
        XBRLGlueInterface arcREC;
        Map<XBRLArc, List<XBRLArc>> res = new HashMap<XBRLArc, List<XBRLArc>>();
        for (Iterator<SortedCollection<XBRLGlueInterface>> iterc = context2ArcREC.values().iterator(); iterc.hasNext();) {
            SortedCollection<XBRLGlueInterface> c = iterc.next();
            iter2 = c.iterator();
            // A group is only created when its first arc is added, so next() always finds an
            // element.
            XBRLGlueInterface maxKnownPriorityArc = iter2.next();
            List<XBRLArc> potentiallyIneffectual = null;
            // A group of one arc yields no entry. A group of 3 maps its first arc to a list of the
            // other 2.
            while (iter2.hasNext()) {
                if (potentiallyIneffectual == null) {
                    potentiallyIneffectual = new LinkedList<XBRLArc>();
                }
                arcREC = iter2.next();
                potentiallyIneffectual.add(toArc(arcREC));
            }
            if (potentiallyIneffectual == null) {
                continue;
            }
            res.put(toArc(maxKnownPriorityArc), potentiallyIneffectual);
        }
        return res;
    }

    /**
     * Returns null for glue objects that are neither arcs nor relationships. A relationship is
     * wrapped in a new XBRLArc.
     */
    private XBRLArc toArc(XBRLGlueInterface gi) {
        if (gi instanceof XBRLArc) {
            return (XBRLArc) gi;
        }
        if (gi instanceof XBRLRelationship) {
            return new XBRLArc((XBRLRelationship) gi, ((XBRLRelationship) gi).getArcroleTypeCode());
        }
        return null;
    }

    /**
     * Adding a relationship without updating the linkbase. The relationship is added only to the base set of its arcrole type.
     * 
     * @param rel the relationship to add
     * @return true or false
     * @throws XBRLValidationException on validation errors
     * @see XBRLRelationship
     */
    public boolean addRelationship(XBRLRelationship rel) throws XBRLValidationException {
        // This only creates an empty base set for the arcrole if there is none; it does not
        // collect arcs from the linkbase. A later getBaseSet for that arcrole finds this set and
        // does not rebuild it, so the set holds only the added relationships.
        if (baseSets == null) {
            baseSets = new ConcurrentHashMap<Integer, DTSBaseSet>();
        }
        Integer aRoleCode = rel.getArcroleTypeCode();
        DTSBaseSet bs = baseSets.get(aRoleCode);
        if (bs == null) {
            // there are no base set for this
            // type of relationship
            bs = new DTSBaseSet();
            baseSets.put(aRoleCode, bs);
        }
        // Add this relationship in the DTS base set
        return bs.add(rel);
    }

    /**
     * Removes a relationship from the taxonomy structure and from its from and to nodes.
     * 
     * @param rel Relationship to delete
     * @return true or false
     * @throws XBRLInconsistentDTSException - if we could not get ArcRoleType for the arc
     * @see XBRLRelationship
     */
    public boolean removeRelationship(XBRLRelationship rel) throws XBRLInconsistentDTSException {
        // Returns false without changes when no base sets are built or the arcrole has none.
        // Otherwise the relationship is detached from its from and to nodes even if it was not in
        // the set. A base set that becomes empty is dropped, and the map is set back to null when
        // it was the last one.
        if (baseSets == null) {
            return false;
        }
        Integer arcroleTypeCode;
        XBRLArcroleType aRole = null;
        try {
            // A runtime failure while resolving the arcrole is turned into error 1, carrying the
            // relationship's friendly name.
            arcroleTypeCode = rel.getArcroleTypeCode();
        } catch (XBRLRuntimeException e) {
            throw new XBRLInconsistentDTSException(1, e, new Object[] { rel.getFriendlyName() });
        }

        DTSBaseSet bs = baseSets.get(arcroleTypeCode);
        if (bs == null) {
            return false;
        }
        boolean res = bs.remove(rel);

        if (rel.getFrom() != null) {
            rel.getFrom().removeFromRelationship(rel);
        }
        if (rel.getTo() != null) {
            rel.getTo().removeToRelationship(rel);
        }
        if (bs.isEmpty()) {
            DTSBaseSet deleteBaseSet = baseSets.remove(arcroleTypeCode);
            if (baseSets.size() == 0) {
                baseSets.clear();
                baseSets = null;
            }
            // clear the removed base set
            deleteBaseSet.clear();
        }
        return res;
    }

    /**
     * Return the resources of the extended links in this object. They are selected by the XPath for the linkbase type with the given
     * string appended. Results are cached per argument.
     * 
     * @param localName text appended to the XPath of the resources
     * @return Iterator, not <code>null</code>
     * @throws XPathExpressionException if the argument causes bad XPath expression
     * @throws XBRLValidationException on validation errors
     */
    public Iterator<XBRLResource> getVectorResources(String localName) throws XPathExpressionException, XBRLValidationException {
        // The cache is keyed by the suffix. Being transient, it starts as null after
        // deserialization. addExtendedLink does not refresh it; only clear() drops it.
        if (resourcesByXPath == null) {
            resourcesByXPath = new HashMap<String, Set<XBRLResource>>();
        }
        Set<XBRLResource> rtmp = resourcesByXPath.get(localName);
        if (rtmp != null) {
            return rtmp.iterator();
        }
        // The HashSet merges resources found through several links; their order is not kept.
        rtmp = new HashSet<XBRLResource>();
        for (Iterator<Integer> iterExtLinks = extendedLinkCodes.iterator(); iterExtLinks.hasNext();) {
            XBRLExtendedLink xel = getContainer().getXBRLExtendedLink(iterExtLinks.next());
            String theXPath = getResourcesXPath(localName);
            XdmSequenceIterator it = xel.getXPath().evaluateList(theXPath).iterator();
            while (it.hasNext()) {
                XdmNode n = (XdmNode) it.next();
                NodeInfo ni = n.getUnderlyingNode();
                Class<? extends XBRLResource> clas = xel.getResourceClass(ni);
                // Going through cacheResource means a node maps to the container's cached resource
                // object.
                rtmp.add(xel.getContainer().cacheResource(xel, ni, clas));
            }
        }
        resourcesByXPath.put(localName, rtmp);
        return rtmp.iterator();
    }

    /**
     * The argument is appended verbatim: for label links, "[1]" gives "_rs__link:label[1]".
     * Calculation, definition and presentation links give null.
     */
    private String getResourcesXPath(String elem) {
        if (CalculationLinkbase.lbType.equals(lbType)) {
            return null;
        }
        if (DefinitionLinkbase.lbType.equals(lbType)) {
            return null;
        }
        if (PresentationLinkbase.lbType.equals(lbType)) {
            return null;
        }
        if (LabelLinkbase.lbType.equals(lbType)) {
            return "_rs__link:label" + elem;
        }
        if (ReferenceLinkbase.lbType.equals(lbType)) {
            return "_rs__link:reference" + elem;
        }
        if (new QName("http://www.xbrl.org/2003/linkbase", "formulaLink").equals(lbType)) {
            return "schema-element(_rs__xl:resource)" + elem;
        }
        if (new QName("http://www.xbrl.org/2003/linkbase", "versionLink").equals(lbType)) {
            return "_rs__vl:*[@_rs__xlink:type=\"resource\"]" + elem;
        }

        // for unknown linkbases select every resource
        return "schema-element(_rs__xl:resource)" + elem;

    }

    /**
     * Get QName of the linkbase type this object belongs.
     * 
     * @return the qualified name of the objects linkbase type
     */
    public QName getLinkbaseType() {
        return lbType;
    }

    /**
     * Get role type the XBRLExtendedLinks in this objects are of.
     * 
     * @return the role of all extended links
     */
    public XBRLRoleType getRole() {
        return getContainer().getRoleType(role);
    }

    @Override
    public String toString() {
        // The role is resolved through the container, so dts must be set.
        return "Base role=" + getRole().getRoleAndArcroleURI() + " type=" + getLinkbaseType().toString();
    }

    /**
     * Get iterator for the extended links in this OM object.
     * 
     * @return iterator
     */
    public Iterator<XBRLExtendedLink> getExtendedLinks() {
        // This is a live iterator: remove() drops the code without the role withdrawal that
        // removeExtendedLink does.
        return new Iterator<XBRLExtendedLink>() {
            Iterator<Integer> iter = extendedLinkCodes.iterator();

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public XBRLExtendedLink next() {
                return getContainer().getXBRLExtendedLink(iter.next());
            }

            @Override
            public void remove() {
                iter.remove();
            }
        };
    }

    /**
     * Get codes of the extended links for which this class is responsible.
     * 
     * @return iterator
     */
    public Iterator<Integer> getExtendedLinkCodes() {
        return extendedLinkCodes.iterator();
    }

    /**
     * Adds the given relationship to the corresponding XBRLExtendedLink node in the linkbase of the taxonomy, by traversing the extended
     * link nodes and Arc nodes in the given document, creating new nodes or modifying existing ones so that the nodes are consistent with
     * the added relationship.
     * <p>
     * If the relationship would be a duplicate arc, it is left without an extended link.
     * 
     * @param p_rel the relationship to be added onto the taxonomy linkbase
     * @param doc XBRLDocument Document to which the relationship will be serialized
     * @throws XBRLSerializationException if the relationship cannot be serialized
     */
    public void serialize(XBRLRelationship p_rel, XBRLDocument doc) throws XBRLSerializationException {
        // Only relationships not yet present as child of their extended link are serialized
        XBRLExtendedLink extendedLink = p_rel.getParentXBRL();
        // Relationships that are already a child of their parent link are left untouched. When
        // there is no parent, the first link of this base inside doc is used, and a new one is
        // created when there is none.
        if (extendedLink == null || !extendedLink.childExists(p_rel)) {
            // Test, for existence of already created appropriate extended link
            // in the given document.
            Iterator<Integer> i = extendedLinkCodes.iterator();
            while (extendedLink == null && i.hasNext()) {
                extendedLink = getContainer().getXBRLExtendedLink(i.next());
                if (extendedLink.getParentDocument() != doc) {
                    extendedLink = null;
                }
            }

            // if no appropriate extended link was found, create new
            if (extendedLink == null) {
                try {
                    extendedLink = XBRLExtendedLink.createExtendedLink(doc, this);
                } catch (XBRLInconsistentDTSException e1) {
                    throw new XBRLSerializationException("Cannot serialize extended link due to an inconsistent DTS exception", e1);
                }
            }
            try {
                // For a would-be duplicate arc, the parent is set to null and nothing is added.
                // The method then returns before the resource handling.
                if (extendedLink.wouldBeDuplicateArc(p_rel)) {
                    extendedLink = null;
                }
            } catch (XBRLValidationException e1) {
                throw new XBRLSerializationException("A duplicate arc will be generated", e1);
            }
            try {
                p_rel.setParent(extendedLink);
                if (extendedLink != null) {
                    extendedLink.addRelationship(p_rel);
                }
            } catch (XBRLInconsistentDTSException e) {
                throw new XBRLSerializationException("XBRLValidationException is: " + e.getMessage(), e);

            }
            if (extendedLink == null) {
                return;
            }
            // The newly created extended link may contain resources as children!
            // In this case the resources should be added to the document!
            XMLFragment obj = p_rel.getTo();
            // A target resource that has no parent is attached to this link. A resource already in
            // another link stays there.
            if (obj instanceof XBRLResource) {
                XBRLResource rs = ((XBRLResource) obj);
                if (rs.getParentXBRL() == null) {
                    try {
                        rs.setRawParentXBRL(extendedLink);
                    } catch (XBRLDuplicateException xbrle) {
                        throw new XBRLSerializationException("Duplicate resources found in extended link", xbrle);
                    }
                } else {
                    if (rs.getParentXBRL() != extendedLink) {
                        // resource already belongs to another extended link; left as is
                    }
                }
            }
        }
    }

    /**
     * Relationships and extended links lose their back-reference to this object, and all caches
     * are emptied. Links that cannot be looked up are skipped. The role registration is not
     * withdrawn. With dts set to null, methods that need the container can no longer be used.
     */
    public void clear() {
        if (baseSets != null) {
            for (DTSBaseSet bs : baseSets.values()) {
                for (XBRLRelationship rel : bs) {
                    rel.setDTSBase(null);
                }
                bs.clear();
            }
            baseSets.clear();
            baseSets = null;
        }
        if (!extendedLinkCodes.isEmpty()) {
            Integer[] arr = new Integer[extendedLinkCodes.size()];

            for (Integer extendedLinkCode : extendedLinkCodes.toArray(arr)) {
                try {
                    XBRLExtendedLink extLink = getContainer().getXBRLExtendedLink(extendedLinkCode);
                    if (extLink != null) {
                        extLink.setDTSBase(null);
                    }
                } catch (XBRLInconsistentDTSException e) {
                    XMLTools.noop();
                }
            }
            extendedLinkCodes.clear();
        }
        if (resourcesByXPath != null) {
            resourcesByXPath.clear();
            resourcesByXPath = null;
        }
        dts = null;
    }

    @Override
    public int compareTo(DTSBase o) {
        // Only role types are compared; lbType takes no part. A missing role type sorts before a
        // present one.
        XBRLRoleType myRole = getContainer().getRoleType(role);
        XBRLRoleType oRole = getContainer().getRoleType(o.role);
        if (myRole == null) {
            return oRole == null ? 0 : -1;
        }
        if (oRole == null) {
            return 1;
        }
        return myRole.compareTo(oRole);
    }

    public boolean isEmpty() {
        return extendedLinkCodes.isEmpty();
    }

    /**
     * role is unboxed here, so a null role code throws NullPointerException.
     */
    public int getRoleCode() {
        return role;
    }

    /**
     * Key of equal attributes and equal from and to objects of an arc.
     */
    private static class ArcKey {
        Set<XMLFragment> from = new HashSet<XMLFragment>();
        Set<XMLFragment> to = new HashSet<XMLFragment>();
        Set<XBRLAttribute> attributes = new HashSet<XBRLAttribute>();

        /**
         * Attributes, from and to objects are compared as sets, so their order does not matter. A
         * validation error is passed on to the caller.
         */
        ArcKey(XBRLGlueInterface arc) throws XBRLValidationException {
            try {
                for (Iterator<XBRLAttribute> iter = arc.getAttributes(); iter.hasNext();) {
                    attributes.add(iter.next());
                }
                for (Iterator<XMLFragment> iter = arc.getObjectsFrom(); iter.hasNext();) {
                    from.add(iter.next());
                }
                for (Iterator<XMLFragment> iter = arc.getObjectsTo(); iter.hasNext();) {
                    to.add(iter.next());
                }
            } catch (XBRLValidationException e) {
                throw e;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
            result = prime * result + ((from == null) ? 0 : from.hashCode());
            result = prime * result + ((to == null) ? 0 : to.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof ArcKey)) {
                return false;
            }
            ArcKey other = (ArcKey) obj;
            if (attributes == null) {
                if (other.attributes != null) {
                    return false;
                }
            } else if (!attributes.equals(other.attributes)) {
                return false;
            }
            if (from == null) {
                if (other.from != null) {
                    return false;
                }
            } else if (!from.equals(other.from)) {
                return false;
            }
            if (to == null) {
                if (other.to != null) {
                    return false;
                }
            } else if (!to.equals(other.to)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Key of the from and to objects linked by an arc.
     * 
     */
    private static class ArcCompareKey {
        XMLFragment from;
        XMLFragment to;

        /**
         * Either end may be null; a null end equals only another null end.
         */
        ArcCompareKey(XMLFragment from, XMLFragment to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((from == null) ? 0 : from.hashCode());
            result = prime * result + ((to == null) ? 0 : to.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof ArcCompareKey)) {
                return false;
            }
            ArcCompareKey other = (ArcCompareKey) obj;
            if (from == null) {
                if (other.from != null) {
                    return false;
                }
            } else if (!from.equals(other.from)) {
                return false;
            }
            if (to == null) {
                if (other.to != null) {
                    return false;
                }
            } else if (!to.equals(other.to)) {
                return false;
            }
            return true;
        }
    }
}
