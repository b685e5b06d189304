/*
 * Tells whether the filing indicator whose code is the string value of the first argument is
 * positive. The code is looked up in the filing-indicator map of the processor that the container
 * registers under "EBA". The answer is true only when the entry's mode is INCLUDE or INCLUDEFORCE.
 * It is false when no such processor exists, when the code has no entry, or when the entry has any
 * other mode.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.adins.eba.EBAProcessor;
import com.elbeno.xbrl.adins.eba.FilingIndicatorsInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_positive_filing_indicator extends XFFunction {

	public XFI_positive_filing_indicator() {
		super();
	}

	@Override
	public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
		// Not folded at compile time: the filing indicators are those of the instance under
		// evaluation at run time.
		return this;
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		// The cast expects whatever is registered under "EBA" to be an EBAProcessor.
		EBAProcessor dfProcessor = (EBAProcessor) this.getFormulaProcessor().getContainer().getProcessor("EBA");
		if (dfProcessor != null) {
			FilingIndicatorsInfo info = dfProcessor.getFilingIndicatorsInfo().get(item.getStringValue());
			return BooleanValue.get((info != null) &&  
					(info.getMode() == EBAProcessor.FilingSerializationMode.INCLUDE || 
							info.getMode() == EBAProcessor.FilingSerializationMode.INCLUDEFORCE)); 
		} else {
			return BooleanValue.FALSE;
		}
	}

}
