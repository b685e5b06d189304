/*
 * Creates a taxonomy with three instant monetary concepts and a presentation linkbase in which
 * conceptA is the parent of conceptB and conceptC, then saves everything. The monetary type is
 * taken from the container with getTypeDefinition rather than built as a new definition, and the
 * presentation extended link is added to the linkbase root explicitly. Both arcs share the
 * parent-child arcrole, and their order values fix the sequence of the children.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

public class SampleCreateTaxonomyProgramaticallyWithPresLinkAndOrder {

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
			tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
			dts.addDocumentToDTS(tx);
				
			//create 3 concepts
			XBRLXSDTypeDefinition monetaryType = dts.getTypeDefinition(new QName("http://www.xbrl.org/2003/instance","monetaryItemType"));
			XBRLItem conceptA = new XBRLItem (tx,"conceptA",null,monetaryType,XBRLItem.substitutionGroup,XBRLItem.PeriodType.INSTANT,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);
			XBRLItem conceptB = new XBRLItem (tx,"conceptB",null,monetaryType,XBRLItem.substitutionGroup,XBRLItem.PeriodType.INSTANT,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);
			XBRLItem conceptC = new XBRLItem (tx,"conceptC",null,monetaryType,XBRLItem.substitutionGroup,XBRLItem.PeriodType.INSTANT,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);
			
			//create a PresentationLinkbase linkbase
			XBRLLinkbase lb1 = new XBRLLinkbase(dts,true);
			lb1.setURI(new URI("presentation-linkbase.xml"));
			dts.addDocumentToDTS(lb1);

			// create a presentation extended link and add it to lb1
			PresentationLinkbase pl = new PresentationLinkbase(lb1,dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link"));
			// The extended link is put into the linkbase's root node here, after the linkbase has
			// been registered with the container.
			lb1.getDocumentRootNode().addExtendedLink(pl);
			
			//create arcs
			XBRLArcroleType art = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");
			// The relationship constructor is used instead of make so that a handle is kept for
			// setting the order.
			XBRLRelationship r1 = new XBRLRelationship(pl,PresentationLinkbase.standard_arc,conceptA,conceptB,art,null,true);
			// Orders 10 and 20 place conceptB before conceptC under conceptA; the gap leaves room
			// for another child at, say, 15 without renumbering.
			r1.setOrder(10.00);
			XBRLRelationship r2 = new XBRLRelationship(pl,PresentationLinkbase.standard_arc,conceptA,conceptC,art,null,true);
			r2.setOrder(20.00);

			//save taxonomy
			dts.save();
			
			System.exit(0);
			
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
