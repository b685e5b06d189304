package com.elbeno.xbrl.dts;

import java.util.Collection;
import java.util.Iterator;

/**
 * A Schemes Provider provides access to Schemes objects 
 */
public interface SchemesProvider {
	/**
	 * Returns iterator of provided Schemes.
	 * @return
	 */
	public Iterator<Scheme> 	getSchemes();
	
	
	/**
	 * Returns defaultScheme for this provider.
	 * @return
	 */
	public Scheme		getDefaultScheme();
	
	/**
	 * Set Schemes to be used. A default scheme is also provided to see
	 * if it is in the list.
	 * @param colSchemes
	 */
	public void		setSchemes( Collection<Scheme> colSchemes );
	
	/**
	 * Add a new scheme to the schemes provided
	 * @param scheme
	 */
	public void		addScheme( Scheme scheme );
	
	/**
	 * Delete a scheme
	 * @param scheme
	 */
	public void		delScheme( Scheme scheme );
	
	/**
	 * Get an existing scheme from the URI
	 * @param uri
	 * @return
	 */
	public Scheme	getScheme( String uri );



}
