package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.dts.LangsProviderInstance;
import com.elbeno.xbrl.notifications.Notification;
import com.elbeno.xbrl.notifications.NotificationServer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLCatalogStreamSource;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLSchemaErrorListener;
import com.elbeno.xbrl.om.resolvers.errors.TPValidationException;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeDuplicateLanguagesForElement;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeInvalidArchiveFormat;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeInvalidCatalogFile;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeInvalidDirectoryStructure;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeInvalidMetaDataFile;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeMetadataDirectoryNotFound;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeMetadataFileNotFound;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeMissingLanguageAttribute;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeMultipleRewriteURIsForStartString;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XBRLFileViewClass;
import com.elbeno.xbrl.util.XMLTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogEntry;
import org.apache.xml.resolver.CatalogException;
import org.apache.xml.resolver.CatalogManager;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class TaxonomyPackageURIResolver implements DTSCascadeSchemaURIResolver, EntityResolver {
	
	/**
	 * Name passed to RSStaticAndUser.getCatalogPath to get the semicolon separated list of package
	 * directories; readConfiguration scans all of them, while copyFile writes only into the first.
	 */
	public static final String 	typicalDirectoryOfPackages = "xbrl-packages";
	
	/**
	 * Package metadata namespaces accepted besides the 2016 one; processPackageFile tries them in
	 * a fixed order, and the one found decides which catalog file getIterator uses and whether
	 * package names may omit xml:lang.
	 */
	public static final String  tpNamespace_Corefiling     = "http://www.corefiling.com/xbrl/taxonomypackage/v1";
	public static final String  tpNamespace_PWD_20140115 = "http://xbrl.org/PWD/2014-01-15/taxonomy-package";
	public static final String  tpNamespace_PWD_20150114 = "http://xbrl.org/PWD/2015-01-14/taxonomy-package";
	public static final String  tpNamespace_PR_20151209 = "http://xbrl.org/PR/2015-12-09/taxonomy-package";
	public static final String  tpNamespace_WGWD_YYYYMMDD = "http://xbrl.org/WGWD/YYYY-MM-DD/taxonomy-package";

	public static final String  tpURL_PWD_20140115 = "http://www.xbrl.org/PWD/2014-01-15/taxonomy-package.xsd";
	public static final String  tpURL_PR_20151209 = "http://www.xbrl.org/PR/2015-12-09/taxonomy-package.xsd";

	public static final QName   taxonomyPackage           = new QName("http://xbrl.org/2016/taxonomy-package", "taxonomyPackage");
	/**
	 * For packages in the tpNamespace_Corefiling namespace this file also serves as the catalog
	 * base in getIterator, and isSpecialFile skips it wherever it sits in the archive.
	 */
	public static final String mandatoryFileName          = ".taxonomyPackage.xml";    // The name of the special file inside TaxonomyPackage
	/**
	 * loadTaxonomyPackageFromFile accepts this path only below a top-level directory, because it
	 * matches entry names ending in a slash followed by this string.
	 */
	public static final String mandatoryFileNameNew       = "META-INF/taxonomyPackage.xml";    // The name of the special file inside TaxonomyPackage
	/**
	 * setOasisCatalog gets this path appended to the package's single root directory, and
	 * getIterator appends it to startPath as the base for relative remapping targets.
	 */
	public static final String mandatoryCatalogFileName
							= "META-INF/catalog.xml"; // The default location of the catalog descriptor


	private static 	   Logger                                          	log = LogManager.getLogger(TaxonomyPackageURIResolver.class);

	/**
	 * Both maps are keyed by remote catalog entry id; only checkIsLoaded fills them, and
	 * unloadPackage or removePackage(String) clear them again.
	 */
	private static      HashMap<String, String>	installedVersionsById 	= new HashMap<String, String>();
	private static      HashMap<String, TaxonomyPackage>	packageById 	= new HashMap<String, TaxonomyPackage>();
	
	/**
	 * Links a registered package back to the remote catalog entry it was bound to; because
	 * TaxonomyPackage equality is by archive file, any package object for the same file finds the
	 * same entry.
	 */
	private static      HashMap<TaxonomyPackage, RSRemoteCatalogResolver.StaticCatalogEntry>           sceByTp = 
        new HashMap<TaxonomyPackage, RSRemoteCatalogResolver.StaticCatalogEntry>();    

	/**
	 * Registry of loaded packages keyed by archive file, and also the monitor held for every
	 * registry change; reorderPackages must run after a change for resolve to see it.
	 */
	private static      HashMap<File, TaxonomyPackage>                      packages = new HashMap<File, TaxonomyPackage>();
	/**
	 * The validation error of each archive that failed to load, kept so getTaxonomyPackageError
	 * can tell callers why a file is missing from the registry.
	 */
	private static      HashMap<File, TPValidationException>           packageErrors = new HashMap<File, TPValidationException>();
	
	/**
	 * Packages declared from outside the directory scan; this list is kept apart from packages and
	 * packagesByUrl, and resolve does not read it.
	 */
	private static		List<TaxonomyPackage>							injectedTaxonomyPackages = new LinkedList<TaxonomyPackageURIResolver.TaxonomyPackage>();
	
	
	// longer base URIs come first
	private static TreeMap<URI, TreeSet<TaxonomyPackage>>   packagesByUrl =
		new TreeMap<URI, TreeSet<TaxonomyPackage>>(new Comparator<URI>() {
			@Override
			public int compare(URI uri1, URI uri2) {
				int len1 = uri1.toString().length();
				int len2 = uri2.toString().length();
				
				if(len1 > len2)
					return -1;
				
				if(len2 > len1)
					return 1;
				return uri1.compareTo(uri2);
			}
		});
	
	/**
	 * Barrier around the startup scan done by TaxonomyPackagesCascadeConfigurationRead; the static
	 * initializer starts it and waitInitialization blocks callers until the scan has finished.
	 */
	private static final InitializeInThread intializationStatus = new InitializeInThread(new TaxonomyPackagesCascadeConfigurationRead());
	
	/**
	 * Entity resolver installed while the OASIS catalog is validated; it answers the catalog DTD
	 * from the OasisDTS string and passes every other entity to Saxon's StandardEntityResolver.
	 */
	private static class TaxonomyPackageEntityResolver extends StandardEntityResolver implements EntityResolver2 {

		/**
		 * Text of the XML catalog DTD handed back as an in-memory reader whenever a catalog
		 * document refers to it.
		 */
		private String OasisDTS =
	            "<!-- $Id: catalog.dtd,v 1.10 2002/10/18 23:54:58 ndw Exp $ -->\n"
	            + "\n"
	            + "<!ENTITY % pubIdChars \"CDATA\">\n"
	            + "<!ENTITY % publicIdentifier \"%pubIdChars;\">\n"
	            + "<!ENTITY % partialPublicIdentifier \"%pubIdChars;\">\n"
	            + "<!ENTITY % uriReference \"CDATA\">\n"
	            + "<!ENTITY % string \"CDATA\">\n"
	            + "<!ENTITY % systemOrPublic \"(system|public)\">\n"
	            + "\n"
	            + "<!ENTITY % p \"\">\n"
	            + "<!ENTITY % s \"\">\n"
	            + "<!ENTITY % nsdecl \"xmlns%s;\">\n"
	            + "\n"
	            + "<!ENTITY % catalog \"%p;catalog\">\n"
	            + "<!ENTITY % public \"%p;public\">\n"
	            + "<!ENTITY % system \"%p;system\">\n"
	            + "<!ENTITY % uri \"%p;uri\">\n"
	            + "<!ENTITY % rewriteSystem \"%p;rewriteSystem\">\n"
	            + "<!ENTITY % rewriteURI \"%p;rewriteURI\">\n"
	            + "<!ENTITY % delegatePublic \"%p;delegatePublic\">\n"
	            + "<!ENTITY % delegateSystem \"%p;delegateSystem\">\n"
	            + "<!ENTITY % delegateURI \"%p;delegateURI\">\n"
	            + "<!ENTITY % nextCatalog \"%p;nextCatalog\">\n"
	            + "<!ENTITY % group \"%p;group\">\n"
	            + "\n"
	            + "<!ENTITY % local.catalog.mix \"\">\n"
	            + "<!ENTITY % local.catalog.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %catalog; (%public;|%system;|%uri;\n"
	            + "                     |%rewriteSystem;|%rewriteURI;\n"
	            + "                     |%delegatePublic;|%delegateSystem;|%delegateURI;\n"
	            + "                     |%nextCatalog;|%group; %local.catalog.mix;)+>\n"
	            + "<!ATTLIST %catalog;\n"
	            + "\t%nsdecl;\t%uriReference;\t\t#FIXED\n"
	            + "\t\t'urn:oasis:names:tc:entity:xmlns:xml:catalog'\n"
	            + "\tprefer\t\t%systemOrPublic;\t#IMPLIED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "\t%local.catalog.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.public.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %public; EMPTY>\n"
	            + "<!ATTLIST %public;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\tpublicId\t%publicIdentifier;\t#REQUIRED\n"
	            + "\turi\t\t%uriReference;\t\t#REQUIRED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "        %local.public.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.system.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %system; EMPTY>\n"
	            + "<!ATTLIST %system;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\tsystemId\t%string;\t\t#REQUIRED\n"
	            + "\turi\t\t%uriReference;\t\t#REQUIRED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "        %local.system.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.uri.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %uri; EMPTY>\n"
	            + "<!ATTLIST %uri;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\tname\t\t%string;\t\t#REQUIRED\n"
	            + "\turi\t\t%uriReference;\t\t#REQUIRED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "        %local.uri.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.rewriteSystem.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %rewriteSystem; EMPTY>\n"
	            + "<!ATTLIST %rewriteSystem;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\tsystemIdStartString\t%string;\t#REQUIRED\n"
	            + "\trewritePrefix\t\t%string;\t\t#REQUIRED\n"
	            + "        %local.rewriteSystem.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.rewriteURI.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %rewriteURI; EMPTY>\n"
	            + "<!ATTLIST %rewriteURI;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\turiStartString\t%string;\t\t#REQUIRED\n"
	            + "\trewritePrefix\t%string;\t\t#REQUIRED\n"
	            + "        %local.rewriteURI.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.delegatePublic.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %delegatePublic; EMPTY>\n"
	            + "<!ATTLIST %delegatePublic;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\tpublicIdStartString\t%partialPublicIdentifier;\t#REQUIRED\n"
	            + "\tcatalog\t\t%uriReference;\t\t#REQUIRED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "        %local.delegatePublic.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.delegateSystem.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %delegateSystem; EMPTY>\n"
	            + "<!ATTLIST %delegateSystem;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\tsystemIdStartString\t%string;\t#REQUIRED\n"
	            + "\tcatalog\t\t%uriReference;\t\t#REQUIRED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "        %local.delegateSystem.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.delegateURI.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %delegateURI; EMPTY>\n"
	            + "<!ATTLIST %delegateURI;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\turiStartString\t%string;\t\t#REQUIRED\n"
	            + "\tcatalog\t\t%uriReference;\t\t#REQUIRED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "        %local.delegateURI.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.nextCatalog.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %nextCatalog; EMPTY>\n"
	            + "<!ATTLIST %nextCatalog;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\tcatalog\t\t%uriReference;\t\t#REQUIRED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "        %local.nextCatalog.attribs;\n"
	            + ">\n"
	            + "\n"
	            + "<!ENTITY % local.group.mix \"\">\n"
	            + "<!ENTITY % local.group.attribs \"\">\n"
	            + "\n"
	            + "<!ELEMENT %group; (%public;|%system;|%uri;\n"
	            + "                   |%rewriteSystem;|%rewriteURI;\n"
	            + "                   |%delegatePublic;|%delegateSystem;|%delegateURI;\n"
	            + "                   |%nextCatalog; %local.group.mix;)+>\n"
	            + "<!ATTLIST %group;\n"
	            + "\tid\t\tID\t\t\t#IMPLIED\n"
	            + "\tprefer\t\t%systemOrPublic;\t#IMPLIED\n"
	            + "\txml:base\t%uriReference;\t\t#IMPLIED\n"
	            + "        %local.group.attribs;\n"
	            + ">\n";

		/**
		 * Returning null supplies no external subset to documents that lack a DOCTYPE.
		 */
		@Override
		public InputSource getExternalSubset(String name, String baseURI) throws SAXException, IOException {
			return null;
		}

		@Override
		public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
				throws SAXException, IOException {
			// Either identifier alone is enough, since a DOCTYPE may give a public id, a system id
			// or both.
			if("-//OASIS//DTD Entity Resolution XML Catalog V1.0//EN".equals(publicId) ||
			   "http://www.oasis-open.org/committees/entity/release/1.0/catalog.dtd".equals(systemId)) {
				return new InputSource(new StringReader(OasisDTS));
			}
			
			// The fallback uses the two-argument form, so the entity name and base URI are not
			// passed on.
			return super.resolveEntity(publicId, systemId);
		}
	}

	/**
	 * Catalog subclass that presets the base URL and exposes the parsed entries; setOasisCatalog
	 * reads those entries directly instead of using the catalog's own lookup.
	 */
	private static class TxpCatalog extends Catalog {
		
		public TxpCatalog(CatalogManager manager, URL url) {
			super(manager);
			// setOasisCatalog passes the URL "file:" here; relative rewrite prefixes become
			// absolute against it, which is why setOasisCatalog later strips those five characters
			// again.
			base = url;
		}
		
		// exposes the parsed catalog entries
	    Collection<?> getEntries() {
	        return catalogEntries;
	    }
		
	}

	/**
	 * One loaded archive: descriptive metadata from the package file, per-language names and entry
	 * points, and remappingsByUri from a public URI prefix to a path relative to the package's
	 * catalog directory. Identity, in equals and hashCode, is the archive file alone, which keeps
	 * it consistent with the packages map keyed by File.
	 */
	public static class TaxonomyPackage {
		private String   identifier      = null;
		private String   licenseName     = null;
		private String   licenseHREF     = null;
		/**
		 * Publisher text per xml:lang value; processPackageFile allows at most one publisher per
		 * language.
		 */
		private HashMap<String,String> publisherByLang = null;
		private String   publisherURL      = null;
		private String   publisherCountry  = null;
		private String   publicationDate   = null;
		private String   supersededTP      = null;
		private String   versioningReports = null;
		private boolean  bCheckMultipleRoot =false;
		
		private String 						version;
		/**
		 * Keyed by xml:lang value; a null key holds names and descriptions without a language,
		 * which only the tpNamespace_Corefiling namespace permits.
		 */
		private Map<String, PackageByLangInfo> infoByLang;
		/**
		 * Filled first from the package file and then extended by setOasisCatalog; resolve also
		 * synchronizes on this map.
		 */
		private Map<URI, String>          	remappingsByUri;
		private List<EntryPointHRefs>     	allEpHRefs;
		
		/**
		 * Only the file is kept; each lookup opens its own ZipFile through getZip and must close
		 * it.
		 */
		private File zipfileFile;
		/**
		 * Top-level directory inside the archive, always ending with a slash after the constructor
		 * runs.
		 */
		private String startPath;
		
		private String   namespace;
		
		/**
		 * Builds a map from parent directory name to its child directory names using only the
		 * archive's directory entries. For "tp/a/b/" the backward search for '/' starts before the
		 * trailing slash, finds the one at index 4 and files the entry under "tp/a/"; a top-level
		 * "tp/" has no earlier slash and is not recorded, and an archive without directory entries
		 * gives an empty map.
		 */
		private static Map<String, Set<String>> readDirectoriesByDirectoryMap(ZipFile zip) {
			final Map<String, Set<String>> dirsByParent = new HashMap<String, Set<String>>();
			
			final Enumeration<?> en = zip.entries();
			while(en.hasMoreElements()) {
				final ZipEntry ent = (ZipEntry)en.nextElement();
				
				if(ent.isDirectory()) {
					final String dn = ent.getName();
					final int slash = TextTools.reverseFind(dn, '/', dn.length()-2);
					if(slash >= 0) {
						final String parentDir = dn.substring(0, slash+1);
						Set<String> dirs = dirsByParent.get(parentDir);
						if(dirs == null) {
							dirs = new LinkedHashSet<String>();
							dirsByParent.put(parentDir, dirs);
						}
						
						dirs.add(dn);
					}
				}
			}

			return dirsByParent;
		}
		
		/**
		 * The start directory gets a trailing slash so later string concatenation with remapping
		 * targets forms paths; the maps and list passed in are stored as given, so later changes
		 * by setOasisCatalog go into the same remappingsByUri object.
		 */
		public TaxonomyPackage(String start, File zipfileFile,
								String version,
								Map<String, PackageByLangInfo> infoByLang,
								Map<URI, String> remappingsByUri,
								List<EntryPointHRefs> allEpHRefs) {
			this.startPath	     = URITools.fixEndWithSlashString(start);
			this.zipfileFile     = zipfileFile;
			this.version = version;
			this.infoByLang = infoByLang;
			this.remappingsByUri = remappingsByUri;
			this.allEpHRefs = allEpHRefs;
		}
		
		/**
		 * Each call opens a new ZipFile that the caller owns and must close; on an IOException the
		 * stack trace is printed and null is returned.
		 */
		private ZipFile getZip() {
			try {
				return new ZipFile(zipfileFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Read-only view of the remapping prefixes: remove throws, so callers cannot drop
		 * remappings through it.
		 */
		public Iterator<URI> getBases() {
			return new Iterator<URI>() {
				private Iterator<URI> internalIter = remappingsByUri.keySet().iterator();
				
				@Override
				public void remove() {
					throw new UnsupportedOperationException("Operation not supported!");
				}

				@Override
				public URI next() {
					return internalIter.next();
				}

				@Override
				public boolean hasNext() {
					return internalIter.hasNext();
				}};
		}
		
		/**
		 * Returns the live key set, so later remappings added by setOasisCatalog show up in it.
		 */
		public Collection<URI> getRemappings() {
			return remappingsByUri.keySet();
		}
		
		public String getReplaceWith(URI uri) {
			return remappingsByUri.get(uri);
		}
		
		public String getZipFile() {
			try {
				return zipfileFile.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			}
		}
		
		public String getStartPath() {
			return startPath;
		}
		
		/**
		 * Takes the first prefix, in hash map order, that the href starts with, not the longest
		 * one; null when none matches or the file is not in the archive.
		 */
		public Source resolve(String href) {
			synchronized(remappingsByUri) {
				for(Map.Entry<URI, String> me : remappingsByUri.entrySet()) {
					final String base = me.getKey().toString();
					if(href.startsWith(base)) {
						return getSourceFromLocalFile(base, me.getValue(), href);
					}
				}
				
				return null;
			}
		}
		
		/**
		 * Exact lookup of the given prefix; callers pass a prefix that the href already starts
		 * with, because the href is cut at the prefix's length.
		 */
		public Source resolve(URI uri, String href) {
			synchronized(remappingsByUri) {
				final String replaceWith = remappingsByUri.get(uri);
				if(replaceWith != null) {
					return getSourceFromLocalFile(uri.toString(), replaceWith, href);
				}
				
				return null;
			}
		}
		
		/**
		 * Tries three zip entry names in turn. Example with startPath "tp/", replaceWith
		 * "schemas/" and local part "a.xsd": "tp/schemas/a.xsd" (the normalized path relative to
		 * the working directory), then "tp/tp/schemas/a.xsd", then "tp/META-INF/schemas/a.xsd",
		 * where replaceWith is taken relative to META-INF. On success the ZipFile stays open
		 * because the returned stream reads from it, and closing that stream closes it; otherwise
		 * it is closed when no entry is found or the stream cannot be opened.
		 */
		private Source getSourceFromLocalFile(String base, String replaceWith, String href) {
			// The remainder is decoded because zip entry names are stored unencoded, so
			// "a%20b.xsd" must become "a b.xsd" before the lookup.
			final String localPart = URITools.decodeUri(href.substring(base.length()));
			final String fFullPath = startPath + replaceWith + localPart;
			// Going through a File URI and normalize removes "." and ".." segments, and
			// relativizing against the working directory turns the absolute file URI back into an
			// archive-style relative path.
			final URI relUri = new File(fFullPath).toURI().normalize();
			final URI base_ = new File(".").toURI();
			String fPath = URITools.relativizeMore(base_, relUri).getPath();
			final ZipFile zip = getZip();

			if(zip == null)
				return null;
			
			ZipEntry ze;
			ze = zip.getEntry(fPath);
			if(ze == null) {
				fPath = startPath + fPath;
				ze = zip.getEntry(fPath);

				if(ze == null) {
					final Path p = Paths.get(startPath, "META-INF", replaceWith, localPart);
					fPath = p.normalize().toString();
					ze = zip.getEntry(fPath);
					
					if(ze == null) {
						try {
							zip.close();
						} catch (IOException e) {}
						return null;
					}
				}
			}
			
			try {
				final InputStream is = ZipCascadeURIResolver.openEntryClosingZip(zip, ze);
				final StreamSource ss = new StreamSource(is, href);
				try {
					final XBRLCatalogStreamSource xss = new XBRLCatalogStreamSource(ss);
					// The local file name joins the archive path and the entry name with "###",
					// the same notation setOasisCatalog uses in its log messages.
					xss.setLocalFile(new File(zip.getName() + "###" + fPath));
					xss.setPackageName(getName());
					xss.setVersion(getVersion());
					return xss;
				} catch (Exception e1) {
					log.warn("File " + fPath + " cannot create XBRLCatalogStreamSource", e1);
					return ss;
				}
			} catch (IOException e) {
				log.warn("File " + fPath + " cannot be read due to zip IOException", e);
				try {
					zip.close();
				} catch (IOException e1) {}

				return null;
			}
		}
		
		public String getVersion() {
			return version;
		}

		/**
		 * Picks the package name for the user's languages, taken in preference order from
		 * LangsProviderInstance. An exact language match returns at once; otherwise a name whose
		 * language is a prefix of the wanted one or the reverse (level 2) beats a name in any
		 * other language (level 1), and the first name found at a level is kept. With preferences
		 * ["en"] and names {"de": "X", "en-GB": "Y"} the result is "Y" in either map order; with
		 * no usable name the localized no-name message is returned.
		 */
		public String getName() {
			String bestName = Messages.getString("TaxonomyPackage.NoPackageName");
			int currentLevelOfEquality = 0;
			
			for(String fc : GeneralIterable.asIterator(LangsProviderInstance.getLangsProviderInstance().getLangs())) {
				for(String fb : infoByLang.keySet()) {
					if(fc.equals(fb)) {
						final String bestNameAtCurrentLang = infoByLang.get(fb).getName();
						if(bestNameAtCurrentLang != null && !bestNameAtCurrentLang.isEmpty()) {
							currentLevelOfEquality = 5;
							bestName = bestNameAtCurrentLang;
							return bestName;
						}
					}
					else {
						// The fb null check matters here because the map may hold a null language
						// key for names without xml:lang.
						if(currentLevelOfEquality < 2 && fb != null && (fb.startsWith(fc) || fc.startsWith(fb))) {
							final String bestNameAtCurrentLang = infoByLang.get(fb).getName();
							if(bestNameAtCurrentLang != null && !bestNameAtCurrentLang.isEmpty()) {
								currentLevelOfEquality = 2;
								bestName = bestNameAtCurrentLang;
							}
						}
						else {
							if(currentLevelOfEquality < 1) {
								final String bestNameAtCurrentLang = infoByLang.get(fb).getName();
								if(bestNameAtCurrentLang != null && !bestNameAtCurrentLang.isEmpty()) {
									currentLevelOfEquality = 1;
									bestName = bestNameAtCurrentLang;
								}
							}
						}
					}
				}
			}

			return bestName;
		}
		
		public List<EntryPointHRefs> getAllEpHRefs() {
			return allEpHRefs;
		}
		
		/**
		 * Collects one EntryPointLangInfo per distinct href list over four tiers: exact language
		 * (eqL1), related language by prefix (eqL2), any other language (eqL3) and no language
		 * (eqL4). At insert time a tier skips hrefs already held by a better tier, and the putAll
		 * order below lets better tiers overwrite worse ones. For hrefs named "Core" in en and
		 * "Kern" in de with preference ["de"], en may enter eqL3 first, but de lands in eqL1 and
		 * "Kern" is returned.
		 */
		public Collection<EntryPointLangInfo> getEntryPoints() {
			final HashMap<EntryPointHRefs, EntryPointLangInfo> eqL1 = new HashMap<TaxonomyPackageURIResolver.EntryPointHRefs, TaxonomyPackageURIResolver.EntryPointLangInfo>();
			final HashMap<EntryPointHRefs, EntryPointLangInfo> eqL2 = new HashMap<TaxonomyPackageURIResolver.EntryPointHRefs, TaxonomyPackageURIResolver.EntryPointLangInfo>();
			final HashMap<EntryPointHRefs, EntryPointLangInfo> eqL3 = new HashMap<TaxonomyPackageURIResolver.EntryPointHRefs, TaxonomyPackageURIResolver.EntryPointLangInfo>();
			final HashMap<EntryPointHRefs, EntryPointLangInfo> eqL4 = new HashMap<TaxonomyPackageURIResolver.EntryPointHRefs, TaxonomyPackageURIResolver.EntryPointLangInfo>();
			
			for(String fc : GeneralIterable.asIterator(LangsProviderInstance.getLangsProviderInstance().getLangs())) {
				for(String fb : infoByLang.keySet()) {
					// A null key is the language-less entry, so it goes to the lowest tier
					// whatever the preferred language.
					if(fb == null) {   // entries without language
						Map<EntryPointLangInfoKey, EntryPointLangInfo> infos = infoByLang.get(fb).getEntryPoints();
						if(infos != null) {
							for(EntryPointLangInfo epli : infos.values())
								if(!eqL4.containsKey(epli.getHrefs()) && !eqL1.containsKey(epli.getHrefs()) &&
								   !eqL2.containsKey(epli.getHrefs()) && !eqL3.containsKey(epli.getHrefs()))
									eqL4.put(epli.getHrefs(), epli);
						}
					}
					else {
						if(fc.equals(fb)) {
							Map<EntryPointLangInfoKey, EntryPointLangInfo> infos = infoByLang.get(fb).getEntryPoints();
							if(infos != null) {
								for(EntryPointLangInfo epli : infos.values())
									if(!eqL1.containsKey(epli.getHrefs()))
										eqL1.put(epli.getHrefs(), epli);
							}
						}
						else {
							if(fb.startsWith(fc) || fc.startsWith(fb)) {
								Map<EntryPointLangInfoKey, EntryPointLangInfo> infos = infoByLang.get(fb).getEntryPoints();
								if(infos != null) {
									for(EntryPointLangInfo epli : infos.values())
										if(!eqL2.containsKey(epli.getHrefs()) && !eqL1.containsKey(epli.getHrefs()))
											eqL2.put(epli.getHrefs(), epli);
								}
							}
							else {
								Map<EntryPointLangInfoKey, EntryPointLangInfo> infos = infoByLang.get(fb).getEntryPoints();
								if(infos != null) {
									for(EntryPointLangInfo epli : infos.values())
										if(!eqL3.containsKey(epli.getHrefs()) && !eqL2.containsKey(epli.getHrefs()) && !eqL1.containsKey(epli.getHrefs()))
											eqL3.put(epli.getHrefs(), epli);
								}
							}
						}
					}
				}
			}
			
			// Merging from worst to best tier makes the best-tier entry win for any href list that
			// appears in several tiers.
			eqL4.putAll(eqL3);
			eqL4.putAll(eqL2);
			eqL4.putAll(eqL1);
			
			ArrayList<EntryPointLangInfo> valuesL = new ArrayList<EntryPointLangInfo>(eqL4.values());
			// Sorting by name gives callers a stable display order independent of the hash map
			// iteration order.
			Collections.sort(valuesL, new Comparator<EntryPointLangInfo>() {
				@Override
				public int compare(EntryPointLangInfo w1, EntryPointLangInfo w2) {
					return w1.getName().compareTo(w2.getName());
				}});
			
			return valuesL;
		}
		
		/**
		 * When immediate deletion fails the file is scheduled for deletion at JVM exit, and the
		 * method returns true in both cases, so removePackage(String) always goes on to drop the
		 * registry entries.
		 */
		public boolean deleteFile() {
			if(!zipfileFile.delete())
				zipfileFile.deleteOnExit();
			
			return true;
		}

		/**
		 * Only the archive file counts, matching the File key of the packages map and the lookups
		 * in sceByTp.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((zipfileFile == null) ? 0 : zipfileFile.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof TaxonomyPackage))
				return false;
			TaxonomyPackage other = (TaxonomyPackage) obj;
			if (zipfileFile == null) {
				if (other.zipfileFile != null)
					return false;
				return other.zipfileFile == null;
			} 
			return zipfileFile.equals(other.zipfileFile);
		}
		
		/**
		 * Reads the archive's OASIS catalog at the given entry path, for example
		 * "tp/META-INF/catalog.xml", and adds each rewriteURI entry to remappingsByUri. The
		 * catalog is first validated against its schema, with the DTD served from memory, and then
		 * parsed with the Apache resolver. Further remappings are derived for sibling directories
		 * of matching trailing path segments. A missing entry throws TPtpeInvalidArchiveFormat, an
		 * invalid catalog throws TPtpeInvalidCatalogFile, and a path that is no valid URI returns
		 * without adding anything.
		 */
		public void setOasisCatalog(String filename) throws TPValidationException {
			URI catalogURI;
			try {
				// The encoded path is the base that relative rewrite prefixes are resolved against
				// when sibling directories are looked up below.
				catalogURI = new URI(URITools.encodeUri(filename));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return;
			}
			
			final CatalogManager manager = new CatalogManager();
			final ZipFile zip = getZip();
			// The directory map is built once from the same archive and consulted for every
			// rewrite entry.
			final Map<String, Set<String>> directoriesByParentDirectory = readDirectoriesByDirectoryMap(zip);
			
			try {
				final TxpCatalog catalog = new TxpCatalog(manager, new URL("file:"));
				catalog.setupReaders();
				
				final ZipEntry ze;
				ze = zip.getEntry(filename);
				if(ze == null)
					throw new TPtpeInvalidArchiveFormat(zipfileFile, new IllegalStateException("Catalog file not found: " + filename));
				// A fresh schema-aware processor per catalog, so the error listener and entity
				// resolver set below affect only this parse.
				final Processor processor = XMLTools.newProcessor(true);
				final SchemaManager sm = processor.getSchemaManager();
				
				try {
					sm.load(XBRL.getSchemaSource("urn:oasis:names:tc:entity:xmlns:xml:catalog"));
				} catch (SaxonApiException e) {
					e.printStackTrace();
				}
				
				final SchemaValidator validator = sm.newSchemaValidator();
	
				final DocumentBuilder documentBuilder = XMLTools.newDocumentBuilder(processor, XBRLDocument.getTreeModel(), validator);
				final Configuration config = processor.getUnderlyingConfiguration();
				
				// Set on the configuration's parse options so the catalog's DTD reference is
				// answered by TaxonomyPackageEntityResolver during validation.
				config.getParseOptions().setEntityResolver(new TaxonomyPackageEntityResolver());
				
				try {
					config.setErrorListener(new XBRLSchemaErrorListener());
					
					// The stream is opened again for parseCatalog below, because the build
					// consumes this one.
					final SAXSource ss = new SAXSource(new InputSource(zip.getInputStream(ze)));
					
					try {
						// validate the catalog against its schema
						documentBuilder.build(ss);
					} catch (SaxonApiException e) {
						// Validation failures are reported together with the errors the schema
						// error listener collected.
						throw new TPtpeInvalidCatalogFile(zipfileFile, config.getErrorListener(), e);
					}
				} 
				catch (IOException er) {
					er.printStackTrace();
				}
				
				// xml.catalog.prefer is a JVM-wide system property; it is set to "false" only for
				// parseCatalog and restored in the finally block, or removed if it was unset, even
				// when parsing fails.
				final String preferProperty = "xml.catalog.prefer";
				final String prefer = System.getProperty(preferProperty);
				
				try {
					System.setProperty(preferProperty, "false");
					try {
						catalog.parseCatalog("application/xml", zip.getInputStream(ze));
					} catch (IOException e) {
						log.warn("Can't parse incoming catalog file: " + getZipFile() + "###" + filename, e);
					} catch (CatalogException e) {
						log.warn("Can't parse incoming catalog file: " + getZipFile() + "###" + filename, e);
					}
				}
				finally {
					if(prefer == null)
						System.getProperties().remove(preferProperty);
					else
						System.setProperty(preferProperty, prefer);
				}
				
				// Derived sibling remappings are gathered separately and merged only after all
				// catalog entries, so they never replace an explicit rewriteURI entry.
				final HashMap<URI, String> hm = new HashMap<URI, String>();

				final String abEiopa = "eiopa";
				// True when the canonical archive path contains the lowercase marker in abEiopa;
				// such packages skip their own remappings of addresses under the XBRL standards
				// site.
				final boolean bLookForEiopa = getZipFile().toLowerCase().contains(abEiopa);

				mainLoop :
				for(Object co : catalog.getEntries()) {
					if(co instanceof CatalogEntry) {
						final CatalogEntry ce = (CatalogEntry)co;
						// Only rewriteURI entries count; all other catalog entry types are
						// ignored.
						if(ce.getEntryType() == Catalog.REWRITE_URI) {
							final String key   = ce.getEntryArg(0);
							// Drops the "file:" that TxpCatalog's base put in front of the rewrite
							// prefix, leaving the prefix relative to the catalog's directory.
							final String value = ce.getEntryArg(1).substring(5);
							try {
								final URI keyUri = new URI(key);
								
								// One fixed rewrite prefix is replaced by a directory name built
								// from abEiopa; that entry then skips the duplicate check and the
								// sibling derivation.
								if("www.eiopa.europa.eu/".equals(value)) {
									remappingsByUri.put(keyUri,  abEiopa + "." + "europa.eu/");
									continue;
								}
								
								// eiopa packages do not get their own remappings of xbrl.org addresses
								if(!key.startsWith("http://www.xbrl.org/") || !bLookForEiopa) {
									// A start string that already has a remapping, from the
									// package file or an earlier catalog entry, makes the whole
									// catalog invalid with TPtpeMultipleRewriteURIsForStartString.
									if(remappingsByUri.containsKey(keyUri))
										throw new TPtpeMultipleRewriteURIsForStartString(zipfileFile, keyUri);
									
									if(remappingsByUri.containsKey(keyUri)) {
										System.out.println("key: " + key + " already exists and will be replaced!");
									}
									
									remappingsByUri.put(keyUri, value);
								}

								// also map sibling directories of the matching trailing path segments
								{
									final String[] keys = key.split("/");
									final String[] values = value.split("/");
									int v = values.length-1;
									int k = keys.length-1;
									boolean bContinue = true;
									while(bContinue && v > 0 && k > 0) {
										final String potentialLegacyDirectory = values[v];
										bContinue = potentialLegacyDirectory.equals(keys[k]);
										
										// Empty segments come from double slashes and produce no
										// alternatives.
										if(bContinue && !potentialLegacyDirectory.isEmpty()) {
											final StringBuilder prxBld = new StringBuilder();
											for(int pi = 0; pi < v; ++pi) {
												prxBld.append(values[pi]);
												prxBld.append('/');
											}
											// The value segments before the match, resolved
											// against the catalog path, name the containing
											// directory in the archive: "../tax/" against
											// "tp/META-INF/catalog.xml" gives "tp/tax/".
											final URI baseAdr = catalogURI.resolve(prxBld.toString());
											final Set<String> dirFiles = directoriesByParentDirectory.get(baseAdr.toString());
											final int baseAdrLen = baseAdr.toString().length();
											// Alternatives are only worth deriving when the
											// containing directory has more than one subdirectory,
											// e.g. "tp/tax/2019/" and "tp/tax/2020/".
											if(dirFiles != null && dirFiles.size() > 1) {
												final LinkedList<String> filesLocal = new LinkedList<String>();
												final LinkedList<String> filesOriginal = new LinkedList<String>();

												for(String fl : dirFiles) {
													final String flocal = fl.substring(baseAdrLen);
													// When the containing directory holds META-INF the
													// walk has reached the package root; the whole entry
													// stops there, so no remapping is derived for other
													// top-level directories. In the example, the second
													// step resolves "../" to "tp/" and ends here.
													if("META-INF/".equals(flocal)) {
														bContinue = false;
														continue mainLoop;
													}
													
													filesLocal.add(flocal);
													filesOriginal.add(fl);
												}
												
												final Iterator<String> iterLocal = filesLocal.iterator();
												final Iterator<String> iterOriginal = filesOriginal.iterator();
												
												while(iterLocal.hasNext()) {
													final String alternative = iterLocal.next();
													final String alternativeOriginal = iterOriginal.next();
													final StringBuilder alternativeChain = new StringBuilder(); 
													for(int ki = 0; ki < k; ++ki) {
														alternativeChain.append(keys[ki]);
														alternativeChain.append('/');
													}
													alternativeChain.append(alternative);
													
													final URI alt = new URI(alternativeChain.toString());
													if(!this.remappingsByUri.containsKey(alt)) {
														hm.put(alt, URITools.relativizeMore(catalogURI, new URI(alternativeOriginal)).toString());
													}
												}
											}
										}
										
										--v;
										--k;
									}
								}
								
							} catch (URISyntaxException e) {
								log.warn("Can't add entry: " + key, e);
							}
						}
					}
				}

				// The containsKey check keeps any explicit catalog or package-file remapping that
				// an alternative would otherwise replace.
				for(Map.Entry<URI, String> e : hm.entrySet()) {
					final URI alt = e.getKey();
					if(!remappingsByUri.containsKey(alt)) {
						remappingsByUri.put(alt, e.getValue());
					}
				}
			}
			catch(MalformedURLException e) {
				log.warn("invalid URL: " + filename, e);
			} finally {
				try {
					// The zip is closed on every path, including the validation exceptions thrown
					// above.
					zip.close();
				} catch (IOException e) {}
			}
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}

		public void setLicenseName(String licenseName) {
			this.licenseName = licenseName;
		}

		public String getLicenseName() {
			return licenseName;
		}

		public void setLicenseHREF(String licenseHREF) {
			this.licenseHREF = licenseHREF;
		}

		public String getLicenseHREF() {
			return licenseHREF;
		}

		public void setPublisherByLang(HashMap<String, String> publisherByLang) {
			this.publisherByLang = publisherByLang;
		}

		public HashMap<String, String> getPublisherByLang() {
			return publisherByLang;
		}

		public void setPublisherURL(String publisherURL) {
			this.publisherURL = publisherURL;
		}

		public String getPublisherURL() {
			return publisherURL;
		}

		public void setPublisherCountry(String publisherCountry) {
			this.publisherCountry = publisherCountry;
		}

		public String getPublisherCountry() {
			return publisherCountry;
		}

		public void setPublicationDate(String publicationDate) {
			this.publicationDate = publicationDate;
		}

		public String getPublicationDate() {
			return publicationDate;
		}

		public void setSupersededTP(String supersededTP) {
			this.supersededTP = supersededTP;
		}

		public String getSupersededTP() {
			return supersededTP;
		}

		public void setVersioningReports(String versioningReports) {
			this.versioningReports = versioningReports;
		}

		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}

		public String getNamespace() {
			return namespace;
		}
		
		public String getVersioningReports() {
			return versioningReports;
		}

		public void setCheckMultipleRoot(boolean bCheckMultipleRoot) {
			this.bCheckMultipleRoot = bCheckMultipleRoot;
		}

		public boolean isCheckMultipleRoot() {
			return bCheckMultipleRoot;
		}

		/**
		 * Lazily lists every file reachable through the remappings as the public URI it would be
		 * requested under, by swapping the catalog-relative directory for the remapping prefix.
		 * The archive is opened once and closed only after the last remapping is exhausted, so a
		 * consumer that stops early leaves it open; next returns null past the end instead of
		 * throwing.
		 */
		public Iterator<URI> getIterator() {
			return new Iterator<URI>() {
				ZipFile                               zf;
				Iterator<Map.Entry<URI, String>>      remapIter;
				Enumeration<? extends ZipEntry>       en;
				URI                                   next;
				URI                                   base;
				String                                path;
				
				{
					try {
						this.zf = new ZipFile(zipfileFile);
					} catch (IOException e) {
						e.printStackTrace();
						this.zf = null;
					}
					
					// next is computed eagerly so hasNext is a simple null check.
					this.remapIter = remappingsByUri.entrySet().iterator();
					this.en = null;
					this.next = advance();
				}
				
				// A null en means the current remapping is done: the next remapping is taken and
				// the archive's entries are listed again from the start; when none remain the zip
				// is closed and null ends the iteration.
				private URI advance() {
					if(en == null) {
						if(remapIter.hasNext()) {
							Map.Entry<URI, String> entr = remapIter.next();
							base = entr.getKey();
							path = entr.getValue();
							en = zf.entries();
						}
						else
							close();
					}
					
					if(en == null)
						return null;
					
					// An exhausted entry list moves on to the next remapping by recursion, one
					// level per remapping that yields no further file.
					if(!en.hasMoreElements()) {
						en = null;
						
						return advance();
					}
					
					try {
						String baseCatFile;

						// Remapping targets are relative to the catalog's directory, so the
						// catalog path decides the base: "Catalog.xml" for
						// tpNamespace_PWD_20140115, the old metadata file for
						// tpNamespace_Corefiling, and META-INF/catalog.xml otherwise.
						baseCatFile = TaxonomyPackage.this.getStartPath() + mandatoryCatalogFileName;

						if(tpNamespace_PWD_20140115.equals(namespace))
							baseCatFile = TaxonomyPackage.this.startPath + "Catalog.xml";
						if(tpNamespace_Corefiling.equals(namespace))
							baseCatFile = TaxonomyPackage.this.startPath + mandatoryFileName;
						
						// Resolving the target against the catalog path gives the archive prefix
						// of the remapping: with startPath "tp/" and target "../tax/",
						// "tp/META-INF/catalog.xml" becomes "tp/tax/".
						baseCatFile = URITools.decodeUri(URI.create(URITools.encodeUri(baseCatFile)).resolve(path).toString());
						
						// The scan resumes from the enumeration's position on the next call, so
						// each matching entry is returned once per remapping.
						while(en.hasMoreElements()) {
							final ZipEntry ze = en.nextElement();
							
							if(ze.isDirectory()) continue;
							final String entryName = ze.getName();
							if(isSpecialFile(entryName)) continue;

							// A plain string prefix test; the rest of the entry name is encoded
							// and appended to the prefix, so "tp/tax/a.xsd" becomes the prefix
							// plus "a.xsd".
							if(entryName.startsWith(baseCatFile)) {
								final String prx_encode = entryName.substring(baseCatFile.length());
								return URI.create(base.toString() + URITools.encodeUri(prx_encode));
							}
						}
					}
					catch(IllegalArgumentException iae) {
						// A catalog path or target that URI.create rejects skips this remapping
						// without ending the iteration.
						log.warn("Could not create absolute start path on zip package", iae);
					}
					// Reached when no entry of the current remapping matched, so the next
					// remapping is tried.
					en = null;
					return advance();
				}
				
				// Package metadata and catalog files are excluded by name anywhere in the tree,
				// not only at their expected locations.
				private boolean isSpecialFile(String n) {
					return n.endsWith("/" + mandatoryFileName) || n.equals(mandatoryFileName) || 
						   n.endsWith("/catalog.xml") || n.equals("catalog.xml"); 
				}
				
				// Clearing zf after closing keeps a second call from closing it twice.
				private void close() {
					try {
						if(zf != null) {
							zf.close();
							this.zf = null;
						}
						this.en = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public boolean hasNext() {
					return this.next != null;
				}

				// The finally block computes the following element after the current one has been
				// taken, so hasNext already knows the answer on its next call.
				@Override
				public URI next() {
					try {
						return next;
					}
					finally {
						next = advance();
					}
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}};
		}
	}
	
	/**
	 * A package together with the prefix through which it answered a request; without equals or
	 * hashCode the entries in visitedPackages are distinct by identity, so the same pair can be
	 * recorded more than once.
	 */
	private static class TaxonomyPackageAndBase {
		TaxonomyPackage tp;
		URI base;
	}
	/**
	 * Entry point document URIs in document order; as a LinkedList it compares by content, so two
	 * entry points with the same documents in the same order are one key in getEntryPoints and
	 * EntryPointLangInfoKey.
	 */
	public static class EntryPointHRefs extends LinkedList<URI> {
		private static final long serialVersionUID = -1756836565770899953L;
	}
	
	/**
	 * Key for one entry point in one language; lang may be null and is compared null-safely
	 * together with the href list.
	 */
	public static class EntryPointLangInfoKey {
		private EntryPointHRefs hrefs;
		private String lang;
		
		public EntryPointLangInfoKey(String lang, EntryPointHRefs hrefs) {
			this.lang  = lang;
			this.hrefs = hrefs;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((hrefs == null) ? 0 : hrefs.hashCode());
			result = prime * result + ((lang == null) ? 0 : lang.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof EntryPointLangInfoKey))
				return false;
			EntryPointLangInfoKey other = (EntryPointLangInfoKey) obj;
			if (hrefs == null) {
				if (other.hrefs != null)
					return false;
			} else if (!hrefs.equals(other.hrefs))
				return false;
			if (lang == null) {
				if (other.lang != null)
					return false;
			} else if (!lang.equals(other.lang))
				return false;
			return true;
		}
	}

	/**
	 * Name and description of one entry point in one language, sharing the href list object with
	 * the other languages of the same entry point.
	 */
	public static class EntryPointLangInfo {
		private String name;
		private String description;
		private String version;
		private EntryPointHRefs hrefs;
		
		public EntryPointLangInfo(String version, EntryPointHRefs hrefs) {
			this.version = version;
			this.hrefs   = hrefs;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getVersion() {
			return version;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public EntryPointHRefs getHrefs() {
			return hrefs;
		}
		
		/**
		 * Returns the name so lists of entry points display directly; it is null for an entry
		 * point that only has a description in this language.
		 */
		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Per-language package name, description and entry points, created on the first name,
	 * description or entry point seen for that language.
	 */
	public static class PackageByLangInfo {
		private String name;
		private String description;
		private String version;
		private HashMap<EntryPointLangInfoKey, EntryPointLangInfo> entryPoints;
		
		/**
		 * The entry point map always exists, so callers can add to it without a null check.
		 */
		public PackageByLangInfo(String version) {
			entryPoints = new HashMap<TaxonomyPackageURIResolver.EntryPointLangInfoKey, TaxonomyPackageURIResolver.EntryPointLangInfo>();
			this.version = version;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getVersion() {
			return version;
		}
		
		public Map<EntryPointLangInfoKey, EntryPointLangInfo> 
			getEntryPoints() {
			return entryPoints;
		}
	}

	/**
	 * Non-null only between startDTSDiscovery and endDTSDiscovery; records in order the
	 * package/prefix pairs that answered so far, so later requests of the same discovery prefer
	 * the same packages.
	 */
	private LinkedHashSet<TaxonomyPackageAndBase> visitedPackages = null;
	/**
	 * Both next-resolver fields are kept in step when the object given implements both interfaces;
	 * see the two setNextResolver methods.
	 */
	private URIResolver                 nextURIResolver    = null;
	private SchemaURIResolver           nextSchemaURIResolver = null;

	/**
	 * When true, loadTaxonomyPackageFromFile skips entries accepted by isIgnorable, so such
	 * entries neither count as extra root directories nor as package files.
	 */
	private static boolean ignore_common_folder_names = false;
	
	/**
	 * True when a package other than the one with the identifier checked first would serve a
	 * document under the XBRL standards site addresses, except under its taxonomy path; resolve
	 * then skips that package and tries the next one for the same prefix.
	 */
	private static boolean isWellKnownToBeBad(String identifier, String href) {
		if("XBRL-International-official-schemas".equals(identifier))
			return false;
		
		if(href.startsWith("https://www.xbrl.org/taxonomy/"))
			return false;
		
		// Presenting wrong packages
		return href.startsWith("http://www.xbrl.org/") || 
			   href.startsWith("https://www.xbrl.org/");
	}
	
	/**
	 * Rebuilds the prefix index from scratch from the packages map, taking the locks in the order
	 * packages then packagesByUrl. Each prefix gets a set ordered newest archive first, so when
	 * two archives remap the same prefix, the more recently modified file is asked first.
	 */
	private static void reorderPackages() {
		synchronized(packages) {
			synchronized(packagesByUrl) {
				packagesByUrl.clear();
				for(TaxonomyPackage p : packages.values()) {
					for(URI uri : GeneralIterable.asIterator(p.getBases())) {
						TreeSet<TaxonomyPackage> tp = packagesByUrl.get(uri);
						if(tp == null) {
							tp = new TreeSet<TaxonomyPackage>(new Comparator<TaxonomyPackage>() {
								// newer files first; different files never compare as equal
								@Override
								public int compare(TaxonomyPackage p1, TaxonomyPackage p2) {
									String p1zip = p1.getZipFile();
									String p2zip = p2.getZipFile();
									// The same canonical path compares as equal, so one archive is
									// stored once per prefix even if two package objects exist for
									// it.
									if(p1zip.equals(p2zip))
										return 0;
								
									File p1file = new File(p1zip);
									File p2file = new File(p2zip);
									
									// Modification times decide the order; copyFile keeps the
									// source's attributes, so a copied package keeps its original
									// time here.
									long p1time = p1file.lastModified();
									long p2time = p2file.lastModified();
									
									if(p1time == p2time)
										++p2time;
										
									return Long.compare(p2time, p1time);
								}
							});
							
							packagesByUrl.put(uri, tp);
						}
						
						tp.add(p);
					}
				}
			}
		}
	}
	
	/**
	 * Loads every zip file in the directory through getPackage, which also registers it; a file
	 * that throws is logged and skipped, and a directory that cannot be listed gives an empty
	 * list.
	 */
	public static Collection<TaxonomyPackage> getPackages(File dirWithPackages) {
		if(log.isDebugEnabled())
			log.info("Processing directory " + dirWithPackages.getName());

		// listFiles returns null when the path is not a readable directory, which the check below
		// handles.
		final File[]  fl = dirWithPackages.listFiles(XBRLFileViewClass.FilenameFilter(XBRLFileViewClass.ZIPFILEFILTER));
		final List<TaxonomyPackage> tpl = new LinkedList<TaxonomyPackage>();
		
		if(fl != null) {
			for(File f : fl) {
				try {
					TaxonomyPackage p = getPackage(f);
					if(p != null) {
						tpl.add(p);
					}
				}
				catch(Exception e) {
					log.error("Error reading directory of taxonomy packages " + dirWithPackages.getPath() + " file: " + f.getName(), e);
				}
			}
		}
		
		return tpl;
	}

	public static void setIgnoreCommonFolderNames(boolean ignore_common_folder_names) {
		TaxonomyPackageURIResolver.ignore_common_folder_names = ignore_common_folder_names;
	}

	/**
	 * Recognizes entries created by operating systems or archivers rather than by the package
	 * author; a null name counts as ignorable.
	 */
	public static boolean isIgnorable(String entryName) {
		return entryName == null ||
			entryName.startsWith("__MACOSX/") ||		// generated by some zip tools on Mac OS
			entryName.endsWith("Thumbs.db") ||			// Windows Explorer thumbnail cache

			entryName.endsWith("Desktop.ini") ||		// Windows directory configuration file

			// Windows recycle bin and Linux file system recovery directory
			entryName.startsWith("$RECYCLE.BIN/") ||
			entryName.startsWith("lost+found/") ||

			// Mac OS directory metadata
			entryName.endsWith(".DS_Store");
	}
	
	/**
	 * Checks the archive layout and loads its package: all entries must share one top-level
	 * directory holding META-INF/taxonomyPackage.xml, which processPackageFile parses, after which
	 * the catalog at root/META-INF/catalog.xml is applied. The errors thrown tell which rule
	 * failed: no entries or no META-INF, several root directories, a missing metadata file, or an
	 * unreadable archive. A file name without a dot is never parsed; it either throws one of these
	 * errors or returns null.
	 */
	public static TaxonomyPackage loadTaxonomyPackageFromFile(File fileWithPackage) throws TPValidationException {
		if(log.isDebugEnabled())
			log.info("Processing file " + fileWithPackage.getName());

		try(ZipFile zip = new ZipFile(fileWithPackage)) {
			final String fn = fileWithPackage.getName();
			final int startLn = fn.lastIndexOf('.');
			String packName = null;

			// file name without extension
			if(startLn >= 0)
				packName = fn.substring(0, startLn);

			// Set only when every counted entry lies below one top-level name.
			String singleDirByArchive = null;

			// number of entries below each top level directory
			Map<Path, Integer> pathMap = new HashMap<Path, Integer>();
			
			// These flags drive the choice of error at the end when no package could be built.
			ZipEntry specialMetaFile = null;
			boolean bTaxonomyPackageMetaFile = false;
			boolean bTaxonomyPackageFound = false;
			final String specialMan = mandatoryFileNameNew;
			boolean bNonSpecialMetaInf = false;
			
			Enumeration<? extends ZipEntry> en = zip.entries();
			
			while(en.hasMoreElements()) {
				final ZipEntry ze = en.nextElement();
				final String entryName = ze.getName();
				
				if(ignore_common_folder_names && isIgnorable(entryName))
					continue;
				
				// The metadata file must sit one or more directories deep; a top-level
				// "META-INF/taxonomyPackage.xml" does not end with the slash and is not found.
				if(entryName.endsWith("/" + specialMan)) {
					bTaxonomyPackageFound = true;
					bTaxonomyPackageMetaFile = true;
					specialMetaFile = ze;
				}

				// Paths.get splits the entry name so its first segment can be counted as a root
				// directory.
				final Path p = Paths.get(entryName);
				
				if(p.getNameCount() > 0) {
					final Path rootPath = p.getName(0);
					final Integer currentOccurence = pathMap.get(rootPath);
					// The first occurrence stores 0, so each value is the number of entries below
					// that root minus one.
					pathMap.put(rootPath, currentOccurence == null ? 0 : 1 + currentOccurence);

					// Once an entry's second segment is META-INF the flag stays true for the rest
					// of the scan.
					if(!bNonSpecialMetaInf && p.getNameCount() > 1) {
						// look for 'META-INF/' directly below the root directory
						final String secondPath = p.getName(1).toString();
						bNonSpecialMetaInf = "META-INF".equals(secondPath);
					}
				}
			}
			
			// An archive without counted entries has no metadata directory at all.
			if(pathMap.size() == 0) {
				throw new TPtpeMetadataDirectoryNotFound(fileWithPackage);
			}
			
			String multiRootDirectory = null;
			
			// A top-level file counts as its own root: "tp/..." plus "readme.txt" gives two roots,
			// and the root with the fewest entries, here "readme.txt", is named in
			// TPtpeInvalidDirectoryStructure.
			if(pathMap.size() == 1) {
				singleDirByArchive = pathMap.keySet().iterator().next().toString();
			}
			else if(pathMap.size() > 1) {
				// several root directories: report the one with the fewest entries
				Path pmin = Paths.get("foo");
				int pragmaticMin = Integer.MAX_VALUE;
				for(Map.Entry<Path, Integer> pi : pathMap.entrySet())
					if(pi.getValue() < pragmaticMin) {
						pmin = pi.getKey();
						pragmaticMin = pi.getValue();
					}
				
				multiRootDirectory = pmin.toString();
			}

			if(multiRootDirectory != null) {
				throw new TPtpeInvalidDirectoryStructure(fileWithPackage, multiRootDirectory);
			}

			TaxonomyPackage taxonomyPackage = null;
			
			// Parsing needs both a file name with an extension and a metadata file found during
			// the scan.
			if(packName != null) {
				if(bTaxonomyPackageMetaFile) {
					try {
						taxonomyPackage = processPackageFile(singleDirByArchive,
															 zip.getInputStream(specialMetaFile),
															 fileWithPackage);
					}
					catch(Throwable th) {
						// Validation errors pass through unchanged; any other failure, including
						// errors that are not exceptions, is reported as an invalid archive.
						if(th instanceof TPValidationException)
							throw (TPValidationException)(th);
						else if(th instanceof Exception)
							throw new TPtpeInvalidArchiveFormat(fileWithPackage, (Exception)th);
						else
							throw new TPtpeInvalidArchiveFormat(fileWithPackage, new RuntimeException("Cannot load zip file " + fileWithPackage.getName(), th));
					}
				}
				
				if(taxonomyPackage != null) {
					// The catalog is required: setOasisCatalog throws TPtpeInvalidArchiveFormat
					// when root/META-INF/catalog.xml is missing.
					taxonomyPackage.setOasisCatalog(singleDirByArchive + '/' + mandatoryCatalogFileName);

					return taxonomyPackage;
				}
			}
			
			// Reached only when no package was built; the checks run from the most basic missing
			// piece to the most specific one.
			if(!bNonSpecialMetaInf)
				throw new TPtpeMetadataDirectoryNotFound(fileWithPackage);
			
			if(!bTaxonomyPackageFound)
				throw new TPtpeMetadataFileNotFound(fileWithPackage);
			
			if(!bTaxonomyPackageMetaFile)
				throw new TPtpeMetadataFileNotFound(fileWithPackage);
			
			return taxonomyPackage;
		} catch (IOException e) {
			// The try-with-resources block has already closed the zip when this conversion runs.
			throw new TPtpeInvalidArchiveFormat(fileWithPackage, e);
		}
	}
	
	/**
	 * Returns the registered package for the file, loading and registering it on the first
	 * request. A failed load stores the error in packageErrors, posts a warning notification and
	 * returns null; since failures are not cached as packages, the next call tries to load the
	 * file again. Loads run while holding the packages lock, so they never run concurrently.
	 */
	public static TaxonomyPackage getPackage(File fileWithPackage) {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}
		TaxonomyPackage tp;
		
		synchronized(packages) {
			tp = packages.get(fileWithPackage);
			if(tp == null) {
				try {
					tp = loadTaxonomyPackageFromFile(fileWithPackage);
				
					// A null result without an exception means the archive did not qualify as a
					// taxonomy package.
					if(tp == null)
						NotificationServer.getInstance().addNotification(Notification.NotificationType.WARNING, "Can't load zip file '" + fileWithPackage.getName() + "' as taxonomy package");
					else
						TaxonomyPackageURIResolver.addPackage(tp);
				} catch(TPValidationException e) {
					packageErrors.put(fileWithPackage, e);
					NotificationServer.getInstance().addNotification(Notification.NotificationType.WARNING, e.getMessage());
				}
			}
		}
		
		return tp;
	}
	
	public static void addPackage(TaxonomyPackage p) {
		if(p != null){
			try {
				intializationStatus.waitInitialization();
			} catch (InterruptedException e) {
				throw new RuntimeException("Errors during the processor initialization", e);
			}

			synchronized(packages) {
				// The index is rebuilt only when the file had no registered package before;
				// replacing the package of a known file leaves packagesByUrl as it was.
				if(packages.put(p.zipfileFile, p) == null)
					reorderPackages();
			}
		}
	}
	
	/**
	 * Unloads and then rebuilds the index, so resolve stops finding the package.
	 */
	public static void removePackage(TaxonomyPackage p) {

		unloadPackage(p.zipfileFile);

		reorderPackages();
	}
	
	/**
	 * Removes the package from the registry and from the id maps it was bound to; packagesByUrl is
	 * left unchanged, so callers that need resolve to stop using the package must call
	 * reorderPackages afterwards, as removePackage(TaxonomyPackage) does.
	 */
	public static void unloadPackage(File zipFileWithPackage) {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}
		
		synchronized(packages) {
			TaxonomyPackage p = packages.remove(zipFileWithPackage);
			if(p != null) {
				RSRemoteCatalogResolver.StaticCatalogEntry sce = sceByTp.remove(p);
				if(sce != null) {
					TaxonomyPackageURIResolver.installedVersionsById.remove(sce.getId());
					TaxonomyPackageURIResolver.packageById.remove(sce.getId());
				}
			}
		}
	}

	/**
	 * Finds the package bound to the id, deletes its archive file and removes it from every map
	 * before rebuilding the index; an unknown id changes nothing.
	 */
	public static void removePackage(String taxonomyPackageId) {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}
		TaxonomyPackage p = packageById.get(taxonomyPackageId);
		
		if(p != null) {
			synchronized(packages) {
				for(Map.Entry<File, TaxonomyPackage> e : packages.entrySet()) {
					// Matching by equals means matching by archive file, which is also the map
					// key.
					if(e.getValue().equals(p)) {
						final File f = e.getKey();
						
						if(e.getValue().deleteFile()) {
							packages.remove(f);
							TaxonomyPackageURIResolver.installedVersionsById.remove(taxonomyPackageId);
							TaxonomyPackageURIResolver.packageById.remove(taxonomyPackageId);
							TaxonomyPackageURIResolver.sceByTp.remove(p);
							
							reorderPackages();
						}
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Only ids bound through checkIsLoaded are found here.
	 */
	public static TaxonomyPackage getPackage(String taxonomyPackageId) {
		return packageById.get(taxonomyPackageId);
	}
	
	/**
	 * Holds the error of the last failed load of this file; a later successful load does not
	 * remove it.
	 */
	public static TPValidationException getTaxonomyPackageError(File fileWithPackage) {
		return packageErrors.get(fileWithPackage);
	}

	/**
	 * Parses the metadata document, validating it against the 2016 package schema, finds the root
	 * element's namespace and reads the package fields from its children. The filename argument is
	 * the archive's root directory and becomes the package's startPath. Schema load failures
	 * become an internalError TPValidationException and parse or validation failures a
	 * TPtpeInvalidMetaDataFile; the configuration's error listener is restored in every case.
	 */
	private static TaxonomyPackage processPackageFile(String filename, final InputStream docIS, File tpFile)
			throws TPValidationException {
		TaxonomyPackage taxonomyPackage = null;
    	final Processor         processor = XMLTools.newProcessor(true);
    	final SchemaManager sm    = processor.getSchemaManager();
    	try {
	    	sm.load(XBRL.getSchemaSource("http://xbrl.org/2016/taxonomy-package"));
    	}
    	catch (AssertionError af) {
    		log.error("Can't load schema for namespace: " + "http://xbrl.org/2016/taxonomy-package" + " due to AssertionError", af);
    		throw af;
    	} 
    	catch (SaxonApiException e) {
    		log.error("Can't load schema for namespace: " + "http://xbrl.org/2016/taxonomy-package", e);
    		throw new TPValidationException(new QName("http://xbrl.org/2016/taxonomy-package/errors", "internalError"),
    				"Internal error loading schema for namespace: " + "http://xbrl.org/2016/taxonomy-package" + " loading file: " + tpFile.getName(), e);
		}
    	
		final SchemaValidator validator = sm.newSchemaValidator();
		
		final DocumentBuilder documentBuilder = XMLTools.newDocumentBuilder(processor, XBRLDocument.getTreeModel(), validator);
		
		final Configuration config = processor.getUnderlyingConfiguration();
		
        // The listener is swapped for one that collects schema errors and put back in the finally
        // block below.
        final UnfailingErrorListener savedEL = config.getErrorListener();
        try {
        	config.setErrorListener(new XBRLSchemaErrorListener());

			final SAXSource ss = new SAXSource(new InputSource(docIS));
			
			try {
    			final XdmNode dt = documentBuilder.build(ss);

    			final NodeInfo ni = dt.getUnderlyingNode();
    			// Line numbering is dropped from the linked tree once the document is built.
    			if(ni instanceof DocumentImpl)
    				XMLTools.removeLineNumbering((DocumentImpl)ni);
    			
				String _namespace      = null;
    			XdmSequenceIterator tpIter = null;
    			
				// The first namespace whose taxonomyPackage element is a child of the document
				// wins, with the 2016 namespace tried first.
				for(String n : new String[]{"http://xbrl.org/2016/taxonomy-package",
					      tpNamespace_WGWD_YYYYMMDD,
					      tpNamespace_PR_20151209,
					      tpNamespace_PWD_20150114,
					      tpNamespace_PWD_20140115,
					      tpNamespace_Corefiling}) {
					tpIter  = dt.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(n, "taxonomyPackage"));
					if(tpIter.hasNext()) {
						_namespace = n;
						break;
					}
				}
				
				// No known root element: the error names the actual root in Clark notation so the
				// namespace mismatch is visible.
				if(_namespace == null) {
					final XdmNode top = (XdmNode)dt.axisIterator(Axis.CHILD).next();
					
					throw new TPtpeInvalidArchiveFormat(tpFile,
							new IllegalStateException("The root node is: " + top.getNodeName().getClarkName() + 
		                							  " which is not a valid root node for a taxonomy package. Check namespace and element name!"));
				}
				if(tpNamespace_WGWD_YYYYMMDD.equals(_namespace))
					log.error("Package is using invalid namespace: " + tpNamespace_WGWD_YYYYMMDD);
				
				// Only the 2016 and the WGWD namespaces turn this flag on.
				final boolean bCheckMultipleRoot = 
						     "http://xbrl.org/2016/taxonomy-package".equals(_namespace) ||
						     tpNamespace_WGWD_YYYYMMDD.equals(_namespace);

				// Under tpNamespace_Corefiling package names and descriptions may omit xml:lang
				// and are stored under the null language key.
				final boolean bCorefilingExtensions = tpNamespace_Corefiling.equals(_namespace);

				final XdmNode taxPackageElem = (XdmNode)tpIter.next();

                final XdmSequenceIterator nameIter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "name"));
                final XdmSequenceIterator descriptionIter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "description"));
                final XdmSequenceIterator versioniter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "version"));
                final XdmSequenceIterator remappingsIter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "remappings"));
                final XdmSequenceIterator entryPointsIter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "entryPoints"));
                
                final XdmSequenceIterator identifieriter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "identifier"));
                final XdmSequenceIterator licenseIter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "license"));
                final XdmSequenceIterator publisherIter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "publisher"));
                final XdmSequenceIterator publisherURLIter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "publisherURL"));
                final XdmSequenceIterator publishercountryiter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "publisherCountry"));
                final XdmSequenceIterator publicationdateiter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "publicationDate"));
                final XdmSequenceIterator supersededTPiter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "supersededTaxonomyPackages"));
                final XdmSequenceIterator versioningReportsIter = taxPackageElem.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "versioningReports"));

                XdmNode licenseNode = null;
                String licenseName = null;
                String licenseHREF = null;
                
                // Only the first license element is read; its href and name are unqualified
                // attributes.
                if(licenseIter.hasNext()) {
                	licenseNode = (XdmNode)licenseIter.next();

                	licenseHREF = licenseNode.getAttributeValue(new net.sf.saxon.s9api.QName("href"));
                	licenseName = licenseNode.getAttributeValue(new net.sf.saxon.s9api.QName("name"));
                }
                
                // Only the first version element counts, trimmed, and an empty one gives null; the
                // same version is copied into every PackageByLangInfo.
                String version = getStringValueFromIter(versioniter);
                HashMap<String, String> publisherByLang = new HashMap<String, String>();
                // Blank publishers are skipped; every other publisher needs a language in every
                // namespace, and a second publisher for the same language throws
                // TPtpeDuplicateLanguagesForElement.
                while(publisherIter.hasNext()) {
                	final XdmNode publisherNode = (XdmNode)publisherIter.next(); 
                	final String pi = publisherNode.getStringValue();
                	
                	if(pi != null && !pi.trim().isEmpty()) {
                		final String currentLang = getLang(publisherNode);
	                	if(currentLang == null)
	                		throw new TPtpeMissingLanguageAttribute(tpFile, publisherNode);
	                
	                	final String _pi0 = publisherByLang.get(currentLang);
	                	if(_pi0 == null)
	                		publisherByLang.put(currentLang, pi);
	                    else
	                    	throw new TPtpeDuplicateLanguagesForElement(tpFile, publisherNode);
                	}
                }
                
                HashMap<String, PackageByLangInfo> infoByLang = new HashMap<String, PackageByLangInfo>();
                
                // One name per language, trimmed; a second name in the same language throws, and a
                // missing language is allowed only under tpNamespace_Corefiling.
                while(nameIter.hasNext()) {
                	final XdmNode  nameNode = (XdmNode)nameIter.next();
                	final String   name = nameNode.getStringValue();
                	
                	if(name != null && !name.trim().isEmpty()) {
	                	final String currentLang = getLang(nameNode);
	                	if(currentLang == null && !bCorefilingExtensions)
	                		throw new TPtpeMissingLanguageAttribute(tpFile, nameNode);
	                
	                	PackageByLangInfo _pi = infoByLang.get(currentLang);
	                	if(_pi == null) {
	                		_pi = new PackageByLangInfo(version);
	                		infoByLang.put(currentLang, _pi);
	                	}
	                
	                	if(_pi.getName() == null)
	                		_pi.setName(name.trim());
	                	else
	                		throw new TPtpeDuplicateLanguagesForElement(tpFile, nameNode);
                	}
                }
                
                // Descriptions follow the same rules as names and share the same PackageByLangInfo
                // objects.
                while(descriptionIter.hasNext()) {
                	final XdmNode  descNode = (XdmNode)descriptionIter.next();
                	final String   desc = descNode.getStringValue();
                	
                	if(desc != null && !desc.trim().isEmpty()) {
	                	final String currentLang = getLang(descNode);
	                	if(currentLang == null && !bCorefilingExtensions)
	                		throw new TPtpeMissingLanguageAttribute(tpFile, descNode);
	                
	                	PackageByLangInfo _pi = infoByLang.get(currentLang);
	                	if(_pi == null) {
	                		_pi = new PackageByLangInfo(version);
	                		infoByLang.put(currentLang, _pi);
	                	}
	                	
	                	if(_pi.getDescription() == null)
	                		_pi.setDescription(desc.trim());
	                	else
	                		throw new TPtpeDuplicateLanguagesForElement(tpFile, descNode);
                	}
                }
                
                // A missing prefix becomes an empty URI and a missing replaceWith an empty string;
                // a later remapping with the same prefix replaces an earlier one, and a prefix
                // that is no valid URI is logged and skipped.
                HashMap<URI, String> remappingsByUri = new HashMap<URI, String>();
                while(remappingsIter.hasNext()) {
                	XdmNode remappings = (XdmNode)remappingsIter.next();
                	
                	XdmSequenceIterator remapIter =
                		remappings.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "remapping"));
                	
                	while(remapIter.hasNext()) {
                		XdmNode remappingsChild = (XdmNode)remapIter.next();
                		final String prefix = remappingsChild.getAttributeValue(new net.sf.saxon.s9api.QName("prefix"));
                		final String replaceWith = remappingsChild.getAttributeValue(new net.sf.saxon.s9api.QName("replaceWith"));
                		URI remapUri;
                		
                		try {
							remapUri = new URI(prefix == null? "" : prefix);
                			remappingsByUri.put(remapUri, replaceWith == null? "" : replaceWith);
                		} catch (URISyntaxException e) {
                			log.warn("Invalid URI in prefix " + prefix + " " + e.getMessage() + " remapping will be ignored");
                		}
                	}
                }
                
                // Every entryPoint adds its href list here, even one without a name or
                // description.
                List<EntryPointHRefs> allEpHRefs = new LinkedList<TaxonomyPackageURIResolver.EntryPointHRefs>();

                while(entryPointsIter.hasNext()) {
                	final XdmNode entryPointsNode = (XdmNode)entryPointsIter.next();
                	
                	XdmSequenceIterator entryPointIter = 
                		entryPointsNode.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "entryPoint"));
                	
                	while(entryPointIter.hasNext()) {
                		final XdmNode epNode = (XdmNode)entryPointIter.next();

                		final XdmSequenceIterator entryPointNameIter = 
                				epNode.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "name"));
                		
                		final XdmSequenceIterator entryPointDescriptionIter = 
                				epNode.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "description"));

                		final XdmSequenceIterator entryPointVersionIter = 
                				epNode.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "version"));
                		
                		final XdmSequenceIterator entryPointDocIter = 
                				epNode.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(_namespace, "entryPointDocument"));
                		
                		final EntryPointHRefs epHRefs = new EntryPointHRefs();
                		while(entryPointDocIter.hasNext()) {
                			final XdmNode edNode = (XdmNode)entryPointDocIter.next();
                			final String href = edNode.getAttributeValue(new net.sf.saxon.s9api.QName("href"));
                			// Each href is resolved against the element's base URI, so a relative
                			// href becomes relative to the metadata document.
                			epHRefs.add(edNode.getBaseURI().resolve(href));
                		}
                		allEpHRefs.add(epHRefs);
                		
                		String epDocVersion = null;
                		// Only the first version element of the entry point is used, trimmed.
                		if(entryPointVersionIter.hasNext()) {
                			epDocVersion = ((XdmNode)entryPointVersionIter.next()).getStringValue();
                			if(epDocVersion != null)
                				epDocVersion = epDocVersion.trim();
                		}
                		
                		
                		// Entry point names need a language in every namespace, including
                		// tpNamespace_Corefiling.
                		while(entryPointNameIter.hasNext()) {
                			final XdmNode nameNode = (XdmNode)entryPointNameIter.next();
                			final String   name = nameNode.getStringValue();
                			
                			if(name != null && !name.trim().isEmpty()) {
    	                		final String currentLang = getLang(nameNode);
    	                		if(currentLang == null)  // Required now
    	                			throw new TPtpeMissingLanguageAttribute(tpFile, nameNode);
    	                
    	                		PackageByLangInfo _pi = infoByLang.get(currentLang);
    	                		if(_pi == null) {
    	                			_pi = new PackageByLangInfo(version);
    	                			infoByLang.put(currentLang, _pi);
    	                		}

    	                		// Keying by language and href list gives each language its own
    	                		// info for the same entry point, with all of them sharing epHRefs.
    	                		EntryPointLangInfoKey eplik = new EntryPointLangInfoKey(currentLang, epHRefs);
    	                		EntryPointLangInfo epi = _pi.getEntryPoints().get(eplik);
    	                		if(epi == null) {
    	                			epi = new EntryPointLangInfo(epDocVersion, epHRefs);
    	                			_pi.getEntryPoints().put(eplik, epi);
    	                		}

    	                		if(epi.getName() == null)
    	                			epi.setName(name.trim());
    	                		else
    	                    		throw new TPtpeDuplicateLanguagesForElement(tpFile, nameNode);
                			}
                		}

                		// Descriptions reuse the info created for the name in the same language,
                		// or create it if the description comes without a name.
                		while(entryPointDescriptionIter.hasNext()) {
                			final XdmNode descNode = (XdmNode)entryPointDescriptionIter.next();
                			final String desc = descNode.getStringValue();
                			
                			if(desc != null && !desc.trim().isEmpty()) {
    	                		final String currentLang = getLang(descNode);
    	                		if(currentLang == null)
    	                			throw new TPtpeMissingLanguageAttribute(tpFile, descNode);
    	                
    	                		PackageByLangInfo _pi = infoByLang.get(currentLang);
    	                		if(_pi == null) {
    	                			_pi = new PackageByLangInfo(version);
    	                			infoByLang.put(currentLang, _pi);
    	                		}
    	                		
    	                		EntryPointLangInfoKey eplik = new EntryPointLangInfoKey(currentLang, epHRefs);
    	                		EntryPointLangInfo epi = _pi.getEntryPoints().get(eplik);
    	                		if(epi == null) {
    	                			epi = new EntryPointLangInfo(epDocVersion, epHRefs);
    	                			_pi.getEntryPoints().put(eplik, epi);
    	                		}

    	                		if(epi.getDescription() == null)
    	                			epi.setDescription(desc.trim());
    	                		else
    	                    		throw new TPtpeDuplicateLanguagesForElement(tpFile, descNode);
                			}
                		}
                	}
                }

                // The package is built only after every element has been read, so a validation
                // error leaves nothing half-built.
                taxonomyPackage = new TaxonomyPackage(filename, tpFile, version, infoByLang, remappingsByUri, allEpHRefs);

                taxonomyPackage.setIdentifier(getStringValueFromIter(identifieriter));
                taxonomyPackage.setLicenseName(licenseName);
                taxonomyPackage.setLicenseHREF(licenseHREF);
                taxonomyPackage.setPublisherByLang(publisherByLang);
                taxonomyPackage.setPublisherURL(getStringValueFromIter(publisherURLIter));
                taxonomyPackage.setPublisherCountry(getStringValueFromIter(publishercountryiter));
                taxonomyPackage.setPublicationDate(getStringValueFromIter(publicationdateiter));
                taxonomyPackage.setSupersededTP(getStringValueFromIter(supersededTPiter));
                taxonomyPackage.setVersioningReports(getStringValueFromIter(versioningReportsIter));
                taxonomyPackage.setCheckMultipleRoot(bCheckMultipleRoot);
                taxonomyPackage.setNamespace(_namespace);

            } catch (SaxonApiException e) {
            	// The exception carries the errors gathered by the schema error listener.
            	throw new TPtpeInvalidMetaDataFile(tpFile, config.getErrorListener(), e);
            }
        }            
        finally {
        	// Restored even when a validation exception leaves the method.
        	config.setErrorListener(savedEL);
        }

		// Dispose XDM components of the Configuration
		config.setProcessor(null);
		config.setConversionRules(null);
		
		return taxonomyPackage;
	}

	/**
	 * Reads only the first node of the iterator and returns its trimmed text, or null when there
	 * is no node or the text is blank.
	 */
	private static String getStringValueFromIter(XdmSequenceIterator dtIter) {
		if(dtIter.hasNext()) {
			final String stringValue = ((XdmNode)dtIter.next()).getStringValue();
			if(stringValue != null && !stringValue.trim().isEmpty())
				return stringValue.trim();
		}
		
		return null;
	}

	/**
	 * xml:lang is inherited, so the search walks up the ancestors: a name without xml:lang inside
	 * a taxonomyPackage element with xml:lang="en" gives "en"; null means no ancestor declares
	 * one.
	 */
	private static String getLang(XdmNode node) {
		if(node == null)
			return null;
		final String attributeValue = node.getAttributeValue(new net.sf.saxon.s9api.QName("http://www.w3.org/XML/1998/namespace", "lang"));
		if(attributeValue == null) {
			return getLang(node.getParent());
		}
		
		return attributeValue;
	}
	
	/**
	 * Each constructor sets both next-resolver fields when the given object implements both
	 * interfaces.
	 */
	public TaxonomyPackageURIResolver(URIResolver nextURIResolver) {
		super();
		setNextResolver(nextURIResolver);
	}
	
	public TaxonomyPackageURIResolver(SchemaURIResolver nextURIResolver) {
		super();
		setNextResolver(nextURIResolver);
	}

	@Override
	public Source resolve(String href, String baseURI) throws TransformerException {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}    // barrier to wait for all packages to be installed

		final Logger logger = LogManager.getLogger("com.elbeno.xbrl");
		
		// An href or base that is not a valid URI makes URI.create throw IllegalArgumentException,
		// which is not caught here.
		URI newURI = null;
		if(baseURI != null)
			newURI = URI.create(baseURI).resolve(href);
		else
			newURI = URI.create(href);
		
		// Zip entries have no fragments, so the lookup uses the URI without one.
		if(newURI.getFragment() != null)
			newURI = URITools.removeFragment(newURI);
		
		if(LogUtils.isEnabledFor(logger, Level.TRACE))
			logger.trace("Taxonomy packages catalog resolver trying to resolve entity=" + href + " base uri=" + (baseURI == null ? "(null)" : baseURI));

		{
			// Visited packages are asked only between startDTSDiscovery and endDTSDiscovery, which
			// keeps one discovery on the packages it started with.
			if(visitedPackages != null) {
				for(TaxonomyPackageAndBase p : visitedPackages) {
					if(newURI.toString().startsWith(p.base.toString())) {
						Source source;
						source = p.tp.resolve(p.base, newURI.toString());
						if(source != null)
							return source;
					}
				}

				// The prefix first used for a package may not cover this href, so its other
				// prefixes are tried and the one that works is recorded.
				for(TaxonomyPackageAndBase p : visitedPackages) {
					final Iterator<URI> piter = p.tp.getBases();
					while(piter.hasNext()) {
						URI u = piter.next();
						if(newURI.toString().startsWith(u.toString())) {
							Source source;
							source = p.tp.resolve(u, newURI.toString());
							if(source != null) {
								TaxonomyPackageAndBase p0 = new TaxonomyPackageAndBase();
								p0.tp = p.tp;
								p0.base = u;
								// Every insertion into visitedPackages is immediately followed by
								// a return, so the loops never continue over a set that changed
								// underneath them.
								visitedPackages.add(p0);
								return source;
							}
						}
					}
				}
				
				// look into the packages required by the visited ones
				for(TaxonomyPackageAndBase p : visitedPackages) {
					// A remote catalog entry belongs to a visited package when its name equals the
					// package's display name; its requires field is a comma separated list of
					// package ids.
					for(RSRemoteCatalogResolver.StaticCatalogEntry sce : RSRemoteCatalogResolver.getEntries()) {
						if(sce.getName().equals(p.tp.getName())) {
							final String requires = sce.getRequires();
							if(requires != null) {
								final StringTokenizer stk = new StringTokenizer(requires, ",");
								while(stk.hasMoreTokens()) {
									final String requiredId = stk.nextToken();
									// Binding the required id to a registered archive first lets
									// packageById find it just below.
									checkIsLoaded(RSRemoteCatalogResolver.getEntry(requiredId));
									final TaxonomyPackage tpReq;
									synchronized(packages) {
										tpReq = packageById.get(requiredId);
									}
									if(tpReq != null) {
										Iterator<URI> piter = tpReq.getBases();
										while(piter.hasNext()) {
											URI u = piter.next();
											if(newURI.toString().startsWith(u.toString())) {
												Source source;
												source = tpReq.resolve(u, newURI.toString());
												if(source != null) {
													TaxonomyPackageAndBase p0 = new TaxonomyPackageAndBase();
													p0.tp = tpReq;
													p0.base = u;
													visitedPackages.add(p0);
													return source;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		{
			// The prefix index is walked longest prefix first and, for each prefix, newest archive
			// first; the first package that returns a source and passes isWellKnownToBeBad wins.
			synchronized(packagesByUrl) {
			for(Map.Entry<URI, TreeSet<TaxonomyPackage>> me : packagesByUrl.entrySet()) {
				final URI base = me.getKey();
				if(newURI.toString().startsWith(base.toString())) {
					for(TaxonomyPackage tp : me.getValue()) {
						if(logger.isTraceEnabled())
							logger.trace("resolved to package " + tp.getZipFile());
						
						Source source;
						source = tp.resolve(base, newURI.toString());
						if(source != null) {
							// A rejected package's source is dropped and the next package for the
							// same prefix is tried.
							if(!isWellKnownToBeBad(tp.getIdentifier(), newURI.toString())) {
								if(visitedPackages != null) {
									TaxonomyPackageAndBase p = new TaxonomyPackageAndBase();
									p.tp = tp;
									p.base = base;
									visitedPackages.add(p);
								}
								
								return source;
							}
						}
					}
				}
			}
			}
		}

		// The next resolver gets the original href and base, not the normalized URI.
		final URIResolver next = getNextResolver();
		return next == null ? null : next.resolve(href, baseURI);
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}    // barrier to wait for all packages to be installed

		try {
			final Source resolved = resolve(systemId, "");
			if(resolved == null)
				return null;
			
			final InputSource is = new InputSource();
			is.setSystemId(systemId);
			is.setPublicId(publicId);
			// Both source kinds are handled, because the next resolver may return a SAXSource
			// while packages return stream sources.
			if(resolved instanceof SAXSource) {
				final SAXSource sSource = (SAXSource)resolved;
				is.setByteStream(sSource.getInputSource().getByteStream());
				is.setCharacterStream(sSource.getInputSource().getCharacterStream());
				is.setEncoding(sSource.getInputSource().getEncoding());
			}
			if(resolved instanceof StreamSource) {
				final StreamSource sourceStream = (StreamSource)resolved;
				// The byte stream is buffered for the parser; the reader is copied as well and is
				// null for byte-based sources.
				is.setByteStream(new BufferedInputStream(sourceStream.getInputStream()));
				is.setCharacterStream(sourceStream.getReader());
			}
			
			return is;
		} catch (TransformerException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public URIResolver getNextResolver() {
		return nextURIResolver;
	}

	/**
	 * Passing an object that is also a SchemaURIResolver sets the schema chain too, so both chains
	 * continue to the same resolver.
	 */
	@Override
	public void setNextResolver(URIResolver nextURIResolver) {
		this.nextURIResolver = nextURIResolver;
		if(nextURIResolver instanceof SchemaURIResolver)
			this.nextSchemaURIResolver = (SchemaURIResolver)nextURIResolver;
	}
	
	/**
	 * Returns the live key set of packageById, so it changes as packages are bound or removed.
	 */
	public static Set<String> installedPackagesIDs() {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}

		return packageById.keySet();
	}
	
	/**
	 * Binds a remote catalog entry to the registered archive whose file name equals the last path
	 * segment of the entry's remote zip URL, decoded with URITools.decodeUri, and records the
	 * package's version, the package under the entry id and the entry under the package. The first
	 * archive with that name wins; when none matches, or the entry is null, nothing is recorded.
	 */
	public static void checkIsLoaded(RSRemoteCatalogResolver.StaticCatalogEntry rce) {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}

		if(rce == null) return;
		
		synchronized(packages) {
			for(Map.Entry<File, TaxonomyPackage> pkge : packages.entrySet()) {
				// The remote name is recomputed for each archive; only the part after the last
				// slash is compared with the local file name.
				final String remote = rce.getRemoteZipFile().toString();
				final String localShort = URITools.decodeUri(remote.substring(remote.lastIndexOf('/') + 1));
				if(pkge.getKey().getName().equals(localShort)) {
					installedVersionsById.put(rce.getId(), pkge.getValue().getVersion());
					packageById.put(rce.getId(), pkge.getValue());
					sceByTp.put(pkge.getValue(), rce);
					break;
				}
			}
		}
	}
	
	public static RSRemoteCatalogResolver.StaticCatalogEntry getStaticCatalogEntry(TaxonomyPackage tp) {
		return sceByTp.get(tp);
	}
	
	/**
	 * "?" stands for an id that has no bound package.
	 */
	public static String getVersion(String taxonomyPackageId) {
		String v = installedVersionsById.get(taxonomyPackageId);
		
		return v == null ? "?" : v;
	}

	/**
	 * Accepts a Configuration and keeps nothing from it.
	 */
	public void setConfiguration(Configuration configuration) {
	}
	
	/**
	 * Schema lookup: only the first absolute location is tried, the fragment is removed for the
	 * package lookup and appended again to the resolved system id. When no package has the
	 * document the next schema resolver gets the original arguments; a TransformerException from
	 * resolve gives null without asking it.
	 */
	@Override
	public Source[] resolve(String href, String base, String[] absoluteLocations) throws XPathException {
		// With no absolute locations the method returns null without consulting the next schema
		// resolver.
		String hrefX = null;
		if(absoluteLocations.length > 0)
			hrefX = absoluteLocations[0];
		
		Source source = null;
		
		try {
			if(hrefX == null)
				return null;
			
			URI newURI = null;
			if(base != null)
				newURI = URI.create(base).resolve(hrefX);
			else
				newURI = URI.create(hrefX);
			
			final String fragment = newURI.getFragment();
			if(fragment != null)
				newURI = URITools.removeFragment(newURI);
			
			// A null base makes resolve use the already absolute URI as is.
			source = resolve(newURI.toString(), null);
			
			if(source == null) {
				final SchemaURIResolver nf = getNextSchemaResolver();
				if(nf != null)
					return nf.resolve(href, base, absoluteLocations);
				else
					return null;
			}
			
			// keep the fragment on the resolved system id
			if(fragment != null) {
				source.setSystemId(source.getSystemId() + "#" + fragment);
			}
			
			
			Source sources[] = new Source[1];
			sources[0] = source;
			return sources;
		} catch (TransformerException e) {
			return null;
		}
	}

	/**
	 * Kept in step with the URI chain when the object also implements URIResolver.
	 */
	@Override
	public void setNextResolver(SchemaURIResolver nextSchemaURIResolver) {
		this.nextSchemaURIResolver = nextSchemaURIResolver;
		if(nextSchemaURIResolver instanceof URIResolver)
			this.nextURIResolver = (URIResolver)nextSchemaURIResolver;
	}

	@Override
	public SchemaURIResolver getNextSchemaResolver() {
		return nextSchemaURIResolver;
	}

	/**
	 * Each call starts a new empty set, discarding any earlier one; the field is per instance, so
	 * one resolver tracks one discovery at a time.
	 */
	@Override
	public void startDTSDiscovery() {
		visitedPackages = new LinkedHashSet<TaxonomyPackageURIResolver.TaxonomyPackageAndBase>();
	}

	/**
	 * After this, resolve uses only the global index until the next startDTSDiscovery.
	 */
	@Override
	public void endDTSDiscovery() {
		if(visitedPackages != null) {
			visitedPackages.clear();
			visitedPackages = null;
		}
	}
	
	/**
	 * Lists the files of the package bound to the id through TaxonomyPackage.getIterator, or an
	 * empty iterator when the id is unbound.
	 */
	public static Iterator<URI> getIterator(String taxonomyPackageId) {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}

		TaxonomyPackage tp = packageById.get(taxonomyPackageId);
		if(tp != null)
			return tp.getIterator();
		else
			return EmptyIterator.newInstance();
	}
	
	/**
	 * Returns the href lists of the package's entry points in the name order of getEntryPoints,
	 * skipping any entry point whose set of documents was already returned, so [a, b] and [b, a]
	 * are reported once. The iterator advances lazily: hasNext may be called any number of times,
	 * and next past the end returns null.
	 */
	public static Iterator<Collection<URI>> getEntryPointsIterator(final String taxonomyPackageId) {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e);
		}

		final TaxonomyPackage tp = packageById.get(taxonomyPackageId);
		if(tp == null)
			return EmptyIterator.newInstance();

		return new Iterator<Collection<URI>>() {
			// The list is built and sorted once when the iterator is created.
			Iterator<EntryPointLangInfo> surrounding = 
				tp.getEntryPoints().iterator();
			
			boolean bNeedToAdvance = true;
			boolean          bHasNext = false;
			Collection<URI>  next     = null;

			// Sets of URIs ignore order and duplicates, which is what makes two href lists count
			// as the same entry point.
			HashSet<Set<URI>> presentedURIs = new HashSet<Set<URI>>();
			
			@Override
			public boolean hasNext() {
				if(bNeedToAdvance) {
					bNeedToAdvance = false;
					advance();
				}
				
				return bHasNext;
			}

			@Override
			public Collection<URI> next() {
				// next advances only if hasNext has not already done so, and then marks the
				// element as consumed.
				if(bNeedToAdvance) {
					bNeedToAdvance = false;
					advance();
				}
				
				try {
					return next;
				}
				finally {
					bNeedToAdvance = true;
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
			// Skips by recursion, one level per skipped duplicate entry point.
			private void advance() {
				if(surrounding.hasNext()) {
					EntryPointHRefs hrefs = surrounding.next().getHrefs(); 
					HashSet<URI> ncn = new HashSet<URI>(hrefs);

					if(presentedURIs.contains(ncn))                // skip entry points with an already reported set of documents
						advance();
					else {
						presentedURIs.add(ncn);
						next = hrefs; 
						bHasNext = true;
					}
				} 
				else {
					bHasNext = false;
					next = null;
				}
			}};
	}
	
	/**
	 * Copies a package archive into the first directory of the configured package path and returns
	 * the new path. A source already at the target is returned untouched; an existing file with
	 * the same name is unloaded from the registry and deleted first. The copy keeps the file
	 * attributes, including the modification time that reorderPackages orders by, and it is not
	 * registered here, so callers load it through getPackage.
	 */
	public static Path copyFile(File fileWithPackage) throws IOException {
		Path source = fileWithPackage.toPath();
		Path fn = source.getFileName();
		String catalogPath = RSStaticAndUser.getCatalogPath(typicalDirectoryOfPackages);
        
		// Only the part before the first ';' is used, so packages are always copied into the first
		// configured directory.
		int index = catalogPath.indexOf(';');
		
		if(index >= 0) {
			catalogPath = catalogPath.substring(0, index);
		}

		final Path target = Paths.get(catalogPath, fn.toString());
		
		if(source.equals(target)) {
			return target;
		}
		else {
			if(target.toFile().exists()) {
				// uninstall the package already stored under the same name
				TaxonomyPackageURIResolver.unloadPackage(target.toFile());
				
				Files.delete(target);
			}
			
			// Files.copy throws if the target appeared since the existence check, because no
			// replace option is given.
			return Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
		}
	}
	
	/**
	 * The list is not synchronized, unlike the registry maps.
	 */
	public static void declareInjectedPackage(TaxonomyPackage tp) {
		injectedTaxonomyPackages.add(tp);
	}
	
	public static void undeclareInjectedPackage(TaxonomyPackage tp) {
		injectedTaxonomyPackages.remove(tp);
	}
	
	public static List<TaxonomyPackage> getInjectedTaxonomyPackages() {
		return injectedTaxonomyPackages;
	}
	
	/**
	 * Startup work run by InitializeInThread: it scans the configured directories unless the
	 * system property SkipReadTaxonomyPackages parses as true (case ignored), in which case the
	 * registry starts empty.
	 */
	private static class TaxonomyPackagesCascadeConfigurationRead implements InitializeInThread.Initializable {
		@Override
		public void initialize() {
			if(TaxonomyPackageURIResolver.log.isDebugEnabled())
				TaxonomyPackageURIResolver.log.debug("Reading zip catalog content - thread started");

			if(!Boolean.parseBoolean(System.getProperty("SkipReadTaxonomyPackages", "False"))) {
			    readConfiguration();
		    } 
			
			if(TaxonomyPackageURIResolver.log.isDebugEnabled())
				TaxonomyPackageURIResolver.log.debug("Checking remote catalog - thread terminated");
		}
			
			/**
			 * Splits the configured path on ';', keeps each entry that is an existing readable
			 * directory and not already listed, then loads every package in those directories and
			 * rebuilds the index once at the end. Duplicates are detected by File equality, which
			 * compares path strings, so two spellings of the same directory are both scanned.
			 */
			private static void readConfiguration() {
				final String s = RSStaticAndUser.getCatalogPath(typicalDirectoryOfPackages);

				if(TaxonomyPackageURIResolver.log.isDebugEnabled())
					TaxonomyPackageURIResolver.log.debug("Processing URI(s): " + s);
				
				StringTokenizer st = new StringTokenizer(s, ";");
				
				final HashSet<File> alreadyAddedDirectories = new HashSet<File>();
				final List<File> dirList = new LinkedList<File>();

				while(st.hasMoreTokens()) {
					final String uriString = st.nextToken();
					
					final File dir = new File(uriString);
					
					if(dir.exists() && dir.isDirectory() && dir.canRead() &&
					   !alreadyAddedDirectories.contains(dir)) {

						alreadyAddedDirectories.add(dir);
						dirList.add(dir);
					}
				}
				
				alreadyAddedDirectories.clear();
				
				// Holding the packages lock for the whole scan makes other registry operations
				// wait until every directory is loaded and indexed.
				synchronized(packages) {
					for(File dir : dirList) {
						getPackages(dir);
					}
					
					reorderPackages();
				}
			}
	}

	static {
		// The scan starts when the class is loaded, so the first resolve may wait in
		// waitInitialization until it ends.
		intializationStatus.start();    // Start init in thread!
	}
}
