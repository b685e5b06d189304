/*
 * Declares a lookup returning a double multiplier for a concept string and a context object.
 */
package com.elbeno.xbrl.mapper;

public interface HasMult {

	public double getMult(String concept, Object context) ;

}
