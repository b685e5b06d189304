/*
 * Creates a new taxonomy from nothing in an empty container: one instant concept with an English
 * label in a label linkbase, and two duration concepts joined by a summation-item arc in a
 * calculation linkbase, then saves all of them together. Every document gets a file name through
 * setURI and is registered with addDocumentToDTS, so the single save at the end writes it.
 * Concepts take the taxonomy as owner, and each relationship takes an extended link built on a
 * linkbase, plus role and arcrole objects fetched from the container's static definitions. An
 * exception at any step is printed and main then returns without reaching the exit call.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

public class SampleCreateTaxonomyProgramatically {

	public static void main(String[] args) {
		try{
			
			//create a new empty DTS
			DTSContainer dts = DTSContainer.newEmptyContainer();
			dts.recompile();
			
			//create a new taxonomy object
			XBRLTaxonomy tx = new XBRLTaxonomy(dts,true);
			String targetNamespace = "http://www.example.com/newTaxonomy";
			tx.setURI(new URI("taxonomy.xsd"));
			tx.setTargetNamespace(targetNamespace);
			// Binds the prefix tx to the same namespace that was set as target, so the schema can
			// refer to its own elements with a tx: qualified name.
			tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
			dts.addDocumentToDTS(tx);
				
			//create a concept
			XBRLXSDTypeDefinition monetaryType = new XBRLXSDTypeDefinition(dts,new QName("http://www.xbrl.org/2003/instance","monetaryItemType"));
			QName itemSg = new QName("http://www.xbrl.org/2003/instance","item");
			// The concept uses the monetary type, the xbrli:item substitution group, an instant
			// period and no balance; the remaining flags and -1 values are passed as they stand.
			XBRLItem conceptA = new XBRLItem (tx,"conceptA",null,monetaryType,itemSg,XBRLItem.PeriodType.INSTANT,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);

			//create a label linkbase
			XBRLLinkbase linkBase = new XBRLLinkbase(dts,true);
			XBRLRoleType roleLink = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
			LabelLinkbase lb = new LabelLinkbase (linkBase,roleLink);

			//create label
			XBRLRoleType labelRole = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
			XBRLLabelResource label = new XBRLLabelResource(lb,"en","Label text for concept A",labelRole,true);

			//create arc linking concept to label
			XBRLArcroleType conceptLabelArt = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
			// Links conceptA to the label with the concept-label arcrole; null means the arc
			// carries no extra attributes.
			XBRLRelationship.make(lb,LabelLinkbase.standard_arc,conceptA,label,conceptLabelArt,null,true);
			
			// This linkbase is named and registered only after its label and arc exist, while the
			// calculation linkbase below is registered before its arc is made.
			linkBase.setURI(new URI("labels.xml"));
			dts.addDocumentToDTS(linkBase);
						
			//define calc linkbase for two new concepts and an arc between them
			
			//create items
			XBRLItem item1 = new XBRLItem (tx,"totalSales",null,monetaryType,itemSg,XBRLItem.PeriodType.DURATION,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);
			// Ids follow the tx_ prefix plus local name pattern; conceptA is left without one.
			item1.setId("tx_totalSales");
			
			XBRLItem item2 = new XBRLItem (tx,"salesFromMalaysia",null,monetaryType,itemSg,XBRLItem.PeriodType.DURATION,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);
			item2.setId("tx_salesFromMalaysia");
			
			
			//get arcrole summation-item
			XBRLArcroleType conceptCalculationArt = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
			
			//create linkbase 
			XBRLLinkbase linkBase2 = new XBRLLinkbase(dts,true);
			// The calculation link reuses the default link role fetched for the label linkbase.
			CalculationLinkbase cLinkBase = new CalculationLinkbase(linkBase2,roleLink);
			linkBase2.setURI(new URI("calc.xml"));
			// The arc made next points from totalSales to salesFromMalaysia with weight 1.0, so
			// under summation-item a sales figure of 500 counts as 500 toward the total.
			dts.addDocumentToDTS(linkBase2);
	
			//make relationship
			XBRLRelationship.make(cLinkBase,CalculationLinkbase.standard_arc,item1,item2,conceptCalculationArt,new XBRLAttribute []{
					new XBRLAttribute(new QName("","weight"),"1.0")
			},true);
			
			tx.getLinkbases();

			//save taxonomy
			dts.save();
			
			System.exit(0);

			
		}catch (Exception e) {
			// The error is only printed, and main returns normally after it.
			e.printStackTrace();
		}

	}

}
