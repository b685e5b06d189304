/*
 * Loads a second type schema and creates a taxonomy whose only tuple gets its content model from a
 * complex type declared there, instead of from a composition built in code. Recompiling after
 * loadIntoConfiguration is what lets getTypeDefinition resolve accountingEntriesComplexType. The
 * new taxonomy imports the core instance schema and the type schema, so the saved file can reach
 * that type.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

public class SampleCreateTaxonomyProgramaticallyWithTupleBasedOnExternalType {

	public static void main(String[] args) {
		try{
			
			//create a new empty DTS
			DTSContainer dts = DTSContainer.newEmptyContainer();

			//LOAD TYPE TAXONOMY
			URI uTxTypes = new URI ("types2.xsd");
			XBRLTaxonomy typesTx = XBRLTaxonomy.LateLoadXBRLTaxonomy(dts, uTxTypes, true, null);
			dts.loadIntoConfiguration(typesTx);
			dts.recompile();
			XBRLXSDTypeDefinition tupleType = dts.getTypeDefinition(new QName(typesTx.getTargetNamespace(), "accountingEntriesComplexType"));
				
			//END LOAD TYPE TAXONOMY
			
			//create a new taxonomy object
			XBRLTaxonomy tx = new XBRLTaxonomy(dts,true);
			String targetNamespace = "http://www.example.com/newTaxonomyWithTuple";
			tx.setURI(new URI("taxonomyWithTupleExternalType.xsd"));
			tx.setTargetNamespace(targetNamespace);
			tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
			dts.addDocumentToDTS(tx);
			
			//import the xbrl core namespace and the types taxonomy
						XBRLTaxonomy xbrlTx = dts.getTaxonomyByNamespace("http://www.xbrl.org/2003/instance").next();
						tx.addImport (new XBRLImport(xbrlTx,"http://www.xbrl.org/2003/instance","http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd"));
			// The import location is the types document's own URI, and its namespace is the one
			// read from that document.
			tx.addImport (new XBRLImport(typesTx,typesTx.getTargetNamespace(),typesTx.getDocumentURI().toString()));
				
			
			//create a tuple
			XBRLTuple t = new XBRLTuple(tx,"SampleTuple",XBRLTuple.substitutionGroup,false,false,-1,-1,null);
			// The tuple was built with a null composition, so its content model comes only from
			// the external type set here.
			t.setType(tupleType);
			
			//save taxonomy
			dts.save();
			
			System.exit(0);
			
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
