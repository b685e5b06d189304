/*
 * XPath extension function that reads RSTable cell values: the first argument is parsed as an area
 * reference, and an optional second argument supplies a default. A range reference is handed to
 * the table manager's getRangeValues; a single-cell reference goes to getCellValue, with any open
 * row, column or Z taken from the manager's test cell. The results are drained into a list so that
 * the returned iterator can be chosen by count.
 */
package com.elbeno.xbrl.om.rstable;

import java.util.LinkedList;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.SingletonIterator;

public class GetCellValueFuncion extends RSTableFunction {
	
	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException {
		
		// get first argument 
		final Item areaRefItem = argument[0].evaluateItem(context);
		
		Item defaultItem = null;
		if (argument.length>1) {
			defaultItem = argument[1].evaluateItem(context);
		}
		
		String areaReference   = areaRefItem.getStringValue();
		
		RSTableManager tableManager = getRSTableProcessor().getTableManager();
		
		RSTableAreaReference rsTableAreaReference = new RSTableAreaReference(areaReference, tableManager);
		SequenceIterator sequenceIterator = null;
		if ( rsTableAreaReference.isRange() ) { 
			sequenceIterator = tableManager.getRangeValues(rsTableAreaReference);
		} else if (rsTableAreaReference.isOpenRow() || rsTableAreaReference.isOpenColumn() || rsTableAreaReference.isOpenZ()){
			// Open axes borrow the test cell's coordinate; for example, a reference open only in
			// row, with the test cell at row 4 and the reference at column 2, Z 0, reads cell (4,
			// 2, 0).
			int Row = rsTableAreaReference.isOpenRow() ? tableManager.getTestCell().getRow() : rsTableAreaReference.getRow();  				
			int Col = rsTableAreaReference.isOpenColumn() ? tableManager.getTestCell().getCol() : rsTableAreaReference.getColumn();
			int   Z = rsTableAreaReference.isOpenZ() ? tableManager.getTestCell().getZ() : rsTableAreaReference.getZ();
			RowColZ rcz = new RowColZ(rsTableAreaReference.getTableID(), Row, Col, Z);
			sequenceIterator = tableManager.getCellValue(rcz);
		} else {
			RowColZ rcz = new RowColZ(rsTableAreaReference.getTableID(), 
			                          rsTableAreaReference.getRow(), 
			                          rsTableAreaReference.getColumn(), 
			                          rsTableAreaReference.getZ());
			sequenceIterator = tableManager.getCellValue(rcz);
		}
		
		// Collect all items of the iterator.
		Item firstItem = null;
		
		LinkedList<Item> listOfItems = new LinkedList<>();
		
		while ( (firstItem = sequenceIterator.next()) != null ) {
			listOfItems.add(firstItem);
		}
		
		// The default is used only when nothing was found; a non-empty result never includes it,
		// and an empty result with no default yields the empty sequence.
		if (listOfItems.isEmpty()) { 
			if (defaultItem==null) {
				return EmptyIterator.emptyIterator();
			} else {
				return SingletonIterator.makeIterator(defaultItem);
			}
		} else if (listOfItems.size()==1){
			return SingletonIterator.makeIterator(listOfItems.getFirst());
		} else {
			return new ListIterator(listOfItems, listOfItems.size());
		}
		
	}

}
