/*
 * Presents a taxonomy package zip to Swing file choosers as a folder tree. Each remapping of the
 * package becomes one root: a ZipFileProxy indexes the zip below the remapping target. A
 * ZipEntryFileProxy for that root sits under a TaxonomyPackageHomeFile named after the package.
 * The navigation methods pass ZipEntryFileProxy and home-file arguments to those classes and send
 * every other File to the platform FileSystemView.
 */
package com.elbeno.xbrl.util.zip;

import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.util.URITools;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.filechooser.FileSystemView;

/**
 * File system view that shows the content of a taxonomy package zip as folders,
 * one root for each remapping of the package.
 */
public class TaxonomyCatalogFileSystemView extends FileSystemView {

	private TaxonomyPackageURIResolver.TaxonomyPackage tp;
	
	/**
	 * Built on the first call to getRoots and reused after that.
	 */
	private File[] cachedRoots;
	
	public TaxonomyCatalogFileSystemView(TaxonomyPackageURIResolver.TaxonomyPackage tp) {
		this.tp=tp;
	}

	public File createNewFolder(File arg0) throws IOException {
		return null;
	}
	
	/**
	 * Resolves a path given relative to the package's META_INF folder against the encoded start
	 * path; with start path pkg/ and path ../www/ the result is pkg/www/.
	 */
	private String translateFromMETA_INF(String path)
	{
		return URI.create(URITools.encodeUri(tp.getStartPath())).resolve("META_INF/").resolve(path).toString();
	}

	@Override
	public File[] getRoots() {
		// A copy is returned each time so callers cannot replace entries of the cached array.
		if(cachedRoots!=null) return cachedRoots.clone();
		ArrayList<File> roots=new ArrayList<File>();
		for(URI uri:tp.getRemappings())
		{
			ZipFileProxy root = new ZipFileProxy(URITools.removeTrailingSlash(translateFromMETA_INF(tp.getReplaceWith(uri))), new File(tp.getZipFile()),uri, translateFromMETA_INF(tp.getReplaceWith(uri)));
			roots.add(new ZipEntryFileProxy(root,root.zipfile,uri.toString(),new TaxonomyPackageHomeFile(tp.getName())));
		}
		cachedRoots=roots.toArray(new File[roots.size()]);
		return cachedRoots.clone();
	}

	@Override
	public File getHomeDirectory() {
		// Needs at least one remapping; with none, indexing the empty array throws
		// ArrayIndexOutOfBoundsException.
		return getRoots()[0];
	}
	
	@Override
	public File getDefaultDirectory(){
		return getRoots()[0];
	}

	@Override
	public boolean isFileSystem(File arg0){
		return true;
	}
	
	@Override
	public boolean isFileSystemRoot(File dir){
		// Matching relies on File.equals comparing paths.
		File[] roots=getRoots();
		for(File f:roots) 
		{
			if(f.equals(dir)) return true;
		}
		return false;
	}
	
	@Override
	public boolean isFloppyDrive(File f){
		return false;
	}
	
	@Override
	public boolean isRoot(File f)
	{
		// The package home file counts as a root even though it is not in the roots array.
		if(f instanceof TaxonomyPackageHomeFile) return true;
		File[] roots=getRoots();
		for(File file:roots) 
		{
			if(file.equals(f)) return true;
		}
		return false;
	}
	

	@Override
	public File createFileObject(File dir, String filename)
	{
		if(dir instanceof ZipEntryFileProxy)
		{
			ZipEntryFileProxy facade=(ZipEntryFileProxy) dir;
			// Here the new entry's path is the bare filename, whereas getChild prefixes the
			// folder's path.
			return new ZipEntryFileProxy(facade.zip, facade.zipfile,filename,dir);
		}
		return super.createFileObject(dir, filename);
	}
	
	@Override
	public File getChild(File folder,String name)
	{
		if(folder instanceof TaxonomyPackageHomeFile)
		{
			
		}
		
		if(folder instanceof ZipEntryFileProxy )
		{
			ZipEntryFileProxy facade=(ZipEntryFileProxy) folder;
			return new ZipEntryFileProxy(facade.zip, facade.zipfile,facade.path+name,folder);
		}
		else return super.getChild(folder, name);
	}
	
	@Override
	public String getSystemDisplayName(File f)
	{
		if(f instanceof TaxonomyPackageHomeFile) return f.getName();
		if(f instanceof ZipEntryFileProxy)
		{
			File[] roots=getRoots();
			for(File file:roots) 
			{
				// Roots display their full path, and other zip entries show just their name.
				if(file.equals(f)) return f.getPath();
			}
			return f.getName();
		}
		if(f instanceof ZipFileProxy) return f.getName();
		return super.getSystemDisplayName(f);
	}
	
	@Override
	public File getParentDirectory(File file)
	{
		if(file instanceof ZipEntryFileProxy) return file.getParentFile();
		return super.getParentDirectory(file);
	}
	
	@Override
	public File[] getFiles(File dir, boolean hiddenfilter){
		// Listing the home file yields the roots, which makes it the single top of the tree.
		if(dir instanceof TaxonomyPackageHomeFile) return getRoots();
		if(dir instanceof ZipEntryFileProxy)
		{
			return dir.listFiles();
		}
		return super.getFiles(dir, hiddenfilter);
	}
	
	@Override
    public Boolean isTraversable(File f){
		if(f instanceof TaxonomyPackageHomeFile) return Boolean.TRUE;
		if(f instanceof ZipEntryFileProxy)
		{	
			// Zip entries are traversable exactly when they are directories.
			boolean dir=((ZipEntryFileProxy) f).isDirectory();
			return new Boolean(dir);
		}
		return super.isTraversable(f);
	}
}
