package com.elbeno.xbrl.versioning;

import java.util.Iterator;
import java.util.Vector;

/**
 * Owns an ordered list of actions and ordered text lines, plus three independent classification
 * flags.
 */
public class Assignment
{

	private Vector<String>			text			= new Vector<String>();

	private String					nodeName;

	/**
	 * The flags are set separately and nothing makes them exclusive, so any combination, including
	 * all three, is allowed.
	 */
	private boolean					isBusiness		= false;

	private boolean					isTechnical		= false;

	private boolean					isErratum		= false;

	private Vector<Action>			vActions;

	public Assignment()
	{
		super();
		this.nodeName = "";
		this.vActions = new Vector<Action>();
	}

	/**
	 * Append text to the Assignment text
	 */
	public void addText(String s)
	{
		this.text.add(s);
	}

	/**
	 * Delete the text element at the given index
	 * @param index
	 */
	public void delText(int index)
	{
		this.text.remove(index);
	}

	/**
	 * @return Assignment-text
	 */
	public Iterator<String> getText()
	{
		return this.text.iterator();
	}

	/**
	 * @return Assignment node name
	 */
	public String getNodeName()
	{
		return this.nodeName;
	}

	/**
	 * Set Assignment node name
	 * @param nodeID
	 */
	public void setNodeName(String nodeID)
	{
		this.nodeName = nodeID;
	}

	/**
	 * Set the isBusiness attribute
	 */

	public void setBusiness(boolean b)
	{
		this.isBusiness = b;
	}

	/**
	 * Return whether the XPVL item is a business assignment or not
	 */
	public boolean isBusiness()
	{
		return this.isBusiness;
	}

	/**
	 * Set the isTechnical attribute
	 */

	public void setTechnical(boolean b)
	{
		this.isTechnical = b;
	}

	/**
	 * Return whether the XPVL item is a technical assignment or not
	 */
	public boolean isTechnical()
	{
		return this.isTechnical;
	}

	/**
	 * Set the isErratum attribute
	 */

	public void setErratum(boolean b)
	{
		this.isErratum = b;
	}

	/**
	 * Return whether the XPVL item is an erratum assignment or not
	 */
	public boolean isErratum()
	{
		return this.isErratum;
	}

	/**
	 * @return iterator on actions
	 */
	public Iterator<Action> getActions()
	{
		return this.vActions.iterator();
	}

	/**
	 * Remove an Action from this assignment
	 *
	 * @param a Action
	 * @return true if the vector contains the elements
	 */
	public boolean remove(Action a)
	{
		return vActions.remove(a);
	}

	/**
	 * Returns the removed action. An out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public Action remove(int index)
	{
		return vActions.remove(index);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Prefixes always appear in the order B, T, E. For example, with business and erratum set
		// and the name "a1", this gives "(B) (E) a1".
		return (this.isBusiness() ? "(B) " : "") + (this.isTechnical() ? "(T) " : "") + (this.isErratum() ? "(E) " : "") + this.nodeName;
	}

	public boolean addAction(Action action)
	{
		return this.vActions.add(action);
	}

	/**
	 * An index equal to the current size appends. A larger or negative index throws.
	 */
	public void insertElementAt(Action action, int i)
	{

		this.vActions.insertElementAt(action, i);

	}

	public void removeAllTexts()
	{
		text.clear();
	}
}
