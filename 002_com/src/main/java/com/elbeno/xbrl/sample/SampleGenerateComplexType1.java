/*
 * Builds a new XBRL taxonomy in memory, declares three string items in it, assembles an XML Schema
 * complexType whose sequence references those items, and defines a tuple of that type before
 * saving the taxonomy. The items must exist before the complex type is built, because their QNames
 * become the ref attributes. The complex type is a tree of XMLFragment nodes joined by addChild.
 * It only becomes part of the schema when addGlobalType is called, just before save.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;

public class SampleGenerateComplexType1
{
	/**
	 * Creates a simple tuple whose complex type references some global elements.
	 */
	public static void main(String[] args) throws Exception
	{
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.recompile();
		
		XBRLTaxonomy tx = new XBRLTaxonomy(dts, true);
		String targetNamespace = "http://www.example.com/newTaxonomy";
		tx.setURI(new URI("taxonomyWithLocalType.xsd"));
		tx.setTargetNamespace(targetNamespace);
		// Binding a prefix to the target namespace here lets getPrefix, used when the type QName
		// is built below, find a prefix for it.
		tx.getDocumentRootNode().addNamespace("tx", targetNamespace);
		
		// The item type is referred to by QName in the XBRL instance namespace rather than defined
		// in this taxonomy, and all three items share it.
		XBRLXSDTypeDefinition stringItemType = new XBRLXSDTypeDefinition(dts, new QName("http://www.xbrl.org/2003/instance", "stringItemType"));
		QName itemSg = new QName("http://www.xbrl.org/2003/instance", "item");

		// These are the global elements that will go as sub-elements of our tuple
		XBRLItem documentInfo = new XBRLItem(tx,
				"documentInfo",
				null,
				stringItemType,
				itemSg, 
				XBRLItem.PeriodType.DURATION,
				XBRLItem.BalanceType.NO_BALANCE,
				false,
				true,
    			-1,
    			-1,
    			null);
		XBRLItem entityInformation = new XBRLItem(tx,
				"entityInformation",
				null,
				stringItemType,
				itemSg, 
				XBRLItem.PeriodType.DURATION,
				XBRLItem.BalanceType.NO_BALANCE,
				false,
				true,
    			-1,
    			-1,
    			null);
		XBRLItem entryHeader = new XBRLItem(tx,
				"entryHeader",
				null,
				stringItemType,
				itemSg, 
				XBRLItem.PeriodType.DURATION,
				XBRLItem.BalanceType.NO_BALANCE,
				false,
				true,
    			-1,
    			-1,
    			null);

		
		// The QName carries namespace and prefix, but only its local part is written to the name
		// attribute, because XML Schema type names are unqualified and take the schema's target
		// namespace.
		QName typeName = new QName(tx.getTargetNamespace(), "accountingEntriesComplexType", tx.getPrefix(tx.getTargetNamespace()));
		XMLFragment complexType = new XMLFragment(dts);
		complexType.setNodeName(new QName("http://www.w3.org/2001/XMLSchema", "complexType"));
		complexType.addAttribute(new QName("name"), typeName.getLocalPart());

			XMLFragment complexContent = new XMLFragment(dts);
			complexContent.setNodeName(new QName("http://www.w3.org/2001/XMLSchema", "complexContent"));
			complexType.addChild(complexContent);

				XMLFragment restriction = new XMLFragment(dts);
				restriction.setNodeName(new QName("http://www.w3.org/2001/XMLSchema", "restriction"));
				// complexContent restricting anyType is the XML Schema way to declare an
				// element-only content model from scratch.
				restriction.addAttribute(new QName("base"), "anyType");
				complexContent.addChild(restriction);

					XMLFragment sequence = new XMLFragment(dts);
					sequence.setNodeName(new QName("http://www.w3.org/2001/XMLSchema", "sequence"));
					restriction.addChild(sequence);

						XMLFragment element = new XMLFragment(dts);
						element.setNodeName(new QName("http://www.w3.org/2001/XMLSchema", "element"));
						QName q = documentInfo.getQName();
						// QNameValue turns the item's QName into its prefix:local lexical form,
						// which is what a schema ref attribute expects.
						element.addAttribute(new QName("ref"), new QNameValue(q.getPrefix(), q.getNamespaceURI(), q.getLocalPart()).getStringValue());
						element.addAttribute(new QName("minOccurs"), "0");
						element.addAttribute(new QName("maxOccurs"), "1");
						sequence.addChild(element);

						element = new XMLFragment(dts);
						element.setNodeName(new QName("http://www.w3.org/2001/XMLSchema", "element"));
						q = entityInformation.getQName();
						element.addAttribute(new QName("ref"), new QNameValue(q.getPrefix(), q.getNamespaceURI(), q.getLocalPart()).getStringValue());
						element.addAttribute(new QName("minOccurs"), "0");
						element.addAttribute(new QName("maxOccurs"), "1");
						sequence.addChild(element);

						element = new XMLFragment(dts);
						element.setNodeName(new QName("http://www.w3.org/2001/XMLSchema", "element"));
						q = entryHeader.getQName();
						element.addAttribute(new QName("ref"), new QNameValue(q.getPrefix(), q.getNamespaceURI(), q.getLocalPart()).getStringValue());
						element.addAttribute(new QName("minOccurs"), "0");
						// Unlike the two earlier references, which allow at most one occurrence,
						// entryHeader may repeat any number of times.
						element.addAttribute(new QName("maxOccurs"), "unbounded");
						sequence.addChild(element);
				
					// The attribute is added to the restriction after the sequence, because XML
					// Schema requires attribute declarations to follow the model group.
					XMLFragment attribute = new XMLFragment(dts);
					attribute.setNodeName(new QName("http://www.w3.org/2001/XMLSchema", "attribute"));
					attribute.addAttribute(new QName("name"), "id");
					attribute.addAttribute(new QName("type"), new QNameValue("xs", "http://www.w3.org/2001/XMLSchema", "ID").getStringValue());
					restriction.addChild(attribute);
		
		
		XBRLTuple t = new XBRLTuple(tx,
				"sampleTuple",
				XBRLTuple.substitutionGroup,
				Boolean.FALSE,
				Boolean.FALSE,
    			-1,
    			-1,
    			null);
		
		// The tuple's type is linked only by name, so it resolves to the complexType fragment that
		// addGlobalType attaches to the taxonomy just before saving.
		XBRLXSDTypeDefinition tupleType = new XBRLXSDTypeDefinition(dts, typeName);
		t.setType(tupleType);

		// Save
		tx.addGlobalType(complexType);
		// Saving after addGlobalType ensures the written schema contains both the tuple and the
		// complex type it names.
		tx.save();
		System.exit(0);
	}
}
