package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIllegalUseOfUncoveredQName;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeSequenceSAVConflicts;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Vector;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

/**
 * <p>UnitAction</p>
 * Deals with a single action of a unit rule
 */
public class UnitAction extends CommonAspectRule implements UnitAspectInterface {

	/**
	 * value type of the rule
	 */
	private UnitAspectRule.UnitStrategyType strategy=UnitAspectRule.UnitStrategyType.ERROR ;
	
	/**
	 * operation code
	 */
	private UnitAspectRule.UnitOperationType code ;
	
	/**
	 * measure expression for case UnitStrategyType.ACTIONS
	 */
	private String measureExpression ;

	/**
	 * Creator
	 * @param owner owner of the action
	 * @param code type of operations 
	 * @param unit XdmNode of the action
	 * @throws XFxbrlfeIllegalUseOfUncoveredQName
	 */
	public UnitAction(XBRLFormula owner,UnitAspectRule.UnitOperationType code,XdmNode unit) throws XFxbrlfeIllegalUseOfUncoveredQName {
		super(unit,owner) ;

		// When getNearearestSource finds a source, the unit is taken from the source fact.
		if (getNearearestSource(unit)!=null ) {
			strategy=UnitAspectRule.UnitStrategyType.SOURCE ;
		} 
		
		// get the type of action
		this.code=code ;
		
		// see if we have measure atribute
    	QName MEASURE = new QName("measure") ;
    	measureExpression=unit.getAttributeValue(MEASURE) ;
    	// A measure attribute overrides any source found above.
    	if (measureExpression!=null) {
    		strategy=UnitAspectRule.UnitStrategyType.ACTIONS	;
    	}
    	
    	
	}


	@Override
	public XBRLUnit getUnit() throws XFValidationException {
	
		Object value=null ;
		
    	// select method to use
    	switch(strategy) {
    		
    		// UNIT aspect comes from a SAV
			case SOURCE:
    			// select the variable
    			value = formula.getVariableValue(source, Aspects.UNIT) ;
        		
        		// a sequence is not allowed; the first item is used
        		if (value instanceof XdmValue) {
        			if (((XdmValue)value).size()>1) {
            			// Unlike the entity and period rules, more than one item is always an
            			// error here, whatever the coverage.
            			throw new XFxbrlfeSequenceSAVConflicts(source) ;
            		}
        			if (((XdmValue)value).size()>0) {
        				// The item must wrap an XBRLFactNumeric, or the cast to take its unit
        				// fails.
        				value=((XdmValue)value).itemAt(0) ;
        			} 
        		} 
        		// get the unit of the numeric fact
        		return ((XBRLFactNumeric)(XBRLFact) ((XdmValue)value).getUnderlyingValue()).getUnit() ;
        	
        	// UNIT aspect comes from actions
			case ACTIONS:
				XPathHelper xPathHelper = formula.getProcessor().getXPathHelper() ;
				// The measure expression must yield a QName value, or the cast fails.
				QNameValue measure = (QNameValue)xPathHelper.evaluateNode(measureExpression).getUnderlyingValue() ;
				Vector<javax.xml.namespace.QName> avalue = new Vector<javax.xml.namespace.QName>() ;
				avalue.add(XMLTools.javaxQName(measure)) ;
				
				// The unit is built with this single measure only.
				return new XBRLUnit(xPathHelper.getContainer(),avalue,null) ;
				
        	// Reached when the action has neither a source nor a measure attribute, because the
        	// strategy then stays ERROR and null is returned.
        	default:
        		// this code should not be executed
        		return null ;
    	}
    		
    
	}


	public UnitAspectRule.UnitOperationType getCode() {
		return code;
	}
}
