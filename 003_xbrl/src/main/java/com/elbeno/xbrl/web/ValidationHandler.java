package com.elbeno.xbrl.web;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface to modify the default processing of the validation report in the validation web service
 */
public interface ValidationHandler {

	/**
	 * Initializes the validation handler
	 * @throws ServletException
	 */
	public abstract void init(ServletConfig config) throws ServletException;

	/**
	 * 
	 * @param instance The Instance validated
	 * @param report the Report generated based on the instance
	 * @throws IOException
	 * @throws ServletException
	 */
	public abstract void processReport(XBRLInstance instance, XBRLValidationReport report,
			HttpServletResponse response) throws IOException, ServletException;

}
