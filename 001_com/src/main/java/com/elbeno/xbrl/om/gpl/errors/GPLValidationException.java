package com.elbeno.xbrl.om.gpl.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.gpl.GPLProcessor;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * Errors related to preferred labes implementation
 * <ul>
 * 	<li>Missing preferred label. When a preferred is needed but it is missing</li>
 * 	<li>Duplicate preferred label. An element cannot have more than one preferred label.</li>
 * </ul>
 *
 */
public abstract class GPLValidationException extends XBRLValidationException {
	private static final long serialVersionUID = 3402088487367395783L;

	/** The prefix for the general preferred label errors */
	public static final String prefix = "gple"; //$NON-NLS-1$

	/** The namespace for the genearl preferred label errors */
	public static final String namespace = "http://xbrl.org/2013/preferred-label/error"; //$NON-NLS-1$

	/**
	 * Subclasses pass an error QName in the gple namespace and an already formatted message.
	 */
	public GPLValidationException(QName errorQName,	String explanation) {
		super(557, errorQName, explanation);
	}

	@Override
	public QName getQNameError() {
		return qError;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> theData= super.getValidationReportData();
		// Tags every GPL error with the processor name, so a report can tell which processor
		// raised it.
		theData.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, GPLProcessor.PROCESSORNAME);
		return theData;
	}
}
