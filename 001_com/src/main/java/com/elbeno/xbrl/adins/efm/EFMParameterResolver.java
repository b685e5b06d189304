/*
 * Looks up a named parameter's value and tells whether a given value is that parameter's default.
 */
package com.elbeno.xbrl.adins.efm;

public interface EFMParameterResolver
{

	public boolean isDefaultParameterValue(String name, Object potentialDefault);

	public Object getParameterValue(String name);
}
