/*
 * Holds two fixed hexadecimal strings, code and signer, as public constants.
 */
package com.elbeno.xbrl.dts;

public class VCode {
	final public static String code = "302C021429CF681971F93F1AFCF0B67406BB274B2C3A9B53021434BAD30483DB62AAE84097043F1471F6F894D01E";
	final public static String signer = "39BFC509C0BDC62A5FFE0A66A32AD044ADA8CABE";	
}
