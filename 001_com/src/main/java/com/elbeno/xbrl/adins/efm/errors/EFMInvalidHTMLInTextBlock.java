package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLFact;

/**
 * EFM 6.5.16<br/>
 * Represents error of type EFM 6.5.16.<br/>
 * Facts of concept type "text block" whose content contains 
 * an escaped markup must satisfy the content model of the BODY tag.<br/>
 * 
 * What this means is that if I read the contents of the fact, a XML/HTML node 
 * i.e. <tag>abc...</tag> the contents must be edible by the browser. I.e. 
 * I must be enclosed in <BODY> and </BODY> tags and contain no errors in HTML 
 * markup or invalid characters.  
 */
public class EFMInvalidHTMLInTextBlock extends EFMValidationException {

	private static final long serialVersionUID = 2180074406554474567L;

	/**
	 * All three constructors report 60516 with identical rule text; only the subject named at the
	 * start differs.
	 */
	public EFMInvalidHTMLInTextBlock(XBRLFact fact) {
		super(60516, "Fact " +fact.getFriendlyName()+" contains invalid content. "
				+ "EFM Rule 6.5.16 states that Facts of type “text block” whose un-escaped content contains markup "
				+ "must satisfy the content model of the BODY tag as defined in 5.2.2.");

	}

	/**
	 * The whole HTML string is embedded in the message, so long text blocks produce equally long
	 * messages.
	 */
	public EFMInvalidHTMLInTextBlock(String html) {
		super(60516, "HTML text " +html+" contains invalid content. "
				+ "EFM Rule 6.5.16 states that Facts of type “text block” whose un-escaped content contains markup "
				+ "must satisfy the content model of the BODY tag as defined in 5.2.2.");

	}

	/**
	 * Covers a resource such as a footnote, which is held to the same BODY content model as
	 * text-block facts.
	 */
	public EFMInvalidHTMLInTextBlock(XBRLResource footnote) {
		super(60516, "Resource " +footnote.getFriendlyName()+" contains invalid content. "
				+ "EFM Rule 6.5.16 states that Facts of type “text block” whose un-escaped content contains markup "
				+ "must satisfy the content model of the BODY tag as defined in 5.2.2.");

	}

}
