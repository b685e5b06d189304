package com.elbeno.xbrl.util.workbooks;

/**
 * A sheet point factory builds sheet points; two factories are equal when they build
 * sheet points of the same class.
 *
 */
public abstract class SheetPointFactory {
	
	public abstract SheetPoint makeSheetPoint(String adress) throws InvalidSheetPointException;
	public abstract SheetPoint makeSheetPoint(String reference, RSWorkbook context) throws InvalidSheetPointException;
	/**
	 * Builds from numeric coordinates without parsing, so it declares no
	 * InvalidSheetPointException.
	 */
	public abstract SheetPoint makeSheetPoint(String sheetName,RSSheet sheet,int row, short col);
	
	public abstract Class<? extends SheetPoint> getSheetPointClass();
	
	/**
	 * Factories of different subclasses count as equal if they build the same SheetPoint class;
	 * Region relies on this.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof SheetPointFactory)) return false;
		return getSheetPointClass().equals(((SheetPointFactory) o).getSheetPointClass()) ;
	}
}
