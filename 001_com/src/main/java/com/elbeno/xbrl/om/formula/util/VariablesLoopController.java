/*
 * Enumerates the combinations of values that the variables of a formula variable set can take, and
 * replays them one at a time into the variables' use objects. initialize builds a
 * ClsVariableSetCombinationsIterator2, which links one ClsVariableSetIterator2 per bindable
 * variable into a chain closed by a tail link. It advances that chain like nested loops that
 * honour preconditions, dependencies and the implicit filter optimizer, and keeps each accepted
 * combination as a ClsCombinationUsed snapshot. Each later next() call writes the next snapshot
 * into the variable set's uses, so initialize must run first. A separate
 * ClsVariableSetCombinationsIterator, created lazily for sub-partitioning, walks the items of fact
 * variable values as a cross product, and per-variable LookForwardIterator objects answer the
 * by-name queries.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableFact;
import com.elbeno.xbrl.om.formula.XBRLVariableFormulaEvaluable;
import com.elbeno.xbrl.om.formula.XBRLVariableResource;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.XBRLVariableSetResource;
import com.elbeno.xbrl.om.formula.XBRLVariableType;
import com.elbeno.xbrl.om.formula.XMLEvaluationContextProvider;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VariablesLoopController {

    private static final Logger log = LogManager.getLogger(VariablesLoopController.class);
    /**
     * Created lazily by getImplicitFilterController and dropped by hasActiveSubPartitioning once
     * it has no more combinations.
     */
    private ClsVariableSetCombinationsIterator implicitFilterController = null; //When tracks more combinations should be visited
    /**
     * Look-forward iterators keyed by variable name; every by-name query for a name without an
     * entry answers false or null.
     */
    private InternalHtQNameIndexedClsVarIterators internalLoopQueue = new InternalHtQNameIndexedClsVarIterators();
    /**
     * Iterator over the combinations stored by initialize; null means initialize has not run yet.
     */
    private Iterator<ClsCombinationUsed> internalRemainingIterator = null;

    private int nextLevelNumber = 0;
    private XBRLVariableTree tree = null;
    /**
     * Changed by initialize only when the combinations iterator offered no first binding; stays
     * true otherwise.
     */
    private boolean bIsValidInitialBinding = true;

    /**
     * A name with no registered look-forward iterator has nothing to hold, so the answer is false.
     */
    public boolean hasNext(QName var) throws XFValidationException {
        LookForwardIterator l = internalLoopQueue.get(var);
        if (l == null)
            return false; //There is no internal loop to hold
        else
            return l.hasNext();
    }

    /**
     * Returns null when the queue is empty or has no entry for var. A single XdmItem passes
     * through binding.adjustValueAccordingToType, while any other value comes back unchanged.
     */
    public XdmValue next(QName var,XBRLVariableResource binding) throws XFValidationException {
        if (internalLoopQueue.size() == 0)
            return null;
        LookForwardIterator l = internalLoopQueue.get(var);
        if (l != null) {
            XdmValue out = l.next();
            if (out instanceof XdmItem) {
                out = binding.adjustValueAccordingToType(out, (XdmItem) out);
            }
            return out;
        } else //Nothing to hold
            return null;
    }

    /**
     * Builds the shared iterator from vsr only when none exists; later calls return the same
     * object and ignore vsr until hasActiveSubPartitioning drops it.
     */
    public ClsVariableSetCombinationsIterator getImplicitFilterController(XBRLVariableSetResource vsr) {
        if (log.isTraceEnabled())
            log.trace("Sub-partition of sequences is "+(implicitFilterController==null ? "not active": "active" ));
        if (implicitFilterController == null) {
            if (log.isTraceEnabled())
                log.trace("Creating new Sub-particion handler");
            implicitFilterController = new ClsVariableSetCombinationsIterator(vsr);
        }

        return implicitFilterController;

    }

    /**
     * Besides answering, this drops an exhausted sub-partition iterator, so the next
     * getImplicitFilterController call builds a fresh one that starts from the first combination.
     */
    public boolean hasActiveSubPartitioning() {
        boolean out = implicitFilterController != null && implicitFilterController.hasNext();
        if (!out)
            implicitFilterController=null;
        return out;
    }

    /**
     * The fallback value is obtained in the same iteration that the found value
     * @param var Variable used
     * @return if it is only the fallback
     */
    public boolean isFallbackValue(QName var) throws XFValidationException {
        // Same lookup rule as hasNext(QName): an empty queue or a missing entry means the value is
        // not a fallback.
        if (internalLoopQueue.size() == 0)
            return false;
        LookForwardIterator l = internalLoopQueue.get(var);
        if (l != null) {
            return l.isFallbackValue();
        } else //Nothing to hold
            return false;
    }

    /**
     * Stays false after initialize even when it stored no combinations, because initialize always
     * assigns the iterator.
     */
    public boolean uninitialized() {
        return internalRemainingIterator == null;
    }

    /**
     * Gives the caller its own copy, so advancing it leaves the queued iterator untouched; vName
     * must have an entry, since get returns null for a missing one and the clone call then throws
     * NullPointerException.
     */
    public LookForwardIterator createIterator(QName vName) {
        return internalLoopQueue.get(vName).clone();
    }

    public int getLevel() {
        return nextLevelNumber;
    }

    /**
     * Create nested loop and collect the internal loop values
     * @param vTree
     * @param contexFac
     * @param evaluatedVars    Variables alread binded
     */
  public void initialize(XBRLVariableTree vTree, XMLEvaluationContextProvider contexFac,
                         List<XBRLVariableResourceUse> evaluatedVars) throws XFValidationException {
        ClsVariableSetCombinationsIterator2 it;
        List<ClsCombinationUsed> hold;
        DTSContainer container = null;
        String containerId = null;

        tree = vTree;

        // The container comes from the evaluation context first and from the variable set resource
        // second. Failures of either lookup are swallowed, so container may stay null, and each
        // later use of it is either guarded or inside a catch.
        try {
            if (container == null)
               container = contexFac.getEvaluationContext().getContainer();
        } catch (Exception e2) {
        }

        try {
           if (container == null)
              container = tree.getVariableSetResource().getContainer();
        } catch (Exception e2) {
        }

        // Constructing the combinations iterator already binds the first valid combination, so
        // hasNext below tells whether any combination exists at all.
        it = new ClsVariableSetCombinationsIterator2(contexFac.getEvaluationContext(),  evaluatedVars,this);
        hold = new LinkedList<ClsCombinationUsed>();

        try {
            // Counts stored combinations for the progress message only.
            int bindingsComputed = 0;
            if (it.hasNext()) {
                bindingsLoop: while (it.hasNext() ) {
                    if (log.isTraceEnabled()) {
                        log.trace("Combination stored!");
                    }

                    // The optimizer's filter is restarted before each combination is taken, as the
                    // iterator's constructor also does before each advance.
                    XFIImplicitFilterOptimizer filterOptimizer = tree.getVariableSetResource().getXFIImplicitFilterOptimizer();
                    if (filterOptimizer != null)
                        filterOptimizer.restartFilter();

                    if (container != null )
                       container.shouldStop();

                    // The flag getters return the iterator's backup arrays, and next() fills them
                    // from the current binding before it advances. So arrays fetched before the
                    // call still describe the same combination as the returned values.
                    QName[] vNames = it.getVariableNames();
                    boolean[] fallbacks = it.getVariableFallback();
                    boolean[] isEvaluated = it.getVariableEvaluated();
                    XdmValue[] values = it.next();
                    int[] evaluatedLen = it.getEvaluatedLen();
                    boolean[] isPreconditionPassed = it.getPreconditionsPassed();

                    //Check if this is a candidate or not
                    for (int i = 0; i < isEvaluated.length; i++) {
                        if (values[i] == null ) //There is at some point no data
                            break bindingsLoop; //We assume that there is no more values
                        if (!isPreconditionPassed[i] || (!isEvaluated[i] && !fallbacks[i] )) //At some point this fail
                             break bindingsLoop; //NO MORE BINDINGS to be evaluated:
                    }

                    //It is a candidate
                    hold.add(createCombination(vNames, fallbacks, isEvaluated, values,evaluatedLen));

                    // bindingsComputed grows by firstLoopWidth(), which is 1, against the estimate
                    // it.size(); e.g. the third stored combination with an estimate of 24 shows
                    // 3/24. Any failure here, including a null container, is caught, so reporting
                    // never interrupts collection.
                    try {
                        bindingsComputed+=it.firstLoopWidth();
                        XBRLFormulaProcessor proc = (XBRLFormulaProcessor) container.getProcessor("XBRLFormula");
                        // The resource id is fetched once and reused for later messages, with
                        // "Unknown" standing in for a null id.
                        if (containerId == null && container!=null)
                           containerId = proc.getUnderEvaluationResourceId();
                        if (containerId==null)
                            containerId = "Unknown";
                        proc.setBarMessage(containerId+" "+Messages.getString("VariablesLoopController.loops")+ " "+bindingsComputed+"/"+it.size(),null);
                    } catch (Exception e) {
                        XMLTools.noopExceptionIgnored(e);
                    }
                }
            }
            else {
                 // With no first combination, keep the iterator's verdict on the initial binding
                 // for isValidInitialBinding.
                 bIsValidInitialBinding = it.isValidBinding();
            }
        } catch (XFNoSuchElementException e) {
            // The combinations iterator carries XFValidationException wrapped in
            // XFNoSuchElementException out of Iterator.next; the original is unwrapped and
            // rethrown here.
            throw (XFValidationException) e.getCause();
        }
        // Assigned even when hold is empty, which makes uninitialized() false from here on.
        this.internalRemainingIterator = hold.iterator();
    }

    private ClsCombinationUsed createCombination(QName[] vNames, boolean[] fallbacks, boolean[] isEvaluated, XdmValue[] values, int[] evaluatedLen) {
        return new ClsCombinationUsed(vNames, fallbacks, isEvaluated, values,evaluatedLen);
    }

    /**
     * Work remains while either the sub-partition iterator or the stored combinations have another
     * element.
     */
    public boolean hasNext() {
        return (implicitFilterController != null && implicitFilterController.hasNext()) ||
                (internalRemainingIterator != null && internalRemainingIterator.hasNext());
    }

    /**
     * Requires initialize to have run; calling this past the last stored combination lets the list
     * iterator throw NoSuchElementException.
     */
    public void next() throws XFValidationException {

        try {
            ClsCombinationUsed element = internalRemainingIterator.next();
            QName[] names = element.varNames;
            XdmValue[] values = element.values;
            boolean[] fallback = element.isFallback;
            replaceVariables(names, values,element.isEvaluated,fallback,element.evaluatedLen);
        } catch (XFNoSuchElementException e) {
            throw (XFValidationException) e.getCause();
        }

    }




    /**
     * The third argument receives the combination's evaluated flags and the fourth its fallback
     * flags. Each name is looked up again in the variable set resource, so every stored name needs
     * a variable use there.
     */
    private void replaceVariables(QName[] names, XdmValue[] values,boolean[] fbFlags,boolean[] fb, int[] evaluatedLen) {
        XBRLVariableResourceUse vUse;

        for (int i = 0; i < names.length; i++) {
            QName name = names[i];
            vUse = tree.getVariableSetResource().getVariableUse(name);
            vUse.replaceLastEvaluatedValue(values[i]);
            vUse.setLastEvaluatedLen(evaluatedLen[i]);
            vUse.setIsEvaluated(fbFlags[i]);
            vUse.setLastIsFallback(fb[i]);
        }

    }

    public boolean isValidInitialBinding() {
        return bIsValidInitialBinding;
    }

    /**
     * Stored combination of variable bindings
     *
     */
    private static class  ClsCombinationUsed {
        /**
         * Parallel arrays indexed by chain position: entry i of each array describes variable
         * varNames[i].
         */
        private QName[] varNames;
        private boolean isFallback[];
        private boolean isEvaluated[];
        private int evaluatedLen[];      //Number of values bound
        private XdmValue[] values;

        /**
         * Copies every array to the length of varNames, detaching the snapshot from the iterator
         * arrays that the next advance overwrites.
         */
        public ClsCombinationUsed (QName[] varNames,boolean []isFallback,boolean []isEvaluated,XdmValue[] values, int[] evaluatedLen) {
            super();
            final int size = varNames.length;
            this.varNames = Arrays.copyOf(varNames, size);
            this.isFallback = Arrays.copyOf(isFallback, size);
            this.isEvaluated = Arrays.copyOf(isEvaluated, size);
            this.values = Arrays.copyOf(values, size);
            this.evaluatedLen = Arrays.copyOf(evaluatedLen, size);
        }

    }


    /**
     * Name-to-iterator map whose clone also copies each look-forward iterator, so cursors in the
     * copy move independently of the original.
     */
    private static class InternalHtQNameIndexedClsVarIterators extends HashMap<QName, LookForwardIterator> {

        private static final long serialVersionUID = 123456543456L;

        @Override
        public InternalHtQNameIndexedClsVarIterators clone() {
            InternalHtQNameIndexedClsVarIterators out = new InternalHtQNameIndexedClsVarIterators();

            for (Map.Entry<QName, LookForwardIterator> e:entrySet())
               out.put(e.getKey(), e.getValue().clone());

            return out;

        }

    }


    /**
     * Contract of one link in the binding chain: each link binds one variable and delegates to the
     * link nested after it, so advancing the chain works like nested loops with the last link
     * innermost.
     */
    public  interface  InterfaceVariableSetIterator {

        /**
         * Estimates how many combinations this link and the links after it produce; parentDim is
         * the size handed down by the link before.
         */
        long nestedMultLoops(long parentDim);

        boolean next() throws XFValidationException;

        boolean hasNext() throws XFValidationException;

        /**
         * To recompute variable
         */
        void reset();

        /**
         * First binding of this variable and the nested ones
         */
        boolean init() throws XFValidationException;

        /**
         * True for the tail and for a link listed as a dependant of another link; a dependent
         * nested link is neither reset by its predecessor's evaluate nor restarted through its
         * predecessor's next().
         */
        boolean isDependent();

        boolean isFallback();

        /**
         * Whether fallback binding is still open for this link, judged from the fallback state of
         * the links before it.
         */
        boolean isFirstOrPrevAreFallback();

        String toString(boolean justSelf, boolean allPre, boolean withDeeper);

        QName getVariableName();
    }


    /**
     * Class used to control the loop of variables
     *
     */
    public  static class ClsVariableSetCombinationsIterator2 implements  Iterator<XdmValue[]> {

        /**
         * Head of the link chain; a tail link when the set has no variables.
         */
        private BaseVariableSetIterator nextIterator;
        private QName[] allVarNames;
        /**
         * Current value of each variable by chain position, written by the links as they bind.
         */
        private XdmValue[] lastItems;
        private boolean bHasNext = false;
        private boolean bImplicitFilterActive = false;
        private VariablesLoopController controller;
        /**
         * Only grows: next() raises it whenever the chain reports a larger product.
         */
        private long estimatedLoops = 0;   //Is update with the max width of the loop

        //Current values loops related used constants 
        private boolean[] isEvaluated;
        /**
         * isEvaluated and isFallback describe the binding the links hold right now and are
         * overwritten while the links search.
         */
        private boolean[] isFallback;

        //Constants used to export executions
        private boolean[] bKisEvaluated;
        /**
         * The bK arrays keep the binding being handed out: next() copies the current flags into
         * them before advancing, and the getters return these same array objects.
         */
        private boolean[] bKisFallback;
        private boolean[] nextIsFallback;
        private int[] evaluatedLen;
        private int[] bKevaluatedLen;

        //Constants specific to support preconditions.
        //If one precondition is false, then bPreconditionsPassed is set to false, else to true
        //The position in the array records whether the preconditions of that variable passed
        private boolean[] isPreconditionsPassed;
        private boolean[] bKisPreconditionsPassed;
        /**
         * Cleared by a link whose preconditions fail; isValidBinding rejects the binding while it
         * is false, and next() sets it back to true around each advance.
         */
        private boolean bPreconditionsPassed = true;

        private XMLFragment evalContext=null;

        /**
         * Variables bound in the current pass; a link waits until all its required variables are
         * in here, and a dependant is evaluated only while it is missing from it.
         */
        private Set<QName> varsEvaluated = new HashSet<QName>();


        public ClsVariableSetCombinationsIterator2(XMLFragment evalContext, List<XBRLVariableResourceUse> evaluatedVars, VariablesLoopController controller) throws XFValidationException {

            // Fill the array of all the variable names
            // Clone the set of variables, just used to create the hierarchical iterators
            // Manage dependencies between variables
            this.controller = controller;
            // All arrays are sized by the tree's variable count, and the loop below assumes
            // getBindableVariableNames yields exactly that many uses, putting the i-th one at
            // position i.
            final int size = this.controller.tree.getNumberOfVariables();
            this.lastItems = new XdmValue[size];
            this.isEvaluated = new boolean[size];
            this.bKisEvaluated = new boolean[size];
            this.evaluatedLen = new int[size];
            this.bKevaluatedLen = new int[size];
            this.isFallback = new boolean[size];
            this.bKisFallback = new boolean[size];
            this.nextIsFallback= new boolean[size];
            this.isPreconditionsPassed = new boolean[size];
            this.bKisPreconditionsPassed = new boolean[size];

            final XBRLVariableSetResource vAsset = this.controller.tree.getVariableSetResource();
            this.bImplicitFilterActive = vAsset.isImplicitFilter();
            this.allVarNames = new QName[size];
            // variableTypes and parameters must be set before the chain is built, because each
            // link's constructor writes its type into variableTypes at its own position.
            variableTypes = new XBRLVariableType[size];
            this.parameters = evaluatedVars;
            this.evalContext=evalContext;
            estimatedLoops =0;

            if (size > 0) {
                XBRLVariableResourceUse[] remainder;
                QName vName1 = null;

                // The first name starts the chain and the rest are handed down; e.g. uses a, b, c
                // give vName1 = a and remainder = [b, c].
                remainder = new XBRLVariableResourceUse[size - 1];
                int i =0;
                for (XBRLVariableResourceUse vUse : this.controller.tree.getBindableVariableNames())  {
                        if (i==0)
                            vName1 = vUse.getVariableName();
                        else
                            remainder[i - 1] = vUse;
                        allVarNames[i] = vUse.getVariableName();
                        i++;
               }

                // Builds the whole chain recursively: one ClsVariableSetIterator2 per variable, at
                // positions 0 to size - 1, closed by a tail link.
                nextIterator = new ClsVariableSetIterator2(this.controller.tree.getVariableSetResource(),
                        parameters, vName1, remainder, 0, this, null);

                // Dependencies are wired only after the chain exists, because they connect links
                // by name. varsEvaluated is cleared so that init starts with nothing bound.
                updateDependenciesAndPrecendants();
                varsEvaluated.clear();
                boolean bValidBind =  nextIterator.init();

                // After a successful init, the chain is advanced until the binding passes
                // isValidBinding or nothing remains, with the optimizer's filter restarted before
                // each step.
                if (bValidBind) {
                    estimatedLoops = nextIterator.nestedMultLoops(1);
                    while (!isValidBinding() && nextIterator.hasNext() ) {
                        XFIImplicitFilterOptimizer filterOptimizer = controller.tree.getVariableSetResource().getXFIImplicitFilterOptimizer();
                        if (filterOptimizer != null )
                            filterOptimizer.restartFilter();
                        nextIterator.next();
                    }
                }

                // A first combination exists only if init succeeded and the binding reached is
                // valid.
                bHasNext =  bValidBind && isValidBinding() ;


            } else {
                // With no variables, a tail link serves as the chain and no combination is
                // offered.
                nextIterator = new ClsVariableSetIteratorTail(this.controller.tree.getVariableSetResource(), parameters,null,this) ;
                bHasNext = false;
            }



        }

        /**
         * Indexes every link by variable name, walking nestedIterator until the tail. Then, for
         * each name the tree lists as a dependant of a variable, the dependant's link joins that
         * variable's dependants and is marked dependent.
         */
        private void updateDependenciesAndPrecendants() {

            Map<QName,ClsVariableSetIterator2> idx= new HashMap<QName, ClsVariableSetIterator2>();

            for (BaseVariableSetIterator itor = nextIterator; itor instanceof ClsVariableSetIterator2; itor=(BaseVariableSetIterator)((ClsVariableSetIterator2)itor).nestedIterator)
                idx.put(((ClsVariableSetIterator2)itor).thisVarName, (ClsVariableSetIterator2)itor);

            for (QName vname:this.allVarNames) {
                 Set<QName> dep = controller.tree.getDependants(vname);
                 for (QName d:dep)
                     updateVarIsDependantOn(vname,d,idx);
            }

        }


        /**
         * Names without a link in the index, that is, outside the chain, are skipped.
         */
        private void updateVarIsDependantOn(QName vname, QName d, Map<QName, ClsVariableSetIterator2> idx) {
            ClsVariableSetIterator2 vI,dI;
            vI = idx.get(vname);
            dI = idx.get(d);
            if (vI!=null && dI!=null) {
                vI.dependants.add(dI);
                dI.isDependent=true;
            }
        }


        /**
         * Each stored combination counts as one step of progress.
         */
        private long firstLoopWidth() {
            return 1;
        }

        public long size() {
            return estimatedLoops;
        }

        @Override
        public boolean hasNext() {
           return bHasNext;
        }

        @Override
        public XdmValue[] next() {
            // The returned values and the bK copies both capture the binding as it stands before
            // advancing, so the caller gets the combination just found while the links move on.
            XdmValue[] out = lastItems.clone();
            long outDim = 1;

            for (int i=0;i<isEvaluated.length;i++) {
                bKisEvaluated[i] = isEvaluated[i];
                bKevaluatedLen[i] = evaluatedLen[i];
                bKisFallback[i] =  isFallback[i] ;
                bKisPreconditionsPassed[i] = isPreconditionsPassed[i];
            }

            try {
                // An exhausted chain still hands out the current binding once and marks this
                // iterator finished.
                if (!nextIterator.hasNext()) {
                    bHasNext = false;
                    return out;
                }

                //Call next method to try continue the loop
                boolean bValidBind;
                // Repeats until a valid binding appears. A false result from the chain also ends
                // the loop, leaving bHasNext false; the non-short-circuit & evaluates both
                // operands.
                do {
                    varsEvaluated.clear();
                    bPreconditionsPassed = true;
                    bHasNext =  nextIterator.next();
                    bValidBind = !bHasNext || isValidBinding();

                    // Reset after the check, so that the links' hasNext, which reads this flag, is
                    // not held back by a failure seen during this advance.
                    bPreconditionsPassed=true;
                } while (!bValidBind & nextIterator.hasNext());
            } catch (XFValidationException e) {
                throw new XFNoSuchElementException(e);
            }

            // Re-estimates after each advance; e.g. link sizes 2, 3 and 4 give 24, and a later
            // larger product replaces it.
            if ((outDim = nextIterator.nestedMultLoops(1)) > estimatedLoops)
                estimatedLoops = outDim;


            return out;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();

        }

        public QName[] getVariableNames() {
            return allVarNames;
        }

        /**
         * Returns the live backup array, which the next call to next() overwrites; callers that
         * keep it must copy it, as ClsCombinationUsed does.
         */
        public boolean[] getVariableEvaluated() {
            return bKisEvaluated;
        }
        public int[] getEvaluatedLen() {
            return bKevaluatedLen;
        }

        public boolean[] getPreconditionsPassed() {
            return bKisPreconditionsPassed;
        }

        public boolean[] getVariableFallback() {
            return bKisFallback;
        }

        /**
         * Writes the current value of each listed variable back into its use, matching names by
         * linear search; uses whose names are not in the chain are left untouched.
         */
        public void updateVars(List<XBRLVariableResourceUse> parameters) {
            for (XBRLVariableResourceUse vUse:parameters) {
                QName vname = vUse.getVariableName();
                for (int i = 0; i < allVarNames.length; i++) {
                    if (allVarNames[i].equals(vname)) {
                        vUse.replaceLastEvaluatedValue(lastItems[i]);
                        break;
                    }
                }
            }
        }

        /**
         * Rejects the binding when the last precondition check failed, or when a fact variable is
         * neither evaluated nor a fallback and holds exactly the XdmEmptySequence instance that a
         * failed precondition stores. E.g. fact variable a in that state makes the result false,
         * however the other variables are bound.
         */
        public boolean isValidBinding() {
            //all the elements fact variables have data, this is to avoid situations when the first iterator is empty
            //or any other becomes empty after being copied to the internal list
            recheck:
            {
               if (!this.bPreconditionsPassed) return false;
                for (int i=0;i<allVarNames.length;i++) {
                    if (variableTypes[i] == XBRLVariableType.FACT && !isEvaluated[i]
                        && lastItems[i] == XdmEmptySequence.getInstance()
                        && !isFallback[i])
                          break recheck;
                }
                return true;
            }
            return false;
        }

        /**
         * Type of each variable by chain position, filled in by the link constructors.
         */
        private XBRLVariableType[] variableTypes;
        /**
         * Uses bound before this chain, given to the first link as its earlier uses.
         */
        private List<XBRLVariableResourceUse> parameters;


        //Check if all the variables have been evaluated
        public boolean allEvaluated(Collection<QName> required) {
            // An empty required collection counts as all evaluated.
            return varsEvaluated.containsAll(required);
        }

    }

    /**
     * Terminator of the chain. It never advances, leaves the estimate unchanged and succeeds on
     * init. Because it reports itself dependent, the last real link returns right after binding
     * its own value instead of recursing, and never resets it.
     */
    private static class ClsVariableSetIteratorTail extends BaseVariableSetIterator {

        public  ClsVariableSetIteratorTail (XBRLVariableSetResource vsr,List<XBRLVariableResourceUse> evaluatedVars,
                                            BaseVariableSetIterator previousRefr, ClsVariableSetCombinationsIterator2 controller) {
            super();
            super.controller = controller;
            super.previousIterator = previousRefr;
        }


        @Override
        public long nestedMultLoops(long parentDim) {
            return parentDim;
        }

        @Override
        public boolean next() throws XFValidationException {
            return false;
        }

        @Override
        public boolean hasNext() {
            return false;
        }


        @Override
        public void reset() {
        }

        @Override
        public boolean init() throws XFValidationException {
            return true;
        }

        @Override
        public boolean isDependent() {
            // This also makes isFirstOrPrevAreFallback false for the only link of a one-variable
            // chain, since a first link checks whether its nested link is dependent.
            return true;
        }

        @Override
        public String toString(boolean justSelf, boolean allPre, boolean withDeeper) {
            return "";
        }

        @Override
        public boolean isFallback() {
            return false;
        }

        @Override
        public boolean isFirstOrPrevAreFallback() {
            return false;
        }

        @Override
        public QName getVariableName() {
            return null;
        }

    }

    /**
     * Orders links by chain position, so each dependants set is walked in binding order; positions
     * are unique within a chain, so no link collapses into another.
     */
    private static  class ClsVariableSetIterator2Comparator implements Comparator<ClsVariableSetIterator2> {

        @Override
        public int compare(ClsVariableSetIterator2 o1, ClsVariableSetIterator2 o2) {
            return Integer.compare( o1.positionInController, o2.positionInController);
        }

    }

    /**
     * One link of the binding chain, owning one variable. It evaluates that variable's use one
     * value at a time, applies implicit-filter bans and preconditions, records the result in the
     * controller arrays at its position, and drives its nested link and its dependants.
     */
    private  static class ClsVariableSetIterator2 extends BaseVariableSetIterator {

        private QName thisVarName;
        private InterfaceVariableSetIterator nestedIterator;
        private List<XBRLVariableResourceUse> evaluatedVars;
        /**
         * True until the first evaluate and again after reset(); the next evaluate then restarts
         * the variable use from its first value.
         */
        private boolean bRestart = true;
        private boolean bRecycle = false;
        /**
         * Largest size the variable use has reported, fed into the estimate.
         */
        private long maxSize = 0;
        private boolean isDependent = false;
        /**
         * Whether hasNext may count fallback values; recomputed whenever a value passes the
         * preconditions.
         */
        private boolean bCanBindToFallback = true;
        private boolean bIsFallback = false;
        /**
         * Links evaluated right after this one binds, kept in chain order by the comparator.
         */
        private Set<ClsVariableSetIterator2> dependants = new TreeSet<ClsVariableSetIterator2>(new ClsVariableSetIterator2Comparator());
        private XFIImplicitFilterOptimizer  optimizer;
        private boolean isFactVariable;

        private ClsVariableSetIterator2(XBRLVariableSetResource vsr,List<XBRLVariableResourceUse> evaluatedVars,QName variableName, XBRLVariableResourceUse[] others,
                                            int positionInController,ClsVariableSetCombinationsIterator2 controller,ClsVariableSetIterator2 previousRefr) throws XFValidationException {
            super();
            super.controller = controller;
            super.previousIterator = previousRefr;
            super.positionInController = positionInController;
            this.thisVarName = variableName;
            super.vUse = vsr.getVariableUse(thisVarName);
            this.evaluatedVars=evaluatedVars;
            super.preconditions=null;
            // The preconditions kept for this link are chosen by the variable set resource from
            // the names bound before it, the names the processor's collectVariables adds, and this
            // variable itself.
            Set<QName> evaluatedVarSet = collectPreviousVariableSet(evaluatedVars);
            vsr.getProcessor().collectVariables(evaluatedVarSet);
            evaluatedVarSet.add(this.thisVarName);
            super.preconditions = vsr.getPreconditions(evaluatedVarSet, this.thisVarName);
            this.isFactVariable = vsr.getVariableResource(this.thisVarName).getVariableType() == XBRLVariableType.FACT;
            this.optimizer = vsr.getXFIImplicitFilterOptimizer();

            // This variable's type is recorded before deeper links are built; toPass extends the
            // earlier uses with this one, so each deeper link sees every use before it.
            controller.variableTypes[positionInController] = super.vUse.getVariableResource().getVariableType();
            List<XBRLVariableResourceUse> toPass = new LinkedList<XBRLVariableResourceUse>(evaluatedVars);
            toPass.add(super.vUse);

            // Each level drops the first of others; the last link gets a tail as its nested link.
            if (others.length> 0) {
                XBRLVariableResourceUse[] remainder = new XBRLVariableResourceUse[others.length - 1];
                System.arraycopy(others, 1, remainder, 0, others.length - 1);

                nestedIterator = new ClsVariableSetIterator2(vsr,
                        toPass, others[0].getVariableName(), remainder, positionInController + 1, controller, this);
            }
            else
                nestedIterator = new ClsVariableSetIteratorTail(vsr, toPass, this , controller);

        }

        /**
         * Multiplies parentDim by the estimate of deeper links and passes this link's largest size
         * down as their parentDim. E.g. sizes 2, 3, 4: the third link gives 3 * 4 = 12 (the tail
         * returns its parentDim 4), the second 2 * 12 = 24, and the first 1 * 24 = 24.
         */
        @Override
        public long nestedMultLoops(long parentDim) {

            long mySize = size(),dim;
            if (mySize > maxSize)
                maxSize = mySize;

            dim = parentDim*(nestedIterator == null ? 1 : nestedIterator.nestedMultLoops(maxSize));

            return dim;
        }


        /**
         * Works like a digit of an odometer: deeper links advance first, and only when they have
         * nothing left, or a restart is pending, does this link take its next value. After a new
         * value, evaluate has reset a non-dependent nested link, so the recursive call starts it
         * again from its first value.
         */
        @Override
        public boolean next() throws XFValidationException {
            if (this.nestedIterator.hasNext()) {
                // The variable stays marked bound while deeper links advance, so their
                // required-variable checks see it.
                controller.varsEvaluated.add(this.thisVarName);
                if (!this.bRestart && this.nestedIterator.next())
                    return true;
            }
            // Unmarked before re-evaluation, so the old value is not treated as bound while the
            // next one is chosen.
            controller.varsEvaluated.remove(this.thisVarName);
            if ((this.evaluate())) {
                if (this.nestedIterator.isDependent())
                 return true; //The next is the responsible
                return  next();
            }
            return false;
        }

        /**
         * Size reported by the variable use, or 1 without one.
         */
        public long size() {
             if (super.vUse != null) {
                 return super.vUse.size();
             }
             else
                 return 1;
        }

        private boolean evaluate() throws XFValidationException {
            
        	// While any variable this one requires is not yet bound in this pass, report success
        	// without binding; the value is then left to a later evaluation, for instance from
        	// another link's dependants loop.
        	if (!this.controller.allEvaluated(this.controller.controller.tree.getRequired(this.thisVarName)))
        		return true;
               
            XdmValue varValue;
            boolean found = false;
            boolean bSearching = true; //More values remain to be tried
            boolean bAphliedReset = false;

            // Nothing is tried unless a restart or recycle is pending or the use has more values;
            // otherwise found stays false.
            if (this.bRestart || this.bRecycle || this.vUse.hasNext()) {
                if (this.bRestart) {
                    this.vUse.reset();
                    this.bRestart = false;
                    bAphliedReset = true;
                    this.bRecycle=false;
                }
                if (this.bRecycle) {
                    this.vUse.recycle();
                    this.bRecycle = false;
                    bAphliedReset = true;
                }

                // After the use restarts, the earlier uses are refreshed with the values currently
                // held in lastItems.
                if (bAphliedReset)
                    this.controller.updateVars(this.evaluatedVars);


                //Now find a value that satisfy, in first phase all fact vars are true
                while (bSearching) {
                    // Each pass tries the use's next value; a rejected value continues the search
                    // only while the use has more, so rejecting the last one ends with found
                    // false.
                    varValue =  this.vUse.evaluateValue(this.controller.evalContext,evaluatedVars,true,this.nestedIterator);
                    this.bIsFallback = this.vUse.isFallBackEvaluation();

                    // Non-fallback fact values must be allowed by the implicit filter optimizer,
                    // and an allowed value is committed to it; fallback values skip this check.
                    if (this.isFactVariable && !this.bIsFallback) {
                        if (!this.optimizer.isVarAllowedBindToValue(this.thisVarName, varValue)) {
                            bSearching = this.vUse.hasNext();
                            continue;
                        } else
                            this.optimizer.commitVarBanBindToValue(this.thisVarName, varValue);
                    }

                    this.controller.lastItems[this.positionInController] = varValue;
                    // A failing precondition replaces the stored value with the shared empty
                    // sequence that isValidBinding tests for, and clears both precondition flags.
                    if (!this.checkPreConditions()) {
                        this.controller.bPreconditionsPassed = false;
                        this.controller.isPreconditionsPassed[this.positionInController] = false;
                        this.controller.lastItems[this.positionInController] = XdmEmptySequence.getInstance();
                        bSearching = this.vUse.hasNext();
                        continue;
                    }

                    //Mark precondition evaluated
                    bSearching = false;
                    this.controller.bPreconditionsPassed = true;
                    this.controller.isPreconditionsPassed[this.positionInController] = true;

                    //It is updated after the precondion pass
                    this.controller.isEvaluated[this.positionInController] = this.vUse.isEvaluated();
                    this.controller.isFallback[this.positionInController] = this.bIsFallback;
                    this.controller.evaluatedLen[this.positionInController] = this.vUse.evaluatedValueSize();

                     this.controller.nextIsFallback[this.positionInController] = this.vUse.isNextFallback();
                     this.bCanBindToFallback = !this.bIsFallback && this.vUse.isFallbackDefined() && isFirstOrPrevAreFallback();

                    if (this.controller.evalContext != null) {
                        DTSContainer c =this.controller.evalContext.getContainer();
                        if (c!=null)
                            c.shouldStop();
                    }

                    //Bound when it has been evaluated, is the fallback, or is a general variable
                    found =  this.vUse.isEvaluated() || this.vUse.isFallBackEvaluation()
                            || XBRLVariableType.GENERAL.equals(this.vUse.getVariableResource().getVariableType());

                    // Once bound, the nested link is reset unless dependent, and every dependant
                    // not yet bound is reset and evaluated in chain order. If one fails, this
                    // variable and all its dependants are unmarked, and the search moves on to
                    // this variable's next value, if any.
                    if (found) {

                         //Mark this variable as already evaluated
                        this.controller.varsEvaluated.add(this.thisVarName);

                        //Reset this is required cycle, to start from the beginning
                        if (this.nestedIterator != null && !this.nestedIterator.isDependent())
                            this.nestedIterator.reset();

                        //Now iterate on all dependents
                        //If a dependent fails to evaluate, then remove from evaluated the current and dependents
                        if (this.dependants != null && !this.dependants.isEmpty() ) {
                            for (ClsVariableSetIterator2 d:this.dependants) {

                                //Is valid because previous precondition; but need to be evaluated and all his depedents
                                if (!this.controller.varsEvaluated.contains(d.thisVarName)) {
                                    d.reset();
                                    if (!d.evaluate()) {
                                        this.controller.varsEvaluated.remove(this.thisVarName);
                                        for (ClsVariableSetIterator2 z:this.dependants)
                                            this.controller.varsEvaluated.remove(z.thisVarName);
                                        //Set the loop to do again if there are more values
                                        bSearching = this.vUse.hasNext();
                                        found = false;
                                        break;
                                    }

                                }

                            }
                        }
                    }

                }
            }
            return found;
        }


        @Override
        public boolean isFirstOrPrevAreFallback() {
           // The first link answers true only when its nested link is not dependent; a later link
           // needs its previous link bound to a fallback and that link's own answer true. E.g. the
           // third link needs both earlier links to be fallbacks and the second link not
           // dependent.
           if (this.previousIterator == null) return !this.nestedIterator.isDependent(); //If direct dependecies we can avoid fall back
           else
               return this.previousIterator.isFallback() && this.previousIterator.isFirstOrPrevAreFallback();
        }

        @Override
        public boolean hasNext() throws XFValidationException {
           // A pending restart means the first value is still untried. Otherwise this link has
           // more when the last precondition check passed and either fallback is allowed and any
           // value remains, or a non-fallback value remains; failing that, the nested links
           // decide.
           if (bRestart)
               return true;
           if (controller.bPreconditionsPassed && (bCanBindToFallback && this.vUse.hasNext() || this.vUse.hasNextExcludingFallback()))
               return true;
           else
              return this.nestedIterator.hasNext();
        }


        /**
         * The first iteration to avoid fallback
         * values and return a simple filtered before going to next variable
         *
         */
        @Override
        public boolean init() throws XFValidationException {
            //Proceed to the first valid loop
            if (controller.varsEvaluated.contains(this.thisVarName))
                return true;
            else if (this.evaluate()) {
                // The nested links found no first binding, so this link steps through its own
                // values with next() until one yields a complete binding or none remain.
                if (!this.nestedIterator.init()) {
                    boolean hasNext = this.hasNext();
                    while (hasNext && !this.next()) {
                        hasNext = this.hasNext();
                    }
                    return hasNext;
                }
                return true;
            }

            return  false;
        }

        /**
         * Only flags the restart; the variable use itself is reset lazily by the next evaluate.
         */
        @Override
        public void reset() {
            //  Restart the loop
            this.bRestart = true;
        }

        @Override
        public boolean isDependent() {
            return  isDependent;
        }

        @Override
        public String toString() {
            return toString(true,true,true);
        }

        @Override
        public String toString(boolean justSelf, boolean allPre, boolean withDeeper) {
            // Lists the earlier links, then this one, then the later non-dependent links, with
            // justSelf wrapping this name in angle brackets. E.g. the middle link of a, b, c with
            // no dependent link gives [a] < [b] > [c], each bracket being the name as
            // XMLTools.qnameToString3 formats it.
            StringBuilder out = new StringBuilder();
            if (this.previousIterator != null && allPre)
                out.append(this.previousIterator.toString(false, true, false));
            if (justSelf)
                out.append(" < ");
            else if (allPre && this.previousIterator!=null)
                out.append(" | ");
            out.append(XMLTools.qnameToString3(this.thisVarName));
            if (justSelf)
                out.append(" > ");
            else if (withDeeper && !this.nestedIterator.isDependent())
                out.append(" | ");
            if (!this.nestedIterator.isDependent() && withDeeper)
                out.append(this.nestedIterator.toString(false, false, true));
            return out.toString();
        }

        @Override
        public boolean isFallback() {
            return this.bIsFallback;
        }

        @Override
        public QName getVariableName() {
            return this.thisVarName;
        }
    }

    /**
     * State shared by every link: the owning combinations iterator, the variable use, the previous
     * link, this link's preconditions and its position in the controller arrays.
     */
    private static abstract class  BaseVariableSetIterator implements InterfaceVariableSetIterator {
        protected ClsVariableSetCombinationsIterator2 controller;
        protected XBRLVariableResourceUse vUse;
        protected  BaseVariableSetIterator previousIterator;
        protected List<XBRLVariableSetResource.PreconditionAndSelector> preconditions = null;
        protected int positionInController;


        /**
         * Duplicate names collapse into one entry.
         */
        protected Set<QName> collectPreviousVariableSet(List<XBRLVariableResourceUse> evaluatedVars) {
            HashSet<QName> out = new HashSet<QName>();
            for (XBRLVariableResourceUse vUse:evaluatedVars)
                out.add(vUse.getVariableName());
            
            return out;
        }


        /**
         * A null list means no preconditions; otherwise they run in order, the first failure
         * returns false, and an empty list passes.
         */
        protected boolean checkPreConditions() throws XFValidationException {
            if (preconditions == null)
                return true;
            final XBRLVariableSetResource vAsset = this.controller.controller.tree.getVariableSetResource();
            boolean out;
            for (XBRLVariableSetResource.PreconditionAndSelector p:preconditions) {

                out = vAsset.evaluatePrecondition(p);
                if (!out) {
                  if (log.isTraceEnabled()) {
                          log.trace("Precondition '" + XBRLResource.getResourceIdentifier(p.pre) +"' evaluated as NOT passed");
                  }
                  return false;
                }
                else
                    if (log.isTraceEnabled()) {
                        log.trace("Precondition '" + XBRLResource.getResourceIdentifier(p.pre) +"' evaluated as passed");
                    }
            }

            return true;
        }

    }


    /**
     * Cross product over the items of selected fact variable values, used for sub-partitioning. A
     * chain of ClsVariableSetIterator nodes writes into lastItems, and next() returns a copy of
     * the current combination before advancing the chain, in which the first variable varies
     * fastest.
     */
    public static class ClsVariableSetCombinationsIterator implements Cloneable, Iterator<XdmValue[]> {

        private QName[] allVarNames;
        private XdmValue[] lastItems;
        private boolean bHasNext;
        private ClsVariableSetIterator nextItertator;

        public ClsVariableSetCombinationsIterator(XBRLVariableSetResource vAsset) {

            // Arrays are sized by getNumberOfVariables, and the loop assumes
            // getBindableVariableNames yields exactly that many names, converting each Saxon name
            // to a javax QName.
            final int size = vAsset.getNumberOfVariables();
            allVarNames = new QName[size];
            lastItems = new XdmValue[size];

            if (size == 0)
                bHasNext = false;
            else {
                QName vName1;
                int i;
                QName[] remainder;

                vName1 = null;
                remainder = new QName[size - 1];
                i =0;
                for (net.sf.saxon.s9api.QName q : vAsset.getBindableVariableNames()) {
                    QName vName = XMLTools.javaxQName(q);
                    if (i==0)
                      vName1 = vName;
                    else
                      remainder[i - 1] = vName;
                    allVarNames[i] = vName;
                    i++;
                }

                nextItertator = new ClsVariableSetIterator(vAsset, vName1, remainder, 0, this);
                // init writes the first combination into lastItems and reports false when any
                // iterated variable has no items.
                bHasNext = nextItertator.init();

            }
        }

        private ClsVariableSetCombinationsIterator() {
            super();
        }

        /**
         * The copy gets its own node chain with fresh item cursors. Cloned nodes still point at
         * this iterator as parent, so the loop repoints them before init primes the copy's
         * lastItems with each variable's first item; bHasNext is copied from this iterator, not
         * recomputed.
         */
        @Override
        public ClsVariableSetCombinationsIterator clone() {
            ClsVariableSetCombinationsIterator out = new ClsVariableSetCombinationsIterator();

            out.allVarNames = allVarNames == null ? null : allVarNames.clone();
            out.bHasNext = this.bHasNext;
            out.lastItems = this.lastItems == null ? null : this.lastItems.clone();
            out.nextItertator = nextItertator == null ? null : nextItertator.clone();
            for (ClsVariableSetIterator c = out.nextItertator; c != null; c = c.nextIterator)
                c.parent = out;

            if (out.nextItertator != null)
                out.nextItertator.init();

            return out;
        }

        private boolean advance() {
            return nextItertator.advance();
        }

        @Override
        public boolean hasNext() {
           return bHasNext;
        }

        @Override
        public XdmValue[] next() {
            // Returns the combination as it was before advancing; bHasNext turns false once the
            // chain cannot produce another.
            XdmValue[] out = lastItems.clone();
            bHasNext = advance();
            return out;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public QName[] getVariableNames() {
            return allVarNames;
        }

    }

    /**
     * One node of the cross product: it holds one variable's whole value and, when the variable
     * qualifies, an iterator over that value's items.
     */
    private static class  ClsVariableSetIterator implements Cloneable {

        private ClsVariableSetCombinationsIterator parent;
        private int positionInParentArray;
        private QName thisVarName;
        private ClsVariableSetIterator nextIterator;
        private XdmSequenceIterator iter;
        private XdmValue varBackupValue;

        private ClsVariableSetIterator(XBRLVariableSetResource vAsset, QName variableName, QName[] others,
                                            int positionInParentArray, ClsVariableSetCombinationsIterator parent) {
            super();
            this.parent = parent;
            this.positionInParentArray = positionInParentArray;
            this.thisVarName = variableName;
            QName[] preceding;

            try {
                // A validation failure leaves varBackupValue null, so the node writes null into
                // its slot.
                varBackupValue = vAsset.getVariableValue(thisVarName);
            } catch (XFValidationException e) {
            }

            if (others.length> 0) {
                preceding = new QName[others.length - 1];
                System.arraycopy(others, 1, preceding, 0, others.length - 1);
                nextIterator = new ClsVariableSetIterator(vAsset, others[0], preceding, positionInParentArray + 1, parent);
            }
            else
                nextIterator = null;



            XBRLVariableFormulaEvaluable vRes;

            this.iter = null;
            // Items are iterated only for a fact variable that is not marked matches, not bound as
            // a sequence, and matcheable against the aspect model. In every other case, or when
            // these checks throw, iter stays null and the whole value is used in every
            // combination.
            try {
                vRes = vAsset.getVariableResource(variableName);
                if (vRes instanceof XBRLVariableFact && !((XBRLVariableFact) vRes).isMatches()
                        && !((XBRLVariableFact) vRes).isBindAsSequence() && ((XBRLVariableFact) vRes).matcheable(varBackupValue,vAsset.getAspectModel())) {
                    this.iter = varBackupValue.iterator();
                }
            } catch (XFValidationException e) {
            } catch (SaxonApiUncheckedException e1) {
            }

        }

        private ClsVariableSetIterator() {
            super();
        }

        @Override
        public ClsVariableSetIterator clone() {
            ClsVariableSetIterator out = new ClsVariableSetIterator();

            out.parent = this.parent;
            out.positionInParentArray = this.positionInParentArray;
            out.thisVarName = this.thisVarName;
            out.varBackupValue = this.varBackupValue;
            // The copy's cursor is a fresh iterator over the whole value, so it starts at the
            // first item whatever this node's position.
            out.iter = (this.iter == null) ? null : this.varBackupValue.iterator();
            out.nextIterator = (nextIterator == null) ? null : nextIterator.clone();

            return out;
        }


        /**
         * Steps this node and, once it is exhausted, carries into the next node and restarts this
         * one's items. E.g. a over [x1, x2] and b over [y1, y2] yield (x1, y1), (x2, y1), (x1,
         * y2), (x2, y2), then false. A node without an iterator rewrites its value and returns
         * false without consulting later nodes.
         */
        public boolean advance() {
            if (iter == null) {
                parent.lastItems[positionInParentArray] = varBackupValue; //Position of simple variable, no iterator
                return false;
            }


            if (iter.hasNext()) {
                parent.lastItems[positionInParentArray] = iter.next();
                return true;
            }
            else if (nextIterator != null && nextIterator.advance()) {
                iter = varBackupValue.iterator();
                // An empty value after the restart ends the walk.
                if (!iter.hasNext())
                    return false;
                parent.lastItems[positionInParentArray] = iter.next();
                return true;
            }
            else
                return false;

        }


        /**
         *  First iteration to intialize the arrays
         * @return weather it is a complete matching case
         */
        public boolean init() {
            // In the final expression the nested init runs before this node's result is used, so
            // every slot of lastItems is filled even when an earlier node has no items.
            boolean out;

            if (iter == null) {
                parent.lastItems[positionInParentArray] = varBackupValue; //Position of simple variable, no iterator
                out =  true;
            }
            else {
                out = iter.hasNext();
                if (out)
                   parent.lastItems[positionInParentArray] = iter.next();
            }

            // For a non-last level the nested result is combined with this level's, so every
            // level must have a first value for a first combination to exist.
            return nextIterator != null ? nextIterator.init() && out : out;
        }
    }

}
