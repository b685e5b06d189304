package com.elbeno.xbrl.om;

/**
 * Marker interface to indicate classes that hold non re-usable
 * sources of information.
 */

public interface NoReusableSource
{
}
