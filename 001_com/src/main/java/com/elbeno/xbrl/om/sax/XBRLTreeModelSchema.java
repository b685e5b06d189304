/*
 * Wraps a TreeModel so that every builder it makes is an XBRLKeyElementsInterceptor around the
 * inner model's builder. When that inner builder is a LinkedTreeBuilder, it also installs a node
 * factory, which is an XBRLNodeFactory by default. The last builder made is kept so that
 * setXBRLDocumentInfo can reach it.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentURI;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.linked.NodeFactory;

public class XBRLTreeModelSchema extends TreeModel {

	private TreeModel internalTm;
	private XBRLKeyElementsInterceptor builder = null;
	private DTSContainer dts;
	private NodeFactory nodeFactory;

	public XBRLTreeModelSchema(TreeModel tm, DTSContainer dts) {
		this(tm, dts, new XBRLNodeFactory(dts));
	}

	public XBRLTreeModelSchema(TreeModel tm, DTSContainer dts, NodeFactory nodeFactory) {
		this.internalTm = tm;
		this.dts = dts;
		this.nodeFactory = nodeFactory;
	}

	@SuppressWarnings("deprecation")
	public Builder makeBuilder(PipelineConfiguration pipe) {
		Builder builderLinkedTreeBuilder = internalTm.makeBuilder(pipe);
		// Other builder types do not get the factory, so their nodes come from the inner model's
		// own defaults.
		if (builderLinkedTreeBuilder instanceof LinkedTreeBuilder)
			((LinkedTreeBuilder)builderLinkedTreeBuilder).setNodeFactory(nodeFactory);
		builder =  new XBRLKeyElementsInterceptor(builderLinkedTreeBuilder, dts);
		return builder;
	}

	public int getSymbolicValue() {
		return internalTm.getSymbolicValue();
	}

	public String getName() {
		return this.toString() + " " + internalTm.getName();
	}

	public void setXBRLDocumentInfo(XMLDocumentURI documentURI) {
		// Goes to the latest builder, so it must be called after makeBuilder and before that
		// builder is used.
		builder.setXBRLDocumentInfo(documentURI);
	}
}
