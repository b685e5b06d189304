package com.elbeno.xbrl.om;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

/**
 * A StreamSource found through a catalog, a taxonomy package, a zip file or the dynamic cache. It
 * carries the local file, the package name and the version of the place it was found in; such
 * sources are never written to the dynamic cache nor reused.
 */
public class XBRLCatalogStreamSource extends StreamSource implements XBRLSourceCatalogInterface, NoReusableSource {

	private File localFile = null;
	private String packageName = null;
	private String version = null;

	/**
	 * Copies the input stream, the reader, the system id and the public id of the given source.
	 */
	public XBRLCatalogStreamSource(StreamSource source) {
		super();
		if (source != null) {
			setInputStream(source.getInputStream());
			setReader(source.getReader());
			setSystemId(source.getSystemId());
			setPublicId(source.getPublicId());
		}
	}

	@Override
	public void setLocalFile(File file) {
		this.localFile = file;
	}

	@Override
	public File getLocalFile() {
		return localFile;
	}

	@Override
	public void setPackageName(String name) {
		this.packageName = name;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getVersion() {
		return version;
	}
}
