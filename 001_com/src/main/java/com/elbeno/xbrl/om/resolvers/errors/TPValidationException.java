/*
 * Base exception for taxonomy package errors. Each instance carries a QName error code and a fixed
 * numeric value passed to the parent, and its report data is tagged with the TaxonomyPackages
 * processor name. Subclasses also use prepareMessage to turn a Saxon failure and its error
 * listener into one description string.
 */
package com.elbeno.xbrl.om.resolvers.errors;

import com.elbeno.xbrl.om.XBRLSchemaErrorListener;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.lang.reflect.Field;
import java.util.EnumMap;

import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;

import net.sf.saxon.lib.DelegatingErrorListener;
import net.sf.saxon.s9api.SaxonApiException;

/**
 * This class represents errors that occur as part of XBRL Taxonomy Packages (TP)
 */
public class TPValidationException extends XBRLValidationException {

	private static final long serialVersionUID = -5642432416188828944L;

	public static final String TPE_REC_2016_04_19 = "http://xbrl.org/2016/taxonomy-package/errors";
	public static final String TPEPFX             = "tpe";

	public static final String PROCESSORNAME = "TaxonomyPackages";

	public TPValidationException(QName clazz, String description) {
		super((599), clazz, description);
	}

	public TPValidationException(QName clazz, String description, Throwable cause) {
		super(599, clazz, description, cause);
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		// The parent's map is extended, not replaced, so the keys already set there stay; only an
		// existing PROCESSOR entry would be overwritten here.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> result = super.getValidationReportData();
		result.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, PROCESSORNAME);
		return result;
	}
	
	/**
	 * Builds "<listener message>. <Saxon message>."; when the listener is not an
	 * XBRLSchemaErrorListener, even after unwrapping, the text starts directly with ". " and the
	 * Saxon message.
	 */
	protected static String prepareMessage(ErrorListener listener, SaxonApiException saxonAPIException) {
		StringBuilder description = new StringBuilder();
		
		// unwrap the listener held in the private "base" field of a delegating listener
		if (listener instanceof DelegatingErrorListener) {
			try {
				Field field;
				field = DelegatingErrorListener.class.getDeclaredField("base");
				field.setAccessible(true);
				// If any reflective step throws, the catch leaves listener as the delegating
				// wrapper, which then fails the XBRLSchemaErrorListener check below.
				listener = (ErrorListener)field.get(listener);
			} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			}
		}
		
		if (listener instanceof XBRLSchemaErrorListener) {
			description.append(((XBRLSchemaErrorListener)listener).getPreparedErrorMessage());
		}
		description.append(". ");
		description.append(saxonAPIException.getMessage());
		description.append(".");
		return description.toString();
	}
}
