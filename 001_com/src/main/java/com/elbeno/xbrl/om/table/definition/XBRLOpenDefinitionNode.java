/*
 * Base class for open definition nodes. It reports itself as open and always counts as exactly one
 * node, and it asks RSTableProcessor whether the aspect node should be treated as closed.
 * Subclasses decide whether unreported values are included.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.rstable.RSTableProcessor;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTValidationException;

public abstract class XBRLOpenDefinitionNode extends XBRLDefinitionNode {
	private static final long serialVersionUID = -2376232221669236527L;
	public XBRLOpenDefinitionNode(XBRLTableProcessor tableProcessor, XBRLResource resource) throws XTValidationException {
		super(tableProcessor,resource);
	}

	@Override
	protected boolean isOpenDefinition() {
		return true;
	}

	@Override
	public boolean isAsClosed() {
		return RSTableProcessor.isAspectNodeAsClosed(this);
	}

	@Override
	public int getNumberOfNodes() {
		return 1;
	}

	public abstract boolean isIncludeUnreportedValue();
}
