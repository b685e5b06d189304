package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.gui.interfaces.HasBoySupport;

import javax.xml.namespace.QName;

/**
 * The period dimension whose members are the duration periods of the facts (from application, not
 * from taxonomy). Its name is fixed, so all such dimensions are equal.
 */
public class PeriodDimensionDuration extends PeriodDimension {

	public PeriodDimensionDuration(HasBoySupport hb) {
		super(hb);
	}

	/** Returns the fixed name of the duration period dimension; the argument is ignored. */
	public static QName getName(Object o) {
		return periodDimensionDuration;
	}

	@Override
	public QName getName() {
		return getName(null);
	}

	@Override
	public String getDimensionName() {
		return Messages.getString("PeriodDimensionDuration.Name"); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return "Period Duration Dimension: " + getMembers().toString(); //$NON-NLS-1$
	}
}
