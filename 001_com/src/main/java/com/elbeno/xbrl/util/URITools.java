package com.elbeno.xbrl.util;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class contains some URI helpers
 */
public class URITools {

	private static final String ESCAPE_CHARS = "<>#%\"{}|\\^[]`";


	private URITools() {};

	/**
	 * Normalizes a URI: removes the fragment, canonicalizes file paths
	 * and collapses repeated slashes in the path.
	 */
	public static URI getNormalURI(final URI systemId) {
		// A null systemId returns null, so areSameUri sees two nulls fail with a
		// NullPointerException and reports false.
		if(systemId == null) {
			return null;
		}
		// The fragment is dropped first, so URIs that differ only after '#' normalize to the same
		// value.
		URI myURI = removeFragment(systemId);

		if("file".equals(myURI.getScheme())) {
			File myFile = null;
			try {
				// new File(URI) throws IllegalArgumentException for file URIs that are not
				// hierarchical or that carry an authority, query or fragment.
				myFile = new File(myURI);
			} catch(IllegalArgumentException illegalEx) {
				//fix wrongly encoded (encodes file paths different than a file scheme) URI's like file:/c:/folder/mydts1.xsd
				myFile = new File(fixFileSchemeURIToString(myURI));
			}
			try {
				// The canonical form resolves "." and ".." segments. The IOException becomes a
				// RuntimeException, which areSameUri turns into false.
				myURI = myFile.getCanonicalFile().toURI();
			} catch(IOException ioEx) {
				throw new RuntimeException("Invalid File", ioEx);
			}
		}
		String stringPath = myURI.getRawPath();

		if(stringPath != null) {
			// This loops because one replace pass can leave doubles: "a///b" becomes "a//b" before
			// it becomes "a/b".
			while(stringPath.contains("//")) {
				stringPath = stringPath.replace("//", "/");
			}
			//remove any leading slashes in multiple format ('/', '//', '///', ...)
			while(stringPath.startsWith("/")) {
				stringPath = stringPath.substring(1);
			}
		}

		String authority = myURI.getRawAuthority();
		String scheme = myURI.getScheme();

		//to avoid unconfortable NPE's with systenIds that can't be a file or an http scheme.
		if("file".equals(scheme) || "http".equals(scheme) || "https".equals(scheme) || "ftp".equals(scheme)) {
			StringBuilder strBuf = new StringBuilder();
			if(scheme != null) {
				strBuf.append(scheme);
				strBuf.append(':');
			}
			if(authority != null) {
				strBuf.append("//");
				strBuf.append(authority);
			}
			if(stringPath != null) {
				strBuf.append('/');
				strBuf.append(stringPath);
			}
			if(myURI.getRawQuery() != null) {
				strBuf.append('?');
				strBuf.append(myURI.getRawQuery());
			}

			// If the rebuilt string does not parse, the URI from before the rebuild is returned.
			try {
				myURI = new URI(strBuf.toString());
			} catch(URISyntaxException syntaxExc) {
				//not likely but worth the try
			}
		}

		return myURI;
	}

	/**
	 * Are both URI's pointing to the same resource independently of fragments and redundancy?
	 */
	public static boolean areSameUri(final URI uri1, final URI uri2) {
		try {
			URI normalUri1 = getNormalURI(uri1);
			URI normalUri2 = getNormalURI(uri2);
			return normalUri1.equals(normalUri2);
		} catch(RuntimeException rex) {
			return false;
		}
	}

	/**
	 * DTS systemIds are URI's and xml:base attributes can be relative or absolute URI's.
	 * Given one or the other, return the absolute URI.
	 *
	 * @param currentDtsPlainURI The base URI (can be null)
	 * @param relativeOrAbsoluteURI Given URI (absolute or relative)
	 * @return It returns the given URI absolutized.
	 */
	public static URI makeAbsolute(final URI currentDtsPlainURI,
			final URI relativeOrAbsoluteURI) {
		URI rv = relativeOrAbsoluteURI;
		if(!relativeOrAbsoluteURI.isAbsolute()) {
			if(currentDtsPlainURI == null) {
				// With no base, a relative reference is resolved against the working directory
				// through File.
				rv = new File(relativeOrAbsoluteURI.toString()).toURI().normalize();
			} else {
				rv = currentDtsPlainURI.resolve(relativeOrAbsoluteURI);
			}
		}
		return rv;
	}

	/**
	 * Make a relative URI from a base URI and a given URI.
	 * If there is no relative path (different scheme, userinfo, host or port)
	 * or the current path is already an ancestor of the other, the same given
	 * URI is returned as it already is relative.
	 *
	 * @param baseURI  The base URI
	 * @param fullURI  The given URI
	 * @return The resulting URI
	 */
	public static URI relativize(final URI baseURI, final URI fullURI) {
		String schemaURI = baseURI.toString();
		URI baseURIWithoutFileName = URI.create(schemaURI.substring(0, schemaURI.lastIndexOf('/') + 1));
		return baseURIWithoutFileName.relativize(fullURI);
	}

	/**
	 * Relativizes fullURI against baseURI, also when the paths diverge,
	 * producing '..' segments where needed.
	 */
	public static URI relativizeMore(final URI baseURI, final URI fullURI) {
		URI rv = fullURI;

		// Any difference in scheme, host or port returns fullURI unchanged.
		if((baseURI.getScheme() == null && fullURI.getScheme() != null) || (baseURI.getScheme() != null && fullURI.getScheme() == null)
				|| (baseURI.getScheme() != null && fullURI.getScheme() != null && !baseURI.getScheme().equals(fullURI.getScheme()))) {
			return rv;
		}

		if((baseURI.getHost() == null && fullURI.getHost() != null) || (baseURI.getHost() != null && fullURI.getHost() == null)
				|| (baseURI.getHost() != null && fullURI.getHost() != null && !baseURI.getHost().equals(fullURI.getHost()))) {
			return rv;
		}

		if((baseURI.getPort() == -1 && fullURI.getPort() != -1) || (baseURI.getPort() != -1 && fullURI.getPort() == -1) || (baseURI.getPort() != -1 && fullURI.getPort() != -1
				&& baseURI.getPort() != fullURI.getPort())) {
			return rv;
		}

		String basePath = baseURI.getRawPath();
		String fullPath = fullURI.getRawPath();

		// A path ending in '/' is taken as a directory; any other path is taken as a file.
		boolean considerBaseAsFile = !basePath.endsWith("/");
		boolean considerFullAsFile = !fullPath.endsWith("/");

		// StringTokenizer skips empty segments, so repeated slashes do not count as levels.
		StringTokenizer baseTokens = new StringTokenizer(basePath, "/");
		StringTokenizer fullTokens = new StringTokenizer(fullPath, "/");

		boolean divergenceFound = false;
		String baseTokenString = "";
		String fullTokenString = "";
		String lastFullTokenString = fullTokenString;
		String fragment = fullURI.getFragment();

		StringBuilder strBuffer = new StringBuilder();

		while(baseTokens.hasMoreTokens() && fullTokens.hasMoreTokens()) {
			baseTokenString = baseTokens.nextToken();
			fullTokenString = fullTokens.nextToken();

			// At the first differing segment, one "../" is added per remaining base segment, then
			// the rest of the full path. Example: base "/a/b/c.xsd" and full "/a/d/e.xsd" give
			// "../d/e.xsd".
			if(!baseTokenString.equals(fullTokenString)) { //as soon as there are different file names compute the necessary relative path
				divergenceFound = true;

				if(!considerBaseAsFile) { //the differing base token is itself a directory
					strBuffer.append("../");
				}
				while(baseTokens.hasMoreTokens()) { //as soon as current file (full) is different from the next, so stop; the remainder must be computed
					baseTokens.nextToken();
					strBuffer.append("../"); // ..
				}
				while(fullTokens.hasMoreTokens()) { // before from .. after
					lastFullTokenString = fullTokenString;
					fullTokenString = fullTokens.nextToken();
					strBuffer.append(lastFullTokenString);
					strBuffer.append("/");
				}

				strBuffer.append(fullTokenString);
				break;
			}
		}

		// Identical paths give the file name, or "." for a directory. With a fragment they give
		// only "#fragment".
		if(!divergenceFound && !baseTokens.hasMoreTokens() && !fullTokens.hasMoreTokens()) { //same path, documents are the same, check for a possible fragment
			if(fragment == null) {
				if(considerBaseAsFile) {
					strBuffer.append(fullTokenString);
				} else {
					strBuffer.append(".");
				}
			}
			divergenceFound = true;
		}
		// The base is exhausted: base "/a/" and full "/a/b/c.xsd" give "b/c.xsd".
		if(!divergenceFound && !baseTokens.hasMoreTokens()) { //common path, remaining (deeper) path in full
			//the fragment will be tacked later
			while(fullTokens.hasMoreTokens()) {
				strBuffer.append(fullTokens.nextToken());
				if(fullTokens.hasMoreTokens()) {
					strBuffer.append("/");
				}
			}
			divergenceFound = true;
		}
		// The full path is exhausted: one ".." is added per base directory below it, skipping the
		// file segment. Base "/a/b/c.xsd" and full "/a/" give "../".
		if(!divergenceFound && !fullTokens.hasMoreTokens()) { //common path, remaining (deeper) path in base
			if(considerBaseAsFile) {
				baseTokens.nextToken(); //the file itself
			}
			while(baseTokens.hasMoreTokens()) {
				baseTokens.nextToken();
				strBuffer.append("..");
				if(baseTokens.hasMoreTokens()) {
					strBuffer.append("/");
				}
			}
			divergenceFound = true;
		}
		// A fragment wins over the trailing slash; a directory target without a fragment keeps its
		// '/'.
		if(fragment != null) {
			strBuffer.append('#');
			strBuffer.append(fragment);
		} else if(!considerFullAsFile) {
			strBuffer.append('/');
		}

		try {
			rv = new URI(strBuffer.toString());
		} catch(URISyntaxException ex) {
			throw new RuntimeException("Cannot create URI", ex);
		}
		return rv;
	}

	/**
	 * Remove the fragment part from a given URI.
	 *
	 * @param systemId
	 */
	public static URI removeFragment(final URI systemId) {
		if(systemId == null) {
			return null;
		}
		if(systemId.getFragment() == null) {
			return systemId;
		}
		URI rv = null;
		String rawURI = systemId.toString();
		int i = rawURI.indexOf('#');
		try {
			if(i < 0) {
				rv = systemId.normalize();
			} else {
				// The cut is made at the first '#', which in URI text can only begin the fragment.
				rv = new URI(rawURI.substring(0, i));
			}
		} catch(URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
		return rv;
	}

	/**
	 * Convert specific characters to hexadecimal.
	 *
	 * @param booleanURI
	 */
	public static String encodeUri(final String booleanURI) {
		StringBuilder sb = new StringBuilder(2 * booleanURI.length());
		encodeUri(booleanURI, sb);
		return sb.toString();
	}

	/**
	 * Convert specific characters to hexadecimal in a StringBuilder.
	 *
	 * @param booleanURI
	 * @param strBuf
	 */
	public static void encodeUri(final String booleanURI,
			final StringBuilder strBuf) {
		char c;
		for(int inx = 0; inx < booleanURI.length(); inx++) {
			c = booleanURI.charAt(inx);
			// Characters in ESCAPE_CHARS and every char up to space (32) become %XX. Other
			// characters pass through unchanged, non-ASCII included.
			if((ESCAPE_CHARS.indexOf(c) < 0) && c > 32) {
				strBuf.append(c);
			} else {
				strBuf.append('%');

				// toHexString gives lowercase digits and only one digit below 16, hence the
				// padding: tab becomes "%09" and '#' becomes "%23".
				String hexCode = Integer.toHexString(c);
				if(hexCode.length() == 1) {
					strBuf.append('0');
				}
				strBuf.append(hexCode);
			}
		}
	}

	/**
	 * Convert hexadecimal characters to printable.
	 *
	 * @param booleanURI
	 */
	public static String decodeUri(final String booleanURI) {
		StringBuilder strBuf = new StringBuilder(booleanURI.length());
		decodeUri(booleanURI, strBuf);
		return strBuf.toString();
	}

	/**
	 * Convert hexadecimal characters to printable, leaving the fragment part (if there is) untouched.
	 *
	 * @param booleanURI
	 * @param strBuf
	 */
	public static void decodeUri(final String booleanURI,
			final StringBuilder strBuf) {
		// Only the text before the first '#' is decoded; the fragment is appended as it was.
		int indexHash = booleanURI.indexOf('#');
		if(indexHash == -1) { // decode the whole
			privDecodeUri(booleanURI, strBuf);
		} else { //decode only before #
			String uriAndDirectory = booleanURI.substring(0, indexHash);
			String fragment = booleanURI.substring(indexHash);
			privDecodeUri(uriAndDirectory, strBuf);
			strBuf.append(fragment);
		}
	}

	private static void privDecodeUri(final String booleanURI,
			final StringBuilder strBuf) {
		int i = 0;
		char c;
		int pos = booleanURI.indexOf('%');
		while(pos != -1) {
			strBuf.append(booleanURI.substring(i, pos));
			// Each '%' must be followed by two hex digits. A shorter tail throws
			// StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
			// Example: "a%20b" gives "a b".
			String hex = booleanURI.substring(pos + 1, pos + 3);
			c = (char) Integer.parseInt(hex, 16);
			strBuf.append(c);
			i = pos + 3;
			pos = booleanURI.indexOf('%', i);
		}
		strBuf.append(booleanURI.substring(i));
	}

	/**
	 * Convert hexadecimal characters of the whole URI to printable UTF-8.
	 *
	 * @param uri
	 */
	public static String decodeUriInUTF8(final String uri) {
		// Example: "%C3%A9" decodes to the chars 0xC3 and 0xA9, which read again as UTF-8 give the
		// single character é.
		StringBuilder strBuf = new StringBuilder(uri.length());
		privDecodeUri(uri, strBuf);
		// each decoded char holds one byte, so map chars back to bytes one to one
		return new String(strBuf.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/**
	 * Shortens a path for display by keeping the leading and trailing segments around "...".
	 * Strings within maxLength are returned as given.
	 */
	public static String packURI(final String filePathOrUri,
			final int maxLength) {
		boolean requiresFileSeparator = false;
		boolean isURI = safeCheckIsUriValid(filePathOrUri);
		boolean isFilePath = safeCheckIsFilePath(filePathOrUri);
		if(isURI) {
			// Only a file URI is split on the platform separator, after being turned into a file
			// path. Other URIs are split on '/'.
			requiresFileSeparator = safeCheckIsFileUri(filePathOrUri);
		} else {
			requiresFileSeparator = isFilePath;
		}
		String token = requiresFileSeparator ? File.separator : "/";
		String systemString = filePathOrUri;
		if(requiresFileSeparator && isURI) {
			try {
				systemString = (new File(new URI(systemString))).getPath();
			} catch(URISyntaxException uriEx) {
				token = "/";
			}
		}
		if(systemString.length() <= maxLength) {
			return systemString;
		}

		StringBuilder lastPart = new StringBuilder();
		StringBuilder firstPart = new StringBuilder();

		// Pushing onto the stack reverses the segments, so totalSys starts with the last segment.
		LinkedList<String> invertedPack = new LinkedList<>();
		StringTokenizer tok = new StringTokenizer(systemString, token);
		while(tok.hasMoreTokens()) {
			invertedPack.push(tok.nextToken());
		}

		StringBuilder totalSys = new StringBuilder();
		while(!invertedPack.isEmpty()) {
			totalSys.append(invertedPack.pop());
			totalSys.append(token);
		}

		StringTokenizer hierarchyTokens = new StringTokenizer(systemString, token);
		StringTokenizer invertedHierarchyTokens = new StringTokenizer(totalSys.toString(), token);

		String splitToken = token;
		boolean ir = true;
		// Leading and trailing segments are taken in turn while the length is under maxLength - 5.
		// The check runs before each append, so the result can pass that bound. Example:
		// "/a/b/c/d/e" with maxLength 12 gives "a//b/.../e".
		while(hierarchyTokens.hasMoreElements() && invertedHierarchyTokens.hasMoreElements() && (firstPart.length() + lastPart.length()) < maxLength - 5) {
			if(ir) {
				int length = firstPart.length();
				String t = hierarchyTokens.nextToken();
				firstPart.append(t).append(splitToken); // tok1 tok0 ...
				// The first segment is followed by two separators.
				if(length == 0) {
					firstPart.append(splitToken);
				}
			} else {
				String lt = invertedHierarchyTokens.nextToken();
				lastPart.insert(0, splitToken).insert(1, lt); //  ...  ut1 ut0
			}
			ir = ir ? false : true;
		}
		return firstPart.append("...").append(lastPart).toString();

	}

	/**
	 * This returns true for any non-null string; only null throws and gives false.
	 */
	public static boolean safeCheckIsFilePath(final String uri) {
		try {
			return (new File(uri) != null);
		} catch(Exception ex) {
			return false;
		}
	}

	public static boolean safeCheckIsFileUri(final String uri) {
		try {
			return "file".equals((new URI(uri)).getScheme());
		} catch(Exception ex) {
			return false;
		}
	}

	public static boolean safeCheckIsHttpUri(final String uri) {
		try {
			return "http".equals((new URI(uri)).getScheme());
		} catch(Exception ex) {
			return false;
		}
	}

	public static boolean safeCheckIsUriValid(final String uri) {
		try {
			// Only strings with a scheme count; relative references give false.
			return ((new URI(uri)).getScheme() != null);
		} catch(Exception ex) {
			return false;
		}
	}

	public static URI URLtoFileName(final URL url) {
		StringBuilder strBuf = new StringBuilder();
		String myURI = url.toString();
		if(myURI.startsWith("file:")) {
			strBuf.append("file://");
			strBuf.append(convertSpaces(myURI.substring(5)));
		}
		return URI.create(strBuf.toString());

	}

	private static String convertSpaces(final String s) {
		StringBuilder strBuf = new StringBuilder();
		for(int i = 0; i < s.length(); i++) {
			char tmp = s.charAt(i);
			if(tmp == ' ') {
				strBuf.append("%20");
			} else {
				strBuf.append(tmp);
			}
		}
		return strBuf.toString();
	}

	public static String resolveXBRLScheme(final String schemaLocation) {
		try {
			if(!schemaLocation.startsWith("xbrl:")) {
				return schemaLocation;
			}
			// try to create an http endpoint
			String rv = "http:" + schemaLocation.substring(5); // strip xbrl: and keep the encoded uri
			URI auxURI = new URI(rv);
			String host = auxURI.getHost();
			if(host != null) {
				return rv;
			}
			// try to decode as possible file system or symbolic name
			String referred = schemaLocation.substring(5);
			referred = decodeUri(referred);
			File f = new File(referred);
			if(f.exists()) {
				return fixFileSchemeURIToString(f.toURI());
			}
			// substring(6) drops "xbrl:" plus the next character, and a missing leading '/' is
			// added.
			referred = schemaLocation.substring(6);
			if(!referred.startsWith("/")) {
				referred = "/" + referred;
			}
			f = new File(referred);
			return fixFileSchemeURIToString(f.toURI());

		} catch(URISyntaxException ex) {
			// since we cannot create an http endpoint
			String referred = schemaLocation.substring(6);
			File f = new File(referred);
			return fixFileSchemeURIToString(f.toURI());
		}
	}

	public static String fixFileSchemeURIToString(final URI uri) {
		String sURI = uri.toString();
		if(!"file".equals(uri.getScheme())) {
			return sURI;
		}
		sURI = fixWrongUriEncodedParts(uri).toString();
		StringBuilder rawUriBuf = new StringBuilder("file:/");
		int i = 5;
		int len = sURI.length();
		// skip any leading slashes after the scheme in multiple format ('/', '//', '///', ...)
		while(i < len && sURI.charAt(i) == '/') {
			i++;
		}
		rawUriBuf.append(sURI.substring(i));
		return rawUriBuf.toString();
	}

	/**
	 * The path goes through File to re-encode it, then the query and fragment are put back. Any
	 * failure returns the input unchanged.
	 */
	private static URI fixWrongUriEncodedParts(final URI uri) {
		try {
			String fragment = uri.getFragment();
			String query = uri.getQuery();
			URI auxUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), null, null);
			auxUri = (new File(auxUri)).toURI();
			auxUri = new URI(auxUri.getScheme(), auxUri.getUserInfo(), auxUri.getHost(), auxUri.getPort(), auxUri.getPath(), query, fragment);
			return auxUri;
		} catch(Exception ex) {
			// if uri gets lost in transformations simply leave the uri as it is
			return uri;
		}
	}

	/**
	 * The prefix checks are case-sensitive, and "http" also matches "https". Anything else is read
	 * as a file path relative to the working directory.
	 */
	public static URI getDetectIsURIOrFile(final String link) throws URISyntaxException {
		if(link.startsWith("file:")) {
			return new URI(link);
		}
		if(link.startsWith("http")) {
			return new URI(link);
		}
		File f = new File(link);
		return f.toURI();
	}

	public static URI fixEndWithSlash(final String uri) throws URISyntaxException {
		if(uri == null) {
			return null;
		}
		StringBuilder strBuf = new StringBuilder(uri);
		if(!uri.endsWith("/")) {
			strBuf.append("/");
		}
		return new URI(strBuf.toString());
	}

	public static String fixEndWithSlashString(final String uri) {
		if(uri == null) {
			return null;
		}
		StringBuilder strBuf = new StringBuilder(uri);
		if(!uri.endsWith("/")) {
			strBuf.append("/");
		}
		return strBuf.toString();
	}

	public static String removeTrailingSlash(final String uri) {
		int last = uri.length() - 1;
		// A string made only of slashes becomes empty.
		while(last >= 0 && uri.charAt(last) == '/') {
			last--;
		}
		return uri.substring(0, last + 1);
	}

	public static String URItoFileString(final String uri) {
		if(uri.startsWith("file:")) {
			try {
				return (new File(URI.create(uri))).getCanonicalFile().getPath();
			} catch(Exception ex) {
				return uri;
			}
		}
		return uri;
	}

	/**
	 * This recurses on the part after the last separator, first File.separatorChar and then '/'.
	 * Slashes inside the fragment are ignored: "a/b/c.xsd#x/y" gives "c.xsd#x/y".
	 */
	public static String fileName(final String path) {
		int hashPos = path.indexOf('#');
		int lastSlashPosition = path.lastIndexOf(File.separatorChar, (hashPos < 0 ? path.length() : hashPos));
		if(lastSlashPosition < 0) {
			lastSlashPosition = path.lastIndexOf('/', (hashPos < 0 ? path.length() : hashPos));
			if(lastSlashPosition < 0) {
				return path;
			}
		}
		return fileName(path.substring(lastSlashPosition + 1));
	}

	public static URI makeProperFileName(final URI filePath, final XBRLRoleType roleType, final String fileExtension) {
		return filePath.resolve(roleType.getId() + fileExtension);
	}

	public static URI makeProperFileName(final URI filePath, final DTSContainer dts, final String fileExtension) {

		URI[] rootURIs = dts.getRootURIs();
		String systemIdTest = null;
		String fileName = null;
		String fileNameExt = null;
		String baseName = null;
		int n = 0;
		// The first root sets the name, and the last root ending in .xsd overrides it. With no
		// roots the name is "newFile".
		for(URI systemId : rootURIs) {
			systemIdTest = systemId.getPath();
			n = systemIdTest.lastIndexOf('/');
			fileName = systemIdTest.substring(n + 1);
			n = fileName.lastIndexOf('.');
			fileNameExt = fileName.substring(n + 1);
			if(baseName == null) {
				baseName = fileName.substring(0, n);
			}
			// a schema root takes precedence over any other root document
			if(fileNameExt.equalsIgnoreCase("xsd")) {
				baseName = fileName.substring(0, n);
			}
		}
		if(baseName == null) {
			baseName = "newFile";
		}

		return filePath.resolve(baseName + fileExtension);
	}

	/**
	 * Class names are sorted so the digest does not depend on iteration order. Each class file is
	 * looked up in this class's loader, then in the system loader, and a missing file throws.
	 */
	public static String hashResources() {
		try {

			// force an alphabetical ordered traversal of the list of class names
			TreeSet<String> ts = new TreeSet<>(new Comparator<String>() {

				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});
			for(String className : TextTools.resources) {
				StringBuilder strBuf = new StringBuilder();
				strBuf.append(className);
				strBuf.append(".class");
				ts.add(strBuf.toString());
			}
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.reset();
			InputStream is = null;
			int byteReadCount;
			byte[] buffer = new byte[1024 * 4];
			ClassLoader[] classLoaders = new ClassLoader[]{URITools.class.getClassLoader(), ClassLoader.getSystemClassLoader()};
			for(String classResourceName : ts) {
				is = classLoaders[0].getResourceAsStream(classResourceName);
				if(is == null) {
					is = classLoaders[1].getResourceAsStream(classResourceName);
				}
				if(is == null) {
					throw new RuntimeException(classResourceName + " not found!");
				}
				try {
					// Only the bytes actually read are fed to the digest. An IOException stops
					// reading that class and keeps the bytes digested so far.
					while((byteReadCount = is.read(buffer, 0, buffer.length)) >= 0) {
						byte[] nBuffer = new byte[byteReadCount];
						System.arraycopy(buffer, 0, nBuffer, 0, byteReadCount);
						msgDigest.update(nBuffer);
					}
				} catch(IOException ioex) {

				} finally {
					XMLTools.closeCloseableSilently(is);
				}
			}

			byte[] byteArray = msgDigest.digest();
			StringBuilder strBuf = new StringBuilder();
			for(int i = 0; i < byteArray.length; i++) {
				// The 16 MD5 bytes give 32 uppercase hex characters.
				strBuf.append(String.format("%1$02X", 0xFF & byteArray[i]));
			}
			return strBuf.toString();
		} catch(NoSuchAlgorithmException nsae) {
			throw new RuntimeException("MD5 algorithm not found!");
		}
	}

	public static URI commonBase(final List<URI> uris) {
		if(uris == null) {
			return null;
		}
		String common = "";
		boolean first = true;
		for(URI uri : uris) {
			String sURI = uri.toString();
			if(first) {
				common = sURI;
				first = false;
				continue;
			}
			int ix = 0;
			while(ix < common.length() && ix < sURI.length() && common.charAt(ix) == sURI.charAt(ix)) {
				XMLTools.noop();
				ix++;
			}
			common = common.substring(0, ix);
		}
		return URI.create(common);
	}

	public static boolean hasCommonBase(final List<URI> uris) {
		if(uris == null) {
			return false;
		}
		boolean first = true;
		String scheme = "";
		String host = "";
		for(URI uri : uris) {
			if(first) {
				scheme = uri.getScheme();
				host = uri.getHost();
				first = false;
				continue;
			}
			// Every URI is compared with the first one. When more URIs follow, the first must have
			// a scheme; a null first host skips the host check.
			if(!scheme.equals(uri.getScheme()) || (host != null && !host.equals(uri.getHost()))) {
				return false;
			}
		}
		return true;
	}

	public static String getNID(URI uri) {
		String auxURI = uri.toString();
		int p = auxURI.indexOf(':');
		// This needs at least two colons and returns the text between the first two:
		// "urn:isbn:123" gives "isbn".
		return auxURI.substring(p + 1, auxURI.indexOf(':', p + 1));
	}

	/*
	 * Used to allow non-persistent "http" systemId's in SAXSources and so affected by possible redirections.
	 */
	public static void checkSecureScheme(SAXSource saxSource) {
		if(saxSource == null) {
			return;
		}
		XMLReader xmlReader = saxSource.getXMLReader();
		if(xmlReader != null) // the source takes priority if specified, so don't worry.
		{
			return;
		}
		InputSource inputSource = saxSource.getInputSource();
		if(inputSource == null) {
			return;
		}
		InputStream inStream = inputSource.getByteStream();
		if(inStream != null) // the source has an InputStream (byte stream) and takes priority if specified, so don't worry.
		{
			return;
		}
		Reader inReader = inputSource.getCharacterStream();
		if(inReader != null) { // the source has a Reader (character stream) and takes priority if specified, so don't worry.
			return;
		}
		// This is reached only when no reader or stream is set. Only a plain "http" systemId is
		// replaced by its final redirect target, and parse or I/O errors leave it unchanged.
		String rawURI = inputSource.getSystemId();
		if(rawURI == null) {
			return;
		}
		try {
			URI systemId = new URI(rawURI);
			if("http".equals(systemId.getScheme())) // the uri might be affected by redirections
			{
				rawURI = getURLAfterRedirects(systemId.toURL()).toString();
				saxSource.setSystemId(rawURI);
			}
		} catch(URISyntaxException rue) {
		} catch(IOException ioe) {
		}
	}

	public static URL getURLAfterRedirects(final URL sourceURL) throws IOException {
		return getURLAfterRedirectsAndAvoidLoops(sourceURL, new HashSet<URL>(), "GET");
	}

	public static URL getURLAfterRedirects(final URL sourceURL, String methodName) throws IOException {
		return getURLAfterRedirectsAndAvoidLoops(sourceURL, new HashSet<URL>(), methodName);
	}

	private static URL getURLAfterRedirectsAndAvoidLoops(final URL sourceURL, final Set<URL> visitedURLs, String methodName) throws IOException {
		return getURLAfterRedirectsAndAvoidLoops(sourceURL, visitedURLs, 10, methodName);
	}

	private static URL getURLAfterRedirectsAndAvoidLoops(final URL sourceURL, final Set<URL> visitedURLs, int retries, String methodName) throws IOException {
		// Following stops at a URL already visited, after 10 hops, on a connection that is not
		// HTTP, or on a response that is not 3xx or has no Location.
		if(visitedURLs.contains(sourceURL)) { //if a loop happens, return the url before starting the loop
			return sourceURL;
		}

		if(retries == 0) { //otherwise, avoid too many tries
			return sourceURL;
		}
		retries--;

		visitedURLs.add(sourceURL);

		URLConnection conn = sourceURL.openConnection();
		if(!(conn instanceof HttpURLConnection)) {
			return sourceURL;
		}

		HttpURLConnection httpConn = (HttpURLConnection) conn;
		// Only a 20-second connect timeout is set here.
		httpConn.setConnectTimeout(20000);
		httpConn.setInstanceFollowRedirects(false);
		httpConn.setRequestMethod(methodName);
		configureURLConnection(httpConn);
		httpConn.connect();

		try {
			int responseCode = httpConn.getResponseCode();

			if(responseCode >= 300 && responseCode < 400) {
				String loc = httpConn.getHeaderField("Location"); //try to get the new location
				if(loc != null) {
					return getURLAfterRedirectsAndAvoidLoops(new URL(sourceURL, loc), visitedURLs, retries, methodName);
				}
			}

		} finally {
			httpConn.disconnect();
		}

		return sourceURL;
	}

	public static void configureURLConnection(URLConnection conn) {
		conn.setRequestProperty("User-Agent", "contact@xbrl-vendor.example, Example Vendor XBRL software, Example City");
	}

	public static URI addPath(final URI uri, final String... paths) {

		StringBuilder strBuf = new StringBuilder(uri.toString());
		for(String path : paths) {
			// A '/' is inserted between parts only when one is not already there.
			if(strBuf.length() == 0 || strBuf.charAt(strBuf.length() - 1) != '/') {
				strBuf = strBuf.append('/');
			}
			strBuf.append(path);
		}
		return URI.create(strBuf.toString());
	}

	public static URI removeExtension(URI uri) {
		try {
			String newPath = uri.getPath();
			int lastExtension = newPath.lastIndexOf('.');
			int lastSlash = newPath.lastIndexOf('/');
			// A dot counts only when it comes after the last '/', so "/a.b/c" keeps its path.
			if(lastExtension > lastSlash) {
				newPath = newPath.substring(0, lastExtension);
			}
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), newPath, uri.getQuery(), uri.getFragment());
		} catch(Exception ex) {
			return uri;
		}
	}

	public static String getFileName(URI uri) {
		String complete = uri.getPath();
		if(complete == null) {
			return "";
		}

		int lastSlash = complete.lastIndexOf('/');
		String result = complete.substring(lastSlash + 1);
		return result;
	}

	public static String getAuthorityAndPath(URI uri) {
		StringBuilder sb = new StringBuilder();
		sb.append(uri.getAuthority()); // if port number is specified there must be a host not null
		sb.append(uri.getPath());
		return sb.toString();
	}

	/**
	 * A URI without an authority contributes the text "null" to the compared string.
	 */
	public static boolean compareAuthorityAndPath(URI uri, URI alt) {
		return getAuthorityAndPath(uri).equals(getAuthorityAndPath(alt));
	}

}
