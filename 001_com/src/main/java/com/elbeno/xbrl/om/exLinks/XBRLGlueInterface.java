package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.util.Iterator;

/**
 * Interface exposing the arc related methods of the XBRLGlue classes.
 *
 */
public interface XBRLGlueInterface {


	/**
	 * Gathers the attributes associated with this relationship and returns them to the user.
	 * @return the attributes associated with this XBRLArc 
	 */
	public Iterator<XBRLAttribute> getAttributes();

	/**
	 * Returns the objects that satisfy the semantics of the from side of the arc.
	 * @return the from side of the objects that relate to the XLink notion of arc.
	 * @throws XBRLValidationException If the attributes were not presented or if its value is erroneous
	 */
	public Iterator<XMLFragment> getObjectsFrom() throws XBRLValidationException;

	/**
	 * Returns the objects that satisfy the semantics of the to side of the arc.
	 * @return the to side of the objects that relate to the XLink notion of arc.
	 * @throws XBRLValidationException If the attributes were not presented or if its value is erroneous
	 */
	public Iterator<XMLFragment> getObjectsTo() throws XBRLValidationException;

	/**
	 * Returns the priority attribute associated with this arc.
	 * @return the priority value associated with this XBRLArc
	 */
	public int getPriority();

	/**
	 * Returns the use attribute associated with this arc.
	 * @return the use value associated with this XBRLArc 
	 */
	public int getUse();

}
