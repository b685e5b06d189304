/*
 * Builds one shared resolver chain when the class loads, and every caller gets that same instance.
 * Outermost first, the chain runs through zip/jar, local resource, taxonomy package, zip cascade
 * and DTS catalog resolvers to a dynamic cache catalog. That catalog wraps a container-less schema
 * resolver and has Saxon's standard resolver as its next resolver.
 */
package com.elbeno.xbrl.om.resolvers;

import javax.xml.transform.URIResolver;

import net.sf.saxon.lib.StandardURIResolver;

public class StaticIndependentResolvers {
	private static DTSCascadeURIResolver finalResolver = null;
	static {
		StandardURIResolver b1 = new StandardURIResolver();
		XBRLSchemaURIResolver b2 = new XBRLSchemaURIResolver(null);
		DynamicCacheCatalogResolver b3 = new DynamicCacheCatalogResolver(b2);
		b3.setNextResolver(b1);
		
		DTSCatalogURIResolver c1 = new DTSCatalogURIResolver((URIResolver) b3);

		ZipCascadeURIResolver d1 = new ZipCascadeURIResolver((URIResolver) c1);
		
		TaxonomyPackageURIResolver e1 = new TaxonomyPackageURIResolver((URIResolver) d1);
		
		LocalResourceURIResolver f1 = new LocalResourceURIResolver((URIResolver) e1);
		ZipJarURIResolver g1 = new ZipJarURIResolver((URIResolver) f1);
		finalResolver=g1;
	}
	
	public static DTSCascadeURIResolver getStaticResolver() {
		return finalResolver;
	}
}
