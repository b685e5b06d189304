package com.elbeno.xbrl.web.servlets;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.web.DefaultValidationHandler;
import com.elbeno.xbrl.web.ValidationHandler;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * The deployable validation servlet: it hands each validation report to a ValidationHandler. The
 * handler class is named by the init parameter validationHandler (a class with a no-argument
 * constructor); without it DefaultValidationHandler writes the report.
 */
public class DefaultValidateXBRL extends ValidateXBRL {

	private static final long serialVersionUID = -2715106541338201774L;

	private ValidationHandler handler = null;

	public DefaultValidateXBRL() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String handlerClass = config.getInitParameter("validationHandler");
		if (handlerClass == null) {
			handler = new DefaultValidationHandler();
		} else {
			try {
				handler = (ValidationHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ServletException("Cannot create the validation handler " + handlerClass, e);
			} catch (ClassCastException e) {
				throw new ServletException("The class " + handlerClass + " is not a ValidationHandler", e);
			}
		}
		handler.init(config);
	}

	/**
	 * Errors while writing the response cannot be thrown from here, so they travel as a
	 * RuntimeException up to the container, which answers with a server error.
	 */
	@Override
	protected void processReportProduceResponse(XBRLInstance inst, XBRLValidationReport report, HttpServletResponse resp) {
		try {
			resp.setContentType("text/html; charset=UTF-8");
			handler.processReport(inst, report, resp);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write the validation report", e);
		} catch (ServletException e) {
			throw new IllegalStateException("Cannot write the validation report", e);
		}
	}
}
