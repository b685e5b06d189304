/*
 * Builds a unit from a formula unit rule: the constructor turns each multiplyBy or divideBy child
 * into a UnitAction, and getUnit combines their units into one XBRLUnit. That unit is cached until
 * resetNode. A rule with neither kind of child is rejected at construction. After clear the object
 * holds no actions and cannot be used again.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteIncompleteAspectRule;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

public class UnitAspectRule implements UnitAspectInterface 
{
	public static final QName	resourceName	= new QName("http://xbrl.org/2008/formula", "unit", "formula");
	public static final QName	multiplyBy			= new QName("http://xbrl.org/2008/formula", "multiplyBy", "formula");
	public static final QName	divideBy			= new QName("http://xbrl.org/2008/formula", "divideBy", "formula");
	
	/**
	 * ERROR is the starting strategy, and it becomes ACTIONS as soon as one action is added.
	 */
	enum UnitStrategyType { ERROR, ACTIONS };
	private UnitStrategyType 	strategy = UnitStrategyType.ERROR;
	private Vector<UnitAction> vActions = new Vector<UnitAction>();
	private XBRLRuleNode parentRule = null;
	private XBRLUnit computedUnit = null;

	enum UnitOperationType {MULTIPLY, DIVIDE};

	/**
	 * Constructeur
	 * @param parent
	 * @param xdmNode
	 * @throws XTValidationException 
	 */
	public UnitAspectRule(XBRLRuleNode parent, XdmNode xdmNode) throws XTValidationException
	{
		parentRule = parent;
		boolean build = false;
		net.sf.saxon.s9api.QName multiplyBy = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "multiplyBy");
		net.sf.saxon.s9api.QName divideBy = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "divideBy");
		XdmSequenceIterator nodeListIterator = xdmNode.axisIterator(Axis.CHILD);
		while (nodeListIterator.hasNext()) {
			XdmNode node = (XdmNode) nodeListIterator.next();
			net.sf.saxon.s9api.QName nodeName = node.getNodeName();
			if (multiplyBy.equals(nodeName)) 
			{
				UnitAction action = new UnitAction(parent, UnitOperationType.MULTIPLY, node);
				vActions.add(action);
				build = true;
				updateStrategy();
			} else if (divideBy.equals(nodeName)) {
				UnitAction action = new UnitAction(parent, UnitOperationType.DIVIDE, node);
				vActions.add(action);
				build = true;
				updateStrategy();
			}
		}
		// No multiplyBy or divideBy child was found, so the rule is incomplete.
		if (!build)
			throw new XTxbrlteIncompleteAspectRule(parentRule.getProcessor().getSpecificationVersion(), parentRule);
	}

	@Override
	public void resetNode() 
	{
		computedUnit = null;
	}

	private void updateStrategy() 
	{
		if (strategy == UnitStrategyType.ERROR)
			strategy = UnitStrategyType.ACTIONS;
	}

	/**
	 * Multiply appends the action unit's measures as they are, and divide swaps numerator and
	 * denominator. Example: multiplyBy m/s then divideBy s gives numerator [m] and denominator [s,
	 * s], because measures are concatenated and never cancelled. The table argument is only used
	 * on the first call after a reset; later calls return the cached unit.
	 */
	public XBRLUnit getUnit(XBRLStructuralTable xbrlTable)
	{
		if (computedUnit == null)
		{
			// Compute unit
			Vector numerator = new Vector();
			Vector denominator = new Vector();
			for (UnitAction uA : vActions)
			{
				XBRLUnit u = uA.getUnit(xbrlTable);
				if (uA.getCode() == UnitOperationType.MULTIPLY)
				{
					numerator.addAll(u.getNumerator());
					denominator.addAll(u.getDenominator());
				}
				else
				{
					denominator.addAll(u.getNumerator());
					numerator.addAll(u.getDenominator());
				}
			}
			computedUnit = new XBRLUnit(parentRule.getContainer(), numerator, denominator);
		}
		return computedUnit;
	}
	
	public Object getAspectClashIdentity() { return 4; }
	public int getAspectType() 		{ return 4; }
	/**
	 * The cell headers are not consulted, so every cell gets the same computed unit.
	 */
	public XBRLUnit getMember(XBRLStructuralTable xbrlStructuralTable, CellHeader[] cellHeaders) {
		return getUnit(xbrlStructuralTable);
	}

	@Override
	public void clear()
	{
		// Clears the cache first, then clears each action before the list is dropped.
		resetNode();
		parentRule = null;
		strategy = null;
		for (UnitAction u : vActions)
			u.clear();
		vActions.clear();
		vActions = null;
	}
}
