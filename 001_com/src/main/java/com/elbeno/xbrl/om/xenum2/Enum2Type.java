/*
 * Kinds of enumeration; SINGLE or SET selects which error validateContainsAll throws.
 */
package com.elbeno.xbrl.om.xenum2;

public enum Enum2Type {
	NONE, SINGLE, SET;
}
