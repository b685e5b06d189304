/*
 * Wraps another Saxon tree model so that the documents it builds use IXBRLNodeFactory for their
 * elements and pass through an IXBRLKeyElementsInterceptor tied to an inline XBRL processor. The
 * symbolic value comes from the wrapped model.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.ixbrl.IXBRLProcessorBase;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.linked.NodeFactory;

/**
 *
 * Tree model that builds linked trees with the IXBRL node factory and wraps
 * the builder in an IXBRLKeyElementsInterceptor.
 *
 */

public class IXBRLTreeModelSchema extends TreeModel {

    private TreeModel internalTm;
    /**
     * Stays null until makeBuilder runs, and then holds only the most recent builder, which is
     * what getIXBRLDocumentInfo returns.
     */
    private IXBRLKeyElementsInterceptor builder = null;
    private NodeFactory nodeFactory;

    IXBRLProcessorBase ixbrlProcessor;



    private IXBRLTreeModelSchema(TreeModel internalTm, NodeFactory nodeFactory) {
        this.internalTm = internalTm;
        this.nodeFactory = nodeFactory;
    }

    public IXBRLTreeModelSchema(TreeModel internalTm, DTSContainer dts, IXBRLProcessorBase ixbrlProcessor) {
        this(internalTm, new IXBRLNodeFactory(dts));
        this.ixbrlProcessor = ixbrlProcessor;
    }

    @Override
    public Builder makeBuilder(PipelineConfiguration pipe) {

        Builder b1 = internalTm.makeBuilder(pipe);

        // The node factory is installed only on linked-tree builders. Any other builder is still
        // wrapped but keeps its own node creation.
        if (b1 instanceof LinkedTreeBuilder) {
            ((LinkedTreeBuilder)b1).setNodeFactory(nodeFactory);
        }

        builder = new IXBRLKeyElementsInterceptor(b1, ixbrlProcessor);

        return builder;

    }

    @Override
    public int getSymbolicValue() {
        return internalTm.getSymbolicValue();
    }

    public IXBRLKeyElementsInterceptor getIXBRLDocumentInfo() {

        return builder;
    }

    @Override
    public String getName () {
        // Joins this object's default toString with the wrapped model's name.
        return this.toString() + " " + internalTm.getName();
    }

}
