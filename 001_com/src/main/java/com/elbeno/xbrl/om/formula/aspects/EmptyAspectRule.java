/*
 * occEmpty rule: applying it empties the whole FContext through clear(), whatever the flag says,
 * leaving no context data from earlier rules.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIllegalUseOfUncoveredQName;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class EmptyAspectRule extends CommonAspectRule implements ContextComponentRuleInterface {

	public static final QName resourceName = 
			new QName("http://xbrl.org/2008/formula", "occEmpty", "formula");

	public EmptyAspectRule( XdmNode node, XBRLFormula formula
			) throws XFxbrlfeIllegalUseOfUncoveredQName {
		super(node,formula);
	}
	
    @Override
    public void updateDimensionsContainer(FContext fcontext, boolean bd) throws XFValidationException {
    		fcontext.clear();
    }

}
