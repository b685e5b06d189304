/*
 * Resolves four fixed prefixes (map3, map4, lo and xbrli) to namespace URIs for Saxon and returns
 * null for any other prefix. iteratePrefixes lists exactly those four. The useDefault flag is
 * ignored, so an empty prefix also yields null.
 */
package com.elbeno.xbrl.mapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.om.NamespaceResolver;

public class MapNamespaceResolver implements NamespaceResolver {
	
	/**
	 * These are public non-final statics, so reassigning one changes what later lookups return.
	 */
	public static String mapperNs3 = "http://www.reportingstandard.com/map/3"; //$NON-NLS-1$
	public static String mapperNs4 = "http://www.reportingstandard.com/map/4"; //$NON-NLS-1$
	public static String loaderNs = "http://reportingstandard.com/loader-2008"; //$NON-NLS-1$

	
	@Override
	public String getURIForPrefix(String prefix, boolean useDefault) {
		if ("map3".equals(prefix)) { //$NON-NLS-1$
			return mapperNs3;
		} else if ("map4".equals(prefix)) { //$NON-NLS-1$
			return mapperNs4;
		} else if ("lo".equals(prefix)) { //$NON-NLS-1$
			return loaderNs;
		} else if ("xbrli".equals(prefix)) {
			return "http://www.xbrl.org/2003/instance";
		}
		return null;
	}
	

	@Override
	public Iterator<String> iteratePrefixes() {
		List<String> l = new LinkedList<String>();
		l.add("map3");
		l.add("map4");
		l.add("xbrli");
		l.add("lo");
		
		return l.iterator();
	}

}
