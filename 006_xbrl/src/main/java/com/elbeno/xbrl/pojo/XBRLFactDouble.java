package com.elbeno.xbrl.pojo;

/**
 * A numeric fact with a decimal value (table factsdouble, column doublevalue).
 */
public class XBRLFactDouble extends XBRLFactNumeric {

	private static final long serialVersionUID = -2391574613958040516L;

	private Double doubleValue;

	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}

}
