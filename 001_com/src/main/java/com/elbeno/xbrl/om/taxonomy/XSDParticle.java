package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;

import net.sf.saxon.om.NamespaceBinding;

/**
 * A schema content particle with occurrence bounds. The setters return an int, which for
 * XSDElementWildcard is the bound actually kept rather than the argument passed.
 */
public interface XSDParticle {

	public abstract int getMaxoccurs();

	public abstract int setMaxoccurs(int maxoccurs);

	public abstract int setMinoccurs(int minoccurs);

	public abstract int getMinoccurs();

	/**
	 * Generates an empty item for using as primary model of tuple children. The
	 * following scenarios can appear:
	 * 
	 * 1) XSDParticle is an Element. In this case, a tree must be generated for
	 * that element containing all group declarations 2) XSDParticle is a group.
	 * In this case, the first real element must be used to return the new
	 * fragment
	 * 
	 * @param container
	 * @param nsPrefixStrings
	 * @return
	 */
	public abstract XMLFragment generateElement(DTSContainer container,
			NamespaceBinding nsPrefixStrings)
			throws XBRLSerializationException;

}
