package com.elbeno.xbrl.om;

import java.io.File;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * A SAXSource found through an OASIS catalog (DTSCatalogURIResolver). It carries the local file, the
 * package name and the version of the catalog entry it was found in.
 */
public class XBRLCatalogSAXSource extends SAXSource implements XBRLSourceCatalogInterface {

	private File localFile = null;
	private String packageName = null;
	private String version = null;

	public XBRLCatalogSAXSource() {
		super();
	}

	/**
	 * Copies the XML reader, the input source and the system id of the given source. The input source
	 * is never null afterwards: a source without one gets a new InputSource on its system id.
	 */
	public XBRLCatalogSAXSource(SAXSource source) {
		super();
		if (source != null) {
			setXMLReader(source.getXMLReader());
			InputSource is = source.getInputSource();
			if (is == null) {
				is = new InputSource(source.getSystemId());
			}
			setInputSource(is);
			if (source.getSystemId() != null) {
				setSystemId(source.getSystemId());
			}
		} else {
			setInputSource(new InputSource());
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
