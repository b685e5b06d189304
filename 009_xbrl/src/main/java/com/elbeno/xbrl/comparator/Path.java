package com.elbeno.xbrl.comparator;

import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.versioning.VlVersioningProcessor;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import net.sf.saxon.om.NodeInfo;

/**
 * This class represents a path within the sequence of facts and tuples inside
 * arbitrary-fragments
 */
public class Path extends Vector<Event> implements Serializable
{
	// an unique serial version ID
	private static final long serialVersionUID = -7502354022540737509L;

	/**
	 * creates an empty path
	 */
	public Path()
	{
		super();
	}

	/**
	 * creates a path from a given document position
	 * @param documentNode
	 *            the starting node
	 */
	public Path(NodeInfo documentNode, VlVersioningProcessor proc)
	{
		super();
		// The path starts at the given node and goes down through first children only. It ends at
		// the first event that has no children.
		makePath(new Event(documentNode,null, proc),this);
	}

	/**
	 * creates a path from a given document position
	 * @param documentNode
	 *            the starting node
	 */
	public Path(XBRLFactTuple documentNode, VlVersioningProcessor proc)
	{
		super();
		makePath(new Event(documentNode,null, proc),this);
	}

	// appends the event and then follows only its first child, recursively
	private static void makePath(Event event, Path path)
	{
		path.add(event);
		Iterator<?> children = event.getChildren().iterator();
		if (children.hasNext())
		{
			// There is one recursive call per level, so stack depth equals the depth of that
			// descent.
			makePath( (Event) children.next(), path);
		}
	}
	
}
