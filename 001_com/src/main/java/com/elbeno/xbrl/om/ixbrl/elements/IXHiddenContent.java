/*
 * Empty interface with no members, usable only as a type marker.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

public interface IXHiddenContent 
{

}
