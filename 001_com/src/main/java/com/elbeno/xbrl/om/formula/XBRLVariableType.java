/*
 * The four kinds a variable resource can report through getVariableType.
 */
package com.elbeno.xbrl.om.formula;

public enum XBRLVariableType {
  FACT,
  GENERAL,
  PARAMETER,
  CONSTANT
}
