package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.gui.interfaces.HasBoySupport;

import javax.xml.namespace.QName;

/**
 * The period dimension whose members are the instant periods of the facts (from application, not
 * from taxonomy). Its name is fixed, so all such dimensions are equal.
 */
public class PeriodDimensionInstant extends PeriodDimension {

	public PeriodDimensionInstant(HasBoySupport hb) {
		super(hb);
	}

	/** Returns the fixed name of the instant period dimension; the argument is ignored. */
	public static QName getName(Object o) {
		return periodDimensionInstant;
	}

	@Override
	public QName getName() {
		return getName(null);
	}

	@Override
	public String getDimensionName() {
		return Messages.getString("PeriodDimensionInstant.Name"); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return "Period Instant Dimension: " + getMembers().toString(); //$NON-NLS-1$
	}
}
