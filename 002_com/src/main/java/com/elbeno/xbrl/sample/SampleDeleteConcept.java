package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

/*
 XBRL ICE SDK Samples. 
  
This examples shows how an existing concept can be deleted from an 
existing DTS
 */
public class SampleDeleteConcept {

	public static void main(String[] args)
	{
		try
		{
			DTSContainer dts = DTSContainer.newEmptyContainer();
			// A relative URI. The concept deleted below is looked up in the DTS discovered from
			// this schema.
			dts.load(  new URI("taxonomy.xsd") );
			
			// Remove conceptA from the DTS
			dts.delConcept( new QName( "http://www.example.com/newTaxonomy", "conceptA") );
			
			// Update the copy stored on local file system
			dts.save();
			// Reached only when loading, deleting and saving all succeeded.
			System.exit(0);
		}
		catch (DTSDiscoveryException e)
		{
			e.printStackTrace();
		}
		catch (LicenseVerificationException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		catch (XBRLSerializationException e)
		{
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}

}
