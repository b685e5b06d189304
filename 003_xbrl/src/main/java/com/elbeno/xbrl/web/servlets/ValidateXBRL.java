/*
 * Servlet that accepts multipart uploads, validates each uploaded file with one
 * MultiDTSValidationService, and leaves writing the response to subclasses. init must succeed
 * first. It requires the configFile and onErrorURL init parameters, initializes the service with
 * the config file resolved against the web application root, and resolves the incoming folder.
 * doPost parses the request into disk-backed items, wraps each as a WrapFileItem and passes the
 * non-form items to the service. The service's callback stores the instance in the session and
 * calls processReportProduceResponse. A failed validation redirects to the error URL, and once the
 * request is parsed, its items are deleted whether validation succeeds, fails or throws.
 */
package com.elbeno.xbrl.web.servlets;

import com.elbeno.xbrl.om.MultiDTSValidationHandler;
import com.elbeno.xbrl.om.MultiDTSValidationService;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * Servlet implementation class ValidateXBRL
 */
public abstract class ValidateXBRL extends HttpServlet {
    /**
     * Used when the incomingFolder init parameter is absent.
     */
    private static final String  defaultIncomingFolder = "temp";
    private String incomingFolder = null;
    /**
     * Required by init; doPost redirects here when validation returns false.
     */
    private String errorURL = null;

    /**
     * Static, so every instance of every subclass shares one service, and each instance's init
     * initializes it again.
     */
    protected static MultiDTSValidationService validationService = new MultiDTSValidationService();

    private static final long serialVersionUID = 4226482177396775885L;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public ValidateXBRL() {
        super();
    }


    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

        // Both fields are set only by init; these checks stop a request if init has not run.
        if( incomingFolder == null ) throw new ServletException("Service not properly initializec. incoming folder is null");
        if( errorURL == null ) throw new ServletException("Service not properly initializec. errorURL is null");

        if (ServletFileUpload.isMultipartContent(new ServletRequestContext(req))) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Items up to 1024000 bytes stay in memory; larger ones are written to files in
            // incomingFolder.
            factory.setSizeThreshold( 1024000 );
            factory.setRepository(new File(incomingFolder));

            ServletFileUpload upload = new ServletFileUpload(factory);
            // Caps the whole request at 20000000 bytes; a larger request makes parseRequest throw
            // FileUploadException, which is rethrown as ServletException.
            upload.setSizeMax(20000000);
            List<FileItem> toUpload = null;
            try {
                toUpload = upload.parseRequest(req);
                for(FileItem file : toUpload ){
                    // WrapFileItem wraps only DiskFileItem; any other item type aborts the whole
                    // request, though the finally block still deletes the parsed items.
                    if (!(file instanceof DiskFileItem)) throw new ServletException("Cannot process file because class is not DiskFileItem");
                    WrapFileItem wrapper = null;
                    wrapper = new WrapFileItem ( (DiskFileItem) file);
                    // Zip entries are then extracted under incomingFolder instead of the system
                    // temporary folder.
                    wrapper.setBaseFolder(incomingFolder);
                    // Form fields carry no uploaded file and are not validated.
                    if(!wrapper.isFormField()){
                        // The callback reads req and resp, which is why both parameters are final.
                        boolean bOK = ValidateXBRL.validationService.validate(wrapper, new MultiDTSValidationHandler() {
                            public void processReport(XBRLInstance inst, XBRLValidationReport report) {

                                // Store instance in session
                                req.getSession().setAttribute("instance", inst);

                                //Process report and create response
                                ValidateXBRL.this.processReportProduceResponse(inst, report, resp);

                            }});

                        // A failed validation redirects and returns at once, so later items in the
                        // same request are not validated.
                        if( !bOK ) {
                            resp.sendRedirect( errorURL );
                            return;
                        }
                    }
                }
            } catch (FileUploadException e) {
                throw new ServletException("Upload failed", e);
            } finally {
                // toUpload is null only when parseRequest itself failed, in which case there is
                // nothing to delete.
                if (toUpload != null) {
                    for (FileItem file : toUpload) {
                        file.delete();
                    }
                }
            }
        } else {
            throw new ServletException("Input is not multipart");
        }
    }

    /**
     * Invoked from the validation callback with the instance, its report and the servlet response;
     * subclasses write the response here.
     */
    protected abstract void processReportProduceResponse(XBRLInstance inst, XBRLValidationReport report, HttpServletResponse resp);

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);


        // Init validation service
        // Some test to verify that we are OK
        String configFileName = config.getInitParameter("configFile");
        if( configFileName == null ) throw new ServletException("XBRL Validation Servlet is not properly configured.\n" +
                    "The parameter configFile is null");
        // The file URI of index.html in the deployed application is the base, so a relative
        // configFile such as WEB-INF/conf.xml resolves to that path under the application root.
        URI baseURI = new File(config.getServletContext().getRealPath("/index.html")).toURI();
        URI configFileURI = baseURI.resolve( configFileName );
        try {
            // A failure here surfaces as ServletException, so the servlet is not put into service.
            validationService.init(configFileURI, baseURI);
        } catch (XBRLInitializationException e) {
            throw new ServletException("Cannot initialize validation service." , e);
        }

        String incomingStr = config.getInitParameter("incomingFolder");
        if( incomingStr == null ){
            incomingStr = defaultIncomingFolder;
            this.log("WARNING: incoming folder set to " + defaultIncomingFolder + " parameter \"incomingFolder\" not set");
        }
        // Maps the folder to a real path inside the web application; the default becomes its temp
        // subfolder.
        incomingFolder = config.getServletContext().getRealPath("/" + incomingStr);

        errorURL = config.getInitParameter("onErrorURL");
        if( errorURL == null ) throw new ServletException("XBRL Validation Servlet is not properly configured.\n" +
                "The parameter onErrorURL is null and it MUST contain a URL");

    }
}
