/*
 * Holds a fraction's numerator and denominator as two separate nullable Double values, stored
 * exactly as set; the code here never reduces or divides them.
 */
package com.elbeno.xbrl.pojo;

/**
 * A numeric fact whose value is a fraction (table factsfraction).
 */
public class XBRLFactFraction extends XBRLFactNumeric {

	private static final long serialVersionUID = 7011536213396316224L;

	private Double numeratorValue;

	private Double denominatorValue;

	public Double getNumeratorValue() {
		return numeratorValue;
	}

	public void setNumeratorValue(Double numeratorValue) {
		this.numeratorValue = numeratorValue;
	}

	public Double getDenominatorValue() {
		return denominatorValue;
	}

	public void setDenominatorValue(Double denominatorValue) {
		this.denominatorValue = denominatorValue;
	}

}
