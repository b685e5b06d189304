/*
 * Serves as a value key for a custom function: two ids are equal when mode, name and arity all
 * match, and hashCode mixes the same three fields, so equal ids always hash alike in maps and
 * sets.
 */
package com.elbeno.xbrl.om.formula.functions.custom;

import javax.xml.namespace.QName;

/**
 * Identifies a function by its mode, name and arity
 */
class FunctionId
{
	private XBRLCustomFunctionImplementationFunction.FunctionMode mode;
	private QName name;
	private int arity;
	
	FunctionId(XBRLCustomFunctionImplementationFunction.FunctionMode mode, QName name, int arity)
	{
		this.mode = mode;
		this.name = name;
		this.arity = arity;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + arity;
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FunctionId))
			return false;
		FunctionId other = (FunctionId) obj;
		if (arity != other.arity)
			return false;
		// Mode is compared by identity with !=, while name uses equals and two null names count as
		// equal.
		if (mode != other.mode)
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		return true;
	}
	
	
}
