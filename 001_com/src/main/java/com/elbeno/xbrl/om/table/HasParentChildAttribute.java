package com.elbeno.xbrl.om.table;

import javax.xml.namespace.QName;

public interface HasParentChildAttribute {

	static QName parentChilOrder = new QName("", "parentChildOrder", "");
	public enum ParentChildEnum
	{
		UNDEFINED,
		PARENT_FIRST,
		CHILDREN_FIRST;
		
    	/**
    	 * Only the exact lowercase spellings are recognized; anything else, including null, gives
    	 * UNDEFINED.
    	 */
    	public static ParentChildEnum parse(String value)
    	{
    		if ("parent-first".equals(value)) return PARENT_FIRST;
    		if ("children-first".equals(value)) return CHILDREN_FIRST;
    		return UNDEFINED;
    	}
    	
    	@Override
    	public String toString() {
    		if (this == CHILDREN_FIRST) return "children-first";
    		if (this == PARENT_FIRST) return "parent-first";
    		// UNDEFINED prints its constant name, which parse also maps back to UNDEFINED.
    		return super.toString();
    	}
	}
	
	/**
	 * Whether the parentChildOrder attribute is defined.
	 */
	boolean isParentChildOrderDefined();

	/**
	 * Ordering THE parents with respect to their children.
	 * 
	 * @return the value of this property.
	 */
	ParentChildEnum getParentChildOrder();
	

}
