package com.elbeno.xbrl.om.resolvers;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogEntry;
import org.apache.xml.resolver.readers.SAXCatalogReader;

/**
 * Extend Catalog to support reverse catalog lookup.
 * 
 * @see Catalog
 */
public class RSCatalog extends Catalog {
	/**
	 * <p>
	 * Reverse catalog lookup maps a rewritten URI back to its original prefix according to the
	 * rewrite rules of the catalog, returning the first match or the given URI when none applies.
	 * </p>
	 * <p>
	 * The catalog entries are reached by reflection on the internal "catalog" field of the
	 * catalog readers, so this depends on the current catalog implementation.
	 * </p>
	 */
	URI reverseResolveURI(URI uri) {
		String uriString = uri.toString();
		if (readerArr != null) {
			for (Object o : this.readerArr) {
				if (o instanceof SAXCatalogReader) {
					SAXCatalogReader scr = (SAXCatalogReader) o;
					try {
						// Reflection errors and malformed results skip the current reader
						// silently.
						Field catalogField = SAXCatalogReader.class.getDeclaredField("catalog");
						catalogField.setAccessible(true);
						Object catalogObject = catalogField.get(scr);
						if (catalogObject instanceof RSCatalog) {
							RSCatalog rsCatalog = (RSCatalog) catalogObject;
							for (Object ce : rsCatalog.catalogEntries) {
								if (ce instanceof CatalogEntry) {
									CatalogEntry catalogEntry = (CatalogEntry) ce;
									// Only entries of type 17 are used. Arg 1 is matched as a
									// prefix and replaced by arg 0.
									if (catalogEntry.getEntryType() == 17) {
										String entryURIPrefix = catalogEntry.getEntryArg(1);
										if (uriString.startsWith(entryURIPrefix)) {
											StringBuilder sb = new StringBuilder();
											sb.append(catalogEntry.getEntryArg(0));
											sb.append(uriString.substring(entryURIPrefix.length()));
											return new URI(sb.toString()); // Return first found match.
										}
									}
								}
							}
						}
					} catch (NoSuchFieldException e) {
					} catch (SecurityException e) {
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (URISyntaxException e) {
					}
				}
			}
		}
		// When no entry matches, the input URI is returned unchanged.
		return uri;
	}
}
