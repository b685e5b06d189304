/*
 * Collects the distinct values seen for each table aspect (concepts, periods, units, entities, and
 * explicit and typed dimension members) so they can be offered as choices. Each aspect has its own
 * store guarded by its own lock object, so additions to different aspects never wait on each
 * other. processAspect merges a caller's set into the matching store, then refills that set with
 * the store's full contents and optionally filters it. Passing a different DTS container to
 * setDTSContainer empties every store through clear().
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.rstable.RSTableOpenFilter;
import com.elbeno.xbrl.om.table.PackStringAndFragment;
import com.elbeno.xbrl.om.table.layout.EditorSource;
import com.elbeno.xbrl.util.SortedCollection;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link EditorSource}.
 */
public class EditorSourceImpl implements EditorSource {

    /**
     * 	Logger.
     */
    private static final Logger log = Logger
            .getLogger(EditorSourceImpl.class);

    /**
     * Only compared by identity in setDTSContainer, to tell whether the container has changed.
     */
    private DTSContainer dts = null;

    // ---------------------------------------------------------------------------------------------
    // BY CONCEPT ASPECT
    private Object LCK_ByConceptAspect = new Object();
    /**
     * Keeps concept names in first-added order and drops repeats.
     */
    private LinkedHashSet<QName> byConceptAspect = new LinkedHashSet<QName>();

    // ---------------------------------------------------------------------------------------------
    // BY PERIOD ASPECT
    private Object LCK_ByPeriodAspect = new Object();
    /**
     * Ordered by XBRLPeriod.TimeSorterReverseInstance rather than by insertion.
     */
    private SortedCollection<XBRLPeriod> byPeriodAspect = new SortedCollection<XBRLPeriod>(
            XBRLPeriod.TimeSorterReverseInstance);

    // ---------------------------------------------------------------------------------------------
    // BY UNIT ASPECT
    private Object LCK_ByUnitAspect = new Object();
    /**
     * Keeps units in first-added order; repeats are judged by XBRLUnit equality.
     */
    private LinkedHashSet<XBRLUnit> byUnitAspect = new LinkedHashSet<XBRLUnit>();

    // ---------------------------------------------------------------------------------------------
    // BY ENTITY ASPECT
    private Object LCK_ByEntityAspect = new Object();
    /**
     * Entities are ordered by scheme, then by identifier. An entity whose scheme and identifier
     * both equal a stored one's compares as 0, so it is not added again.
     */
    private TreeSet<XBRLEntity> byEntityAspect = new TreeSet<XBRLEntity>(
            new Comparator<XBRLEntity>() {
                // String.valueOf turns a null scheme or identifier into the text "null", so
                // compare does not throw on null. For example, schemes "s" and "s" give 0, then
                // identifiers "A" and "B" give a negative result.
                public int compare(XBRLEntity o1, XBRLEntity o2) {

                    int c = String.valueOf(o1.getScheme()).compareTo(String.valueOf(o2.getScheme()));
                    if (c != 0)
                        return c;
                    return String.valueOf(o1.getIdentifier()).compareTo(String.valueOf(o2.getIdentifier()));
                }
            });

    // ---------------------------------------------------------------------------------------------
    // BY EXPLICIT DIMENSIONS AND MEMBER VALUES ASPECT
    private Object LCK_ByExplicitAspect = new Object();
    /**
     * Maps each dimension name to its member names in first-added order; a dimension's inner set
     * exists only once a member has been added for it.
     */
    private Map<QName, LinkedHashSet<QName>> byExplicitDimensionAndMemberAspect = new HashMap<QName, LinkedHashSet<QName>>();

    // ---------------------------------------------------------------------------------------------
    // BY TYPED DIMENSIONS AND MEMBER VALUES ASPECT
    private Object LCK_ByTypedAspect = new Object();
    /**
     * Same layout as the explicit map, but members are typed values wrapped in
     * PackStringAndFragment.
     */
    private Map<QName, LinkedHashSet<PackStringAndFragment>> byTypedDimensionAndMemberAspect = new HashMap<QName, LinkedHashSet<PackStringAndFragment>>();

    /**
     * CONSTRUCTOR: Creates a new EditorSourceImpl
     */
    public EditorSourceImpl() {
    }

    /**
     * Adds another concept to the editor source.
     *
     * @param conceptName
     */
    public void addConcept(QName conceptName) {
        // Only the concept lock is taken, so period, unit or dimension updates can run at the same
        // time.
        synchronized (LCK_ByConceptAspect) {
            byConceptAspect.add(conceptName);
        }
    }

    /**
     * Adds another period to the editor source.
     *
     * @param period
     */
    public void addPeriod(XBRLPeriod period) {
        synchronized (LCK_ByPeriodAspect) {
            // A period already present is skipped, so each period is stored once.
            if (byPeriodAspect.contains(period)) {
                return;
            }

            byPeriodAspect.add(period);
        }
    }

    /**
     * Adds another entity identifier to the source.
     *
     * @param e
     */
    public void addEntity(XBRLEntity e) {
        synchronized (LCK_ByEntityAspect) {
            byEntityAspect.add(e);
        }
    }

    /**
     * Adds another unit to the source.
     *
     * @param u
     */
    public void addUnit(XBRLUnit u) {
        synchronized (LCK_ByUnitAspect) {
            byUnitAspect.add(u);
        }
    }

    /**
     * Adds another explicit dimension and member value to the source.
     *
     * @param dimName
     * @param memberValue
     * @return
     */
    public boolean addExplicitDimensionMemberValue(QName dimName,
                                                   QName memberValue) {
        // Lookup, lazy creation and insertion share one lock, so two threads adding the first
        // member of a dimension cannot each create a separate set.
        synchronized (LCK_ByExplicitAspect) {
            LinkedHashSet<QName> eachDimMem = byExplicitDimensionAndMemberAspect
                    .get(dimName);
            if (eachDimMem == null) {
                eachDimMem = new LinkedHashSet<QName>();
                byExplicitDimensionAndMemberAspect.put(dimName, eachDimMem);
            }

            // Returns true only when the member is new for that dimension: adding (D, M) twice
            // gives true, then false.
            return eachDimMem.add(memberValue);
        }
    }

    /**
     * Adds another typed dimension and member value to the source.
     *
     * @param dimName
     * @param memberValue
     * @return
     */
    public boolean addTypedDimensionMemberValue(QName dimName,
                                                PackStringAndFragment memberValue) {
        synchronized (LCK_ByTypedAspect) {
            LinkedHashSet<PackStringAndFragment> eachDimTyp = byTypedDimensionAndMemberAspect
                    .get(dimName);
            if (eachDimTyp == null) {
                eachDimTyp = new LinkedHashSet<PackStringAndFragment>();
                byTypedDimensionAndMemberAspect.put(dimName, eachDimTyp);
            }

            return eachDimTyp.add(memberValue);
        }
    }

    /**
     * Adds another typed dimension and member value to the source.
     *
     * @param dimName
     * @param memberValue
     * @return
     */
    public boolean addTypedDimensionMemberValue(QName dimName,
                                                XMLFragment memberValue) {
        // Wraps the fragment and delegates, so both overloads feed the same store under the same
        // lock.
        PackStringAndFragment psaf = new PackStringAndFragment(memberValue);
        return addTypedDimensionMemberValue(dimName, psaf);
    }

    /**
     * Implementation of {@link EditorSource#processAspect(int, javax.xml.namespace.QName, java.util.Set, RSTableOpenFilter)}
     *
     * @param aspect
     * @param dimOrAspectId
     * @param codeSet
     * @param filter
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> void processAspect(int aspect, QName dimOrAspectId,
                                  Set<T> codeSet, RSTableOpenFilter filter) {

        // Pick all values
        switch (aspect) {

            // Aspect codes handled are 1 (concepts), 4 (units), 8 (entities), 16 (periods) and 32
            // (dimension members); the casts are unchecked, so codeSet must actually hold values
            // of that aspect's type.
            case 1:
                synchronized (LCK_ByConceptAspect) {
                    // Add all items to elements
                    byConceptAspect.addAll((Collection<? extends QName>)codeSet);

                    // Clearing and refilling hands back the store's order: a store {a, b} merged
                    // with codeSet {c, a} becomes {a, b, c}, and codeSet receives a, b, c in that
                    // order, although its own ordering depends on the Set implementation the
                    // caller passed.
                    codeSet.clear();
                    codeSet.addAll((Collection<? extends T>)byConceptAspect);

                    // Items that are not processable
                    if (filter != null) {
                        // The filter runs on codeSet alone, so values it removes stay in the store
                        // for later calls.
                        filter.filter(codeSet);
                    }
                }
                break;

            case 8:
                synchronized (LCK_ByEntityAspect) {
                    // Entities with the same scheme and identifier as a stored one are not added
                    // again, because the comparator treats them as equal.
                    byEntityAspect.addAll((Collection<XBRLEntity>)codeSet);

                    codeSet.clear();
                    codeSet.addAll((Collection<T>)byEntityAspect);
                    if (filter != null) {
                        filter.filter(codeSet);
                    }
                }
                break;

            case 16:
                synchronized (LCK_ByPeriodAspect) {
                    byPeriodAspect.addAll((Collection<? extends XBRLPeriod>)codeSet);

                    codeSet.clear();
                    codeSet.addAll((Collection<? extends T>)byPeriodAspect);
                    if (filter != null) {
                        filter.filter(codeSet);
                    }
                }
                break;

            // Dimensions: explicit members first, then typed members
            case 32:
                // When the dimension has no explicit members yet, codeSet is left as it was for
                // this step.
                synchronized (LCK_ByExplicitAspect) {
                    LinkedHashSet<QName> eachDimTyp = byExplicitDimensionAndMemberAspect
                            .get(dimOrAspectId);
                    if (eachDimTyp != null) {
                        eachDimTyp.addAll((Collection<? extends QName>)codeSet);

                        codeSet.clear();
                        codeSet.addAll((Collection<? extends T>)eachDimTyp);

                        if (filter != null) {
                            filter.filter(codeSet);
                        }
                    }
                }

                // The typed step starts from codeSet as the explicit step left it, already merged
                // and filtered if explicit members existed.
                synchronized (LCK_ByTypedAspect) {
                    LinkedHashSet<PackStringAndFragment> eachDimTyp = byTypedDimensionAndMemberAspect
                            .get(dimOrAspectId);
                    if (eachDimTyp != null) {
                        eachDimTyp.addAll((Collection<? extends PackStringAndFragment>)codeSet);

                        codeSet.clear();
                        codeSet.addAll((Collection<? extends T>)eachDimTyp);

                        if (filter != null) {
                            filter.filter(codeSet);
                        }
                    }
                }

                break;

            case 4:
                synchronized (LCK_ByUnitAspect) {
                    byUnitAspect.addAll((Collection<? extends XBRLUnit>)codeSet);

                    codeSet.clear();
                    codeSet.addAll((Collection<? extends T>)byUnitAspect);

                    if (filter != null) {
                        filter.filter(codeSet);
                    }
                }
                break;

            // Any other aspect code leaves codeSet and every store unchanged.
            default:
                break;
        }
    }

    /**
     * Implementation of {@link EditorSource#setDTSContainer(com.elbeno.xbrl.om.DTSContainer)}
     *
     * @param dts
     */
    @Override
    public void setDTSContainer(DTSContainer dts) {
        if (log.isDebugEnabled()) {
            log.debug("On setDTSContainer");
        }

        // Current DTS container will be discarded if it changes
        if (dts != this.dts) {
            if (log.isDebugEnabled()) {
                log.debug("New DTS detected, clearing old data and cached data");
            }
            // Clearing happens before the new container is stored, so values gathered for the old
            // container are gone once the new one is set.
            clear();
        }

        this.dts = dts;

        if (log.isDebugEnabled()) {
            log.debug("End of setDTSContainer");
        }
    }

    /**
     * Removes all collected aspect values.
     */
    public void clear() {
        // Each store is cleared under its own lock, one after another, so a concurrent add to a
        // store not yet cleared is also removed, and one made to a store already cleared survives.
        synchronized (LCK_ByConceptAspect) {
            byConceptAspect.clear();
        }

        synchronized (LCK_ByEntityAspect) {
            byEntityAspect.clear();
        }

        synchronized (LCK_ByExplicitAspect) {
            byExplicitDimensionAndMemberAspect.clear();
        }

        synchronized (LCK_ByPeriodAspect) {
            byPeriodAspect.clear();
        }

        synchronized (LCK_ByTypedAspect) {
            byTypedDimensionAndMemberAspect.clear();
        }

        synchronized (LCK_ByUnitAspect) {
            byUnitAspect.clear();
        }
    }
}
