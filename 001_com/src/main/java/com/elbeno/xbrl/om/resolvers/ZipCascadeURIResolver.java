/*
 * Resolves document URIs to entries inside zip taxonomy packages that are listed in
 * RSZIPCatalog.xml files, then passes anything unresolved to a chained next resolver. A background
 * initializer started when the class loads reads every catalog file and registers each package,
 * plus any packages chained through its "next" property, into static shared collections; every
 * public entry point waits for it to finish first. Packages are matched by their base URI prefix,
 * longest base first. Between startDTSDiscovery and endDTSDiscovery, packages that already
 * resolved something, and the packages they require, are tried before the full list. Catalog files
 * are rewritten when entries were redundant, duplicated, disabled or removed.
 */
package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.notifications.Notification;
import com.elbeno.xbrl.notifications.NotificationServer;
import com.elbeno.xbrl.om.XBRLCatalogStreamSource;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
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
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Works both as a JAXP and Saxon schema URI resolver and as a SAX entity resolver; the package
 * registry is static and shared by all instances, while the discovery state and the next resolver
 * belong to each instance.
 */
public class ZipCascadeURIResolver implements DTSCascadeSchemaURIResolver, EntityResolver {
	private static Logger log = LogManager.getLogger(ZipCascadeURIResolver.class);

	/** Containing an XML file of the same schema of the RSZIPCatalog */
	public final static String catalogsFileName = "RSZIPCatalog.xml"; //$NON-NLS-1$

	/** Name of the subfolder containing zip packages */
	public final static String typicalDirectoryOfPackages = "taxonomy-packages";

	/**
	 * Attribute names read from the package and packages elements of a catalog file.
	 */
	public static final QName uriStartString = new QName("uriStartString");
	public static final QName dir = new QName("dir");
	public static final QName fileUri = new QName("file");

	/**
	 * Namespace of the catalog format; only a child of the document named ZIPcatalog in this
	 * namespace is read.
	 */
	public static final String ns = "http://www.reportingstandard.com/ZIPCatalogs/2011";
	public static final QName rootNode = new QName(ns, "ZIPcatalog");
	public static final QName zipPath = new QName("path");
	public static final QName caseAt = new QName("case");
	public static final QName name = new QName("name");
	public static final QName id = new QName("id");

	/**
	 * Ids of the installed packages. Used for removing packages.
	 */
	private static Set<String> installedPackagesIds = new HashSet<String>();
	/**
	 * Maps a package id, or its base URI string when it has no id, to the installed version;
	 * getVersion reports 0 for keys that are absent.
	 */
	private static Map<String, Integer> versionedPackage = new HashMap<String, Integer>();
	/**
	 * Raw dir attribute of every packages element per catalog file, and the zips found through them.
	 */
	private static Map<File, List<String>> packagesDirs = new HashMap<File, List<String>>();
	/**
	 * Canonical paths of zips found by scanning packages dirs; rebuildFile leaves these out so
	 * they are not written back as separate package entries.
	 */
	private static Set<String> zipsFromDirs = new HashSet<String>();

	/**
	 * XML Schema text for the catalog format: a ZIPcatalog root holding any mix of package
	 * elements (file required, case defaulting to sensitive) and packages elements (dir required).
	 */
	private static final String schema = "<schema \n"
			+ "\txmlns=\"http://www.w3.org/2001/XMLSchema\" \n"
			+ "\telementFormDefault=\"qualified\" \n"
			+ "\tattributeFormDefault=\"unqualified\" \n"
			+ "\txmlns:z=\"http://www.reportingstandard.com/ZIPCatalogs/2011\" \n"
			+ "\ttargetNamespace=\"http://www.reportingstandard.com/ZIPCatalogs/2011\"> \n"
			+ "\t<element name=\"ZIPcatalog\"> \n"
			+ "\t\t<annotation> \n"
			+ "\t\t\t<documentation>Root element</documentation> \n"
			+ "\t\t</annotation> \n"
			+ "\t\t<complexType> \n<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> \n"
			+ "\t<element name=\"package\"> \n"
			+ "\t\t<complexType> \n"
			+ "\t\t\t<attribute name=\"name\" type=\"string\" use=\"optional\"/> \n"
			+ "\t\t\t<attribute name=\"uriStartString\" type=\"anyURI\" use=\"optional\"/> \n"
			+ "\t\t\t<attribute name=\"file\" type=\"anyURI\" use=\"required\"/> \n"
			+ "\t\t\t<attribute name=\"path\" type=\"anyURI\" use=\"optional\"/> \n"
			+ "\t\t\t<attribute name=\"case\" type=\"z:caseType\" use=\"optional\" default=\"sensitive\"/> \n"
			+ "\t\t\t<attribute name=\"id\" type=\"ID\" use=\"optional\"/> \n"
			+ "\t\t</complexType> \n"
			+ "\t</element> \n"
			+ "\t<element name=\"packages\"> \n"
			+ "\t\t<complexType> \n"
			+ "\t\t\t<attribute name=\"dir\" type=\"anyURI\" use=\"required\"/> \n"
			+ "\t\t</complexType> \n"
			+ "\t</element> \n"
			+ "</choice> \n\t\t</complexType> \n\t</element> \n"
			+ "\t<simpleType name=\"caseType\">"
			+ "\t\t<restriction base=\"token\">"
			+ "\t\t\t<enumeration value=\"sensitive\"/>"
			+ "\t\t\t<enumeration value=\"insensitive\"/>"
			+ "\t\t</restriction>"
			+ "\t</simpleType>" + "</schema>";

	/**
	 * Registered packages in the order resolve tries them, kept sorted by reorderPackages; code
	 * that reads or changes it synchronizes on the list itself.
	 */
	private static List<ZipPackage> packages = new LinkedList<ZipPackage>();
	/**
	 * Every package seen while loading, including disabled or baseless ones that are not
	 * registered; used to reject duplicate entries by ZipPackage.equals.
	 */
	private static HashSet<ZipPackage> inPackage = new HashSet<ZipPackage>();

	/**
	 * The catalog load runs in its own thread; callers block in waitInitialization until it
	 * completes, and an interruption while waiting becomes a RuntimeException.
	 */
	private static final InitializeInThread intializationStatus = new InitializeInThread(
			new ZipCascadeConfigurationRead());
	static {
		intializationStatus.start();
	}

	/**
	 * Both next-resolver fields point to the same object when it implements both interfaces; see
	 * the setNextResolver pair.
	 */
	private URIResolver nextURIResolver;
	private SchemaURIResolver nextSchemaURIResolver = null;
	/**
	 * Non-null only between startDTSDiscovery and endDTSDiscovery; insertion order decides which
	 * visited package is tried first.
	 */
	private LinkedHashSet<ZipPackage> visitedPackages = null;

	/**
	 * Each constructor fills both next-resolver fields when the given resolver implements both
	 * interfaces.
	 */
	public ZipCascadeURIResolver(URIResolver next) {
		this.setNextResolver(next);
	}

	public ZipCascadeURIResolver(SchemaURIResolver next) {
		this.setNextResolver(next);
	}

	/**
	 * Rebuilds the file containing this cascade entry
	 * @param file
	 * @throws IOException 
	 */
	static void rebuildFile(File file) throws IOException {
		// Builds a fresh catalog document from memory instead of editing the existing file, so
		// only what is registered now survives: packages loaded from this file whose zip was not
		// found by a directory scan, followed by the file's raw packages dir values.
		NamespaceBinding nsBinding = new NamespaceBinding("z", ns);
		XMLFragment root = new XMLFragment(null, "ZIPcatalog", nsBinding);
        XMLDocumentImpl document = new XMLDocumentImpl(root);
        
		for (ZipPackage zp : packages) {
			if(file.equals(zp.getSourceConfFile()) && !zipsFromDirs.contains(zp.getZipFileName())) {
				XMLFragment p = new XMLFragment(null, "package", nsBinding);
				File zipFile = new File(zp.getZipFileName());
				// The file attribute is written relative to the catalog file's location, so the
				// catalog still works when the folder holding it and its zips is moved.
				p.addAttribute("file", URITools.relativizeMore(file.toURI(), zipFile.toURI()).toString());
				if(zp.getPath() != null) {
					p.addAttribute("path", zp.getPath());
				}
				if(zp.getCase() != null) {
					p.addAttribute("case", zp.getCase());
				}
				// Attributes are written only when they differ from the zip's own properties, so
				// values the properties already give are dropped from the catalog.
				if(zp.isBaseExplicit()) {
					p.addAttribute("uriStartString", zp.getBase().toString());
				}
				if(zp.getId() != null && zp.isIdExplicit()) {
					p.addAttribute("id", zp.getId());
				}
				if(zp.getName() != null && zp.isNameExplicit()) {
					p.addAttribute("name", zp.getName());
				}
				root.addChild(p);
			}
		}
		
		List<String> dirs = packagesDirs.get(file);
		if(dirs != null) {
			for (String d : dirs) {
				XMLFragment p = new XMLFragment(null, "packages", nsBinding);
				p.addAttribute("dir", d);
				root.addChild(p);
			}
		}
		// Overwrites the catalog file in place; an IOException goes to the caller.
		try {
			XMLTools.saveDocumentFile(file, document);
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Registers one catalog entry and every package chained from it through the "next" property,
	 * and returns true when the catalog file should be rewritten. A zip that can't be opened or
	 * lacks its properties is reported and skipped with false; a URISyntaxException reaches the
	 * caller.
	 */
	static boolean addPackageURI(final File sourceConfFile, final URI zipFileName, final URI uriStartString, String path, String caseType, String id, String name) throws IOException, URISyntaxException {
		boolean fixFile = false;
		File zipFileFile = new File(zipFileName);
		ZipPackage pkg = null;
		try {
			pkg = new ZipPackage(sourceConfFile, name, id, uriStartString,zipFileFile,path, caseType, true);
		} catch (IOException e) {
			log.warn("Invalid entry on zip catalog file "+ uriStartString + " " + zipFileName, e);
			NotificationServer.getInstance().addNotification(Notification.NotificationType.WARNING, String.format(Messages.getString("ZipCascadeURIResolver.InvalidEntry"), uriStartString,zipFileName, e.getMessage())); //$NON-NLS-2$
			return false;
		}

		
		while(pkg != null){
			fixFile |= pkg.wasSimplified();
			// The version key falls back from id to base URI string to zip path, so each package
			// is compared against a previously registered one with the same identity.
			String localId = pkg.getId();
			if(localId == null) {
				URI b = pkg.getBase();
				if(b != null) {
					localId = b.toString();
				}
				if(localId == null) { //still
					localId = zipFileName.getPath();
				}
			}
			//keep just the newest version of the package
			Integer v = versionedPackage.get(localId);
			// Example: registered version 2 and new version 1 skips the new one; 2 and 2 goes on
			// to the duplicate check; 1 and 2 drops the old one and registers the new one.
			if(v == null || v.intValue() >= pkg.getVersion()) {
				if(v != null && v.intValue() > pkg.getVersion()) {
					pkg = pkg.getNext();
					continue;
				}
			} else {
				// Removing by the new package works because equals ignores version and zip file,
				// so this removes the older registered entry with the same base, case, path and
				// id.
				inPackage.remove(pkg);
				packages.remove(pkg);
				String pkgId = pkg.getId();
				if(pkgId != null) {
					versionedPackage.remove(pkgId);
					installedPackagesIds.remove(pkgId);
				}
			}
			
			//reject duplicated entries
			if(inPackage.contains(pkg)) {
				// A duplicate entry is skipped and the file flagged, so the rebuilt catalog no
				// longer lists it twice.
				fixFile |= true;
				pkg = pkg.getNext();
				continue;
			}
			// Recorded before the enabled check, so a disabled duplicate is still rejected the
			// next time it appears.
			inPackage.add(pkg);

			// Disabled or baseless packages are never registered; flagging the file makes
			// rebuildFile drop their entries, since it writes only registered packages.
			if(pkg.isEnabled() && pkg.getBase() != null) {
				packages.add(pkg);
				String pkgId = pkg.getId();
				if(pkgId != null) {
					installedPackagesIds.add(pkgId);
					versionedPackage.put(pkgId, pkg.getVersion());
				} else {
					String b = pkg.getBase().toString();
					versionedPackage.put(b, pkg.getVersion());
				}
			} else {
				fixFile |= true;
			}
			pkg = pkg.getNext();
		}
		
		// readConfiguration also sorts once after loading, so this sort keeps the order right for
		// packages added during the load.
		if(fixFile) {
			reorderPackages();
		}
		return fixFile;
	}
	
	private static void reorderPackages() {
		synchronized (packages) {
			Collections.sort(packages, new Comparator<ZipPackage>() {
				public int compare(ZipPackage o1, ZipPackage o2) {
					if(o1.getBase() == null) {
						if(o2.getBase() == null) {
							return 0;
						} else {
							return -1;
						}
					} else if(o2.getBase() == null) {
						return +1;
					}
					URI b1 = o1.getBase();
					URI b2 = o2.getBase();
					int l1 = b1.toString().length();
					int l2 = b2.toString().length();
					if (l1 > l2) {
						return -1;
					} else if (l2 > l1) {
						return 1;
					}
					return b1.compareTo(b2);
				}
			});
		}
	}


	/**
	 * Removes the package identified by the id.
	 * <p>
	 * It gets the configured files and modifies the zip catalog file information.
	 * <p>
	 * @param pkgName
	 * @throws IOException 
	 */
	public static void removePackage(String pkgName) throws IOException {
		// Removes the first registered package with this id and rewrites the catalog file it came
		// from; the break ends the loop right after the list is changed, so the iterator is not
		// used again.
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		synchronized (packages) {
			for (ZipPackage zp : packages) {
				if(pkgName.equals(zp.getId())) {
					packages.remove(zp);
					inPackage.remove(zp);
					versionedPackage.remove(pkgName);
					if(zp.getSourceConfFile() != null) {
						rebuildFile(zp.getSourceConfFile());
					}
					break;
				}
			}
			// The id is removed from the installed set even when no registered package matched it.
			installedPackagesIds.remove(pkgName);
		}
	}

	/**
	 * Lookup order is visited packages, then the packages they require, then every registered
	 * package; any exception is logged and the search falls through to the next resolver, which
	 * also answers when nothing matched.
	 */
	@Override
	public Source resolve(String href, String base) throws TransformerException {
		try {
			try {
				intializationStatus.waitInitialization();
			} catch (InterruptedException e) {
				throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
			}

			Logger threadLogger = LogManager.getLogger("com.elbeno.xbrl");

			// A relative href is resolved against base, and the fragment is dropped because
			// package entries are files without fragments.
			URI uri = null;
			if (base != null) {
				URI baseURI = URI.create(base);
				uri = baseURI.resolve(href);
			} else {
				uri = URI.create(href);
			}
			if(uri.getFragment() != null) {
				uri = URITools.removeFragment(uri);
			}

			if (LogUtils.isEnabledFor(threadLogger, Level.TRACE))
				threadLogger.trace("Zip catalog resolver trying to resolve entity=" + href + " base uri=" + (base == null ? "(null)" : base)); //$NON-NLS-1$ //$NON-NLS-2$
	
			if(visitedPackages != null) {
				for (ZipPackage zp : visitedPackages) {
					Source source = resolveInPackage(zp, uri);
					if(source != null) {
						return source;
					}
				}
				//Not found in the visited packages.
				//Now, search the packages they require.
				for (ZipPackage zp : visitedPackages) {
					for (RSRemoteCatalogResolver.StaticCatalogEntry e : RSRemoteCatalogResolver.getEntries()) {
						if(e.getName().equals(zp.getName())) {
							String requires = e.getRequires();
							if(requires != null) {
								StringTokenizer st = new StringTokenizer(requires,",");
								while(st.hasMoreTokens()) {
									String pkgId = st.nextToken();
									synchronized (packages) {
										for (ZipPackage zpRequired : packages) {
											if(pkgId.equals(zpRequired.getId())) {
												Source source = resolveInPackage(zpRequired, uri);
												if(source != null) {
													visitedPackages.add(zpRequired);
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
			// Full search in sorted order; a hit is remembered in the visited set when discovery
			// is active so later lookups try that package first.
			synchronized (packages) {
				for (ZipPackage zp : packages) {
					Source source = resolveInPackage(zp, uri);
					if(source != null) {
						if(visitedPackages != null) {
							visitedPackages.add(zp);
						}
						return source;
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getClass().getName()+" resolving " + href,e);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(b);
			e.printStackTrace(ps);
			ps.close();
			log.error(b.toString());
		}
		// Reached when no package resolved the URI or an exception was caught; with no next
		// resolver the result is null.
		URIResolver nr = getNextResolver();
		return nr != null ? nr.resolve(href, base) : null;
	}

	/**
	 * The stream of a zip entry that closes its zip file when it is closed, so the zip stays open
	 * while the stream is read.
	 */
	static InputStream openEntryClosingZip(final ZipFile zip, ZipEntry entry) throws IOException {
		// Closing the returned stream also closes the zip, so the caller's close of the Source
		// stream releases the file handle.
		return new FilterInputStream(zip.getInputStream(entry)) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					zip.close();
				}
			}
		};
	}

	/**
	 * Matches when the authority-and-path string that URITools gives for the URI starts with the
	 * one for the package base; the remainder is then looked up inside the zip.
	 */
	private Source resolveInPackage(ZipPackage zp, URI uri) {
		URI b = zp.getBase();
		String spec = URITools.getAuthorityAndPath(b);
		if(URITools.getAuthorityAndPath(uri).startsWith(spec)) {
			if(log.isTraceEnabled()) {
				log.trace("resolved to package "+zp.getZipFileName());
			}
			try {
				String relativePart = b.relativize(new URI((b.getScheme() == null ? "" : b.getScheme() + ":") + uri.getRawSchemeSpecificPart() + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()))).toString();
				Source source = zp.resolve(relativePart);
				if(source != null) {
					return source;
				}
			} catch (URISyntaxException e) {
				//skip
			}	
		}
		return null;
	}

	/**
	 * Lists registered packages by id, or by base URI string when a package has no id; registered
	 * packages always have a base.
	 */
	public static List<String> installedPackages() {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		List<String> lst = new LinkedList<String>();
		synchronized (packages) {
			for (ZipPackage zp : packages) {
				String id = zp.getId();
				if(id == null) {
					id = zp.getBase().toString();
				}
				lst.add(id);
			}
		}
		return lst;
	}

	@Override
	public URIResolver getNextResolver() {
		return nextURIResolver;
	}

	@Override
	public SchemaURIResolver getNextSchemaResolver() {
		return nextSchemaURIResolver;
	}

	/**
	 * Storing the resolver in both fields when it implements both interfaces keeps the URI and
	 * schema chains pointing at the same object.
	 */
	@Override
	public void setNextResolver(URIResolver resolver) {
		nextURIResolver = resolver;
		if (resolver instanceof SchemaURIResolver) {
			nextSchemaURIResolver = (SchemaURIResolver) resolver;
		}
	}

	@Override
	public void setNextResolver(SchemaURIResolver resolver) {
		nextSchemaURIResolver = resolver;
		if (resolver instanceof URIResolver) {
			nextURIResolver = (URIResolver) resolver;
		}
	}

	/**
	 * returns 0 if the package is not installed.
	 * @param id
	 * @return
	 */
	public static int getVersion(String id) {
		// Waits for the catalog load so a package that is still loading is not reported as version
		// 0.
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		Integer v = versionedPackage.get(id);
		return v == null ? 0 : v.intValue();
	}
	
	
	/**
	 * Resolves the system id with an empty base and copies the resulting streams and encoding into
	 * an InputSource; transform errors become SAXException, and an unresolved id returns null.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		try {
			Source source = resolve(systemId, "");
			if(source == null) {
				return null;
			}
			InputSource i = new InputSource();
			i.setSystemId(systemId);
			i.setPublicId(publicId);
			if (source instanceof SAXSource) {
				SAXSource s = (SAXSource) source;
				i.setByteStream(s.getInputSource().getByteStream());
				i.setCharacterStream(s.getInputSource().getCharacterStream());
				i.setEncoding(s.getInputSource().getEncoding());
			}
			if (source instanceof StreamSource) {
				StreamSource s = (StreamSource) source;
				i.setByteStream(new BufferedInputStream(s.getInputStream()));
				i.setCharacterStream(s.getReader());
			}
			return i;
		} catch (TransformerException e) {
			throw new SAXException(e);
		}
	}

	public void setConfiguration(Configuration config) {
	}

	/**
	 * Resolves each relative entry against base on its own, ignores entries that fail or resolve
	 * to nothing, and returns null rather than an empty array when none resolved.
	 */
	@Override
	public Source[] resolve(String uri, String base, String[] relativeEntry) throws XPathException {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		List<Source> ret = new LinkedList<Source>();
		for (String r : relativeEntry) {  
			Source s = null;
			try {
				s = resolve(r,base);
			} catch (TransformerException e) {
			}
			if(s != null) {
				ret.add(s);
			}
		}
		if(ret.isEmpty()) {
			return null;
		}
		Source[] sources = new Source[ret.size() ];  
		sources = ret.toArray(sources);
		return sources;
	}


	/**
	 * Returns the shared set itself, so later package removals show up in it.
	 */
	public static Set<String> installedPackagesIDs() {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}
		return installedPackagesIds;
	}
	
	/**
	 * Starts a discovery run with an empty visited set; resolve uses it only while it is non-null.
	 */
	@Override
	public void startDTSDiscovery() {
		visitedPackages = new LinkedHashSet<ZipPackage>(); 
	}
	
	
	/**
	 * Clears and drops the set, so later lookups search all packages in sorted order again.
	 */
	@Override
	public void endDTSDiscovery() {
		if(visitedPackages != null) {
			visitedPackages.clear();
			visitedPackages = null;
		}
	}

	/**
	 * Iterates over the entries of the first registered package whose id equals name, or over
	 * nothing when none matches.
	 */
	public static Iterator<URI> getIterator(String name) {
		try {
			intializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		synchronized (packages) {
			for (ZipPackage pkg : packages) {
				if(pkg.getId() != null && pkg.getId().equals(name)) {
					return pkg.getIterator();
				}
			}
		}
		
		return EmptyIterator.newInstance();
	}

	/**
	 * Most methods treat the zip file as a read only object. Being this a
	 * factory of zip packages, the configuration files will be modified.
	 * 
	 */
	private static class ZipCascadeConfigurationRead implements InitializeInThread.Initializable {

		/**
		 * Runs in the initializer thread that every public entry point waits on.
		 */
		@Override
		public void initialize() {
			if (log.isDebugEnabled())
				log.debug("Reading zip catalog content - thread started");
			readConfiguration();
			if (log.isDebugEnabled())
				log.debug("Checking remote catalog - thread terminated");
		}

		private void readConfiguration() {
			// The catalog path holds semicolon-separated file names; names that aren't readable
			// regular files are ignored, and a file named twice is loaded once.
			String uris = RSStaticAndUser.getCatalogPath(catalogsFileName);

			log.debug("Processing URI(s): " + uris);

			StringTokenizer st = new StringTokenizer(uris, ";");
			List<File> files = new LinkedList<File>();
			HashSet<File> processedFiles = new HashSet<File>();
			while (st.hasMoreTokens()) {
				String spec = st.nextToken();
				File file = new File(spec);
				if (file.exists() && file.isFile() && file.canRead()) {
					if (!processedFiles.contains(file)) {
						processedFiles.add(file);
						files.add(file);
					}
				}
			}
			processedFiles.clear();
			// One processor and document builder parse all the catalog files.
			Processor processor = XMLTools.newProcessor(false);
			DocumentBuilder builder = XMLTools.newDocumentBuilder(processor, XBRLDocument.getTreeModel(), null);
			
			
			// The whole load holds the packages lock, so no lookup sees a half-built list.
			synchronized (packages) {
				for (File sourceFile : files) {
					XdmNode document;
					try {
						document = builder.build(sourceFile);
						NodeInfo p = document.getUnderlyingNode();
						if (p instanceof DocumentImpl) {
							// Line numbering is removed from the parsed tree when it is a
							// linked-tree document.
							XMLTools.removeLineNumbering((DocumentImpl) p);
						}
						boolean fixFile = loadFileFromNode(document, sourceFile);
						if (fixFile) {
							try {
								// A file flagged for fixing is rewritten only when writable;
								// otherwise the update is only logged.
								if(sourceFile.canWrite()) {
									rebuildFile(sourceFile);
								} else {
									log.warn("File: " + sourceFile.getPath() + " shall be updated but the process cannot write it!.");
								}
							} catch(SecurityException se) {
								log.warn("File: " + sourceFile.getPath() + " shall be updated but the process has no write permissions on it!.");
							} catch (IOException e) {
								log.error("IOException writing the configuration file", e);
							}
						}
					} catch (SaxonApiException e) {
						log.warn("zip file " + sourceFile.getPath()
								+ " contains XML Schema errors.\n", e);
						NotificationServer.getInstance().addNotification(
								Notification.NotificationType.ERROR,
								String.format(
										Messages.getString("ZipCascadeURIResolver.SchemaError"), //$NON-NLS-1$
										sourceFile.toPath().toString()));
					}
				}
				// Drop the configuration's references to the processor
				processor.getUnderlyingConfiguration().setProcessor(
						null);
				// Sorted once after all files load so resolve tries the longest bases first.
				processor.getUnderlyingConfiguration().setConversionRules(null);
				reorderPackages();
			}
		}

		/**
		 * Reads the first ZIPcatalog child of the document; the break after it ends the loop.
		 * Package elements are registered before packages dirs are scanned, and the return value
		 * says whether any entry asked for the file to be rewritten.
		 */
		private boolean loadFileFromNode(XdmNode document, File file) {
			boolean fixFile = false;
			
			boolean bVisited = false;
			XdmSequenceIterator documentChildren = document.axisIterator(Axis.CHILD);
			while (!bVisited && documentChildren.hasNext()) {
				XdmNode child = (XdmNode) documentChildren.next();
				QName xdmNodeName = child.getNodeName();
				if(xdmNodeName == null) {
					//skip
				} else if(xdmNodeName.equals(rootNode)) {
					XdmSequenceIterator children = child.axisIterator(Axis.CHILD, new QName(ns, "package"));
					while (children.hasNext()) {
						XdmNode packageNode = (XdmNode) children.next();
						String filename = packageNode.getAttributeValue(fileUri);
						// An entry without a file attribute is skipped with a warning and has no
						// other effect.
						if(filename == null) {
							log.warn("Invalid entry on zip catalog file missing file attribute on <package> element.");
							continue;
						}
						
						String startWithString = packageNode.getAttributeValue(uriStartString);
						String path = packageNode.getAttributeValue(zipPath);
						String caseType = packageNode.getAttributeValue(caseAt);
						String id = packageNode.getAttributeValue(ZipCascadeURIResolver.id);
						String n = packageNode.getAttributeValue(name);
						try {
							URI uriStart = null;
							if(startWithString != null) {
								// A uriStartString with no trailing slash is normalized by
								// fixEndWithSlash before use as the package base.
								uriStart = URITools.fixEndWithSlash(startWithString);
							}
							// A relative file attribute is resolved against the catalog document's
							// base URI, so it is relative to the catalog file.
							fixFile |= addPackageURI(file, document.getBaseURI().resolve(filename), uriStart, path, caseType, id, n);
						} catch (URISyntaxException e) {
							log.warn("Invalid entry on zip catalog file "+ startWithString + " " + filename,e);
							NotificationServer.getInstance().addNotification(Notification.NotificationType.WARNING, String.format(Messages.getString("ZipCascadeURIResolver.InvalidEntry"), startWithString,filename, e.getMessage())); //$NON-NLS-2$
							e.printStackTrace();
						} catch (ZipException e) {
							log.warn("Invalid entry on zip catalog file "+ startWithString + " " + filename,e);
							NotificationServer.getInstance().addNotification(Notification.NotificationType.WARNING, String.format(Messages.getString("ZipCascadeURIResolver.InvalidEntry"), startWithString,filename, e.getMessage())); //$NON-NLS-2$
							e.printStackTrace();
						} catch (IOException e) {
							log.warn("Invalid entry on zip catalog file "+ startWithString + " " + filename,e);
							NotificationServer.getInstance().addNotification(Notification.NotificationType.WARNING, String.format(Messages.getString("ZipCascadeURIResolver.InvalidEntry"), startWithString,filename, e.getMessage())); //$NON-NLS-2$
							e.printStackTrace();
						} catch (Exception e) {
							log.warn("Invalid entry on zip catalog file "+ startWithString + " " + filename,e);
							NotificationServer.getInstance().addNotification(Notification.NotificationType.WARNING, String.format(Messages.getString("ZipCascadeURIResolver.InvalidEntry"), startWithString,filename, e.getMessage())); //$NON-NLS-2$
							e.printStackTrace();
						}
					}
					children = child.axisIterator(Axis.CHILD, new QName(ns, "packages"));
					XPathExecutable xPathExecutable = null;
					try {
						XPathCompiler xPathCompiler = document.getProcessor().newXPathCompiler();
						// Resolves each dir attribute against the element's base URI, so relative
						// dirs are taken from the catalog file's folder.
						xPathExecutable = xPathCompiler.compile("resolve-uri(@dir,base-uri(.))");
						XPathSelector selector = xPathExecutable.load();
						while (children.hasNext()) {
							child = (XdmNode) children.next();
							List<String> dirs = packagesDirs.get(file);
							if(dirs == null) {
								dirs = new LinkedList<String>();
								packagesDirs.put(file, dirs);
							}
							// The raw attribute value is kept so rebuildFile writes the dir back
							// exactly as it was given.
							dirs.add(child.getAttributeValue(dir));
							selector.setContextItem(child);
							XdmValue result = selector.evaluate();
							URI uri = new URI(result.toString());
							File d = new File(uri);
							// Selects files whose names end in .zip, ignoring case.
							File[] files = d.listFiles(new FileFilter() {
								@Override
								public boolean accept(File file) {
									String n = file.toString().toLowerCase();
									return n.endsWith(".zip");
								}
								
							});
							// listFiles returns null when the dir does not exist or is not a
							// directory; such a dir is skipped.
							if(files != null) {
								for (File f : files) {
									try {
										// Canonical paths match what ZipPackage.getZipFileName
										// returns, which is how rebuildFile knows to skip these
										// zips.
										zipsFromDirs.add(f.getCanonicalPath());
										// Scanned zips have no catalog attributes, so their base,
										// case, id and name all come from their own properties.
										fixFile |= addPackageURI(file, f.toURI(), null, null, null, null, null);
									} catch (IOException | URISyntaxException e) {
										log.warn("Invalid entry on zip catalog packages",e);
									}
								}
							}
						}
					} catch (SaxonApiException e) {
						log.warn("Invalid entry on zip catalog packages",e);
					} catch (URISyntaxException e) {
						log.warn("Invalid entry on zip catalog packages",e);
					}
					break;
				}
			}
			return fixFile;
		}
		
	}

	/**
	 * A package is a zip file plus an optional folder prefix inside it. Settings come from catalog
	 * attributes or from the xbrlCacheInfo.properties entry under that prefix, and the explicit
	 * flags record which attributes differ from the properties so rebuildFile writes only those.
	 */
	public static class ZipPackage {
		public enum CaseType {sensitive, insensitive};
		
		private File sourceConfFile;
		private File zipFileFile; //location of the file
		private URI basePath;
		/**
		 * Set for packages built from catalog entries; getNext builds chained packages with it
		 * cleared.
		 */
		private boolean bInNode;
		private int version;
		private boolean bCaseTypeExplicit;
		private boolean bBaseExplicit;
		private boolean bIdExplicit;
		private boolean bNameExplicit;
		/**
		 * Set when a catalog attribute only repeated a properties value, signalling that the
		 * catalog can be rewritten shorter.
		 */
		private boolean bSimplified;
		private String id;
		private String name;
		private String path; //path in the zip package
		private CaseType caseType;
		/**
		 * First failure opening the zip or reading its properties; once set, openZipFile returns
		 * null and the zip is not opened again.
		 */
		private Exception error = null;
		/**
		 * Makes sure the failure dialog for this package is shown only once.
		 */
		private boolean bErrorShown = false;
		/**
		 * Cached properties read from the zip; filled on the first getProperties call.
		 */
		private Properties zipProperties = null;
		
		public ZipPackage(final File sourceConfFile, final String name, final String id, final URI basePath, File zipFileFile, final String path, String caseType, boolean inNode) throws IOException, URISyntaxException  {
			this.sourceConfFile = sourceConfFile;
			this.zipFileFile = zipFileFile;
			
			this.bBaseExplicit = basePath != null;
			this.bCaseTypeExplicit = caseType != null;
			this.bIdExplicit = id != null;
			this.bNameExplicit = name != null;
			this.bSimplified = false;
			
			// The path prefix is normalized to end with a slash, so "tax" becomes "tax/" and entry
			// names can be concatenated directly.
			if (path == null) {
				this.path = null;
			} else {
				if (path.endsWith("/")) {
					this.path = path;
				} else {
					this.path = path + "/";
				}
			}

			bInNode = inNode;
			setCaseType(CaseType.sensitive);
			// Properties are read before anything else so a missing or unreadable zip, or missing
			// properties, fails construction with the recorded error.
			Properties p = getProperties();
			if (error instanceof IOException) {
				throw (IOException) error;
			} else if(error instanceof ZipException) {
				throw (ZipException) error;
			} else if(error instanceof URISyntaxException) {
				throw (URISyntaxException) error;
			} else if(error != null) {
				throw new RuntimeException(error);
			}
			if (basePath == null) {
				String s = p.getProperty("uriStartString");
				if (s != null) {
					try {
						setBasePath(URITools.fixEndWithSlash(s));
					} catch (URISyntaxException e) {
						throw e;
					}
				}
			} else {
				setBasePath(basePath);
				// An explicit base equal to the properties' uriStartString counts as redundant and
				// is not written back.
				bBaseExplicit = !basePath.equals(URITools.fixEndWithSlash(p.getProperty("uriStartString")));
				if(!bBaseExplicit) {
					bSimplified = true; // just add redundant info
				}
			}
			// A missing or "sensitive" attribute defers to the properties' case; an explicit
			// "sensitive" with no case property, or a sensitive one, is redundant and flagged for
			// removal.
			if (caseType == null || "sensitive".equalsIgnoreCase(caseType)) {
				caseType = p.getProperty("case");
				if(bCaseTypeExplicit && (caseType==null || "sensitive".equals(caseType))) {
					bCaseTypeExplicit = false;
					bSimplified = true; // just add redundant info
				}
			} 
			if(caseType != null) {
				if("insensitive".equalsIgnoreCase(caseType)) {
					setCaseType(CaseType.insensitive);
				}
			}
			
			// Version defaults to 1 when the property is absent or not an integer, e.g. "2.0"
			// gives 1.
			String s = p.getProperty("version", "1");
			this.version = 1;
			try {
				this.version = Integer.valueOf(s);
			} catch (NumberFormatException e) {
				this.version = 1;
			}
				
			// Id comes from the attribute or else the properties; an attribute equal to the
			// properties id is redundant.
			if(id == null) {
				String s1 = getProperties().getProperty("id");
				if (s1 != null) {
					this.id = s1;
				}
			} else {
				this.id = id;
				bIdExplicit = !id.equals(getProperties().getProperty("id"));
				if(!bIdExplicit) {
					bSimplified = true;
				}
			}
			// Name is set only from the attribute, so without one getName stays null even when the
			// properties have a name.
			if(name != null) {
				this.name = name;
				bNameExplicit = !name.equals(getProperties().getProperty("name"));
				if(!bNameExplicit) {
					bSimplified = true;
				}
			}
		}
		
		public File getSourceConfFile() {
			return sourceConfFile;
		}

		public String getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public int getVersion() {
			return version;
		}
		
		public void setBasePath(URI basePath) {
			this.basePath = basePath;
		}

		public void setCaseType(CaseType caseType) {
			this.caseType = caseType;
		}
		
		public String getZipFileName() {
			try {
				return zipFileFile.getCanonicalPath();
			} catch (IOException e) {
				return e.getMessage();
			}
		}
		
		public URI getBase() {
			return basePath;
		}
		
		public boolean isBaseExplicit() {
			return bBaseExplicit;
		}
		
		public boolean isNameExplicit() {
			return bNameExplicit;
		}
		
		/**
		 * Returns null unless the case was explicit, so rebuildFile leaves the default out of the
		 * catalog.
		 */
		public String getCase() {
			if(bCaseTypeExplicit) {
				return caseType.name();
			}
			return null;
		}
		
		public String getPath() {
			return path;
		}
		
		
		/**
		 * Builds the lower-cased entry name used by resolve's case-insensitive retry; the path
		 * prefix itself is not lower-cased.
		 */
		private String getZipFileName(String zipFile) {
			String insensitiveZipfile = null;
			if(caseType.equals(CaseType.insensitive)) {
				insensitiveZipfile = zipFile.toLowerCase();
			} else {
				insensitiveZipfile = zipFile;
			}
			return path == null ? insensitiveZipfile : path + insensitiveZipfile;
		}

		/**
		 * Opens a new ZipFile on each call; the caller must close it. Failures are stored in error
		 * instead of being thrown.
		 */
		private ZipFile openZipFile() {
			ZipFile zipFile = null;
			if (error == null) {
				try {
					zipFile = new ZipFile(zipFileFile);
				} catch (ZipException e) {
					error = e;
					e.printStackTrace();
				} catch (IOException e) {
					error = e;
				}
			}
			return zipFile;
		}

		public Exception getError() {
			return error;
		}
		
		/**
		 * Looks up path plus the decoded URI in the zip; for case-insensitive packages it retries
		 * with the name lower-cased. Example: path "tax/" and "Core.xsd" try "tax/Core.xsd", then
		 * "tax/core.xsd".
		 */
		public Source resolve(String rawDocumentURI) {
			String documentURI = URITools.decodeUri(rawDocumentURI);
			
			final ZipFile zipFile = openZipFile();
			if(zipFile == null) {
				// The failure dialog appears once per package; later calls return null without it.
				if(error != null && !bErrorShown) {
					bErrorShown = true;

					StringBuilder sb = new StringBuilder();
					sb.append("Can't open zip file:"); //$NON-NLS-1$
					sb.append("\n"); //$NON-NLS-1$
					sb.append(URITools.URItoFileString(zipFileFile.toURI().toString()));
					sb.append("\n"); //$NON-NLS-1$
					sb.append(getError().getMessage());
					ExceptionDialog.showMessage(new ZipException(sb.toString()));
				}
				return null;
			}
			ZipEntry zipEntry = zipFile.getEntry((path == null ? "" : path)  +  documentURI);
			// Retry with the lower-cased name for case-insensitive packages
			if(zipEntry == null && caseType.equals(CaseType.insensitive)){
				zipEntry = zipFile.getEntry(getZipFileName(documentURI));				
			}
			// The zip is closed here because no stream will take ownership of it.
			if(zipEntry == null){
				try {
					zipFile.close();
				} catch (IOException e) {
					//ignored
				}
				return null;
			}
			try {
				// The zip file stays open while the returned stream is read and closes with it
				InputStream is = openEntryClosingZip(zipFile, zipEntry);
				// The system id resolves the raw, still-encoded relative URI against the package
				// base, so it matches the URI the caller asked for.
				URI r = basePath.resolve(rawDocumentURI);
				StreamSource source = new StreamSource(is, r.toString());
				try {
					XBRLCatalogStreamSource source1 = new XBRLCatalogStreamSource(source);
					// The local file name joins the zip path and the entry name with "###".
					source1.setLocalFile(new File(zipFile.getName() + "###" + documentURI));
					source1.setPackageName(getName());
					source1.setVersion(Integer.toString(getVersion()));
					return source1;
				} catch(Exception e) {
					log.warn("File " + documentURI + " cannot create XBRLCatalogStreamSource",e);
				}
				// Falls back to the plain stream source when the catalog source can't be built;
				// the stream still closes the zip.
				return source;
			} catch (IOException e) {
				log.warn("File " + documentURI + " cannot be read due to zip IOException",e);
				try {
					zipFile.close();
				} catch (IOException e1) {
					//ignored
				}
				return null;
			}
		}

		/**
		 * Reads and caches the properties entry under the path prefix. A missing entry sets error
		 * while leaving an empty cache, and the zip is always closed afterwards; if the zip can't
		 * be opened the result stays null.
		 */
		public Properties getProperties() {
			if (zipProperties == null) {
				ZipFile zipFile = openZipFile();

				if (getError() == null &&  zipFile != null) {
					try {
						zipProperties = new Properties();
						ZipEntry zipEntry = zipFile.getEntry(( path == null ? "" : path) + "xbrlCacheInfo.properties");
						if (zipEntry != null) {
							try {
							InputStream is = zipFile.getInputStream(zipEntry);
							zipProperties.load(is);
							is.close();
							} catch (IOException e) {
								error = e;
							}
						} else {
							error = new IOException(Messages.getString("ZipCascadeURIResolver.xbrlCacheInfoIsMissing")); //$NON-NLS-1$
						}
					} finally {
						try {
							zipFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return zipProperties;
		}

		/**
		 * The "next" property names another folder in the same zip, which becomes a chained
		 * package without a catalog file, so rebuildFile never writes it. The case is passed on
		 * only when it was explicit.
		 */
		public ZipPackage getNext() throws IOException, URISyntaxException {
			String next = getProperties().getProperty("next");
			if(next == null) {
				return null;
			} else {
				if(!next.endsWith("/")) {
					next += "/";
				}
				return new ZipPackage(null, null, null, null, zipFileFile, next, bCaseTypeExplicit ? caseType.name() : null, false);
			}
		}
		
		public boolean isHidden() {
			return Boolean.valueOf(getProperties().getProperty("hidden","false"));
		}

		/**
		 * Packages are enabled unless their properties say "enabled=false"; addPackageURI does not
		 * register disabled ones.
		 */
		public boolean isEnabled() {
			return Boolean.valueOf(getProperties().getProperty("enabled","true"));
		}

		public boolean isInNode() {
			return bInNode;
		}
		
		public boolean isIdExplicit() {
			return bIdExplicit;
		}

		public boolean wasSimplified() {
			return bSimplified;
		}

		/**
		 * Identity is base, case, path and id; version, zip file and name are left out, so the
		 * same package from another zip or version counts as a duplicate.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((basePath == null) ? 0 : basePath.hashCode());
			result = prime * result + ((caseType == null) ? 0 : caseType.hashCode());
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ZipPackage))
				return false;
			ZipPackage other = (ZipPackage) obj;
			if (basePath == null) {
				if (other.basePath != null)
					return false;
			} else if (!basePath.equals(other.basePath))
				return false;
			if (caseType != other.caseType)
				return false;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}
		
		/**
		 * Lazily lists the URIs of a package's files. The zip is opened when the iterator is
		 * created and closed when entries run out. Directories, entries outside the path prefix
		 * and the properties and wizard.itmm files are skipped, and the prefix is stripped before
		 * resolving against the base.
		 */
		public Iterator<URI> getIterator() {
			
			return new Iterator<URI>() {
				
				ZipFile zipFile = null;
				Enumeration<? extends ZipEntry> entries = null;
				URI next;
				
				{
					try {
						zipFile = new ZipFile(zipFileFile);
						entries = zipFile.entries();
						// The first URI is fetched up front so hasNext can just test for null.
						next = advance();
					} catch (IOException e) {
						// If the zip can't be opened, entries stays null and the iterator is
						// empty.
						e.printStackTrace();
					}
				}
				
				private URI advance() {

					if(entries == null) {
						return null;
					}
					if(!entries.hasMoreElements()) {
						close();
						return null;
					}
					ZipEntry e = entries.nextElement();

					// Skips directories and entries outside the prefix; the check after the loop
					// handles an unsuitable last entry.
					while((e.isDirectory() || !isInPath(e.getName())) && entries.hasMoreElements()) {
						e = entries.nextElement();
					}
					
					if(e.isDirectory() || !isInPath(e.getName())) {
						close();
						return null;
					}

					String zipFileName = e.getName();
					// Each special file recurses once to fetch the next entry.
					if(isSpecialFile(zipFileName)) {
						return advance();
					}
					
					if(path != null && !path.isEmpty() && zipFileName.startsWith(path)) {
						zipFileName = zipFileName.substring(path.length());
					}
					URI uri = basePath.resolve(URITools.encodeUri(zipFileName));
					return uri;
				}

				private boolean isInPath(String entry) {
					return path == null || path.isEmpty() || entry.startsWith(path);
				}

				private boolean isSpecialFile(String entry) {
					if(entry.endsWith("/xbrlCacheInfo.properties") || entry.equals("xbrlCacheInfo.properties")) {
						return true;
					}
					if(entry.endsWith("/wizard.itmm") || entry.equals("wizard.itmm")) {
						return true;
					}
					return false;
				}
				
				// Idempotent: the zip field and entries are cleared so later advance calls return
				// null at once.
				private void close() {
					try {
						if(zipFile != null) {
							zipFile.close();
							zipFile = null;
						}
						entries = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public boolean hasNext() {
					return next != null; 
				}

				// Returns the prefetched URI and fetches the following one in finally; once
				// entries run out it returns null instead of throwing.
				@Override
				public URI next() {
					try {
						return next;
					} finally {
						next = advance();
					}
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};			
		}
	}

}
