/*
 * Declares a lookup returning a method string for a qname string and a context object.
 */
package com.elbeno.xbrl.mapper;

public interface HasMethod {

	public String getMethod(String qname, Object context);

}
