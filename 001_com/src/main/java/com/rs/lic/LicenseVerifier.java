package com.rs.lic;

import com.elbeno.licenses.WebServiceResellerInterface;
import com.elbeno.licenses.WebServiceResellerService;
import com.elbeno.xbrl.dts.Version;
import com.elbeno.xbrl.util.RSStaticAndUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;

public final class LicenseVerifier {

	private Properties features = null;

	private boolean isRevokedCached = false;
	private boolean revokedResult = false;

	private static SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	public static final String licenseFileName = "XBRLlicense.lic";

	private static final String LICENSE_REVOCATION_MARK_FILE = "CToken.txt";

	private static final Logger log = Logger.getLogger(LicenseVerifier.class);

	private static final String LICENSE_FILE_ENCODING = "windows-1252";

	private static final Long REVOCATION_GRACE_PERIOD_IN_MILLIS = 864000000l;// 10 days

	private static final Object LCK_LoadLicense = new Object();

	/**
	 * Loads the license from the classpath, from the library path (or the current directory) or from the user's
	 * directory.
	 *
	 * @throws LicenseVerificationException
	 *             in case the license file cannot be found or loaded or is expired
	 */

	public final void loadLicense() throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			if (features != null) {
				return;
			}
			log.debug("Entering Loading license routine");
			// first look in the classpath
			BufferedReader r = null;
			InputStreamReader baseR = null;
			InputStream inStream = null;
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				cl = ClassLoader.getSystemClassLoader();
			}
			try {
				if (cl != null) {
					inStream = cl.getResourceAsStream(licenseFileName);
					if (inStream != null) {
						try {
							baseR = new InputStreamReader(inStream, LICENSE_FILE_ENCODING);
						} catch (UnsupportedEncodingException e) {
							throw new LicenseVerificationException(
									LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_IS_UNCHECKED,
									"License cannot be verified because the " + LICENSE_FILE_ENCODING
											+ " charset is not supported in this system. Contact Northwind Software in order to fix the problem.");
						}
						r = new BufferedReader(baseR);
						log.debug("Loading license from local resource in the classpath");
						loadLicense(r);
						log.debug("Ending Loading license routine");
						return;
					}
				}

				// then check the library path or the current directory
				String env2;
				String fileToTry = licenseFileName;
				env2 = System.getenv("XBRLLIBRARYPATH");
				if (env2 != null) {
					if (env2.endsWith(File.separator)) {
						fileToTry = env2 + fileToTry;
					} else {
						fileToTry = env2 + File.separator + fileToTry;
					}
				}
				File f = new File(fileToTry);

				log.debug("Trying to load a license from local file at " + fileToTry);
				try (FileInputStream fin = new FileInputStream(f)) {
					try (InputStreamReader ir = new InputStreamReader(fin, LICENSE_FILE_ENCODING)) {
						r = new BufferedReader(ir);
						loadLicense(r);
					}
				} catch (FileNotFoundException e) {
					log.debug("No license found");
					// lastly check the user's directory
					String fileToTry2 = RSStaticAndUser.getUserPropertiesFileName(licenseFileName);
					log.debug("Trying to load a license from local file at " + fileToTry2);
					File f2 = new File(fileToTry2);

					try (FileInputStream fin2 = new FileInputStream(f2)) {
						try (InputStreamReader ir2 = new InputStreamReader(fin2, LICENSE_FILE_ENCODING)) {
							r = new BufferedReader(ir2);
							loadLicense(r);
						} catch (UnsupportedEncodingException e1) {
							throw new LicenseVerificationException(
									LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_IS_UNCHECKED,
									"License cannot be verified because the " + LICENSE_FILE_ENCODING
											+ " charset is not supported in this system. Contact Northwind Software in order to fix the problem.");
						}
					} catch (FileNotFoundException e1) {
						resetFeatures();
						log.debug("Unable to find a licence file");
						throw new LicenseVerificationException(
								LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND,
								Messages.getString("LICENSE_VERIFIER_LICENSE_FILE_NOT_FOUND"));
					} catch (IOException e1) {
						log.debug("Unable to close a licence file (2)");
						throw new LicenseVerificationException(
								LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND,
								Messages.getString("LICENSE_VERIFIER_LICENSE_FILE_NOT_FOUND"));
					}

				} catch (UnsupportedEncodingException e) {
					throw new LicenseVerificationException(
							LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_IS_UNCHECKED,
							"License cannot be verified because the " + LICENSE_FILE_ENCODING
									+ " charset is not supported in this system. Contact Northwind Software in order to fix the problem.");
				} catch (IOException e) {
					log.debug("Unable to close a licence file");
					throw new LicenseVerificationException(
							LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND,
							Messages.getString("LICENSE_VERIFIER_LICENSE_FILE_NOT_FOUND"));
				}
				log.debug("Ending Loading license routine");
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
					/* Silently ignore */
				}
			}
		}
	}

	public final void resetFeatures() {
		synchronized (LCK_LoadLicense) {
			features = null;
			isRevokedCached = false;
		}
	}

	public final void loadLicense(BufferedReader reader) throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			String s;

			StringBuilder isbs = new StringBuilder();
			features = new Properties();
			String signature = "";

			try {
				while ((s = reader.readLine()) != null) {

					if (s.trim().indexOf('#') == 0 || s.trim().indexOf('!') == 0) {
						continue;
					}

					int eq = s.indexOf('=');

					String k, v;

					if (eq > 0) {// NOSONAR
						k = s.substring(0, eq).trim();
						v = s.substring(eq + 1).trim();
					} else {
						k = s.trim();
						v = "";
					}

					if ("".equals(k)) {
						continue;
					}

					features.setProperty(k, v);

					if ("Signature".equals(k)) {
						signature = v;
						continue;
					}

					isbs.append(k);
					isbs.append('=');
					isbs.append(v);
					isbs.append('\n');
				}
			} catch (IOException e) {
				features = null;
				log.debug("IOException reading the license file", e);
				throw new LicenseVerificationException(
						LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_IS_UNCHECKED,
						"Reading the license content:", e);
			}
			try {
				if (signature == null || signature.isEmpty()) {
					log.debug("Invalid license file, signature not found!");
					throw new LicenseVerificationException(
							LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_BAD_SIGNATURE,
							Messages.getString("LICENSE_VERIFIER_NO_SIGNATURE"));
				}
				if (!Verifier.verify(isbs.toString(), Verifier.convertHexToBinary(signature))) {
					features = null;
					log.debug("License digital signature mistmatch");
					throw new LicenseVerificationException(
							LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_BAD_SIGNATURE,
							Messages.getString("LICENSE_VERIFIER_BAD_SIGNATURE"));
				}
			} catch (GeneralSecurityException e) {
				features = null;
				log.debug("General security exception", e);
				throw new LicenseVerificationException(
						LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_BAD_SIGNATURE, e);
			}
			if (daysLeft() < 0l) {
				features = null;
				log.debug("License is expired");
				throw new LicenseVerificationException(
						LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_EXPIRED,
						Messages.getString("LICENSE_VERIFIER_LICENSE_EXPIRED"));
			}
			if (outsideUpdateLimits()) {
				features = null;
				log.debug("License cannot be used for this library version");
				throw new LicenseVerificationException(
						LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_EXPIRED_FOR_VERSION,
						Messages.getString("LICENSE_VERIFIER_LICENSE_NO_MAINTENANCE"));
			}
			if (!verifyComputerToken()) {
				features = null;
				log.debug("License cannot be used on this computer");
				throw new LicenseVerificationException(
						LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_HARDWARE_TOKEN_CHANGED,
						Messages.getString("LICENSE_VERIFIER_LICENSE_TOKEN_CHANGED"));
			}
			if (!verifyLicenseRevoked()) {
				features = null;
				log.debug("License cannot be used on this computer");
				throw new LicenseVerificationException(
						LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_REVOKED,
						Messages.getString("LICENSE_VERIFIER_LICENSE_REVOKED"));
			}

		}
	}

	/**
	 * Checks when the license status was last confirmed. If that happened less than 10 days ago the result will be true.
	 * Otherwise it will contact the license server to make sure that the particular license is still active.
	 *
	 * @return true if the license has not been revoked
	 * @throws LicenseVerificationException
	 */
	public final boolean verifyLicenseRevoked() throws LicenseVerificationException {

		synchronized (LCK_LoadLicense) {
			if (isRevokedCached) {
				return revokedResult;
			}
			if (features == null) {
				loadLicense();
			}

		}

		if ("true".equals(features.get("OFFLINE"))) {
			return true;
		}

		String revocationMarkFile = RSStaticAndUser.findUserFileName(LICENSE_REVOCATION_MARK_FILE);

		Path revocationMarkPath = null;
		if (revocationMarkFile != null) {
			revocationMarkPath = Paths.get(revocationMarkFile);
			try {
				BasicFileAttributes attributes = Files.readAttributes(revocationMarkPath, BasicFileAttributes.class);
				long creation = attributes.creationTime().toMillis();
				long currentTime = System.currentTimeMillis();

				// if the file was created more than 10 days ago then we will check again the revocation status
				if ((currentTime - creation) < REVOCATION_GRACE_PERIOD_IN_MILLIS) { // NOSONAR: 86400000 * 10
					return true;
				}
			} catch (IOException e) { // If it fails to read the marker, we will try to contact the server
			}
		}

		WebServiceResellerInterface securityStub = new WebServiceResellerService().getWebServiceResellerPort();
		try {
			Map<String, Object> requestContext = ((BindingProvider) securityStub).getRequestContext();
			requestContext.put("javax.xml.ws.request.timeout", 10000);
			requestContext.put("javax.xml.ws.connect.timeout", 5000);
		} catch (Exception e) {
			// we were unable to set the timeouts for the server connection. We will not block at this point.
			return true;
		}

		String licenseSerial = getFeature("Serial");
		if (licenseSerial == null) { // licenses without a serial number are not blocked by this check
			return true;
		}
		boolean revoked = false; // the marker file is refreshed only after a successful check
		try {
			String licStatus = securityStub.licenseStatus(licenseSerial);
			revoked = !licStatus.toLowerCase().contains("revoked");
			revokedResult = revoked;
			isRevokedCached = true;
		} catch (Exception e1) {
			return true; // if the server throws an exception, err on the side of the customer
		} finally {
			if (revoked) {

				// we delete the file and create a new one in order to update the creation time
				if (revocationMarkPath == null) {
					revocationMarkPath = Paths.get(RSStaticAndUser.getUserPropertiesFileName(LICENSE_REVOCATION_MARK_FILE));
				}

				try {
					Files.deleteIfExists(revocationMarkPath);
				} catch (IOException e) {
				}

				try {
					Files.createFile(revocationMarkPath);
				} catch (IOException e) {
				}
			}
		}

		return revoked;
	}

	/**
	 * Verifies that the loaded license for the specified feature has been paid so it is activated. If license information has not been loaded it will load it.
	 *
	 * @param feature
	 * @param errorString
	 *            error message to display in case of invalid
	 * @return true if the feature is activated, otherwise an exception is thrown
	 */
	public final boolean verifyFeature(String feature, String errorString) throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			if (features == null) {
				loadLicense();
			}
		}

		if (!new Boolean(features.getProperty(feature))) {// NOSONAR
			throw new LicenseVerificationException(
					LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_DOES_NOT_ALLOWS_FUNCTIONALITY,
					errorString);
		}

		return true;
	}

	/**
	 * Retrieves the specified feature. Will return null if the feature does not exists or the value of the feature. If license information has not been loaded it will load
	 * it.
	 *
	 * @param feature
	 * @return value of the feature or null if feature does not exists in the license
	 */
	public final String getFeature(String feature) throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			if (features == null) {
				loadLicense();
			}
		}
		return features.getProperty(feature);
	}

	/**
	 * Number of days left until the license expires. A number less than 0 indicates the license has already expired. If license information has not been loaded it will load
	 * it.
	 *
	 * @return number of days left or a number less than zero
	 */
	public final long daysLeft() throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			if (features == null) {
				loadLicense();
			}
		}

		String expiration = features.getProperty("Expiration");

		if (expiration == null || expiration.isEmpty() || expiration.indexOf("never") != -1) {
			return Integer.MAX_VALUE;
		}

		synchronized (dtf) {
			try {
				return (dtf.parse(expiration).getTime() - (new Date()).getTime()) / (1000 * 60 * 60 * 24);
			} catch (ParseException e) {// NOSONAR
				return -1l;// NOSONAR
			}
		}

	}

	/**
	 * Number of days up to the update limit date for current license. If the update limt is outside the license limit, it will return the days up to license limit
	 *
	 * @return number of days left or a number less than zero
	 */
	public final long updateDaysLeft() throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			if (features == null) {
				loadLicense();
			}
		}

		String updateDays = features.getProperty("UpgradeDays");

		if (null == updateDays || updateDays.isEmpty()) {
			updateDays = "365";
		}

		if ("always".equals(updateDays)) {
			return Integer.MAX_VALUE;
		}

		// at this point, updateDays should be an integer indicating the number of days since license's emission, in
		// which an update will still work
		String issuedDate = features.getProperty("Issued");

		synchronized (dtf) {
			try {
				return Math.min((dtf.parse(issuedDate).getTime() + Integer.parseInt(updateDays) * 86400000L - (new Date()).getTime())
						/ (1000 * 60 * 60 * 24), daysLeft());
			} catch (ParseException e) {// NOSONAR
				return -1;// NOSONAR
			} catch (NullPointerException e) {// NOSONAR
				return 1;// NOSONAR
			}
		}
	}

	/**
	 * Checks if the library was update during the term the license allows.
	 *
	 * @return
	 * @throws LicenseVerificationException
	 */
	private final boolean outsideUpdateLimits() throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			if (features == null) {
				loadLicense();
			}
		}

		String updateDays = features.getProperty("UpgradeDays");

		if (null == updateDays || updateDays.isEmpty()) {// license without the UpgradeDays field
			String prod = features.getProperty("Production");
			if (prod != null && Boolean.parseBoolean(prod)) {
				String issuedDate = features.getProperty("Issued");
				if (issuedDate != null) {
					synchronized (dtf) {
						try {
							// get right date
							Date date = dtf.parse(issuedDate);

							String expiration = features.getProperty("Expiration");
							if (expiration == null) {
								return true;
							} else if ("never".equals(expiration)) {
								return true;
							}

							// updateDays should be set to the license allowed time.
							Date expDate = dtf.parse(expiration);
							long diff = expDate.getTime() - date.getTime();
							updateDays = Long.toString((diff / 86400 / 1000) + 1);
						} catch (ParseException e) {// NOSONAR
						} catch (NullPointerException e) {// NOSONAR
						}
					}
				}
			}
			if (null == updateDays) {
				updateDays = "365";
			}
		}

		if ("always".equals(updateDays)) {
			return false;
		}

		// at this point, updateDays should be an integer indicating the number of days since license's emission, in
		// which an update will still work
		String issuedDate = features.getProperty("Issued");

		synchronized (dtf) {
			try {
				long expirationDateL = dtf.parse(issuedDate).getTime() + Integer.parseInt(updateDays) * 86400000L;
				Date maxVersionDate = new Date(expirationDateL);
				return Version.compilationDate.after(maxVersionDate);
			} catch (ParseException e) {// NOSONAR
				return true;// NOSONAR
			} catch (NullPointerException e) {// NOSONAR
				return false;// NOSONAR
			}
		}
	}

	private final boolean verifyComputerToken() throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			if (features == null) {
				loadLicense();
			}
		}

		String licenseToken = features.getProperty("Ctoken");
		if (null == licenseToken) { // licenses without a computer token are not blocked by this check
			return true;
		}
		return MacBasedComputerToken.verifyLicenseToken(licenseToken);
	}

	public final boolean isProductionLicense() throws LicenseVerificationException {
		synchronized (LCK_LoadLicense) {
			if (features == null) {
				loadLicense();
			}
		}

		String expiration = features.getProperty("Expiration");

		if (expiration != null && expiration.indexOf("never") != -1) {
			return true;
		}

		String prod = features.getProperty("Production");

		if (prod != null) {
			return Boolean.parseBoolean(prod);
		}

		return false;
	}
}
