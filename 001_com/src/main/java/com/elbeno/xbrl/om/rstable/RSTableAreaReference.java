package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.table.Axis;
import com.elbeno.xbrl.om.table.XBRLTableResource;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.layout.OpenCellHeader;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;
import com.elbeno.xbrl.util.IntegerIterator;
import com.elbeno.xbrl.util.NestedIterator;
import com.elbeno.xbrl.util.TextTools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import net.sf.saxon.trans.XPathException;

/**
 * A reference to one or more comma separated areas of a table.
 */
class RSTableAreaReference
{
    /**
     * Characters that end the coordinate being read and are otherwise skipped inside a cell
     * reference.
     */
    private static HashSet<Character> voidChars = new HashSet<>();
    
    /**
     * Set only while withRange or withAllRange walks the ranges, so a range function that calls
     * back getRow, getColumn, getZ or getTableID sees the range being visited. The finally blocks
     * reset it even when the function throws.
     */
    private ContinuousRange current = null;
    private LinkedList<ContinuousRange> continuousRanges = new LinkedList<>();

	static
	{
		voidChars.add(';');
		voidChars.add(' ');
		voidChars.add('\t');
		voidChars.add('\n');
		voidChars.add('\r');
	}
	/**
	 * Constructs a reference from a comma separated list of areas. Each area names a table,
	 * a node, a cell reference or a dot separated combination of them.
	 * 
	 * @param strComp
	 * @param dataResolver
	 * @throws XPathException
	 */
    RSTableAreaReference(String strComp, RSTableManager dataResolver) throws XPathException
    {
    	// StringTokenizer skips empty tokens, so "A1,,B2" gives two ranges. An empty string gives
    	// none, and getFirst in the getters then throws NoSuchElementException.
    	StringTokenizer st = new StringTokenizer(strComp, ",");
    	while (st.hasMoreTokens())
    		continuousRanges.add(new ContinuousRange(st.nextToken().trim(), dataResolver));
    }
    
    /**
     * Applies the provided function to all the range defined on this reference.
     * 
     * @param rangeFunction
     * @return <code>true</code> if the function returned true for at least one cell
     * @throws RSTableActionException
     */
    boolean withRange(IRangeFunction rangeFunction) throws RSTableActionException
    {
    	boolean bRes = false;
    	try
    	{
        	for (ContinuousRange r : continuousRanges)
        	{
        		current = r;
        		// Non short-circuit OR, so every range is visited even after one returned true.
        		bRes |= r.withRange(rangeFunction);
        	}
    	}
    	finally
    	{
    		current = null;
    	}
    	return bRes;
    }
    
    /**
     * Applies the provided function to all the range defined on this reference and to every cell.
     * 
     * @param rangeFunction
     * @return <code>true</code> if all the cells have passed the check
     * @throws RSTableActionException
     */
    boolean withAllRange(IRangeFunction rangeFunction) throws RSTableActionException
    {
    	try
    	{
        	for (ContinuousRange r: continuousRanges)
        	{
        		current = r;
        		// Stops at the first range with a failing cell; later ranges are not visited.
        		if (!r.withAllRange(rangeFunction))
        			return false;
        	}
    	}
    	finally
    	{
    		current = null;
    	}
    	return true;
    }
    
    
    Iterator<ContinuousRange> getContinuousRangesIterator()
    {
    	return continuousRanges.iterator();
    }

    boolean contains(RowColZ withCell)
    {
    	for (ContinuousRange cr : continuousRanges)
    		if (cr.contains(withCell))
    			return true;
    	return false;
    }
    
    @Override
	public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	for (ContinuousRange r : continuousRanges)
    	{
    		if (sb.length() > 0) sb.append(",");
    		sb.append(r);
    	}
    	return sb.toString();
    }


	public boolean isRange()
	{
		
		// Two or more areas count as a range even when each is a single cell.
		return continuousRanges.size() > 1 ||
				(!continuousRanges.isEmpty() && continuousRanges.getFirst().isRange());
	}

	public boolean isOpenRow()
	{
		// Open flags are only reported for a single area.
		return continuousRanges.size() == 1 && continuousRanges.getFirst().isOpenRow;
	}
	
	public boolean isOpenColumn()
	{
		return continuousRanges.size() == 1 && continuousRanges.getFirst().isOpenColumn;
	}
	
	public boolean isOpenZ()
	{
		return continuousRanges.size() == 1 && continuousRanges.getFirst().isOpenZ;
	}

	public String getTableID() throws XPathException
	{
		if (current  != null)
		{
			return current.getTableID();
		}
		if (continuousRanges.size() > 1)
			throw new XPathException("Discontinuous ranges do not have a table id");
		return continuousRanges.getFirst().getTableID();
	}
	
	public int getRow() throws XPathException
	{
		if (current  != null)
		{
			return current.getRow();
		}
		if (continuousRanges.size() > 1)
			throw new XPathException("Discontinuous ranges do not have a row");
		return continuousRanges.getFirst().getRow();
	}

	public int getColumn() throws XPathException
	{
		if (current  != null)
		{
			return current.getColumn();
		}
		if (continuousRanges.size() > 1)
			throw new XPathException("Discontinuous ranges do not have a column");
		return continuousRanges.getFirst().getColumn();
	}

	public int getZ() throws XPathException
	{
		if (current  != null)
		{
			return current.getZ();
		}
		if (!continuousRanges.isEmpty())
		{
			// Every area must share one z. -1 only marks that no area has been read yet.
			int z = -1;
			for (ContinuousRange cr: continuousRanges)
				if (z < 0)
					z = cr.getZ();
				else if (z != cr.getZ())
					throw new XPathException("Discontinuous range have different values of z");
			return z;

		}
		else
			throw new XPathException("Discontinuous range have no continuous ranges");
	}

	class ContinuousRange
	{
		private String tableID;		// the table identifier
		private String nodeID;		// the node identifier
		
		/**
		 * 0 in column, row and the second bounds means not set, and the getters fall back. z
		 * defaults to the first level.
		 */
		private int column = 0, row = 0, z = 1;
		private int column2 = 0, row2 = 0, z2 = 0;
		private boolean isRange = false;
		private boolean isOpenColumn = false, isOpenRow = false, isOpenZ = false;
		private boolean hasCell = false;
		private RSTableManager dataResolver;
		/**
		 * Also marks an open row or z, not only an open column.
		 */
		private static final int OPENCOLUMMARK = -2;	// impossible column
	
		ContinuousRange(String strComp, RSTableManager dataResolver) throws XPathException
		{
			XBRLTable table = null;
			XBRLTableResource node = null;
			
			int ptCount = 0;			
			int firstPt = strComp.indexOf('.');		// look for the first point
			// With no first dot the search starts at 0 and finds none either.
			int secondPt = strComp.indexOf('.', firstPt + 1);
	    	if (firstPt >= 0) ptCount++;
	    	if (secondPt >= 0) ptCount++;
			if (ptCount > 2)
				throw new XPathException("Too many '.' characters on '" + strComp + "'. Up to two are allowed.");
			
			// whether the area has to be resolved against the table layout
			boolean resolveArea = false;
			
			// Lookup order decides ambiguity: a table id wins over a node id, and a node id over a
			// cell reference.
			if (ptCount == 0)
			{
				// it is either a table, a node or a cell point
				String ref = strComp.trim();
				
				// verify if it is a table
				if ((table = dataResolver.getTableRef(ref)) != null)
				{
					tableID = ref;
					resolveArea = true;
				}
				else	// it can be only a node or a cell
				{
					tableID = dataResolver.getCurrentTableID();
					node = dataResolver.getNodeRef(tableID, ref);
					if (node != null)
					{
						table = dataResolver.getTableRef(tableID);
						nodeID = ref;
						resolveArea = true;
					}
					else		// it should be a cell point
					{
						table = dataResolver.getTableRef(tableID);

						parseCellRef(ref, this);
					
						// A plain cell needs no layout; only '?' markers must be expanded against
						// it.
						resolveArea = (column == OPENCOLUMMARK || row == OPENCOLUMMARK || z == OPENCOLUMMARK);
					}
				}
			}
			else if (ptCount == 1)
			{
				String n1 = strComp.substring(0, firstPt).trim();
				String n2 = strComp.substring(firstPt + 1).trim();
				
				if ((table = dataResolver.getTableRef(n1)) != null)
				{
					// table is n1: you can get the node or the cell from n2
					tableID = n1;
					node = dataResolver.getNodeRef(tableID, n2);
					if (node != null)
					{
						nodeID = n2;
						resolveArea = true;
					}
					else
					{
						parseCellRef(n2, this);
						resolveArea = (column == OPENCOLUMMARK || row == OPENCOLUMMARK || z == OPENCOLUMMARK);
					}
				}
				else	// table is current: you can get the node and the cell from there
				{
					tableID = dataResolver.getCurrentTableID();
					node = dataResolver.getNodeRef(tableID, n1);
					if (node != null)
					{
						table = dataResolver.getTableRef(tableID);
						nodeID = n1;			// set the node
						// The node header later replaces the row read from the cell part.
						parseCellRef(n2, this);
						resolveArea = true;
					}
					else
						throw new XPathException("Left part of the dot is not a node and not a table on cell reference '" + strComp + "'.");
				}
			}
			else if (ptCount == 2)
			{
				// we have each one: table, node, and cell
				String n1 = strComp.substring(0, firstPt).trim();
				String n2 = strComp.substring(firstPt + 1, secondPt).trim();
				String cell = strComp.substring(secondPt + 1).trim();
				table = dataResolver.getTableRef(n1);
				if (table == null)
					throw new XPathException("Table part not found as a table on reference '" + strComp + "'.");
				
				tableID = n1;
				node = dataResolver.getNodeRef(tableID, n2);
				if (node == null)
					throw new XPathException("Node part not found as a node on reference '" + strComp + "'.");
				nodeID = n2;
				parseCellRef(cell, this);
				resolveArea = true;
			}
			
			if (resolveArea && table != null)
			{
				XBRLTableLayout layout = dataResolver.getTableLayout(tableID);
				
				// A whole table. For example, a layout of 10 rows, 5 columns and 2 z levels gives
				// rows 1..10, columns 1..5 and z 1..2.
				if (node == null && (row != OPENCOLUMMARK && column != OPENCOLUMMARK && z != OPENCOLUMMARK))
				{
					row = 1;
					row2 = layout.getRowCount();
					column = 1;
					column2 = layout.getColumnCount();
					z = 1;
					z2 = layout.getZLevels();
					isRange = true;
				}
				else if (node == null)
				{
					if (row == OPENCOLUMMARK)
					{
						row = 1;
						row2 = layout.getRowCount();
						isOpenRow = true;
						// Stored only for open axes, so the getters can return the coordinate of
						// the cell under test.
						this.dataResolver = dataResolver;
					}
					if (column == OPENCOLUMMARK)
					{
						column = 1;
						column2 = layout.getColumnCount();
						isOpenColumn = true;
						this.dataResolver = dataResolver;
					}
					if (z == OPENCOLUMMARK)
					{
						z = 1;
						z2 = layout.getZLevels();
						isOpenZ = true;
						this.dataResolver = dataResolver;
					}
				}
				else	// we have a node, and we reset the appropriate ranges
				{
					CellHeader hdr = layout.getCellHeader(node);
					if (hdr == null)
						throw new XPathException("Node id is not used in table '" + strComp + "'.");
					
					Axis axis = layout.getCellAxis(node);
					// Only a node on the y axis changes the coordinates; for other axes the parsed
					// cell is kept.
					switch (axis)
					{
					case y:
						// get the row number
						if (row == OPENCOLUMMARK)
						{
							// For a y header its position number is the row. For example, position
							// 4 with span 3 gives rows 4..6.
							row = resolveCol(hdr);
							row2 = row + resolveSpan(hdr);
							isOpenRow = true;
							this.dataResolver = dataResolver;
						}
						else
						{
							row = resolveCol(hdr);
							row2 = row + resolveSpan(hdr);
							isRange = (row != row2);
						}
					}
				}
			}
		}
		
		/**
		 * State machine over letters and digits. "B3" gives column 2 and row 3. "A1:C5" gives
		 * columns 1..3 and rows 1..5. "[B3C]" also sets z to 3; without brackets state jumps from
		 * 3 to 4, so z is only read inside brackets.
		 */
		private void parseCellRef(String cellRef, ContinuousRange answer) throws XPathException
		{
			// we read char by char trying to interpret the cell ref
			int i = 0, len = cellRef.length();
			int state = 0;		// 0 = column, 1 = row, 2 = z, 4 = finished
			boolean inLetter = false, inDigit = false;
			boolean inBracket = false;
			boolean done = false;		// a coordinate is being read
			StringBuilder sb = new StringBuilder();
			while (i < len)
			{
				char c = cellRef.charAt(i);
				// The finally block advances i on every path, including each continue. Moving the
				// increment would make those paths loop forever.
				try {
					if (voidChars.contains(c))
					{
						// a separator closes the coordinate being read
						if (done)
						{
							answer.onStateChange(sb.toString(), inDigit, state);
							sb.setLength(0);
							done = false;
							state++;
							inLetter = false;
							inDigit = false;
							if (state == 3 && !inBracket)
								state++;
						}
						continue;
					}

					if (state >= 4)		// end of string
						throw new XPathException("Ivalid cell referece syntax at character " + (i+1) + " on '" + cellRef + "'");
					
					// an opening bracket is only allowed before the first coordinate
					if (state == 0 && '[' == c && !inBracket)
					{
						inBracket = true;
						continue;
					}
					
					if (state > 0 && ']' == c && inBracket)
					{
						answer.onStateChange(sb.toString(), inDigit, state);
						state = 4;		// we have finished parsing
						done = false;
						continue;
					}

					// Only one ':' per area. A second one falls through to the syntax error.
					if (state >= 1 && ':' == c && !answer.isRange)
					{
						answer.onStateChange(sb.toString(), inDigit, state);
						
						answer.isRange = true;

						sb.setLength(0);
						state = 0;
						inLetter = false;
						inDigit = false;
						continue;
					}

					if (!inLetter && !inDigit)	// see whether we start with letter or digits
					{
							inLetter = Character.isLetter(c);
							inDigit = Character.isDigit(c);
					}
					if (inLetter || inDigit)
					{
						done = true;		// we found at least a cell ref
						
						boolean digit = Character.isDigit(c);
						boolean letter = Character.isLetter(c);
						
						// if we go on with the same tokens, fine
						if ((inLetter && letter) || (inDigit && digit))
						{
							sb.append(c);
							continue;
						}
						
						// if we pass from numbers to letters or viceversa, get the letters or numbers
						if (inLetter && digit)	// we move from letter to numbers
						{
							// inDigit is still false here, so the letters are converted as a
							// column.
							answer.onStateChange(sb.toString(), inDigit, state);
							sb.setLength(0);

							state++;		// pass to number

							inLetter = false;
							inDigit = true;
							if (state == 3 && !inBracket)
								state++;

							sb.append(c);
							continue;
						}
						else if (inDigit && letter)
						{
							answer.onStateChange(sb.toString(), inDigit, state);
							sb.setLength(0);

							state++;		// pass to letters
							if (state == 3 && !inBracket)		// if we are out of bracket and we are at third number, we move also to next
								state++;

							inLetter = true;
							inDigit = false;
							
							sb.append(c);
							continue;
						}
						else if (c == '?')
						{
							// '?' is only reached right after a letter or digit run. It ends that
							// run and opens the next coordinate: "B?" gives column 2 and an open
							// row. When nothing was pending, the current coordinate is opened
							// instead.
							boolean isFull  = answer.onStateChange(sb.toString(), inDigit, state);
							
							sb.setLength(0);
							
							if (isFull)
								state++;
							
							switch (state)
							{
							case 0:
								column = OPENCOLUMMARK;
								break;
							case 1:
								row = OPENCOLUMMARK;
								break;
							case 2:
								z = OPENCOLUMMARK;
							}
							state++;
							continue;
						}
					}
					// something is wrong
					throw new XPathException("Ivalid cell referece syntax at character " + (i+1) + " on '" + cellRef + "'");
				}
				finally {
					i++;
				}
			}
			// Flushes the last run unless a closing bracket already did.
			if (state < 4 && (inLetter || inDigit) && sb.length() > 0)
				answer.onStateChange(sb.toString(), inDigit, state);
			
			// Makes toString print the cell part.
			answer.hasCell = true;
		}
		
		private boolean onStateChange(String str, boolean inDigit, int state)
		{
			// Returning false lets a '?' with nothing pending open the current coordinate instead
			// of the next.
			if (str == null || str.isEmpty())
				return false;

			int n;
			if (inDigit)
				n = Integer.parseInt(str);
			else
				n = convertStringToIndex(str);

			// State 3 and above carries no coordinate and is ignored.
			switch (state)
			{
			case 0:		// column
				if (isRange)
					column2 = n;
				else column = n;
				break;
			case 1:			// row
				if (isRange)
					row2 = n;
				else row = n;
				break;
			case 2:
				if (isRange)
					z2 = n;
				else z = n;
				break;
			}
			return true;
		}
		
		String getTableID()
		{
			return tableID;
		}
		
		String getNodeID()
		{
			return nodeID;
		}
		
		boolean isRange()
		{
			return isRange;
		}
		
		boolean hasCell()
		{
			return hasCell;
		}

		int getColumn()
		{
			// An open axis follows the cell under test when there is one, otherwise its lower
			// bound.
			if (isOpenColumn && dataResolver != null)
			{
		    	RowColZ cell = dataResolver.getTestCell();
		    	if (cell != null)
		    		return cell.getCol();
			}
			return column;
		}
		
		int getRow()
		{
			if (isOpenRow && dataResolver != null)
			{
		    	RowColZ cell = dataResolver.getTestCell();
		    	if (cell != null)
		    		return cell.getRow();
			}
			return row;
		}

		int getZ()
		{
			if (isOpenZ && dataResolver != null)
			{
		    	RowColZ cell = dataResolver.getTestCell();
		    	if (cell != null)
		    		return cell.getZ();
			}
			return z;
		}
		
		/**
		 * An explicit range end wins, then the cell under test for an open axis, then the
		 * whole-axis end. A single cell ends where it starts.
		 */
		int getColumn2()
		{
			if (isRange && column2 != 0)
				return column2;
			
			if (isOpenColumn && dataResolver != null)
			{
		    	RowColZ cell = dataResolver.getTestCell();
		    	if (cell != null)
		    		return cell.getCol();
			}
			if (isOpenColumn)
				return column2;
			return column;
		}
		
		int getRow2()
		{
			if (isRange && row2 != 0)
				return row2;

			if (isOpenRow && dataResolver != null)
			{
		    	RowColZ cell = dataResolver.getTestCell();
		    	if (cell != null)
		    		return cell.getRow();
			}
			if (isOpenRow)
				return row2;

			return row;
		}

		int getZ2()
		{
			if (isRange && z2 != 0)
				return z2;

			if (isOpenZ && dataResolver != null)
			{
		    	RowColZ cell = dataResolver.getTestCell();
		    	if (cell != null)
		    		return cell.getZ();
			}
			if (isOpenZ)
				return z2;

			return z;
		}

	    /**
	     * Applies the provided function to each cell contained on this range.
	     * 
	     * @param rangeFunction
	     * @return <code>true</code> if the function returned true for at least one cell
	     * @throws RSTableActionException
	     */
	    boolean withRange(IRangeFunction rangeFunction) throws RSTableActionException
	    {
	    	boolean bRes = false;
	        // Bounds are taken once, when the iteration starts, so open axes use the cell under
	        // test at that moment.
	        NestedIterator<Integer,Integer> colZNumbers = new NestedIterator<>(new IntegerIterator(getColumn(), getColumn2()), 
	                    new IntegerIterator(getZ(), getZ2()));
	        NestedIterator<Integer,Object[]> rowColZNumbers = new NestedIterator<>(new IntegerIterator(getRow(), getRow2()), colZNumbers);
	        while (rowColZNumbers.hasNext())
	        {
	            Object[] nums = rowColZNumbers.next();
	            // Non short-circuit OR, so the function runs on every cell.
	            bRes |= rangeFunction.run(new RowColZ(tableID, (Integer)nums[0], (Integer)nums[1], (Integer)nums[2]));
	        }
	        return bRes;
	    }

	    /**
	     * Applies the provided function to each cell contained on this range, returning false if one fails.
	     *  
	     * @param rangeFunction
	     * @return <code>true</code> if all the contained cells respect the check
	     * @throws RSTableActionException
	     */
	    boolean withAllRange(IRangeFunction rangeFunction) throws RSTableActionException
	    {
	        NestedIterator<Integer,Integer> colZNumbers = new NestedIterator<>(new IntegerIterator(getColumn(), getColumn2()), 
	                new IntegerIterator(getZ(), getZ2()));
	        NestedIterator<Integer,Object[]> rowColZNumbers = new NestedIterator<>(new IntegerIterator(getRow(), getRow2()), colZNumbers);
	        while (rowColZNumbers.hasNext())
	        {
	            Object[] nums = rowColZNumbers.next();
	            if (!rangeFunction.run(new RowColZ(tableID, (Integer)nums[0], (Integer)nums[1], (Integer)nums[2])))
	            	return false;
	        }
	        return true;
	    }

	    /**
	     * Bounds are inclusive on every axis and the table id must match.
	     */
	    boolean contains(RowColZ withCell)
	    {
	    	return (withCell.getTableId().equals(getTableID()) &&
	    			getColumn() <= withCell.getCol() && withCell.getCol() <= getColumn2() &&
	    			getRow() <= withCell.getRow() && withCell.getRow() <= getRow2() &&
	    			getZ() <= withCell.getZ() && withCell.getZ() <= getZ2()
	    			);
	    }
	    
	    
	    @Override
		public String toString()
	    {
	    	StringBuilder sb = new StringBuilder();
	    	
	    	if (tableID != null)
	    		sb.append(tableID);
	    	if (nodeID != null)
	    	{
	    		if (sb.length() != 0)
	    			sb.append('.');
	    		sb.append(nodeID);
	    	}
	    	if (hasCell)
	    	{
		    	// '!' separates the table and node part from the cell part.
		    	if (sb.length() != 0)
		    		sb.append("!");

		    	if (isOpenColumn)
		    	{
		    		// Columns are one-based here and passed as column-1.
		    		sb.append(TextTools.convertNumToColString(column-1));
		    		sb.append("->");
		    		sb.append(TextTools.convertNumToColString(column2-1));
		    	}
		    	else if (column == OPENCOLUMMARK)
		    		sb.append('?');
		    	else
		    		sb.append(TextTools.convertNumToColString(column-1));
		    	if (isOpenRow)
		    	{
		    		sb.append(row);
		    		sb.append("->");
		    		sb.append(row2);
		    	}
		    	else if (row == OPENCOLUMMARK)
		    		sb.append('?');
		    	else if (row > 0)
		    		sb.append(row);
		    	if (isOpenZ)
		    	{
		    		sb.append((char)('A' + (z-1)));
		    		sb.append("->");
		    		sb.append((char)('A' + (z2-1)));
		    	}
		    	else if (z == OPENCOLUMMARK)
		    		sb.append('?');
		    	else if (z != 1)
		    		sb.append((char)('A' + (z-1)));
		
		    	if (isRange)
		    	{
		    		sb.append(':');
					sb.append(TextTools.convertNumToColString(column2-1));
					sb.append(row2);
					if (z2 != 0 && z2 != 1)
						sb.append((char)('A' + (z2-1)));
		    	}
	    	}
	    	return sb.toString();
	    }
	    
		/**
		 * Returns the offset from the first to the last covered position. An open header counts
		 * the following siblings that belong to it, so 3 siblings give 2.
		 */
		private int resolveSpan(CellHeader hdr)
		{
			if (hdr instanceof OpenCellHeader)
			{
				int span = 0;
				CellHeader r = hdr;
				while ((r = r.getNextSibling()) != null
						&& hdr.equals(r.getOpenCellHeader()))
				{
					span++;
				}
				return span - 1;
			}
			return hdr.getSpan() - 1;
		}
		
		/**
		 * An open header takes the position of its first sibling when that sibling belongs to it.
		 */
		private int resolveCol(CellHeader hdr)
		{
			if (hdr instanceof OpenCellHeader)
			{
				// an open header takes the position of the first sibling belonging to it
				CellHeader r0 = hdr.getNextSibling();
				if (r0 != null)
				{
					if (hdr.equals(r0.getOpenCellHeader()))
					{
						// move forward
						return r0.getColNumber();
					}
				}
			}
			return hdr.getColNumber();
		}

		
		/**
		 * Letters count from A=1, so Z is 26, AA is 27 and AB is 28. Lower case is accepted.
		 */
		private int convertStringToIndex(String columnIdentifier)
		{
			int n = 0;
			char[] chars = columnIdentifier.toUpperCase(Locale.ROOT).toCharArray();
			for (int i = 0; i < chars.length; i++)
				n = 26 * n + (chars[i] - 'A' + 1);
			return n;
		}
	}
}
