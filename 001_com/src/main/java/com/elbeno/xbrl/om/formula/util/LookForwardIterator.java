/*
 * Wraps a ClsVarIterator and keeps one value fetched ahead, so the fallback status of the value
 * just returned and of the value next() will return are both known. The constructor fetches the
 * first value; each next() hands back the held value and fetches another. This shifts the fallback
 * flags one step. Errors met while fetching are stored and rethrown by hasNext. clone builds a
 * fresh iterator from the saved constructor arguments, and restart rewinds the wrapped iterator.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.XBRLVariablesHolder;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;

import net.sf.saxon.s9api.XdmValue;

public class LookForwardIterator {
    /**
     * Trace: after construction bThis holds the first value's status and bNext the second's. After
     * the first next(), bLast holds the first value's, bThis the second's and bNext the third's.
     */
    private boolean bHasNext = true;
    private boolean bNextIsFallbackValue = false;
    private boolean bThisIsFallbackValue = false;
    private boolean bLastWasFallbackValue = false;
    private net.sf.saxon.s9api.XdmValue next = null;
    /**
     * Set by a failed fetch or clone; hasNext throws it on every later call.
     */
    private XFValidationException exception = null;
    private XdmValue copyOfConstructorValue = null;
    private XBRLVariableResourceUse copyOfXBRLVariableResourceUse = null;
    private XBRLVariablesHolder copyOfXBRLVariablesHolder = null;
    private Collection<net.sf.saxon.s9api.XdmValue> copyOfCollection = null;
    private ClsVarIterator surroundingIterator;
    private VariablesLoopController.InterfaceVariableSetIterator nestedIterator;

    public LookForwardIterator(XdmValue value, XBRLVariableResourceUse item, XBRLVariablesHolder variablesHolder, VariablesLoopController.InterfaceVariableSetIterator nestedIterator ) throws XFValidationException {
        surroundingIterator = new ClsVarIterator(value, item, variablesHolder);
        copyOfConstructorValue = value;
        this.copyOfXBRLVariableResourceUse = item;
        this.copyOfXBRLVariablesHolder = variablesHolder;
        this.nestedIterator = nestedIterator;
        this.bNextIsFallbackValue = this.surroundingIterator.isNextFallBackValue();
        lookForward();
    }

    public LookForwardIterator(Collection<XdmValue> aCollection, XBRLVariableResourceUse item, XBRLVariablesHolder variablesHolder, VariablesLoopController.InterfaceVariableSetIterator nestedIterator ) throws XFValidationException{
        surroundingIterator = new ClsVarIterator(aCollection, item, variablesHolder);
        copyOfCollection = aCollection;
        this.copyOfXBRLVariableResourceUse = item;
        this.copyOfXBRLVariablesHolder = variablesHolder;
        this.nestedIterator = nestedIterator;
        this.bNextIsFallbackValue = this.surroundingIterator.isNextFallBackValue();
        lookForward();
    }

    /**
     * The copy shares nestedIterator with this one; if building it fails, the error is recorded
     * here and null is returned.
     */
    protected LookForwardIterator clone(){
        try{
            if( copyOfCollection == null ){
                return new LookForwardIterator(copyOfConstructorValue, copyOfXBRLVariableResourceUse, copyOfXBRLVariablesHolder, nestedIterator);
            }else{
                return new LookForwardIterator(copyOfCollection, copyOfXBRLVariableResourceUse, copyOfXBRLVariablesHolder, nestedIterator);
            }
        }catch( XFValidationException xfvx ){
            exception = xfvx;
            return null;
        }
    }

    /**
     * Fetches the next value and shifts the status flags so that bLast describes the value next()
     * has just returned.
     */
    private void lookForward(){
        try{
            bHasNext = surroundingIterator.hasNext();
            if( bHasNext ){
                next = surroundingIterator.next();
                bLastWasFallbackValue = bThisIsFallbackValue;
                bThisIsFallbackValue = bNextIsFallbackValue;
                // advance so the fallback state of the following value is known
                surroundingIterator.hasNext();
                bNextIsFallbackValue = surroundingIterator.isNextFallBackValue();
            }else{
                // At the end, the last real value's status still moves into bLast so
                // isFallbackValue stays right after the final next().
                bLastWasFallbackValue = bThisIsFallbackValue;
                bThisIsFallbackValue = false;
            }
        }catch( XFValidationException xfvx ){
            exception = xfvx;
        }
    }

    /**
     * Returns the value fetched earlier and then fetches its successor, so hasNext reflects the
     * state after this value.
     */
    public XdmValue next(){
        XdmValue result = next;
        lookForward();
        return result;
    }

    public boolean hasNext() throws XFValidationException{
        if( exception != null ){
            throw exception;
        }
        return bHasNext;
    }

    public void restart() throws XFValidationException{
        // All flags are cleared and then set again as the constructor sets them, so a rewound
        // iterator starts from the first value's status.
        bLastWasFallbackValue = bThisIsFallbackValue = bNextIsFallbackValue = false;
        bHasNext = true;
        surroundingIterator.restart();
        bNextIsFallbackValue = surroundingIterator.isNextFallBackValue();
        lookForward();
    }

    /**
     * Reports the status of the value most recently returned by next().
     */
    public boolean isFallbackValue()throws XFValidationException{
        return bLastWasFallbackValue;
    }

    public long size(){
        return surroundingIterator.size();
    }

    /**
     * Reports the status of the value the next call to next() will return.
     */
    public boolean isNextFallbackValue() {
        return bThisIsFallbackValue;
    }
}
