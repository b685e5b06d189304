/*
 * Represents one cell of a Google spreadsheet as a sheet name plus zero-based row and column. The
 * point is either parsed from an A1-style reference such as 'My Sheet'!$B$12 or built directly
 * from numbers. Cell values are fetched lazily: getGCell first asks GoogleDataCache, then queries
 * the worksheet found by title through the workbook's service, and keeps the result until the row
 * or column changes. The movement methods shift the point in place and drop the cached cell, so
 * one point can be walked across a sheet and read at each step. References with no row number, or
 * whose column letters overflow a short, are kept as raw text in cellName instead.
 */
package com.elbeno.xbrl.tools.google;

import com.google.gdata.client.spreadsheet.WorksheetQuery;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetFeed;
import com.google.gdata.util.ServiceException;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.workbooks.InvalidSheetPointException;
import com.elbeno.xbrl.util.workbooks.SheetPoint;
import com.elbeno.xbrl.util.workbooks.SheetPointAccessException;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;

import java.io.IOException;
import java.util.List;

public class GoogleSheetPoint implements SheetPoint {
    /**
     * Prints the one-based row as plain digits with no grouping or decimals, so row index 11
     * becomes 12.
     */
    private static java.text.DecimalFormat df = new java.text.DecimalFormat("##############");
    private SpreadsheetEntry wb = null;
    private WorksheetEntry sh = null;
    /**
     * -1 means unset; both coordinates are zero-based, so B12 is col 1, row 11.
     */
    private short col = -1;
    private int row = -1;
    private String sheetName = null;
    /**
     * Holds the reference text when it could not be split into row and column, as with a range
     * like AB; toString prints it in place of coordinates.
     */
    private String cellName = null;
    /**
     * A sheet name containing any one of these characters is returned wrapped in single quotes by
     * getSheetName.
     */
    private static char[] escapedChars = {' ', ')', '(', '\'', '-', '+', '=', '&', '/', '$', '#', '@', '<', '>', '_', ',', '.', ';', ':', '{', '}', '*',
            '^', '?', '¿', '!', '¡', 'º', 'ª', '|', '"'};
    /**
     * Cached cell value; null means getGCell must look it up again.
     */
    private com.google.gdata.data.spreadsheet.Cell cell = null;

    /**
     * Dropping '$' lets absolute references parse like relative ones. A reference without '!'
     * passes null to setRowCol and is rejected.
     */
    public GoogleSheetPoint(String sheet) throws InvalidSheetPointException {
        int spx;
        sheet = sheet.replace("$", "");
        spx = sheet.indexOf('!');
        if (spx < 0)
            spx = sheet.length();
        this.sheetName = sheet.substring(0, spx);
        cleanSheetName();
        setRowCol(spx < sheet.length() ? sheet.substring(spx + 1) : null);
    }

    private void cleanSheetName() {
        // Removes the leading quote and the last character, so 'Q1 Data' becomes Q1 Data.
        if (this.sheetName.startsWith("'"))
            this.sheetName = this.sheetName.substring(1, this.sheetName.length() - 1);

    }

    /**
     * Splits the text at its first digit: the letters give the column and the rest gives the row,
     * so B12 yields col 1, row 11.
     */
    private void setRowCol(String sh) throws InvalidSheetPointException {
        if (sh == null)
            throw new InvalidSheetPointException("Invalid sheet format", this);
        int i = 0, len = sh.length();
        if (len == 0)
            throw new InvalidSheetPointException("Invalid sheet format", this);
        for (i = 0; i < len; i++)
            if (Character.isDigit(sh.charAt(i)))
                break;
        try {
            // The column is set before the row check, so for a range like AB the column stays 27
            // even though cellName is used.
            setCol(charsToShort(sh.substring(0, i)));
            String s = sh.substring(i);
            if (s == null || "".equals(s))
                throw new InvalidSheetPointException(sh + " is a range, not a point", this);
            setRow(Integer.valueOf(s).intValue() - 1);
        } catch (InvalidSheetPointException e) {
            // Range and column-overflow failures keep the raw text; the null and empty checks
            // above sit outside the try and still throw.
            this.cellName = sh;
        }
    }

    /**
     * Only a real change of column drops the cached cell.
     */
    public void setCol(short c) {
        if (this.col != c)
            this.cell = null;
        this.col = c;
    }

    public void setRow(int r) {
        if (this.row != r)
            this.cell = null;
        this.row = r;
    }

    /*
     * convierte columna alfabetica a numerica
     */
    private short charsToShort(String alpha) throws InvalidSheetPointException {
        int num = 0;
        String ralpha = alpha.toUpperCase();
        for (int i = 0; i < ralpha.length(); i++) {
            // Each letter counts 1 to 26 by position, so AB = 1*26 + 2 = 28, returned zero-based
            // as 27; an empty string gives -1.
            double d = (((int) ralpha.charAt(i) - 'A') + 1) * Math.pow(26, (ralpha.length() - i - 1));
            // A column past 32767 cannot fit in a short; setRowCol turns this exception into a
            // cellName fallback.
            if (d > 32767)
                throw new InvalidSheetPointException("Column " + alpha + " overflow", this);
            num += d;
            if (num - 1 > 32767)
                throw new InvalidSheetPointException("Column " + alpha + " overflow", this);
        }
        return (short) (num - 1);
    }

    /*
     * converts a zero-based column index to its alphabetic name
     */
    private String shortToChars(short x) {
        StringBuffer xChars = new StringBuffer();
        // Works on the one-based value: each letter stands for 1..26, so x=27 (28) gives "AB".
        for (int x1 = x + 1; x1 > 0; x1 = (x1 - 1) / 26)
            xChars.insert(0, (char) ('A' + (x1 - 1) % 26));
        return xChars.toString();
    }

    public GoogleSheetPoint(String sheet, SpreadsheetEntry wb) throws InvalidSheetPointException {
        processPoint(sheet, wb);
    }

    private void processPoint(String sheet, SpreadsheetEntry wb) throws InvalidSheetPointException {
        this.wb = wb;
        int spx;
        sheet = sheet.replace("$", "");
        spx = sheet.indexOf('!');
        if (spx < 0)
            spx = sheet.length();
        this.sheetName = sheet.substring(0, spx);
        cleanSheetName();
        // Unlike the one-argument constructor, a reference with no '!' is accepted as a bare sheet
        // name and leaves row and column at -1.
        if (spx < sheet.length())
            setRowCol(sheet.substring(spx + 1));
    }

    /**
     * Coordinates are taken as given, with no range checks; a quoted name is unquoted here.
     */
    public GoogleSheetPoint(String sheetName, SpreadsheetEntry wb, int row, short col) {
        this.sheetName = sheetName;
        cleanSheetName();
        this.wb = wb;
        this.row = row;
        this.col = col;
    }

    @Override
    public GoogleSheetPoint clone() {
        // getSheetName may add quotes, which this constructor strips again. Copying the fetched
        // cell and worksheet spares the clone a new query.
        GoogleSheetPoint cloned = new GoogleSheetPoint(getSheetName(), getSheet().getSheet(), getRow(), getCol());
        cloned.cell = cell;
        cloned.sh = sh;
        return cloned;
    }

    public Double getContentAsDouble() throws SheetPointAccessException {
        return new Double(getGCell().getDoubleValue());
    }

    /**
     * The worksheet is looked up by title once and cached; when the query returns several sheets,
     * the first is used.
     */
    private WorksheetEntry getWorksheetEntry() throws InvalidSheetPointException {

        if (this.sh == null) {
            WorksheetQuery wsq = new WorksheetQuery(wb.getWorksheetFeedUrl());
            wsq.setTitleQuery(this.sheetName);
            List<WorksheetEntry> shs;
            try {
                shs = this.wb.getService().query(wsq, WorksheetFeed.class).getEntries();
                if (shs.size() == 0)
                    throw new InvalidSheetPointException(this.sheetName + " sheet name not found", this);
                this.sh = shs.get(0);
            } catch (ServiceException e) {
                throw new InvalidSheetPointException(this.toString(), this);
            } catch (IOException e) {
                throw new InvalidSheetPointException(this.toString(), this);
            }
        }
        return this.sh;
    }

    /**
     * GoogleDataCache is consulted first. Only when it has no entry is a one-cell range query such
     * as B12 sent to the worksheet's cell feed. Lookup failures are rethrown as
     * SheetPointAccessException with the cause attached.
     */
    private com.google.gdata.data.spreadsheet.Cell getGCell() throws SheetPointAccessException {
        if (this.cell == null)
            try {
                com.google.gdata.data.spreadsheet.CellEntry ce = GoogleDataCache.getCellEntry(this);
                if (ce == null) {
                    com.google.gdata.client.spreadsheet.CellQuery cq = new com.google.gdata.client.spreadsheet.CellQuery(
                            getWorksheetEntry().getCellFeedUrl());
                    cq.setRange(shortToChars(col) + df.format(row + 1));
                    List<com.google.gdata.data.spreadsheet.CellEntry> result = getWorksheetEntry().getService().query(cq, CellFeed.class)
                            .getEntries();
                    if (result.size() == 0)
                        throw new SheetPointAccessException("Cell does not exists", this);
                    ce = result.get(0);
                }
                this.cell = ce.getCell();
            } catch (IOException e) {
                throw new SheetPointAccessException("cannot access value", this, e);
            } catch (ServiceException e) {
                throw new SheetPointAccessException("cannot access value", this, e);
            } catch (InvalidSheetPointException e) {
                throw new SheetPointAccessException("cannot access value", this, e);
            }
        return this.cell;
    }

    public boolean getContentAsBoolean() throws SheetPointAccessException {
        // Any text other than true, ignoring case, reads as false.
        return Boolean.parseBoolean(this.getGCell().getValue());
    }

    public java.util.Date getContentAsDate() throws SheetPointAccessException {
        return XBRLPeriod.iso8601(this.getGCell().getValue(), false).getTime();
    }

    public String getContentAsString() throws SheetPointAccessException {
        return this.getGCell().getValue();
    }

    @Override
    public GoogleRSCell getCell() throws SheetPointAccessException {
        // Builds the wrapper from the fetched cell, so it triggers the same lazy lookup as the
        // content getters.
        return new GoogleRSCell(this.getGCell());
    }

    @Override
    public GoogleRSSheet getSheet() {
        return new GoogleRSSheet(wb);
    }

    public String getCellName() {
        return cellName;
    }

    public String getSheetName() {
        if (this.sheetName == null)
            return this.sheetName;
        // names containing special characters are returned quoted
        boolean escape = false;
        for (char c : escapedChars) {
            if (this.sheetName.indexOf(c) >= 0) {
                escape = true;
                break;
            }
        }
        if (!escape)
            return this.sheetName;
        else
            return '\'' + this.sheetName + '\'';
    }

    public int getRow() {
        return this.row;
    }

    public short getCol() {
        return this.col;
    }

    public SheetPointFactory getFactory() {
        return new GoogleSheetPointFactory();
    }

    public GoogleSheetPoint up() {
        return up(1);
    }

    @Override
    public GoogleSheetPoint up(int n) {
        // Moves in place and returns this for chaining. The cached cell is dropped but the
        // worksheet is kept, so moves stay on the same sheet. No bounds are checked: up(2) from
        // row 0 gives row -2.
        cell = null;
        this.row -= n;
        return this;
    }

    public GoogleSheetPoint down() {
        return down(1);
    }

    @Override
    public GoogleSheetPoint down(int n) {
        cell = null;
        this.row += n;
        return this;
    }

    public GoogleSheetPoint left() {
        return left(1);
    }

    @Override
    public GoogleSheetPoint left(int n) {
        cell = null;
        // The compound assignment narrows the result back to short.
        this.col -= n;
        return this;
    }

    public GoogleSheetPoint right() {
        return right(1);
    }

    @Override
    public GoogleSheetPoint right(int n) {
        cell = null;
        this.col += n;
        return this;
    }

    @Override
    public String toString() {
        StringBuffer r = new StringBuffer();
        r.append(this.getSheetName());
        r.append("!");
        // A point parsed from an unresolvable reference prints that text, such as Sheet!AB,
        // instead of coordinates.
        if (this.cellName != null)
            r.append(this.cellName);
        else {
            r.append(shortToChars(col));
            r.append(df.format(row + 1));
        }
        return r.toString();
    }

    /**
     * Always uses the numeric coordinates and ignores cellName, so col 1, row 11 gives B12.
     */
    public String getCellCoordinates() {
        StringBuilder builder = new StringBuilder();
        builder.append(shortToChars(col));
        builder.append(df.format(row + 1));
        return builder.toString();
    }

}
