/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.validate.ValidationContext, written from the project's
 * callers: it carries the conversion rules used when validating values.
 */
package com.saxonica.ee.validate;

import net.sf.saxon.lib.ConversionRules;

/**
 * Settings shared by the validators of one validation episode.
 */
public class ValidationContext {

	private final ConversionRules conversionRules;

	public ValidationContext(ConversionRules rules) {
		this.conversionRules = rules;
	}

	public ConversionRules getConversionRules() {
		return conversionRules;
	}
}
