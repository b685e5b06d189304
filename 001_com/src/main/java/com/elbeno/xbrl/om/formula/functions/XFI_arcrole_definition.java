/*
 * Looks up the definition text of an arcrole type, using the first argument's string value as the
 * arcrole URI and asking the container for the arcrole types declared with it.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class XFI_arcrole_definition extends XFFunction  {

	private static final long serialVersionUID = -7224182589857529051L;

	@Override
	public StringValue evaluateItem(XPathContext xpc) throws XPathException {
		StringValue arg = (StringValue) (argument[0])
				.evaluateItem(xpc);

		// get the arcrole type
		List<XBRLArcroleType> arcroleTypes = getFormulaProcessor().getContainer()
				.getArcroleType(arg.getStringValue());
		// When no arcrole type is declared for the URI, null is returned, which XPath sees as the
		// empty sequence.
		if (arcroleTypes.isEmpty())
			return null;
		
		// the first arcrole type is used
		String def = arcroleTypes.get(0).getDefinition();
		if (def == null)
			return null;
		
		return new StringValue(def);
	}
}
