/*
 * Creates a taxonomy with two instant monetary items and a tuple named SampleTuple whose content
 * model is assembled in code from references to those items plus an optional id attribute. A
 * presentation linkbase then makes the tuple the parent of both items, and every document is
 * saved. The items have to exist before the composition, because each element reference wraps an
 * item object, and the tuple is built from the finished composition. Arcs are created with the
 * relationship constructor so that their order can be set afterwards.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDAttributeDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.taxonomy.XSDElementRef;

import java.net.URI;

import javax.xml.namespace.QName;

public class SampleCreateTaxonomyProgramaticallyWithTuple {

	public static void main(String[] args) {
		try{
			
			//create a new empty DTS
			DTSContainer dts = DTSContainer.newEmptyContainer();
			dts.recompile();
			
			//create a new taxonomy object
			XBRLTaxonomy tx = new XBRLTaxonomy(dts,true);
			String targetNamespace = "http://www.example.com/newTaxonomyWithTuple";
			tx.setURI(new URI("taxonomyWithTuple.xsd"));
			tx.setTargetNamespace(targetNamespace);
			tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
			dts.addDocumentToDTS(tx);
				
			//create 2 concepts
			XBRLXSDTypeDefinition monetaryType = dts.getTypeDefinition(new QName("http://www.xbrl.org/2003/instance","monetaryItemType"));
			XBRLItem conceptA = new XBRLItem (tx,"conceptA",null,monetaryType,XBRLItem.substitutionGroup,XBRLItem.PeriodType.INSTANT,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);
			XBRLItem conceptB = new XBRLItem (tx,"conceptB",null,monetaryType,XBRLItem.substitutionGroup,XBRLItem.PeriodType.INSTANT,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);

			//create a tuple
			XSDComposition comp = new XSDComposition(2,1,1);
			// conceptA must appear exactly once in the tuple, with both the minimum and the
			// maximum set to 1.
			comp.add(new XSDElementRef(conceptA,1,1));
			// conceptB must appear at least once, with Integer.MAX_VALUE as its upper bound.
			comp.add(new XSDElementRef(conceptB,1,Integer.MAX_VALUE));
			// Adds an attribute named id with use optional and type xs:ID; the QName carries the
			// xs prefix so the type can be written qualified.
			comp.addAttribute(new XSDAttributeDefinition("id","optional",new QName("http://www.w3.org/2001/XMLSchema","ID","xs"),null,null,null,null,null));
			
			// The tuple takes its content from comp; the two false flags and the -1 values are
			// passed as they stand.
			XBRLTuple t = new XBRLTuple(tx,"SampleTuple",XBRLTuple.substitutionGroup,false,false,-1,-1,comp);
			
			//create a PresentationLinkbase linkbase
			XBRLLinkbase lb1 = new XBRLLinkbase(dts,true);
			lb1.setURI(new URI("presentation-linkbase.xml"));
			dts.addDocumentToDTS(lb1);

			// create a presentation extended link and add it to lb1
			PresentationLinkbase pl = new PresentationLinkbase(lb1,dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link"));
			lb1.getDocumentRootNode().addExtendedLink(pl);
			
			//create arcs
			XBRLArcroleType art = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");
			// The tuple is the parent of both arcs, and orders 10 and 20 list conceptA before
			// conceptB, the same sequence as the element references in the composition.
			XBRLRelationship r1 = new XBRLRelationship(pl,PresentationLinkbase.standard_arc,t,conceptA,art,null,true);
			r1.setOrder(10.00);
			XBRLRelationship r2 = new XBRLRelationship(pl,PresentationLinkbase.standard_arc,t,conceptB,art,null,true);
			r2.setOrder(20.00);

			//save taxonomy
			dts.save();
			
			System.exit(0);
			
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
