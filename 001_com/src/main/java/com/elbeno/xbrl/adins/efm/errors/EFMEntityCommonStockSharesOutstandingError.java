package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * EFM Rule 6.5.26 states that an instance with dei:DocumentType of 10-K, 10-Q,
 * 20-F, 10-KT, 10-QT, or 40-F must have at least one
 * dei:EntityCommonStockSharesOutstanding fact for each class of stock
 * outstanding.
 * 
 */

public class EFMEntityCommonStockSharesOutstandingError extends
		EFMValidationInconsistency
{
	/**
	 * descr comes first and is separated from the rule text by one space.
	 */
	public EFMEntityCommonStockSharesOutstandingError(String descr)
	{
		super(60526, descr + " "
				+ "EFM rule 6.5.26 states that an instance with dei:DocumentType "
				+ "of 10-K, 10-Q, 20-F, 10-KT, 10-QT, or 40-F must have at least one "
				+ "dei:EntityCommonStockSharesOutstanding fact for each class of "
				+ "stock outstanding.");
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData()
	{
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> provisionalPropertyMap = super
				.getValidationReportData();
		// Put after the base call so this rule reference replaces any value the base data already
		// held under that key.
		provisionalPropertyMap.put(XBRLValidationErrorReport.ErrorValueKey.RULE_REFERENCE,
				"EFM rule 6.5.26");
		return provisionalPropertyMap;
	}

}
