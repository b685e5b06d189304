package com.elbeno.xbrl.dts;

/**
 * Where the conversion is done
 */
public enum ConversionSource {
	WebService, LocalTable, WebServiceFallBackToLocalTable
}
