package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.XBRLFilterUse;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.XBRLVariableFormulaEvaluable;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIncompleteConceptRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeSequenceSAVConflicts;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaConceptFilter;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

import org.apache.log4j.Logger;

/**
 * Concept aspect rule. The concept comes from a source variable, a formula:qname child or a
 * formula:qnameExpression child.
 */
public class ConceptAspectRule extends CommonAspectRule implements ConceptAspectInterface {
	
	public static Logger log = Logger.getLogger(ConceptAspectRule.class);
	
	public static final QName resourceName = new QName("http://xbrl.org/2008/formula" , "concept", "formula");

	
	private static final int ERROR     =-1;//The rule does not have properly defined either : source, qname or expression
	private static final int SOURCE    = 1;//The rule references a variable as source.
	private static final int QNAME     = 2;//The rule contains a QName.
	private static final int EXPRESSION= 3;//The rule contains an expression that will be evaluated. 
	
	/**
	 * Each definition found later overwrites the strategy. Precedence is therefore expression over
	 * qname over source, and the constructor throws if none is found.
	 */
	private int strategy =ERROR;
	
	private String expression = null;
	
	public ConceptAspectRule(XBRLFormula rule, XdmNode docRoot) throws XFValidationException {
		
		super(docRoot,rule);
		
		boolean probablyCorrect = false;
		
		if (source != null) {
			strategy = SOURCE;
			probablyCorrect = true; 
		}
		
		net.sf.saxon.s9api.QName ln = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "qname");
		XdmSequenceIterator iterator = docRoot.axisIterator(Axis.CHILD, ln);
		if (iterator.hasNext()) {
			XdmNode node = (XdmNode)iterator.next();
			
			try {
				// The qname child reuses the source field. Under QNAME, source holds a concept
				// name, not a variable name.
				source = XMLTools.javaxQName((QNameValue)node.getTypedValue().getUnderlyingValue());
				} catch (SaxonApiException e) {throw new XFxbrlfeIncompleteConceptRule(docRoot);}

			strategy = QNAME;
			
			probablyCorrect = true;
		}
		
		
		//qname expression
		ln = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "qnameExpression");
		iterator = docRoot.axisIterator(Axis.CHILD, ln);
		if (iterator.hasNext()) {
			expression = iterator.next().getStringValue();
			// The expression is compiled once, when the rule is built; getConcept evaluates the
			// stored string.
			rule.compileFormulaExpression(expression,true,true);
			strategy = EXPRESSION;
			probablyCorrect = true; 
		}
		
		// Variable checks apply only when the source attribute is the sole definition; a qname or
		// expression child skips them.
		if (strategy == SOURCE){ //we need to check variables in this case
			checkVariableAsSource(docRoot,Aspects.CONCEPT);
		}

		if (!probablyCorrect){//means no source, qname or expression have been found
			throw new XFxbrlfeIncompleteConceptRule(docRoot);
		}
	}
	
	public XMLElementDefinition getConcept() throws XFValidationException {
		switch (strategy){
		case SOURCE : 
		{
			XBRLVariableFormulaEvaluable bv =  formula.getVariableResource(source);
			//Obtain the first filter containing the concept in scope
			
			Collection<XBRLFilterUse> icolfilterps = bv.getFilters(Aspects.CONCEPT);
			// Only the first concept filter of the source variable is used; the loop returns on
			// its first element.
			for (XBRLFilterUse filterUse : icolfilterps) {
				QName conceptName = ((XBRLFormulaConceptFilter)filterUse.getFilter()).getConceptName();
				return formula.getContainer().getConcept(conceptName);
			}
			
			//or the concept of the first fact of the value 
			XdmValue value = formula.getVariableValue(source);

			//here we verify if the variable has covered concept 
			XPathHelper ph = formula.getProcessor().getXPathHelper();
			
			// More than one bound fact conflicts only if the source covers the concept aspect.
			// Otherwise the first item is used.
			if (value instanceof XdmValue && value.size()>1 && ph.getSet().isCovered(source, Aspects.CONCEPT)) {
				throw new XFxbrlfeSequenceSAVConflicts(source);
			}		
			
			if (value instanceof XdmValue && value.size()>0)
				value = value.itemAt(0);
			
			// A value that is not a node, such as an atomic result, yields no concept.
			if (value instanceof XdmNode){
				//it will get the concept from the very first fact
				XBRLFact fact = (XBRLFact)((XdmNode)value).getUnderlyingNode();
				
				return fact.getElementDefinition();
			}else return null;
		}
		case QNAME : 
			//TODO : validate also in the DTS.
			return formula.getContainer().getConcept(source);
		case EXPRESSION : 
			XPathHelper ph = formula.getProcessor().getXPathHelper();
			//qnameExpression ... the interpretation is done as a XPath2 expression, using node set context, and XPath2 functions.
			XdmValue vq = ph.evaluateNode(expression);

			// Assumes the expression evaluates to a QName value.
			QNameValue qnv = (QNameValue)vq.getUnderlyingValue();
			
			return formula.getContainer().getConcept(XMLTools.javaxQName(qnv));
		default : 
			return null;
		}//end of switch
	}
	
	/**
	 * Indicates whether the source does not depend on the concept of a fact instance
	 * @return
	 * @throws XFValidationException 
	 */
	public boolean isStaticConcept() throws XFValidationException{
		if (strategy == QNAME) return true;//the qname aspect rule is definitely static 
		if (strategy == EXPRESSION) return false;//the concept aspect rule uses an expression... that most probably gets its value from the context or a variable. 
		// For a source, the concept is static only when the variable's first concept filter
		// depends on the DTS alone. No variable, no filter or a null filter give false.
		XBRLVariableFormulaEvaluable bv =  formula.getVariableResource(source);
			
		if (bv == null) return false;
			
		Collection<XBRLFilterUse> icolfilterps = bv.getFilters(Aspects.CONCEPT);
		Iterator<XBRLFilterUse> it = icolfilterps.iterator();
		if (!it.hasNext()) return false;
		XBRLFormulaConceptFilter filter = (XBRLFormulaConceptFilter)it.next().getFilter();
		if (filter == null) return false;
		return filter.isDTSDependantOnly();
	}
}
