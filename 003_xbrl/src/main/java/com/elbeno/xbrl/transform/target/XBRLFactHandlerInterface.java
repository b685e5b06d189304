package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.net.URI;
import java.util.Iterator;

import javax.xml.transform.Source;

/**
 * A handler takes its configuration through setConfigFile() and init(), then receives
 * startOfDocument, processContexts, one processFact per fact, and endOfDocument for each document.
 */
public interface XBRLFactHandlerInterface {

    /**
     * Must be called before init(), because init() is where the file set here is read.
     */
    public void setConfigFile(URI configFile);

    /**
     * Throws DataTargetConfigurationFileException when the configured file cannot be used.
     */
    public void init() throws DataTargetConfigurationFileException;

    /**
     * Callback method called by the transformer when a new document is being transformed
     * @param doc The document being transformed
     * @throws FactHandlerException
     */
    public void startOfDocument( XBRLInstance doc )throws FactHandlerException;

    /**
     * Callback method called by the transformer when the document transformation is complete
     * This method can be used to perform final output operations.
     */
    public void endOfDocument();

    /**
     * Callback method called by the transformer allowing the fact handler to know about
     * the contexts in the instance.
     * @param it The Iterator of XBRLContext
     */
    public void processContexts(Iterator<XBRLContext> it);

    /**
     * Fact handler callback method called by the transformer. This method is called once per
     * fact in the original instance. The method may return null.
     * @param fact The fact to be processed.
     * @return A Source containing the result of the transformation of the fact or null.
     */
    public Source processFact(XBRLFact fact);


    /**
     * Return the value of the configuration file name or null if the parameter has not been set.
     */
    public URI getConfigFile();

}
