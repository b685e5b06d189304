/*
 * Builds a formula unit rule from its element and computes the unit for an output fact. The
 * constructor notes whether a nearest source is in scope, collects the multiplyBy and divideBy
 * children as ordered actions, and reads the augment attribute. It throws when there is neither a
 * source nor an action. getUnit starts from the source fact's unit when augment is on, applies
 * each action in turn to a numerator list and a denominator list, and builds a new unit from the
 * two lists.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingSAVForUnitRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeSequenceSAVConflicts;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.BooleanValue;

public class UnitAspectRule extends CommonAspectRule implements UnitAspectInterface {
	public static final QName resourceName = new QName("http://xbrl.org/2008/formula", "unit", "formula");
	public static final QName multiplyBy = new QName("http://xbrl.org/2008/formula", "multiplyBy", "formula");
	public static final QName divideBy = new QName("http://xbrl.org/2008/formula", "divideBy", "formula");
	
	static enum UnitStrategyType { ERROR, SOURCE, ACTIONS }
	/**
	 * Starts at ERROR. A nearest source sets SOURCE, and updateStrategy changes only ERROR, so an
	 * action read later leaves SOURCE in place.
	 */
	private UnitStrategyType strategy = UnitStrategyType.ERROR;

	static enum UnitOperationType { MULTIPLY, DIVIDE }
	private boolean augment;
	
	private Vector<UnitAction> vActions = new Vector<UnitAction>();
	
	public UnitAspectRule(XBRLFormula formula, XdmNode element) throws XFValidationException {
		super (element, formula);

		// Becomes true when a nearest source exists or at least one action child is read; if it
		// stays false, the constructor throws at its end.
		boolean sav = false;
		if (getNearearestSource(element) != null) {
			sav = true;
			strategy = UnitStrategyType.SOURCE;
		}
		
		// Read Actions
		net.sf.saxon.s9api.QName qMultiply = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "multiplyBy");
		net.sf.saxon.s9api.QName qDivide = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "divideBy");
		// Only direct children are scanned, and children with any other name are ignored; vActions
		// keeps their document order, which getUnit relies on.
		for (XdmSequenceIterator sIter = element.axisIterator(Axis.CHILD); sIter.hasNext();) {
			XdmNode elem = (XdmNode) sIter.next();
			net.sf.saxon.s9api.QName qName = elem.getNodeName();
			if (qMultiply.equals(qName)) {
				vActions.add(new UnitAction(formula, UnitOperationType.MULTIPLY, elem));
				sav = true;
				updateStrategy();
			}
			else if (qDivide.equals(qName)) {
				vActions.add(new UnitAction(formula, UnitOperationType.DIVIDE, elem));
				sav = true;
				updateStrategy();
			}
		}
		
		// Read Augment
		try {
			// Set before the attribute is read, so a missing augment attribute, or a read that
			// throws, leaves augment true.
			augment = true;
			XdmSequenceIterator sIter = element.axisIterator(Axis.ATTRIBUTE, new net.sf.saxon.s9api.QName("augment"));
			if (sIter.hasNext()) {
				XdmNode attr = (XdmNode) sIter.next();
				XdmValue xdmValue = attr.getTypedValue();
				// A typed boolean is used directly; otherwise only the trimmed strings "true" or
				// "1" give true, so a value such as "yes" gives false.
				augment = (xdmValue.getUnderlyingValue() instanceof BooleanValue) ? ((BooleanValue)xdmValue.getUnderlyingValue()).effectiveBooleanValue() : ("true".equals(attr.getStringValue().trim()) || "1".equals(attr.getStringValue().trim()));
			}
		} catch (SaxonApiException e) {
			e.printStackTrace();
		}
		
		if (!sav)
			throw new XFxbrlfeMissingSAVForUnitRule(element);
	}

	private void updateStrategy() {
		if (strategy == UnitStrategyType.ERROR)
			strategy = UnitStrategyType.ACTIONS;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public XBRLUnit getUnit() throws XFValidationException {
		Vector vNumerator = new Vector();
		Vector vDenominator = new Vector();
		
		XBRLFact fact = null;
		if (augment) {
			XdmValue value = formula.getVariableValue(source, Aspects.UNIT);
			XPathHelper xph = formula.getProcessor().getXPathHelper();
			// A source bound to more than one value is rejected when the unit aspect is covered
			// for that source, because no single unit can be chosen.
			if (value instanceof XdmValue && value.size() > 1 && xph.getSet().isCovered(source, Aspects.UNIT))
				throw new XFxbrlfeSequenceSAVConflicts(source);

			// Of a multi-item value only the first item is used.
			if (value instanceof XdmValue && value.size() > 0) 
				value = value.itemAt(0);
			
			fact = (XBRLFact) value.getUnderlyingValue();
			
			// A non-numeric source fact adds no measures, so the result comes from the actions
			// alone.
			if (fact instanceof XBRLFactNumeric) {
				XBRLUnit unit = ((XBRLFactNumeric) fact).getUnit();
				vNumerator.addAll(unit.getNumerator());
				vDenominator.addAll(unit.getDenominator());
			}
		}

		for (UnitAction unitAction : vActions) {
			XBRLUnit unit = unitAction.getUnit();
			if (unitAction.getCode() == UnitOperationType.MULTIPLY) {
				vNumerator.addAll(unit.getNumerator());
				vDenominator.addAll(unit.getDenominator());
			}
			else {
				// Division swaps the sides. For example, a source unit USD followed by divideBy
				// USD/share adds share to the numerator and USD to the denominator, giving [USD,
				// share] over [USD].
				vDenominator.addAll(unit.getNumerator());
				vNumerator.addAll(unit.getDenominator());
			}
		}
		
		// The measures are concatenated in the order gathered, and this method does no cancelling.
		return new XBRLUnit(formula.getContainer(), vNumerator, vDenominator);
	}
}
