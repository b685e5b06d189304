/*
 * Holds one measure expression taken from a unit rule element and evaluates it into an XBRLUnit
 * with a single numerator. The constructor reads the measure attribute; when it is present, the
 * strategy becomes ACTIONS, and otherwise getUnit returns null. getUnit compiles the expression
 * against the table definition's parameters, evaluates it, converts the QName result and caches
 * the unit; getMember delegates to it. resetNode drops only the cache, while clear also drops the
 * code, expression, parent and strategy.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Vector;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.value.QNameValue;

/**
 * TABLE 10 Table
 * Medida: um qname especifico
 */
public class UnitAction implements UnitAspectInterface
	{
	/**
	 * Stays ERROR unless a measure attribute was found; only ACTIONS leads to any evaluation in
	 * getUnit.
	 */
	private UnitAspectRule.UnitStrategyType strategy = UnitAspectRule.UnitStrategyType.ERROR;
	
	// zero ou uma acao
	private UnitAspectRule.UnitOperationType code;

	// measure
	private String measureExpression;

	private XBRLRuleNode parentNode;

	
	/**
	 * Resultado do processamento cacheado
	 */
	private XBRLUnit evaluatedUnit = null;

	/**
	 * The operation code is stored as given and only returned through getCode; it does not affect
	 * evaluation here.
	 */
	public UnitAction(XBRLRuleNode parentNode, UnitAspectRule.UnitOperationType code, XdmNode root)
	throws XTValidationException
		{
		this.parentNode = parentNode;
		this.code = code;
		
		// o	measure (0..1)
		this.measureExpression = root.getAttributeValue(new QName("measure"));	
		if(this.measureExpression != null)
			{
			this.strategy = UnitAspectRule.UnitStrategyType.ACTIONS;
			}
		} 

	@Override
	public XBRLUnit getUnit(XBRLStructuralTable table)
		{
		// se houver valor cacheado usa
		if (evaluatedUnit != null)
			{
			// A cached unit is returned as is; a null result is never cached, so it is recomputed
			// on each call.
			return evaluatedUnit;	
			}

		switch (this.strategy)
			{
			case ACTIONS :
				{
		        // compila o XPath da regra --  <uf:measure function="xs:QName">$orig</uf:measure>
				// precisa definir as variaveis no XpathExeecutable
		        Vector variables = new Vector<>();
		        XPathExecutable expression = XBRLTableProcessor.compileFormulaExpression(
		        		measureExpression, 
		        		table.getTableDefinition(), 
		        		table.getTableDefinition().getParameterNames(), 
		        		variables);   

				XPathSelector selector = expression.load();   

				// avalia formula
				XdmItem xdmResult;
				try 
					{
					xdmResult = selector.evaluateSingle();
					// An empty result leaves the cache null and the method returns null.
					if (xdmResult == null)
						break;
					// The measure is expected to yield an xs:QName, for example with
					// function="xs:QName". Its value becomes the only numerator, and the
					// denominators are passed as null.
					QNameValue x = (QNameValue) xdmResult.getUnderlyingValue();
					Vector<javax.xml.namespace.QName> numerators = new Vector<javax.xml.namespace.QName>();
					numerators.add(XMLTools.javaxQName(x));

					evaluatedUnit =  new XBRLUnit(this.parentNode.getContainer(), numerators, null);
					} 
				catch (SaxonApiException e) 
					{
					// Evaluation errors are printed and not rethrown, so getUnit then returns
					// whatever is cached, which is null here.
					e.printStackTrace();
					}
		        
				break;
				}
			default:
				break;
			}

		return evaluatedUnit;
		}
	

	/**
	 * @return a operacao da unidade
	 */
	public UnitAspectRule.UnitOperationType getCode()
		{
		return this.code;
		}

	/**
	 * Id do aspecto 
	 */
	@Override
    public Object getAspectClashIdentity()
    	{
    	// Returns the same constant as getAspectType, so every UnitAction reports the same clash
    	// identity.
    	return 4;
    	}

    /**
	 * Retorna o tipo deste aspecto (unidade)
	 */
	@Override
    public int getAspectType()
		{
		return 4;
		}
    
	@Override
	public XBRLUnit getMember(XBRLStructuralTable table, CellHeader[] vectorOfOpenStructures) 
		{		
		return this.getUnit(table);	
		}

	@Override
	public void resetNode()
		{
		// Only the cached unit is dropped; the next getUnit call re-evaluates the measure
		// expression.
		this.evaluatedUnit = null;
		}

	@Override
	public void clear()
		{
		this.code = null;
		this.evaluatedUnit = null;
	    this.measureExpression = null;
		this.parentNode = null;
		this.strategy = null;
		}	
	}
