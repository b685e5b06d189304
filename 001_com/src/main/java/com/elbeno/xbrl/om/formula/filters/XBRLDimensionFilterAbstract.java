/*
 * Base behaviour for dimension filters. It reads the filtered dimension from the first element
 * under df:dimension, either as a literal QName or as an expression. It keeps the XPath term
 * produced by the subclass's compileFilter, and if compilation was deferred it retries when the
 * term is requested. The dimension it resolves drives both the related aspect and the HTML tool
 * tip. getDimension and getRelatedAspect rely on readDimension having run, since dimensionEval is
 * null until then.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;

/** 
 * XBRL abstract dimension filter 
 *
 */

public abstract class XBRLDimensionFilterAbstract extends XBRLFormulaFilterBase {
	/**
	 * Class UID
	 */
	private static final long serialVersionUID = -2880396017784824889L;
	/**
     * XPath term that corresponds to this filter
     */
    protected String xpathTerm=null;

    /**
     * QName value
     */
    protected QNameValue  dimension=null;

    /**
     * Constructor
     * @param provider Processor
     * @param node Resource
     */
    public XBRLDimensionFilterAbstract(XBRLFormulaProcessor provider,XBRLResource node) {
        super(provider,node);
    }

    /** Dependent variables set
     */
    protected HashSet<QName> requiredVariables=new HashSet<QName>(); 

    @Override
    public Set<Aspect> getRelatedAspect() {
    	// The set holds a single aspect keyed by the resolved dimension, so this inherits every
    	// precondition of getDimension.
    	return Aspects.make(new Aspect(getDimension()));
    }
	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> varsOnStack) throws XFValidationException {
        // Deferred compilation is retried with the variables now on the stack. The flag stays set
        // until compileFilter returns true, so later calls keep retrying, and xpathTerm stays null
        // until a compile succeeds.
        if (bDelayedCompilation) {
            bIsCompiled=compileFilter(varsOnStack);
            bDelayedCompilation=!bIsCompiled;
        }
		return xpathTerm;
	}
	
    /** Expression to be read for the dimension name
     */
    protected String dimensionExpression=null;

    /**
     * Result of the last readDimension call; its mode decides whether dimension or
     * dimensionExpression is meaningful.
     */
    protected XBRLFormulaFilterCommon.ClsEvaluationResult dimensionEval=null;
    
    /**
     * Read the dimension name
     * @param varsOnStack Variables currently available on stack
     * @throws XFValidationException 
     */
    protected void readDimension(Collection<net.sf.saxon.s9api.QName> varsOnStack) throws XFValidationException {
        // The first element child of df:dimension is evaluated, and requiredVariables and the
        // stack variables are passed along for it.
        dimensionEval=XBRLFormulaFilterCommon.getQName("_rs__df:dimension/_rs__df:*[1]", this, this, requiredVariables, varsOnStack);
        
        switch (dimensionEval.mode) {
            case QNAME:
                dimension=dimensionEval.qname;
                break;
            case EXPRESSION:
                dimensionExpression=dimensionEval.expression;
                break;
            // For any other mode both fields keep their previous values, and getDimension will
            // then throw.
            default:
                break;
        }        
    }
    
    /**
     * Retrieve dimension object (on a second stage)
     * @return Dimension object
     */
    public QName getDimension() {
        if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.QNAME) {
            return XMLTools.javaxQName(dimension);
        }
        else if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.EXPRESSION) {
            // For a filter that can be resolved from the DTS alone, the first DTS-derived value is
            // returned and the expression is not evaluated.
            if (isDTSDependantOnly())
                return (QName) getAspectDistinctValuesFromDTS().iterator().next();
            else
				// The dimension expression is evaluated and its result is expected to be a
				// QNameValue.
				return XMLTools.javaxQName((QNameValue) getProcessor().getXPathHelper().evaluateNode(dimensionExpression).getUnderlyingValue());
        }
        // Reached only when the mode is neither QNAME nor EXPRESSION.
        throw new RuntimeException("Unable to determine the dimension");
    }
    
    protected abstract String getFilterToolTipType();
    protected abstract String getFilterToolTipExtra();
    
    /**
     * Get tool tip text
     * @return Tool tip HTML text
     */
    @Override
    public String getToolTipText() {
        StringBuilder sb=new StringBuilder();
        sb.append("<html>");
        sb.append("<body>");
        sb.append("<p>");

        sb.append(getFilterToolTipType());
        
        sb.append("<br/>");
        sb.append(Messages.getString("XBRLMatchDimensionFilter.dimension"));
        sb.append(": ");
        // The dimension's concept definition is looked up in the container so its label, not its
        // QName, is shown.
        XMLElementDefinition n=this.getContainer().getConcept(this.getDimension());
        sb.append(LabelsProviderInstance.getLabelsProvider().getLabel(n));

    	// Subclass detail goes on its own line, and only when the subclass returns non-null.
    	String tmp=getFilterToolTipExtra();
    	if (tmp!=null) {
            sb.append("<br/>");
    		sb.append(tmp);
    	}

        sb.append("</p>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }
}
