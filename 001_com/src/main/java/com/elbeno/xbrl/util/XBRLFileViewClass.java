/*
 * Supplies Swing file choosers with ready extension filters, and with a file view that labels each
 * file by its detected XBRL content rather than by its extension. getTypeDescription asks
 * FastDocumentTypeIdentifier for a content explorer and maps its file type to a localised label.
 * The static helpers turn an extension filter into a java.io filename filter and pull the
 * extension out of a file name.
 */
package com.elbeno.xbrl.util;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

public class XBRLFileViewClass extends FileView {

	/**
	 * Each label is a localised text followed by the patterns; matching uses only the extension
	 * arguments that come after it.
	 */
	public static final FileNameExtensionFilter XMLFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.XML") + " (*.xml)", "xml"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	public static final FileNameExtensionFilter XSDFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.XSD") + " (*.xsd)", "xsd"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	public static final FileNameExtensionFilter XBRLFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.XBRL") + " (*.xbrl)", "xbrl"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	public static final FileNameExtensionFilter XBRLDOCUMENTFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.XSDXML") + " (*.xsd|*.xml)", "xsd", "xml");
	public static final FileNameExtensionFilter XBRLREPORTSFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.XBRLXML") + " (*.xbrl|*.xml)", "xbrl", "xml");
	/**
	 * Inline XBRL reports may be stored as XHTML, HTML or XML.
	 */
	public static final FileNameExtensionFilter IXBRLINSTANCE = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.iXBRL") + " (*.xhtml|*.html|*.xml)", "xhtml", "html", "xml");
	public static final FileNameExtensionFilter XBRLGENERICDOCUMENTFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.XBRLXMLXSD") + " (*.xbrl|*.xml|*.xsd)", "xbrl", "xml", "xsd");
	public static final FileNameExtensionFilter ZIPFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.ZIP") + " (*.zip)", "zip"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	public static final FileNameExtensionFilter XBRLTFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.XBRLT") + " (*.xbrlt)", "xbrlt"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	public static final FileNameExtensionFilter EXCELFILEFILTER = new FileNameExtensionFilter(Messages.getString("EXCELFileViewClass.XLS") + " (*.xls|*.xlsx)", "xls", "xlsx"); //$NON-NLS-1$
	public static final FileNameExtensionFilter CSVFILEFILTER = new FileNameExtensionFilter(Messages.getString("CSVFileViewClass.CSV") + " (*.csv|*.txt)", "csv", "txt"); //$NON-NLS-1$
	public static final FileNameExtensionFilter XBRLEFILEFILTER = new FileNameExtensionFilter(Messages.getString("XBRLFileViewClass.XBRLE") + " (*.xbrle)", "xbrle");
	
	/**
	 * The chooser calls this for each file it shows, so every call runs content detection on that
	 * file.
	 */
	@Override
	public String getTypeDescription(File f) {
		XBRLDocumentContentExplorer xdce = FastDocumentTypeIdentifier.getDocumentType(f);
		switch (xdce.getFileType()) {
		case IXBRL:
			return Messages.getString("XBRLFileViewClass.iXBRL_Report"); //$NON-NLS-1$
		case INSTANCE:
			return Messages.getString("XBRLFileViewClass.XBRL_Report"); //$NON-NLS-1$
		case LINKBASE:
			return Messages.getString("XBRLFileViewClass.XBRL_Linkbase"); //$NON-NLS-1$
		case TAXONOMY:
			return Messages.getString("XBRLFileViewClass.XBRL_Taxonomy"); //$NON-NLS-1$
		// EXCEPTION_WHILE_READING_DOCUMENT and NOT_AN_XBRL_DOCUMENT both end up here.
		default:
			return Messages.getString("XBRLFileViewClass.Not_an_XBRL_document"); //$NON-NLS-1$
		}
	}

	/**
	 * Adapts an extension filter to the java.io filename filter interface. The directory is
	 * ignored, and the lower-cased name must end in a dot plus one of the filter's extensions, so
	 * "Report.XML" passes XMLFILEFILTER.
	 */
	public static FilenameFilter FilenameFilter(final FileNameExtensionFilter filenameExtensionFilter) {
		return new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				for (String extension : filenameExtensionFilter.getExtensions()) {
					if (name.toLowerCase().endsWith("." + extension)) { //$NON-NLS-1$
						return true;
					}
				}
				return false;
			}
		};
	}

	/**
	 * Returns the lower-cased text after the last dot, so "Data.XSD" gives "xsd". It returns null
	 * when there is no dot, when the dot is the first character (".project") or when it is the
	 * last ("name.").
	 */
	public static String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}


}
