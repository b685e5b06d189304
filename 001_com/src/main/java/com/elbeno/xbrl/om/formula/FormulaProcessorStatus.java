package com.elbeno.xbrl.om.formula;

/**
 * A helper class for holding Formula Processor status and figures.
 * 
 */
public class FormulaProcessorStatus {

	/**
	 * Plain public counters with no checks. Both arrays are null until assigned.
	 */
	public int nFormulas, nAssertions, nConsistencyAssertions;
	public long maxElapsedTime;
	
	public int nExecutedFormulas, nExecutedAssertions, nExecutedConsystencyAssertions;
	
	public String vExecutedAssertionNames[];
	public long vExecutedAssertionTimes[];
	
}
