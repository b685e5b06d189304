/*
 * Fact handler that collects every fact passed to processFact in a Vector and returns null, so it
 * yields no transformed Source per fact. The vector is cleared at both the start and the end of
 * each document, and contexts are ignored. init calls readConfigFile only when setConfigFile has
 * supplied a non-null URI.
 */
package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.net.URI;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Source;

public class HTMLFactHandler extends XBRLFactHandler {

    /**
     * Cleared by startOfDocument and endOfDocument, so it only ever holds the current document's
     * facts.
     */
    Vector<XBRLFact> vFacts = new Vector<XBRLFact>();
    private URI configFile = null;


    public HTMLFactHandler(DTSContainer dts){
        super(dts);
    }

    @Override
    public void endOfDocument() {
        vFacts.clear();
    }

    @Override
    public void init() throws DataTargetConfigurationFileException {
        if (configFile!=null) readConfigFile();
    }

    @Override
    public void processContexts(Iterator<XBRLContext> it) {
        //nop
    }

    @Override
    public Source processFact(XBRLFact fact) {
        vFacts.add(fact);
        return null;
    }

    @Override
    public void startOfDocument(XBRLInstance doc) {
        vFacts.clear();
    }

    private void readConfigFile() throws DataTargetConfigurationFileException {

    }


    public void setConfigFile(URI configFile) {
        this.configFile = configFile;
    }

    public URI getConfigFile() {
        return configFile;
    }


}
