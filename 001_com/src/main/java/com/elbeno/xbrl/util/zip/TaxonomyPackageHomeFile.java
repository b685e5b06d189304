/*
 * Named placeholder File that always reports itself as a directory and never as a regular file.
 */
package com.elbeno.xbrl.util.zip;

import java.io.File;

public class TaxonomyPackageHomeFile extends File
{
	private static final long serialVersionUID = 1215073567040125413L;

	public TaxonomyPackageHomeFile(String name)
	{
		super(name);
	}
	
	public boolean isDirectory(){
		return true;
	}
	
	@Override
	public boolean isFile(){
		return false;
	}
	
}
