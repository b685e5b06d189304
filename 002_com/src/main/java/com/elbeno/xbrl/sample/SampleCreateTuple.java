package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDAttributeDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.taxonomy.XSDElementRef;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.File;
import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;

/*
 XBRL ICE SDK Samples. 
  
 This example shows how XBRL Tuple Definition can be created, loaded and 
 explored.
 
 It creates a taxonomy schema with nine items named conceptX, conceptY,
 conceptZ, conceptA, conceptB, conceptC, conceptP, conceptQ and conceptR.
 Then, it proceeds to create the following tuple definition:
 
 <xsd:element name="TestTuple" substitutionGroup="xbrli:tuple" id="ni_TestTuple">
    <xsd:complexType>
       <xsd:sequence>
          <xsd:element ref="ni:conceptX" minOccurs="1" maxOccurs="unbounded"/>
          <xsd:element ref="ni:conceptY" minOccurs="1" maxOccurs="1"/>
          <xsd:element ref="ni:conceptZ" minOccurs="1" maxOccurs="1"/>
          <xsd:choice minOccurs="1" maxOccurs="10">
             <xsd:element ref="ni:conceptA" minOccurs="1" maxOccurs="1"/>
             <xsd:element ref="ni:conceptB" minOccurs="1" maxOccurs="1"/>
             <xsd:element ref="ni:conceptC" minOccurs="1" maxOccurs="1"/>
             <xsd:all>
                 <xsd:element ref="ni:conceptP" minOccurs="1" maxOccurs="1"/>
                 <xsd:element ref="ni:conceptQ" minOccurs="1" maxOccurs="1"/>
                 <xsd:element ref="ni:conceptR" minOccurs="1" maxOccurs="1"/>
             </xsd:all>
          </xsd:choice>
       </xsd:sequence>
    </xsd:complexType>
</xsd:element>

Finally, the example reloads the saved taxonomy, looks up the TestTuple
definition and prints its composition as XML.
 */

public class SampleCreateTuple {

	public final static String targetNamespace = "http://www.example.com/newTaxonomyWithTuple";
	/**
	 * These are static because createConcept reads tx and monetaryType. Both must be assigned
	 * before the first createConcept call, or the items get a null taxonomy and type.
	 */
	private static XBRLTaxonomy tx = null;
	private static XBRLXSDTypeDefinition monetaryType = null;

	

	public static void main(String[] args) {

		try {
			// Create DTS Container
			DTSContainer dts = DTSContainer.newEmptyContainer();

			dts.recompile();

			// Create XBRL taxonomy document
			tx = new XBRLTaxonomy(dts, true);
			// This file name is reused when reloading, and the two must match for the reload to
			// find the saved schema.
			tx.setURI(new URI("taxonomyWithTuple2.xsd"));
			tx.setTargetNamespace(targetNamespace);

			// Add namespace declaration
			tx.getDocumentRootNode().addNamespace("ni",  targetNamespace);
			
			// Indicate that we want all related xsd to be part of the DTS
			dts.addDocumentToDTS(tx);

			// Setup a method variable to simplify access to monetary DataType
			monetaryType = dts.getTypeDefinition(new QName(
					"http://www.xbrl.org/2003/instance", "monetaryItemType"));
			

			// Generate some concepts 
			XBRLItem conceptX = createConcept("conceptX");
			XBRLItem conceptY = createConcept("conceptY");
			XBRLItem conceptZ = createConcept("conceptZ");
			XBRLItem conceptA = createConcept("conceptA");
			XBRLItem conceptB = createConcept("conceptB");
			XBRLItem conceptC = createConcept("conceptC");
			XBRLItem conceptP = createConcept("conceptP");
			XBRLItem conceptQ = createConcept("conceptQ");
			XBRLItem conceptR = createConcept("conceptR");
			
			// Tuple composition
			
			//    <xsd:element ref="ni:conceptX" minOccurs="1" maxOccurs="unbounded"/>
			//    <xsd:element ref="ni:conceptY" minOccurs="1" maxOccurs="1"/>
			//    <xsd:element ref="ni:conceptZ" minOccurs="1" maxOccurs="1"/>
			//    <xsd:choice minOccurs="1" maxOccurs="10">
			//       <xsd:element ref="ni:conceptA" minOccurs="1" maxOccurs="1"/>
			//       <xsd:element ref="ni:conceptB" minOccurs="1" maxOccurs="1"/>
			//       <xsd:element ref="ni:conceptC" minOccurs="1" maxOccurs="1"/>
			//    </xsd:choice>

		    // Define SQuence, Choice and Element nodes
			XSDComposition comp = new XSDComposition(2,1,1);
			// Integer.MAX_VALUE stands for maxOccurs="unbounded" in the generated schema.
			comp.add(new XSDElementRef(conceptX,1,Integer.MAX_VALUE));
			comp.add(new XSDElementRef(conceptY,1,1));
			comp.add(new XSDElementRef(conceptZ,1,1));
		    // The last two arguments are minOccurs and maxOccurs: here 1 and 10, matching the
		    // choice in the header schema.
		    XSDComposition choice = new XSDComposition(1,1,10);
		    // Added after the three element refs so it comes fourth in the outer group. Its
		    // children are filled in afterwards.
		    comp.add(choice);
		    choice.add( new XSDElementRef(conceptA,1,1));
		    choice.add( new XSDElementRef(conceptB,1,1));
		    choice.add( new XSDElementRef(conceptC,1,1));
		    
		    // Embeding ALL compisitor here 
		    XSDComposition all = new XSDComposition(2,1,1);
		    // Nested as the fourth alternative of the choice, after conceptA, conceptB and
		    // conceptC.
		    choice.add(all);
		    all.add( new XSDElementRef(conceptP,1,1));
		    all.add( new XSDElementRef(conceptQ,1,1));
		    all.add( new XSDElementRef(conceptR,1,1));

		    // A technical ID is required for all tuples :-)
			comp.addAttribute(new XSDAttributeDefinition("id","optional",new QName("http://www.w3.org/2001/XMLSchema","ID","xs"),null,null,null,null,null));

			
		    //Create our new Tuple Element
		    XBRLTuple t = new XBRLTuple(tx, "TestTuple", XBRLTuple.substitutionGroup, false, true,-1,-1, comp );

		    // Provide and ID for this element
		    t.setId( t.getPrefix(targetNamespace) + "_"+ t.getName() );
		    
			// Serialize the (unprocessed) xsd content to disk.
			dts.save();

			// reload our new document as a DTS in order to explore it
			DTSContainer dts2 = DTSContainer.newEmptyContainer();
			// File.toURI resolves the name against the working directory, which is where the
			// relative URI above is expected to have been saved.
			dts2.load( new File( "taxonomyWithTuple2.xsd" ).toURI() );
			
			// Get our new Tuple by name
			XBRLTuple copyOfTuple = (XBRLTuple) dts2.getConcept( new QName(targetNamespace,"TestTuple") );

			// Get the composition that contains the definition of this tuple :
			XSDComposition composition2 = copyOfTuple.getComposition() ;

			// And display in on System.out as XML
			NamespaceBinding xsNs = new NamespaceBinding("","http://www.w3.org/2001/XMLSchema");
			// An empty prefix makes the XML Schema namespace the default, so the printed
			// composition elements carry no prefix.
			System.out.println( new String ( XmlFormater.format( composition2.generateElement(dts2, xsNs))));
			System.exit(0);
			
		} catch (Exception e) {
			// Any failure lands here, including a reload that yields no TestTuple. Main then
			// returns without calling System.exit.
			e.printStackTrace();
		}
	}

	/**
	 * Every generated concept is an instant monetary item with no balance, created in the taxonomy
	 * held by tx.
	 */
	private static XBRLItem createConcept(String name ) throws XBRLValidationException {
		return new XBRLItem(tx, name, null, monetaryType,
				XBRLItem.substitutionGroup, XBRLItem.PeriodType.INSTANT,
				XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);
	}





}
