package com.elbeno.xbrl.om.value;

import com.elbeno.xbrl.gui.basic.DecorableValue;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Interface to describe an object that can provide value spaces for some QName value space types, helping to
 * resolve values associated with different simple types
 *
 */
public interface IValueSpaceProvider {

	/**
	 * @param valueSpaceId {@link QName} Identifier for the type for which we are requesting a value space object and iterator.
	 * @return Returns <c>true</c> if this provider supports the specified type.
	 */
	public boolean isValueSpace(QName valueSpaceId);

	/**
	 * @param valueSpaceId {@link QName} Identifier for the type for which we are requesting a value space object and iterator.
	 * @return Returns an iterator that iterates over all the possible values associated with the specified type
	 */
	public Iterator<DecorableValue<?>> getValueSpace(QName valueSpaceId);
	
	/**
	 * @param valueSpaceId {@link QName} Identifier for the type for which we are requesting a value space object and iterator. 
	 * @param value {@link QName} Value that we need to convert to string representation
	 * @return Returns <c>String</c> containing the label of the specified value
	 */
	public String getStringValueFromQNameValue(QName valueSpaceId, QName value);
}
