/*
 * Declares a lookup of the nth value of a named target key, returned as a string map.
 */
package com.elbeno.xbrl.mapper.instance;

import java.util.Map;

public interface MapperKeyResolverInterface {

	public Map<String, String> getNthKeyValue(String targetKey, int nth);
}
