package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIncompleteEntityIdentifierRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeSequenceSAVConflicts;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

/**
 * <p>EntityIdentifierAspectRule</p>
 * Implements FORMULA EntityIdentifierRule
 */
public class EntityIdentifierAspectRule extends CommonAspectRule implements EntityIdentifierAspectInterface{

	/**
	 * logical name of the rule
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2008/formula","entityIdentifier","formula") ;
	
	/**
     * strategies for computing the entity
     */
    private static final int ERROR=-1 ;
    /**
     * SOURCE copies the source fact's entity, SOURCE_SCHEME replaces its scheme, SOURCE_IDENTIFIER
     * replaces its identifier, and DATA builds the entity from both expressions alone.
     */
    private static final int SOURCE=1 ;
    private static final int DATA=2 ;
    private static final int SOURCE_SCHEME=3 ;
    private static final int SOURCE_IDENTIFIER=4 ;
    
    /**
     * expression for computing scheme 
     */
    private String schemeExpression=null ;
    
    /**
     * expression for computing value
     */
    private String valueExpression=null ;
    
    
    /**
     * last used entity
     */
    private XBRLContext lastEvaluatedContext=null ;
    
    /**
	 * value type of the rule
	 */
	private int strategy=ERROR ;
	
    /**
     * Creator
     * @param formula
     * @param rule XPath Rule form the build tree
     * @throws XFValidationException
     */
    public EntityIdentifierAspectRule(XBRLFormula formula,XdmNode rule) throws XFValidationException {
    	super(rule,formula);
    	
    	// in case we can find source then we 
    	// can assume it will be used from source
    	// but this may be reset later for SOURCE_SCHEME and SOURCE_IDENTIFIER
    	// so check both option for source
    	if (source!=null) {
    		strategy=SOURCE ;
    	} else {
    		strategy=DATA;
    	}
    	
    	// see if we have scheme atribute
    	net.sf.saxon.s9api.QName SCHEME = new net.sf.saxon.s9api.QName("scheme") ;
    	XdmSequenceIterator schemeIT = rule.axisIterator(Axis.ATTRIBUTE,SCHEME) ;
    	if (schemeIT.hasNext()) {
    		schemeExpression=schemeIT.next().getStringValue() ;
    		// takes priority
    		if (strategy==SOURCE)  {
    			// With a source, a scheme attribute alone means only the scheme is recomputed from
    			// the source fact's entity.
    			strategy=SOURCE_SCHEME ;
    		}
    	}
    	
    	// see if we have an identifier
    	net.sf.saxon.s9api.QName VALUE = new net.sf.saxon.s9api.QName("value") ;
    	XdmSequenceIterator valueIT = rule.axisIterator(Axis.ATTRIBUTE,VALUE) ;
    	if (valueIT.hasNext()) {
    		valueExpression=valueIT.next().getStringValue() ;
    		// takes priority as well
    		if (strategy==SOURCE)  {
    			// With a source, a value attribute alone means only the identifier is recomputed.
    			strategy=SOURCE_IDENTIFIER ;
    		} else if (strategy==SOURCE_SCHEME) {
    			// When both scheme and value are given, the source has nothing left to supply, so
    			// both parts come from the expressions.
    			strategy=DATA ;
    		}
    	}
    	
    	// without a source both scheme and identifier are required
    	if ((strategy==DATA) && ((schemeExpression==null) || (valueExpression==null))) {
    		// Reached only without a source, or with a source plus one attribute missing? No: with
    		// a source the strategy is DATA only when both attributes are present, so this fires
    		// only when there is no source and either attribute is missing.
    		throw new XFxbrlfeIncompleteEntityIdentifierRule(rule) ;
    	}
    	
    }
    
    @Override
    public XBRLEntity getEntity() throws XFValidationException {
    	XBRLEntity entity=null ;
		Object value=null ;
		XPathHelper xPathHelper = formula.getProcessor().getXPathHelper() ;	// pointer to the xpath helper
    	
		
    	// select method to use
    	switch(strategy) {
    		
    		case DATA:
    			// No source fact is involved here, so any context kept from an earlier call must
    			// not be reported.
    			lastEvaluatedContext=null ;
    			return new XBRLEntity(formula.getContainer(),xPathHelper.evaluateString(schemeExpression), xPathHelper.evaluateString(valueExpression), null) ;
    			
    		case SOURCE:
    			// select the variable
        		value = formula.getVariableValue(source, Aspects.ENTITYIDENTIFIER) ;
        		     
        		// a sequence is only allowed if the aspect is not covered; the first item is used
        		if (value instanceof XdmValue) {
        			// Several items are an error only when the source variable covers this aspect;
        			// otherwise the first item is used.
        			if (((XdmValue)value).size()>1) {
            			if (xPathHelper.getSet().isCovered(source,Aspects.ENTITYIDENTIFIER)){
            				throw new XFxbrlfeSequenceSAVConflicts(source) ;
            			}
            		}
        			if (((XdmValue)value).size()>0) {
        				value=((XdmValue)value).itemAt(0) ;
        			} 
        		} 
        		// The item must wrap an XBRLFactItem; its context is kept so
        		// getLastEvaluatedContext can report which fact supplied the entity.
        		lastEvaluatedContext=((XBRLFactItem)(XBRLFact)((XdmValue)value).getUnderlyingValue()).getContext() ;
        		
        		// get a copy of the entity
				return lastEvaluatedContext.getEntity().clone() ;
			
				
    		case SOURCE_SCHEME:
    			// select the variable
        		value = formula.getVariableValue(source, Aspects.ENTITYIDENTIFIER) ;
        		     
        		// a sequence is only allowed if the aspect is not covered; the first item is used
        		if (value instanceof XdmValue) {
        			if (((XdmValue)value).size()>1) {
            			if (xPathHelper.getSet().isCovered(source,Aspects.ENTITYIDENTIFIER)){
            				throw new XFxbrlfeSequenceSAVConflicts(source) ;
            			}
            		}
        			if (((XdmValue)value).size()>0) {
        				value=((XdmValue)value).itemAt(0) ;
        			} 
        		} 
        		lastEvaluatedContext=((XBRLFactItem)(XBRLFact)((XdmValue)value).getUnderlyingValue()).getContext() ;
        		
        		// get the entity (and change the scheme)
        		entity=lastEvaluatedContext.getEntity().clone() ;
        		// The entity was cloned first, so changing the scheme leaves the source fact's
        		// context untouched.
        		entity.setScheme(xPathHelper.evaluateString(schemeExpression)) ;
				return entity ;
    			
    			
    		case SOURCE_IDENTIFIER:
    			// select the variable
        		value = formula.getVariableValue(source, Aspects.ENTITYIDENTIFIER) ;
        		     
        		// a sequence is only allowed if the aspect is not covered; the first item is used
        		if (value instanceof XdmValue) {
        			if (((XdmValue)value).size()>1) {
            			if (xPathHelper.getSet().isCovered(source,Aspects.ENTITYIDENTIFIER)){
            				throw new XFxbrlfeSequenceSAVConflicts(source) ;
            			}
            		}
        			if (((XdmValue)value).size()>0) {
        				value=((XdmValue)value).itemAt(0) ;
        			} 
        		} 
        		lastEvaluatedContext=((XBRLFactItem)(XBRLFact)((XdmValue)value).getUnderlyingValue()).getContext() ;
        		
        		// get the entity (and change the identifier)
        		entity=lastEvaluatedContext.getEntity().clone() ;
        		entity.setIdentifier(xPathHelper.evaluateString(valueExpression)) ;
				return entity ;	// cloned so will not diplace the original
			
				
    		default:
    			// this code should not be executed
    			return null ;
    	}
    		
    }
    
    /**
     * Context of the fact used by the last getEntity call; null after a DATA evaluation or after
     * resetLastEvaluated.
     */
    public XBRLContext getLastEvaluatedContext() { return lastEvaluatedContext ;}
    
    public void resetLastEvaluated() { lastEvaluatedContext=null ;}
    
    /**
     * To be used by DefaultNode
     * @return the source QName which was found for this property (null if not present)
     */
    public QName getSource () { return source ; }
    
}
