/*
 * Base for report handlers that holds per-document state for a TransformProcessor: an
 * InstanceExplorer and a filter context. Calls are expected in the order startOfDocument,
 * processContexts, endOfDocument. The first binds the instance to the explorer and clears the
 * filter context, and the last unbinds it and clears the context again. Subclasses supply
 * configuration, init and result creation.
 */
package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.dataloader.XBRLFilterContextImpl;
import com.elbeno.xbrl.dts.DefaultUnitProviderInterface;
import com.elbeno.xbrl.dts.InstanceExplorer;
import com.elbeno.xbrl.dts.LangsProvider;
import com.elbeno.xbrl.dts.NegatedSupport;
import com.elbeno.xbrl.gui.interfaces.HasBoySupport;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.transform.TransformProcessor;
import com.elbeno.xbrl.transform.XBRLTransformationResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class XBRLReportHandler implements XBRLReportHandlerInterface, LangsProvider, HasBoySupport, NegatedSupport, DefaultUnitProviderInterface {

    protected TransformProcessor tp;
    protected InstanceExplorer ie = null;
    private XBRLFilterContextImpl filterContext = new XBRLFilterContextImpl();

    public XBRLReportHandler (TransformProcessor tp) {
        this.tp = tp;
        // The handler itself is passed four times because it implements LangsProvider,
        // HasBoySupport, NegatedSupport and DefaultUnitProviderInterface.
        ie = new InstanceExplorer(this, this, this, this);
    }

    public TransformProcessor getTransformer(){
        return tp;
    }

    public abstract void setConfigFile(URI configFile);

    public abstract void init() throws DataTargetConfigurationFileException;

    public abstract XBRLTransformationResult createNewResult(DTSContainer dts);

    @Override
    public void startOfDocument(XBRLInstance doc) throws FactHandlerException {
        ie.setInstance(doc);
        filterContext.clear();
    }

    @Override
    public void processContexts(Iterator<XBRLContext> it) {
        // An iterator can be walked only once, so the contexts are copied into a list and each
        // consumer gets a fresh iterator.
        List<XBRLContext> contexts = new ArrayList<XBRLContext>();
        while (it.hasNext()) {
            contexts.add(it.next());
        }
        ie.processContexts(contexts.iterator());
        filterContext.processContexts(contexts.iterator());
    }

    @Override
    public void endOfDocument() {
        ie.setInstance(null);
        filterContext.clear();
    }

    public XBRLFilterContextImpl getFilterContext() {
        return filterContext;
    }


}
