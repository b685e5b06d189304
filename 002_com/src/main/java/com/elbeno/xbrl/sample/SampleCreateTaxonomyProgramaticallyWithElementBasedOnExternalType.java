/*
 * Loads a separate type schema, then creates a new taxonomy with one duration concept whose type
 * is declared in that schema, imports both the core instance schema and the type schema, and
 * saves. The types taxonomy has to be loaded into the configuration and the container recompiled
 * before getTypeDefinition can resolve entriesTypeItemType; only then is the new taxonomy built
 * around that type.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

public class SampleCreateTaxonomyProgramaticallyWithElementBasedOnExternalType {

	public static void main(String[] args) {
		try{
			
			//create a new empty DTS
			DTSContainer dts = DTSContainer.newEmptyContainer();
			dts.recompile();

			//LOAD TYPE TAXONOMY
			URI uTxTypes = new URI ("types.xsd");
			XBRLTaxonomy typesTx = XBRLTaxonomy.LateLoadXBRLTaxonomy(dts, uTxTypes, true, null);
			dts.loadIntoConfiguration(typesTx);
			dts.recompile();
			// The type is looked up under the loaded schema's own target namespace, so the
			// namespace is not written into the code.
			XBRLXSDTypeDefinition localType = dts.getTypeDefinition(new QName(typesTx.getTargetNamespace(), "entriesTypeItemType"));
				
			//END LOAD TYPE TAXONOMY
			
			//create a new taxonomy object
			XBRLTaxonomy tx = new XBRLTaxonomy(dts,true);
			String targetNamespace = "http://www.example.com/newTaxonomy";
			tx.setURI(new URI("taxonomyWithStringElement.xsd"));
			tx.setTargetNamespace(targetNamespace);
			tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
			dts.addDocumentToDTS(tx);
			
			//import the xbrl core namespace and the types taxonomy
						XBRLTaxonomy xbrlTx = dts.getTaxonomyByNamespace("http://www.xbrl.org/2003/instance").next();
						tx.addImport (new XBRLImport(xbrlTx,"http://www.xbrl.org/2003/instance","http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd"));
			// The schema location in this import is the types document's own URI, so the saved
			// taxonomy points to the file the type was read from.
			tx.addImport (new XBRLImport(typesTx,typesTx.getTargetNamespace(),typesTx.getDocumentURI().toString()));
				
			//create a concept
			new XBRLItem (tx,"conceptA",null,localType,XBRLItem.substitutionGroup,XBRLItem.PeriodType.DURATION,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);

			//save taxonomy
			dts.save();
			
			System.exit(0);
			
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
