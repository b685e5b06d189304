/*
 * Builds a taxonomy with two monetary instant items and a separate definition linkbase document,
 * links the two items with an essence-alias arc, and saves the container. Each document is created
 * against the container, given a relative URI and added to it. Unlike the tuple sample, it imports
 * the XBRL instance schema explicitly and constructs the monetary type and the item substitution
 * group directly from their QNames. Exceptions are not caught here, so they propagate out of main.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

public class SampleCreateDefinitionLinkbase {
	public static void main(String[] args) throws Exception {
		///////////////////////////////////////////////////////////////////////////
		// Create an empty DTS                
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.recompile();

		// Establish file name, target namespace and namespace alias
		XBRLTaxonomy tx = new XBRLTaxonomy(dts, true);
		String targetNamespace = "http://www.example.com/newTaxonomyWithDefinitionLinkbase";
		tx.setURI(new URI("taxonomyWithDefinition.xsd"));
		tx.setTargetNamespace(targetNamespace);
		tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
		dts.addDocumentToDTS(tx);

		// Import XBRL
		XBRLImport.make(tx,
				"http://www.xbrl.org/2003/instance",
				"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");

		// Declare two concepts
		XBRLXSDTypeDefinition monetaryType = new XBRLXSDTypeDefinition(dts, new QName("http://www.xbrl.org/2003/instance", "monetaryItemType"));
		// Both concepts share this substitution group QName, which is the item element in the XBRL
		// instance namespace.
		QName itemSg = new QName("http://www.xbrl.org/2003/instance", "item");
		XBRLItem conceptA = new XBRLItem(tx, "conceptA", null, monetaryType, itemSg, 
				XBRLItem.PeriodType.INSTANT, XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);
		XBRLItem conceptB = new XBRLItem(tx, "conceptB", null, monetaryType, itemSg,
				XBRLItem.PeriodType.INSTANT, XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);

		// Declare a new Definition-Linkbase and assign it to the DTS
		XBRLLinkbase linkBase = new XBRLLinkbase(dts, true);
		// The standard link role is looked up by URI from the container's static role types, not
		// declared in this taxonomy.
		XBRLRoleType roleLink = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
		DefinitionLinkbase lb = new DefinitionLinkbase(linkBase, roleLink);
		// Like the taxonomy, the linkbase gets its file name before it is added to the container.
		linkBase.setURI(new URI("definition.xml"));
		dts.addDocumentToDTS(linkBase);

		// Add the relationship. conceptB is essence-alias to conceptA
		XBRLArcroleType essence_alias_arcrole = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/essence-alias");
		// The arc runs from conceptA to conceptB, and passing null means no extra arc attributes
		// are set.
		XBRLRelationship.make(lb, DefinitionLinkbase.standard_arc, conceptA, conceptB, essence_alias_arcrole, null, true);

		// There is no System.exit here, so main simply returns after saving.
		dts.save();
	}
}
