package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLFact;

/**
 * EFM 6.5.15<br/>
 * Represents error of type EFM 6.5.15.<br/>
 * Facts of base type us-types:textBlockItemType and also 
 * facts of concept type derived by restriction from 
 * escapedItemType whose content contains escaped XML 
 * must have that sequence satisfy the rules of the 
 * contentModelType as defined in the XBRL Specification.<br/>
 * 
 * What this means is that if I read the contents of the fact, any XML/HTML node 
 * i.e. <tag>abc...</tag> must follow the rules and validation requirements of that XML/HTML node.<br/>
 * The location of such nodes does not matter. 
 *
 */
public class EFMInvalidXMLInTextBlock extends EFMValidationException {

	private static final long serialVersionUID = 6736685421166966229L;

	public EFMInvalidXMLInTextBlock(XBRLFact fact) {
		// Code 60515 covers escaped XML in general; BODY content-model failures are reported
		// separately as 60516.
		super(60515, "Fact " +fact.getFriendlyName()+" contains invalid content. "
				+ "EFM Rule 6.5.15 states that If the un-escaped content of a fact "
				+ "with base type us-types:textBlockItemType or a type equal to or "
				+ "derived by restriction of the type “escapedItemType” in a standard "
				+ "taxonomy schema namespace contains the “<” character followed by a "
				+ "QName and whitespace, “/>” or “>”, then the un-escaped content must "
				+ "contain only a sequence of text and XML nodes.");
	}

	/**
	 * Embeds the given text directly; the rule text is the same as in the fact overload.
	 */
	public EFMInvalidXMLInTextBlock(String fake) {
		// Example: "<b>x</b>" brings the content under the rule, but "a < 5" does not, since "<"
		// must be followed by a QName.
		super(60515, "Embedded XML " +fake+" is invalid. "
				+ "EFM Rule 6.5.15 states that If the un-escaped content of a fact "
				+ "with base type us-types:textBlockItemType or a type equal to or "
				+ "derived by restriction of the type “escapedItemType” in a standard "
				+ "taxonomy schema namespace contains the “<” character followed by a "
				+ "QName and whitespace, “/>” or “>”, then the un-escaped content must "
				+ "contain only a sequence of text and XML nodes.");
	}
}
