/*
 * Builds an Excel workbook (Apache POI XSSF) from a validation report and writes it to a stream or
 * to a file given at construction. The static serializeToOutputStream does all the work: it
 * creates the sheets, styles them, and fills each one in a fixed order while moving
 * ExcelSheetPoint cursors cell by cell. The summary sheet links to the other sheets by their
 * names. The instance fields only carry the target file, mode and extra lines into that static
 * call, so setMode and setAdditionalInformation must run before serialize to take effect. Failures
 * during file output are shown in a dialog rather than thrown.
 */
package com.elbeno.xbrl.validation.report;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.gui.interfaces.XBRLValidationReportSerializer;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.tools.excel.ExcelSheetPoint;
import com.elbeno.xbrl.util.CollectionArray;
import com.elbeno.xbrl.util.SortedCollection;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.workbooks.InvalidSheetPointException;
import com.elbeno.xbrl.util.workbooks.SheetPointAccessException;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 
 * Generate an Excel file from a XBRLValidationReport object
 * <br>
 * 
 */
public class XBRLValidationReportToExcel implements
		XBRLValidationReportSerializer {

	/**
	 * Target file, fixed by the constructor; serialize opens it anew on each call, overwriting any
	 * earlier content.
	 */
	private File excelFile;
	/**
	 * When true, the DTS, prefixes and roles sheets and their summary links are left out; defaults
	 * to the full report.
	 */
	private boolean simplified = false;
	/**
	 * Optional lines shown in their own summary section; null or an empty array omits that section
	 * entirely.
	 */
	private String[] extraInfo = null;

	/**
	 * Constructor initializing the excelFile
	 * 
	 * @param uri
	 *            the uri for the file to be serialized to
	 * 
	 */
	public XBRLValidationReportToExcel(URI uri) {
		// File(URI) only accepts an absolute file-scheme URI and throws IllegalArgumentException
		// otherwise, so a non-file URI fails here and not at serialize time.
		this.excelFile = new File(uri);
	}

	/**
	 * Sets the serialization mode
	 * 
	 * @param simplified
	 *            whether the serializer produces simplified version of the Excel
	 *            Validation Report
	 */
	public void setMode(boolean simplified) {
		// Only read when serialize runs, so it can be changed between calls on the same instance.
		this.simplified = simplified;
	}

	/**
	 * Sets additional information from outside of core
	 * 
	 * @param extraInfo
	 *            extra information lines to be displayed at the main summary
	 *            sheet in the Excel file
	 */
	public void setAdditionalInformation(String[] extraInfo) {
		// The array is kept by reference, so later changes to its contents show up in the next
		// serialize call.
		this.extraInfo = extraInfo;
	}

	/**
	 * Static export which allows to export the validation report to any output
	 * stream
	 * 
	 * @param report
	 *            the validation report object
	 * @param stream
	 *            the output stream where the exported Excel file is written to
	 * 
	 * @param simplified
	 *            whether the serializer produces simplified version of the Excel
	 *            Validation Report
	 * @param extraInfo
	 *            additional informational lines output to the summary sheet
	 * @throws IOException
	 *            if the workbook cannot be built or written
	 * 
	 */
	public static void serializeToOutputStream(
			final XBRLValidationReport report, final OutputStream stream,boolean simplified,String [] extraInfo) throws IOException {
		// One workbook per call; it is closed on every path this method handles, including the
		// wrapped sheet-point failures below.
		final XSSFWorkbook wb = new XSSFWorkbook();
		// Sheet names come from the message bundle, and the same strings are reused later as
		// hyperlink targets ("name!A1"), so a sheet's name and its links always agree.
		final String SUMMARY_SHEET_NAME = Messages
				.getString("XBRLValidationReport.summarySheetName");
		final String ERRORS_SHEET_NAME = Messages
				.getString("XBRLValidationReport.errorsTableSheetName");
		final String INCONSISTENCIES_SHEET_NAME = Messages
				.getString("XBRLValidationReport.inconsistenciesTableSheetName");
		final String ASSERTIONS_SHEET_NAME = Messages
				.getString("XBRLValidationReport.assertionsSheetName");
		final String DTS_SHEET_NAME = Messages
				.getString("XBRLValidationReport.dtsSheetName");
		final String PREFIXES_SHEET_NAME = Messages
				.getString("XBRLValidationReport.prefixesTableSheetName");
		final String ROLES_SHEET_NAME = Messages
				.getString("XBRLValidationReport.rolesTableSheetName");
		final XSSFCreationHelper createHelper = wb.getCreationHelper();
		// Sheet order in the file follows creation order: summary first, then DTS, prefixes and
		// roles in full mode, then errors, inconsistencies and, when available, assertions.
		final XSSFSheet summarySheet = wb.createSheet(SUMMARY_SHEET_NAME);
		final XSSFSheet dtsSheet;
		final XSSFSheet prefixesSheet;
		final XSSFSheet rolesSheet;
		final XSSFSheet errorsSheet;
		final XSSFSheet inconsistenciesSheet;
		final XSSFSheet assertionsSheet;
		// In simplified mode these three stay null, so every later use of them sits behind a
		// !simplified check.
		if(simplified) {
			dtsSheet=null;
			prefixesSheet=null;
			rolesSheet=null;
		} else {
			dtsSheet=wb.createSheet(DTS_SHEET_NAME);
			prefixesSheet=wb.createSheet(PREFIXES_SHEET_NAME);
			rolesSheet=wb.createSheet(ROLES_SHEET_NAME);
		}
		errorsSheet = wb.createSheet(ERRORS_SHEET_NAME);
		inconsistenciesSheet = wb.createSheet(INCONSISTENCIES_SHEET_NAME);
		// The assertions sheet exists only when the report carries assertion results; the same
		// test guards its summary row and its filling further down.
		if (report.assertionResultsAvailable()) {
			assertionsSheet = wb.createSheet(ASSERTIONS_SHEET_NAME);
		} else {
			assertionsSheet = null;
		}
		summarySheet.setDisplayGridlines(false);
		if(!simplified) {
			dtsSheet.setDisplayGridlines(false);
			prefixesSheet.setDisplayGridlines(false);
			rolesSheet.setDisplayGridlines(false);
		}
		errorsSheet.setDisplayGridlines(false);
		inconsistenciesSheet.setDisplayGridlines(false);
		if(report.assertionResultsAvailable()) {
			assertionsSheet.setDisplayGridlines(false);
		}
		// Shared styles are created once and reused on many cells, since each workbook has a
		// limited number of cell styles.
		final XSSFCellStyle titleStyle = wb.createCellStyle();
		final XSSFFont titleFont = wb.createFont();
		titleFont.setFontHeight(20.0);
		titleFont.setBold(true);
		titleStyle.setFont(titleFont);
		final XSSFCellStyle subtitleStyle = wb.createCellStyle();
		final XSSFFont subtitleFont = wb.createFont();
		subtitleFont.setFontHeight(16.0);
		subtitleFont.setBold(true);
		subtitleStyle.setFont(subtitleFont);
		final XSSFCellStyle linkStyle = wb.createCellStyle();
		final XSSFFont linkFont = wb.createFont();
		linkFont.setUnderline(XSSFFont.U_SINGLE);
		linkFont.setColor(IndexedColors.BLUE.getIndex());
		linkStyle.setFont(linkFont);
		wb.createCellStyle().setAlignment(HorizontalAlignment.RIGHT);
		final XSSFCellStyle alignLeftStyle = wb.createCellStyle();
		alignLeftStyle.setAlignment(HorizontalAlignment.LEFT);
		try {
			// The summary cursor starts at B2, leaving column A and row 1 as a margin whose widths
			// are set further down.
			final ExcelSheetPoint summarySheetPoint = new ExcelSheetPoint(SUMMARY_SHEET_NAME + "!B2", wb);
			summarySheetPoint.getOrCreateCell().setCellValue(
					new XSSFRichTextString(Messages
							.getString("XBRLValidationReport.summarySheet.header")));
			summarySheetPoint.getCell().getCell().setCellStyle(titleStyle);
			// Trace of the cursor: title at B2, date label at B4, then right twice puts the
			// timestamp at D4.
			summarySheetPoint.down(2);
			summarySheetPoint.getOrCreateCell().setCellValue(
					new XSSFRichTextString(Messages
							.getString("XBRLValidationReport.summarySheet.validDateLabel")));
			summarySheetPoint.getOrCreateCell().setCellStyle(subtitleStyle);
			summarySheetPoint.right().right();
			// Stores the current time after passing it through TimeUtils.normalizeTimeZone; POI
			// saves a Calendar as a numeric date, which is why a date format is attached next.
			summarySheetPoint.getOrCreateCell().setCellValue(
					TimeUtils.normalizeTimeZone(new GregorianCalendar()));

			// A separate style cloned from the subtitle keeps the bold look while adding the date
			// format, without altering subtitleStyle for the other cells that share it.
			short fmt = wb.createDataFormat().getFormat("yyyy/mm/dd h:mm");
			XSSFCellStyle style = wb.createCellStyle();
			style.cloneStyleFrom(subtitleStyle);
			style.setDataFormat(fmt);
			summarySheetPoint.getOrCreateCell().setCellStyle(style);

			summarySheetPoint.left();

			// Printing validation results
			summarySheetPoint.left().down(2);
			// From D4 the cursor went left to C4 and then to B6, where the results heading sits;
			// the count rows follow in column C with values in column D.
			summarySheetPoint.getOrCreateCell()
					.setCellValue(
							new XSSFRichTextString(Messages
									.getString("XBRLValidationReport.summarySheet.ValidationResultLabel")));
			summarySheetPoint.getOrCreateCell().setCellStyle(subtitleStyle);
			summarySheetPoint.down();

			summarySheetPoint.right();
			summarySheetPoint.getOrCreateCell()
					.setCellValue(
							new XSSFRichTextString(Messages
									.getString("XBRLValidationReport.summarySheet.VRErrorsLabel")));

			// errors link
			Hyperlink link = createHelper.createHyperlink(
					HyperlinkType.DOCUMENT);
			// A DOCUMENT hyperlink points inside the same workbook; the address is the errors
			// sheet name plus its first cell.
			link.setAddress(ERRORS_SHEET_NAME + "!A1");
			summarySheetPoint.getOrCreateCell().setHyperlink(link);
			summarySheetPoint.getOrCreateCell().setCellStyle(linkStyle);

			// errors number
			summarySheetPoint.right();
			// The error count goes in as a numeric cell, left aligned so it lines up with the text
			// labels.
			summarySheetPoint.getOrCreateCell().setCellValue(
					report.getExceptionsCount());
			summarySheetPoint.getOrCreateCell()
					.setCellStyle(alignLeftStyle);
			// Moving back to column C before going down keeps every label in C and every count in
			// D, for example errors on row 7 and inconsistencies on row 8.
			summarySheetPoint.left();
			// Printing validation results
			summarySheetPoint.down();

			summarySheetPoint.getOrCreateCell()
					.setCellValue(
							new XSSFRichTextString(Messages
									.getString("XBRLValidationReport.summarySheet.VRInconsistenciesLabel")));

			// inconsistencies link
			link = createHelper
					.createHyperlink(HyperlinkType.DOCUMENT);
			link.setAddress(INCONSISTENCIES_SHEET_NAME + "!A1");
			summarySheetPoint.getOrCreateCell().setHyperlink(link);
			summarySheetPoint.getOrCreateCell().setCellStyle(linkStyle);

			// inconsistencies number
			summarySheetPoint.right();
			summarySheetPoint.getOrCreateCell().setCellValue(
					report.getInconsistenciesCount());
			summarySheetPoint.getOrCreateCell()
					.setCellStyle(alignLeftStyle);
			summarySheetPoint.left();

			// assertion results
			if (report.assertionResultsAvailable()) {
				// With assertion results this adds a third row (row 9 in the trace), pushing every
				// later section one row down.
				summarySheetPoint.down();

				summarySheetPoint.getOrCreateCell()
						.setCellValue(
								new XSSFRichTextString(Messages
										.getString("XBRLValidationReport.summarySheet.VRAssertionsLabel")));

				// assertions link
				link = createHelper.createHyperlink(
						HyperlinkType.DOCUMENT);
				link.setAddress(ASSERTIONS_SHEET_NAME + "!A1");
				summarySheetPoint.getOrCreateCell().setHyperlink(link);
				summarySheetPoint.getOrCreateCell()
						.setCellStyle(linkStyle);

				// unsatisfied assertions number
				summarySheetPoint.right();
				// Unlike the other two counts this one is a string, since
				// getAssertionsUnsatisfiedCount returns text.
				summarySheetPoint.getOrCreateCell().setCellValue(
						getAssertionsUnsatisfiedCount(report));
				summarySheetPoint.getOrCreateCell().setCellStyle(
						alignLeftStyle);
				summarySheetPoint.left();
			}

			// Printing additional reports
			if(!simplified) {
				// From column C, left and down two gives the section heading in column B; the
				// three links then land in column C after one blank row.
				summarySheetPoint.left().down(2);
				summarySheetPoint.getOrCreateCell().setCellValue(
						new XSSFRichTextString(
								Messages.getString("XBRLValidationReport.summarySheet.AdditionalReportsLabel")));
				summarySheetPoint.getOrCreateCell().setCellStyle(subtitleStyle);
				summarySheetPoint.down();
				summarySheetPoint.right();
				summarySheetPoint.down();
				summarySheetPoint.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.summarySheet.TableOfFiles")));

				// Files table link
				link = createHelper.createHyperlink(
						HyperlinkType.DOCUMENT);
				// This link targets the DTS sheet, which exists only in this branch, so the link
				// is never written toward a missing sheet.
				link.setAddress(DTS_SHEET_NAME + "!A1");
				summarySheetPoint.getOrCreateCell().setHyperlink(link);
				summarySheetPoint.getOrCreateCell().setCellStyle(linkStyle);

				// prefixes table
				summarySheetPoint.down();
				summarySheetPoint.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.summarySheet.TableOfPrefixes")));

				link = createHelper.createHyperlink(
						HyperlinkType.DOCUMENT);
				link.setAddress(PREFIXES_SHEET_NAME + "!A1");
				summarySheetPoint.getOrCreateCell().setHyperlink(link);
				summarySheetPoint.getOrCreateCell().setCellStyle(linkStyle);

				// roles table
				summarySheetPoint.down();
				summarySheetPoint.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.summarySheet.TableOfRoles")));

				link = createHelper.createHyperlink(
						HyperlinkType.DOCUMENT);
				link.setAddress(ROLES_SHEET_NAME + "!A1");
				summarySheetPoint.getOrCreateCell().setHyperlink(link);
				summarySheetPoint.getOrCreateCell().setCellStyle(linkStyle);
			}
			/*
			 * finally, adding info: used processors
			 */
			summarySheetPoint.left().down(2);
			summarySheetPoint.getOrCreateCell().setCellValue(
					new XSSFRichTextString(Messages
							.getString("XBRLValidationReport.summarySheet.usedProccesorsLabel")));
			summarySheetPoint.getOrCreateCell().setCellStyle(subtitleStyle);
			summarySheetPoint.down();
			summarySheetPoint.right();

			// API version
			summarySheetPoint.getOrCreateCell().setCellValue(
					new XSSFRichTextString(String.format(Messages.getString("XBRLValidationReport.APIVersion"), "20.26.1.1488")));
			summarySheetPoint.down();
			// Each plug-in processor registered on the DTS container gets one line with its
			// description, one row per processor.
			DTSContainer cont = report.getContainer();
			Iterator<XBRLPlugInProcessor> itPlugs = cont.getProcessors();
			boolean procFound = false;
			while (itPlugs.hasNext()) {
				procFound = true;
				XBRLPlugInProcessor p = itPlugs.next();
				StringBuilder accum = new StringBuilder(p.getDescription());
				summarySheetPoint.getOrCreateCell().setCellValue(
						new XSSFRichTextString(accum.toString()));
				summarySheetPoint.down();
			}
			// With no processors at all, a single line states that only DTS discovery was done, so
			// the section is never empty.
			if (!procFound) {
				summarySheetPoint.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages.getString("XBRLValidationReport.DTSDiscoveryonly")));
				summarySheetPoint.down();
			}
			
			// additional information lines
			if(extraInfo != null && extraInfo.length > 0) {
				summarySheetPoint.left().down(2);
				summarySheetPoint.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.summarySheet.extraInfoLabel")));
				summarySheetPoint.getOrCreateCell().setCellStyle(subtitleStyle);
				summarySheetPoint.down();
				summarySheetPoint.right();
				for (String s : extraInfo) {
					summarySheetPoint.getOrCreateCell().setCellValue(new XSSFRichTextString(s));
					summarySheetPoint.down();
				}	
			}			
			
			/**
			 * Adjust column width
			 */
			summarySheetPoint.getSheet().getSheet().setColumnWidth(0, 5*256);
			summarySheetPoint.getSheet().getSheet().setColumnWidth(1, 5*256);
			summarySheetPoint.getSheet().getSheet().setColumnWidth(2, 16*256);
			summarySheetPoint.getSheet().getSheet().setColumnWidth(3, 26*256);
			
			
			// The three header styles draw borders only on the outer edges of a header row (left
			// edge, middle cells, right edge), so a row of headers reads as one yellow box.
			final XSSFCellStyle headStyleLeft = wb.createCellStyle();
			headStyleLeft.cloneStyleFrom(subtitleStyle);
			headStyleLeft.setBorderLeft(BorderStyle.THIN);
			headStyleLeft.setBorderBottom(BorderStyle.THIN);
			headStyleLeft.setBorderTop(BorderStyle.THIN);
			headStyleLeft
					.setFillForegroundColor(new XSSFColor(Color.YELLOW));
			headStyleLeft.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			
			final XSSFCellStyle headStyleMiddle = wb.createCellStyle();
			headStyleMiddle.cloneStyleFrom(subtitleStyle);
			headStyleMiddle.setBorderBottom(BorderStyle.THIN);
			headStyleMiddle.setBorderTop(BorderStyle.THIN);
			headStyleMiddle.setFillBackgroundColor(new XSSFColor(Color.LIGHT_GRAY));
			headStyleMiddle.setFillForegroundColor(new XSSFColor(
					Color.YELLOW));
			headStyleMiddle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			final XSSFCellStyle headStyleRight = wb.createCellStyle();
			headStyleRight.cloneStyleFrom(subtitleStyle);
			headStyleRight.setBorderBottom(BorderStyle.THIN);
			headStyleRight.setBorderTop(BorderStyle.THIN);
			headStyleRight.setBorderRight(BorderStyle.THIN);
			headStyleRight.setFillBackgroundColor(new XSSFColor(Color.LIGHT_GRAY));
			headStyleRight.setFillForegroundColor(new XSSFColor(
					Color.YELLOW));
			headStyleRight.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			// Plain thin border on all four sides, used for every data cell in the prefixes and
			// roles tables.
			final XSSFCellStyle boxStyle =wb.createCellStyle();
			boxStyle.setBorderBottom(BorderStyle.THIN);
			boxStyle.setBorderTop(BorderStyle.THIN);
			boxStyle.setBorderRight(BorderStyle.THIN);
			boxStyle.setBorderLeft(BorderStyle.THIN);
			
			/**
			 * Filling the DTS sheet
			 */
			if(!simplified) {
				// The DTS sheet lists the entry points, then taxonomy schemas, then linkbases,
				// each as a labelled group of URIs in column C below a label in column B.
				final ExcelSheetPoint pointDTS = new ExcelSheetPoint(
						PREFIXES_SHEET_NAME, dtsSheet, "B2");
				pointDTS.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.summarySheet.docsDTSLabel")));
				pointDTS.getOrCreateCell().setCellStyle(subtitleStyle);
				pointDTS.down();
				pointDTS.getOrCreateCell()
						.setCellValue(
								new XSSFRichTextString(Messages
										.getString("XBRLValidationReport.summarySheet.DTSstartPointLabel")));
				pointDTS.right();
				URI[] rootURIs = cont.getRootURIs();
				// The root URIs are copied into a list so they can be sorted; URI ordering is
				// used, so the listing is stable regardless of discovery order.
				ArrayList<URI> lst = new ArrayList<URI>(CollectionArray.asCollection(rootURIs));
				Collections.sort(lst);
				// The cursor moves down before writing, so the first URI lands one row below the
				// label rather than on it.
				for (URI uri : lst) {
					pointDTS.down();
					pointDTS.getOrCreateCell().setCellValue(
							new XSSFRichTextString(uri.toString()));
				}
				pointDTS.left().down(2);
				pointDTS.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.summarySheet.XBRLTaxonomySchLabel")));
				pointDTS.right();
				// The sorted taxonomy URIs are kept in sc1 because the prefixes sheet iterates
				// them again in the same order.
				SortedCollection<URI> sc1 = new SortedCollection<>(
						cont.getTaxonomyURIs());
				Iterator<URI> it = sc1.iterator();
				while (it.hasNext()) {
					URI uri = it.next();
					pointDTS.down();
					pointDTS.getOrCreateCell().setCellValue(
							new XSSFRichTextString(uri.toString()));
				}
				pointDTS.left().down(2);
				pointDTS.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.summarySheet.XBRLLinkLabel")));
				pointDTS.right();
				SortedCollection<URI> sc2 = new SortedCollection<>(
						cont.getLinkbaseURIs());
				it = sc2.iterator();
				while (it.hasNext()) {
					URI uri = it.next();
					pointDTS.down();
					pointDTS.getOrCreateCell().setCellValue(
							new XSSFRichTextString(uri.toString()));
				}
				
				/**
				 * Adjust column width
				 */
				pointDTS.getSheet().getSheet().setColumnWidth(0, 5*256);
				// Autosizing runs after all rows are written, since it measures the content
				// present at that moment.
				pointDTS.getSheet().getSheet().autoSizeColumn(1);
				pointDTS.getSheet().getSheet().autoSizeColumn(2);
				
				/**
				 * Filling Prefixes sheet
				 */
				final ExcelSheetPoint pointPrefixes = new ExcelSheetPoint(
						PREFIXES_SHEET_NAME, prefixesSheet, "B2");
				pointPrefixes.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.prefixesSheet.Prefix")));
				pointPrefixes.getOrCreateCell().setCellStyle(headStyleLeft);
				pointPrefixes.right();
				pointPrefixes.getOrCreateCell()
						.setCellValue(new XSSFRichTextString("Namespace"));
				pointPrefixes.getOrCreateCell().setCellStyle(headStyleMiddle);
				pointPrefixes.right();
				pointPrefixes.getOrCreateCell().setCellValue(
						new XSSFRichTextString("URL"));
				pointPrefixes.getOrCreateCell().setCellStyle(headStyleRight);
				// Back to column B and down one row, ready for the first data row under the three
				// headers.
				pointPrefixes.left().left().down();
				it = sc1.iterator();
				while (it.hasNext()) {
					URI uri = it.next();
					// Each taxonomy is looked up again by its URI to read its target namespace and
					// the prefix bound to it.
					XBRLTaxonomy tax = cont.getTaxonomyByURI(uri);
					String ns = tax.getTargetNamespace();
					String prefix = null;
					// Without a namespace no prefix is looked up, so the row shows both
					// placeholders; with a namespace but no bound prefix only "<no prefix>"
					// appears.
					if (ns != null) {
						prefix = tax.getPrefix(ns);
					}
					pointPrefixes.getOrCreateCell()
							.setCellValue(
									new XSSFRichTextString(prefix == null ? "<no prefix>"
											: prefix));
					pointPrefixes.getOrCreateCell().setCellStyle(boxStyle);
					pointPrefixes.right();
					pointPrefixes.getOrCreateCell().setCellValue(
							new XSSFRichTextString(ns == null ? "<no namespace>"
									: ns));
					pointPrefixes.getOrCreateCell().setCellStyle(boxStyle);
					pointPrefixes.right();
					pointPrefixes.getOrCreateCell().setCellValue(
							new XSSFRichTextString(uri.toString()));
					pointPrefixes.getOrCreateCell().setCellStyle(boxStyle);
					// Each row uses three cells, so the cursor returns two columns left and moves
					// down to stay in column B.
					pointPrefixes.left().left().down();
				}
				
				/**
				 * Adjust column width
				 */
				pointPrefixes.getSheet().getSheet().setColumnWidth(0, 5*256);
				pointPrefixes.getSheet().getSheet().autoSizeColumn(1);
				pointPrefixes.getSheet().getSheet().autoSizeColumn(2);
				pointPrefixes.getSheet().getSheet().autoSizeColumn(3);
				
				/**
				 * Filling roles sheet
				 */
				final ExcelSheetPoint pointRT = new ExcelSheetPoint(
						ROLES_SHEET_NAME, rolesSheet, "B2");
				pointRT.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.rolesSheet.Type")));
				pointRT.getOrCreateCell().setCellStyle(headStyleLeft);
				pointRT.right();
				pointRT.getOrCreateCell()
						.setCellValue(new XSSFRichTextString("ID"));
				pointRT.getOrCreateCell().setCellStyle(headStyleMiddle);
				pointRT.right();
				pointRT.getOrCreateCell().setCellValue(
						new XSSFRichTextString("URI"));
				pointRT.getOrCreateCell().setCellStyle(headStyleMiddle);
				pointRT.right();
				pointRT.getOrCreateCell().setCellValue(
						new XSSFRichTextString(Messages
								.getString("XBRLValidationReport.rolesSheet.File")));
				pointRT.getOrCreateCell().setCellStyle(headStyleRight);
				pointRT.left().left().left().down();
				// Role types are sorted by their role URI so the table order does not depend on
				// how the container stores them.
				Iterator<XBRLRoleType> it2 = new SortedCollection<>(
						cont.getRoleTypes(),
						new Comparator<XBRLRoleType>() {
	
							@Override
							public int compare(XBRLRoleType r1, XBRLRoleType r2) {
								return r1.getRoleAndArcroleURI().compareTo( 
										r2.getRoleAndArcroleURI());
							}
	
						}).iterator();
				while (it2.hasNext()) {
					XBRLRoleType rt = it2.next();
					// Only role types that are neither virtual nor static produce a row; the
					// others are skipped without moving the cursor, so no blank rows appear.
					if (!rt.isVirtual()) {
						if (!rt.isStatic()) {
							pointRT.getOrCreateCell().setCellValue(
									new XSSFRichTextString("Role"));
							pointRT.getOrCreateCell().setCellStyle(boxStyle);
							pointRT.right();
							pointRT.getOrCreateCell()
									.setCellValue(
											new XSSFRichTextString(rt.getId() == null ? "(null)"
													: rt.getId()));
							pointRT.getOrCreateCell().setCellStyle(boxStyle);
							pointRT.right();
							pointRT.getOrCreateCell()
									.setCellValue(
											new XSSFRichTextString(rt.getRoleAndArcroleURI() == null ? "(null)"
													: rt.getRoleAndArcroleURI()));
							pointRT.getOrCreateCell().setCellStyle(boxStyle);
							pointRT.right();
							pointRT.getOrCreateCell().setCellValue(
									new XSSFRichTextString(
											rt.getDocument().getDocumentURI() == null ? "(null)" : rt.getDocument().getDocumentURI().toString()));
							pointRT.getOrCreateCell().setCellStyle(boxStyle);
							// Four cells per row, so three steps left bring the cursor back to
							// column B for the next row.
							pointRT.left().left().left().down();
						}
					}
				}
				// Arcrole types continue in the same table directly below the roles, with the same
				// sort key, filters and columns; the first column tells the two kinds apart.
				final Iterator<XBRLArcroleType> it3 = new SortedCollection<>(
						cont.getArcroleTypes(),
						new Comparator<XBRLArcroleType>() {
	
							@Override
							public int compare(XBRLArcroleType r1, XBRLArcroleType r2) {
								return r1.getRoleAndArcroleURI().compareTo( 
										r2.getRoleAndArcroleURI());
							}
	
						}).iterator();
				while (it3.hasNext()) {
					XBRLArcroleType rt = it3.next();
					if (!rt.isVirtual()) {
						if (!rt.isStatic()) {
							pointRT.getOrCreateCell().setCellValue(
									new XSSFRichTextString("Arcrole"));
							pointRT.getOrCreateCell().setCellStyle(boxStyle);
							pointRT.right();
							pointRT.getOrCreateCell()
									.setCellValue(
											new XSSFRichTextString(rt.getId() == null ? "(null)"
													: rt.getId()));
							pointRT.getOrCreateCell().setCellStyle(boxStyle);
							pointRT.right();
							pointRT.getOrCreateCell()
									.setCellValue(
											new XSSFRichTextString(rt.getRoleAndArcroleURI() == null ? "(null)"
													: rt.getRoleAndArcroleURI()));
							pointRT.getOrCreateCell().setCellStyle(boxStyle);
							pointRT.right();
							pointRT.getOrCreateCell().setCellValue(
									new XSSFRichTextString(
											rt.getDocument().getDocumentURI() == null ? "(null)" : rt.getDocument().getDocumentURI().toString()));
							pointRT.getOrCreateCell().setCellStyle(boxStyle);
							pointRT.left().left().left().down();
						}
					}
				}
				
				/**
				 * Adjust column width
				 */
				pointRT.getSheet().getSheet().setColumnWidth(0, 5*256);
				pointRT.getSheet().getSheet().autoSizeColumn(1);
				pointRT.getSheet().getSheet().autoSizeColumn(2);
				pointRT.getSheet().getSheet().autoSizeColumn(3);
				pointRT.getSheet().getSheet().autoSizeColumn(4);
			}

			/**
			 * Filling Errors Sheet
			 */
			final XSSFCellStyle errorsHeadStyle = wb.createCellStyle();
			errorsHeadStyle.cloneStyleFrom(subtitleStyle);
			errorsHeadStyle.setBorderLeft(BorderStyle.THIN);
			errorsHeadStyle.setBorderBottom(BorderStyle.THIN);
			errorsHeadStyle.setBorderRight(BorderStyle.THIN);
			errorsHeadStyle.setBorderTop(BorderStyle.THIN);
			errorsHeadStyle.setFillForegroundColor(new XSSFColor(Color.RED));
			errorsHeadStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			final XSSFCellStyle errorsTextStyle = wb.createCellStyle();
			errorsTextStyle
					.setBorderBottom(BorderStyle.THIN);
			errorsTextStyle.setBorderTop(BorderStyle.THIN);
			errorsTextStyle.setBorderRight(BorderStyle.THIN);
			errorsTextStyle.setBorderLeft(BorderStyle.THIN);
			errorsTextStyle.setAlignment(HorizontalAlignment.LEFT);
			errorsTextStyle.setWrapText(true);

			final ExcelSheetPoint errorsPoint = new ExcelSheetPoint(
					ERRORS_SHEET_NAME, errorsSheet, "B2");
			errorsPoint.getOrCreateCell().setCellValue(
					new XSSFRichTextString("N\u00ba"));
			errorsPoint.getOrCreateCell().setCellStyle(errorsHeadStyle);
			errorsPoint.right();
			errorsPoint.getOrCreateCell().setCellValue(
					new XSSFRichTextString("Error"));
			errorsPoint.getOrCreateCell().setCellStyle(errorsHeadStyle);
			errorsPoint.left().down();
			// The list is presized to the reported count, then filled from the report's iterator
			// so it can be sorted.
			ArrayList<XBRLValidationException> fErrors = new ArrayList<XBRLValidationException>(
					report.getExceptionsCount());
			Iterator<XBRLValidationException> ite = report.getExceptions();
			while (ite.hasNext()) {
				fErrors.add(ite.next());
			}
			// Errors are sorted by message text, so the row numbers follow that sorted order
			// rather than the order in which the report collected them.
			Collections.sort(fErrors, new Comparator<XBRLValidationException>() {

				@Override
				public int compare(XBRLValidationException first,
						XBRLValidationException second) {
					return first.getMessage().compareTo(second.getMessage());
				}

			});
			ite = fErrors.iterator();
			int counter = 1;
			while (ite.hasNext()) {
				XBRLValidationException exc = ite.next();
				// The running number is a numeric cell starting at 1 for the first sorted error.
				errorsPoint.getOrCreateCell().setCellValue(counter);
				errorsPoint.getOrCreateCell().setCellStyle(errorsTextStyle);
				errorsPoint.right();
				errorsPoint
						.getOrCreateCell()
						.setCellValue(
								new XSSFRichTextString(XBRLValidationException.documentException(exc)));
				errorsPoint.getOrCreateCell().setCellStyle(errorsTextStyle);
				errorsPoint.left().down();
				counter++;
			}
			/**
			 * Adjust column width
			 */
			errorsPoint.getSheet().getSheet().setColumnWidth(0, 5*256);
			errorsPoint.getSheet().getSheet().autoSizeColumn(1);
			// Column C holds the message and is fixed at 100 characters wide; with wrap text on,
			// long messages grow the row height instead of the column.
			errorsPoint.getSheet().getSheet().setColumnWidth(2, 100*256);
			
			/**
			 * Filling Inconsistencies sheet
			 */
			final XSSFCellStyle inconsistenciesStyle = wb.createCellStyle();
			inconsistenciesStyle.cloneStyleFrom(subtitleStyle);
			inconsistenciesStyle.setBorderLeft(BorderStyle.THIN);
			inconsistenciesStyle.setBorderBottom(BorderStyle.THIN);
			inconsistenciesStyle.setBorderRight(BorderStyle.THIN);
			inconsistenciesStyle.setBorderTop(BorderStyle.THIN);
			// Orange header for inconsistencies; this style is also the template that the
			// assertion block headers clone.
			inconsistenciesStyle.setFillForegroundColor(new XSSFColor(Color.ORANGE));
			inconsistenciesStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			ExcelSheetPoint inconsistenciesPoint = new ExcelSheetPoint(
					INCONSISTENCIES_SHEET_NAME, inconsistenciesSheet, "B2");
			inconsistenciesPoint.getOrCreateCell().setCellValue(
					new XSSFRichTextString("N\u00ba"));
			inconsistenciesPoint.getOrCreateCell().setCellStyle(inconsistenciesStyle);
			inconsistenciesPoint.right();
			inconsistenciesPoint.getOrCreateCell().setCellValue(
					new XSSFRichTextString(
							Messages.getString("XBRLValidationReport.inconsistenciesSheet.Inconsistency")));
			inconsistenciesPoint.getOrCreateCell().setCellStyle(
					inconsistenciesStyle);
			inconsistenciesPoint.left().down();
			ArrayList<XBRLInconsistency> iErrors = new ArrayList<XBRLInconsistency>(
					report.getInconsistenciesCount());
			Iterator<XBRLInconsistency> ite2 = report.getInconsistencies();
			while (ite2.hasNext()) {
				iErrors.add(ite2.next());
			}
			// Inconsistencies are sorted by message just like errors, and numbered from 1 again.
			Collections.sort(iErrors, new Comparator<XBRLInconsistency>() {

				@Override
				public int compare(XBRLInconsistency first,
						XBRLInconsistency second) {
					return first.getMessage().compareTo(second.getMessage());
				}

			});
			ite2 = iErrors.iterator();
			counter = 1;
			while (ite2.hasNext()) {
				XBRLInconsistency inc = ite2.next();
				inconsistenciesPoint.getOrCreateCell().setCellValue(counter);
				inconsistenciesPoint.getOrCreateCell().setCellStyle(
						errorsTextStyle);
				inconsistenciesPoint.right();
				// The localized message is what gets written, while the sort above used
				// getMessage.
				String m = inc.getLocalizedMessage();
				// cell text is limited by the spreadsheet format
				if (m.length() > SpreadsheetVersion.EXCEL2007.getMaxTextLength()) {
					// For Excel 2007 the limit is 32767 characters, so a 40000-character message
					// is cut to its first 32766 characters.
					m = m.substring(0,
							SpreadsheetVersion.EXCEL2007.getMaxTextLength() - 1);
				}
				inconsistenciesPoint.getOrCreateCell().setCellValue(
						new XSSFRichTextString(m));
				inconsistenciesPoint.getOrCreateCell().setCellStyle(
						errorsTextStyle);
				inconsistenciesPoint.left().down();
				counter++;
			}
			
			/**
			 * Adjust column width
			 */
			inconsistenciesPoint.getSheet().getSheet().setColumnWidth(0, 5*256);
			inconsistenciesPoint.getSheet().getSheet().autoSizeColumn(1);
			inconsistenciesPoint.getSheet().getSheet().setColumnWidth(2, 100*256);

			// assertion results
			if (report.assertionResultsAvailable()) {
				// The same cursor variable is reused for the assertions sheet, starting again at
				// B2.
				inconsistenciesPoint = new ExcelSheetPoint(
						ASSERTIONS_SHEET_NAME, assertionsSheet, "B2");

				// Each row pairs a severity with its header colour and message key; blocks are
				// written in this order: errors, then warnings, then satisfied.
				Object[][] params = new Object[][] {
						{ XBRLAssertionResult.Severity.ERROR,
								Color.MAGENTA,
								"XBRLValidationReport.assertionsSheet.Error" },
						{
								XBRLAssertionResult.Severity.WARNING,
								Color.ORANGE,
								"XBRLValidationReport.assertionsSheet.Warning" },
						{
								XBRLAssertionResult.Severity.OK,
								Color.GREEN,
								"XBRLValidationReport.assertionsSheet.Satisfied" } };
				for (Object[] objs : params) {
					Collection<XBRLAssertionResult> res = filterValidationReportFor(
							(XBRLAssertionResult.Severity) objs[0], report);
					// A severity with no results writes no block at all, not even a header.
					if (!res.isEmpty()) {
						// Each block gets its own style cloned from the orange header so only the
						// fill colour differs per severity.
						final XSSFCellStyle cellStyle = wb.createCellStyle();
						cellStyle.cloneStyleFrom(inconsistenciesStyle);
						cellStyle.setFillForegroundColor(new XSSFColor((Color) objs[1]));

						inconsistenciesPoint.getOrCreateCell().setCellValue(
								new XSSFRichTextString("N\u00ba"));
						inconsistenciesPoint.getOrCreateCell().setCellStyle(
								cellStyle);
						inconsistenciesPoint.right();
						inconsistenciesPoint.getOrCreateCell().setCellValue(
								new XSSFRichTextString(Messages.getString(
										(String) objs[2])));
						inconsistenciesPoint.getOrCreateCell().setCellStyle(
								cellStyle);
						inconsistenciesPoint.left().down();
						// Numbering restarts at 1 in every severity block.
						counter = 1;
						for (XBRLAssertionResult red : res) {
							inconsistenciesPoint.getOrCreateCell().setCellValue(
									counter);
							inconsistenciesPoint.getOrCreateCell().setCellStyle(
									errorsTextStyle);
							inconsistenciesPoint.right();
							inconsistenciesPoint.getOrCreateCell().setCellValue(
									new XSSFRichTextString(red.getMessage()));
							inconsistenciesPoint.getOrCreateCell().setCellStyle(
									errorsTextStyle);
							counter++;
							inconsistenciesPoint.left().down();
						}
						// One extra step down leaves a blank row between consecutive severity
						// blocks.
						inconsistenciesPoint.down();
					}
				}
			}
			/**
			 * Adjust column width
			 */
			inconsistenciesPoint.getSheet().getSheet().setColumnWidth(0, 5*256);
			inconsistenciesPoint.getSheet().getSheet().autoSizeColumn(1);
			inconsistenciesPoint.getSheet().getSheet().autoSizeColumn(2);
			inconsistenciesPoint.getSheet().getSheet().autoSizeColumn(3);
			
			// final adjustments
			final ExcelSheetPoint eps = new ExcelSheetPoint(SUMMARY_SHEET_NAME
					+ "!A1", wb);
			// Making A1 of the summary the active cell and selecting that sheet means the file
			// opens on the summary.
			eps.getOrCreateCell().setAsActiveCell();
			summarySheet.setSelected(true);
			// The workbook is written to the caller's stream before closing; the stream itself is
			// left open for the caller to close.
			wb.write(stream);
			wb.close();
		} catch (SheetPointAccessException e) {
			// The workbook is closed before rethrowing, and the sheet-point failure is wrapped in
			// an IOException so callers only handle one exception type.
			wb.close();
			throw new IOException("Excel library exception",e);
		} catch (InvalidSheetPointException e) {
			wb.close();
			throw new IOException("Excel library exception",e);
		}

	}

	/**
	 * Filters the validation results list by specific given severity type
	 * 
	 * @param severity
	 *            the severity to by filtered
	 * @param report
	 *            the source validation report
	 * @return the list of assertions with the specific severity
	 */
	private static Collection<XBRLAssertionResult> filterValidationReportFor(
			final XBRLAssertionResult.Severity severity,
			final XBRLValidationReport report) {
		// A linked list collects matching results in the order of the report's IDs and, within an
		// ID, the order of its result array.
		LinkedList<XBRLAssertionResult> accum = new LinkedList<>();
		// With no assertion results the empty list is returned, which makes the caller skip the
		// block.
		if (report.assertionResultsAvailable()) {
			Iterator<String> ids = report.getAssertionResultIDs().iterator();
			// iterate assertions
			while (ids.hasNext()) {
				XBRLAssertionResult[] assrList = report
						.getAssertionResult(ids.next());
				for (XBRLAssertionResult assr : assrList) {
					// Severities are compared by identity, so only results carrying exactly the
					// requested severity object are kept.
					if (assr.getSeverity() == severity) {
						accum.add(assr);
					}
				}
			}
		}
		return accum;
	}

	/**
	 * Returns the number of assertions not satisfied using a
	 * XBRLValidationReport
	 * 
	 * @param report
	 *            the XBRLValidationReport
	 * @return the number of assertions not satisfied
	 */
	private static String getAssertionsUnsatisfiedCount(
			final XBRLValidationReport report) {
		// Sums the unsatisfied count over every assertion ID; for example IDs with 3 and 0
		// unsatisfied give "3", and no assertion results give "0".
		int count = 0;
		if (report.assertionResultsAvailable()) {
			Collection<String> ids = report.getAssertionResultIDs();
			for (String id : ids) {
				count += report.getCountAssertionsNotSatisfied(id);
			}
		}
		return new Integer(count).toString();
	}

	@Override
	public void serialize(XBRLValidationReport validationReport) {
		try {
			// The file is opened here, so it is created or truncated even if building the workbook
			// then fails.
			FileOutputStream stream = new FileOutputStream(excelFile);
			try {
				serializeToOutputStream(validationReport, stream, simplified, extraInfo);
			} finally {
				// The finally block closes the file stream whether or not serialization threw.
				stream.close();
			}
		} catch (FileNotFoundException e) {
			// Both failures are reported through a dialog and swallowed, so callers of serialize
			// get no exception and no return value to check.
			ExceptionDialog.showMessage(e);
		} catch (IOException e) {
			ExceptionDialog.showMessage(e);
		}
	}
}
