/*
 * Creates GoogleSheetPoint instances for the generic workbook layer from a bare reference, from a
 * reference within a workbook, or from a sheet plus coordinates.
 */
package com.elbeno.xbrl.tools.google;

import com.elbeno.xbrl.util.workbooks.InvalidSheetPointException;
import com.elbeno.xbrl.util.workbooks.RSSheet;
import com.elbeno.xbrl.util.workbooks.RSWorkbook;
import com.elbeno.xbrl.util.workbooks.SheetPoint;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;

public class GoogleSheetPointFactory extends SheetPointFactory {

    public SheetPoint makeSheetPoint(String point) throws InvalidSheetPointException {
        return new GoogleSheetPoint(point);
    }

    public SheetPoint makeSheetPoint(String point, RSWorkbook wb) throws InvalidSheetPointException {
        // A point needs the underlying spreadsheet entry, so any other workbook type fails with
        // IllegalArgumentException rather than InvalidSheetPointException.
        if (!(wb instanceof GoogleRSWorkbook))
            throw new IllegalArgumentException("Cannot create SheetPoint, Workbook parameter is not a GoogleRSWorkbook");

        return new GoogleSheetPoint(point, ((GoogleRSWorkbook) wb).getWorkbook());
    }

    public SheetPoint makeSheetPoint(String sheetName, RSSheet sh, int row, short col) {
        if (!(sh instanceof GoogleRSSheet))
            throw new IllegalArgumentException("Cannot create SheetPoint, Sheet parameter is not a GoogleRSSheet");
        return new GoogleSheetPoint(sheetName, ((GoogleRSSheet) sh).getSheet(), row, col);
    }

    public Class<? extends SheetPoint> getSheetPointClass() {
        return GoogleSheetPoint.class;
    }

}
