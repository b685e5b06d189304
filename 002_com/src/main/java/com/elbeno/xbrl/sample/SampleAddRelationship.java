package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.value.DoubleValue;

/**
 * Sample to create a calculation relationship
 *
 */
public class SampleAddRelationship {

	/**
	 * Adds a summation-item arc from conceptA to totalSales with weight 1 in the standard link
	 * role. If no calculation extended link exists yet, it creates calc.xml.
	 */
	public static void main(String[] args) {
		try {
			//create an empty DTS.
			DTSContainer dts = DTSContainer.newEmptyContainer();

			//load the taxonomy
			XBRLTaxonomy tx = (XBRLTaxonomy)dts.load(new URI("taxonomy.xsd"));

			//get the standard summation-item arcrole type
			XBRLArcroleType arcrole = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");

			//get the static  RoleType link for the standard link role.
			XBRLRoleType roleLink = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");

			// get the calculation linkbase base for this role type. Check if one exists, otherwise create it
			DTSBase base = dts.getBase(CalculationLinkbase.lbType, roleLink);
			CalculationLinkbase cl =null;
			Iterator<XBRLExtendedLink> iterL=base.getExtendedLinks();
			// Only the first existing extended link is used, and the cast assumes that link is a
			// CalculationLinkbase.
			if (!iterL.hasNext()) {
				//if for this taxonomy the linkbase does not already exist, create it.
				XBRLLinkbase lb = new XBRLLinkbase(dts,false);
				//create a builtin calculation base
				cl= new CalculationLinkbase(lb,roleLink);
				// write the calculation relationships in "calc.xml"
				lb.setURI(new URI("calc.xml"));
			} else {
				//get the existing excended link
				cl =(CalculationLinkbase)iterL.next();
			}

			// get the concepts conceptA and totalSales to relate with a weight of 1
			String txNs = tx.getTargetNamespace();
			// Both concepts must be declared in the loaded taxonomy's target namespace.
			XMLFragment conceptA = dts.getConcept(new QName(txNs,"conceptA"));
			XMLFragment sales = dts.getConcept(new QName(txNs,"totalSales"));

			// create the calculation relationship
			XBRLRelationship.make(cl,CalculationLinkbase.standard_arc,conceptA, sales, arcrole, new XBRLAttribute[]{new XBRLAttribute(new QName("weight"),new DoubleValue(1).getStringValue())},true);

			dts.save();

			// Reached only after a successful save. After a caught exception, main simply returns.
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
		} catch (XBRLValidationException e) {
			e.printStackTrace();
		}
	}

}
