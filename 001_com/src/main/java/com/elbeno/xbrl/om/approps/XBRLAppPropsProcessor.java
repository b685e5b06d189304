/*
 * Acts as a hidden processor, registered in a DTS container under a fixed name, that collects
 * key/value pairs from property-set resources into one Properties table. create returns the
 * processor already registered on the container, or builds one that registers itself.
 * compileResources fills the table only when the app-properties schema is part of the DTS. It
 * reads nodes queued through addNode if there are any, and otherwise scans every DTS resource.
 * Both validate methods report nothing, and getProperty reads the collected table.
 */
package com.elbeno.xbrl.om.approps;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;

public class XBRLAppPropsProcessor implements XBRLCompilableProcessor {

    public final static String PROCESSORNAME = "AppPropsProcessor";
    public final static String AppPropsNS = "http://www.reportingstandard.com/2014/AppProperties";
    public final static String AppPropsURL = "http://www.reportingstandard.com/2014/RSAppProperties.xsd";
    /**
     * Resource element whose child elements each define one property.
     */
    public final static QName resource = new QName(AppPropsNS, "propertySet", "appprops");
    public final static QName propertyNodeName = new QName(AppPropsNS, "property", "appprops");
    /**
     * Unprefixed attributes that hold each property's name and value.
     */
    public static final QName key = new QName("", "key", "");
    public static final QName value = new QName("", "value", "");
    private Properties dtsProperties = new Properties();
    
    private DTSContainer dts;

    private LinkedList<NodeInfo> toCompileResources = null;

    /**
     * Registering in the constructor lets later create calls on the same container return this
     * instance.
     */
    private XBRLAppPropsProcessor(DTSContainer dts) {
        this.dts = dts;
        dts.registerProcessor(PROCESSORNAME, this);
    }

    @Override
    public DTSContainer getContainer() {
        return dts;
    }

    @Override
    public XBRLValidationReport validate() {
        return null;
    }

    @Override
    public XBRLValidationReport validate(XBRLDocument doc) {
        return null;
    }

    @Override
    public String getName() {
        return PROCESSORNAME;
    }

    @Override
    public String getDescription() {
        return getDescriptionStatic();
    }

    public static void registerProcessorStatic() {
    }

    public static String getDescriptionStatic() {
        return Messages.getString("XBRLAppPropsProcessor.Description");
    }

    @Override
    public void configure(Properties arg0) {
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    /**
     * Empties the collected table but leaves any queued nodes in place.
     */
    @Override
    public void clear() {
        dtsProperties.clear();
    }

    
    public static XBRLAppPropsProcessor create(DTSContainer dts) {
        if (dts == null)
            return null;
        // Whatever is registered under PROCESSORNAME is cast to this class.
        XBRLAppPropsProcessor proc = (XBRLAppPropsProcessor) dts.getProcessor(PROCESSORNAME);
        if (proc != null)
            return proc;
        return new XBRLAppPropsProcessor(dts);
    }

    private XBRLTaxonomy appProcSchemaInDTS() {
        return dts.getTaxonomyByURI(URI.create(AppPropsURL));
    }

    @Override
    public XBRLValidationReport compileResources() {
        if (dts == null)
            return null;
        // Without the schema in the DTS nothing is read, and the table keeps its current contents.
        if (appProcSchemaInDTS() == null)
            return null;
        // Each queued node is cast to XBRLResource and all of its elements are read. The queue is
        // then dropped, so the next call scans all DTS resources.
        if (toCompileResources != null) {
            for (Iterator<NodeInfo> rsiter = toCompileResources.iterator(); rsiter.hasNext();) {
                for (XMLFragment fProp : GeneralIterable.asIterator(XBRLResource.class.cast(rsiter.next()).getElements())) {
                    String propertyName = fProp.getAttributeValue(key);
                    String propertyValue = fProp.getAttributeValue(value);
                    // A later element with the same key overwrites an earlier one. Properties
                    // rejects a null key or value with a NullPointerException.
                    dtsProperties.setProperty(propertyName, propertyValue);
                }
            }
            toCompileResources = null;
        } else {
            // Only resources whose node name equals the propertySet name contribute.
            for (XBRLResource rs : GeneralIterable.asIterator(dts.getResources())) {
                if (resource.equals(rs.getNodeName()))
                    for (XMLFragment fProp : GeneralIterable.asIterator(rs.getElements())) {
                        String propertyName = fProp.getAttributeValue(key);
                        String propertyValue = fProp.getAttributeValue(value);
                        dtsProperties.setProperty(propertyName, propertyValue);
                    }
            }
        }
        return null;
    }

    @Override
    public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException {
    }

    /**
     * Returns defaultValue when the key has not been collected.
     */
    public String getProperty(String key, String defaultValue) {
        if (dtsProperties == null)
            return defaultValue;
        return dtsProperties.getProperty(key, defaultValue);
    }
    
    public String getProperty(String key) {
        if (dtsProperties == null)
            return null;
        return dtsProperties.getProperty(key);
    }

    
    /**
     * The extra argument is ignored. Nodes stay queued until the next compileResources call.
     */
    public void addNode(NodeInfo node, Object extra) {
        if (toCompileResources == null)
            toCompileResources = new LinkedList<NodeInfo>();
        toCompileResources.add(node);
    }

}
