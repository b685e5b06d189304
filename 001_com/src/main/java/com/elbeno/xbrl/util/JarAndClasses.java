package com.elbeno.xbrl.util;

import java.net.URL;
import java.util.Vector;

/**
 * The purpose of this class is to store a list of
 * class names (Strings) that are associated with
 * one model library Jar file. 
 * <br> <br>
 * The URL is the URL for the Jar file itself.
 */
public class JarAndClasses extends Vector<String> {
	
	private static final long serialVersionUID = 478086319577261047L;

	private URL jarUrl;
	
	public JarAndClasses( URL url ) {
		super();
		
		jarUrl = url;
	}
	
	public URL getJarUrl() {
		return jarUrl;
	}
	
	/**
	 * The copy has its own list of class names but shares the same URL object.
	 */
	public synchronized JarAndClasses clone() {
		JarAndClasses clone = new JarAndClasses(jarUrl);
		clone.addAll(this);
		return clone;
	}
}
