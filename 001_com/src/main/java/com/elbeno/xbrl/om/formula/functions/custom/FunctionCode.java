package com.elbeno.xbrl.om.formula.functions.custom;

import java.util.TreeMap;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathVariable;

/**
 * Parsed state of one custom function: its steps, the combined expression, and flags recording
 * which preparation passes have already run.
 */
class FunctionCode
{
	boolean prepared=false;
	Step[] steps;
	Expression subExp; // The input steps and the final function body
	
	TreeMap<Integer,XPathVariable> inputVariables;
	String output; // Return value
	QName[] inputs; // Input parameters
	
	boolean allocated=false;
	boolean optimized=false;
	boolean simplified=false;
	boolean typechecked=false;	
	
	IndependentContext ic;

}
