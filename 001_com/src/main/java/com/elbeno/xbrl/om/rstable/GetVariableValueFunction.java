/*
 * XPath extension function that returns the application variable named by the first argument. It
 * falls back to the optional second argument when no variables manager is reachable through the
 * application context, or when the manager holds nothing under that name.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.dts.HasVariablesManager;
import com.elbeno.xbrl.dts.IVariablesManager;
import com.elbeno.xbrl.gui.basic.AppContext;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public class GetVariableValueFunction extends RSTableFunction {
	
	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException {
		
		// get first argument 
		final Item nameItem   = argument[0].evaluateItem(context);
		
		Item defaultItem = null;
		if (argument.length>1) {
			defaultItem = argument[1].evaluateItem(context);
		}
		
		String name   = nameItem.getStringValue();

		Item item = defaultItem;
		
		Object appContext = AppContext.getApplication();
		
		if ( appContext instanceof HasVariablesManager) {
			IVariablesManager vm = ((HasVariablesManager)appContext).getVariablesManager();
			if (vm != null){
				Object o = vm.get(name);
				if (o != null) {
					// Atomic values pass through unchanged, so their type is kept; any other
					// object becomes its toString text as a string value, so a stored Integer 5
					// returns "5".
					if (o instanceof AtomicValue) {
						item = (AtomicValue)o;
					} else {
						String s = o.toString();
						item = new StringValue(s);
					}
				}
			}
		}
		
		return SingletonIterator.makeIterator(item);

		
	}

}
