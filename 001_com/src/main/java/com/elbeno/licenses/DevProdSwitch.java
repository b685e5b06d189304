package com.elbeno.licenses;

/**
 * Holds the location of the provisioning service WSDL.
 */
public class DevProdSwitch {
    private static final String baseURL =           "http://licenses.example";

    private static final String licensesWSDLPath =  "/services/WebServiceResellerService.WebServiceResellerServiceHttpSoap11Endpoint?wsdl";


    /**
     * WebServiceResellerService repeats this same URL as literal strings, so a change here must be
     * made there as well.
     */
    public static final String licensesWSDL = baseURL + licensesWSDLPath;


}
