/*
 * Wraps a DiskFileItem so a validator can read an XBRL instance from either a plain upload or a
 * zip archive, with most FileItem methods delegating to the wrapped item. getInputStream decides
 * by content type. For a zip, it extracts the entries under a per-thread folder, picks the single
 * .xbrl entry and returns a stream on it; otherwise it returns the upload's own stream. It records
 * the chosen file and whether the upload was a zip, so getInstanceFile and getName reflect the
 * latest getInputStream call. Extracted files are deleted in finalize.
 */
package com.elbeno.xbrl.web.servlets;

import com.elbeno.xbrl.om.MultiDTSValidationFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Wrapper of FileItem to implement specific validation feature
 */
class WrapFileItem implements FileItem, MultiDTSValidationFile { 
	private static final long serialVersionUID = -252972949544306929L;
	private DiskFileItem base;
	/**
	 * Every file written during zip extraction; delete does not touch these, and only finalize
	 * removes them.
	 */
	private ArrayList<File> toBeDeleted = new ArrayList<File>(); 
	/**
	 * Null until setBaseFolder is called; getInputStream then falls back to java.io.tmpdir.
	 */
	private String baseFolder = null;
	/**
	 * Set by getInputStream: the extracted .xbrl file for a zip (null when there were none or
	 * several), or the upload's store location otherwise.
	 */
	private File instanceFile = null;
	private boolean bIsZipFile  = false; 
	
	/**
	 * @param base
	 */
	WrapFileItem( DiskFileItem base ){
		this.base = base;
	}
	
	/**
	 * @param baseFolder
	 */
	public void setBaseFolder( String baseFolder ) {
		this.baseFolder = baseFolder;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() {
		for(File f : toBeDeleted) {
			if(f.exists())
				f.delete();
		}
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#delete()
	 */
	public void delete() {
		// Removes only the wrapped upload's storage, not files extracted from a zip.
		base.delete();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#get()
	 */
	public byte[] get() {
		return base.get();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#getContentType()
	 */
	public String getContentType() {
		return base.getContentType();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#getFieldName()
	 */
	public String getFieldName() {
		return base.getFieldName();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		
		if( baseFolder == null) baseFolder = System.getProperty("java.io.tmpdir");
		// One subfolder per thread id, for example base/Thread_42/, so requests running on
		// different threads extract to different folders.
		String threadFolder = baseFolder + "/Thread_" + Thread.currentThread().getId() + "/"; 
		
		// Matched case-insensitively, so application/zip and application/x-zip-compressed both
		// count as archives.
		if( base.getContentType().toLowerCase().contains("zip") ){
			bIsZipFile = true;
			ZipInputStream zipIn = new ZipInputStream(base.getInputStream());
			FileOutputStream strOut = null;
			ZipEntry entry;
			int bytesConunt;
			byte []  buffer = new byte[8*1024];
			boolean found = false;
			// The trailing separator makes the containment check exact, so a sibling such as
			// Thread_420 cannot pass as inside Thread_42.
			String threadFolderPath = new File(threadFolder).getCanonicalPath() + File.separator;
			
			// Reset so that repeated reads never keep a file chosen by an earlier call.
			instanceFile = null;
			try {
			while( (entry = zipIn.getNextEntry()) != null) {
				String fileName = entry.getName();
				File outFile = new File(threadFolder + fileName);
				// Skip entries that would be extracted outside the thread folder
				if( !outFile.getCanonicalPath().startsWith(threadFolderPath) ) {
					zipIn.closeEntry();
					continue;
				}
				// Only one .xbrl entry may exist: for a.xbrl then b.xbrl, a is chosen, then b
				// clears it and sets found, and any later c.xbrl leaves it null.
				if( fileName.toLowerCase().endsWith(".xbrl")){
					if(instanceFile == null && !found) {
						instanceFile = outFile;
					} else {
						instanceFile = null;
						found = true;
					}
				}
				
				// Existing files are overwritten, so an earlier upload on this thread leaves
				// nothing stale; existing directories are kept.
				if( !outFile.isDirectory() ) 
					if( entry.isDirectory() )
						outFile.mkdirs();
					else {
						outFile.getParentFile().mkdirs();
						// Recorded before writing, so a partly written file is still removed by
						// finalize.
						toBeDeleted.add(outFile);
						
						strOut = new FileOutputStream( outFile );
						// read returns -1 at the end of the current entry, so this copies only
						// that entry.
						while( ( bytesConunt =zipIn.read(buffer, 0, buffer.length )) != -1)
							strOut.write(buffer, 0, bytesConunt);
						strOut.close();
						
					}
				zipIn.closeEntry();
			}
			
			} finally {
				try {
					// Closes a stream left open when a copy threw; the nested finally still closes
					// zipIn if this close fails.
					if( strOut != null ) strOut.close();
				} finally {
					zipIn.close();
				}
			}
			// A null return means the archive held no .xbrl entry or more than one.
			return instanceFile != null ? new FileInputStream(instanceFile) : null; 
			
		} else  { // File default processing
			bIsZipFile = false;
			// Lets getInstanceFile expose the uploaded file on disk for a plain upload.
			instanceFile = base.getStoreLocation();
			return base.getInputStream();
		}
	}
	
	
	
	public File getInstanceFile() {
		return instanceFile;
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#getName()
	 */
	public String getName() {
		return bIsZipFile && instanceFile != null ? ( noFileName(base.getName()) + instanceFile.getName() ) : base.getName(); 
	}
	
	
	/**
	 * Returns the prefix up to and including the last occurrence of the first separator found,
	 * tried in the order slash, backslash, colon. For a/b\c.zip, the slash matches first, giving
	 * a/. The result is empty when there is no separator.
	 */
	private String noFileName( String path) {
		int  pos;
		char[] split = new char[]{'/','\\',':'};
		for( char ch : split ) { 
			if( (pos =path.lastIndexOf(ch)) >= 0 ) {
				return path.substring(0, pos+1);
			}
		}
		return "";
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		return base.getOutputStream();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#getSize()
	 */
	public long getSize() {
		return base.getSize();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#getString()
	 */
	public String getString() {
		return base.getString();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#getString(java.lang.String)
	 */
	public String getString(String encoding) throws UnsupportedEncodingException {
		return base.getString(encoding);
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#isFormField()
	 */
	public boolean isFormField() {
		return base.isFormField();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#isInMemory()
	 */
	public boolean isInMemory() {
		return base.isInMemory();
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#setFieldName(java.lang.String)
	 */
	public void setFieldName(String name) {
		base.setFieldName(name);
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#setFormField(boolean)
	 */
	public void setFormField(boolean state) {
		base.setFormField(state);
	}
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.FileItem#write(java.io.File)
	 */
	public void write(File file) throws Exception {
		base.write(file);
	}

}
