package com.elbeno.xbrl.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Context class loader to which plug-in jars (e.g. database drivers) are added at run time.
 */
public class AppClassLoader extends URLClassLoader
{
	public AppClassLoader(ClassLoader parent)
	{
		super(new URL[0], parent);
	}

	/**
	 * Adds a jar or folder to the places searched for classes and resources
	 */
	public void addUrl(URL url)
	{
		addURL(url);
	}
}
