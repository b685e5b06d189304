/*
 * Walks the values bound to a variable, taken from either an XDM sequence or a collection of
 * values. When the variable defines a fallback that evaluates to non-null, it yields that fallback
 * once after the values run out. hasNext pre-reads whether the source is exhausted and evaluates
 * the fallback lazily, once; next returns the fallback when flagged and then turns fallback off.
 * Every returned value passes through simplify, and the constructors and clone call restart to
 * rewind the source.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.formula.XBRLVariableFact;
import com.elbeno.xbrl.om.formula.XBRLVariableFormulaEvaluable;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.XBRLVariablesHolder;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

class ClsVarIterator {


    /**
     * Iterator for the nodes
     */
    private XdmValue valForIter;

    /**
     * Each constructor sets one source and leaves the other null: either valForIter with this
     * iterator, or hsOutSeq with varIter2. Which one is non-null decides the iterator that next
     * and hasNext read.
     */
    private XdmSequenceIterator varIter1;

    private Collection<XdmValue> hsOutSeq;
    private Iterator<XdmValue> varIter2;

    private XBRLVariableResourceUse var;

    // Used to evaluate the fallback value
    private XBRLVariablesHolder set;

    /**
     * Compared by identity with fallbackValue to tell whether the fallback was the last value
     * handed out.
     */
    private XdmValue lastReturned = null;

    /**
     * Starts from the variable's fallback definition; next clears it once the fallback has been
     * returned, after which hasNext only asks the source.
     */
    private boolean bUseFallback=true;
    private boolean bNextIsFallback;
    private boolean bFallbackCalculated = false;

    private XdmValue fallbackValue=null;

    public ClsVarIterator(XdmValue valForIter, XBRLVariableResourceUse var, XBRLVariablesHolder set) throws XFValidationException {
        this.valForIter = valForIter;

        varIter2 = null;
        hsOutSeq = null;

        this.var = var;
        this.set = set;
        this.bUseFallback = var.isFallbackDefined();

        // Initialize
        restart();
    }

    protected ClsVarIterator(Collection<XdmValue> hsOutSeq, XBRLVariableResourceUse var, XBRLVariablesHolder set) throws XFValidationException {
        this.hsOutSeq = hsOutSeq;
        valForIter = null;
        varIter1 = null;
        this.var = var;
        this.set = set;
        this.bUseFallback = var.isFallbackDefined();

        // Initialize
        restart();
    }

    /**
     * Rebuilds from the same source, variable and holder, so the copy starts at the first value.
     * Its fallback state is taken afresh from the variable, not from this iterator.
     */
    protected ClsVarIterator clone() {
        ClsVarIterator ret = null;
        try {
            if (valForIter == null) {
                ret = new ClsVarIterator(hsOutSeq, var, set);
            } else {
                ret = new ClsVarIterator(valForIter, var, set);
            }
            ret.restart();
        } catch (XFValidationException e) {
            throw new XFRuntimeException(e);
        }
        return ret;
    }


    /**
     * As the contract, using with hasNext
     * @return The next value of the iteration, or the fallback value once the values are exhausted
     */
    public XdmValue next() {
        XdmValue nv=null;

        // Relies on an earlier hasNext having set bNextIsFallback; returning the fallback clears
        // both flags, so it is produced once.
        if (bUseFallback && bNextIsFallback) {
            nv = fallbackValue;
            bUseFallback = false;
            bNextIsFallback = false;
        } else {
            if (varIter1 != null) {
                nv =varIter1.next();
            } else {
                nv =varIter2.next();
            }
        }
        nv = simplify(nv);
        lastReturned = nv;
        return nv;
    }

    /**
     * Adjusts single items to the variable type, and unwraps a sequence holding a single node into that node.
     *
     * @param xdmv
     * @return
     */
    private XdmValue simplify(XdmValue xdmv) {
        // A single item is converted to the variable's declared type, with validation errors
        // rethrown as runtime exceptions. A one-node sequence is unwrapped to that node; anything
        // else, null included, is returned unchanged.
        if (xdmv instanceof XdmItem) { //simplifies to this.
            try {
                return var.getVariableResource().adjustValueAccordingToType(xdmv, (XdmItem)xdmv);
            } catch (XFValidationException e) {
                throw new XFRuntimeException(e);
            }
        } else {
            if (xdmv instanceof XdmValue) {
                if (xdmv.size()==1) {
                    XdmItem xi = xdmv.itemAt(0);
                    if (xi instanceof XdmNode) {
                        return (XdmNode) xi;
                    }
                }
            }
        }
        return xdmv;
    }

    public XdmValue getLastReturned() {
        return lastReturned;
    }

    /**
     * Calculates if exist another
     * @return
     */
    public boolean hasNext() throws XFValidationException {
        if (bUseFallback) {
            if (bNextIsFallback && lastReturned == fallbackValue) {
                // Next to fallback, and returned, mean finish
                return false;
            }

            // Pre-reads exhaustion so that next knows whether to return the fallback.
            if (varIter1 != null) {
                // pre-read next, and be ready
                bNextIsFallback = ! varIter1.hasNext();
            } else {
                bNextIsFallback = ! varIter2.hasNext();
            }

            // Source exhausted: the fallback counts as a next value only if it evaluates to
            // non-null, so a fallback that yields null ends the iteration here.
            if (bNextIsFallback) {
                // get it
                readFallbackValue();
                bNextIsFallback = fallbackValue != null;
                return bNextIsFallback;
            } else {
                return true;
            }
        } else {
            if (varIter1 != null) {
                return varIter1.hasNext();
            }

            return varIter2.hasNext();
        }
    }

    public long size() {
        long ns = netSize();
        // Example: an empty source with fallback enabled reports 1, while three values report 3,
        // since the fallback is not counted when values exist.
        if (ns == 0l && bUseFallback) {
            return ns + 1;
        }
        return ns;
    }

    public long netSize() {
        long ret=0l;
        if (valForIter != null) {
            ret+=valForIter.size();
        }
        if (hsOutSeq != null) {
            ret+= hsOutSeq.size();
        }
        return ret;
    }

    private void readFallbackValue() throws XFValidationException {
        // Evaluated only once, and only fact variables get a fallback here. The flag is set before
        // evaluation, so if evaluation throws, later calls do not retry and the fallback stays
        // null.
        if (!bFallbackCalculated) {
            bFallbackCalculated = true;
            XBRLVariableFormulaEvaluable variableResource = var.getVariableResource();
            if (variableResource instanceof XBRLVariableFact) {
                fallbackValue = simplify(((XBRLVariableFact)variableResource).fallbackValue(set));
            }
        }
    }

    public QName getVarName() {
        return var.getVariableName();
    }

    public XBRLVariableResourceUse getVariable() {
        return var;
    }

    public void restart() throws XFValidationException {
        if (valForIter != null) {
            varIter1 = valForIter.iterator();
        } else {
            varIter2 = hsOutSeq.iterator();
        }
        if (bUseFallback) {
            // Pre-reads so bNextIsFallback is ready before the first next; the fallback flags
            // themselves are not reset here.
            hasNext(); // To prepare the next time
        }
    }

    /**
     * True if it is the last provided, and is the calculated fallback value
     * @return
     */
    public boolean isFallbackValue()throws XFValidationException {
        // Computes the fallback first so the identity check against lastReturned is meaningful;
        // with fallback off the answer is false.
        if (bUseFallback) {
            readFallbackValue();
            return lastReturned == fallbackValue && fallbackValue != null;
        }
        return false;
    }

    /**
     * @param bUseFallback the bUseFallback to set
     */
    public void setUseFallback(boolean bUseFallback) {
        this.bUseFallback = bUseFallback;
    }

    /**
     * @return the bUseFallback
     */
    public boolean isUseFallback() {
        return bUseFallback;
    }

    /**
     * @return the fallbackValue
     */
    public XdmValue getFallbackValue() throws XFValidationException {
        readFallbackValue();
        return fallbackValue;
    }

    
    public boolean isNextFallBackValue() {

        // True when the pre-read marked the fallback as next and it is not the value just
        // returned.
        return bNextIsFallback && lastReturned != fallbackValue;
    }
}
