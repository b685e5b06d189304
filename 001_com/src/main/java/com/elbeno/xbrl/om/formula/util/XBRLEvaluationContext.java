/*
 * Empty class with no fields or methods.
 */
package com.elbeno.xbrl.om.formula.util;

public class XBRLEvaluationContext {
}
