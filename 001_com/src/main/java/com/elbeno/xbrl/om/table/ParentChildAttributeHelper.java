/*
 * Reads the parent-child order attribute of a table resource. The attribute's presence decides
 * whether an order is defined, and when it is absent the result is UNDEFINED, so a missing value
 * is never parsed.
 */
package com.elbeno.xbrl.om.table;

public class ParentChildAttributeHelper {

	public static boolean isParentChildOrderDefined(XBRLTableResource resource) {
		return (resource.getAttribute(HasParentChildAttribute.parentChilOrder) != null);
	}

	public static HasParentChildAttribute.ParentChildEnum getParentChildOrder(XBRLTableResource resource) {
		if (!isParentChildOrderDefined(resource))
			return HasParentChildAttribute.ParentChildEnum.UNDEFINED;
		else {
			String parentChildValue = resource.getAttributeValue(HasParentChildAttribute.parentChilOrder);
			return HasParentChildAttribute.ParentChildEnum.parse(parentChildValue);
		}
	}
}
