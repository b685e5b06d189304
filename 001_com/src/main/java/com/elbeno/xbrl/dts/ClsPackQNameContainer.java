/*
 * Holds one dimension QName together with a container code, a dimension use and a visibility flag.
 * Equality and hashing use only the name and the container code. In a HashSet, two entries that
 * differ only in visibility or dimension use therefore count as one, and the first one added is
 * the one kept.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.xdt.XDTDimensionUse;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class ClsPackQNameContainer {
	private QName name;
	private int container;
	private XDTDimensionUse dUse;
	private boolean visible; // shown or hidden

	public ClsPackQNameContainer(QName n, XDTDimensionUse x, int c, boolean v) { 
		name=n; container=c; dUse=x; visible=v;
	}

	public int getContainer() { return container; }
	public boolean isVisible() { return visible; }
	public QName getName() { return name; }
	public XDTDimensionUse getDimensionUse() { return dUse; }

	/**
	 * Uses the usual multiplier of 31 over container and name, in step with equals; a null name
	 * adds 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int h = 1;
		h = prime * h + container;
		h = prime * h + (name == null ? 0 : name.hashCode());
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ClsPackQNameContainer))
			return false;
		final ClsPackQNameContainer o = (ClsPackQNameContainer) obj;
		if (container != o.container)
			return false;
		if (name == null) {
			if (o.name != null)
				return false;
		} else if (!name.equals(o.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// A container code other than 0, 3, 4 or 5 prints as ???.
		sb.append("Dim: "); sb.append(name==null? "null": XMLTools.qnameToString2(name)); //$NON-NLS-1$ //$NON-NLS-2$
		// container codes: 4 scenario, 3 segment, 0 undefined, 5 default
		sb.append(" Container: "); sb.append(container==4? "Scenario": container==3? "Segment": container==0? "Undefined": container==5? "Default": "???"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		sb.append(visible? " Visible": " Hidden"); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString();
	}
}
