/*
 * Builds a taxonomy in memory that holds two monetary instant items and a tuple whose content
 * model references them, saves it, then loads the saved schema into a second empty container and
 * saves that too. The taxonomy document gets its URI, target namespace and "tx" prefix, and is
 * added to the container before any concept is created on it. Any exception is caught and printed,
 * and in that case the System.exit call is skipped.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDAttributeDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.taxonomy.XSDElementRef;

import java.net.URI;

import javax.xml.namespace.QName;

public class SampleCreateAndReadTaxonomyProgramaticallyWithTuple {

	public static void main(String[] args) {
		try {

			DTSContainer dts = DTSContainer.newEmptyContainer();
			dts.recompile();

			// Establish file name, target namespace and namespace alias
			XBRLTaxonomy tx = new XBRLTaxonomy(dts, true);
			String targetNamespace = "http://www.example.com/newTaxonomyWithTuple";
			tx.setURI(new URI("taxonomyWithTuple.xsd"));
			tx.setTargetNamespace(targetNamespace);
			tx.getDocumentRootNode().addNamespace("tx", targetNamespace);

			dts.addDocumentToDTS(tx);

			// Declare two simple concepts
			XBRLXSDTypeDefinition monetaryType = dts.getTypeDefinition(new QName(
					"http://www.xbrl.org/2003/instance", "monetaryItemType"));
			// Both items use the item class's own substitutionGroup constant, while the tuple
			// below uses the tuple class's constant.
			XBRLItem conceptA = new XBRLItem(tx, "conceptA", null, monetaryType, XBRLItem.substitutionGroup,
					XBRLItem.PeriodType.INSTANT, XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);
			XBRLItem conceptB = new XBRLItem(tx, "conceptB", null, monetaryType, XBRLItem.substitutionGroup,
					XBRLItem.PeriodType.INSTANT, XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);

			// Declare the new tuple
			XSDComposition comp = new XSDComposition(2, 1, 1);
			comp.add(new XSDElementRef(conceptA, 1, 1));
			// The two references differ only in their last argument: conceptA's is 1 and
			// conceptB's is Integer.MAX_VALUE.
			comp.add(new XSDElementRef(conceptB, 1, Integer.MAX_VALUE));

			// Example of declaring a new attribute
			comp.addAttribute(new XSDAttributeDefinition("id", "optional", new QName(
					"http://www.w3.org/2001/XMLSchema", "ID", "xs"), null, null, null, null, null));

			// Create new tuple
			new XBRLTuple(tx, "SampleTuple", XBRLTuple.substitutionGroup, false, false, -1, -1, comp);

			// Save the Taxonomy
			dts.save();

			// Read it again...
			DTSContainer dts2 = DTSContainer.newEmptyContainer();
			// This uses the same relative URI that was set on the taxonomy, so it reads back the
			// file that dts.save() wrote.
			dts2.load(new URI("taxonomyWithTuple.xsd"));

			dts2.save();
			// This line runs only when every step succeeds, because an exception jumps to the
			// catch block, which prints the trace and returns normally.
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
