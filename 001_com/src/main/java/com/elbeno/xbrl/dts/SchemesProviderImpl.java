/*
 * Keeps known schemes in a map keyed by URI and tracks which URI is the default, filling it lazily
 * from OEM.getStaticDefaultScheme while unset. getDefaultScheme and getScheme create and register
 * a Scheme on demand, with a default or automatic description. As a result, a lookup by URI yields
 * a scheme unless the string is not a valid URI.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.util.OEM;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to provide known taxonomies and default taxonomy to a
 * Table presentation tree context.
 *
 */
public class SchemesProviderImpl implements SchemesProvider {
	
	/**
	 * Adding a scheme whose URI is already present replaces the earlier one.
	 */
	private Map<URI, Scheme>		htSchemes  = new HashMap<URI, Scheme>();
	
	private URI	defaultScheme = null;
	
	private void checkDefaultScheme(){
		if ( defaultScheme == null )
			defaultScheme = OEM.getStaticDefaultScheme();
	}
	
	public SchemesProviderImpl(){
		
	}

	/**
	 * Iterator of Schemes to be used in saved Tree Contexts 
	 * @see com.elbeno.xbrl.dts.SchemesProvider#getSchemes()
	 */
	@Override
	public Iterator<Scheme> getSchemes() {
		checkDefaultScheme();
		return htSchemes.values().iterator();
	}

	@Override
	public Scheme getDefaultScheme() {
		checkDefaultScheme();
		Scheme es = htSchemes.get( defaultScheme );
		if (  es == null ){
			addDefaultScheme();
			es = htSchemes.get( defaultScheme );
		}
		return es;
	}
	
	private void addDefaultScheme(){
		checkDefaultScheme();
		Scheme es = new Scheme(); 
		es.setScheme( defaultScheme );
		es.setDescription( Messages.getString("SchemesProviderImpl.DefaultDescription") ); //$NON-NLS-1$
		// The containsValue check relies on Scheme.equals, so a scheme already stored is not added
		// a second time.
		if ( !htSchemes.containsValue( es ) )
			htSchemes.put( es.getScheme(), es );	
	}

	@Override
	public void setSchemes(Collection<Scheme> colSchemes) {
		URI first = null;
		// Schemes are merged into the existing map rather than replacing it. The first scheme's
		// URI becomes the default when the current default is not among the keys. With an empty
		// collection and no stored default, defaultScheme ends up null, and addDefaultScheme
		// restores the OEM default and adds it.
		for ( Scheme sca: colSchemes ){
			if ( first == null )
				first = sca.getScheme();
			htSchemes.put( sca.getScheme(), sca );
		}
		
		checkDefaultScheme();
		
		if ( !htSchemes.containsKey(defaultScheme) ) defaultScheme = first;
		
		if ( defaultScheme == null )
			addDefaultScheme();
	}

	@Override
	public void addScheme(Scheme scheme) {
		htSchemes.put( scheme.getScheme(), scheme );
	}

	@Override
	public void delScheme(Scheme scheme) {
		htSchemes.remove( scheme.getScheme() );
	}

	@Override
	public Scheme getScheme(String schemeUri) {
		try {
			// An unknown URI is registered with an automatic description, so later calls return
			// the same object. A malformed string returns null and adds nothing.
			URI uri = new URI( schemeUri );
			Scheme ret = htSchemes.get( uri );
			if ( ret == null ){
				ret = new Scheme();
				ret.setScheme( uri );
				ret.setDescription( Messages.getString("SchemesProviderImpl.AutomaticDescription") );
				addScheme( ret );
			}
			return ret;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Passing null makes the next call reload the OEM default.
	 */
	public void setDefaultSchemeURI( URI default_scheme_to_use ){
		defaultScheme = default_scheme_to_use;
	}
	
}
