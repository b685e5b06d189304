/*
 * STAND-IN for the vendor's licence server (the reseller SOAP service that the licence tools of
 * com.rs.lic call through com.elbeno.licenses.WebServiceResellerService / WebServiceResellerInterface).
 * The real server is an outside service that cannot be had here. This endpoint mirrors the eight
 * operations of WebServiceResellerInterface (same namespace, operation, parameter and result names,
 * SOAP 1.1 document/literal wrapped, as in the bundled wsdl/webservicereseller.wsdl of 001_com) and
 * ALWAYS REFUSES: no licence is created, renewed or downloaded, no licence text is ever returned,
 * nothing is signed, and every licence status is "revoked" (unknown to this server).
 * It is published on loopback by LicenseServerStandIn.main.
 */
package com.elbeno.licenses.standin;

import java.util.logging.Logger;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://licenses.elbeno.com", name = "WebServiceResellerInterface",
		serviceName = "WebServiceResellerService", portName = "WebServiceResellerPort")
public class WebServiceResellerStandIn {

	private static final Logger log = Logger.getLogger(WebServiceResellerStandIn.class.getName());

	/**
	 * The client tools strip this prefix and show the rest ("ERROR: java.lang.Exception x" is shown as
	 * "ERROR: x"); any answer that does not start with "OK" is taken as a refusal.
	 */
	static final String ERROR_PREFIX = "ERROR: java.lang.Exception ";

	static final String NO_LICENCES = "this licence server is a stand-in and issues no licences";

	private static String refuse(String operation, String reason) {
		String answer = ERROR_PREFIX + reason;
		log.info(operation + " refused: " + answer);
		return answer;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	@WebMethod(action = "urn:renewLicenseFromSerial")
	@WebResult(name = "return", targetNamespace = "")
	@RequestWrapper(localName = "renewLicenseFromSerial", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.RenewLicenseFromSerial")
	@ResponseWrapper(localName = "renewLicenseFromSerialResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.RenewLicenseFromSerialResponse")
	public String renewLicenseFromSerial(
			@WebParam(name = "serial", targetNamespace = "") String serial,
			@WebParam(name = "name", targetNamespace = "") String name,
			@WebParam(name = "email1", targetNamespace = "") String email1,
			@WebParam(name = "email2", targetNamespace = "") String email2,
			@WebParam(name = "token1", targetNamespace = "") String token1,
			@WebParam(name = "token2", targetNamespace = "") String token2) {
		if (isEmpty(email2)) {
			return refuse("renewLicenseFromSerial", "no e-mail address given");
		}
		return refuse("renewLicenseFromSerial", "licence " + serial + " cannot be renewed: " + NO_LICENCES);
	}

	/** arg0 host name, arg1 old e-mail, arg2 new e-mail, arg3 stored token, arg4 new token. */
	@WebMethod(action = "urn:renewLicense")
	@WebResult(name = "return", targetNamespace = "")
	@RequestWrapper(localName = "renewLicense", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.RenewLicense")
	@ResponseWrapper(localName = "renewLicenseResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.RenewLicenseResponse")
	public String renewLicense(
			@WebParam(name = "arg0", targetNamespace = "") String arg0,
			@WebParam(name = "arg1", targetNamespace = "") String arg1,
			@WebParam(name = "arg2", targetNamespace = "") String arg2,
			@WebParam(name = "arg3", targetNamespace = "") String arg3,
			@WebParam(name = "arg4", targetNamespace = "") String arg4) {
		if (isEmpty(arg2)) {
			return refuse("renewLicense", "no e-mail address given");
		}
		return refuse("renewLicense", "the licence cannot be renewed: " + NO_LICENCES);
	}

	@WebMethod(action = "urn:createLicense")
	@WebResult(name = "return", targetNamespace = "")
	@RequestWrapper(localName = "createLicense", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.CreateLicense")
	@ResponseWrapper(localName = "createLicenseResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.CreateLicenseResponse")
	public String createLicense(
			@WebParam(name = "resellerId", targetNamespace = "") String resellerId,
			@WebParam(name = "contractId", targetNamespace = "") Long contractId,
			@WebParam(name = "email", targetNamespace = "") String email,
			@WebParam(name = "token", targetNamespace = "") String token,
			@WebParam(name = "name", targetNamespace = "") String name,
			@WebParam(name = "phone", targetNamespace = "") String phone) {
		return refuse("createLicense", "no licence created: " + NO_LICENCES);
	}

	@WebMethod(action = "urn:contractDetails")
	@WebResult(name = "return", targetNamespace = "")
	@RequestWrapper(localName = "contractDetails", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.ContractDetails")
	@ResponseWrapper(localName = "contractDetailsResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.ContractDetailsResponse")
	public String contractDetails(
			@WebParam(name = "resellerId", targetNamespace = "") String resellerId) {
		return refuse("contractDetails", "reseller " + resellerId + " is unknown");
	}

	@WebMethod(action = "urn:licensesLeft")
	@WebResult(name = "return", targetNamespace = "")
	@RequestWrapper(localName = "licensesLeft", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.LicensesLeft")
	@ResponseWrapper(localName = "licensesLeftResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.LicensesLeftResponse")
	public String licensesLeft(
			@WebParam(name = "resellerId", targetNamespace = "") String resellerId,
			@WebParam(name = "contractId", targetNamespace = "") Long contractId) {
		return refuse("licensesLeft", "reseller " + resellerId + " is unknown");
	}

	@WebMethod(action = "urn:downloadLicense")
	@WebResult(name = "return", targetNamespace = "")
	@RequestWrapper(localName = "downloadLicense", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.DownloadLicense")
	@ResponseWrapper(localName = "downloadLicenseResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.DownloadLicenseResponse")
	public String downloadLicense(
			@WebParam(name = "licenseCode", targetNamespace = "") String licenseCode) {
		return refuse("downloadLicense", "licence code " + licenseCode + " is unknown: " + NO_LICENCES);
	}

	@WebMethod(action = "urn:getTrustedTimeReference")
	@WebResult(name = "return", targetNamespace = "")
	@RequestWrapper(localName = "getTrustedTimeReference", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.GetTrustedTimeReference")
	@ResponseWrapper(localName = "getTrustedTimeReferenceResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.GetTrustedTimeReferenceResponse")
	public String getTrustedTimeReference() {
		return refuse("getTrustedTimeReference", "no trusted time reference is given by this stand-in");
	}

	/**
	 * LicenseVerifier takes any status containing "revoked" as a revoked licence. No serial is known
	 * here, so every licence is reported revoked.
	 */
	@WebMethod(action = "urn:licenseStatus")
	@WebResult(name = "return", targetNamespace = "")
	@RequestWrapper(localName = "licenseStatus", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.LicenseStatus")
	@ResponseWrapper(localName = "licenseStatusResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.standin.jaxws.LicenseStatusResponse")
	public String licenseStatus(
			@WebParam(name = "licenseSerialNumber", targetNamespace = "") String licenseSerialNumber) {
		String answer = "REVOKED: licence " + licenseSerialNumber + " is unknown to this licence server (stand-in)";
		log.info("licenseStatus: " + answer);
		return answer;
	}
}
