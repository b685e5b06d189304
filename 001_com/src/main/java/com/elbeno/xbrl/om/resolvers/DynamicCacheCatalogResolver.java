package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.om.XBRLCatalogStreamSource;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.URITools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serves resources from local folders whose names encode a URL, and otherwise hands over to the
 * next resolver in the chain. A scan drops files older than 48 hours and deletes them from disk.
 */
public class DynamicCacheCatalogResolver
		implements DTSCascadeSchemaURIResolver, EntityResolver {

	public static final String typicalDirectoryOfPackages = "xbrl-dynamic";
	private static Logger log = Logger.getLogger(DynamicCacheCatalogResolver.class);

	/**
	 * Cache
	 */
	private static HashMap<URI, File> cache = new HashMap<URI, File>();
	/**
	 * While this is true, every file is rejected during scanning, so reset deletes cached files
	 * instead of loading them.
	 */
	private static boolean bOnReset = false;

	/**
	 * Static initialization of the processor in a separate thread
	 */
	private static final InitializeInThread initializationStatus;
	static {
		// The folder scan runs on a background thread when the class loads. resolve, resolveEntity
		// and reset block until it finishes.
		initializationStatus = new InitializeInThread(new ReadDynamicCacheContent());
		initializationStatus.start();
	}

	/**
	 * Class to read the contents of the folders in a separate thread
	 */
	private static class ReadDynamicCacheContent
		implements InitializeInThread.Initializable {
		
		@Override
		public void initialize() throws Exception {
			readConfiguration();
		}

	}
	
	/**
	 * Reads the configured cache directories and adds their files to
	 * the cache
	 */
	private static void readConfiguration() {
		// The setting may hold several paths separated by ';'. Paths that are missing, not
		// directories or unreadable are skipped, and duplicates are read once, in first-seen
		// order.
		String uriStr = RSStaticAndUser.getCatalogPath(typicalDirectoryOfPackages);
		log.debug("Processing URI(s): " + uriStr);
		StringTokenizer tokenizer = new StringTokenizer(uriStr, ";");
		Set<File> s0 = new HashSet<File>();
		List<File> l = new LinkedList<File>();
		while(tokenizer.hasMoreTokens()) {
			String path = tokenizer.nextToken();
			File fP = new File(path);
			if (!fP.exists() || !fP.isDirectory() || !fP.canRead()) {
				continue;
			}
			if (!s0.contains(fP)) {
				s0.add(fP);
				l.add(fP);
			}
		}
		s0.clear();
		// Scanning holds the cache lock, so resolve never reads a half-filled map.
		synchronized(cache) {
			for(File f: l) {
				readDirectory(f);
			}
		}
	}


	/**
	 * Reads the contents of the directory adding to the local cache
	 * @param directory A directory that is supposed to contain more directories
	 * of schema files
	 */
	private static void readDirectory(File directory) {
		// This directory is supposed to have many sub-directories, then a list
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for(File f : files) {
			// Only subfolders with ___ in their name are URL roots. Other entries are left
			// untouched.
			if (!f.isDirectory() || !f.getName().contains("___")) {
				continue;
			}
			processDirectory(f);
		}
	}
	
	/**
	 * Processes one directory assuming it represents a cascade of folders
	 * in which the file has to be found. Each keyword ___ represents
	 * the :// of the URL
	 * @param directory The directory with XML schemas in it
	 */
	private static void processDirectory(File directory) {
		StringBuilder sb = new StringBuilder();
		sb.append(directory.getName().replace("___", "://"));
		sb.append("/");
		// n counts the cached files in the whole subtree.
		int n = recurseAdd(directory, sb.toString());
		// If no file was added, remove this temporary directory
		if (n == 0) {
			directory.delete();
		}
	}
	
	/**
	 * Recursively adds files into cache
	 * @param directory Directory to add
	 * @param base Base URL
	 * @return The number of files added
 	 */
	private static int recurseAdd(File directory, String base) {
		int n = 0;
		File[] files = directory.listFiles();
		if (files != null) {
			for(File f : files) {
				if (f.isDirectory()) {
					// Each subfolder extends the URL path by its name and a slash.
					n += recurseAdd(f, base + f.getName() + "/");
					continue;
				}
				if (shallIncludeFile(f)) {
					// This file can be added to the cache
					try {
						// The name is encoded before parsing so that characters not allowed in a
						// URI still form a key. A name that still fails is logged and not counted.
						String name = URITools.encodeUri(base + f.getName());
						URI uri = new URI(name);
						cache.put(uri, f);
						n++;
					} catch (URISyntaxException e) {
						log.error("Cannot add file name to cache", e);
					}
				} else {
					// Check if the file is not a directory
			 		if (!f.isDirectory()) {
			 			// Rejected files are removed from disk, so storeSystemId sees them as
			 			// missing and downloads them again.
			 			f.delete();
			 		}
				}
			}
		}
		// File.delete removes only empty directories, so this fails if anything is left below.
		if (n == 0 ) {
			// This means there should be at least one file in this folder
			directory.delete();
		}
		return n;
	}

	/**
	 * Decides if a file can be used as potential cache or not
	 * @param f The file
	 * @return True if the file shall be included in the cache
	 */
	private static boolean shallIncludeFile(File f) {
		if (bOnReset) {
			return false;
		}
		if (!f.isFile()) {
			return false;
		}
		// Measure the file last modification date
		if (System.currentTimeMillis() - f.lastModified() > 3600 * 1000 * 48) {
			// Don't use files older than 48 hours
			return false;
		}
		if (f.getName().equals(".DS_Store")) {
			// Don't use hidden files
			return false;
		}
		return true;
	}

	/**
	 * To store the original resolver, to be called later if necessary
	 */
	private URIResolver nextURIResolver;
	private SchemaURIResolver nextSchemaURIResolver = null;

	/**
	 * @param nextURIResolver The next resolver in the chain
	 */
	public DynamicCacheCatalogResolver(URIResolver nextURIResolver) {
		super();
		setNextResolver(nextURIResolver);
	}

	/**
	 * @param nextResolver The next schema resolver in the chain
	 */
	public DynamicCacheCatalogResolver(SchemaURIResolver nextResolver) {
		super();
		setNextResolver(nextResolver);
	}

	/* (non-Javadoc)
	 * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
	 */
	@Override
	public Source resolve(String href, String base) throws TransformerException {
		// As everything passes through here at some point, I will protect this here as well
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}
		Logger xbrlLogger = Logger.getLogger("com.elbeno.xbrl");
		URI uri = null;
		// A relative href is resolved against base. Cache keys are absolute URIs without a
		// fragment, so the fragment is removed before the lookup.
		if (base != null) {
			uri = URI.create(base).resolve(href);					
		} else {
			uri = URI.create(href);
		}
		if (uri.getFragment() != null) {
			// To resolve it, I will remove the fragment
			uri = URITools.removeFragment(uri);
		}

		if (xbrlLogger.isEnabledFor(Level.TRACE)) {
			xbrlLogger.trace("Dynamic catalog resolver trying to resolve url="
					+ href + " base url="
					+ (base==null?"(null)":base));
		}
		synchronized(cache) {
			File file = cache.get(uri);
			if (file != null) {
				// There is a chance that I had a hit
				StreamSource src = new StreamSource(file);
				try {
					src.setInputStream(new FileInputStream(file));
					src.setSystemId(uri.toString());
					XBRLCatalogStreamSource catalogSrc = new XBRLCatalogStreamSource(src);
					catalogSrc.setLocalFile(file);
					return catalogSrc;
				} catch (FileNotFoundException e) {
					// Somehow the file disappeared, so I go to the next method
				}
			}
		}
		
		// Not in the cache, delegate to the next resolver
		URIResolver next = getNextResolver();
		if (next == null) {
			return null;
		}
		return next.resolve(href, base);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// Protect the URI resolver call until initialization completed
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}
		try {
			Source src = this.resolve(systemId, "");
			if (src == null) {
				return null;
			}
			// Include the public identifier if it exists
			InputSource isrc = new InputSource();
			// Only StreamSource and SAXSource streams are copied. Any other Source gives an
			// InputSource carrying only the two identifiers.
			isrc.setSystemId(systemId);
			isrc.setPublicId(publicId);
			if (src instanceof SAXSource) {
				SAXSource ssrc = (SAXSource)src;
				isrc.setByteStream(ssrc.getInputSource().getByteStream());
				isrc.setCharacterStream(ssrc.getInputSource().getCharacterStream());
				isrc.setEncoding(ssrc.getInputSource().getEncoding());
			}
			if (src instanceof StreamSource) {
				StreamSource ssrc = (StreamSource)src;
				// The byte stream is wrapped in a buffer, and the reader is passed on as it is.
				if (ssrc.getInputStream() != null) {
					isrc.setByteStream(new BufferedInputStream(ssrc.getInputStream()));
				} else if (ssrc.getReader() == null && ssrc.getSystemId() != null) {
					isrc.setSystemId(ssrc.getSystemId());
				}
				isrc.setCharacterStream(ssrc.getReader());
			}
			return isrc;
		} catch (TransformerException e) {
			throw new SAXException(e);
		}
	}

	public void setConfiguration(Configuration configuration) {
		// I build no catalog, eventually I could
	}

	/* (non-Javadoc)
	 * @see net.sf.saxon.lib.SchemaURIResolver#resolve(java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public Source[] resolve(String targetNamespace, String baseURI, String[] locations)
			throws XPathException {
		// Only the first location hint is used. With no hint, null is returned without asking the
		// next schema resolver.
		String loc = null;
		if (locations.length > 0) {
			loc = locations[0];
		}
		try {
			// The location must always be a single entry
			if (loc == null) {
				return null;
			}
			URI uri = null;
			if (baseURI != null) {
				uri = URI.create(baseURI).resolve(loc);					
			} else {
				uri = URI.create(loc);
			}
			// The fragment is stripped for the lookup and appended again to the returned system
			// ID.
			String fragment = uri.getFragment();
			if (fragment != null) {
				uri = URITools.removeFragment(uri);
			}
			// The URI is already absolute here, so no base is passed.
			Source src = resolve(uri.toString(), null);
			if (src == null) {
				SchemaURIResolver next = getNextSchemaResolver();
				if (next != null) {
					return next.resolve(targetNamespace, baseURI, locations);
				}
				return null;
			}
			// From the catalog the target system ID was not included: it collects just the local and
			// full path to the actual resource where the schema or linkbase is located. Here in this
			// case I need to keep the fragment part, which I didn't resolve
			if (fragment != null) {
				src.setSystemId(src.getSystemId() + "#" + fragment);
			}
			Source[] sources = new Source[1];
			sources[0] = src;
			return sources;
		} catch (TransformerException e) {
			// A resolution error gives null rather than an XPathException.
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see net.sf.saxon.lib.SchemaURIResolver#getNextResolver()
	 */
	@Override
	public URIResolver getNextResolver() {
		return nextURIResolver;
	}

	/* (non-Javadoc)
	 * @see net.sf.saxon.lib.SchemaURIResolver#setNextResolver(javax.xml.transform.URIResolver)
	 */
	@Override
	public void setNextResolver(URIResolver next) {
		// An object implementing both interfaces fills both fields, so either kind of call
		// continues through it.
		this.nextURIResolver = next;
		if (next instanceof SchemaURIResolver) {
			this.nextSchemaURIResolver  = (SchemaURIResolver)next;
		}
	}

	/* (non-Javadoc)
	 * @see net.sf.saxon.lib.SchemaURIResolver#setNextResolver(javax.xml.transform.URIResolver)
	 */
	@Override
	public void setNextResolver(SchemaURIResolver next) {
		this.nextSchemaURIResolver = next;
		if (next instanceof URIResolver) {
			this.nextURIResolver = (URIResolver)next;
		}
	}

	/**
	 * Reloads the cache
	 */
	public static void reset() {
		// Protect the URI resolver call until initialization completed
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}
		synchronized(cache) {
			// Clearing and then rescanning with bOnReset set empties the map and deletes every
			// cached file and emptied folder. The flag is restored even if the scan throws.
			cache.clear();
			bOnReset = true;
			try {
				readConfiguration();
			} finally {
				bOnReset = false;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeSchemaURIResolver#getNextSchemaResolver()
	 */
	@Override
	public SchemaURIResolver getNextSchemaResolver() {
		return this.nextSchemaURIResolver;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeSchemaURIResolver#startDTSDiscovery()
	 */
	@Override
	public void startDTSDiscovery() {
		// Nothing to do actually
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeSchemaURIResolver#endDTSDiscovery()
	 */
	@Override
	public void endDTSDiscovery() {
		// Nothing to do actually
	}

	/**
	 * Checks whether a file lies within the given directory
	 * @param directory The base directory
	 * @param f The file
	 * @return True if the file is located below the directory
	 */
	private static boolean isInsideDirectory(File directory, File f) {
		try {
			// Canonical paths resolve '..' segments and links, so a system ID never places the
			// file outside tmp.
			return f.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts a background download of a resource into tmp, at a path made by replacing :// with
	 * ___, the layout processDirectory reads back. It returns at once and does nothing if the file
	 * already exists. The prefix test also lets https and ftps through.
	 */
	public static void storeSystemId(String systemId, File tmp) {
		// Only do this for HTTP and FTP
		if (systemId.startsWith("http") || systemId.startsWith("ftp")) {
		} else {
			return;
		}

		// Here I convert this into a system ID - I will try to store it since it is parseable
		final String development = systemId.replace("://", "___");
		final File f = new File(tmp, development);
		if (!isInsideDirectory(tmp, f)) {
			return;
		}
		if (!f.exists()) {
			// This has to go to another thread, so I can return right away
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Creates the parent folders.
					f.getParentFile().mkdirs();  //make directory structure
					try {
						URL urlToRetrieve = URITools.getURLAfterRedirects(new URL(systemId));
						// Copy this file from the original location systemId
						URLConnection conn = urlToRetrieve.openConnection();
						// Only HTTP responses are checked. Any status other than 200 leaves no
						// file, though the created folders remain.
						if (conn instanceof HttpURLConnection) {
							// If not responding, just drop
							if (((HttpURLConnection)conn).getResponseCode() != 200) {
								return;
							}
						}
						try (InputStream is = conn.getInputStream();
								FileOutputStream os = new FileOutputStream(f)) {
							// Copies in 1 MiB chunks (1,048,576 bytes).
							int nRead = 1048576;
							int length = 0;
							byte[] buff = new byte[nRead];
							while ((length=is.read(buff, 0, nRead)) > 0) {
								os.write(buff, 0, length);
							}
						}
						// Add to the cache also
						try {
							synchronized(cache) {
								// The entry is keyed by the URL after redirects, which can differ
								// from systemId.
								cache.put(urlToRetrieve.toURI(), f);
							}
						} catch (URISyntaxException uriEx) {
							// Ignore
						}
					} catch (IOException e) {
						// If there is an error delete the temporary file
						f.delete();
					}
				}
			}).start();
		}
	}
	
}
