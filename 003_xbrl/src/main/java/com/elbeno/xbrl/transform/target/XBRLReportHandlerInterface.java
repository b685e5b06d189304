/*
 * Contract for a report handler: setConfigFile, getConfigFile and init configure it,
 * createNewResult builds a result for a DTSContainer, and startOfDocument, processContexts and
 * endOfDocument bracket each document.
 */
package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.transform.XBRLTransformationResult;

import java.net.URI;
import java.util.Iterator;

public interface XBRLReportHandlerInterface {

    public void setConfigFile(URI configFile);

    public void init() throws DataTargetConfigurationFileException;

    public XBRLTransformationResult createNewResult(DTSContainer dts);

    public void startOfDocument(XBRLInstance doc) throws FactHandlerException;

    public void processContexts(Iterator<XBRLContext> it);

    public void endOfDocument();

    public URI getConfigFile();

}
