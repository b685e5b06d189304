package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFilterUse;
import com.elbeno.xbrl.om.formula.XBRLVariableFact;
import com.elbeno.xbrl.om.formula.XBRLVariableSetResource;
import com.elbeno.xbrl.om.formula.XBRLVariablesHolder;
import com.elbeno.xbrl.om.formula.aspects.tests.XFCompleteScenarioAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFCompleteSegmentAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFConceptAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFDimensionsTestController;
import com.elbeno.xbrl.om.formula.aspects.tests.XFEntityAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFLocationAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFNonXDTScenarioAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFNonXDTSegmentAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFPeriodAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFUnitAspectTest;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.filters.IFormulaOptimizableFilter;
import com.elbeno.xbrl.om.formula.filters.SearchCriteriaFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLAspectCoverFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.util.EmptyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class optimize the implicit filtering part of the formula.
 * It must check them very fast while generating a list of pre-filtered
 * facts in order to discard them before getting the entire list of
 * facts processed by the processor model.
 * The algorithm must check only the fact values following the aspect
 * order which fails more and descending.
 */
public class XFIImplicitFilterOptimizer implements Filter {
    /**
     * Logger for this class
     */
    static private final Logger log = LogManager.getLogger(XFIImplicitFilterOptimizer.class);

    /**
     * Class to wrap values and provide an effective comparison between values
     */
    private static class DeepComparableXdmValueWrapper {
        private XMLFragment[] values = null;

        DeepComparableXdmValueWrapper(XdmValue value) {
            // The array is sized by item count, but only XMLFragment items are stored, packed to
            // the front. Any other items leave null slots at the end.
            values = new XMLFragment[value.size()];
            XdmSequenceIterator iterator = value.iterator();
            int position = 0;
            while (iterator.hasNext()) {
                XdmItem item = iterator.next();
                Sequence sequence = item.getUnderlyingValue();
                if (sequence instanceof XMLFragment) {
                    values[position] = (XMLFragment) sequence;
                    position++;
                }
            }
        }

        @Override
        public int hashCode() {
            if (values == null) {
                return 0;
            }
            // The hash is an order-independent sum, while equals compares position by position, so
            // swapped values collide in hashing but stay unequal. Hashes 2 and 5 give 17 + 62 +
            // 155 = 234 in either order. A null slot counts as 1.
            int result = 17;
            for (XMLFragment o : values) {
                result += 31 * (o == null ? 1 : o.hashCode());
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DeepComparableXdmValueWrapper)) {
                return false;
            }
            DeepComparableXdmValueWrapper vk = (DeepComparableXdmValueWrapper) obj;
            if (values == null) {
                if (vk.values != null) {
                    return false;
                }
            } else {
                if (vk.values == null) {
                    return false;
                }
                if (values.length != vk.values.length) {
                    return false;
                }
                for (int idx = 0; idx < values.length; idx++) {
                    if (values[idx] == null ? vk.values[idx] != null : !values[idx].equals(vk.values[idx])) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Modes to apply while generation of facts
     */
    public enum Mode {
        /**
         * Mode to show that there is no implicit filtering to process
         */
        NONE(0),
        /**
         * Mode to active the implicit filtering in the optimizer
         */
        IMPLICIT(1),
        /**
         * Mode to active the variable aspect filters
         */
        VARIABLESETFILTERS(2),
        /**
         * Mode to active the pre-variable aspect filters stage
         */
        PREVARIABLESETFILTERS(4);

        private final long modeValue;

        private Mode(long value) {
            this.modeValue = value;
        }

        /**
         * Gets the mode value of the current mode
         *
         * @return the value of the mode
         */
        public long getModeValue() {
            return modeValue;
        }

    }

    /**
     * Type of the implicit filter iterator
     */
    public enum Type {
        /**
         * RAW type of the iterator
         */
        RAW,
        /**
         * NON_NILL type of the iterator
         */
        NON_NILL;
    }

    /**
     * Map with fake XBRLFact to be used with ints to handle them a matching value 1 to 1
     */
    private HashMap<Integer, XBRLFactFakeable> byPositionFact = new HashMap<>();

    /**
     * Map with fake XBRLVariableFact to be used with ints to handle them a matching value 1 to 1
     */
    private HashMap<Integer, XBRLVariableFact> byPositionVar = new HashMap<>();

    /**
     * Map with QName of variable names with their correspondent and matching int position value
     */
    private HashMap<QName, Integer> byVarsPosition = new HashMap<>();

    /**
     * Map with int position of the variable and the variable name.
     * The variable order does not change once it is built
     */
    private HashMap<Integer, QName> byPositionVarName = new HashMap<>();

    /**
     * Map with banned values to facts for each one of the variables
     */
    private Map<QName, Set<DeepComparableXdmValueWrapper>> byVarBannedValues = new HashMap<>();

    /**
     * Raw item lists stored by variable position
     */
    private Map<Integer, List<Item>> optimizedListRaw = new HashMap<>();

    /**
     * Non nil item lists stored by variable position
     */
    private Map<Integer, List<Item>> optimizedListNNil = new HashMap<>();

    /**
     * HashMap used store the matching var index with the aspect test which
     * was set to order the aspects
     */
    private Map<PackVarAndMatcheableAspect, Integer> matcheableVarIndexByVar = new HashMap<>();

    /**
     * Integer to store the last value of the variable position
     */
    private Integer lastVarPosition = -1;

    /**
     * Mapping to fallback solution on fall bind
     */
    private Map<Integer, Boolean> varPositionBindToDefault = new HashMap<>();

    /**
     * Variable tree to query about variables dependency
     */
    private XBRLVariableTree tree = null;

    /**
     * is variable pool dirty to regenerate ordering mechanism (simple flag)
     */
    private boolean bDirty1 = true;

    /**
     * The varset that is related with the optimizer object.
     */
    private XBRLVariablesHolder set = null;

    /**
     * Optimizer flags
     */
    private EnumSet<Mode> optimizationMode = EnumSet.of(Mode.NONE);

    /**
     * Filters executable
     */
    private XPathExecutable filtersExecutable = null;

    /**
     * Filters for variables scanning
     */
    private SearchCriteriaFilter scFilter = null;

    /**
     * Runnables run by clear(), in registration order.
     */
    private Collection<Runnable> onClear = new LinkedList<>();

    /**
     * Value wrapped by the last isVarAllowedBindToValue call, waiting for a commit or rollback.
     */
    private DeepComparableXdmValueWrapper latestValue = null;

    /**
     * Aspect tests for implicit filtering, kept sorted by descending fail count.
     */
    private ArrayList<XFIImplicitFilterOptimizer.AspectFailCountClass> arAspects = new ArrayList<>();

    /**
     * Accesory class to enumerate possible (optimized) filters
     */
    private static class AspectFailCountClass implements Comparable<XFIImplicitFilterOptimizer.AspectFailCountClass> {
        private int count;
        private Aspect aspect;
        private XFIImplicitFilterOptimizer.HasEquivalentValues func;

        AspectFailCountClass(Aspect atest, XFIImplicitFilterOptimizer.HasEquivalentValues func) {
            this.aspect = atest;
            this.func = func;
            this.count = 0;
        }

        @Override
        public int compareTo(XFIImplicitFilterOptimizer.AspectFailCountClass ax) {
            // Sorts by descending fail count, so the aspect that has rejected the most facts is
            // tried first; counts 5 and 2 sort as 5, 2. Counts only grow from 0.
            return ax.count - count;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof XFIImplicitFilterOptimizer.AspectFailCountClass)) {
                return false;
            }
            XFIImplicitFilterOptimizer.AspectFailCountClass o = (XFIImplicitFilterOptimizer.AspectFailCountClass) obj;
            return aspect.equals(o.aspect) && count == o.count;
        }

        @Override
        public int hashCode() {
            // equals also compares count, while the hash uses only the aspect; equal objects still
            // get equal hashes.
            return aspect.hashCode();
        }

        public void inc() {
            count++;
        }
    }

    /**
     * Helper interface to pass certain to equivalent values
     */
    private interface HasEquivalentValues {
        /**
         * Tests that the two facts are the same in the determined aspect
         *
         * @param fvFact1 variable defining the first fact
         * @param fvFact2 variable defining the second fact
         * @param fact1   first fact
         * @param fact2   second fact
         * @return equality of values
         * @throws XFValidationException the XFValidation exception in case of error
         */
        boolean equivalentValues(XBRLVariableFact fvFact1, XBRLVariableFact fvFact2, XBRLFact fact1, XBRLFact fact2) throws XFValidationException;
    }

    /**
     * Packing class to allow the variable index and the aspect test to be used at the same time.
     */
    private static class PackVarAndMatcheableAspect {
        int varIndex = 0;
        Aspect aspect = null;

        public PackVarAndMatcheableAspect(int index, Aspect test) {
            this.varIndex = index;
            this.aspect = test;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((aspect == null) ? 0 : aspect.hashCode());
            result = prime * result + varIndex;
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
            PackVarAndMatcheableAspect other = (PackVarAndMatcheableAspect) obj;
            if (aspect == null) {
                if (other.aspect != null)
                    return false;
            } else if (!aspect.equals(other.aspect))
                return false;
            return varIndex == other.varIndex;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Var index: ");
            builder.append(varIndex);
            builder.append(" ");
            if (aspect == null)
                builder.append("all aspects");
            else
                builder.append(aspect);
            return builder.toString();
        }

    }

    /**
     * Construct an XFImplicitFiltering optimizer from the varset object
     *
     * @param varset the varset object specified
     */
    public XFIImplicitFilterOptimizer(XBRLVariablesHolder varset) {
        super();
        this.set = varset;
    }

    /**
     * Get if the implicit filtering is enabled
     *
     * @return the optimization mode
     */
    public Set<Mode> getOptimizationMode() {
        // Returns the live set, so changes made by the caller affect this optimizer.
        return optimizationMode;
    }

    /**
     * Set if the implicit filtering is enabled
     *
     * @param modes the optimization modes
     */
    public void setOptimizationMode(Set<Mode> modes) {
        // An empty set resets the modes to NONE alone. Otherwise the modes are merged into the
        // current ones and never removed, and NONE is dropped once anything else is present.
        // Current {IMPLICIT} plus {NONE} gives {IMPLICIT}.
        if (modes.size() == 0) {
            optimizationMode = EnumSet.of(Mode.NONE);
        } else {
            optimizationMode.addAll(modes);
            if (optimizationMode.size() > 1) {
                optimizationMode.remove(Mode.NONE);
            }
        }
    }

    /**
     * Set a variable reference to a provided qname
     *
     * @param vfFact the variable fact to store
     * @param qVar   the variable qname of the
     */
    public void setVariableName(XBRLVariableFact vfFact, QName qVar) {
        // Positions are handed out in first-registration order 0, 1, 2 and so on. Registering a
        // known name again keeps its original position and variable fact and only makes it
        // current.
        XFIImplicitFilterOptimizer.this.lastVarPosition = byVarsPosition.get(qVar);
        if (XFIImplicitFilterOptimizer.this.lastVarPosition == null) {
            XFIImplicitFilterOptimizer.this.lastVarPosition = byVarsPosition.size();
            byVarsPosition.put(qVar, lastVarPosition);
            byPositionVar.put(lastVarPosition, vfFact);
            byPositionVarName.put(lastVarPosition, qVar);
        }
    }

    /**
     * Set the variable last reference to a provided qname
     *
     * @param fFact        the fact registered (null to discard)
     * @param qVar         the variable qname of the
     * @param bDefaultFact default fallback mode
     */
    public void setFactReference(XBRLFact fFact, QName qVar, boolean bDefaultFact) {
        // An unknown qVar leaves lastVarPosition null and records nothing, but the dirty flag is
        // still set.
        XFIImplicitFilterOptimizer.this.lastVarPosition = byVarsPosition.get(qVar);
        if (XFIImplicitFilterOptimizer.this.lastVarPosition != null) {
            // Set the fact and mode.
            byPositionFact.put(lastVarPosition, new XBRLFactFakeable(fFact));
            varPositionBindToDefault.put(lastVarPosition, bDefaultFact);
            /*
             * Find the first position bound to a non default fact
             */
            int forcedIndex = 0;
            // Missing flags count as default, and 0 is used when no position is bound to a fact.
            // The loop expects positions 0..size-1 without gaps. Example: flags {0: default, 1:
            // fact, 2: default} give forcedIndex 1.
            for (int idx = 0; idx < varPositionBindToDefault.size(); idx++) {
                Boolean bBefore = varPositionBindToDefault.get(idx);
                if (bBefore == null) {
                    bBefore = true;
                }
                if (bBefore.equals(Boolean.FALSE)) {
                    forcedIndex = idx;
                    break;
                }
            }
            /*
             * Cleaning all fact registers after the forced position
             */
            if (lastVarPosition == forcedIndex) {
                // When the variable just bound is that first fact-bound position, every later
                // binding is stale. Their facts and flags are dropped and the aspect order is
                // emptied, to be rebuilt because bDirty1 is set below. With forcedIndex 1 and four
                // flags, entries 2 and 3 are removed.
                arAspects.clear();
                int nSize = varPositionBindToDefault.size();
                for (int idx = forcedIndex + 1; idx < nSize; idx++) {
                    varPositionBindToDefault.remove(idx);
                    byPositionFact.remove(idx);
                }
            }

        }
        bDirty1 = true;
    }

    /**
     * Ask variable if allowed to bind to another fact value (than the previous banned).
     *
     * @param varName  the variable name
     * @param newValue the fact value
     * @return true or false
     */
    boolean isVarAllowedBindToValue(QName varName, XdmValue newValue) {
        // Cleared first so that commitVarBanBindToValue never picks up a wrapper built for an
        // earlier call.
        latestValue = null;
        // varName must be registered, and positions 0..nPos-1 must all have a default flag. If any
        // earlier variable is bound to a real fact, bans do not apply and latestValue stays null.
        int nPos = byVarsPosition.get(varName);
        // Return if the variable is fallbackable
        for (int idx = 0; idx < nPos; idx++) {
            if (varPositionBindToDefault.get(idx).equals(Boolean.FALSE)) {
                return true;
            }
        }
        Set<DeepComparableXdmValueWrapper> set = byVarBannedValues.get(varName);
        // Kept so that a following commitVarBanBindToValue reuses this wrapper;
        // rollbackVarBanBindToValue drops it.
        latestValue = new DeepComparableXdmValueWrapper(newValue);
        return set == null || !set.contains(latestValue);
    }

    /**
     * Commit the ban to the current fact value for a variable name
     *
     * @param varName  the variable name
     * @param newValue the value
     */
    void commitVarBanBindToValue(QName varName, XdmValue newValue) {
        Set<DeepComparableXdmValueWrapper> set = byVarBannedValues.get(varName);
        if (set == null) {
            set = new HashSet<>();
            byVarBannedValues.put(varName, set);
        }
        // When present, the wrapper from the preceding isVarAllowedBindToValue wins over newValue,
        // so callers pass the same value to both. Bans accumulate per variable until reset.
        if (latestValue == null) {
            latestValue = new DeepComparableXdmValueWrapper(newValue);
        }
        set.add(latestValue);
        latestValue = null;
    }

    /**
     * Rolls back the last variable fact value ban
     */
    void rollbackVarBanBindToValue() {
        latestValue = null;
    }

    /**
     * Let ask if a variable could use fallback system.
     *
     * @param varName the variable name to test
     * @return the boolean value
     */
    public boolean canUseFallback(QName varName) {
        if (tree == null)
            return true;
        // Check variable type
        VariableType varType = tree.getVariableDependencyType(varName);
        if (varType != VariableType.INDEPENDENT)
            return true;

        int nPos = byVarsPosition.get(varName);
        boolean bRet = true;
        // For an independent variable, fallback is allowed only if this position and every earlier
        // one is bound to a default or not bound at all. Flags {0: default, 1: fact} deny it for
        // position 1 and later.
        for (int idx = 0; bRet && idx <= nPos; idx++) {
            Boolean bInside = varPositionBindToDefault.get(idx);
            bRet &= (bInside == null || bInside);
        }

        return bRet;
    }

    /**
     * Get the optimized list for an executable
     *
     * @param type the type of the iterator to use
     * @return the list of items that match iterator restrictions for this code
     */
    @SuppressWarnings("unchecked")
    public List<Item> getOptimizedListIterator(XFIImplicitFilterOptimizer.Type type) {
        XFIImplicitFilterOptimizer.PackVarAndMatcheableAspect pack = new XFIImplicitFilterOptimizer.PackVarAndMatcheableAspect(
                lastVarPosition, null);
        // The list is looked up under the partner position of the current variable, that is, the
        // list stored by setOptimizedListIterator while that partner was current. The result is
        // null when nothing was stored there, and a null type yields an empty list.
        Integer postFixVarIndex = matcheableVarIndexByVar.get(pack);
        // To allow the lazy evaluation of the matcheable
        if (postFixVarIndex == null) {
            postFixVarIndex = computeMatcheableVarPosition(null);
            matcheableVarIndexByVar.put(pack, postFixVarIndex);
        }
        if (type == XFIImplicitFilterOptimizer.Type.RAW) {
            return optimizedListRaw.get(postFixVarIndex);
        } else if (type == XFIImplicitFilterOptimizer.Type.NON_NILL) {
            return optimizedListNNil.get(postFixVarIndex);
        }
        return EmptyList.newInstance();
    }

    /**
     * Set the optimized list for an executable
     *
     * @param list list with iterator
     * @param type the type of the iterator
     */
    @SuppressWarnings("unchecked")
    public void setOptimizedListIterator(List<Item> list, XFIImplicitFilterOptimizer.Type type) {
        if (type == XFIImplicitFilterOptimizer.Type.RAW) {
            // Stored under the current position, so setVariableName must have made the right
            // variable current first.
            optimizedListRaw.put(lastVarPosition, list);
        } else if (type == XFIImplicitFilterOptimizer.Type.NON_NILL) {
            optimizedListNNil.put(lastVarPosition, list);
        }
    }

    /**
     * Check if a fact is valid for and is not banned for the variable name
     *
     * @param fFact the fact to test
     * @return true or false
     * @throws XFValidationException the XFValidation exception
     */
    public boolean checkImplicitFiltering(XBRLFact fFact) throws XFValidationException {
        // Generate the optimization data if needed
        if (bDirty1) {
            // Case the variable count is less than 2, no optimization could be made
            if (byVarsPosition.size() < 2) {
                // Returning here leaves the flag dirty, so the order is rebuilt on the first call
                // made once a second variable exists.
                return true;
            }
            // The order is rebuilt before the null check, so a null fact also refreshes it.
            initializeAspectsOrder(fFact);
            bDirty1 = false;
        }

        // Check the input arguments
        if (fFact == null) {
            return true;
        }
        // Check each one of the aspects test
        for (XFIImplicitFilterOptimizer.AspectFailCountClass afcc : arAspects) {
            // Search the variable position for the test
            XFIImplicitFilterOptimizer.PackVarAndMatcheableAspect pack = new XFIImplicitFilterOptimizer.PackVarAndMatcheableAspect(
                    lastVarPosition, afcc.aspect);
            // The partner position is cached per (current position, aspect). restartFilter clears
            // this cache; reset does not.
            Integer postFixVarIndex = matcheableVarIndexByVar.get(pack);
            // To allow the lazy evaluation of the matcheable
            if (postFixVarIndex == null) {
                postFixVarIndex = computeMatcheableVarPosition(afcc.aspect);
                matcheableVarIndexByVar.put(pack, postFixVarIndex);
            }

            // Retrieve the fact and variable
            XBRLVariableFact vfFact1 = byPositionVar.get(postFixVarIndex);
            // Get the registered facts
            XBRLFact fact1 = byPositionFact.get(postFixVarIndex).fact;
            // A registered position may hold a null fact (see XBRLFactFakeable). The index is then
            // re-derived from the current default flags. The re-derived index serves this aspect
            // only and is not written back to the cache.
            if (fact1 == null) {
                // If there is no previous fact no need to apply the implicit filter:
                // 1.- Case there are many postFixVariables already computed they could be
                // all null.
                // 2.- The filter must be recalculated from this point using the fact position.
                int newPosition = computeMatcheableVarPosition(afcc.aspect);
                // Same position, no optimization possible
                if (postFixVarIndex == newPosition) {
                    return true;
                }
                // Recalculate the values
                postFixVarIndex = newPosition;
                // Retrieve the fact and variable
                vfFact1 = byPositionVar.get(postFixVarIndex);
                // Get the registered facts
                fact1 = byPositionFact.get(postFixVarIndex).fact;
                // If there is no previous fact no need to apply the implicit filter
                if (fact1 == null) {
                    return true;
                }
            }

            XBRLVariableFact vfFact2 = byPositionVar.get(lastVarPosition);

            // If one of them fails, no go
            if (!afcc.func.equivalentValues(vfFact1, vfFact2, fact1, fFact)) {
                // incAspect re-sorts arAspects during this loop only when a test fails, and the
                // loop returns right after. The iterator is therefore never advanced over a
                // re-sorted list.
                return false;
            }
        }
        return true;
    }

    /**
     * Return the variable position of the variable matcheable to the aspect
     *
     * @param test aspect test to find the var position for (null means all of them)
     * @return the position of the variable for this aspect test
     */
    private int computeMatcheableVarPosition(Aspect test) {
        // Get actual variable fact to determine if the aspect is covered
        XBRLVariableFact fVar = byPositionVar.get(lastVarPosition);
        // With test null, the partner is the deepest required variable that covers at least every
        // aspect the current one covers; this branch needs the tree to be set. Example: the
        // current variable covers {concept}, position 1 covers {concept, period} and position 3
        // covers {period}, so the result is 1. Required names not yet registered are skipped, and
        // 0 is returned when nothing qualifies.
        if (test == null) {
            // Get the real variable and position
            QName varName = byPositionVarName.get(lastVarPosition);
            // Get the dependency tree for the variable
            Set<QName> varRequired = tree.getRequired(varName);
            if (varRequired.isEmpty()) {
                return 0;
            }
            // Get the coverage situation
            Set<Aspect> covVar = fVar.getCoveredAspects(set);
            int deepVar = 0;
            for (QName varQ : varRequired) {
                // Retrieve the position
                Integer intPositionDep = byVarsPosition.get(varQ);
                // If null continue
                if (intPositionDep == null)
                    continue;
                Set<Aspect> testSet = byPositionVar.get(intPositionDep).getCoveredAspects(set);
                // If depth is greater and covers the aspects, choose it, else
                // disgard it
                if (intPositionDep > deepVar && testSet.containsAll(covVar)) {
                    deepVar = intPositionDep;
                }
            }
            return deepVar;
        } else {
            // Check if the test is already covered by the current variable to
            // avoid further search
            if (fVar.getCoveredAspects(set).contains(test)) {
                // An aspect the current variable covers needs no partner. 0 is also the result
                // when the scan below finds nothing.
                return 0;
            }
            // Search reverse
            for (int nVarPos = lastVarPosition - 1; nVarPos > 0; nVarPos--) {
                // The scan runs from lastVarPosition - 1 down to 1, so it never picks position 0.
                // Example: with lastVarPosition 3, position 2 bound to a default and position 1
                // bound to a fact, neither covering the aspect, the result is 1.
                XBRLVariableFact varTOSearch = byPositionVar.get(nVarPos);
                // If the aspect is covered, skip
                if (varTOSearch.getCoveredAspects(set).contains(test))
                    continue;
                // Get the fail determination
                Boolean bFailDetermined = varPositionBindToDefault.get(nVarPos);
                // Choose the position bound to a non default fact
                if (bFailDetermined != null && bFailDetermined == false) {
                    return nVarPos;
                }
            }
        }
        return 0;
    }

    /**
     * Initialize the aspects order in the optimizer
     *
     * @param fFactToReference the fact to reference
     */
    private void initializeAspectsOrder(XBRLFact fFactToReference) {
        // Only aspects that at least one variable leaves uncovered get a test. All counts start at
        // 0, so the first order is the insertion order below.
        arAspects.clear();

        // Add all aspect tests that are not covered in all variables
        Set<Aspect> sCovered = collectCoveredAspects();

        // Location
        if (!sCovered.contains(Aspects.LOCATION)) {
            arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.LOCATION,
                    new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                        @Override
                        public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                            // Ignore if either fact covers the aspect
                            if (vfFact1.getCoveredAspects(set).contains(Aspects.LOCATION) || vfFact2.getCoveredAspects(set).contains(Aspects.LOCATION))
                                return true;
                            // Implicit matching applies only to aspects that neither variable
                            // covers; the same rule holds in every test below.
                            boolean fLocation = XFLocationAspectTest.getInstance().equivalentValues(fact1, fact2);
                            if (!fLocation) {
                                XFIImplicitFilterOptimizer.this.incAspect(Aspects.LOCATION);
                            }
                            return fLocation;
                        }
                    }));
        }

        // Concept aspect test
        if (!sCovered.contains(Aspects.CONCEPT)) {
            arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.CONCEPT,
                    new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                        @Override
                        public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                            // Ignore if either fact covers the aspect
                            if (vfFact1.getCoveredAspects(set).contains(Aspects.CONCEPT) || vfFact2.getCoveredAspects(set).contains(Aspects.CONCEPT))
                                return true;
                            boolean fConcept = XFConceptAspectTest.getInstance().equivalentValues(fact1, fact2);
                            if (!fConcept) {
                                XFIImplicitFilterOptimizer.this.incAspect(Aspects.CONCEPT);
                            }
                            return fConcept;
                        }
                    }));
        }

        // Entity aspect test
        if (!sCovered.contains(Aspects.ENTITYIDENTIFIER)) {
            arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.ENTITYIDENTIFIER,
                    new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                        @Override
                        public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                            // Ignore if either fact covers the aspect
                            if (vfFact1.getCoveredAspects(set).contains(Aspects.ENTITYIDENTIFIER) || vfFact2.getCoveredAspects(set).contains(Aspects.ENTITYIDENTIFIER))
                                return true;
                            boolean fEntity = XFEntityAspectTest.getInstance().equivalentValues(fact1, fact2);
                            if (!fEntity) {
                                XFIImplicitFilterOptimizer.this.incAspect(Aspects.ENTITYIDENTIFIER);
                            }
                            return fEntity;
                        }
                    }));
        }

        // Period aspect test
        if (!sCovered.contains(Aspects.PERIOD)) {
            arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.PERIOD,
                    new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                        @Override
                        public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                            // Ignore if either fact covers the aspect
                            if (vfFact1.getCoveredAspects(set).contains(Aspects.PERIOD) || vfFact2.getCoveredAspects(set).contains(Aspects.PERIOD))
                                return true;
                            boolean fPeriod = XFPeriodAspectTest.getInstance().equivalentValues(fact1, fact2);
                            if (!fPeriod) {
                                XFIImplicitFilterOptimizer.this.incAspect(Aspects.PERIOD);
                            }
                            return fPeriod;
                        }
                    }));
        }

        // Unit aspect test
        if (!sCovered.contains(Aspects.UNIT)) {
            arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.UNIT,
                    new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                        @Override
                        public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                            // Ignore if either fact covers the aspect
                            if (vfFact1.getCoveredAspects(set).contains(Aspects.UNIT) || vfFact2.getCoveredAspects(set).contains(Aspects.UNIT))
                                return true;
                            boolean fUnit = XFUnitAspectTest.getInstance().equivalentValues(fact1, fact2);
                            if (!fUnit) {
                                XFIImplicitFilterOptimizer.this.incAspect(Aspects.UNIT);
                            }
                            return fUnit;
                        }
                    }));
        }

        // Non Dimensional cases if model is right
        if (set.getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_NON_DIMENSIONAL) {
            // Complete segment aspect test
            if (!sCovered.contains(Aspects.COMPLETESEGMENT)) {
                arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.COMPLETESEGMENT,
                        new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                            @Override
                            public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                                // Ignore if either fact covers the aspect
                                if (vfFact1.getCoveredAspects(set).contains(Aspects.COMPLETESEGMENT) || vfFact2.getCoveredAspects(set).contains(Aspects.COMPLETESEGMENT))
                                    return true;
                                boolean fSegment = XFCompleteSegmentAspectTest.getInstance().equivalentValues(fact1,
                                        fact2);
                                if (!fSegment) {
                                    XFIImplicitFilterOptimizer.this.incAspect(Aspects.COMPLETESEGMENT);
                                }
                                return fSegment;
                            }
                        }));
            }
            // Complete scenario aspect test
            if (!sCovered.contains(Aspects.COMPLETESCENARIO)) {
                arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.COMPLETESCENARIO,
                        new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                            @Override
                            public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                                // Ignore if either fact covers the aspect
                                if (vfFact1.getCoveredAspects(set).contains(Aspects.COMPLETESCENARIO) || vfFact2.getCoveredAspects(set).contains(Aspects.COMPLETESCENARIO))
                                    return true;
                                boolean fScenario = XFCompleteScenarioAspectTest.getInstance().equivalentValues(fact1,
                                        fact2);
                                if (!fScenario) {
                                    XFIImplicitFilterOptimizer.this.incAspect(Aspects.COMPLETESCENARIO);
                                }
                                return fScenario;
                            }
                        }));
            }
        } else {
            // Non dimensional segment aspect test
            if (!sCovered.contains(Aspects.NONXDTSEGMENT)) {
                arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.NONXDTSEGMENT,
                        new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                            @Override
                            public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                                // Ignore if either fact covers the aspect
                                if (vfFact1.getCoveredAspects(set).contains(Aspects.NONXDTSEGMENT) || vfFact2.getCoveredAspects(set).contains(Aspects.NONXDTSEGMENT))
                                    return true;
                                boolean fSegment = XFNonXDTSegmentAspectTest.getInstance().equivalentValues(fact1, fact2);
                                if (!fSegment) {
                                    XFIImplicitFilterOptimizer.this.incAspect(Aspects.NONXDTSEGMENT);
                                }
                                return fSegment;
                            }
                        }));
            }
            // Non dimensional scenario aspect test
            if (!sCovered.contains(Aspects.NONXDTSCENARIO)) {
                arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.NONXDTSCENARIO,
                        new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                            @Override
                            public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) {
                                // Ignore if either fact covers the aspect
                                if (vfFact1.getCoveredAspects(set).contains(Aspects.NONXDTSCENARIO) || vfFact2.getCoveredAspects(set).contains(Aspects.NONXDTSCENARIO))
                                    return true;
                                boolean fSegment = XFNonXDTScenarioAspectTest.getInstance().equivalentValues(fact1,
                                        fact2);
                                if (!fSegment) {
                                    XFIImplicitFilterOptimizer.this.incAspect(Aspects.NONXDTSCENARIO);
                                }
                                return fSegment;
                            }
                        }));
            }
            // Dimension Set that are not included in the model
            // that is coverable by all.
            // Calculate.
            if (!sCovered.contains(Aspects.DIMENSION)) {
                arAspects.add(new XFIImplicitFilterOptimizer.AspectFailCountClass(Aspects.DIMENSION,
                        new XFIImplicitFilterOptimizer.HasEquivalentValues() {
                            @Override
                            public boolean equivalentValues(XBRLVariableFact vfFact1, XBRLVariableFact vfFact2, XBRLFact fact1, XBRLFact fact2) throws XFValidationException {
                                /*
                                 * Only the dimensions that neither variable
                                 * covers are checked.
                                 */
                                Set<Aspect> copyAspects = new HashSet<>();
                                // Rebuilt on every call, since the dimensions to compare depend on
                                // the two variables at hand.
                                copyAspects.addAll(set.getProcessor().getAspectsUniverse(Aspects.DIMENSION));

                                // Remove all covered aspects by the current
                                // variable binders to avoid processing.
                                copyAspects.removeAll(vfFact1.getCoveredAspects(set));
                                copyAspects.removeAll(vfFact2.getCoveredAspects(set));

                                // The controller compares only the dimensions left in copyAspects.
                                XFDimensionsTestController dTestController = new XFDimensionsTestController(
                                        set.getProcessor(), vfFact1);
                                boolean fScenario = true;
                                dTestController.setDimensionsToTest(new ArrayList<QName>(copyAspects));
                                try {
                                    fScenario = dTestController.equivalentValues(fact1, fact2);
                                } finally {
                                    /*
                                     * Must set null after usage
                                     */
                                    dTestController.setDimensionsToTest(null);
                                }
                                if (!fScenario) {
                                    XFIImplicitFilterOptimizer.this.incAspect(Aspects.DIMENSION);
                                }
                                return fScenario;
                            }
                        }));
            }
        }
    }

    /**
     * Return the set of aspects covered by all variables.
     *
     * @return the set of all aspects covered int the pool of variables
     */
    private Set<Aspect> collectCoveredAspects() {
        Set<Aspect> sAspects = new HashSet<>();
        // The result is the intersection of the covered aspects of all registered variables,
        // starting from the full aspect set of the model. With no variables the full set comes
        // back, and no tests are added.
        sAspects.addAll(
                set.getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL ? Aspects.ALLDIMENSIONALASPECTS
                        : Aspects.ALLNONDIMENSIONALASPECTS);
        for (XBRLVariableFact var : byPositionVar.values()) {
            sAspects.retainAll(var.getCoveredAspects(set));
        }
        return sAspects;
    }

    /**
     * Increment the matcheable aspect number of failures by 1.
     *
     * @param aspect the aspect for the failed test
     */
    private void incAspect(Aspect aspect) {
        // Only the first entry for the aspect is counted, and an aspect absent from arAspects is
        // ignored.
        for (XFIImplicitFilterOptimizer.AspectFailCountClass aTestCount : arAspects) {
            if (aTestCount.aspect.equals(aspect)) {
                incAspect(aTestCount);
                break;
            }
        }
    }

    /**
     * Increment an aspect fail class and order the aspects again
     *
     * @param afcc the aspect to increment
     */
    private void incAspect(XFIImplicitFilterOptimizer.AspectFailCountClass afcc) {
        // Collections.sort is stable, so aspects with equal counts keep their relative order.
        afcc.inc();
        Collections.sort(arAspects);
    }

    /**
     * Reset all containers to the initial state
     */
    public void reset() {
        // Reset all containers
        optimizedListNNil.clear();
        // The partner cache, the optimization modes, the compiled filters, the onClear runnables
        // and the restart flag survive a reset.
        optimizedListRaw.clear();

        byPositionFact.clear();
        byPositionVar.clear();
        byPositionVarName.clear();
        byVarsPosition.clear();
        bindedPairs.clear();
        byVarBannedValues.clear();

        // Mark as dirty
        bDirty1 = true;

        // Reset other elements
        firstVarBind = null;
        lastVarPosition = -1;
        nextVarBinddefault = true;
        nextVarNextValue = null;
        previousValue = null;
        previousVarBind = null;
        previousVarDefault = true;
        tree = null;
        varPositionBindToDefault.clear();
        arAspects.clear();
    }

    /**
     * @return if the potential pool of filters is already set
     */
    public boolean isOptimizedSet() {
        // False until checkImplicitFiltering builds the aspect order, and again after any
        // setFactReference or reset.
        return !bDirty1;
    }

    /**
     * Set the variable tree
     *
     * @param tree the variable tree
     */
    public void setTree(XBRLVariableTree tree) {
        this.tree = tree;
    }

    // Next are the fields related with the filter interface.

    /**
     * Class to store the data of binding pairs and compare them
     */
    private static class BindPairInfo {
        boolean var1IsDefault;
        boolean var2IsDefault;
        XdmValue var1Value;
        XdmValue var2Value;

        /**
         * Constructor of the binding pair info
         *
         * @param var1IsDefault is the first variable value from default
         * @param var2IsDefault is the second variable value from default
         * @param var1Value     the first variable previous value
         * @param var2Value     the second variable next value
         */
        BindPairInfo(boolean var1IsDefault, boolean var2IsDefault, XdmValue var1Value, XdmValue var2Value) {
            super();
            this.var1IsDefault = var1IsDefault;
            this.var2IsDefault = var2IsDefault;
            this.var1Value = var1Value;
            this.var2Value = var2Value;
        }

        /**
         * Checks if values match to this pair key
         *
         * @param bPreviousIsDefault if the previous variable is set to default
         * @param value1             the previous variable value
         * @param bNextIsDefault     if the next variable is set to default
         * @param value2             the next variable value
         * @return the check of matching
         */
        public boolean matches(boolean bPreviousIsDefault, XdmValue value1, boolean bNextIsDefault, XdmValue value2) {
            // Each slot matches when the current or the stored binding in it is a default, or when
            // the two values are equal.
            boolean bMatch = (bPreviousIsDefault || var1IsDefault || var1Value.equals(value1));
            if (bMatch == false) {
                return false;
            }

            bMatch = (bNextIsDefault || var2IsDefault || var2Value.equals(value2));
            if (bMatch == false) {
                return false;
            }

            // Even then the match is refused in three cases: the current next binding is default
            // and the stored first one was; the current previous binding is default and the stored
            // second one was; or both current bindings are defaults. A pair of two defaults
            // therefore never matches, and passes() records it again each time.
            return (!(bNextIsDefault && var1IsDefault) && !(bPreviousIsDefault && var2IsDefault)
                    && !(bPreviousIsDefault && bNextIsDefault));
        }
    }

    /**
     * Class to store data about binding and index them
     */
    private static class BindPairKey {
        QName variable1;
        QName variable2;

        /**
         * Binding pair key
         *
         * @param variable1 first variable in the set
         * @param variable2 second variable in the set
         */
        BindPairKey(QName variable1, QName variable2) {
            super();
            this.variable1 = variable1;
            this.variable2 = variable2;
        }

        @Override
        public int hashCode() {
            // Order matters: (A, B) and (B, A) are different keys.
            final int result = 31 * (31 * 1 + ((variable1 == null) ? 0 : variable1.hashCode())) + ((variable2 == null) ? 0 : variable2.hashCode());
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
            if (!(obj instanceof BindPairKey)) {
                return false;
            }
            BindPairKey other = (BindPairKey) obj;
            if (variable1 == null) {
                if (other.variable1 != null) {
                    return false;
                }
            } else if (!variable1.equals(other.variable1)) {
                return false;
            }
            if (variable2 == null) {
                if (other.variable2 != null) {
                    return false;
                }
            } else if (!variable2.equals(other.variable2)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Collection of binded pairs
     */
    private Map<BindPairKey, Collection<BindPairInfo>> bindedPairs = new HashMap<>();

    /**
     * Field to hold the first variable name to optimize (detect optimization restarts)
     */
    private QName firstVarBind = null;

    /**
     * Helper to store the previous variable fact name
     */
    private QName previousVarBind = null;

    /**
     * Helper to store the previous variable value
     */
    private XdmValue previousValue = null;

    /**
     * Field to store the default flag of the previous variable
     */
    private boolean previousVarDefault = true;

    /**
     * Field to store the value last bound to the first variable
     */
    private XdmValue nextVarNextValue = null;

    /**
     * Field to store the next variable binding status against default evaluation path
     */
    private boolean nextVarBinddefault = true;

    /**
     * Boolean field to control the restart of the filters (restarting can be known based on the firstVarbind).
     */
    private boolean bRestartPrevBind = false;

    /**
     * Remembers, for each ordered pair of consecutively bound distinct variables, which value and
     * default combinations were already seen. A new combination is recorded and passes. A seen one
     * passes unless a current default binding meets a stored non-default binding in the same slot.
     * Repeated calls for the same variable form no pair and leave the previous binding untouched.
     * The first variable seen since reset is tracked separately so that a restart can resume from
     * its last binding.
     */
    @Override
    public boolean passes(QName varName, XdmValue value, boolean bIsDefault) {
        if (firstVarBind == null) {
            firstVarBind = varName;
        }
        // Control restarting
        if (bRestartPrevBind) {
            bRestartPrevBind = false;
            // Pairing resumes as if the first variable had just been bound with its last recorded
            // value and default flag.
            previousValue = nextVarNextValue;
            previousVarBind = firstVarBind;
            previousVarDefault = nextVarBinddefault;
        }
        // Set last var and value
        if (varName.equals(firstVarBind)) {
            // Tracks the latest binding of the first variable so that a restart can resume from
            // it.
            nextVarNextValue = value;
            nextVarBinddefault = bIsDefault;
        }
        // Start by assuming the filter binding passes
        boolean bRet = true;
        // Test if there is not a previousVarBind, if there is get the key and
        // test
        if (previousVarBind != null && !varName.equals(previousVarBind)) {
            // Packaging key
            BindPairKey bpk = new BindPairKey(previousVarBind, varName);
            Collection<BindPairInfo> collBinds = bindedPairs.get(bpk);
            // Get matching case to test
            BindPairInfo bpiMatcher = null;
            if (collBinds != null) {
                for (BindPairInfo bpiRep : collBinds) {
                    if (bpiRep.matches(previousVarDefault, previousValue, bIsDefault, value)) {
                        bpiMatcher = bpiRep;
                        break;
                    }
                }
            } else {
                collBinds = new LinkedList<>();
                bindedPairs.put(bpk, collBinds);
            }
            // Collection to modify only in some cases
            if (bpiMatcher == null) {
                collBinds.add(new BindPairInfo(previousVarDefault, bIsDefault, previousValue, value));
            } else {
                /*
                 * Return if one of the previous variables is in default. If
                 * both are set to default return true as it matched previous
                 * calculations (both were in default)
                 */
                if (bIsDefault || previousVarDefault) {
                    // Example: pair (A, B) is stored with A = a and B = b, both non-default.
                    // Binding A = a and then B to its default matches that entry, because the A
                    // values are equal and the B slot is a default. The stored B was not a
                    // default, so the call fails.
                    if (previousVarDefault)
                        bRet &= bpiMatcher.var1IsDefault;
                    if (bIsDefault)
                        bRet &= bpiMatcher.var2IsDefault;
                }
            }
        }
        // Set up the previous values
        if (previousVarBind == null || !varName.equals(previousVarBind)) {
            // Only a change of variable moves the previous binding forward.
            previousVarBind = varName;
            previousVarDefault = bIsDefault;
            previousValue = value;
        }
        return bRet;
    }

    /**
     * Restarts the filter for the filter holder
     */
    public void restartFilter() {
        // The previous-binding fields are re-seeded on the next passes call from the last binding
        // of the first variable.
        bRestartPrevBind = true;
        // Word to restart optimization system
        bindedPairs.clear();
        matcheableVarIndexByVar.clear();
    }

    /**
     * Checks all pre variable filters for a node.
     *
     * @param fact the node to test
     * @return the result of the checking.
     */
    public boolean checkFilters(XBRLFact fact) {
        // Without a compiled expression every fact passes.
        if (filtersExecutable != null) {
            XPathSelector selector = filtersExecutable.load();
            try {
                // The cast requires the wrapped fact to be a node.
                selector.setContextItem((XdmNode) XdmValue.wrap(fact));
                return selector.effectiveBooleanValue();
            } catch (SaxonApiException e) {
                // An evaluation error rejects the fact.
                return false;
            }
        }
        return true;
    }

    /**
     * Set the filters for the set variable formula
     *
     * @param fFilters    the filters collection
     * @param mNSResolver the names passed to the filters to build their XPath terms
     * @param xfSource    the source of the formula
     * @throws XFValidationException the XFormulaValidation exception
     */
    public void setFilters(Collection<XBRLFilterUse> fFilters, Collection<net.sf.saxon.s9api.QName> mNSResolver, XBRLVariableSetResource xfSource)
            throws XFValidationException {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        SearchCriteriaFilter searchFilter = new SearchCriteriaFilter(xfSource.getProcessor());
        for (XBRLFilterUse fu : fFilters) {
            XBRLFormulaFilter filter = fu.getFilter();
            // Skip aspect cover filters
            if (filter instanceof XBRLAspectCoverFilter) {
                continue;
            }

            // Optimizable filters go to the search criteria with their complement flag, and all
            // others are joined into one XPath expression. Filter X followed by filter Y used as a
            // complement gives "(X) and fn:not(Y)".
            if (filter instanceof IFormulaOptimizableFilter && ((IFormulaOptimizableFilter) filter).isOptimizable()) {
                if (fu.isComplement()) {
                    searchFilter.addComplementFilter((IFormulaOptimizableFilter) filter);
                } else {
                    searchFilter.addFilter((IFormulaOptimizableFilter) filter);
                }
            } else {
                if (count != 0) {
                    sb.append(" and ");
                }
                String xpathted = filter.getXPathTerm(mNSResolver);
                if (fu.isComplement())
                    sb.append("fn:not(" + xpathted + ")");
                else
                    sb.append("(" + xpathted + ")");
                count++;
            }
        }

        // Store locally
        if (!searchFilter.isEmpty()) {
            // Added directly, so NONE stays in the set if it was there.
            this.optimizationMode.add(Mode.PREVARIABLESETFILTERS);
            scFilter = searchFilter;
        }

        // With no XPath filters the expression is "true()", so every fact passes.
        if (sb.length() == 0)
            sb.append("true()");
        // Compile the filters
        String strFilters = sb.toString();
        if (log.isTraceEnabled()) {
            log.trace("Compiling common filters expression: " + strFilters);
        }
        try {
            filtersExecutable = xfSource.compileFormulaExpression(strFilters, true, false);
        } catch (XFValidationException e) {
            log.error(
                    "Exception while adding filter to formula optimizer for resource '" + XBRLResource.getResourceIdentifier(xfSource) + "' ");
            log.error("The error is " + e.getMessage());
        }
    }

    /**
     * Get pre filter iterator.
     *
     * @param f the instance to check
     * @return an iterator if this filter is enabled on pre var generation
     */
    public Iterator<XBRLFact> checkPreFilter(XBRLInstanceRootNode f) {
        // scFilter is assigned only when setFilters found an optimizable filter, the same case
        // that adds PREVARIABLESETFILTERS.
        return scFilter.filter(f);
    }

    /**
     * Add a runnable to execute on optimizer clear
     *
     * @param runnable the runnable to execute
     */
    public void addOnClear(Runnable runnable) {
        onClear.add(runnable);
    }

    /**
     * Remove a runnable to execute on optimizer clear
     *
     * @param runnable the runnable to execute
     */
    public void removeOnClear(Runnable runnable) {
        onClear.remove(runnable);
    }

    /**
     * Execute the onClear runnable set
     */
    public void clear() {
        // Runs over a snapshot, so a runnable may add or remove runnables while clear runs. The
        // runnables stay registered afterwards.
        Runnable[] runs = onClear.toArray(new Runnable[onClear.size()]);
        for (Runnable run : runs) {
            run.run();
        }
    }

    /**
     * Class used to wrap facts so they can be fakeable and compared to an int
     * index
     */
    private static class XBRLFactFakeable {
        /**
         * A null fact here marks a position registered without a fact, which byPositionFact.get
         * alone could not tell apart from an unregistered one.
         */
        XBRLFact fact;

        XBRLFactFakeable(XBRLFact fact) {
            this.fact = fact;
        }
    }
}
