/*
 * Supplies shared constants for calculation 1.1 errors: the "C11" token that prefixes messages,
 * the specification page href used in error links, and a QName builder that uses the enum
 * constant's name as the local part in a fixed error namespace with prefix "calc11e".
 */
package com.elbeno.xbrl.om.c11.errors;

import javax.xml.namespace.QName;

class C11StaticInfo {
	static final String documentURL2023 =
	  "https://www.xbrl.org/Specification/calculation-1.1/REC-2023-02-22/calculation-1.1-REC-2023-02-22.html";
	static final String SPEC_TOKEN = "C11";

	static QName errorQName(C11InconsistencyMessage errorToken) { 
		return new QName("https://xbrl.org/2023/calculation-1.1/error", errorToken.toString(),"calc11e");
	}
	
	static String errorDocumentHref() {
		return C11StaticInfo.documentURL2023;
	}
	
	enum C11InconsistencyMessage {
		disallowedDuplicateFacts,
		disallowedDuplicateFactsUsingTruncation,
		duplicateCalculationRelationships,
		excessDigits,
		inconsistentCalculationUsingRounding,
		inconsistentCalculationUsingTruncation,
		oimIncompatibleReportWarning,
		tuplesInReportWarning,
    nonDecimalItemNode
	}
}
