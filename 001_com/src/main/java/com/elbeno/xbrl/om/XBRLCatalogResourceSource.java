/*
 * A stream source for catalog resources that also carries a local file, a package name and a
 * version, set and read through the catalog interface accessors; it is also marked with
 * NoReusableSource.
 */
package com.elbeno.xbrl.om;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class XBRLCatalogResourceSource extends StreamSource implements XBRLSourceCatalogInterface,NoReusableSource {

	private File localFile = null;
	private String packageName=null;
	private String version=null;
	public XBRLCatalogResourceSource(StringReader reader) {
		super(reader);
	}
	public XBRLCatalogResourceSource(InputStream is) {
		super(is);
	}
	/**
	 * Only the input stream of a StreamSource is copied; its reader and system id are not, and any
	 * other Source yields an empty source.
	 */
	public  XBRLCatalogResourceSource(Source source) {
		if (source instanceof StreamSource) {
			StreamSource ss = (StreamSource) source;
			{
				InputStream inputStream = ss.getInputStream();
				if (inputStream != null) {
					setInputStream(inputStream);
				}

			}
		}
	}
	@Override
	public void setLocalFile(File file) {
		this.localFile=file;

	}
	@Override
	public File getLocalFile() {
		return localFile;
	}
	@Override
	public void setPackageName(String file) {
		this.packageName=file;
	}
	@Override
	public String getPackageName() {
		return packageName;
	}
	@Override
	public void setVersion(String file) {
		this.version=file;
	}
	@Override
	public String getVersion() {
		return version;
	}

}
