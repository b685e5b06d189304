/*
 * Turns an entity identifier rule element into an entity by evaluating its scheme and value XPath
 * expressions against a structural table. The constructor reads both expression texts from the
 * element's attributes and rejects the rule if either is missing. getEntity, which getMember also
 * reaches, compiles, binds and evaluates them on first use and caches the result. resetNode drops
 * the cache so the next call evaluates again, while clear also drops the expressions.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteIncompleteAspectRule;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

public class EntityIdentifierAspectRule implements EntityIdentifierAspectInterface {

	public static final QName resourceName=new QName("http://xbrl.org/2008/formula", "entityIdentifier", "formula");

	private static final int ERROR = -1;

	private static final int DATA = 2;

	private String schemeExpression = null;
	private String valueExpression = null;
	private int strategy = ERROR;

	protected XBRLRuleNode parentRule;

	/**
	 * Cache filled by getEntity. It stays null while either expression fails to compile, so each
	 * later call tries again.
	 */
	private XBRLEntity evaluatedEntity = null;

	public EntityIdentifierAspectRule(XBRLRuleNode parentRule, XdmNode aspectElement) throws XTValidationException  {
		this.parentRule = parentRule;

		strategy = DATA;

		// check scheme attribute
		net.sf.saxon.s9api.QName sName = new net.sf.saxon.s9api.QName("scheme");
		XdmSequenceIterator xsi = aspectElement.axisIterator(Axis.ATTRIBUTE, sName);
		if (xsi.hasNext()){
			schemeExpression = xsi.next().getStringValue();
		}

		// check value attribute
		net.sf.saxon.s9api.QName vName = new net.sf.saxon.s9api.QName("value");
		xsi = aspectElement.axisIterator(Axis.ATTRIBUTE, vName);
		if (xsi.hasNext()){
			valueExpression = xsi.next().getStringValue();
		}

		// A rule with scheme but no value, or value but no scheme, is rejected here, so getEntity
		// can count on both expression texts being set until clear is called.
		if (strategy == DATA && (schemeExpression == null || valueExpression == null)) {
			throw new XTxbrlteIncompleteAspectRule(parentRule.getProcessor().getSpecificationVersion(), parentRule);
		}

		if (strategy == ERROR){
			throw new XTxbrlteIncompleteAspectRule(parentRule.getProcessor().getSpecificationVersion(), parentRule);
		}
	}

	@Override
	public XBRLEntity getEntity(XBRLStructuralTable structuralTable) {
		if (evaluatedEntity == null) {
			switch (strategy) {

			case DATA: {

				Vector<QName> schemeVariables=new Vector<QName>();
				// Both expressions are compiled against the table definition and its parameter
				// names, each with its own fresh vector.
				XPathExecutable schemeExp=XBRLTableProcessor.compileFormulaExpression(schemeExpression, structuralTable.getTableDefinition(), structuralTable.getTableDefinition().getParameterNames(), schemeVariables);

				Vector<QName> valueExpressionVariables = new Vector<QName>();
				XPathExecutable valueExp = XBRLTableProcessor.compileFormulaExpression(valueExpression, structuralTable.getTableDefinition(), structuralTable.getTableDefinition().getParameterNames(), valueExpressionVariables);

				if (schemeExp != null && valueExp != null) {
					try {
						XPathSelector schemeSelector=schemeExp.load();
						XPathSelector valueSelector=valueExp.load();

						// bind variables
						Vector<QName> schemeSelectorExpressionVariables = new Vector<QName>(schemeVariables);
						structuralTable.bindVariablesToParameters(schemeSelector, schemeSelectorExpressionVariables);
						structuralTable.bindVariablesToFormulaParameters(schemeSelector, schemeSelectorExpressionVariables);

						Vector<QName> valueSelectorExpressionVariables = new Vector<QName>(valueExpressionVariables);
						structuralTable.bindVariablesToParameters(valueSelector, valueSelectorExpressionVariables);
						structuralTable.bindVariablesToFormulaParameters(valueSelector, valueSelectorExpressionVariables);
	
						// evaluate expression
						evaluatedEntity = new XBRLEntity(parentRule.getContainer(), schemeSelector.evaluateSingle().getStringValue(), valueSelector.evaluateSingle().getStringValue(), null);
					} catch (SaxonApiException e) {
						// Saxon failures come out as an unchecked XTRuntimeException wrapping a
						// validation exception with code 530, so getEntity declares no checked
						// exception.
						throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
					}
				}
				break;
			}
			}
		}

		// If error, return evaluatedEntity == null
		return evaluatedEntity;
	}

	@Override
	public Object getAspectClashIdentity() {
		return 8;
	}

	@Override
	public int getAspectType() {
		return 8;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Entity Identifier Aspect Rule ");
		sb.append("schemeExp=");
		sb.append(schemeExpression);
		sb.append(" valueExp=");
		sb.append(valueExpression);

		return sb.toString();
	}


	// AspectInterface
	@Override
	public XBRLEntity getMember(XBRLStructuralTable structuralTable, CellHeader[] moduleCombiHeaders) {
		// The headers are ignored: the rule yields one entity per evaluation, whichever cell asks.
		return getEntity(structuralTable);
	}
	
	@Override
	public void resetNode() {
		evaluatedEntity = null;
	}
	
	@Override
	public void clear() {
		evaluatedEntity = null;
		schemeExpression = null;
		valueExpression = null;
	}
	
}
