/*
 * Looks up role types in the DTS container by the string value of the first argument and returns
 * the definition text of the first match. If no role type matches, or the first match has no
 * definition, the result is null, which Saxon treats as the empty sequence.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class XFI_role_definition extends XFFunction {

	private static final long serialVersionUID = 9061064973078702055L;
	
	public XFI_role_definition() {
		super();
	}

	@Override
	public StringValue evaluateItem(XPathContext context) throws XPathException {
		StringValue role = (StringValue) argument[0].evaluateItem(context);
		List l = this.getFormulaProcessor().getContainer().getRoleType(role.getStringValue());
		if (l.isEmpty()) {
			return null;
		} else {
			// When several role types share the URI, only the first in the list is used.
			String def = ((XBRLRoleType) l.get(0)).getDefinition();
			if (def == null) {
				return null;
			} else {
				return new StringValue(def);
			}
		}
	}

}
