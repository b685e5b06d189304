package com.elbeno.xbrl.tools.excel;

import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.workbooks.InvalidSheetPointException;
import com.elbeno.xbrl.util.workbooks.SheetPoint;
import com.elbeno.xbrl.util.workbooks.SheetPointAccessException;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * A position on a sheet, given by sheet, 0-based row and column, or by a cell name. The POI cell
 * is looked up lazily and cached; any move clears the cache.
 */
public class ExcelSheetPoint implements SheetPoint, Cloneable {

	private Sheet sh;

	/**
	 * -1 means no column has been set yet, as when the point names only a sheet.
	 */
	private short col = -1;

	private int row = -1;

	private Cell cell = null;

	private String sheetName = null;

	private String cellName = null;

	/**
	 * Characters that make getSheetName() wrap the sheet name in single quotes.
	 */
	private static char[] escapedChars = new char[] { ' ', ')', '(', '\'', '-', '+', '=', '&', '/', '$', '#', '@',
			'<', '>', '_', ',', '.', ';', ':', '{', '}', '*', '^', '?', '¿', '!', '¡', 'º', 'ª', '|', '"' };

	/**
	 * Prints the 1-based row number as a plain integer, with no grouping or decimals.
	 */
	private static DecimalFormat df = new DecimalFormat("##############");

	public ExcelSheetPoint(String point, Workbook wb) throws InvalidSheetPointException {
		processPoint(point, wb);
	}

	public static ExcelSheetPoint make(String point, Workbook workbook) throws InvalidSheetPointException {
		return new ExcelSheetPoint(point, workbook);
	}

	/**
	 * Process point
	 * 
	 * @param point
	 * @param wb
	 * @throws InvalidSheetPointException
	 */
	private void processPoint(String point, Workbook wb) throws InvalidSheetPointException {
		// Dropping '$' makes absolute references such as Sheet1!$B$3 parse the same as Sheet1!B3.
		String dworkbookLess = point.replace("$", "");

		int ideclaration = dworkbookLess.indexOf('!');

		// Without '!', the whole text is the sheet name, and row and column stay at -1.
		if (ideclaration < 0) {
			ideclaration = dworkbookLess.length();
		}

		sheetName = dworkbookLess.substring(0, ideclaration);

		// remove single quotes from sheet name
		cleanSheetName();

		// The lookup uses the unquoted name, so cleanSheetName() must run first.
		sh = wb.getSheet(sheetName);

		if (sh == null) {
			throw new InvalidSheetPointException(sheetName + " sheet name not found", this);
		}

		// row and col specified
		if (ideclaration < dworkbookLess.length()) {
			String scellDeclaration = dworkbookLess.substring(ideclaration + 1);
			// check if its a name
			int idx = wb.getNameIndex(scellDeclaration);
			// A defined name is replaced by its formula and parsed again. The recursive call
			// overwrites sheetName and sh with the values from that formula.
			if (idx >= 0) {
				Name name = wb.getNameAt(idx);
				// A NullPointerException while reading the name's formula is reported as an
				// invalid point.
				try {
					point = name.getRefersToFormula();
				} catch (NullPointerException e) {
					throw new InvalidSheetPointException(point + " cannot be processed!", this);
				}
				// a formula without sheet refers to the current sheet
				if (point.indexOf('!') < 0) {
					point = sheetName + '!' + point;
				}
				processPoint(point, wb);
			} else {
				setRowCol(scellDeclaration);
			}
		}
	}

	/**
	 * A name starting with a quote loses its first and last characters, e.g. "'My Sheet'" becomes
	 * "My Sheet".
	 */
	private void cleanSheetName() {
		if (sheetName.startsWith("'")) {
			sheetName = sheetName.substring(1, sheetName.length() - 1);
		}
	}

	/**
	 * No check is made that row and col lie inside the sheet.
	 */
	public ExcelSheetPoint(String sheetName, Sheet wb, int row, short col) {
		this.sheetName = sheetName;
		cleanSheetName();
		this.sh = wb;
		this.row = row;
		this.col = col;
	}

	/**
	 * Needs the "Sheet!Cell" form. No workbook is given, so sh stays null and getCell() throws
	 * until a sheet is set.
	 */
	public ExcelSheetPoint(String point) throws InvalidSheetPointException {
		String dworkbookLess = point.replace("$", "");

		int ideclaration = dworkbookLess.indexOf('!');

		if (ideclaration < 0) {
			ideclaration = dworkbookLess.length();
		}

		sheetName = dworkbookLess.substring(0, ideclaration);

		// remove single quotes from sheet name
		cleanSheetName();

		setRowCol(ideclaration < dworkbookLess.length() ? dworkbookLess.substring(ideclaration + 1) : null);
	}

	public ExcelSheetPoint(String sheetName, Sheet sheet, String cellName) throws InvalidSheetPointException {
		this.sheetName = sheetName;
		cleanSheetName();
		this.sh = sheet;
		setRowCol(cellName);
	}

	/**
	 * Splits at the first digit, e.g. "B3" gives column 1 and row 2. Text with no digits, or a
	 * column that overflows, is kept as a cell name with row and column unchanged.
	 */
	private void setRowCol(String cellName) throws InvalidSheetPointException {
		if (cellName == null) {
			throw new InvalidSheetPointException("Invalid sheet format", ExcelSheetPoint.this);
		}
		int firstnumberidx = 0;
		int len = cellName.length();
		if (len == 0) {
			throw new InvalidSheetPointException("Invalid sheet format", ExcelSheetPoint.this);
		}
		for (firstnumberidx = 0; firstnumberidx < len; firstnumberidx++) {
			if (Character.isDigit(cellName.charAt(firstnumberidx))) {
				break;
			}
		}
		try {
			setCol(charsToShort(cellName.substring(0, firstnumberidx)));
			String srow = cellName.substring(firstnumberidx);
			if (srow == null || "".equals(srow)) {
				throw new InvalidSheetPointException(cellName + " is a range, not a point", ExcelSheetPoint.this);
			}
			// The text after the letters must be an integer. Anything else raises
			// NumberFormatException, which this method does not catch.
			setRow(Integer.valueOf(srow) - 1);
		} catch (InvalidSheetPointException e) {
			// any letter
			// assume a name
			this.cellName = cellName;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Only row, column and the unquoted sheet name count, so points from different workbooks
		// can be equal. Moving a point changes its hash, so don't move a point while it is a key
		// in a hash collection.
		final int prime = 31;
		int result = 1;
		result = prime * result + col;
		result = prime * result + row;
		result = prime * result + ((sheetName == null) ? 0 : sheetName.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ExcelSheetPoint))
			return false;
		final ExcelSheetPoint other = (ExcelSheetPoint) obj;
		if (col != other.col)
			return false;
		if (row != other.row)
			return false;
		if (sheetName == null) {
			if (other.sheetName != null)
				return false;
		} else if (!sheetName.equals(other.sheetName))
			return false;
		return true;
	}

	/**
	 * Bijective base 26, 0-based. "A" gives 0, "Z" gives 25, "AA" gives 26, and "AB" gives
	 * 1*26+2-1 = 27. An empty string gives -1.
	 */
	private short charsToShort(String chars) throws InvalidSheetPointException {
		String upper = chars.toUpperCase();
		int val = 0;
		for (int i = 0; i < upper.length(); i++) {
			double toadd = (upper.charAt(i) - 64) * Math.pow(26, (upper.length() - i - 1));
			if (toadd > Short.MAX_VALUE) {
				throw new InvalidSheetPointException("Column " + chars + " overflow", ExcelSheetPoint.this);
			}
			val += toadd;
			if (val - 1 > Short.MAX_VALUE) {
				throw new InvalidSheetPointException("Column " + chars + " overflow", ExcelSheetPoint.this);
			}
		}
		return (short) (val - 1);
	}

	/**
	 * Inverse of charsToShort: 27 gives "AB" and 26 gives "AA". Each letter takes one off its
	 * digit because base 26 here has no zero.
	 */
	public static String shortToChars(short s) {
		StringBuilder out = new StringBuilder();
		for (int v = s + 1; v > 0; v = (v - 1) / 26) {
			out.insert(0, (char) (65 + (v - 1) % 26));
		}
		return out.toString();
	}

	/**
	 * Clone this instance
	 * 
	 * @return cloned ExcelSheetPoint instance
	 */
	@Override
	public ExcelSheetPoint clone() {
		// getSheetName() may return a quoted name. The constructor strips the quotes again, so the
		// clone keeps the same stored name. The cached POI cell is shared, not looked up again.
		ExcelSheetPoint sp = new ExcelSheetPoint(getSheetName(), getSheet().getSheet(), getRow(), getCol());
		sp.cell = cell;
		return sp;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getSheetName());
		sb.append("!");
		// A point parsed as a name prints that name instead of coordinates.
		if (getCellName() != null) {
			sb.append(getCellName());
		} else {
			sb.append(getCellCoordinates());
		}
		return sb.toString();
	}

	/**
	 * Get a cell coordinates on sheet.
	 * 
	 * @return a concatenated string with column letter and row number on sheet.
	 */
	public String getCellCoordinates() {
		StringBuilder sb = new StringBuilder();
		sb.append(shortToChars(col));
		sb.append(df.format(row + 1L));
		return sb.toString();
	}

	/**
	 * Get the sheet name, quoted when it contains special characters or starts
	 * with a digit.
	 * 
	 * @return the sheet name
	 */
	public String getSheetName() {
		if (sheetName == null || sheetName.isEmpty()) {
			return sheetName;
		}
		boolean mustEnterWithAposes = false;
		for (char escChar : escapedChars) {
			// A special character anywhere in the name, or a leading digit, needs quotes.
			if (sheetName.indexOf(escChar) >= 0) {
				mustEnterWithAposes = true;
				break;
			}
		}
		mustEnterWithAposes = mustEnterWithAposes || (sheetName.length() > 0 && Character.isDigit(sheetName.charAt(0)));
		if (mustEnterWithAposes) {
			return '\'' + sheetName + '\'';
		} else {
			return sheetName;
		}
	}

	/**
	 * Similar to getStringCellValue but formatted for the cell style of the given
	 * sheet point
	 * 
	 * @return a string version of this cell.
	 * @throws a
	 *             SheetPointAccessException when cell content does not match.
	 */
	public String getContentAsString() throws SheetPointAccessException {
		// retrieve cell content
		switch (getCell().getCell().getCellTypeEnum()) {
		// Numbers go through DataFormatter, so the text follows the cell's display format.
		case NUMERIC:
			return new DataFormatter().formatCellValue(getCell().getCell());
		case STRING:
			// Text goes through getContent(), so a value naming a macro variable is replaced by
			// that variable's content.
			return getContent().getString();
		case BOOLEAN:
			return Boolean.toString(getCell().getCell().getBooleanCellValue());
		case BLANK:
			return "";
		// An error cell gives the literal "Error". A formula whose cached result is an error falls
		// out of the switch and throws.
		case ERROR:
			return "Error";
		case FORMULA:
			// handle formulas
			switch (getCell().getCell().getCachedFormulaResultTypeEnum()) {
			case NUMERIC:
				// A formula is not evaluated again: its cached number is formatted with the cell's
				// format, or with String.valueOf when POI gives no format.
				Format fmt = new DataFormatter().createFormat(cell);
				double dvalue = cell.getNumericCellValue();
				return fmt == null ? String.valueOf(dvalue) : fmt.format(new Double(dvalue));
			case STRING:
				return getContent().getString();
			case BOOLEAN:
				return Boolean.toString(getCell().getCell().getBooleanCellValue());
			}
		}
		throw new SheetPointAccessException("Cannot get the value on cell " + getCell().toString() + " cell type error.",
				this);
	}

	/**
	 * Return the current cell content as a boolean value.
	 * 
	 * @return a boolean value of the current cell or false if could not be parsed.
	 * @throws SheetPointAccessException
	 *             when cell content does not match.
	 */
	public boolean getContentAsBoolean() throws SheetPointAccessException {
		try {
			// retrieve cell content
			switch (getCell().getCell().getCellTypeEnum()) {
			// Any non-zero number is true. Text is true only for "true", ignoring case.
			case NUMERIC:
				return getCell().getCell().getNumericCellValue() != 0.0;
			case STRING:
				return Boolean.parseBoolean(getContent().getString());
			case BOOLEAN:
				return getCell().getCell().getBooleanCellValue();
			case BLANK:
				return false;
			case ERROR:
				return false;
			case FORMULA:
				// handle formulas
				switch (getCell().getCell().getCachedFormulaResultTypeEnum()) {
				case NUMERIC:
					return getCell().getCell().getNumericCellValue() != 0.0;
				case STRING:
					return Boolean.parseBoolean(getContent().getString());
				case BOOLEAN:
					return getCell().getCell().getBooleanCellValue();
				}
			}
		} catch (IllegalStateException ex) {
			throw new SheetPointAccessException(
					"Cannot get the value on cell " + getCell().toString() + " " + ex.getMessage() + " .", this);
		} catch (NumberFormatException ex) {
			throw new SheetPointAccessException(
					"Cannot get the value on cell " + getCell().toString() + " " + ex.getMessage() + " .", this);
		}
		throw new SheetPointAccessException("Cannot get the value on cell " + getCell().toString() + " cell type error.",
				this);
	}

	/**
	 * Get the current cell content as a Date object
	 * 
	 * @return a Date object. If type is not numeric or text representing date, and
	 *         exception will be thrown.
	 * @throws SheetPointAccessException
	 *             on underlying POI errors and on date conversion.
	 */
	public Date getContentAsDate() throws SheetPointAccessException {
		try {
			// retrieve cell content
			switch (getCell().getCell().getCellTypeEnum()) {
			// POI reads a number as a date serial. Text must be an ISO 8601 date, and a null parse
			// result throws.
			case NUMERIC:
				return getCell().getCell().getDateCellValue();
			case STRING:
				String value = getContent().getString();
				GregorianCalendar ret = XBRLPeriod.iso8601(value, false);
				if (ret == null) {
					throw new SheetPointAccessException(
							"Cannot convert value on cell " + getCell().toString()
									+ " to a valid date, value was: " + value + " and value format is a ISO8601 YYYY-MM-DD",
							this);
				}
				return ret.getTime();
			// Boolean, blank and error cells give the epoch, Date(0), not an exception.
			case BOOLEAN:
				return new Date(0);
			case BLANK:
				return new Date(0);
			case ERROR:
				return new Date(0);
			case FORMULA:
				// handle formulas
				switch (getCell().getCell().getCachedFormulaResultTypeEnum()) {
				case NUMERIC:
					return getCell().getCell().getDateCellValue();
				case STRING:
					String fvalue = getContent().getString();
					GregorianCalendar fret = XBRLPeriod.iso8601(fvalue, false);
					if (fret == null) {
						throw new SheetPointAccessException(
								"Cannot convert value on cell " + getCell().toString()
										+ " to a valid date, value was: " + fvalue + " and value format is a ISO8601 YYYY-MM-DD",
								this);
					}
					return fret.getTime();
				case BOOLEAN:
					return new Date(0);
				}
			}
		} catch (IllegalStateException ex) {
			throw new SheetPointAccessException(
					"Cannot get the value on cell " + getCell().toString() + " " + ex.getMessage() + " .", this);
		} catch (NumberFormatException ex) {
			throw new SheetPointAccessException(
					"Cannot get the value on cell " + getCell().toString() + " " + ex.getMessage() + " .", this);
		}
		throw new SheetPointAccessException("Cannot get the value on cell " + getCell().toString() + " cell type error.",
				this);
	}

	/**
	 * Return the current cell content as a boolean value or throw an exception if
	 * not able.
	 * 
	 * @return a boolean value of the current cell or false if could not be parsed.
	 * @throws SheetPointAccessException
	 *             when cell content does not match
	 */
	public boolean getContentAsBoolean(boolean throwOnBlank, boolean throwOnError) throws SheetPointAccessException {
		return getContentAsBoolean(throwOnBlank, false, throwOnError, false);
	}

	public boolean getContentAsBoolean(boolean throwOnBlank, boolean blankDef, boolean throwOnError,
			boolean errorDef) throws SheetPointAccessException {
		try {
			// retrieve cell content
			switch (getCell().getCell().getCellTypeEnum()) {
			case NUMERIC:
				return getCell().getCell().getNumericCellValue() != 0.0;
			case STRING: {
				// Unlike the one-argument version, this trims the text and also accepts "yes",
				// ignoring case.
				String s = getContent().getString().trim();
				return (s.equalsIgnoreCase("yes")) ? Boolean.TRUE : Boolean.parseBoolean(s);
			}
			case BOOLEAN:
				return getCell().getCell().getBooleanCellValue();
			case BLANK:
				if (throwOnBlank) {
					throw new SheetPointAccessException("Cannot read cell content", this);
				}
				return blankDef;
			case ERROR:
				if (throwOnError) {
					throw new SheetPointAccessException("Cannot read cell content", this);
				}
				return errorDef;
			case FORMULA:
				// handle formulas
				switch (getCell().getCell().getCachedFormulaResultTypeEnum()) {
				case NUMERIC:
					return getCell().getCell().getNumericCellValue() != 0.0;
				case STRING: {
					String s = getContent().getString().trim();
					return (s.equalsIgnoreCase("yes")) ? Boolean.TRUE : Boolean.parseBoolean(s);
				}
				case BOOLEAN:
					return getCell().getCell().getBooleanCellValue();
				}
			}
		} catch (IllegalStateException ex) {
			throw new SheetPointAccessException(
					"Cannot get the value on cell " + getCell().toString() + " " + ex.getMessage() + " .", this);
		} catch (NumberFormatException ex) {
			throw new SheetPointAccessException(
					"Cannot get the value on cell " + getCell().toString() + " " + ex.getMessage() + " .", this);
		} catch (SheetPointAccessException e) {
			if (throwOnBlank || (throwOnError && cell != null && cell.getCellTypeEnum() == CellType.ERROR)) {
				throw e;
			} else {
				return blankDef;
			}
		}
		throw new SheetPointAccessException("Cannot get the value on cell " + getCell().toString() + " cell type error.",
				this);
	}

	/**
	 * Get the numeric value of the cell, parsing its string content when the cell
	 * is not numeric.
	 * 
	 * @return a double version of this cell.
	 * @throws a
	 *             SheetPointAccessException when cell content does not match
	 */
	public Double getContentAsDouble() throws SheetPointAccessException {
		try {
			return getCell().getCell().getNumericCellValue();
		} catch (IllegalStateException ex) {
			// A cell POI cannot read as a number is parsed from its raw string. That text is not
			// resolved through macro variables.
			try {
				return Double.valueOf(getCell().getCell().getStringCellValue());
			} catch (NumberFormatException e1) {
				throw new SheetPointAccessException(e1.getMessage(), this);
			}
		}
	}

	/**
	 * Get the string content of this access
	 * 
	 * @return the rich text contents of the Cell, or the contents of the
	 *         referenced point when the text names a macro variable
	 * @throws a
	 *             SheetPointAccessException when cell content does not match
	 * 
	 */
	public RichTextString getContent() throws SheetPointAccessException {
		// clean() in finally lets go of the per-thread resolver once no variables are defined,
		// even when resolution throws.
		try {
			return VariablesResolver.getInstance().resolve(this);
		} finally {
			VariablesResolver.getInstance().clean();
		}
	}

	/**
	 * Get style of the given sheet point
	 * 
	 * @return the style of this cell
	 * @throws a
	 *             SheetPointAccessException when cell content does not match
	 * 
	 */
	public CellStyle getStyle() throws SheetPointAccessException {
		return getCell().getCell().getCellStyle();
	}

	/**
	 * Get the underlying cell.
	 * 
	 * @return The cell.
	 * 
	 * @throws SheetPointAccessException
	 *             if the sheet, row or cell doesn't exist or if thrown an
	 *             IllegalArgumentException
	 */
	@Override
	public ExcelRSCell getCell() throws SheetPointAccessException {
		// Looks up only existing rows and cells; it never creates them, unlike getOrCreateCell().
		// A new wrapper is returned on each call.
		if (cell == null) {
			if (sh == null) {
				throw new SheetPointAccessException(toString() + " sheet name not found", this);
			}
			try {
				Row row = sh.getRow(this.row);
				if (row == null) {
					throw new SheetPointAccessException(toString() + " cell not found (Row)", this);
				}
				cell = row.getCell(col);
				if (cell == null) {
					throw new SheetPointAccessException(toString() + " cell not found (Column)", this);
				}
			} catch (IllegalArgumentException e) {
				throw new SheetPointAccessException(e.getMessage(), this, e);
			}
		}
		return new ExcelRSCell(cell);
	}

	/**
	 * Return a cell or creates it.
	 * 
	 * @return a existing or created cell
	 * @throws SheetPointAccessException
	 */
	public Cell getOrCreateCell() throws SheetPointAccessException {
		// Creates the row and the cell when they are missing, which changes the sheet. sh must not
		// be null here.
		if (cell == null) {
			try {
				Row row = sh.getRow(this.row);
				if (row == null) {
					row = sh.createRow(this.row);
				}
				cell = row.getCell(col);
				if (cell == null) {
					cell = row.createCell(col);
				}
			} catch (IllegalArgumentException e) {
				throw new SheetPointAccessException(e.getMessage(), this, e);
			}
		}
		return cell;
	}

	/**
	 * Get the sheet of the sheet point.
	 * 
	 * @return the excel sheet
	 */
	@Override
	public ExcelRSSheet getSheet() {
		return new ExcelRSSheet(sh);
	}

	/**
	 * Get the row index (0-based)
	 * 
	 * @return the row index
	 */
	public int getRow() {
		return row;
	}

	/**
	 * Get the col index (0-based)
	 * 
	 * @return the col index
	 */
	public short getCol() {
		return col;
	}

	public String getCellName() {
		return cellName;
	}

	/**
	 * Set the row
	 * 
	 * @param the
	 *            row
	 */
	public void setRow(final int row) {
		// The cached cell is cleared only when the value actually changes.
		if (this.row != row) {
			cell = null;
		}
		this.row = row;
	}

	/**
	 * set the column
	 * 
	 * @param the
	 *            column
	 */
	public void setCol(short col) {
		if (this.col != col) {
			cell = null;
		}
		this.col = col;
	}

	/**
	 * Move this point one row up
	 * 
	 * @return this point
	 */
	public ExcelSheetPoint up() {
		return up(1);
	}

	@Override
	public ExcelSheetPoint up(int n) {
		// Moves don't check bounds. A negative row or column fails only when the cell is accessed.
		cell = null;
		row = row - n;
		return this;
	}

	/**
	 * Move this point one row down
	 * 
	 * @return this point
	 */
	public ExcelSheetPoint down() {
		return down(1);
	}

	@Override
	public ExcelSheetPoint down(int n) {
		cell = null;
		row = row + n;
		return this;
	}

	/**
	 * Move this point one column left
	 * 
	 * @return this point
	 */
	public ExcelSheetPoint left() {
		return left(1);
	}

	@Override
	public ExcelSheetPoint left(int n) {
		cell = null;
		// The column is cast to short, so a large move wraps around.
		col = (short) (col - n);
		return this;
	}

	/**
	 * Move this point one column right
	 * 
	 * @return this point
	 */
	public ExcelSheetPoint right() {
		return right(1);
	}

	@Override
	public ExcelSheetPoint right(int n) {
		cell = null;
		col = (short) (col + n);
		return this;
	}

	public SheetPointFactory getFactory() {
		return new ExcelSheetPointFactory();
	}

	public ExcelSheetPoint getContentAsSheetPoint(Workbook workbook)
			throws InvalidSheetPointException, SheetPointAccessException {
		// The cell's trimmed display text is parsed as a point reference, so the cell can point to
		// another cell.
		return new ExcelSheetPoint(getContentAsString().trim(), workbook);
	}

	public CellRangeAddressList toCellRangeAddressList() {
		// A range covering this single cell.
		return new CellRangeAddressList(getRow(), getRow(), getCol(), getCol());
	}
}
