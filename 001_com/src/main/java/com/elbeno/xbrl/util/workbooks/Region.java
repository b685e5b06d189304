/*
 * Rectangular cell range on one sheet, stored as normalized top-left and bottom-right corners.
 */
package com.elbeno.xbrl.util.workbooks;

public class Region {
	private String name;
	private SheetPoint topLeft,bottomRight;
	/**
	 * Both points must share a sheet name and an equal factory, otherwise InvalidRegionException
	 * is thrown. The corners are rebuilt from row and column minima and maxima, so (5,3) and (2,7)
	 * give top-left (2,3) and bottom-right (5,7).
	 */
	public Region(SheetPoint a, SheetPoint b) throws InvalidRegionException
	{
		name=a.getSheetName();
		if(!name.equals(b.getSheetName())) throw new InvalidRegionException(a,b);
		SheetPointFactory sp=a.getFactory();
		if(!b.getFactory().equals(sp)) throw new InvalidRegionException(a,b);
		
		topLeft=sp.makeSheetPoint(name, a.getSheet(), Math.min(a.getRow(), b.getRow()),(short) Math.min(a.getCol(), b.getCol()));
		bottomRight=sp.makeSheetPoint(name, a.getSheet(), Math.max(a.getRow(), b.getRow()),(short) Math.max(a.getCol(), b.getCol()));
	}
	
	public String getName() {
		return name;
	}
	
	public boolean contains(SheetPoint cell)
	{
		if(!cell.getSheetName().equals(this.getName())) return false;
		if(!cell.getFactory().equals(topLeft.getFactory())) return false; //these two tests make sure we're consistent between the two
		int r=cell.getRow();
		short c=cell.getCol();
		// Bounds are inclusive on all four sides.
		return r>=topLeft.getRow() && r<=bottomRight.getRow() && c>=topLeft.getCol() && c<=bottomRight.getCol();
	}

	public SheetPoint getTopLeft() {
		return topLeft;
	}

	public SheetPoint getBottomRight() {
		return bottomRight;
	}
}
