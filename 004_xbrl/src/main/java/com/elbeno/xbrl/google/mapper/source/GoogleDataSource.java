/*
 * Feeds XBRL fact mapping from Google spreadsheets. At document start, the workbooks found among
 * the input objects are prepared. The mapped cell references are then grouped by sheet, and their
 * cells are fetched into a per-thread cache under a token kept in cacheToken; clearAtEndOfDocument
 * later releases that token. Between the two, getValue resolves the cell mapped at a data index
 * and walks the requested schema type up to an XML Schema built-in. It then converts the cell into
 * a string, scaled and rounded decimal, boolean, date or time value, appending its steps to the
 * fact history.
 */
package com.elbeno.xbrl.google.mapper.source;

import com.google.gdata.data.spreadsheet.Cell;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.source.worksheet.AbstractWorksheetDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.tools.google.GoogleDataCache;
import com.elbeno.xbrl.tools.google.GoogleRSCell;
import com.elbeno.xbrl.tools.google.GoogleRSWorkbook;
import com.elbeno.xbrl.tools.google.GoogleSheetPoint;
import com.elbeno.xbrl.tools.google.GoogleSheetPointFactory;
import com.elbeno.xbrl.util.workbooks.InvalidSheetPointException;
import com.elbeno.xbrl.util.workbooks.SheetPointAccessException;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;

import java.math.BigDecimal;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleDataSource extends AbstractWorksheetDataSource {

	private Log log = LogFactory.getLog(GoogleDataSource.class);

	/**
	 * Fixed-point format with 32 fraction digits and US symbols, so the text always parses as a
	 * BigDecimal even when the default locale uses a comma separator; 1.5 formats as 1.5 followed
	 * by 31 zeros.
	 */
	private static DecimalFormat nf =
		new DecimalFormat("################################.00000000000000000000000000000000",
		new DecimalFormatSymbols(Locale.US));
	/**
	 * Integer-only counterpart used for whole multipliers, giving text of scale zero such as 1000
	 * for 1000.0.
	 */
	private static DecimalFormat nf2 =
		new DecimalFormat("################################", new DecimalFormatSymbols(Locale.US));

	// allows cleanup of worksheet cache after document ends
	private String cacheToken = null;

	// ---------------------------------------------------------------------------------------

	@Override
	public void startOfDocument(XBRLInstance xbrlInstance, Object[] data, DTSLoadingBarInterface loadingBar)
			throws MapException {
		GoogleRSWorkbook wb = null;

		Vector<GoogleRSWorkbook> workbooks = new Vector<GoogleRSWorkbook>();

		// Accepts both wrapped workbooks and raw SpreadsheetEntry objects and ignores any other
		// element of data; wb ends up holding the last workbook found.
		for (Object ds : data) {
			if (ds instanceof GoogleRSWorkbook) {
				wb = (GoogleRSWorkbook) ds;
				workbooks.add(wb);
			} else if (ds instanceof SpreadsheetEntry) {
				wb = new GoogleRSWorkbook((SpreadsheetEntry) ds);
				workbooks.add(wb);
			}
		}

		 // Each collected workbook is prepared before any cells are fetched.
		 for (GoogleRSWorkbook target : workbooks) {
			 startOfDocumentPrepareWorkbook(xbrlInstance, target, loadingBar);
		}


		// Skipped when data held no workbook, which leaves cacheToken null; otherwise every mapped
		// cell reference is grouped by sheet name so GoogleDataCache can query each sheet's cells
		// in one batch.
		if (wb != null) {
			Map<String, Set<GoogleSheetPoint>> sheets = new HashMap<String, Set<GoogleSheetPoint>>();

			for (ClsMapInfo mapInfo : (List<ClsMapInfo>) (List) vPointers) {
				GoogleSheetPoint sp;
				try {
					sp = new GoogleSheetPoint(mapInfo.getCellRef());
				} catch (InvalidSheetPointException ex) {
					// A reference that does not parse as a sheet point is left out of the prefetch
					// instead of failing the document.
					continue;
				}

				Set<GoogleSheetPoint> sheet = sheets.get(sp.getSheetName());
				if (sheet == null) {
					sheet = new HashSet<GoogleSheetPoint>();
					sheets.put(sp.getSheetName(), sheet);
				}
				sheet.add(sp);
			}

			// Only the last workbook in data is fetched; the returned token is kept so
			// clearAtEndOfDocument drops exactly this entry.
			cacheToken = GoogleDataCache.addToCache(sheets, wb.getWorkbook());
		}
	}

	// ---------------------------------------------------------------------------------------

	public SheetPointFactory getSheetPointFactory() {
		return new GoogleSheetPointFactory();
	}

	/**
	 * Normalises one input to a GoogleRSWorkbook, wrapping a SpreadsheetEntry and passing a
	 * workbook through; null and any other type raise MapException.
	 */
	public Object getSampleData(Object data) throws MapException {

		String msg =
			"\ninput is not recognized as valid source. Valid sources are: "
				+ "an instance of com.google.gdata.data.spreadsheet.SpreadsheetEntry or an "
				+ "instance of com.elbeno.xbrl.tools.google.GoogleRSWorkbook.";

		if (data instanceof SpreadsheetEntry) {
			return new GoogleRSWorkbook((SpreadsheetEntry) data);
		} else if (data instanceof GoogleRSWorkbook) {
			return data;
		} else {
			throw new MapException("Input data cannot be transformed into a Google Spreadsheet."  + msg);
		}
	}

	/**
	 * Removes this document's cached cells from the current thread and resets the token, so a
	 * second call does nothing.
	 */
	protected void clearAtEndOfDocument() {
		if(cacheToken != null) {
			GoogleDataCache.removeCacheToken(cacheToken);
			cacheToken = null;
		}
	}


	/**
	 * Converts the cell mapped at dataIndex into the Saxon value kind that simpleType needs,
	 * returning null for a cell whose value is null.
	 */
	public AtomicValue getValue(String sheetPoint, int dataIndex, XBRLContext context, SimpleType simpleType)
		throws MapException
	{
		ClsMapInfoBySheetPoint mapInfo;
		Cell cell = null;

		boolean isString = false;
		boolean isDecimal = false;
		boolean isDate = false;
		boolean isTime = false;
		boolean isBoolean = false;


		// ---------------------------------------------------------------------------------------
		// Determine type of data
		boolean needToCheck = true;
		SchemaType type = simpleType;

		// Walks from simpleType through its base types until a name in the XML Schema namespace is
		// recognised; for example, a type restricting xs:decimal stops one step up with isDecimal
		// set. Duration stops the walk with no flag, so it reaches the final string branch.
		while (needToCheck && type != null) {
			String name = type.getName();
			if ("http://www.w3.org/2001/XMLSchema".equals(type.getTargetNamespace())) {
				if (("string".equals(name)) || ("anyURI".equals(name)) || ("gYear".equals(name))
						|| ("gDay".equals(name)) || ("gYearMonth".equals(name)) || ("gMonthDay".equals(name))
						|| ("gMonth".equals(name))) {
					isString = true;
					needToCheck = false;
				} else if (("decimal".equals(name)) || ("float".equals(name)) || ("double".equals(name))) {
					isDecimal = true;
					needToCheck = false;
				} else if ("date".equals(name)) {
					isDate = true;
					needToCheck = false;
				} else if ("time".equals(name)) {
					isTime = true;
					needToCheck = false;
				} else if ("boolean".equals(name)) {
					isBoolean = true;
					needToCheck = false;
				} else if (("duration".equals(name))) {
					// duration is treated like a string
					needToCheck = false;
				}
			}
			if (needToCheck) { // continue with the base type
				type = type.getBaseType();
			}

			// Running out of base types logs an error and leaves every flag false, so the value is
			// later returned as a string.
			if (type == null) {
				log.error("Cannot identify basic type based on type name " + simpleType.getName());
				break;
			}
		}
		// ---------------------------------------------------------------------------------------


		mapInfo = vData.get(dataIndex);
		boolean isFile = false;
		// With the readFile method the cell holds a file path rather than the value; either way,
		// the cell reference goes into the history and becomes the tooltip.
		if (mapInfo != null) {

			if ("readFile".equals(mapInfo.getMapInfo().getMethod())) {
				isFile = true;
			}
			String dataFile = "";
			if (sDataFile != null) {
				dataFile = " (" + sDataFile + ")";
			}

			historyAboutFactCreation.append(
				(isFile
					? Messages.getString("ExcelDataSource.DATAFILE")
					: Messages.getString("ExcelDataSource.DATACELL"))
						+ " "
						+ mapInfo.getPoint().toString()
						+ dataFile);


			toolTip = mapInfo.getPoint().toString();
		}

		try {
			GoogleRSCell rsCell = (GoogleRSCell) mapInfo.getPoint().getCell();
			cell = rsCell.getCell();
		} catch (SheetPointAccessException ex) {
			// can't happen
		}

		// An empty cell produces no value before any type conversion is tried.
		if (cell.getValue() == null) {
			return null;
		}

		String file;
		URI uriOfExcelFile;
		try {
			if (isString) {
				if (isFile) {
					file = cell.getValue();
					// The path in the cell is resolved against the configuration file's URI, so a
					// relative path is read from beside that file.
					uriOfExcelFile = uriOfConfigFile.resolve(file);

					String content = readFileContentAsString(uriOfExcelFile);
					if (content == null) {
						historyAboutFactCreation.append(
							" File " + uriOfExcelFile.toString() + " does not exist!");
						return null; // to allow optional items
					}
					return new StringValue(content);
				}

				return new StringValue(cell.getValue());
			} else if (isDecimal) {
				BigDecimal original = null;
				double cellValue = cell.getDoubleValue();

				historyAboutFactCreation.append(
					" " + Messages.getString("ExcelDataSource.VALUEOBTAINED") + ": " + cellValue);

				// with the blank cell policy a zero value yields no fact
				if (mapInfo.getMapInfo().getZeroValuePolicy().equals(ZeroValuePolicyType.BLANKCELL)) {
					if (cellValue == 0.0) {
						return null;
					}
				}

				if (original == null) {
					original = new BigDecimal(nf.format(cellValue));
				}
				BigDecimal mult;
				// Whole multipliers are formatted without fraction digits so the product keeps
				// scale 32. For 1.5 times 1000 the scales add as 32 + 0, whereas a fractional
				// multiplier such as 0.5 also gets 32 digits and the product has scale 64 before
				// rounding.
				if (Math.abs(mapInfo.getMapInfo().getMult()) % 1.0 == 0.0) {
					mult = new BigDecimal(nf2.format(mapInfo.getMapInfo().getMult()));
				} else {
					mult = new BigDecimal(nf.format(mapInfo.getMapInfo().getMult()));
				}

				BigDecimal result = original.multiply(mult);

				DecimalValue value = applyRounding(result, mapInfo.getMapInfo().getRound());

				historyAboutFactCreation.append(
					", " + Messages.getString("ExcelDataSource.VALUEPRODUCED") + ": " + value);

				return value;
			} else if (isBoolean) {
				Boolean b = null;
				// Boolean.valueOf gives true only for the text true, ignoring case; any other cell
				// text becomes false.
				return BooleanValue.get(Boolean.valueOf(cell.getValue()));
			} else if(isDate || isTime){
				double dv = cell.getDoubleValue();

				int days = (int)Math.floor(dv);
				// Splits the spreadsheet serial number into whole days and the fraction of a day
				// in milliseconds, rounded to nearest: 45000.5 gives days 45000 and 43200000 ms,
				// which is noon.
				int fractionInMilliseconds = (int)((dv-days)*(24*60*60*1000)+0.5);

				// Spreadsheet serial dates count a non-existent 29 February 1900,
				// so serials from 61 on are shifted back by one day.
				GregorianCalendar calendar = new GregorianCalendar();
				int offset = -1;
				// Serial 1 maps to day 1 of January 1900. With offset -1, serial 61 becomes day 60
				// of January, which the lenient calendar rolls over to 1 March 1900; day counts
				// past January and milliseconds past one day are normalised the same way.
				if(days < 61){
					offset = 0;
				}

				calendar.set(1900, Calendar.JANUARY, days + offset, 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, fractionInMilliseconds);

				// The same calendar feeds either a time or a date value, depending on which flag
				// the type walk set.
				return isTime ? new TimeValue(calendar, Integer.MIN_VALUE) : new DateValue(calendar, Integer.MIN_VALUE);
			}
			else  {
				// Reached for duration, for unrecognised types and when no type was identified;
				// the raw cell text is returned.
				return new StringValue(cell.getValue());
			}
		} catch (IllegalStateException e) {
			// Errors raised by the conversions are rethrown as MapException naming the cell.
			throw new MapException("Excel cell is:" + mapInfo.getPoint().toString(), e);
		} catch (NumberFormatException e) {
			throw new MapException("Excel cell is:" + mapInfo.getPoint().toString(), e);
		}
	}

	/**
	 * Returns the cell reference recorded by the latest getValue call that found mapping info.
	 */
	public String getTooltip() {
		return toolTip;
	}


	/**
	 * Empty: the container is not used by this source.
	 */
	public void setContainer(DTSContainer dtscontainer) {
	}
}
