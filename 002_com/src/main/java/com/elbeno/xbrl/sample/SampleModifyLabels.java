/*
 * Loads a taxonomy, finds the concept-label relationships of one concept in the standard link
 * role, overwrites the text of the first label found and saves the whole DTS. The arcrole and link
 * role are looked up among the container's static types and combined into a base, which limits
 * getFromRelationships to that one network. Discovery, license, URI and serialization failures are
 * printed rather than rethrown.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.value.StringValue;

/**
 * Sample application that modifies one label of one concept and saves the DTS.
 */
public class SampleModifyLabels
{
	public static void main(String[] args)
	{
		try
		{
			DTSContainer dts = DTSContainer.newEmptyContainer();
			dts.load(new URI("taxonomy.xsd"));

			XMLFragment el = dts.getConcept(new QName("http://www.example.com/newTaxonomy", "conceptA"));
			XBRLArcroleType arcrole = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
			XBRLRoleType roleLink = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
			DTSBase base = dts.getBase(LabelLinkbase.lbType, roleLink);

			Iterator<XBRLRelationship> iterR = el.getFromRelationships(arcrole, base);
			// With no label there is nothing to change, so the program exits with -1 before
			// anything is saved.
			if (!iterR.hasNext())
			{
				System.out.println("The concept has no labels");
				System.exit(-1);
			}

			// Only the first relationship returned is changed, and any other labels of the concept
			// keep their text.
			XBRLRelationship rel = iterR.next();
			XMLFragment to = rel.getTo();
			to.setValue(new StringValue("New label value"));
			dts.save();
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
		}
	}
}
