package com.elbeno.xbrl.web;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a minimal HTML page listing validation errors and inconsistencies; init() needs no
 * configuration.
 */
public class DefaultValidationHandler implements ValidationHandler{
    
	/**
	 * 
	 * @see com.elbeno.xbrl.web.ValidationHandler#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		// DO NOTHING
	}

	/**
	 * The base implementation just returns the XBRLExceptions and any XBRL Inconsistency
	 * @see com.elbeno.xbrl.web.ValidationHandler#processReport(com.elbeno.xbrl.om.instance.XBRLInstance, com.elbeno.xbrl.om.XBRLValidationReport, javax.servlet.http.HttpServletResponse)
	 */
	public void processReport(XBRLInstance instance, XBRLValidationReport report, HttpServletResponse response) throws IOException, ServletException {
        int errorCount = 0;
		int inconsistencyCount = 0;
		
		PrintWriter resp = response.getWriter();
		resp.println("<html><body>");
		resp.println("<h2>XBRL Validation Report</h2>");
		
		Iterator<XBRLValidationException> xbrlExceptions = report.getExceptions();
		while(xbrlExceptions.hasNext()){
			// The heading is printed only before the first error, so an empty list prints no
			// heading.
			if(errorCount == 0){
				resp.println("<h3>Validation contains XBRL errors:</h3>");
			}
			
			errorCount++;
			XBRLValidationException e = xbrlExceptions.next();
			resp.println("<p>Error: " + escapeHtml(e.getLocalizedMessage()) + "</p>");
		}
		
		Iterator<XBRLInconsistency> xbrlIncon = report.getInconsistencies();
		while(xbrlIncon.hasNext()){
			// Same rule as for errors: the heading is printed only when at least one inconsistency
			// exists.
			if(inconsistencyCount == 0){
				resp.println("<h3>Validation contains XBRL inconsistencies:</h3>");
			}
			
			inconsistencyCount++;
			XBRLInconsistency i = xbrlIncon.next();
			resp.println("<p>Inconsistency: " + escapeHtml(i.getLocalizedMessage()) + "</p>");
		}
		
		// The OK line appears only when both lists were empty.
		if(errorCount == 0 && inconsistencyCount == 0){
			resp.println("<p>Validation is OK</p>");
		}
		
		resp.println("</body></html>");
		// Closing the writer ends the response body, so nothing more can be added after this
		// handler returns.
		resp.close();
		
		
	}

	// Messages may carry content from the uploaded document, so they are escaped before writing HTML
	private static String escapeHtml(String text) {
		// A null message passes through unchanged, and string concatenation then prints it as
		// "null". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int pos = 0; pos < text.length(); pos++) {
			char ch = text.charAt(pos);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

}
