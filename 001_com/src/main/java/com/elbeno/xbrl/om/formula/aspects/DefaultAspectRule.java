/*
 * Supplies the value of one aspect by copying it from the fact bound to the rule's source
 * variable. Construction validates the source: with no source and implicit filtering off, it
 * raises the missing-rule error for the aspect, then it runs the common variable checks. Each
 * getter evaluates the variable for its aspect and rejects a multi-item value when the source
 * covers that aspect. It then takes the first item and reads the concept, period, entity, unit or
 * segment and scenario elements from that fact or its context, returning null when the item is not
 * a fact. getEntity also records the context it used until resetLastEvaluated.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeDefaultAspectValueConflicts;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingConceptRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingEntityIdentifierRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingPeriodRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingSAVForExplicitDimensionRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingSAVForTypedDimensionRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingUnitRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeSequenceSAVConflicts;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

/**
 * This executable object extracts the default value of those aspects for which only a source variable is specified.
 * That means that they are default aspect rules.
 *
 */
public class DefaultAspectRule extends CommonAspectRule implements ConceptAspectInterface, EntityIdentifierAspectInterface, PeriodAspectInterface, UnitAspectInterface, ContextComponentRuleInterface, DimensionAspectInterface, LocationAspectInterface {
	
	/**
	 * The aspect this rule supplies. It selects the missing-rule error and the validation, and in
	 * updateDimensionsContainer it decides whether segment or scenario elements are copied.
	 */
	private Aspect aspect;
	
	public DefaultAspectRule(Aspect aspect, XBRLFormula rule, XdmNode docRoot, int modelType) throws XFValidationException {
		super(docRoot,rule);
		this.aspect = aspect;
		
		//At a certain point, the dimension node set aspect rules store a QName and not a source...
		if (source == null){
			
				// A missing source is an error only when implicit filtering is off; otherwise the
				// rule is kept with a null source, and the common checks later return early.
				if (!rule.isImplicitFilter()){
					if (Aspects.CONCEPT.equals(aspect)){
						throw new XFxbrlfeMissingConceptRule(rule);
					}else if (Aspects.ENTITYIDENTIFIER.equals(aspect)){
						throw new XFxbrlfeMissingEntityIdentifierRule(rule);			
					}else if (Aspects.PERIOD.equals(aspect)){
						throw new XFxbrlfeMissingPeriodRule(rule);			
					}else if (Aspects.UNIT.equals(aspect)){
						throw new XFxbrlfeMissingUnitRule(rule);			
					}else if (Aspects.DIMENSION.equals(aspect)){
						// modelType 1 means an explicit dimension and 2 a typed dimension; any
						// other value throws nothing and construction continues.
						switch (modelType) {
						case 1: //explicit dimension
							throw new XFxbrlfeMissingSAVForExplicitDimensionRule(rule);			
						case 2: //typed dimension
							throw new XFxbrlfeMissingSAVForTypedDimensionRule(rule);
						}
					}
				}
				
		}
		if (rule != null && source != null){
			// Only a named source can form a dependency cycle, so this check is skipped when there
			// is no source.
			rule.checkCyclicDependencies(source);
		}

		//Only location is allowed to have no value...
		if (Aspects.LOCATION.equals(aspect)){
			// Location returns here, before checkVariableAsSource, so its source is never checked
			// as a fact variable.
			return ;
		}
		
		try{
		checkVariableAsSource(rule.getDocument(),aspect);// some checks are common with CommonAspectRule
		}catch(XFxbrlfeSequenceSAVConflicts n){
			throw new XFxbrlfeDefaultAspectValueConflicts(rule, aspect);
		}catch(XFValidationException vee){
			source = null;
			throw vee;
		}
		
	}
	

	private static final Logger log = Logger.getLogger(DefaultAspectRule.class);
	//this is the context of the result. It is updated with each getEntity call
	//and cleaned up by resetLastEvaluated
	private XBRLContext lastEvaluatedContext = null;
	
	@Override
	public XMLElementDefinition getConcept() throws XFValidationException {
		// The variable is evaluated for the concept aspect; a null or empty result yields null
		// before any sequence test.
		XdmValue value = formula.getVariableValue(source,Aspects.CONCEPT);
		
		XPathHelper ph = formula.getProcessor().getXPathHelper();
		if (XMLTools.isNullOrEmpty(value)) return null;
		
		// Two or more items are a conflict only when the source variable covers the concept.
		// Otherwise the first item is used: for three bound facts with the concept not covered,
		// the first fact's concept is returned.
		if (value instanceof XdmValue && value.size()>1 && ph.getSet().isCovered(source, Aspects.CONCEPT)) {
			throw new XFxbrlfeSequenceSAVConflicts(source);
		}		
		
		if (value instanceof XdmValue && value.size()>0)
			value = value.itemAt(0);
		
		// Assumes the first item's underlying value is a fact; a value that is not a node gives null.
		if (!(value instanceof XdmNode)){
			if (log.isTraceEnabled()) log.trace("Cannot get the concept of a value that is not a fact. Concept will be null.");
			return null;
		}
		return ((XBRLFact)value.getUnderlyingValue()).getElementDefinition();
	}
	
	public XBRLPeriod getPeriod()  throws XFValidationException {
		
		// There is no null test here: a null value fails both instanceof tests, getContext then
		// returns null, and the period is null.
		XdmValue ni = formula.getVariableValue(source,Aspects.PERIOD);
		
	
		XPathHelper ph = formula.getProcessor().getXPathHelper();
		if (ni instanceof XdmValue && ni.size()>1 && ph.getSet().isCovered(source, Aspects.PERIOD)) {
			throw new XFxbrlfeSequenceSAVConflicts(source);
		}		
		
		if (ni instanceof XdmValue && ni.size()>0)
			ni = ni.itemAt(0);

		XBRLContext context = getContext(ni);
		if (context==null){
			if (log.isTraceEnabled()) log.trace("Cannot get the context of a value that is not a fact. Period will be null.");
			return null;
		}
		return context.getPeriod();
	}
	
	public XBRLEntity getEntity() throws XFValidationException {
		XdmValue value = formula.getVariableValue(source,Aspects.ENTITYIDENTIFIER);
		
		XPathHelper ph = formula.getProcessor().getXPathHelper();
		if (value instanceof XdmValue && value.size()>1 && ph.getSet().isCovered(source, Aspects.ENTITYIDENTIFIER)) {
			throw new XFxbrlfeSequenceSAVConflicts(source);
		}		
		
		if (value instanceof XdmValue && value.size()>0)
			value = value.itemAt(0);
		
		// The context is stored before the null test, so a failed lookup also clears the context
		// kept from the previous call.
		lastEvaluatedContext = getContext(value);
		if (lastEvaluatedContext==null){
			if (log.isTraceEnabled()) log.trace("Context is null, cannot obtain the entity. null will be returned");
			return null;
		}
		return lastEvaluatedContext.getEntity(); 
	}

	public XBRLUnit getUnit() throws XFValidationException {
		XdmValue value = formula.getVariableValue(source,Aspects.UNIT);
		// Unlike the other getters, this one tests for null explicitly before the sequence check.
		if (value == null){
			return null;
		}
		
		XPathHelper ph = formula.getProcessor().getXPathHelper();
		if (value instanceof XdmValue && value.size()>1 && ph.getSet().isCovered(source, Aspects.UNIT)) {
			throw new XFxbrlfeSequenceSAVConflicts(source);
		}		
		
		if (value instanceof XdmValue && value.size()>0)
			value = value.itemAt(0);
		
		if (!(value instanceof XdmNode) && value instanceof XdmValue && value.size()==1)
			value = value.itemAt(0);
		
		if (!(value instanceof XdmNode)){
			if (log.isTraceEnabled()) log.trace("Cannot get the unit of a value that is not a fact. Unit will be null.");
			return null;
		}
		Object objValue = ((XBRLFact)((XdmNode)value).getUnderlyingNode());
		
		
		// Only numeric facts have a unit; any other fact yields null.
		if (!(objValue instanceof XBRLFactNumeric))	return null;
		
		return (((XBRLFactNumeric)objValue)).getUnit(); 
	}



	/**
	 * Returns the context of the fact represented by the value passed as parameter, or null if the value 
	 * is null, is not a node or is not a fact item. 
	 * @param value
	 * @return
	 */
	private XBRLContext getContext(XdmValue value) {
		//get the context of a concept value in the variable bound so it is possible to identify the entity,period and other explicit dimensions required
		
		if (value == null) return null;
		
		// A sequence that is not itself a node is reduced to its first item.
		if (!(value instanceof XdmNode) && value instanceof XdmValue && value.size()>=1)
			value = value.itemAt(0);
		
		
		
		if (!(value instanceof XdmNode)){
			if (log.isTraceEnabled()) log.trace("Cannot evaluate the context of something that is not a XdmNode representing a fact in the instance document!");
			return null;
		}
		Object objValue = ((XBRLFact)((XdmNode)value).getUnderlyingNode());
		// Facts that are not XBRLFactItem yield null, since a context is read here only from
		// items.
		if (!(objValue instanceof XBRLFactItem)) 
			return null;
		
		return ((XBRLFactItem)objValue).getContext(); 	
	}
 

	/**
	 * Updates the dimensions container of the FContext object passed as parameter with the segment or scenario
	 * elements of the context of the source variable value.
	 */
	public void updateDimensionsContainer(FContext fcontext, boolean callFromUncov) throws XFValidationException {
		// The variable is evaluated for this rule's own aspect, which also decides below which
		// part of the context is copied.
		XdmValue value = formula.getVariableValue(source,aspect);
		
		XBRLContext context =getContext(value);
		if (context == null){
			if (log.isTraceEnabled()) log.trace("Context is null, no segment or scenario elements will be added.");
			return;
		}
		
		XBRLDimensionsContainer dimensionContainer = null;
		int cont = 0;
		// Segment aspects copy from the entity's segment with container code 3, and scenario
		// aspects copy from the scenario with code 4. Any other aspect leaves the container null
		// and adds nothing.
		if(Aspects.NONXDTSEGMENT.equals(aspect) || Aspects.COMPLETESEGMENT.equals(aspect)){
			dimensionContainer = context.getEntity().getSegment();
			cont=3; //segment
		}else if(Aspects.NONXDTSCENARIO.equals(aspect) || Aspects.COMPLETESCENARIO.equals(aspect)){
			dimensionContainer = context.getScenario();
			cont=4; //scenario
		}
		
		if (dimensionContainer !=null){
			Iterator elements = dimensionContainer.getElements();
			while (elements.hasNext()) {
				 XMLFragment f = (XMLFragment)elements.next();
				// Each element is added as an XMLFragment under the container code, with false as
				// the third argument.
				fcontext.add(f, cont, false);
			}
		}
	}
	
	/**
	 * The context used by the most recent getEntity call, or null after resetLastEvaluated or when
	 * that call found no fact.
	 */
	public XBRLContext getLastEvaluatedContext(){
		return lastEvaluatedContext;
	}
	
	public void resetLastEvaluated(){
		lastEvaluatedContext = null;
	}


	@Override
	public void resolve(XMLElementDefinition element,FContext context, QName dim) throws XFValidationException {
		// Evaluates the source for this one dimension and builds a temporary FContext from the
		// element and the bound fact's context, which is null if there is none. It then copies
		// only dim's value and container into the caller's context.
		XdmValue value = formula.getVariableValue(source,Aspects.DIMENSION, new Aspect(dim));
		XBRLContext bc = getContext(value);
		FContext result = new FContext(element,bc);
		context.setDimension(dim, result.getDimension(dim), result.getDimensionContainer(dim));
	}


	@Override
	public QName getDimension() {
		// This rule has no dimension of its own; the dimension arrives as the argument to resolve.
		return null;
	}


	@Override
	public boolean isStaticConcept() {
		// The concept always comes from the fact bound at evaluation time, so it is never reported
		// as static.
		return false;
	}


	@Override
	public XBRLItem.PeriodType getPeriodType(XBRLItem item) {
		// The period type is the one declared on the item, not one taken from the source fact.
		return item.getPeriodType();
	}


	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.formula.aspects.LocationAspectInterface#getLocation(XBRLInstance)
	 */
	@Override
	public XBRLFactsList getLocation(XBRLInstance instance) {
		// The location is the instance root node, regardless of the source.
		return instance.getInstanceRootNode();
	}

	@Override
	public QName getSource() {
		// This may be null when implicit filtering allowed the source to be missing.
		return source;
	}
	

}
