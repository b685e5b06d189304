/*
 * Base for closed definition nodes: it reports itself as not open, permits roll-ups, and delegates
 * parent-child order lookups to ParentChildAttributeHelper.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.ParentChildAttributeHelper;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTValidationException;

public abstract class XBRLClosedDefinitionNode extends XBRLDefinitionNode implements HasParentChildAttribute {
	private static final long serialVersionUID = -2959116366939701362L;

	public XBRLClosedDefinitionNode(XBRLTableProcessor processor, XBRLResource fragment) throws XTValidationException {
		super(processor, fragment);
	}

	@Override
	public ParentChildEnum getParentChildOrder() 
	{
		return ParentChildAttributeHelper.getParentChildOrder(this);
	}

	@Override
	public boolean isParentChildOrderDefined() 
	{
		return ParentChildAttributeHelper.isParentChildOrderDefined(this);
	}

  @Override
  protected boolean isOpenDefinition() { return false; }

  /**
   * Returns false here, as the open-definition flag does; subclasses may override either.
   */
  @Override
	public boolean isAsClosed() 
	{
		return false;
	}

	/**
	 * Closed nodes allow roll-ups, unlike XBRLAspectNode, which returns false.
	 */
	@Override
	public boolean allowRollUps() 
	{
		return true;
	}
}
