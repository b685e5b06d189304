package com.elbeno.xbrl.versioning;

import java.util.Iterator;
import java.util.Vector;

/**
 * Holds ordered text lines and an ordered list of event groups. Only the node name takes part in
 * toString.
 */
public class Action
{

	private Vector<String>			text			= new Vector<String>();

	private String					nodeName;

	private Vector<EventGroup>		vEvents;

	public Action()
	{
		super();
		// The node name starts as an empty string, so toString returns "" rather than null until a
		// name is set.
		this.nodeName = "";
		this.vEvents = new Vector<EventGroup>();
	}

	/**
	 * Append text to the Action text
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
	 * Set Action node name
	 * @param nodeID
	 */
	public void setNodeName(String nodeID)
	{
		this.nodeName = nodeID;
	}

	/**
	 * @return Action-text
	 */
	public Iterator<String> getText()
	{
		return this.text.iterator();
	}

	/**
	 * @return Action-node name
	 */
	public String getNodeName()
	{
		return this.nodeName;
	}

	/**
	 * add event group associated with this action
	 * @param eg
	 */
	public boolean addEventGroup(EventGroup eg)
	{
		return this.vEvents.add(eg);
	}

	/**
	 * @return an iterator on the EventGroups
	 */
	public Iterator<EventGroup> getEventGroups()
	{
		return this.vEvents.iterator();
	}

	/**
	 * Remove an Event group from this action
	 *
	 * @param o Event group
	 * @return true if the vector contains the elements
	 */
	public boolean remove(EventGroup o)
	{
		return vEvents.remove(o);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return this.nodeName;
	}

	/**
	 * An index equal to the current size appends. A larger or negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void insertElementAt(EventGroup eg, int i)
	{

		vEvents.insertElementAt(eg, i);
	}

	public EventGroup remove(int index)
	{
		return vEvents.remove(index);
	}

	public void removeAllTexts()
	{
		text.clear();
	}
}
