/*
 * Defines the shared property name "language" as a constant.
 */
package com.elbeno.xbrl.transform;

public class XBRLTransformationProperties {

	public final static String language="language";
	
}
