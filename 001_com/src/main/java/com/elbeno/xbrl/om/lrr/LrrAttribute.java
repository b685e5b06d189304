/*
 * Pairs an attribute QName with how the registry says that attribute is used, as a value object.
 * Equality and hashing both use the QName and the use together, so two instances with the same
 * pair collapse to one in a hash set.
 */
package com.elbeno.xbrl.om.lrr;

import javax.xml.namespace.QName;

public class LrrAttribute 
{
	private QName attributeQName;
	private LrrRegistry.AttributeUse use;
	
	public LrrAttribute(QName attributeQName, LrrRegistry.AttributeUse use)
	{
		this.attributeQName = attributeQName;
		this.use = use;
	}
	
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null QName or use contributes 0, which matches equals, where two null QNames count as
		// equal.
		result = prime * result + ((this.attributeQName == null) ? 0 : this.attributeQName.hashCode());
		result = prime * result + ((this.use == null) ? 0 : this.use.hashCode());
		return result;
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof LrrAttribute)) return false;
		LrrAttribute other = (LrrAttribute) obj;
		if (this.attributeQName == null)
		{
			if (other.attributeQName != null) return false;
		} else if (!this.attributeQName.equals(other.attributeQName)) return false;
		// Enum constants are singletons, so reference comparison is enough and also covers the
		// case where both uses are null.
		if (this.use != other.use) return false;
		return true;
	}



	public QName getAttributeQName()
	{
		return this.attributeQName;
	}
	public LrrRegistry.AttributeUse getUse()
	{
		return this.use;
	}
}
