package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.util.FastDocumentTypeIdentifier;
import com.elbeno.xbrl.util.XBRLFileViewClass;

import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * File view of the file choosers: as XBRLFileViewClass, plus an icon per kind of XBRL document
 * (report, inline report, taxonomy, linkbase). Other files keep the look and feel's icon.
 */
public class XBRLFileViewWithIcons extends XBRLFileViewClass {

	private static final Icon instanceIcon = load("instance16x16.png");
	private static final Icon ixbrlIcon = load("ixbrl16x16.png");
	private static final Icon taxonomyIcon = load("taxonomy16x16.png");
	private static final Icon linkbaseIcon = load("linkbase16x16.png");

	public XBRLFileViewWithIcons() {
		super();
	}

	private static Icon load(String name) {
		URL url = XBRLFileViewWithIcons.class.getResource("icons/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	@Override
	public Icon getIcon(File f) {
		// Only files that may hold XML are read; folders and other files get the default icon.
		if (f == null || !f.isFile()) return null;
		String ext = getExtension(f);
		if (ext == null || !(ext.equals("xml") || ext.equals("xsd") || ext.equals("xbrl") || ext.equals("xhtml") || ext.equals("html") || ext.equals("htm"))) {
			return null;
		}
		switch (FastDocumentTypeIdentifier.getDocumentType(f).getFileType()) {
		case INSTANCE:
			return instanceIcon;
		case IXBRL:
			return ixbrlIcon;
		case TAXONOMY:
			return taxonomyIcon;
		case LINKBASE:
			return linkbaseIcon;
		default:
			return null;
		}
	}
}
