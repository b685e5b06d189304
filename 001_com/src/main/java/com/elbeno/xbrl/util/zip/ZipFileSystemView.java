/*
 * Presents a single zip archive as a Swing file-chooser file system. The ZipFileProxy built from
 * the constructor arguments is the only root and also serves as the home and default directory,
 * while entries inside it are ZipEntryFileProxy objects. Each override handles the root or entry
 * case itself and passes any other File to the FileSystemView default.
 */
package com.elbeno.xbrl.util.zip;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.swing.filechooser.FileSystemView;

public class ZipFileSystemView extends FileSystemView {
	/**
	 * Root of the view, created once in the constructor; the root and listing checks compare
	 * against it with equals.
	 */
	private ZipFileProxy proxy;
	public ZipFileSystemView(File zipFileNameOnDisk, URI zipFileName, String type) throws IOException {
		proxy=new ZipFileProxy(zipFileNameOnDisk,zipFileName,type);
	}
	@Override
	public File createNewFolder(File arg0) {
		return null;
	}

	@Override
	public File getHomeDirectory() {
		return proxy;
	}

	@Override
	public File getDefaultDirectory() {
		return proxy;
	}

	@Override
	public File[] getRoots() {
		return new File[]{proxy};
	}

	@Override
	public boolean isFileSystem(File f) {
		// Every file is reported as a file system object, zip entries included.
		return true;
	}

	@Override
	public boolean isFileSystemRoot(File dir) {
		if(dir.equals(proxy))return true;
		return super.isFileSystemRoot(dir);
	}

	@Override
	public boolean isFloppyDrive(File arg0) {
		return false;
	}

	@Override
	public boolean isRoot(File f) {
		if(proxy.equals(f))return true;
		return super.isRoot(f);
	}
	@Override
	public File createFileObject(File dir, String filename) {
		// Inside an entry, the new entry shares the parent's archive references, uses filename
		// unchanged and takes dir as its parent.
		if(dir instanceof ZipEntryFileProxy) {
			ZipEntryFileProxy p=(ZipEntryFileProxy)dir;
			return new ZipEntryFileProxy(p.zip, p.zipfile, filename, dir);
		}
		// A name inside the zip root resolves to the named top-level entry.
		if(proxy.equals(dir))return new ZipEntryFileProxy(proxy, proxy.zipfile, filename, proxy);
		return super.createFileObject(dir, filename);
	}

	@Override
	public File getChild(File parent, String fileName) {
		if(parent instanceof ZipEntryFileProxy) {
			ZipEntryFileProxy p=(ZipEntryFileProxy)parent;
			// The child path is the parent's path with fileName appended unchanged, so a path of
			// "a/" and the name "b.xml" give "a/b.xml".
			return new ZipEntryFileProxy(p.zip, p.zipfile, p.path+fileName, parent);
		}
		if(parent instanceof ZipFileProxy) {
			// Top-level entries take the view's own root as parent and its zipfile.
			return new ZipEntryFileProxy((ZipFileProxy)parent, proxy.zipfile, fileName,proxy);
		}
		return super.getChild(parent, fileName);
	}
	
	@Override
	public String getSystemDisplayName(File f) {
		if(f instanceof ZipEntryFileProxy) {
			return f.getName();
		}
		if(f instanceof ZipFileProxy) {
			return f.getName();
		}
		return super.getSystemDisplayName(f);
	}
	
	@Override
	public File getParentDirectory(File dir) {
		if(dir instanceof ZipEntryFileProxy)return dir.getParentFile();
		return super.getParentDirectory(dir);
	}
	
	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		// The root lists its entries through getFiles with an empty path, and entries list through
		// their own listFiles; useFileHiding is ignored in both cases.
		if(dir.equals(proxy))return proxy.getFiles("");
		if(dir instanceof ZipEntryFileProxy)return dir.listFiles();
		return super.getFiles(dir, useFileHiding);
	}

	@Override
	public Boolean isTraversable(File f) {
		// The root is always traversable; an entry is traversable only when it is a directory.
		if(f.equals(proxy))return true;
		if(f instanceof ZipEntryFileProxy) {
			boolean isDirectory=((ZipEntryFileProxy)f).isDirectory();
			return new Boolean(isDirectory);
		}
		return super.isTraversable(f);
	}
}
