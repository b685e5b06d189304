/*
 * Stand-in for the Google Spreadsheets (gdata v3) server, which is gone. It is a subclass of gdata's real
 * SpreadsheetService (com.google.gdata.client.Service) that answers the worksheets feed, the cells feed, worksheet
 * title queries, cell range queries and cell batch queries from a local spreadsheet file (.xlsx or .xls, read with
 * POI) instead of the network. Formula cells give their computed values.
 */
package com.elbeno.gdata.standin;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

import com.google.gdata.client.Query;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.IFeed;
import com.google.gdata.data.ILink;
import com.google.gdata.data.OutOfLineContent;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.batch.BatchStatus;
import com.google.gdata.data.batch.BatchUtils;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetFeed;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

public class LocalSpreadsheetService extends SpreadsheetService {

	private static final String WORKSHEETS_REL = "http://schemas.google.com/spreadsheets/2006#worksheetsfeed";
	private static final String CELLS_REL = "http://schemas.google.com/spreadsheets/2006#cellsfeed";
	private static final String BATCH_REL = "http://schemas.google.com/g/2005#batch";
	private static final Pattern CELLS_URL = Pattern.compile(".*/worksheets/(\\d+)/cells(/batch)?");
	private static final Pattern RC = Pattern.compile("R(\\d+)C(\\d+)$");

	private final File file;
	private final Workbook workbook;
	private final FormulaEvaluator evaluator;
	private final DataFormatter formatter = new DataFormatter();
	private final String base;

	/** Serves the spreadsheet file named by the user. */
	public LocalSpreadsheetService(File spreadsheet) throws IOException {
		super("local-spreadsheet-stand-in");
		this.file = spreadsheet;
		try {
			this.workbook = WorkbookFactory.create(spreadsheet, null, true);
		} catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
			throw new IOException("Not a spreadsheet: " + spreadsheet, e);
		}
		this.evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		this.base = spreadsheet.toURI().toString();
	}

	/** The entry of the served spreadsheet, as the spreadsheets feed of the server would give it. */
	public SpreadsheetEntry getSpreadsheetEntry() {
		SpreadsheetEntry e = new SpreadsheetEntry();
		e.setService(this);
		e.setTitle(new PlainTextConstruct(file.getName()));
		e.addLink(WORKSHEETS_REL, ILink.Type.ATOM, worksheetsUrl());
		OutOfLineContent c = new OutOfLineContent();
		c.setUri(worksheetsUrl());
		e.setContent(c);
		return e;
	}

	private String worksheetsUrl() {
		return base + "/worksheets";
	}

	private String cellsUrl(int sheet) {
		return worksheetsUrl() + "/" + sheet + "/cells";
	}

	@Override
	public <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass) throws IOException, ServiceException {
		String url = feedUrl.toString();
		if (url.equals(worksheetsUrl()) && feedClass.isAssignableFrom(WorksheetFeed.class)) {
			return feedClass.cast(worksheets(null));
		}
		Matcher m = CELLS_URL.matcher(url);
		if (m.matches() && m.group(2) == null && feedClass.isAssignableFrom(CellFeed.class)) {
			int sheet = sheetIndex(m);
			return feedClass.cast(cells(sheet, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE));
		}
		throw new ResourceNotFoundException("No feed " + url + " in " + file);
	}

	@Override
	public <F extends IFeed> F query(Query query, Class<F> feedClass) throws IOException, ServiceException {
		String url = query.getFeedUrl().toString();
		if (url.equals(worksheetsUrl()) && feedClass.isAssignableFrom(WorksheetFeed.class)) {
			return feedClass.cast(worksheets(query.getStringCustomParameter("title")));
		}
		Matcher m = CELLS_URL.matcher(url);
		if (m.matches() && m.group(2) == null && feedClass.isAssignableFrom(CellFeed.class)) {
			int sheet = sheetIndex(m);
			// Only the range parameter is read here. The cell feed's min-row, max-row, min-col,
			// max-col and return-empty parameters, which the Google server honoured, are ignored.
			// A query that sets them without a range therefore gets every non-empty cell of the
			// sheet.
			String range = query.getStringCustomParameter("range");
			if (range == null) {
				return feedClass.cast(cells(sheet, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE));
			}
			String[] ends = range.split(":");
			CellReference from = new CellReference(ends[0]);
			CellReference to = new CellReference(ends[ends.length - 1]);
			return feedClass.cast(cells(sheet, from.getRow(), to.getRow(), from.getCol(), to.getCol()));
		}
		throw new ResourceNotFoundException("No feed " + url + " in " + file);
	}

	/** Batch QUERY of cells: each entry's id ends in RnCm (1-based); the answer holds the cell's values. */
	@Override
	public <F extends IFeed> F batch(URL feedUrl, F inputFeed) throws IOException, ServiceException {
		// Every entry is answered as a cell query with status 200, whatever batch operation it
		// carries. The Google server also applied update operations from a cells batch; this stub
		// neither writes them to the file nor rejects them.
		Matcher m = CELLS_URL.matcher(feedUrl.toString());
		if (!m.matches() || m.group(2) == null || !(inputFeed instanceof CellFeed)) {
			throw new ResourceNotFoundException("No batch feed " + feedUrl + " in " + file);
		}
		Sheet sheet = workbook.getSheetAt(sheetIndex(m));
		CellFeed result = new CellFeed();
		for (CellEntry in : ((CellFeed) inputFeed).getEntries()) {
			Matcher rc = RC.matcher(in.getId());
			if (!rc.find()) {
				throw new ServiceException("Bad cell id " + in.getId());
			}
			int row = Integer.parseInt(rc.group(1)) - 1;
			int col = Integer.parseInt(rc.group(2)) - 1;
			CellEntry out = entry(sheet, row, col);
			out.setId(in.getId());
			BatchUtils.setBatchId(out, BatchUtils.getBatchId(in));
			BatchStatus status = new BatchStatus();
			status.setCode(HttpURLConnection.HTTP_OK);
			status.setReason("Success");
			out.addExtension(status);
			result.getEntries().add(out);
		}
		return feedClass(inputFeed).cast(result);
	}

	@SuppressWarnings("unchecked")
	private static <F> Class<F> feedClass(F feed) {
		return (Class<F>) feed.getClass();
	}

	private int sheetIndex(Matcher m) throws ServiceException {
		int n = Integer.parseInt(m.group(1));
		if (n >= workbook.getNumberOfSheets()) {
			throw new ResourceNotFoundException("No worksheet " + n + " in " + file);
		}
		return n;
	}

	private WorksheetFeed worksheets(String title) throws MalformedURLException {
		WorksheetFeed feed = new WorksheetFeed();
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet s = workbook.getSheetAt(i);
			if (title != null && !title.equals(s.getSheetName())) {
				continue;
			}
			// The column count is fixed at 26, while the server gave each worksheet's own column
			// count. The row count is the last row POI holds plus one.
			WorksheetEntry w = new WorksheetEntry(s.getLastRowNum() + 1, 26);
			w.setService(this);
			w.setTitle(new PlainTextConstruct(s.getSheetName()));
			w.addLink(CELLS_REL, ILink.Type.ATOM, cellsUrl(i));
			OutOfLineContent c = new OutOfLineContent();
			c.setUri(cellsUrl(i));
			w.setContent(c);
			feed.getEntries().add(w);
		}
		return feed;
	}

	/** The non-empty cells of a sheet in the given range (0-based, inclusive), with the batch link. */
	private CellFeed cells(int sheetIndex, int minRow, int maxRow, int minCol, int maxCol) {
		Sheet sheet = workbook.getSheetAt(sheetIndex);
		CellFeed feed = new CellFeed();
		feed.setService(this);
		feed.addLink(BATCH_REL, ILink.Type.ATOM, cellsUrl(sheetIndex) + "/batch");
		for (Row r : sheet) {
			if (r.getRowNum() < minRow || r.getRowNum() > maxRow) {
				continue;
			}
			for (Cell c : r) {
				if (c.getColumnIndex() < minCol || c.getColumnIndex() > maxCol || c.getCellTypeEnum() == CellType.BLANK) {
					continue;
				}
				CellEntry e = entry(sheet, r.getRowNum(), c.getColumnIndex());
				e.setId(cellsUrl(sheetIndex) + "/R" + (r.getRowNum() + 1) + "C" + (c.getColumnIndex() + 1));
				feed.getEntries().add(e);
			}
		}
		return feed;
	}

	/** A cell as the server gives it: 1-based row and column, input value, numeric value and shown value. */
	private CellEntry entry(Sheet sheet, int row, int col) {
		Row r = sheet.getRow(row);
		Cell c = r == null ? null : r.getCell(col);
		String input = "";
		Number number = null;
		String shown = "";
		if (c != null) {
			CellType type = c.getCellTypeEnum();
			if (type == CellType.FORMULA) {
				input = "=" + c.getCellFormula();
				CellValue v = evaluator.evaluate(c);
				if (v.getCellTypeEnum() == CellType.NUMERIC) {
					number = Double.valueOf(v.getNumberValue());
				}
				shown = formatter.formatCellValue(c, evaluator);
			} else {
				shown = formatter.formatCellValue(c);
				input = shown;
				if (type == CellType.NUMERIC) {
					number = Double.valueOf(c.getNumericCellValue());
				}
			}
		}
		return new CellEntry(com.google.gdata.data.spreadsheet.Cell.createFullCell(row + 1, col + 1, input, number, shown));
	}
}
