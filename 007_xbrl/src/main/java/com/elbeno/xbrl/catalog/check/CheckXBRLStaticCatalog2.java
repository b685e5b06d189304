/*
 * Checks a static taxonomy catalog: it validates the catalog XML against its schema, then checks
 * each listed taxonomy package zip against its catalog entry. check builds the catalog with a
 * schema-validating builder and walks every sc:Catalog/sc:TaxonomyPackage element, logging
 * attribute checks and collecting parallel lists of URI start strings and paths. It then streams
 * the referenced zip, finds the metadata entry for the entry's format and passes the zip stream,
 * positioned at that entry, to checkMetadataFile. That method dispatches to checkRSZIP, which
 * compares a properties file, or checkXBRLTc, which parses a package file by reflection. Every
 * result goes to the log and nothing is returned; URI syntax and zip read errors are logged and
 * the loop moves on to the next entry.
 */
package com.elbeno.xbrl.catalog.check;

import com.elbeno.xbrl.om.resolvers.StaticIndependentResolvers;
import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckXBRLStaticCatalog2 {
	private static final Logger log = LogManager.getLogger(CheckXBRLStaticCatalog2.class);

	/**
	 * Base location used to build the default catalog URL when main gets no argument.
	 */
	private static final String defaultRemoteCatalogURL = "http://www.catalog-host.example/catalog/";
	/**
	 * Looked up through the static resolver rather than fetched directly, so its text only serves
	 * as the lookup key.
	 */
	private static final String staticCatalogSchemaURL = "http://www.catalog-host.example/catalog/StaticCatalog.xsd";
	/**
	 * Namespace of the Catalog, TaxonomyPackage and uriStartString elements; plain attributes are
	 * read with no namespace.
	 */
	private static final String StaticCatalogNamespace = "http://www.reportingstandard.com/2013/StaticCatalog";

	/**
	 * Only args[0] is used; extra arguments are ignored, and an empty or null array falls back to
	 * the default remote catalog.
	 */
	public static void main(String[] args) {
		if(args == null || args.length == 0) {
			args = new String[]{ defaultRemoteCatalogURL + "XBRLStaticCatalog2.xml" };
		}

		CheckXBRLStaticCatalog2 checkXBRLStaticCatalog = new CheckXBRLStaticCatalog2();

		try {
			checkXBRLStaticCatalog.check(new URL(args[0]));
		}
		catch (MalformedURLException e) {
			log.error("Invalid argument; '" + args[0] + "' is not a proper URL", e);
		}
	}

	/**
	 * Stops after logging if the schema or the catalog cannot be loaded; otherwise checks every
	 * package entry in document order and reports through the log only.
	 */
	public void check(URL catalogURL) {
		Processor processor = XMLTools.newProcessor(true);
		SchemaManager sm = processor.getSchemaManager();
		try {
			// The schema must be in the processor's schema manager before the validating document
			// builder is created below.
			// The project's resolvers serve the schema from the class path by its URL.
			Source schemaSource = StaticIndependentResolvers.getStaticResolver().resolve(staticCatalogSchemaURL, null);
			sm.load(schemaSource);
			XMLTools.closeSource(schemaSource);
		} catch(TransformerException | SaxonApiException e) {
			log.error("Can't load validation schema from " + staticCatalogSchemaURL, e);
			return;
		}
		log.info("Schema loaded!");

		// Because the builder carries a schema validator, an invalid catalog makes build throw
		// SaxonApiException, so the "schema valid" message below is only reached for a valid
		// document.
		DocumentBuilder builder = XMLTools.newDocumentBuilder(processor,
				TreeModel.TINY_TREE, processor.getSchemaManager().newSchemaValidator());

		XdmNode document;
		try (InputStream isIn = catalogURL.openStream()) {
   			document = builder.build(new StreamSource(isIn));
   		}
   		catch (IOException | SaxonApiException e) {
   			log.error("Can't load catalog file " + catalogURL, e);
   			return;
   		}
		// Line numbering is only removed when the underlying tree is a linked-tree DocumentImpl;
		// other tree models skip this step.
		NodeInfo nodeInfo = document.getUnderlyingNode();
		if(nodeInfo instanceof DocumentImpl) {
			XMLTools.removeLineNumbering((DocumentImpl) nodeInfo);
		}
		log.info("Catalog file is schema valid!");

		// ids gathers every entry id, and requirmentsMapper maps an entry id to the set of ids
		// listed in its requires attribute; both are filled across all catalogs.
		HashSet<String> ids = new HashSet<String>();
		LinkedHashMap<String, HashSet<String>> requirmentsMapper = new LinkedHashMap<String, HashSet<String>>();

		// One-based counter used in log messages; it runs across all catalogs and rises once per
		// TaxonomyPackage entry.
		int i = 1;
		XdmSequenceIterator xdmIterator = document.axisIterator(Axis.CHILD,
				new QName(StaticCatalogNamespace, "sc:Catalog"));
		while (xdmIterator.hasNext()) {
			XdmItem next = xdmIterator.next();
			if (next instanceof XdmNode) {
				XdmNode catalogNode = (XdmNode) next;
				XdmSequenceIterator entryIterator = catalogNode.axisIterator(Axis.CHILD,
						new QName(StaticCatalogNamespace, "sc:TaxonomyPackage"));

				while (entryIterator.hasNext()) {
					log.info("");
					XdmNode xdmNode = (XdmNode) entryIterator.next();
					String name = xdmNode.getAttributeValue(new QName("name"));
					log.info("Entry[" + i + "] name: " + name);

					// The two lists are parallel: for the default or rsziptc format, paths[k] is
					// the folder in which uriStartStrings[k]'s metadata is expected. For xbrltc,
					// paths stays empty.
					ArrayList<URI> uriStartStrings = new ArrayList<URI>();
					ArrayList<String> paths = new ArrayList<String>();
					try {
						// Check format
						String format = xdmNode.getAttributeValue(new QName("format"));
						if(format == null) {
							log.info("Format is rsziptc (assumed from default value)");
						} else if("rsziptc".equals(format) || "xbrltc".equals(format)) {
							log.info("Format is explicitly set to " + format);
						} else {
							log.warn("Unrecognized format value \"" + format + "\" recognized values are either \"rsziptc\" or \"xbrltc\"");
						}
						
						// Get taxonomy content file
						String file = xdmNode.getAttributeValue(new QName("file"));
						log.info("Taxonomy content file: " + file);

						URI uri = catalogURL.toURI().resolve(file);
						log.info("Resolves to: " + uri.toString());

						// Get start string
						String singleUriStartString = xdmNode.getAttributeValue(new QName("uriStartString"));
						// The single attribute wins when it is non-empty and not "XXXX"; in every
						// other case the child sc:uriStartString elements are read instead.
						if (singleUriStartString != null && !singleUriStartString.isEmpty() && !"XXXX".equals(singleUriStartString)) {
							log.info("Unique URI Start String: " + singleUriStartString);
							uriStartStrings.add(new URI(singleUriStartString));
							
							// Get start path
							String singlePath = xdmNode.getAttributeValue(new QName("path"));
							if(singlePath == null) {
								if(format == null || "rsziptc".equals(format)) {
									log.info("path is not set");
									// An empty path means the metadata file is looked up at the
									// zip root, since the search name is path +
									// "xbrlCacheInfo.properties".
									paths.add("");
								}
							} else if(format != null && !"rsziptc".equals(format)) {
								log.warn("path is set but format is \"xbrltc\" and path is not supported. This value will be ignored");
							} else {
								log.info("path is explicitly set to \"" + singlePath + "\"");
								paths.add(singlePath);
							}
						} else {
							XdmSequenceIterator uriStartIterator = xdmNode.axisIterator(Axis.CHILD,
									new QName(StaticCatalogNamespace, "sc:uriStartString"));
							int uriStartCount = 1;
							while (uriStartIterator.hasNext()) {
								XdmNode uriStartNode = (XdmNode) uriStartIterator.next();
								String uriStartString = uriStartNode.getStringValue();
								log.info("URI Start String[" + uriStartCount + "]: " + uriStartString);
								uriStartStrings.add(new URI(uriStartString));
								
								// Get each start path
								String singlePath = uriStartNode.getAttributeValue(new QName("path"));
								if(singlePath == null) {
									if(format == null || "rsziptc".equals(format)) {
										log.info("path[" + uriStartCount + "] is not set");
										paths.add("");
									}
								} else if(format != null && !"rsziptc".equals(format)) {
									log.warn("path[" + uriStartCount + "] is set but format is \"xbrltc\" and path is not supported. This value will be ignored");
								} else {
									log.info("path[" + uriStartCount + "] is explicitly set to \"" + singlePath + "\"");
									paths.add(singlePath);
								}
								uriStartCount++;
							}
						}

						// Check version
						String version = xdmNode.getAttributeValue(new QName("version"));
						if (version == null) {
							log.warn("No version attribute found! default value is version=\"1\" and is assumed");
							// The default "1" is passed on to checkRSZIP, where "1" also matches a
							// properties file that has no version key.
							version = "1";
						} else {
							log.info("version " + version);
						}
						// Check case
						String casing = xdmNode.getAttributeValue(new QName("case"));
						if (casing == null) {
							log.info("case attribute not found assumed case=\"sensitive\"");
						} else {
							if ("sensitive".equals(casing) || "insensitive".equals(casing)) {
								log.info("case is " + casing);
							} else {
								log.warn("unrecognized value for case attribute '" + casing
										+ "'. Must be either \"sensitive\" or \"insensitive\"");
							}
						}
						// Check id
						String id = xdmNode.getAttributeValue(new QName("id"));
						if (id == null) {
							log.warn("There is no id!");
						} else {
							log.info("id '" + id + "'");
							ids.add(id);
						}
						// Check requires
						String requires = xdmNode.getAttributeValue(new QName("requires"));
						if (requires == null) {
							log.warn("Package has no requirements. Consider adding 'xbrlint'");
						} else {
							// Entries without an id all share the key "unset", so the second such
							// entry with requires logs the duplicate warning and merges its
							// requirements into the same set.
							String key = id;
							if (key == null) {
								key = "unset";
							}
							HashSet<String> requ = requirmentsMapper.get(key);
							if (requ != null) {
								log.warn("id \"" + key + "\"produces duplicate requirements");
							} else {
								requ = new HashSet<String>();
								requirmentsMapper.put(key, requ);
							}

							// Tokens are split on commas only and whitespace is kept, e.g. "a, b"
							// yields "a" and " b".
							StringTokenizer stringTokenizer = new StringTokenizer(requires, ",");
							while (stringTokenizer.hasMoreTokens()) {
								String idRef = stringTokenizer.nextToken();
								requ.add(idRef);
							}
						}

						// obsolete
						String obsolete = xdmNode.getAttributeValue(new QName("obsolete"));
						if(obsolete == null) {
						} else if("true".equals(obsolete) || "false".equals(obsolete)) {
							log.info("obsolete attribute is set to \"" + obsolete + "\"");
						} else {
							log.warn("Unrecognized value \"" + obsolete + "\" in the obsolete attribute recognized values are either \"true\" or \"false\"");
						}
						
						// installOnUpdate
						String installOnUpdate = xdmNode.getAttributeValue(new QName("installOnUpdate"));
						if(installOnUpdate == null) {
						} else if("true".equals(installOnUpdate) || "false".equals(installOnUpdate)) {
							log.info("installOnUpdate attribute is set to \"" + installOnUpdate + "\"");
						} else {
							log.warn("Unrecognized value \"" + installOnUpdate + "\" in the installOnUpdate attribute recognized values are either \"true\" or \"false\"");
						}
						
						// hidden
						String hidden = xdmNode.getAttributeValue(new QName("hidden"));
						if(hidden == null) {
						} else if("true".equals(hidden) || "false".equals(hidden)) {
							log.info("hidden attribute is set to \"" + hidden + "\"");
						} else {
							log.warn("Unrecognized value \"" + hidden + "\" in the hidden attribute recognized values are either \"true\" or \"false\"");
						}

						InputStream taxonomyInputStream = null;

						// One slot per path holds the entry found for it. For xbrltc, paths is
						// empty, so the array starts at length 0 and is replaced by a one-slot
						// array on the first match; length 0 after the loop therefore means
						// nothing matched.
						ZipEntry zipEntry[] = new ZipEntry[paths.size()];
							try {
								taxonomyInputStream = uri.toURL().openStream();
								ZipInputStream zis = new ZipInputStream(taxonomyInputStream);
								ZipEntry ze;
								// getNextEntry leaves zis positioned at that entry's data, so
								// checkMetadataFile must read the entry before the loop advances.
								while ((ze = zis.getNextEntry()) != null) {
									if(format == null || "rsziptc".equals(format)) {
										for(int pathNbr = 0; pathNbr < paths.size(); pathNbr++) {
											String path = paths.get(pathNbr);
											// The match is on the exact entry name with no
											// separator added, so a path must end in "/" to name a
											// folder: path "taxo/" matches
											// "taxo/xbrlCacheInfo.properties".
											if(ze.getName().equals(path + "xbrlCacheInfo.properties")) {
												zipEntry[pathNbr] = ze;
												checkMetadataFile(id, zipEntry[pathNbr], format, uriStartStrings.get(pathNbr), version, name, zis);
											}
										}
									} else if("xbrltc".equals(format)) {
										String entryName = ze.getName();
										// Accepts .taxonomyPackage.xml at the zip root or in any
										// folder; the alternative below is the file attribute
										// minus its extension plus /META-INF/taxonomyPackage.xml,
										// e.g. "pkg/a.zip" gives
										// "pkg/a/META-INF/taxonomyPackage.xml".
										if(entryName.equals(".taxonomyPackage.xml")
												|| entryName.endsWith("/.taxonomyPackage.xml")) {
											// Only the first metadata entry is checked; any later
											// match is just reported alongside the first one's
											// name.
											if(zipEntry.length == 0) {
												zipEntry = new ZipEntry[1];
												zipEntry[0] = ze;
												checkMetadataFile(id, zipEntry[0], format,
														uriStartStrings.isEmpty() ? null : uriStartStrings.get(0), version, name, zis);
											} else {
												log.error("Multiple entries of metadata files found:");
												log.error(zipEntry[0].getName());
												log.error(entryName);
											}
										} else if((stripExtension(file) + "/META-INF/taxonomyPackage.xml").equals(ze.getName())) {
											if(zipEntry.length == 0) {
												zipEntry = new ZipEntry[1];
												zipEntry[0] = ze;
												checkMetadataFile(id, zipEntry[0], format,
														uriStartStrings.isEmpty() ? null : uriStartStrings.get(0), version, name, zis);
											} else {
												log.error("Multiple entries of metadata files found:");
												log.error(zipEntry[0].getName());
												log.error(entryName);
											}
										}
									}
								}
								zis.close();
								// Length 0 here happens for xbrltc with no match or for rsziptc
								// with no start strings; for rsziptc with paths, the array is
								// never empty, so the per-path loop below reports each unfilled
								// slot instead.
								if(zipEntry.length == 0) {
									log.error("no metadata file found in zip file: \"" + file + "\" searching for "
											+ ((paths.size() != 0)? "(" + paths + ")" : "")
											+ ((format == null || "rsziptc".equals(format))? "xbrlCacheInfo.properties"
													: (".taxonomyPackage.xml or "
															+ stripExtension(file) + "/META-INF/taxonomyPackage.xml"))
											);
								} else {
									for(int pathNbr = 0; pathNbr < paths.size(); pathNbr++) {
										String path = paths.get(pathNbr);
										if(zipEntry[pathNbr] == null) {
											log.error("no metadata file found in zip file: \"" + file + "\" searching for "
													+ ((path != null)? path : "")
													+ ((format == null || "rsziptc".equals(format))? "xbrlCacheInfo.properties"
															: (".taxonomyPackage.xml or "
																	+ stripExtension(file) + "/META-INF/taxonomyPackage.xml"))
													);
										}
									}
								}
							} catch(ZipException e) {
								log.error("ZipException", e);
							} catch(IOException e) {
								log.error("IOException", e);
							} finally {
								// Closing the underlying stream here also covers the paths where
								// an exception skipped zis.close() above.
								if(taxonomyInputStream != null) {
									try {
										taxonomyInputStream.close();
									} catch(IOException e) {
										log.error("Error closing zip file input stream ", e);
									}
									taxonomyInputStream = null;
								}
							}
					} catch (URISyntaxException e) {
						log.error("URI Syntax Error:", e);
					}
					i++;
				}
			}
		}
	}

	/**
	 * check only calls this for a missing, rsziptc or xbrltc format, so the unknown-format branch
	 * is not reached from there.
	 */
	private void checkMetadataFile(String id, ZipEntry zipEntry, String format, URI uriStartString, String version,
			String name, ZipInputStream zis) {
		if(format == null || "rsziptc".equals(format)) {
			checkRSZIP(id, zipEntry, uriStartString, version, name, zis);
		} else if(format != null && "xbrltc".equals(format)) {
			checkXBRLTc(id, zipEntry, uriStartString, version, name, zis);
		} else {
			log.error(id + " Unknown format");
		}
	}
	
	/**
	 * Calls the resolver's static processPackageFile by reflection, passing a placeholder start
	 * path and a null File, and compares only the parsed package name with the catalog name.
	 */
	private void checkXBRLTc(String id, ZipEntry ze, URI uriStartString, String version, String name, ZipInputStream zis) {
		Class taxonomyPackageURIResolverClass = TaxonomyPackageURIResolver.class;
		try {
			Method method = taxonomyPackageURIResolverClass.getDeclaredMethod("processPackageFile", new Class[]{String.class, InputStream.class, File.class });
			method.setAccessible(true);
			// Wraps the zip stream so the package parser cannot close it
			class DoNotCloseInputStream extends InputStream {
				InputStream surroundindIs;
				DoNotCloseInputStream(InputStream is) {
					surroundindIs = is;
				}
				@Override
				public int read() throws IOException {
					return surroundindIs.read();
				}
				@Override
				public void close() throws IOException {
				}
			}
			TaxonomyPackageURIResolver.TaxonomyPackage taxonomyPackage
				= (TaxonomyPackageURIResolver.TaxonomyPackage)method.invoke(null, new Object[]{ "Start Path??", new DoNotCloseInputStream(zis), null });
			String packageName = taxonomyPackage.getName();
			if(!name.equals(packageName)) {
				log.error("Name mistmatch!");
				log.error("XBRLStaticCatalog2.xml name is \"" + name + "\"");
				log.error("taxonomyPackage name is \"" + packageName + "\"");
			} else {
				log.info("Names are equal");
			}
		} catch(NoSuchMethodException e) {
			log.error("Cannot create TaxonomyPackage", e);
		} catch(SecurityException e) {
			log.error("Cannot create TaxonomyPackage", e);
		} catch(IllegalAccessException e) {
			log.error("Cannot create TaxonomyPackage", e);
		} catch(IllegalArgumentException e) {
			log.error("Cannot create TaxonomyPackage", e);
		} catch(InvocationTargetException e) {
			log.error("Cannot create TaxonomyPackage", e);
		}
	}

	/**
	 * Loads the properties entry from the current zip position and compares id, name,
	 * uriStartString and version with the catalog values, logging each match or mismatch.
	 */
	private void checkRSZIP(String id, ZipEntry ze, URI uriStartString, String version, String name, ZipInputStream zis) {
		Properties properties = new Properties();
		try {
			properties.load(zis);

			String propId = properties.getProperty("id");
			// Objects.equals makes a missing catalog id and a missing property id count as equal.
			if(!Objects.equals(id, propId)) {
				log.error("Id mistmatch!");
				log.error("XBRLStaticCatalog2.xml id is \"" + id + "\"");
				log.error("xbrlCacheInfo.properties id is \"" + propId + "\"");
			} else {
				log.info("Ids are equal");
			}
			String propName = properties.getProperty("name");
			if(!name.equals(propName)) {
				log.error("Name mistmatch!");
				log.error("XBRLStaticCatalog2.xml name is \"" + name + "\"");
				log.error("xbrlCacheInfo.properties name is \"" + propName + "\"");
			} else {
				log.info("Names are equal");
			}
			String propUriStartString = properties.getProperty("uriStartString");
			// URI.toString returns the string the URI was built from, so the comparison is against
			// the attribute text as written in the catalog.
			if(!uriStartString.toString().equals(propUriStartString)) {
				log.error("uriStartString mistmatch!");
				log.error("XBRLStaticCatalog2.xml uriStartString is \"" + uriStartString.toString() + "\"");
				log.error("xbrlCacheInfo.properties uriStartString is \"" + propUriStartString + "\"");
			} else {
				log.info("uriStartString are equal");
			}
			String propVersion = properties.getProperty("version");
			if(!version.equals(propVersion)) {
				// A catalog version of "1", whether explicit or defaulted, matches a properties
				// file with no version key; any other difference is an error.
				if("1".equals(version) && propVersion == null) {
					log.info("version are equal");
				} else {
					log.error("version mistmatch!");
					log.error("XBRLStaticCatalog2.xml version is \"" + version + "\"");
					log.error("xbrlCacheInfo.properties version is \"" + propVersion + "\"");
				}
			} else {
				log.info("version are equal");
			}
		} catch (IOException e1) {
			log.error(id + "IOException reading properties", e1);
		}
	}

	/**
	 * Cuts at the last dot anywhere in the string, folders included, e.g. "pkg/a.zip" gives
	 * "pkg/a" and "dir.v2/pkg" gives "dir".
	 */
	private String stripExtension (String str) {
        // Get position of last '.'.

        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.

        if (pos < 0) return str;

        // Otherwise return the string, up to the dot.

        return str.substring(0, pos);
  }
	
}
