/*
 * Lets a type expose its assertion identifier as a string.
 */
package com.elbeno.xbrl.om.assertions;

public interface HasAssertionId {

  public String getAssertionID();
}
