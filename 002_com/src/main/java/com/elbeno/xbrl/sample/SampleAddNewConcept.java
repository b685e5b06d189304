package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

/**
 * Example on how to add a new concept to a taxonomy.
 *
 */
public class SampleAddNewConcept {

	/**
	 * Adds the monetary, instant, nillable item conceptB to taxonomy.xsd and saves it. Every
	 * failure is caught and printed, so main ends normally even when the save does not happen.
	 */
	public static void main(String[] args) throws XBRLInconsistentDTSException {
		try {
			//create an empty DTS.
			DTSContainer dts = DTSContainer.newEmptyContainer();
		
			//load the taxonomy
			XBRLTaxonomy tx = (XBRLTaxonomy)dts.load(new URI("taxonomy.xsd"));

			//get the monetary type definition
			XBRLXSDTypeDefinition monetaryType = dts.getTypeDefinition(new QName("http://www.xbrl.org/2003/instance","monetaryItemType"));

			//create the substitution group QName
			QName itemSg = new QName("http://www.xbrl.org/2003/instance","item");  

			//finally create the element. 
			//Note that no namespace get specified => the default namespace of the taxonomy will be used with this schema 
			new XBRLItem(tx,
					"conceptB", //the element definition name 
					null,       //the namespace if none is specified, the default namespace of the taxonomy is used
					monetaryType, 	//the the type definition to associate with this element
					itemSg,		//the substitution group
					XBRLItem.PeriodType.INSTANT,	//the period type
					XBRLItem.BalanceType.NO_BALANCE,//the balance type
					false, 		// is abstract
					true, 		// nillable
					-1, 		//the min occurs
					-1, 		//the max occurs
					null		//the docmentation English.
					);
					 
			// save the modified taxonomy
			tx.save();
		}
		catch (DTSDiscoveryException e) {
			e.printStackTrace();
		} catch (LicenseVerificationException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (XBRLSerializationException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// Must stay last. Placed before the specific clauses, it would make them unreachable
			// and the class would not compile.
			e.printStackTrace();
		}
	}
}
