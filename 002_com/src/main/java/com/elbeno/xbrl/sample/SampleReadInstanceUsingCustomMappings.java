package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.SimpleMatchURIResolver;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.resolvers.HasCreateDTSUriResolver;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.transform.URIResolver;

/**
 * This sample reads an instance and prints out its contexts using a custom mapping for the schemas
 *  from instance given by http://www.nonexistentwebsitewithxbrldata.com/this_site_and_folder_does_not_exists_but_will_be_mapped_locally/ to
 *  the local folder that contains the instance
 *  
 */
public class SampleReadInstanceUsingCustomMappings
{
	public static void main(String[] args) throws Exception
	{
		final URI fileUri = new File("instance_map_schemas.xbrl").toURI();
		
		// Called with the container, so the new resolver can wrap whatever resolver that container
		// already has. Requests outside the mapped prefix still go through the current resolver.
		HasCreateDTSUriResolver createNewResolver = new HasCreateDTSUriResolver()
		{
			public void createAndRegisterDTSUriResolver(DTSContainer dts)
			{
				URIResolver currentResolver = dts.getDTSURIResolver();
				// resolve(".") yields the instance's folder. For
				// file:/work/instance_map_schemas.xbrl that is file:/work/, so mapped schemas must
				// sit beside the instance.
				SimpleMatchURIResolver newUriResolver = new SimpleMatchURIResolver("http://www.nonexistentwebsitewithxbrldata.com/this_site_and_folder_does_not_exists_but_will_be_mapped_locally/", fileUri.resolve(".").toString(), currentResolver);
				dts.installDTSURIResolver(newUriResolver);
			}	
		};

		// We tell the DTSContainer to use the new resolver before loading
		Properties props = new Properties();
		// Must be in the properties before the container is created, so the resolver is in place
		// before load discovers the schemas.
		props.put("http://www.reportingstandard.com/properties/dts-resolver", createNewResolver);
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		XBRLInstance instance = (XBRLInstance) dts.load(fileUri);
		Iterator<XBRLContext> iterC = instance.getInstanceRootNode().getContexts();
		while (iterC.hasNext())
		{
			System.out.println("Context Id:" + iterC.next().getId());
		}

		Iterator<XBRLFact> iterF = instance.getInstanceRootNode().iterator();
		while (iterF.hasNext())
		{
			XBRLFact fact = iterF.next();
		}
	}
}
