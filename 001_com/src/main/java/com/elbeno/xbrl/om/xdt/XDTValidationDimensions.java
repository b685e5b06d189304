package com.elbeno.xbrl.om.xdt;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Collects the per-dimension results for one hypercube and renders them, unless a whole-set
 * message replaces them. addDimension creates, appends and returns a record that the caller then
 * fills in.
 */
public class XDTValidationDimensions {
	private XDTValidationDimensionsMessage message = null;
	private Vector<XDTValidationDimension> vDimensions = new Vector<XDTValidationDimension>();

	public XDTValidationDimension addDimension(QName dim) {
		XDTValidationDimension valDim = new XDTValidationDimension(dim);
		vDimensions.add(valDim);
		return valDim;
	}

	public void setMessage(XDTValidationDimensionsMessage message) {
		this.message = message;
	}

	public String toString() {
		// A set message overrides the listing entirely; the dimension records are then not shown.
		if (message != null) {
			return message.toString();
		}
		StringBuilder buf = new StringBuilder();
		for (XDTValidationDimension val : vDimensions) {
			buf.append(val.toString());
			buf.append("\n");
		}
		// Trimming drops the newline left after the last dimension.
		return buf.toString().trim();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((message == null) ? 0 : message.hashCode());
		result = prime * result
				+ ((vDimensions == null) ? 0 : vDimensions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof XDTValidationDimensions))
			return false;
		XDTValidationDimensions other = (XDTValidationDimensions) obj;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (vDimensions == null) {
			if (other.vDimensions != null)
				return false;
		} else if (!vDimensions.equals(other.vDimensions))
			return false;
		return true;
	}
	
	

}
