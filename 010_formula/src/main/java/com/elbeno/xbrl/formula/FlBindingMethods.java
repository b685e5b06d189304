/*
 * Ordered list of bindings that matches only when each binding matches, stopping at the first that
 * returns false; an empty list matches.
 */
package com.elbeno.xbrl.formula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class FlBindingMethods extends Vector<FlBind>
{
	private static final long serialVersionUID = 5706640676345944968L;
	
	public boolean matches(ArrayList<FlVariable> variableArray,FlVariableResolver resolver) 
	{
		FlBind filter;
		for (Iterator<FlBind> it = this.iterator();it.hasNext();)
		{
			filter = it.next();
			try {
				if (!(filter.matches(variableArray,resolver)))
				{
					return false;					
				}
			}
			catch (FormulaRuntimeException e) {
				// Callers see a RuntimeException wrapping the FormulaRuntimeException rather than
				// a checked exception.
				throw new RuntimeException ("filter: ",e);
			}
		}
		return true;
	}
}
