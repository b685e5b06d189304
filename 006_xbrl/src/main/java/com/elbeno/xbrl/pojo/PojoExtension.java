/*
 * Generic hook run with a Hibernate Session on a parent of type P and an object of type Q.
 */
package com.elbeno.xbrl.pojo;

import org.hibernate.Session;

public interface PojoExtension<P,Q> {

	public abstract void executePojoExtension(XBRLPojoGenerator pojoGenerator,Session s,P parent,Q om) throws XBRLPojoGenerationException;
	
	public Class<P> getPojoClass();
	
	public Class<Q> getOmClass();
	
	
}
