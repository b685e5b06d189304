/*
 * Builds a small dimensional taxonomy in memory and saves it: a schema with a monetary primary
 * item, a dimension, three domain members and a hypercube, plus a definition linkbase that links
 * them. The container first loads the dimensions schema, then the new schema gets its namespace
 * and imports and is registered, and only then are item types and arcrole types looked up. The
 * linkbase is filled with arcs, given its file name and registered before `save` writes both
 * documents out.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

/*
 XBRL ICE SDK Samples. 
  
 This example shows how  create XBRL Dimensional Taxonomy
 
 */

public class SampleCreateTaxonomyWithDimensions {

	public static void main(String[] args) {

		try {
			DTSContainer dts = DTSContainer.newEmptyContainer();
			// Loading the dimensions schema first puts its substitution groups and arcrole types
			// into the container; the later lookups depend on them, and the `get(0)` calls need at
			// least one match.
			dts.load(new URI( "http://www.xbrl.org/2005/xbrldt-2005.xsd" ));
			XBRLTaxonomy tx = new XBRLTaxonomy(dts, true);
			String targetNamespace = "http://www.example.com/newTaxonomyWithDimensions";
			// The relative URI is the name the schema is saved under; the linkbase gets its own
			// name in the same way before it is saved.
			tx.setURI( new URI("taxonomyWithDimensions.xsd") );
			tx.setTargetNamespace(targetNamespace);

			// Binding the prefix to the target namespace on the root lets the saved schema refer
			// to its own concepts by prefix.
			tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
			tx
					.addImport(new XBRLImport(tx, "http://www.xbrl.org/2003/instance",
							"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd"));
			tx.addImport(new XBRLImport(tx, "http://xbrl.org/2005/xbrldt",
					"http://www.xbrl.org/2005/xbrldt-2005.xsd"));
			// Registering the schema makes it and its imports part of the DTS, so `save` writes it
			// and the type lookups below can resolve.
			dts.addDocumentToDTS(tx);

			// Types are found by QName in the XBRL instance namespace; the monetary type goes to
			// the primary item and the string type to the dimensional items.
			XBRLXSDTypeDefinition monetaryType = dts.getTypeDefinition(new QName(
					"http://www.xbrl.org/2003/instance", "monetaryItemType"));
			// Domain Member
			XBRLXSDTypeDefinition stringType = dts.getTypeDefinition(new QName(
					"http://www.xbrl.org/2003/instance", "stringItemType"));

			// Only this item uses the ordinary item substitution group with a monetary type; it is
			// the primary item that the hypercube is attached to.
			XBRLItem sales = new XBRLItem(tx, "Sales", null, monetaryType,
					XBRLItem.substitutionGroup, XBRLItem.PeriodType.DURATION,
					XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);

			// Dimension
			XBRLItem byRegionDimension = new XBRLItem(tx, "ByRegionDimension", null,
					stringType, XDTProcessor.dimensionItemQName,
					XBRLItem.PeriodType.DURATION, XBRLItem.BalanceType.NO_BALANCE, true,
					true, -1, -1, null);

			// Domain Members
			XBRLItem north = new XBRLItem(tx, "North", null, stringType,
					XBRLItem.substitutionGroup, XBRLItem.PeriodType.DURATION,
					XBRLItem.BalanceType.NO_BALANCE, true, true, -1, -1, null);
			// Center and South are built exactly like North, differing only in name.
			XBRLItem center = new XBRLItem(tx, "Center", null, stringType,
					XBRLItem.substitutionGroup, XBRLItem.PeriodType.DURATION,
					XBRLItem.BalanceType.NO_BALANCE, true, true, -1, -1, null);
			XBRLItem south = new XBRLItem(tx, "South", null, stringType,
					XBRLItem.substitutionGroup, XBRLItem.PeriodType.DURATION,
					XBRLItem.BalanceType.NO_BALANCE, true, true, -1, -1, null);

			// Hypercube
			XBRLItem salesByRegion = new XBRLItem(tx, "SalesByRegionHypercume", null,
					stringType, XDTProcessor.hypercubeItemQName,
					XBRLItem.PeriodType.DURATION, XBRLItem.BalanceType.NO_BALANCE, true,
					true, -1, -1, null);

			// Definition linkbase holding the dimensional arcs
			XBRLLinkbase linkBase = new XBRLLinkbase(dts, true);
			// The standard link role becomes the role of the single definition extended link that
			// holds every arc below.
			XBRLRoleType roleLink = dts
					.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
			DefinitionLinkbase lb = new DefinitionLinkbase(linkBase, roleLink);
			// Sales -> SalesByRegionHypercube
			XBRLArcroleType all = dts.getStaticArcroleTypeByURI(XDTProcessor.all_arcrole_URI);
			// The `all` arc ties Sales to the hypercube. `closed="false"` leaves the hypercube
			// open and `contextElement="segment"` places the dimension values in the context
			// segment, as the dimensions standard defines.
			XBRLRelationship.make(lb, DefinitionLinkbase.standard_arc,
 sales,
					salesByRegion, all,
							new XBRLAttribute[] {
                                    new XBRLAttribute(new QName("http://xbrl.org/2005/xbrldt", "closed"), "false"),
                                    new XBRLAttribute(new QName("http://xbrl.org/2005/xbrldt", "contextElement"), "segment")
                            }
							,true);
			// SalesByRegionHypercube -> ByRegionDimension
			XBRLArcroleType hyp_dim = dts
					.getArcroleType(XDTProcessor.hypercube_dimension_arcrole_URI).get(0);
			// The hypercube-dimension arc has no extra attributes, so it passes null.
			XBRLRelationship.make(lb, DefinitionLinkbase.standard_arc,
 salesByRegion,
					byRegionDimension, hyp_dim, null,true);

			// ByRegionDimension -> North, Center, South
			XBRLArcroleType dim_dom = dts
					.getArcroleType(XDTProcessor.dimension_domain_arcrole_URI).get(0);
			// Each member gets its own dimension-domain arc from the same dimension, so all three
			// hang directly under it.
			XBRLRelationship.make(lb, DefinitionLinkbase.standard_arc,
					byRegionDimension, north, dim_dom, null,true);
			XBRLRelationship.make(lb, DefinitionLinkbase.standard_arc,
					byRegionDimension, center, dim_dom, null,true);
			XBRLRelationship.make(lb, DefinitionLinkbase.standard_arc,
					byRegionDimension, south, dim_dom, null,true);
			// The file name is set before the linkbase is registered and saved.
			linkBase.setURI(  new URI( "definition.xml" ) );

			// Indicate that we want the linkbase to be part of the DTS
			dts.addDocumentToDTS(linkBase);

			// Serialize the (unprocessed) content to disk.
			dts.save();
			// Reached only on success; when any listed exception is caught, its trace is printed
			// and `main` returns without exiting explicitly.
			System.exit(0);

		} catch (DTSDiscoveryException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (XBRLValidationException e) {
			e.printStackTrace();
		} catch (XBRLInconsistentDTSException e) {
			e.printStackTrace();
		} catch (XBRLSerializationException e) {
			e.printStackTrace();
		} catch (LicenseVerificationException e) {
			e.printStackTrace();
		}
	}

}
