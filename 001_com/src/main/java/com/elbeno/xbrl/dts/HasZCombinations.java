package com.elbeno.xbrl.dts;

/**
 * To be implemented by models to access/modify combinations.
 */
public interface HasZCombinations {

	/**
	 * The filter decides which combinations are counted. The index in setZCombination and z in
	 * isExcludedZCombination are plain ints.
	 */
	int getZCombinations(ValidCombinationsFilter filter);

	void setZCombination(int index);

	boolean isExcludedZCombination(ValidCombinationsFilter filter, int z);
}

/* EOF */
