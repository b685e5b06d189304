package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

import java.util.EnumMap;

public class XBRLValidationExceptionSummationItemInvalidCreditDebit extends XBRLValidationException {

	private static final long serialVersionUID = -3083564232014721826L;

	/**
	 * Indexed by the *_IMPLIES_* constants below, so the constants' values 0 to 3 must follow this
	 * array's order.
	 */
	private static final String[] messages = {
		
		Messages.getString("XBRLValidationExceptionSummationItemInvalidCreditDebit.0"),
		Messages.getString("XBRLValidationExceptionSummationItemInvalidCreditDebit.1"),
		Messages.getString("XBRLValidationExceptionSummationItemInvalidCreditDebit.2"),
		Messages.getString("XBRLValidationExceptionSummationItemInvalidCreditDebit.3"),
	};
	
	/**
	 * Parent balance then child balance. For example, a credit parent with a debit child uses 2.
	 */
	public static final int DEBIT_DEBIT_IMPLIES_POSITIVE = 0;
	public static final int DEBIT_CREDIT_IMPLIES_NEGATIVE = 1;
	public static final int CREDIT_DEBIT_IMPLIES_NEGATIVE = 2;
	public static final int CREDIT_CREDIT_IMPLIES_POSITIVE = 3;

	private final int subCode;
	private final XBRLRelationship rel;
	
	/**
	 * Raised when a summation-item arc's weight does not match the roll-up implied by the balances of parent and child.
     *   DEBIT-DEBIT roll-up behavior infers the weight should be positive
     *   DEBIT-CREDIT roll-up behavior infers the weight should be negative
     *   CREDIT-DEBIT roll-up behavior infers the weight should be negative
     *   CREDIT-CREDIT roll-up behavior infers the weight should be positive
	 *
	 * @param subCode one of the *_IMPLIES_* constants, selects the message
	 * @param rel 
	 */
	public XBRLValidationExceptionSummationItemInvalidCreditDebit(int subCode, XBRLRelationship rel) {
		// A subCode outside 0 to 3 throws ArrayIndexOutOfBoundsException here, before this
		// exception exists. Both concept names use argument 16 and the shared labels provider.
		super(
				534,
				String.format(
						messages[subCode],
						rel.getFrom().getFriendlyName(16,LabelsProviderInstance.getLabelsProvider()),
						rel.getTo().getFriendlyName(16,LabelsProviderInstance.getLabelsProvider())
					)
				);
		this.subCode = subCode;
		// Kept so getValidationReportData can add the relationship's details to the report.
		this.rel = rel;
	}

	public int getSubcode() {
		return subCode;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		// Adds to the base report data rather than replacing it, so the common entries stay
		// present.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> data = super.getValidationReportData();
		XBRLValidationReportTools.addRelationshipInfo(rel, data);
		return data;
	}
}
