/*
 * Looks up the 2008 DEI TradingSymbol concept in the instance's DTS and returns the string value
 * of its first fact. canDoTheWork and doTheWork repeat the same lookup, and doTheWork never calls
 * hasNext itself, so callers must get true from canDoTheWork before calling it.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.resolvers.Worker;

import javax.xml.namespace.QName;

/**
 * Obtains the value of the 2008 DEI TradingSymbol fact from an instance. Priority 99 runs it after
 * the registrant name worker at 100, so the symbol serves as the company name only when no
 * registrant name is found or accepted.
 */
public class USGaapDEI2008TradingSymbol implements Worker {

    public boolean canDoTheWork(Object regularObject)
    {
        // Any object that is not an XBRLInstance is refused, and doTheWork then returns null for
        // it.
        if(!(regularObject instanceof XBRLInstance)) return false;
        XBRLInstance regularInstance = (XBRLInstance) regularObject;
        XMLElementDefinition element =
            regularInstance.getContainer().getConcept(
                new QName("http://xbrl.us/dei/2008-03-31", "TradingSymbol") );
        if(element==null) return false;
        // The concept is cast to an item, so a concept under this name that is not an XBRLItem
        // throws ClassCastException here.
        XBRLItem deiShareSymbol = (XBRLItem) element; 
        // True only when the instance root holds at least one TradingSymbol fact, and that is the
        // precondition doTheWork relies on.
        if(regularInstance.getInstanceRootNode().getItems(deiShareSymbol).hasNext())
            return true;
        else
            return false;
    }

    public Object doTheWork(Object regularObject)
    {
        if(!(regularObject instanceof XBRLInstance)) return null;
        XBRLInstance regularInstance = (XBRLInstance) regularObject;
        XMLElementDefinition element =
            regularInstance.getContainer().getConcept(
                new QName("http://xbrl.us/dei/2008-03-31", "TradingSymbol") );
        if(element==null) return null;
        XBRLItem deiShareSymbol = (XBRLItem) element; 
        // Only the first fact is used; any later TradingSymbol facts are ignored.
        XBRLFactItem item = regularInstance.getInstanceRootNode().getItems(deiShareSymbol).next();
        return item.getStringValue();
    }

    public float getPriority()
    {
        return (float)99;
    }

    public String[] getRoles()
    {
        return new String[] { "http://www.reportingstandard.com/role/workers/obtainCompanyNameFromInstance" };
    }

}
