package com.elbeno.xbrl.util.workbooks;

import java.util.Date;

/**
 * Interface for points coordinates on sheets.
 * 
 * <p>Sheet points in this interface are always absolute.</p>
 *
 */
public interface SheetPoint {
	public Double getContentAsDouble() throws SheetPointAccessException;
	public boolean getContentAsBoolean() throws SheetPointAccessException;
	public Date getContentAsDate() throws SheetPointAccessException;
	public String getContentAsString() throws SheetPointAccessException;
	public RSCell getCell() throws SheetPointAccessException;
	
	public RSSheet getSheet();
	public String getSheetName();
	
	//this depends on the factory and may be something like number or "A1"
	public String getCellName();
	
	//this is ALWAYS the coordinate address of the cell in "A1" style
	public String getCellCoordinates();

	/**
	 * Region compares rows and columns numerically to test containment.
	 */
	public int getRow();
	public short getCol();
	public SheetPointFactory getFactory();
	
	/**
	 * Narrows the return type of Object.clone to SheetPoint.
	 */
	public SheetPoint clone();

	/**
	 * Each of these returns the point moved by shift cells in that direction.
	 */
	public SheetPoint right(int shift);
	public SheetPoint down(int shift);
	public SheetPoint up(int shift);
	public SheetPoint left(int shift);
	
	@Override
	public String toString();
	
	@Override
	public boolean equals(Object o);
	

}
