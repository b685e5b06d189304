/*
 * Reads a table period aspect rule from its XML element, picks the forever, instant or duration
 * form, and later evaluates the stored XPath text into an XBRLPeriod for a given structural table.
 * The constructor sets the strategy and the expression strings once. getPeriod compiles them
 * against the table definition's parameters, binds variables through the table, evaluates them and
 * caches the result in evaluatedPeriod; getMember simply delegates to it. resetNode drops only
 * that cache so the next call re-evaluates, while clear also drops the expressions and the parent
 * node reference.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteIncompleteAspectRule;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.LinkedList;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * Específico do TABLE
 * Aspect rules /table:aspectRule/table:period	
 */
public class PeriodAspectRule implements PeriodAspectInterface 
	{
	/**
	 * O QNAME do ASPECTO
	 */
	public final static QName resourceName = new QName("http://xbrl.org/2008/formula","period", "formula");
	
	/**
	 * Names of the three child elements the constructor looks for under the rule element; each
	 * selects one strategy.
	 */
	public final static QName forever = new QName("http://xbrl.org/2008/formula","forever", "formula");
	public final static QName instant = new QName("http://xbrl.org/2008/formula","instant", "formula");
	public final static QName duration = new QName("http://xbrl.org/2008/formula","duration", "formula");
	
    /**
     * Only the local part of these is used, to read the value attribute of an instant child and
     * the start and end attributes of a duration child.
     */
    public final static QName value = new QName("value");
    public final static QName start = new QName("start");
    public final static QName end = new QName("end");
	
    /**
     * Codes for strategy; ERROR stays only when no recognised child exists, and then the
     * constructor throws.
     */
    private final static int ERROR = -1;
    
    private final static int TOKENFOREVER = 2;
    private final static int TOKENINSTANT = 3;
    private final static int TOKENDURATION = 4;
    
    /**
     * The constructor's checks run in order forever, instant, duration, so a later match
     * overwrites an earlier one: an element with both forever and instant children ends up as
     * TOKENINSTANT.
     */
    private int strategy = ERROR;    
    
	/**
	 * Instant period constructor (start//end period). 
	 * 
	 *  o	xf:instant (table:period/xf:instant/@value) 
	 *  o 	xf:start (table:period/xf:duration/@start)
	 *  o	xf:end (table:period/xf:duration/@end)
	 */
    private String expression1 = null;
    /**
     * Used only by the duration form, for the end expression; expression1 holds either the instant
     * value or the duration start.
     */
    private String expression2 = null;
	
	// xf:forever (table:period/xf:forever): nada a fazer
	
	private XBRLRuleNode parentNode;
	
	/**
	 * Resultado do processamento cacheado
	 */
	private XBRLPeriod evaluatedPeriod = null;
	
	/**
	 * The children of root decide the form; an attribute that is absent leaves its expression
	 * null, and this is not checked here.
	 */
	public PeriodAspectRule(XBRLRuleNode parentNode, XdmNode root) throws XTValidationException
		{
		this.parentNode = parentNode;
		
		// ordem de importância
		// o	xf:forever (table:period/xf:forever). 
	    net.sf.saxon.s9api.QName name = new net.sf.saxon.s9api.QName(forever.getNamespaceURI(),forever.getLocalPart());										
		// Only the presence of a forever child matters, because that form carries no expression.
		if(root.axisIterator(Axis.CHILD, name).hasNext())
			{
			strategy = TOKENFOREVER;
			}

		// o	xf:instant (table:period/xf:instant/@value ) 
	    name = new net.sf.saxon.s9api.QName(instant.getNamespaceURI(),instant.getLocalPart());										
	    XdmSequenceIterator children = root.axisIterator(Axis.CHILD, name);
	    if(children.hasNext() )
	    	{
	    	// Only the first matching child is read; any further instant children are ignored.
	    	XdmNode node = (XdmNode) children.next();
	    	expression1 = node.getAttributeValue(new net.sf.saxon.s9api.QName(value.getLocalPart()));
			strategy =  TOKENINSTANT;
			}
		
		// o xf:finite-duration (table:period/xf:duration (@start, @end )
	    name = new net.sf.saxon.s9api.QName(duration.getNamespaceURI(),duration.getLocalPart());										
	    children = root.axisIterator(Axis.CHILD, name);
	    if(children.hasNext() )
	    	{
	    	XdmNode node = (XdmNode) children.next();
	    	expression1 = node.getAttributeValue(new net.sf.saxon.s9api.QName(start.getLocalPart()));
	    	expression2 = node.getAttributeValue(new net.sf.saxon.s9api.QName(end.getLocalPart()));
			// Because duration is checked last, it replaces the expression1 set by an instant
			// child when both are present.
			strategy =  TOKENDURATION;
			}
	    
		// houve erro
		if(strategy == ERROR)
			{
			// Reached when none of the three children was found; the error carries the processor's
			// specification version and the parent node.
			throw new XTxbrlteIncompleteAspectRule(parentNode.getProcessor().getSpecificationVersion(), parentNode);
			}	
		} 

	/*
	 * PeriodDependent
	 */
	@Override
	public XBRLItem.PeriodType getPeriodType(XBRLItem un)
		{
		// The fact argument is ignored; the answer depends only on the strategy chosen at
		// construction.
		if(strategy == TOKENINSTANT)
			{
			return XBRLItem.PeriodType.INSTANT;
			}

		if(strategy == TOKENDURATION)
			{
			return XBRLItem.PeriodType.DURATION;
			}
		
		// TODO melhorar isso aqui
		if(strategy == TOKENFOREVER)
			{
			// The forever form is reported as a duration.
			return XBRLItem.PeriodType.DURATION;
			}

		// Only reached if strategy is still ERROR, which the constructor rejects by throwing.
		return XBRLItem.PeriodType.UNDEFINED_PERIOD_TYPE;
		}

	/**
	 * Avalia o período da regra, cacheando o resultado.
	 */
	@Override
    public XBRLPeriod getPeriod(XBRLStructuralTable table)
    	{
    	// se houver valor cacheado usa
		if (evaluatedPeriod != null)
			{
			// Only a non-null result is cached, so an evaluation that produced nothing is
			// attempted again on each call.
			return evaluatedPeriod;	
			}

		// precisa definir as variaveis no XpathExeecutable
        LinkedList formulaVariables = new LinkedList<>();
        // Each compile fills its own variable list, so the duration form needs a second list for
        // its end expression.
        LinkedList formulaVariables2 = new LinkedList<>();
		
		// instant ou duration
		if (strategy == TOKENINSTANT)
			{             
	        // compila o XPath da regra
	        XPathExecutable expression = XBRLTableProcessor.compileFormulaExpression(
	        		expression1, 
	        		table.getTableDefinition(), 
	        		table.getTableDefinition().getParameterNames(), 
	        		formulaVariables);    
	        // When compilation yields no executable, nothing is evaluated and the method returns
	        // null.
	        if(expression != null)
	        	{
				XPathSelector selector = expression.load();   

				// atualiza as variaveis do XPath em função do set de regras sendo verificado
		        LinkedList boundVariables = new LinkedList<>(formulaVariables);
		        // Variables from the compiled expression are bound first to table parameters, then
		        // to formula parameters, using a copy of the list filled during compilation.
		        table.bindVariablesToParameters(selector, boundVariables);
		        table.bindVariablesToFormulaParameters(selector, boundVariables);
				
				// avalia formula
				XdmItem xdmResult;
				try 
					{
					// evaluateSingle gives null for an empty sequence, which leaves the cache
					// empty and the method returning null.
					xdmResult = selector.evaluateSingle();
	        		// retorna um periodo - resultado tem que ser um date
					if(xdmResult != null)
						{
						// The single-string constructor builds an instant period from the result's
						// string value, in the parent node's container.
						evaluatedPeriod = new XBRLPeriod(parentNode.getContainer(), xdmResult.getStringValue());
						}
					} 
				catch (SaxonApiException e) 
					{
					// Saxon failures are wrapped with code 530 into an unchecked exception, so
					// getPeriod declares no checked exception.
					throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
					}
		        
	        	}
			}
		else if(strategy == TOKENDURATION)
			{
	        // compila o XPath da regra
	        XPathExecutable expression1 = XBRLTableProcessor.compileFormulaExpression(
	        		this.expression1, 
	        		table.getTableDefinition(), 
	        		table.getTableDefinition().getParameterNames(), 
	        		formulaVariables);    

	        // The local executables shadow the fields, which is why the source text is read
	        // through this.expression1 and this.expression2.
	        XPathExecutable expression2 = XBRLTableProcessor.compileFormulaExpression(
	        		this.expression2, 
	        		table.getTableDefinition(), 
	        		table.getTableDefinition().getParameterNames(), 
	        		formulaVariables2);    
			
	        // Both start and end must compile, otherwise no period is built.
	        if(expression1 != null && expression2 != null)
	        	{
				XPathSelector selector1 = expression1.load();   
				XPathSelector selector2 = expression2.load();   

				// atualiza as variaveis do XPath em função do set de regras sendo verificado
		        LinkedList boundVariables1 = new LinkedList<>(formulaVariables);
		        table.bindVariablesToParameters(selector1, boundVariables1);
		        table.bindVariablesToFormulaParameters(selector1, boundVariables1);

		        LinkedList boundVariables2 = new LinkedList<>(formulaVariables2);
		        table.bindVariablesToParameters(selector2, boundVariables2);
		        table.bindVariablesToFormulaParameters(selector2, boundVariables2);

				// avalia formula
				XdmItem xdmResult1;
				XdmItem xdmResult2;
				try 
					{
					xdmResult1 = selector1.evaluateSingle();
					xdmResult2 = selector2.evaluateSingle();
					// If either side evaluates to an empty sequence, the period stays null rather
					// than being half-built.
					if(xdmResult1 != null && xdmResult2 != null)
						{
						// retorna um periodo - resultado tem que ser uma data
						evaluatedPeriod =  new XBRLPeriod(parentNode.getContainer(), xdmResult1.getStringValue(), xdmResult2.getStringValue());
						}
					} 
				catch (SaxonApiException e) 
					{
					throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
					}
	        	}
			}
		else if(strategy == TOKENFOREVER)
			{
			// The forever form needs no XPath; the boolean constructor builds it directly.
			evaluatedPeriod =  new XBRLPeriod(parentNode.getContainer(), true);
			}
			
		// null se não foi possível avaliar
		return evaluatedPeriod;
    	}	
    
	/**
	 * Id do aspecto 
	 */
	@Override
    public Object getAspectClashIdentity()
    	{
    	// Returns the same constant as getAspectType, so every period rule reports the same clash
    	// identity.
    	return 16;
    	}
	
	/**
	 * @return tipo do aspecto (período)
	 */
	@Override
	public int getAspectType ()
		{
		return 16;
		}
    
	@Override
	public String toString()
		{
		StringBuilder builder = new StringBuilder();
		
		// A fixed prefix followed by strategy-specific text with the raw expressions.
		builder.append("Period Aspect Rule ");
        
		if(strategy == TOKENINSTANT)
	        {
	        builder.append("evaluate instant=");
	        builder.append(expression1);
	        }
		else if (strategy == TOKENDURATION)
	        {
	        builder.append("evaluate period start=");
	        builder.append(expression1);
	        builder.append(" evaluate period end=");
	        builder.append(expression2);
	        }
		else if (strategy == TOKENFOREVER)
	        {
	        builder.append("forever");
	        }

	    return builder.toString();
		}

	/*
	 * TODO ver se usa isso aqui
	 */
	@Override
	public XBRLPeriod getMember(XBRLStructuralTable table, CellHeader[] vectorOfOpenStructures) throws XTValidationException
		{
		// get cached result
		return this.getPeriod(table);
		}
	
	/**
	 * Clears only the cached period; the strategy and expressions stay, so the next getPeriod call
	 * re-evaluates against the table it is given.
	 */
	@Override
	public void resetNode()
		{
		this.evaluatedPeriod = null;
		}

	/**
	 * Drops the cache, the expressions and the parent reference; the strategy is left unchanged.
	 */
	@Override
	public void clear()
		{
		this.evaluatedPeriod = null;
		// Parts of Period Aspect Rule
		this.expression1 = null;
		this.expression2 = null;
		this.parentNode = null;
		}
	}
