/*
 * Holds one xsi:schemaLocation value with the base URI in force where it appeared, and turns it on
 * demand into NamespaceAndURI pairs. Each location goes through the interceptor's well-known-URL
 * correction, with no report, and is then resolved against the base.
 */
package com.elbeno.xbrl.om.sax;

import java.net.URI;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Class to resolve values of schemaLocation attributes for namespaces encountered
 * using a base URI
 */
public class SchemaLocationAndBaseURI {
	private String schemaLocation;
	private URI base;

	public SchemaLocationAndBaseURI(final String schemaLocation, final URI base)   {
		this.schemaLocation = schemaLocation;
		this.base = base;
	}
	
	public URI getBase()    {
		return(base);
	}
	
	public String getSchemaLocation()    {
		return(schemaLocation);
	}



	public Iterator<NamespaceAndURI> resovedSchemaLocationIterator()    {

		// iterator to return and resolve the next pair
		final StringTokenizer st = new StringTokenizer(schemaLocation.trim()," ");

		return(new Iterator<NamespaceAndURI>() {
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public NamespaceAndURI next() {
				// An unpaired trailing namespace, e.g. "ns1 a.xsd ns2", yields a second pair whose
				// namespace starts with "##" and whose URI is null; a location that resolve
				// rejects gives the same marker shape.
				final String namespace = st.nextToken();
				if(st.hasMoreTokens())    {
					final String uri = XBRLDTSDiscoveryInterceptor.fixStandardWellKnownSchemaURLs(
							st.nextToken(), null, null);
					URI newU;
					try {
						newU = getBase().resolve(uri);
						return(new NamespaceAndURI(namespace,newU));
					} catch (IllegalArgumentException e) {
						return(new NamespaceAndURI("##URI '"+uri+"' is inalid: "+
								e.getMessage(), null));
					}

				}    else    {
					return(new NamespaceAndURI("##Mispaired URI in xsi:schemaLocation=\""+
							schemaLocation.trim()+"\"", null));
				}
			}

			@Override
			public boolean hasNext() {
				return(st.hasMoreTokens());
			}

		});
	}



}
