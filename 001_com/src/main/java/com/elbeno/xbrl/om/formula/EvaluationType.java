package com.elbeno.xbrl.om.formula;

/**
 * The way the evaluation has to be handle.
 * <ul>
 * <li> @value {@link EvaluationType#FACT}     : The result on the context has to match one of the fixed values.
 * <li> @value {@link EvaluationType#FALLBACK} : The result on the context has to match one of the fixed values,
 *                              BUT if none, look for a fallback.</li>
 * <li> @value {@link EvaluationType#XDM}      : The result is an XDM value. A datatype can be expected.</li>
 * </ul>
 *  
 */

public enum EvaluationType { FACT, XDM, FALLBACK } ;
