package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIncompletePeriodRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeSequenceSAVConflicts;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

/**
 * <p>PeriodAspectRule</p>
 * Implements Core Formula PeriodAspect Rule
 */
public class PeriodAspectRule extends CommonAspectRule implements PeriodAspectInterface {

	/**
	 * logical name of the rule
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2008/formula","period","formula") ;
	
	
	
	public static final QName forever = new QName("http://xbrl.org/2008/formula","forever","formula") ;
	public static final QName instant = new QName("http://xbrl.org/2008/formula","instant","formula") ;
	public static final QName duration = new QName("http://xbrl.org/2008/formula","duration","formula") ;
	
	public static final QName value = new QName("value") ;
	public static final QName start = new QName("start") ;
	public static final QName end = new QName("end") ;
	

	/**
     * strategies for computing the period
     */
    private static final int ERROR=-1 ;
    /**
     * SOURCE copies the source fact's period; FOREVER, INSTANT and DURATION build one from the
     * child element of the same name.
     */
    private static final int SOURCE=1 ;
    private static final int FOREVER=2 ;
    private static final int INSTANT=3 ;
    private static final int DURATION=4 ;
    
	/**
	 * value type of the rule
	 */
	private int strategy=ERROR ;
	
	/**
	 * stores one of the two expressions for an element
	 */
	private String expression1=null ;
	
	/**
	 * stores the other expression for an element
	 */
	private String expression2=null ; 
	

	/**
	 * Creator
	 * @param formula
	 * @param node XPath Rule form the build tree
	 * @throws XFValidationException 
	 */
	public PeriodAspectRule  (XBRLFormula formula,XdmNode node) throws XFValidationException {
		super(node,formula) ;
		
		boolean valid=false ;
		
		
		// super has extracted if any source we need to check for
		if (source!=null) {
			// A source alone makes the rule complete; any child element below overrides it.
			strategy=SOURCE ;
			valid=true ;
		}
		
		// check if we have any of the children of period
		//    forever -- no extra attributes
		//    instant -- value attribute
		//    duration -- start and end attributes
		
		net.sf.saxon.s9api.QName  foreverQName = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula","forever") ;
		net.sf.saxon.s9api.QName  instantQName = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula","instant") ;
		net.sf.saxon.s9api.QName  durationQName = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula","duration") ;
		
		// forever means we go ifinite
		XdmSequenceIterator fIT = node.axisIterator(Axis.CHILD,foreverQName) ;
		// The children are checked forever, then instant, then duration, so a later one overrides
		// an earlier one, and its validity replaces the earlier result.
		XdmSequenceIterator inIT = node.axisIterator(Axis.CHILD,instantQName) ;
		XdmSequenceIterator duIT = node.axisIterator(Axis.CHILD,durationQName) ;
		XdmNode aspect=null ;
		
		// logic is set up so that we only consider first occurance 
		if (fIT.hasNext()) {
			// Dropping the source keeps an inherited source from being used by getPeriod or
			// checkVariableAsSource.
			source=null ;
			strategy=FOREVER ;
			valid=true ;
		}
		
		// instant means we use the value attribute
		if (inIT.hasNext()) {
			aspect=(XdmNode) inIT.next() ;
			source=null ;
			expression1=aspect.getAttributeValue(new net.sf.saxon.s9api.QName("value")) ;
			strategy=INSTANT ;
			// An instant without a value attribute makes the rule incomplete, even when a source
			// or forever was also given.
			valid=(expression1!=null) ;
		}
		
		// to use duration then we need to use Start and End Attributes
		if (duIT.hasNext()) {
			aspect=(XdmNode) duIT.next() ;
			source=null ;
			expression1=aspect.getAttributeValue(new net.sf.saxon.s9api.QName("start")) ;
			expression2=aspect.getAttributeValue(new net.sf.saxon.s9api.QName("end")) ;
			strategy=DURATION ;
			// A duration needs both start and end; either one missing makes the rule incomplete.
			valid=((expression1!=null) && (expression2!=null)) ;
		}
		
		// let's check if we used a variable as source if so 
		// then we set it's source to this rule
		if (strategy==SOURCE) checkVariableAsSource(node,Aspects.PERIOD) ;
		
		// either we have complete rule or exception it is..
		if (!valid) {
			// Thrown when there is neither a source nor a complete forever, instant or duration
			// child.
			throw new XFxbrlfeIncompletePeriodRule(node) ;
		}
		
	}
	
	/**
	 * Takes parent Item to check if we use its type or the type override by form rules
	 * @param parent Parent Item
	 * @return Period Type
	 */
	public XBRLItem.PeriodType getPeriodType(XBRLItem parent) {
		
		// Only the source strategy defers to the parent item's own period type; forever counts as
		// a duration.
		if (strategy==SOURCE) {
			return parent.getPeriodType() ;
		} else if (strategy==INSTANT) {
			return XBRLItem.PeriodType.INSTANT ;
		} else  if (strategy==DURATION) {
			return XBRLItem.PeriodType.DURATION ;
		} else if (strategy==FOREVER) {
			return XBRLItem.PeriodType.DURATION ;
		} else {
			return XBRLItem.PeriodType.UNDEFINED_PERIOD_TYPE ;
		}

	}
	
	/**
	 * Returns the relevant period
	 * @return period for this rule
	 * @throws XFValidationException
	 */
	public XBRLPeriod getPeriod() throws XFValidationException {

		Object value=null ;
		XPathHelper xPathHelper = formula.getProcessor().getXPathHelper() ;
		
		// select the rule
        switch(strategy) {
        
        
        	// Period aspect comes from source
	        case SOURCE:	
	        	// select the variable
	    		value = formula.getVariableValue(source, Aspects.PERIOD) ;
	    		
	    	
	     		// a sequence is only allowed if the aspect is not covered; the first item is used
	     		if (value instanceof XdmValue) {
	     			if (((XdmValue)value).size()>1) {
	     				// Several items are an error only when the source variable covers the
	     				// period aspect; otherwise the first item is used.
	     				if (xPathHelper.getSet().isCovered(source, Aspects.PERIOD)) {
	            			throw new XFxbrlfeSequenceSAVConflicts(source) ;
	    				}
	    			}
	    			if (((XdmValue)value).size()>0) {
	    				value=((XdmValue)value).itemAt(0) ;
	    			} 
	    		} 
	    		
	    		// The item must wrap an XBRLFactItem; the period is cloned so callers can change
	    		// it without altering the source fact's context.
	    		return ((XBRLFactItem)(XBRLFact) ((XdmValue)value).getUnderlyingValue()).getContext().getPeriod().clone() ; // clone !!
	        	
	        	// forever period
		        case FOREVER:	
	        		return new XBRLPeriod(formula.getContainer(),true) ;
	        		
	        	// Period aspect comes from Instant
	        	
		        case INSTANT:	
		        	// Expressions are evaluated on each call, so the period follows the current
		        	// variable bindings.
		        	value=xPathHelper.evaluateString(this.expression1) ;
		        	return new XBRLPeriod(formula.getContainer(),(String)value) ;
		        	
	        	// Period aspect comes from Dates 
	
		        	case DURATION:	
		        		// Start is evaluated before end, matching the argument order of the
		        		// constructor.
		        		return new XBRLPeriod(formula.getContainer(),xPathHelper.evaluateString(this.expression1),xPathHelper.evaluateString(this.expression2)) ;
		        		        		
		        	default:
	        		// this code should not be executed
	        		return null ;
        	}

	}
	 	
}
