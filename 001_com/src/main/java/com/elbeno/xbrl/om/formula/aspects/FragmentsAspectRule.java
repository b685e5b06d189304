package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIllegalUseOfUncoveredQName;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * <p>FragmentsAspectRule</p>
 * Implements Core Formula FragmentsRule
 */
public class FragmentsAspectRule extends CommonAspectRule implements ContextComponentRuleInterface{

	/**
	 * logical name of the rule
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2008/formula","occFragments","formula") ;
	
	/**
	 * list of fragements for rule
	 */
	private ArrayList<XdmNode> fragments=new ArrayList<XdmNode>() ;

	/**
	 * dimensional container
	 */
	private int container ;
	
	/**
	 * Creator
	 * @param aspect current XdmNode being processed  
	 * @param formula source Formula
	 * @param container what container we are at
	 * @throws XFxbrlfeIllegalUseOfUncoveredQName 
	 */
	public FragmentsAspectRule(XdmNode aspect,XBRLFormula formula,int container) throws XFxbrlfeIllegalUseOfUncoveredQName {
		
		super(aspect,formula) ;
		// Container tells context.add which part of the context receives these fragments.
		this.container=container ;
		
		 // build a list of available fragments
    	XdmSequenceIterator cIT=aspect.axisIterator(Axis.CHILD) ;
    	XdmNode child=null ;
    	// Every child node is kept in document order, and each becomes one fragment when the rule
    	// is applied.
    	while (cIT.hasNext()) {
    		child= (XdmNode) cIT.next() ;
    		fragments.add(child) ;
    	}
		
	}
	
	
	@Override
	/**
	 * Apply this aspect rule to the context
	 * @param context Context to ammend
	 * @param replace How to replace existing dimension 
	 * @throws XFValidationException
	 */
	public void updateDimensionsContainer(FContext context, boolean replace) throws XFValidationException {
		
		XdmNode fragment=null ;
		
		// Fragments are added in stored order; replace is passed through unchanged for each one.
		for (XdmNode node : fragments) {
			fragment=node ;
			context.add((XMLFragment)fragment.getUnderlyingNode(),container,replace);
		}
	}
	
	
	
}
