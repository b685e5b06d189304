/*
 * Leaf node naming a type definition's XSD type after the prefix or "Type: "; a null definition is
 * shown as "null".
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

public class DTSContainerType extends DTSContainerSimple {

	private static final long serialVersionUID = -8974155129532616787L;

	public DTSContainerType(String prefix, XBRLXSDTypeDefinition type) {
		super("Type: ", prefix);
		if (type != null){
			this.label += type.getXSDType().toString();
		}else{
			this.label += "null";
		}
    }
}
