/*
 * Resolves references to taxonomy files against a catalog of downloadable taxonomy packages. When
 * a reference matches a package that is not installed, it asks through a GUI interface whether to
 * install it, and then passes the request to the next resolver in the chain. At class load, user
 * properties are read or created, and a background initializer runs. That initializer finds the
 * newest local copy of the catalog and refreshes it from the server when a HEAD request shows a
 * newer modification time. It then parses the copy into the shared sorted set vEntries and
 * installs packages whose versions differ or that are flagged for install on update. Access to
 * vEntries is guarded by synchronizing on the set itself. Ignore decisions live in props, which is
 * saved to disk, and in sProps, which lasts only for the session; both are keyed by "Ignore_" plus
 * a prefix.
 */
package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.gui.interfaces.InstallCallBack;
import com.elbeno.xbrl.gui.interfaces.RSRemoteCatalogGUI;
import com.elbeno.xbrl.notifications.Notification;
import com.elbeno.xbrl.notifications.NotificationServer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.start.OnAPIStart;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.OEM;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.UUIDTools;
import com.elbeno.xbrl.util.VersionWithDots;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BooleanValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as one link of a resolver chain: resolve ends by calling nextURIResolver whenever no
 * install happened, the user declined, or a non-transformer exception was caught and logged.
 */
public class RSRemoteCatalogResolver implements DTSCascadeURIResolver {

	/**
	 * Set by the constructor or setNextResolver; resolve calls it unconditionally at its end, so
	 * it must be non-null for resolve to return normally.
	 */
	private URIResolver nextURIResolver = null;
	private RSRemoteCatalogGUI theGUI;

	/**
	 * Appended to the OEM catalog base to form the remote address, and also the name searched for
	 * among the local catalog copies.
	 */
	public final static String LocalCopyMasterCatalogFileName = "XBRLStaticCatalog2.xml"; //$NON-NLS-1$
	// Locks to process only one file at once
	private static final Object lCKCatalog = new Object();
	
	/**
	 * Resolved to a full path inside the user properties folder by RSStaticAndUser on every read
	 * and save.
	 */
	private static String configurationFileName = "StaticCatalog.properties"; //$NON-NLS-1$
	
	private static Logger log = LogManager.getLogger(RSRemoteCatalogResolver.class);
	
	/**
	 * When this key holds "true", the initializer skips every remote check and leaves vEntries
	 * empty; the static block writes it the first time it runs.
	 */
	public static final String IGNOREALLREQUESTS = "http://www.reportingstandard.com/StaticCatalog/IgnoreAllRequests"; //$NON-NLS-1$
	/**
	 * Parsed with Boolean.parseBoolean and treated as "true" when absent, so only an explicit
	 * non-"true" value turns synchronization off.
	 */
	public static final String SYNCHRONIZEREMOTECATALOG = "http://www.reportingstandard.com/StaticCatalog/SynchronizeRemoteCatalog"; //$NON-NLS-1$
	/**
	 * Namespace of the Catalog, TaxonomyPackage and uriStartString elements that processNewFile
	 * walks.
	 */
	public static final String StaticCatalogNamespace = "http://www.reportingstandard.com/2013/StaticCatalog"; //$NON-NLS-1$
	// Last OEM used
	private static final String LASTOEM = "http://www.reportingstandard.com/StaticCatalog/OEM"; //$NON-NLS-1$
	private static final String toIgnorePrefix = "Ignore_";//$NON-NLS-1$

	/**
	 * Holds milliseconds since the epoch. Starting at 0 lets any readable local copy win the first
	 * comparison; it is reset to 0 when the OEM changes, which forces a download.
	 */
	private static long localFileLastModified = 0;
	private static long remoteFileLastModified = 0;
	/**
	 * Chosen once by obtainLocalNewestFileName; it is both the download target and the file that
	 * processNewFile parses.
	 */
	private static File localNewestFile = null;
	/**
	 * Holds session-only ignore decisions. They are looked up before the saved ones in props and
	 * are never written to disk.
	 */
	private static Properties sProps = new Properties();
	private static Properties props = new Properties();
	private static Set<StaticCatalogEntry> vEntries = new TreeSet<>(new Comparator<StaticCatalogEntry>(){
		public int compare(StaticCatalogEntry arg0, StaticCatalogEntry arg1) {
			StaticCatalogEntry e1 = arg0;
			StaticCatalogEntry e2 = arg1;
			// Always put null first
			if (e1.uriStartString==null){
				if (e2.uriStartString==null){
					return compareOtherProperties(e1, e2);
				}
				return -1;
			}
			else {
				if (e2.uriStartString==null)
					return 1;
				int iL1 = e1.uriStartString.toString().length();
				int iL2 = e2.uriStartString.toString().length();
				if (iL1>iL2)
					return -1;
				// When lengths match, consider other properties (because they must always match on the comparator)
				if (iL2>iL1)
					return 1;
				// Equal-length prefixes are told apart by id and name before the prefix text. As a
				// result, distinct packages with prefixes of the same length all stay in the set.
				int iOther = compareOtherProperties(e1, e2);
				if (iOther!=0)
					return iOther;
				return e1.uriStartString.toString().compareTo(e2.uriStartString.toString());
			}
		}

		// Returns 0 when either id is null or both ids match, and likewise for names. So two
		// entries with the same prefix text, id and name collapse into one.
		private int compareOtherProperties(StaticCatalogEntry e1, StaticCatalogEntry e2) {
			String id1 = e1.getId();
			String id2 = e2.getId();
			if (id1!=null && id2!=null && !id1.equals(id2))
				return id1.compareTo(id2);
			String name1 = e1.getName();
			String name2 = e2.getName();
			if (name1!=null && name2!=null && !name1.equals(name2))
				return name1.compareTo(name2);
			return 0;
		}});
	/**
	 * Stays null until isOEMChanged first computes it; the result is then reused for the rest of
	 * the process.
	 */
	private static Boolean detectedOEMChange = null;
	
	/**
	 * Wraps StaticCatalogUpdater. The static block starts it, and readers call waitInitialization
	 * before they touch vEntries or the timestamps.
	 */
	private static final InitializeInThread initializationStatus = new InitializeInThread(new StaticCatalogUpdater());	

	static {
		// If the properties file is missing, a new one is written with IGNOREALLREQUESTS set to
		// "true" only when the license feature OFFLINE parses as true. A license error leaves it
		// "false". Other read errors are logged inside readProperties and do not create the file.
		if (log.isDebugEnabled())
			log.debug("Checking remote catalog"); //$NON-NLS-1$
		try {
			readProperties();
		} catch (FileNotFoundException e) {
			String IGNOREALLREQUESTSvalue = "false"; //$NON-NLS-1$
			try {
				if (Boolean.parseBoolean(Platform.getVerifier().getFeature("OFFLINE"))) //$NON-NLS-1$
					IGNOREALLREQUESTSvalue = "true"; //$NON-NLS-1$
			} catch (LicenseVerificationException e1) {
			}
			// First run: the properties file does not exist yet
			props.setProperty(IGNOREALLREQUESTS, IGNOREALLREQUESTSvalue);
			saveProperties();
		}
		initializationStatus.start();
	}
	
	private static String getStaticCatalogURL() {
		return OEM.getStaticCatalogURL()+LocalCopyMasterCatalogFileName;
	}
	/**
	 * Rethrows FileNotFoundException so the static block can create the defaults. Any other
	 * IOException is only logged, and props keeps whatever was loaded.
	 */
	private static void readProperties() throws FileNotFoundException {
		String FullName = RSStaticAndUser.getUserPropertiesFileName(configurationFileName);
		File fCFG = new File(FullName);
		try {
			try (FileInputStream configFile = new FileInputStream(fCFG)) {
				props.load(configFile);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			log.error("Unrecoverable error reading static catalog configuration properties", e);
		}
	}

/*
 * Returns the version of the entry with the given id, or 0 if there is no such entry
 */
	public static Object getVersion(String sID) {
		// Returns the version of the first entry with the id in comparator order, which means the
		// one with the longest prefix. When no entry matches, it returns the Integer 0.
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		synchronized(vEntries){
			Iterator<StaticCatalogEntry> elementsIterator = vEntries.iterator();
			while (elementsIterator.hasNext()) {
				StaticCatalogEntry sce = elementsIterator.next();
				if (sce.getId().equals(sID))
					return sce.getVersion();
			}
		}
		return 0;
	}
	/**
	 * Calls downloadAndInstall on every entry with the id, one per uriStartString. Repeated
	 * fetches of a shared zip are skipped through downloadedFiles. The vEntries lock is held
	 * throughout the downloads, so other catalog readers block until they finish.
	 */
	public static void installEntry(String sID, InstallCallBack CallBack){
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		synchronized(vEntries){
			for (StaticCatalogEntry taxonomyPackage: vEntries) {
				if (sID.equals(taxonomyPackage.getId()))
					taxonomyPackage.downloadAndInstall(CallBack);
			}
		}
	}
	/**
	 * Returns a snapshot copy in comparator order; later reloads of vEntries do not show up in it.
	 */
	public static Collection<StaticCatalogEntry> getEntries(){
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		Collection<StaticCatalogEntry> view;
		synchronized(vEntries){
			view = new LinkedList<StaticCatalogEntry>(vEntries);
		}
		return view;
	}
	/**
	 * A value of 0 means no local copy was found and gives a Date at the epoch.
	 */
	public static Date getLocalFileLastTimeUpdated() {
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		return new Date(localFileLastModified);
	}
	/**
	 * Holds the server's Last-Modified value from the latest HEAD request. It is 0 if no check has
	 * run or the header was absent.
	 */
	public static Date getRemoteFileLastTimeUpdated() {
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		return new Date(remoteFileLastModified);
	}
	/**
	 * Clears all session decisions, and removes only the saved keys that carry the ignore prefix.
	 * The keys are collected first so that props is not modified while its key set is being
	 * iterated; the file is then rewritten.
	 */
	public static void removeIgnoreMessages() {
		sProps.clear();
		List<Object> toRemove = new  LinkedList<>();
		for (Object p: props.keySet()) {
			if (p.toString().startsWith(toIgnorePrefix))
				toRemove.add(p);
		}
		for (Object o: toRemove)
			props.remove(o);
		saveProperties();
	}
	/**
	 * True when the setting is absent or "true", and also true whenever the OEM changed, whatever
	 * the setting says.
	 */
	public static boolean getSynchronizeRemoteCatalog() {
		return (Boolean.parseBoolean(props.getProperty(SYNCHRONIZEREMOTECATALOG,"true")) || isOEMChanged()); //$NON-NLS-1$
	}

/*
 * Checks if the OEM has changed since last run. In this case it's forced a re-read of the remote catalog
 */
	private static boolean isOEMChanged() {
		// On the first call a change, including having no stored OEM, records the current OEM and
		// saves it. The next process start therefore reports false, while this process keeps
		// returning the cached true.
		if (detectedOEMChange==null) { //Will check only once
			String lastOEM = props.getProperty(LASTOEM);
			String CurrentOEM = OEM.getOEM();
			detectedOEMChange = lastOEM==null || !lastOEM.equals(CurrentOEM);
			if (detectedOEMChange){ 
				props.setProperty(LASTOEM, OEM.getOEM());
				saveProperties();
			}	
		}
		return detectedOEMChange;
	}
	/**
	 * Returns the previous value and writes the file only when the value actually changes.
	 */
	public static boolean setSynchronizeRemoteCatalog(boolean synchronizeRemoteCatalog) {
		boolean lastValue = Boolean.parseBoolean(props.getProperty(SYNCHRONIZEREMOTECATALOG,"true"));
		if (lastValue!=synchronizeRemoteCatalog) {
			props.setProperty(SYNCHRONIZEREMOTECATALOG,Boolean.toString(synchronizeRemoteCatalog));
			saveProperties();
		}
		return lastValue;
	}
	/**
	 * Rewrites the whole file from props; write errors are only logged. Session decisions in
	 * sProps are never part of it.
	 */
	private static void saveProperties() {
		String FullName = RSStaticAndUser.getUserPropertiesFileName(configurationFileName);
		File fCFG = new File(FullName);
		try (FileOutputStream configFile = new FileOutputStream(fCFG)) {
			props.store(configFile, "Static Catalog configuration properties"); //$NON-NLS-1$
		} catch (IOException e) {
			log.error("Unrecoverable error writing static catalog configuration properties",e); //$NON-NLS-1$
		}
	}
	public RSRemoteCatalogResolver(RSRemoteCatalogGUI theGUI, URIResolver mainResolver) {
		nextURIResolver = mainResolver;
		this.theGUI = theGUI;
	}
	@Override
	public Source resolve(String href, String base) throws TransformerException {
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		try {
			boolean bPackageIsInstalled = false;
			URI uri = null;
			if (base != null)
				uri = new URI(base).resolve(href);
			else
				uri = new URI(href);
			boolean isInIgnoreList = false;
			boolean requestedTaxonomyPackage = false;
			//Is this uri pointing to something that can be found at the remote catalog?
			synchronized(vEntries){
				LinkedList<StaticCatalogEntry> potentialTaxonomyPackagesToInstall = new LinkedList<>();
				StaticCatalogEntry taxonomyToInstall = null;
				Iterator<StaticCatalogEntry> elements = vEntries.iterator();
				while (elements.hasNext()) {
					StaticCatalogEntry taxonomyPackage = elements.next();
					if (taxonomyPackage.matches(uri)) { //Yes it is
						if (taxonomyToInstall==null)
							taxonomyToInstall = taxonomyPackage;
						else
							// There are several matches, take the one with the longest uriStartString
							taxonomyToInstall = checkBestMatch(taxonomyPackage, taxonomyToInstall);
					}
				}
				// A package counts as installed when either package resolver lists its id.
				// Installed packages get no prompt and fall through to nextURIResolver.
				if (taxonomyToInstall!=null) {
					requestedTaxonomyPackage = true; //href matches a taxonomy package on the remote catalog
					//Is the taxonomy installed?
					bPackageIsInstalled = ZipCascadeURIResolver.installedPackagesIDs().contains(taxonomyToInstall.getId()) ||
							TaxonomyPackageURIResolver.installedPackagesIDs().contains(taxonomyToInstall.getId());
					if (bPackageIsInstalled)
						isInIgnoreList = false;
					else {
						// The session decision overrides the saved one, and the default is
						// "false". Any value other than "true" leaves the package offered.
						String sIgnore = sProps.getProperty(toIgnorePrefix+taxonomyToInstall.getUriStartString().toString(),
								props.getProperty(toIgnorePrefix+taxonomyToInstall.getUriStartString().toString(),"false")); //$NON-NLS-1$
						Boolean bIgnore = null;
						bIgnore = Boolean.parseBoolean(sIgnore); 
						if (bIgnore==null || !bIgnore)
							potentialTaxonomyPackagesToInstall.add(taxonomyToInstall); //So ask user if he wants to install
					}
				}
				//Inform user about the requested change, and check if authorized installation in remote catalog:
				if (!bPackageIsInstalled && !potentialTaxonomyPackagesToInstall.isEmpty()){
					boolean bExit = false;
					Iterator<StaticCatalogEntry> iter = potentialTaxonomyPackagesToInstall.iterator();
					while (iter.hasNext() && !bExit) {
						StaticCatalogEntry taxonomyPackage = iter.next();
						RSRemoteCatalogGUI.Result bResult = RSRemoteCatalogGUI.Result.OK_INSTALL; //Default
						try {
							// A negative number of update days swaps the download prompt for an
							// upgrade prompt.
							if (Platform.getVerifier().updateDaysLeft()<0)
								bResult = theGUI.tellUserToUpgrade(taxonomyPackage);
							else {
								bResult = theGUI.askUserToDownloadPackage(taxonomyPackage, uri, iter.hasNext());
							}
							
						} catch (LicenseVerificationException e) {
							throw new TransformerException("License cannot be verified!",e);  //$NON-NLS-1$
						}
						// REMEMBER saves the ignore to disk, NEXT_THIS_SESSION stores it only in
						// sProps, ABORT throws out of resolve, and OK_INSTALL downloads the
						// package.
						if (bResult.equals(RSRemoteCatalogGUI.Result.OK_IGNORE_REMEMBER_DECISSION)) {
							props.setProperty(toIgnorePrefix+taxonomyPackage.getUriStartString().toString(),Boolean.TRUE.toString());
							saveProperties();
							bExit = true;
						}
						if (bResult.equals(RSRemoteCatalogGUI.Result.OK_IGNORE_NEXT_THIS_SESSION)) {
							sProps.setProperty(toIgnorePrefix+taxonomyPackage.getUriStartString().toString(),Boolean.TRUE.toString());
							bExit = true;
						}
						if (bResult.equals(RSRemoteCatalogGUI.Result.ABORT)) {
							throw new TransformerException(Messages.getString("RSRemoteCatalogResolver.Abort")); //$NON-NLS-1$
						}
						if (bResult.equals(RSRemoteCatalogGUI.Result.OK_INSTALL)){
							InstallCallBack callBack = null;
							callBack = theGUI.createInstallWindow();
							try {
								// After a successful install, the request goes through a new
								// ZipCascadeURIResolver over a TaxonomyPackageURIResolver that
								// ends in this resolver's next one. The finally block closes the
								// install window even when the install throws.
								if (taxonomyPackage.downloadAndInstall(callBack))
									// Resolve through the package resolvers now that the package is installed
									return new ZipCascadeURIResolver((URIResolver) new TaxonomyPackageURIResolver(getNextResolver())).resolve(href, base);
							}
							finally{
								callBack.close();
								theGUI.removeInstallWindow();
							}
							bExit = true;
						}
					}
				}
			}
			// Not in the remote catalog: offer to request a package for this host
			if (!requestedTaxonomyPackage){
				if (uri.isAbsolute() && uri.getScheme().toLowerCase().startsWith("http")){ //$NON-NLS-1$
					// Defaults to a session ignore, so a host already ignored gets its session key
					// stored again without the user being asked. CANCEL throws and stops the
					// resolution.
					RSRemoteCatalogGUI.Result requestResult = RSRemoteCatalogGUI.Result.OK_IGNORE_NEXT_THIS_SESSION;
					boolean askUser = true;
					String sIgnore = sProps.getProperty(toIgnorePrefix+uri.getScheme()+"://"+uri.getHost()+"/",
							props.getProperty(toIgnorePrefix+uri.getScheme()+"://"+uri.getHost()+"/" , "false")); //$NON-NLS-1$
					if (sIgnore!=null)
						isInIgnoreList = Boolean.valueOf(sIgnore);
					askUser = askUser && !isInIgnoreList;
					if (askUser) {
						requestResult = theGUI.requestRSTocreatePackage(uri);					
					}
					if (requestResult.equals(RSRemoteCatalogGUI.Result.OK_IGNORE_REMEMBER_DECISSION)) {
						props.setProperty(toIgnorePrefix+uri.getScheme()+"://"+uri.getHost()+"/",Boolean.TRUE.toString()); //$NON-NLS-1$
						saveProperties();
					}
					if (requestResult.equals(RSRemoteCatalogGUI.Result.OK_IGNORE_NEXT_THIS_SESSION)) {
						sProps.setProperty(toIgnorePrefix+uri.getScheme()+"://"+uri.getHost()+"/",Boolean.TRUE.toString()); //$NON-NLS-1$
					}
					if (requestResult.equals(RSRemoteCatalogGUI.Result.CANCEL)) {
						throw new TransformerException(Messages.getString("RSRemoteCatalogResolver.OperationCanceled")); //$NON-NLS-1$
					}
				}
			}
		} catch (URISyntaxException e1) {
			log.error("URI Syntax Exception",e1); //$NON-NLS-1$
		} catch (TransformerException e) {
			throw e; //Don't hide transformer exception
		} catch (Exception e) {
			log.error("Exception",e); //$NON-NLS-1$
		}
		return nextURIResolver.resolve(href, base);
	}
	/**
	 * A strictly longer prefix wins; on equal lengths the current choice is kept.
	 */
	private StaticCatalogEntry checkBestMatch(StaticCatalogEntry taxonomyPackage, StaticCatalogEntry taxonomyToInstall) {
		String puriStartString = taxonomyPackage.getUriStartString().toString();
		String turiStartString = taxonomyToInstall.getUriStartString().toString();
		if (puriStartString.length()>turiStartString.length())
			return taxonomyPackage;
		return taxonomyToInstall;
	}
	@Override
	public URIResolver getNextResolver() {
		return nextURIResolver;
	}
	@Override
	public void setNextResolver(URIResolver parent) {
		nextURIResolver = parent;
	}
	/**
	 * Refreshes the local catalog copy. It checks the license, reads the remote modification time
	 * with HEAD, and downloads only when needed, writing first to a temporary file that then
	 * replaces the copy.
	 */
	public static void updateRemoteCatalog() throws IOException {
		if (log.isDebugEnabled())
			log.debug("Checking remote catalog - upate process started"); //$NON-NLS-1$
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		try{
			// An expired maintenance period or an invalid license returns without any network
			// access; only the expired case posts a warning.
			if (Platform.getVerifier().updateDaysLeft()<0){
				if (log.isDebugEnabled())
					log.debug("License if out of maintenance period. Remote catalog is not available"); //$NON-NLS-1$
				NotificationServer.getInstance().addNotification(Notification.NotificationType.WARNING
				,Messages.getString("RSRemoteCatalogResolver.LicenseExpired"));
				return;
				}
		}catch (LicenseVerificationException e1) {
			if (log.isDebugEnabled())
				log.debug("License is not valid. Remote catalog is not available"); //$NON-NLS-1$
			return;
		}
		// check if OEM has changed:
		if (isOEMChanged()) {
			localFileLastModified = 0;
		}
		// This 20000 ms connect timeout is set only on the HEAD connection and not on the stream
		// opened later for the download.
		int CONNECTION_TIMEOUT = 20000;
		URL url = new URL(getStaticCatalogURL());
		if (log.isDebugEnabled()){
			log.debug("Checking remote catalog - opening connection to: "+ url.toString()); //$NON-NLS-1$
			log.debug("Checking remote catalog - timeout set to: "+ CONNECTION_TIMEOUT + " milliseconds"); //$NON-NLS-1$ //$NON-NLS-2$

		}
		HttpURLConnection http = null;
		URL URLToOpen = null;
		try {
			// Follows redirects first, so both the HEAD request and the download use the final
			// address.
			URLToOpen = URITools.getURLAfterRedirects(url);
		} catch (IOException e){			
			log.debug("Cannot obtain remote catalog URL due to an IOException", e); //$NON-NLS-1$
			throw e;
		}
		http = (HttpURLConnection) URLToOpen.openConnection();
		URITools.configureURLConnection(http);
		// Do not download the full file, just ask for the modification time
		try{
			http.setRequestMethod("HEAD");//$NON-NLS-1$
			http.setConnectTimeout(CONNECTION_TIMEOUT);
			http.connect(); 
			int status = http.getResponseCode(); 
			// Status 400 or above posts a notification and throws. The initializer catches and
			// logs the exception, then parses the existing local copy anyway.
			if  (status >= 400) {
				// Return the status to notifications listeners for a friendly description
				NotificationServer.getInstance().addNotification(new Notification(
						Notification.NotificationType.MESSAGE,
						String.format(
								Messages.getString("RSRemoteCatalogResolver.SynchonizedServerError"),
								DateFormat.getDateInstance(DateFormat.SHORT).format(
										new GregorianCalendar().getTime())),
						null));
				throw new IOException("Server status code "+status+" "+Messages.getString("RSRemoteCatalogResolver.SynchonizedServerError")); //$NON-NLS-1$
			}
			
			// HttpURLConnection returns 0 when the header is missing. Zero never exceeds the local
			// time, so the download is then skipped whenever a non-empty local copy exists.
			remoteFileLastModified = http.getLastModified();
		} finally {
			http.disconnect();
		}

		// Downloads when the remote time is newer, or the local copy is missing or empty. For
		// example, remote 1000 against local 900 downloads; remote 900 against local 1000 skips.
		if (remoteFileLastModified<=localFileLastModified && localNewestFile.exists() && localNewestFile.length()!=0){
			if (log.isDebugEnabled())
				log.debug("Checking remote catalog - remote file is already synchonized with local file."); //$NON-NLS-1$
		}else{
			//We'll download the file only if needed.
			if (log.isDebugEnabled())
				log.debug("Checking remote catalog - remote file is newer, download started."); //$NON-NLS-1$
			try (InputStream inpt = URLToOpen.openStream()){
				Path destFile = localNewestFile.toPath();
				Path tmpFile = Paths.get(localNewestFile.getCanonicalPath() + ".download"); //$NON-NLS-1$
				// Delete a leftover download file older than 3 hours
				if (Files.exists(tmpFile)) {
					FileTime lmt = Files.getLastModifiedTime(tmpFile);
					// Whole hours by integer division: an age of 4.5 hours gives 4 and deletes the
					// file, while 3.9 hours gives 3 and keeps it.
					long t = (System.currentTimeMillis() - lmt.toMillis()) / 3600000;
					if ((int) t > 3) { // Hours
						Files.delete(tmpFile);
					}
				}
				// Download into a temporary file first
				try (FileOutputStream fStream = new FileOutputStream(tmpFile.toFile())) {
					byte[] buff = new byte[1024];
					int read = -1;
					while ((read=inpt.read(buff))!=-1){
						fStream.write(buff, 0, read);
					}
				}
				// Thread Safe file rename
				Files.move(tmpFile, destFile, StandardCopyOption.REPLACE_EXISTING);
				// Once moved, update the last modified so the in memory catalog doesn't get flushed
				localFileLastModified = destFile.toFile().lastModified();
				// Return the status to notifications listeners for a friendly description
				NotificationServer.getInstance().addNotification(new Notification(
						Notification.NotificationType.MESSAGE,
							String.format(
							Messages.getString("RSRemoteCatalogResolver.SynchonizedSuccesfully")//$NON-NLS-1$
							,DateFormat.getDateInstance(DateFormat.SHORT).format((new GregorianCalendar()).getTime())),
							null,UUIDTools.newUUID()));
			}
			if (log.isDebugEnabled())
				log.debug("Checking remote catalog - remote file is newer, download started."); //$NON-NLS-1$
		}
	}
	/**
	 * Parses the local catalog copy into vEntries, replacing the previous content. It then
	 * collects the package ids whose installed version differs or that are flagged for install on
	 * update, and installs them using the given callback; the initializer passes null.
	 */
	public static void processNewFile(InstallCallBack callBack) {
		if (log.isDebugEnabled())
			log.debug("Checking remote catalog content"); //$NON-NLS-1$
		XdmNode catalogNode = null;
        try {
			catalogNode = XMLTools.newDocumentBuilder(XMLTools.newProcessor(false), XBRLDocument.getTreeModel(),
					null).build(localNewestFile);
			// Remove line numbering to make it thread-safe
			NodeInfo nI = catalogNode.getUnderlyingNode();
			if (nI instanceof DocumentImpl)
				XMLTools.removeLineNumbering((DocumentImpl)nI);
			synchronized(vEntries){
				// Clearing and refilling under one lock means readers never see a half-built set.
				vEntries.clear(); //Clears the previous if any
				//Child of the Catalog element:
				XdmSequenceIterator It = catalogNode.axisIterator(Axis.CHILD, 
						new QName(StaticCatalogNamespace,"sc:Catalog"));
				while (It.hasNext()) {
					XdmItem item = It.next();
					if (item instanceof XdmNode){
						XdmNode catalog = (XdmNode) item;
						//Child of the catalog element:(taxonomy packages)
						XdmSequenceIterator taxonomyNodesIt = catalog.axisIterator(Axis.CHILD, 
								new QName(StaticCatalogNamespace,"sc:TaxonomyPackage"));
						while (taxonomyNodesIt.hasNext()) {
							XdmNode taxNode = (XdmNode) taxonomyNodesIt.next();
							String name = taxNode.getAttributeValue(new QName("name"));
							List<URI> uriStartStrings = new ArrayList<URI>(); // A taxonomy package can define more than one
							List<String> paths = new ArrayList<String>(); // relative paths
							try {
								// A non-empty uriStartString attribute other than "XXXX" gives one
								// prefix, with its path taken from the path attribute. Otherwise
								// every sc:uriStartString child adds a prefix with its own path
								// attribute, so both lists always share an index.
								String uriStartString = taxNode.getAttributeValue(new QName("uriStartString"));
								if (uriStartString!=null && !uriStartString.isEmpty() && !"XXXX".equals(uriStartString)){ //$NON-NLS-1$
									uriStartStrings.add(new URI(uriStartString));
									paths.add(taxNode.getAttributeValue(new QName("path")));
								}
								else{ //List of uriStartString:
									XdmSequenceIterator UrisIt = taxNode.axisIterator(Axis.CHILD,
											new QName(StaticCatalogNamespace, "sc:uriStartString"));
									while (UrisIt.hasNext()) {
										XdmNode uriNode = (XdmNode) UrisIt.next();
										String uriStartStringValue = uriNode.getStringValue();
										uriStartStrings.add(new URI(uriStartStringValue));
										paths.add(uriNode.getAttributeValue(new QName("path")));
									}
								}
								if (log.isDebugEnabled()) 
									log.debug("Checking taxonomy " + ((name==null)?"(null)":name) + " at: " + uriStartString); //$NON-NLS-1$
								String zipFileURIString = taxNode.getAttributeValue(new QName("file"));
								if (zipFileURIString==null || zipFileURIString.length()==0){ //NO file name defined....
									log.error("Taxonomy package: "+((name==null)?"(null)":name)+" no content on file attribute!"); //$NON-NLS-1$
								}
								else {
									//Get the full URI
									URI zipFileURI = new URI(getStaticCatalogURL()).resolve(zipFileURIString);

									StaticCatalogEntry sce;
									String version = taxNode.getAttributeValue(new QName("version"));
									String uriCase = taxNode.getAttributeValue(new QName("case"));
									String id = taxNode.getAttributeValue(new QName("id"));
									String requires = taxNode.getAttributeValue(new QName("requires"));
									String format = taxNode.getAttributeValue(new QName("format"));
									String obsolete = taxNode.getAttributeValue(new QName("obsolete"));
									String installOnUpdate = taxNode.getAttributeValue(new QName("installOnUpdate")); 
									String hidden = taxNode.getAttributeValue(new QName("hidden")); 
									// Creates one entry per prefix; all of them share the same id,
									// name, zip file and flags.
									for (int i = 0; i < uriStartStrings.size() ; i++) {
										String path = paths.get(i);
										sce = new StaticCatalogEntry(id, name, uriStartStrings.get(i), zipFileURI, path, version, uriCase, requires, format, obsolete, installOnUpdate, hidden);
										vEntries.add(sce);
									}
								}
							} catch (URISyntaxException e) {
								log.error("Unrecoverable error creating URI "+getStaticCatalogURL(),e); //$NON-NLS-1$
							}
						}
					}
				}
			}
        } catch (SaxonApiException e) {
        	if (log.isDebugEnabled())
    			log.debug("Cannot load remote file, ",e); //$NON-NLS-1$
        	log.error("Saxon API Exception:",e); //$NON-NLS-1$
			// Delete the broken file
			localNewestFile.delete();
        }
        // If there are taxonomy packages installed, check the remote catalog if a new version is there:
        HashSet<String> newPackages = new HashSet<>();
		// Covers packages installed through the zip resolver whose installed version differs from
		// the catalog version. An id not in the catalog that gets added here finds no entry in the
		// final loop, so nothing is installed for it.
		for (String id:ZipCascadeURIResolver.installedPackages()) {
			if (VersionWithDots.checkDifferentVersions(ZipCascadeURIResolver.getVersion(id),getVersion(id))) {
				newPackages.add(id);
			}
		}
		synchronized(vEntries){
			// Entries in the xbrltc format are handed to TaxonomyPackageURIResolver.checkIsLoaded.
			for (StaticCatalogEntry taxonomyPackage: vEntries) {
				if (taxonomyPackage.getFormat()==CatalogFormat.xbrltc) {
					TaxonomyPackageURIResolver.checkIsLoaded(taxonomyPackage); // Load the package if it is not already installed
				}
			}
			//Now let's check for all files that aren't installed even though the may have the installOnUpdate tag:
			for (StaticCatalogEntry taxonomyPackage: vEntries) {
				// Picks entries flagged installOnUpdate that are missing from the resolver that
				// matches their format.
				if (taxonomyPackage.isInstallOnUpdate()){
					boolean bInstallPackage = false;
					if (taxonomyPackage.getFormat()==CatalogFormat.xbrltc)
						bInstallPackage = !TaxonomyPackageURIResolver.installedPackagesIDs().contains(taxonomyPackage.getId());
					else
						bInstallPackage = !ZipCascadeURIResolver.installedPackagesIDs().contains(taxonomyPackage.getId());
					if (bInstallPackage)
						newPackages.add(taxonomyPackage.getId());
				}
			}
		}
		for (String id:TaxonomyPackageURIResolver.installedPackagesIDs()) {
			Object installedTaxVersion = TaxonomyPackageURIResolver.getVersion(id);
			Object newCatalogVersion = getVersion(id);
			if (VersionWithDots.checkDifferentVersions(installedTaxVersion, newCatalogVersion)) {
				newPackages.add(id);
			}
		}
		//Now update those
		Iterator<String> It = newPackages.iterator();
		// The lock is taken per id. Every entry with a matching id is installed, so a package with
		// several prefixes goes through downloadAndInstall once per prefix.
		while (It.hasNext()) {
			String id = It.next();
			synchronized(vEntries){
				// Check if taxonomyPackage exists on the newer catalog
				Iterator<StaticCatalogEntry> elements = vEntries.iterator();
				while (elements.hasNext()) {
					StaticCatalogEntry taxonomyPackage = elements.next();
					if (taxonomyPackage.getId().equals(id)) {
						taxonomyPackage.downloadAndInstall(callBack);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first entry with the id in comparator order, which is the one with the longest
	 * prefix, or null when there is none.
	 */
	public static StaticCatalogEntry getEntry(String id) {
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		synchronized(vEntries){
			Iterator<StaticCatalogEntry> elements = vEntries.iterator();
			while (elements.hasNext()) {
				StaticCatalogEntry sce = elements.next();
				if (sce.getId().equals(id)){
					return sce;
				}
			}
		}
		return null;
	}
	/**
	 * DTS discovery boundaries need no action in this resolver.
	 */
	@Override
	public void startDTSDiscovery() {
		// Do nothing
	}
	@Override
	public void endDTSDiscovery() {
		// Do nothing
	}
	/**
	 * One catalog package for one prefix. equals and hashCode use only the id, while compareTo
	 * uses the name; vEntries uses neither, relying on its own comparator.
	 */
	public static class StaticCatalogEntry implements Comparable<StaticCatalogEntry> {
		/**
		 * Static set of remote zip URIs already fetched in this process, so entries that share a
		 * zip download it once.
		 */
		private static HashSet<URI> downloadedFiles = new HashSet<URI>();
		/**
		 * Makes the restart warning appear at most once per process.
		 */
		private static boolean bNotified = false;
		private String name, path;
		private URI uriStartString, remoteZipFile;
		private Object version;
		private String _case;
		private String id;
		private String requires;
		private CatalogFormat format;
		private boolean obsolete = false,installOnUpdate = false, hidden=false;
		/**
		 * A missing version defaults to the Integer 1 and a missing format to rsziptc. The format
		 * text must be exactly "rsziptc" or "xbrltc", because valueOf throws
		 * IllegalArgumentException for anything else.
		 */
		public StaticCatalogEntry(String id, String name, URI uriStartString, URI remoteZipFile, String path, String version, String uriCase, String requires, String format, String obsolete, String installOnUpdate, String hidden) {
			super();
			this.id =  id;
			this.requires = requires;
			this.name = name;
			this.uriStartString = uriStartString;
			this.remoteZipFile = remoteZipFile;
			this.path = path;
			this._case = uriCase;
			this.version = 1;
			if (version!=null)
				this.version = version;
			this.format = CatalogFormat.rsziptc;
			if (format!=null)
				this.format = CatalogFormat.valueOf(format);
			this.obsolete = fromString(obsolete, false);
			this.installOnUpdate = fromString(installOnUpdate, false);
			this.hidden = fromString(hidden, false);
		}
		/**
		 * Accepts the XML Schema boolean forms read by Saxon's BooleanValue. Null, empty or
		 * unparseable text yields the default.
		 */
		private boolean fromString(String sBool, boolean defaultValue) {
			if (sBool==null || sBool.isEmpty())
				return defaultValue;
			ConversionResult cnv = BooleanValue.fromString(sBool);
			try {
				return ((BooleanValue) cnv.asAtomic()).effectiveBooleanValue();
			} catch (ValidationException e) {
				//Not a valid boolean, use the default value
			}
			return defaultValue;
		}
		public CatalogFormat getFormat() {
			return format;
		}
		public boolean isObsolete() {
			return obsolete;
		}
		public boolean isHidden() {
			return hidden;
		}
		public String getName() {
			return name;
		}
		public URI getRemoteZipFile() {
			return remoteZipFile;
		}
		public URI getUriStartString() {
			return uriStartString;
		}
		public String getPath() {
			return path;
		}
		public String getCase() {
			return _case;
		}
		public Object getVersion() {
			return version;
		}
		public boolean matches(URI uri) {
			return uri.toString().startsWith(uriStartString.toString());
		}
		/**
		 * Downloads and registers this package when it is absent or its installed version differs,
		 * then installs any missing prerequisites listed in requires. It returns false only on a
		 * URL, IO or package registration error; an up-to-date package still returns true after
		 * the prerequisite check.
		 */
		private boolean downloadAndInstall(InstallCallBack callBack){
			// IDs of the packages already installed, used to skip installed prerequisites
			HashSet<String> installed = new HashSet<String>();
			installed.addAll(ZipCascadeURIResolver.installedPackagesIDs());
			installed.addAll(TaxonomyPackageURIResolver.installedPackagesIDs());
			
			Object installedVersion = null;
			switch (getFormat()){
			case rsziptc:
				installedVersion = ZipCascadeURIResolver.getVersion(getId());
				break;
			case xbrltc:
				installedVersion = TaxonomyPackageURIResolver.getVersion(getId());
				break;
			}
			if (installedVersion==null || VersionWithDots.checkDifferentVersions(installedVersion, getVersion())) {
				if (callBack!=null)
					callBack.congifureGUI(this);
				String uriPath = getRemoteZipFile().getPath();
				// Uses the name after the last slash: a zip path ".../p/t.zip" downloads to
				// "t.zip" by way of "t.zip.download".
				final String fileToDownload = uriPath.substring(uriPath.lastIndexOf('/') + 1);
				final String fileToDownloadAux = fileToDownload+".download"; //$NON-NLS-1$
				File fCatalog = new File(RSStaticAndUser.getUserPropertiesFileName("RSZIPCatalog.xml")); //$NON-NLS-1$
				String dirName;
					// The folder sits next to RSZIPCatalog.xml in the user properties folder:
					// "xbrl-packages" for xbrltc and "taxonomy-packages" otherwise.
					dirName = format == CatalogFormat.xbrltc ? "xbrl-packages" : "taxonomy-packages"; //$NON-NLS-1$
				File subDir = new File(fCatalog.toURI().resolve(dirName));        
				subDir.mkdirs();
				URI localDownloadFileURI = subDir.toURI().resolve(URITools.encodeUri(fileToDownload));
				URI localDownloadFileAuxURI = subDir.toURI().resolve(URITools.encodeUri(fileToDownloadAux));
				URI remoteFileURI = getRemoteZipFile();
				URL remoteFile = null;
				boolean bCont = false;
				try {
					remoteFile = remoteFileURI.toURL();
					// see if remoteFile has been downloaded already, if so skip.
					bCont = true;
					// A zip already fetched in this process skips the network step, but it is
					// still registered with its resolver below.
					try {
						if (!downloadedFiles.contains(remoteFile.toURI()))
							bCont = true;
						else
							bCont = false;
					} catch (URISyntaxException e) {
						//Continue with the download
					}
				} catch (MalformedURLException e) {
					if (callBack!=null)
						callBack.setError(e);
					NotificationServer.getInstance().addNotification(new Notification(
							Notification.NotificationType.ERROR,
							String.format(
							Messages.getString("RSRemoteCatalog.ErrorRemoteURL")//$NON-NLS-1$
							,this.getName()
							,this.getVersion().toString()
							,DateFormat.getDateInstance(DateFormat.SHORT).format((new GregorianCalendar()).getTime()),remoteFileURI.toString(),e.getMessage())
							, null));
					log.error("MalformedURLException obtaining remote file name '"+remoteFileURI.toString(),e); //$NON-NLS-1$
					return false;
				}
				if (bCont) {
					URLConnection conn;
					try {
						conn = URITools.getURLAfterRedirects(remoteFile).openConnection();
						URITools.configureURLConnection(conn);
						// Progress is the share of the reported length received so far; for
						// example, 50000 bytes read of 200000 reports 25.
						int size   = conn.getContentLength();
						File tmpFile=new File(localDownloadFileAuxURI);
						if (tmpFile.exists()) {
							long t = (System.currentTimeMillis() - tmpFile.lastModified()) / 3600000;
							if ((int) t > 3) { // Hours
								tmpFile.delete();
							}
						}
						// Download into a temporary file first
						try (FileOutputStream fStream = new FileOutputStream(tmpFile)) {
							try (InputStream inputStream = conn.getInputStream()) {
								int read = 0;   
								byte[] bytes = new byte[8192];  
								int nReads = 0;
								while((nReads = inputStream.read(bytes, 0, bytes.length)) >= 0){
									fStream.write(bytes, 0, nReads);
									read+=nReads;
									if (callBack!=null)
										callBack.setProgress((int)(100*((float)read/size)));
								}
							}
						}
						Path unzipTo = Paths.get(localDownloadFileAuxURI);
						Path downloadTo = Paths.get(localDownloadFileURI);
						try {
							// Thread Safe filesystem change
							Files.move(unzipTo, downloadTo, StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							// The rename failed; schedule it to be done on the next start
							OnAPIStart.getInstance().addAction(OnAPIStart.ActionCode.RENAME,
								unzipTo.toUri().toString(),
								downloadTo.toUri().toString(),
								StandardCopyOption.REPLACE_EXISTING.toString());
							// Notify only once
							if (!bNotified) {
								bNotified = true;
								NotificationServer.getInstance().addNotification(
									new Notification(Notification.NotificationType.WARNING,
										Messages.getString("RSRemoteCatalog.PleaseRestart"),  //$NON-NLS-1$
										null)
								);
							}
						}
						try {
							// Recorded only after the file is written, so a failed download is
							// tried again by a later call.
							downloadedFiles.add(remoteFile.toURI());
						} catch (URISyntaxException e) {
						}
					} catch (IOException e) {
						NotificationServer.getInstance().addNotification(new Notification(
							Notification.NotificationType.ERROR,
							String.format(
									Messages.getString("RSRemoteCatalog.ErrorIO")//$NON-NLS-1$
									,this.getName()
									,this.getVersion().toString()
									,DateFormat.getDateInstance(DateFormat.SHORT).format((new GregorianCalendar()).getTime()),remoteFile.toString(),localDownloadFileURI,e.getMessage())
									,null));
						log.error("IOException reading remote file from '"+remoteFile.toString()+"' or writing local file '"+localDownloadFileURI+"'",e); //$NON-NLS-1$
						if (callBack!=null)
							callBack.setError(e);
						return false;
					}
				}
				// An xbrltc package is unloaded and reloaded from the downloaded file. An rsziptc
				// package is added to RSZIPCatalog.xml, and that file is rebuilt only when
				// addPackageURI returns true.
				if (format == CatalogFormat.xbrltc) {
					// Reload the package from the downloaded file
					TaxonomyPackageURIResolver.unloadPackage(new File(localDownloadFileURI));
					TaxonomyPackageURIResolver.getPackage(new File(localDownloadFileURI));
					TaxonomyPackageURIResolver.checkIsLoaded(this);
				} else {
					try {
						if (ZipCascadeURIResolver.addPackageURI(fCatalog,
							localDownloadFileURI, getUriStartString(), getPath(), getCase(), getId(), getName()))
							ZipCascadeURIResolver.rebuildFile(fCatalog);
					} catch (ZipException e) {
						NotificationServer.getInstance().addNotification(new Notification(
							Notification.NotificationType.ERROR,
							String.format(
								Messages.getString("RSRemoteCatalog.ErrorAddingTC")//$NON-NLS-1$
								,this.getName()
								,this.getVersion().toString()
								,DateFormat.getDateInstance(DateFormat.SHORT).format((new GregorianCalendar()).getTime()), e.getMessage())
							, null));
						log.error("ZipException reading package",e); //$NON-NLS-1$
						if (callBack!=null)
							callBack.setError(e);
						return false;
					
					} catch (IOException e) {
						NotificationServer.getInstance().addNotification(new Notification(
								Notification.NotificationType.ERROR,
								String.format(
									Messages.getString("RSRemoteCatalog.ErrorAddingTC")//$NON-NLS-1$
									,this.getName()
									,this.getVersion().toString()
									,DateFormat.getDateInstance(DateFormat.SHORT).format((new GregorianCalendar()).getTime()), e.getMessage())
								, null));
						log.error("IOException reading package",e); //$NON-NLS-1$
						if (callBack!=null)
							callBack.setError(e);
						return false;
					} catch (URISyntaxException e) {
						NotificationServer.getInstance().addNotification(new Notification(
								Notification.NotificationType.ERROR,
								String.format(
									Messages.getString("RSRemoteCatalog.ErrorAddingTC")//$NON-NLS-1$
									,this.getName()
									,this.getVersion().toString()
									,DateFormat.getDateInstance(DateFormat.SHORT).format((new GregorianCalendar()).getTime()), e.getMessage())
								, null));
						log.error("URISyntaxException reading package",e); //$NON-NLS-1$
						if (callBack!=null)
							callBack.setError(e);
						return false;
					}
				}
				
				// Hidden packages install without a notification.
				if (!isHidden())
					NotificationServer.getInstance().addNotification(new Notification(
							Notification.NotificationType.MESSAGE,
							String.format(
							Messages.getString("RSRemoteCatalog.TaxonomyUpdated")//$NON-NLS-1$
							,this.getName()
							,this.getVersion().toString()
							,DateFormat.getDateInstance(DateFormat.SHORT).format((new GregorianCalendar()).getTime())), null,
							UUIDTools.newUUID()));
			}
			// The package's own id is counted as installed, so a requires list that names this
			// package does not install it again.
			if (id!=null){
				installed.add(id);
			}
			if (requires!=null){
				// Splits on commas and trims each id, so "A, B" gives "A" and "B". Nested installs
				// lock vEntries again, which is allowed because Java monitors are reentrant.
				String[] reqPackages = requires.split(","); //$NON-NLS-1$
				if (reqPackages!=null){
					for (String prereqID : reqPackages) {
						String prereq = prereqID.trim();
						if (!installed.contains(prereq)){
							synchronized(vEntries){
								// Check if taxonomyPackage exists on the newer catalog
								Iterator<StaticCatalogEntry> elements = vEntries.iterator();
								while (elements.hasNext()) {
									StaticCatalogEntry taxonomyPackage = elements.next();
									if (prereq.equals(taxonomyPackage.id)){
										taxonomyPackage.downloadAndInstall(callBack);
									}
								}
							}
						}
					}
				}
			}
			return true;
		}
		public String getId() {
			return id;
		}
		public int compareTo(StaticCatalogEntry o) {
			return getName().compareTo(o.getName());
		}
		@Override
		public int hashCode() {
			return getId().hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof StaticCatalogEntry)
				return getId().equals(((StaticCatalogEntry) obj).getId());
			else
				return false;
		}
		public boolean isInstallOnUpdate() {
			return installOnUpdate;
		}
		public String getRequires() {
			return requires;
		}
		/**
		 * Delegates to the resolver that matches the format, with an empty iterator as a fallback.
		 */
		public Iterator<URI> iterator(){
			switch (getFormat()){
				case rsziptc:
					return ZipCascadeURIResolver.getIterator(getId());
				case xbrltc:
					return TaxonomyPackageURIResolver.getIterator(getId());
			}
			return EmptyIterator.newInstance();
		}
		/**
		 * Only xbrltc packages expose entry points; every other format gets an empty iterator.
		 */
		public Iterator<Collection<URI>> entryPointsIterator(){
			if (getFormat()==CatalogFormat.xbrltc)
				return TaxonomyPackageURIResolver.getEntryPointsIterator(getId());
			return EmptyIterator.newInstance();
		}
	}
	/**
	 * rsziptc selects ZipCascadeURIResolver and the "taxonomy-packages" folder; xbrltc selects
	 * TaxonomyPackageURIResolver and "xbrl-packages".
	 */
	public enum CatalogFormat {
		rsziptc,
		xbrltc
	}

	/**
	 * Run by initializationStatus. It picks the local copy, optionally refreshes it from the
	 * server, and parses it, all under lCKCatalog.
	 */
	private static class StaticCatalogUpdater implements InitializeInThread.Initializable{
		
		@Override
		public void initialize(){
			/*
			 * Downlad the file in another thread while the application is starting.
			 */
			if (log.isDebugEnabled())
				log.debug("Checking remote catalog - thread started"); //$NON-NLS-1$
			// An absent key counts as "true" here and skips all work. The static block writes the
			// key only when it has to create the properties file.
			if (!Boolean.parseBoolean(props.getProperty(RSRemoteCatalogResolver.IGNOREALLREQUESTS,"true"))){ //$NON-NLS-1$
				synchronized(RSRemoteCatalogResolver.lCKCatalog){
					obtainLocalNewestFileName();  
					// Network and URL errors during the refresh are logged only, so the existing
					// local copy is still parsed below.
					if (RSRemoteCatalogResolver.getSynchronizeRemoteCatalog())
						try {
							RSRemoteCatalogResolver.updateRemoteCatalog();
						} catch (MalformedURLException e) {
							log.error("Unrecoverable error creating URL "+RSRemoteCatalogResolver.getStaticCatalogURL(),e); //$NON-NLS-1$
						} catch (UnknownHostException e){
							//DNS issues, just write one line notice no ugly exception:
							log.error("Can't resolve host name, are we disconnected?"); //$NON-NLS-1$
						}catch (IOException e) { 
							//If the remote file is not found, ignore the problem
							//continue with the local files.
							log.error("Remote catalog, IOException",e); //$NON-NLS-1$
						}
					else {
						NotificationServer.getInstance().addNotification(
								Notification.NotificationType.MESSAGE,
								Messages.getString("RSRemoteCatalogResolver.Disabled")); //$NON-NLS-1$
					}
					// Load the entries from the local copy of the catalog
					RSRemoteCatalogResolver.processNewFile(null);
				}
			}else {
				NotificationServer.getInstance().addNotification(
						Notification.NotificationType.MESSAGE,
						Messages.getString("RSRemoteCatalogResolver.Disabled")); //$NON-NLS-1$
			}
			if (log.isDebugEnabled())
				log.debug("Checking remote catalog - thread terminated"); //$NON-NLS-1$
		}

		/**
		 * Computed once. It takes each readable path in the ';'-separated list and keeps the one
		 * with the greatest modification time above the current local time. For example,
		 * candidates modified at 100 and 200 give the second one and set the local time to 200.
		 */
		private synchronized File obtainLocalNewestFileName() {
			if (localNewestFile==null){
				String searchIn = RSStaticAndUser.getCatalogPath(LocalCopyMasterCatalogFileName);
				StringTokenizer st = new StringTokenizer(searchIn,";"); //$NON-NLS-1$
				while (st.hasMoreTokens()) {
					String fileName = st.nextToken();
					File auxFile = new File(fileName);
					if (auxFile.canRead() && auxFile.lastModified()>localFileLastModified){
						localNewestFile = auxFile;
						localFileLastModified = auxFile.lastModified();
					}
				}
				// The fallback may not exist yet, and the local time stays 0, so the update step
				// downloads into it.
				if (localNewestFile==null){ //It wasn't here, use the one on the config folder even if we can't read it yet
					String FullName = RSStaticAndUser.getUserPropertiesFileName(RSRemoteCatalogResolver.LocalCopyMasterCatalogFileName);
					localNewestFile = new File(FullName);
				}
				if (log.isDebugEnabled()){
					try {
						log.debug("Remote catalog local file name: "+((localNewestFile==null)?"(null)":localNewestFile.getCanonicalPath()));//$NON-NLS-1$
					} catch (IOException e) {
						log.debug("Remote catalog local file name: "+localNewestFile.toString()); //$NON-NLS-1$
					}
				}
			}
			return localNewestFile;
		}
	}
}
