/*
 * Abstract base for EFM validation errors. It passes an error number and message up to
 * XBRLValidationException. It also offers static helpers that subclasses call while building their
 * messages, turning contexts, context pairs, dates and taxonomies into readable text.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.dts.TwoContexts;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public abstract class EFMValidationException extends XBRLValidationException
{

	private static final long serialVersionUID = -867136960788257843L;
	
	
	/**
	 * Shared error numbers for broad groups of errors; subclasses pass either one of these or
	 * their own specific number to the constructor.
	 */
	public static final int EFM_FACT_VALIDATION_ERROR = 900;
	public static final int EFM_CONTEXT_ERROR = 901;
	public static final int EFM_URI_ERROR = 902;
	public static final int EFM_DOCUMENT_ERROR = 903;
	public static final int EFM_UNIT_ERROR = 904;


	public EFMValidationException(int errorNum, String message) 
	{
		super (errorNum, message);
	}
	
	
	protected static String reportContextPairIds(Collection<TwoContexts> cps)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (TwoContexts cp : cps)
		{
			// A separator goes before every item but the first. Pairs (a,b) and (c,d) give 'a' and
			// 'b', 'c' and 'd', and an empty collection yields an empty string.
			if (!first) sb.append(", ");
			first = false;
			sb.append("'");
			sb.append(cp.getContext1().getId());
			sb.append("' and '");
			sb.append(cp.getContext2().getId());
			sb.append("'");
		}
		
		return sb.toString();
	}

	protected static String reportContextsIds(Collection<XBRLContext> cs)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (XBRLContext c : cs)
		{
			if (!first) sb.append(", ");
			first = false;
			sb.append("'");
			sb.append(c.getId());
			sb.append("'");
		}		
		return sb.toString();
	}

	protected static String reportDate (Date date)
	{
		// Formats the date as four-digit year, month and day joined by dots. A new formatter is
		// made per call, so SimpleDateFormat's mutable state is never shared.
		return new SimpleDateFormat("yyyy.MM.dd").format(date);
	}

	protected static String txString(XBRLTaxonomy t)
	{
		StringBuilder sb = new StringBuilder();
		// Produces 'Taxonomy schema at ' followed by the taxonomy's document URI.
		sb.append("Taxonomy schema at " + t.getDocumentURI ().toString ());

		return sb.toString();
	}
}
