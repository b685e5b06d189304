package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Example of changing the file name of an existing taxonomy.
 *
 */
public class SampleChangeTaxonomyFileName {

	public static void main(String[] args) {
		try {
			//create an empty DTS.
			DTSContainer dts = DTSContainer.newEmptyContainer();

			//load the taxonomy
			XBRLTaxonomy tx = (XBRLTaxonomy)dts.load(new URI("taxonomy.xsd"));

			// change the name of the taxonomy
			tx.setURI(new URI("new_taxonomy.xsd"));

			dts.save();

			System.exit(0);
		}
		catch (DTSDiscoveryException e) {
			e.printStackTrace();
		} catch (LicenseVerificationException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (XBRLSerializationException e) {
			e.printStackTrace();
		}
	}

}
