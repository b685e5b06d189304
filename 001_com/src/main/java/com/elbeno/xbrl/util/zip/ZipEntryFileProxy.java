package com.elbeno.xbrl.util.zip;

import java.io.File;
import java.util.zip.ZipFile;

/*
 * An entry (file or folder) of a zip file shown through a ZipFileProxy. The path is relative to the
 * proxy's inner path; folder paths end with "/" and are the folder keys of the proxy's index.
 */
public class ZipEntryFileProxy extends File
{
	private static final long serialVersionUID = 4436201867617563283L;

	ZipFileProxy zip;
	ZipFile zipfile;
	String path;
	private File parent;

	public ZipEntryFileProxy(ZipFileProxy zip, ZipFile zipfile, String path, File parent)
	{
		// The File path is not used; getPath and getName are overridden.
		super(path == null ? "" : path);
		this.zip = zip;
		this.zipfile = zipfile;
		this.path = path == null ? "" : path;
		this.parent = parent;
	}

	@Override
	public boolean isDirectory()
	{
		return zip.hash.containsKey(path);
	}

	@Override
	public boolean isFile()
	{
		return exists() && !isDirectory();
	}

	@Override
	public boolean exists()
	{
		if (isDirectory())
			return true;
		return zipfile != null && zipfile.getEntry(zip.getPath() + path) != null;
	}

	@Override
	public File[] listFiles()
	{
		return zip.getFiles(path);
	}

	@Override
	public File getParentFile()
	{
		return parent;
	}

	/**
	 * The last segment of the path, without the trailing "/" of a folder
	 */
	@Override
	public String getName()
	{
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return p.substring(p.lastIndexOf('/') + 1);
	}

	@Override
	public String getPath()
	{
		return path;
	}
}
