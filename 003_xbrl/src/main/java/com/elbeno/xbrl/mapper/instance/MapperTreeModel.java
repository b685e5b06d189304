/*
 * Wraps a Saxon TreeModel so that documents built through it create their nodes with the mapper
 * node factory. Those nodes also pass through a MapperKeyElementsInterceptor that sits in front of
 * the inner builder.
 */
package com.elbeno.xbrl.mapper.instance;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;

public class MapperTreeModel extends TreeModel{
	private TreeModel internalTm=null;
	private XMLFragmentMapFactory nodeFactory=null;
	private MapperKeyElementsInterceptor builder;
	
	public MapperTreeModel (TreeModel internalTreeModel, XMLFragmentMapFactory nodeFactory) {
		this.internalTm=internalTreeModel;
		this.nodeFactory=nodeFactory;
	}
	
	@Override
	public Builder makeBuilder(PipelineConfiguration pipe) {
		Builder base=internalTm.makeBuilder(pipe);
		// The node factory can only be installed on a linked-tree builder; other builders keep
		// their own node creation but are still wrapped.
		if (base instanceof LinkedTreeBuilder)((LinkedTreeBuilder)base).setNodeFactory(nodeFactory);
		builder=new MapperKeyElementsInterceptor(base,nodeFactory);
		// Each call replaces the interceptor held by the shared factory, so the factory serves
		// only the most recently made builder.
		nodeFactory.setInterceptor(builder);
		return builder;
	}
}
