package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.value.StringValue;

/**
 * Creates taxonomyWithReference.xsd with one monetary concept, and reference.xml linking that
 * concept to a reference made of Name, Number and Paragraph parts.
 */
public class SampleCreateReferenceLinkbase {

	public static void main(String[] args) throws Exception {

		//To create a reference linkbase, you need:
		// 1. Define the concept for which a reference is to be created.
		// 2. Define one or more reference parts for the reference resource.
		// 3. Generate the <reference> resource using the XBRLResource class where parts are added as nodes to the reference resource.
		// 4. Create the relationship using the XBRLRelationship.make static method, specifying the reference linkbase, the arc, the concept, the reference and the arcrole.
		

		//create a new empty DTS
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.recompile();

		//create a new taxonomy object
		XBRLTaxonomy tx = new XBRLTaxonomy(dts,true);
		String targetNamespace = "http://www.example.com/newTaxonomyWithReferenceLinkbase";
		// The URI and the target namespace are set before the taxonomy is added to the DTS.
		tx.setURI(new URI("taxonomyWithReference.xsd"));
		tx.setTargetNamespace(targetNamespace);
		tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
		dts.addDocumentToDTS(tx);

		//add imports as needed
		tx.addImport (new XBRLImport(tx,"http://www.xbrl.org/2003/instance","http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd"));
		// The reference parts below use elements in this imported ref namespace.
		tx.addImport (new XBRLImport(tx,"http://www.xbrl.org/2006/ref","http://www.xbrl.org/2006/ref-2006-02-27.xsd"));

		//create a concept
		XBRLXSDTypeDefinition monetaryType = new XBRLXSDTypeDefinition(dts,new QName("http://www.xbrl.org/2003/instance","monetaryItemType"));
		QName itemSg = new QName("http://www.xbrl.org/2003/instance","item");
		// conceptA is an instant monetary item with no balance type, in the xbrli:item
		// substitution group.
		XBRLItem conceptA = new XBRLItem (tx,"conceptA",null,monetaryType,itemSg,XBRLItem.PeriodType.INSTANT,XBRLItem.BalanceType.NO_BALANCE,false,true, -1,-1,null);

		//create a reference linkbase
		XBRLLinkbase linkBase = new XBRLLinkbase(dts,false);
		XBRLRoleType roleLink = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
		ReferenceLinkbase lb = new ReferenceLinkbase (linkBase,roleLink);
		// The linkbase needs its URI before dts.save, which writes it as reference.xml.
		linkBase.setURI(new URI("reference.xml"));
		dts.addDocumentToDTS(linkBase);

		//create the reference resource in the reference extended link
		XBRLResource reference = new XBRLResource(lb,ReferenceLinkbase.lbResource,true);

		//create reference resource parts
		XMLFragment part1 = new XMLFragment (dts);
		// Parts are added to the reference in this order: Name "IAS", Number "4", Paragraph "14".
		part1.setNodeName(new QName ("http://www.xbrl.org/2006/ref","Name"));
		part1.setValue(new StringValue("IAS"));
		reference.addChild(part1);

		XMLFragment part2 = new XMLFragment (dts);
		part2.setNodeName(new QName ("http://www.xbrl.org/2006/ref","Number"));
		part2.setValue(new StringValue("4"));
		reference.addChild(part2);

		XMLFragment part3 = new XMLFragment (dts);
		part3.setNodeName(new QName ("http://www.xbrl.org/2006/ref","Paragraph"));
		part3.setValue(new StringValue("14"));
		reference.addChild(part3);

		//set reference resource roletype
		XBRLRoleType refRole = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/reference");
		// The resource gets the standard reference role before the arc to it is made.
		reference.setRoleType(refRole);


		//create arc from the concept to the reference resource, without additional attributes
		XBRLArcroleType concept_reference_arcrole = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-reference");
		// The arc runs from conceptA to the reference, so the concept is the source and the
		// reference is the target.
		XBRLRelationship.make(lb,ReferenceLinkbase.standard_arc,conceptA,reference,concept_reference_arcrole,null,true);

		//save
		dts.save();

	}

}
