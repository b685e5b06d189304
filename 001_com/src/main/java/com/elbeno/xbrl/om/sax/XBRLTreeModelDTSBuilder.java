/*
 * Wraps a TreeModel so that every builder it makes is an XBRLDTSDiscoveryInterceptor around the
 * inner model's builder, bound to one DTS container. It keeps the last builder so
 * getDTSDiscoveryInfo can read that builder's results.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.dts.HasDTSContainer;
import com.elbeno.xbrl.om.DTSContainer;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.TreeModel;

public class XBRLTreeModelDTSBuilder extends TreeModel implements HasDTSContainer {

	private TreeModel internalTm;
	private XBRLDTSDiscoveryInterceptor builder = null;
	private DTSContainer dts;

	public XBRLTreeModelDTSBuilder(TreeModel tm, DTSContainer dts) {
		this.internalTm = tm;
		this.dts = dts;
	}

	@SuppressWarnings("deprecation")
	public Builder makeBuilder(PipelineConfiguration pipe) {
		Builder builderLinkedTreeBuilder = internalTm.makeBuilder(pipe);
		builder =  new XBRLDTSDiscoveryInterceptor(builderLinkedTreeBuilder, dts);
		return builder;
	}

	public int getSymbolicValue() {
		return internalTm.getSymbolicValue();
	}

	public DTSDiscoveryInfo getDTSDiscoveryInfo() {
		// Reads from the builder made by the latest makeBuilder call, and fails with a
		// NullPointerException if makeBuilder has not been called.
		return builder.getDTSDiscoveryInfo();
	}

	public String getName() {
		return this.toString() + " " + internalTm.getName();
	}

	@Override
	public DTSContainer getContainer() {
		return dts;
	}
}
