/*
 * A Vector of dimension aspect rules. getDimensions gathers the distinct dimensions these rules
 * name, skipping default aspect rules.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.namespace.QName;

public class DimensionRuleSet extends Vector<DimensionAspectInterface> {

	private static final long serialVersionUID = 1564069850405038003L;

	public DimensionRuleSet() throws XFValidationException {
	}

	/**
	 * @return the dimensions of all rules that are not default aspect rules
	 */
	public Collection<? extends QName> getDimensions() {
		// The HashSet removes duplicates, so two rules on one dimension give one entry, and an
		// empty rule set gives an empty set.
		HashSet<QName> ret=new HashSet<QName>();
		for(DimensionAspectInterface dai:this) {
			if(!(dai instanceof DefaultAspectRule))
				ret.add(dai.getDimension());
		}
		return ret;
	}

}
