/*
 * Loads a DTS from the command-line entry points and writes an XHTML table with one row per
 * concept, showing its namespace, name, prefix, label texts and reference texts. A first pass
 * counts, for each concept, its label and reference resources per resource role. It keeps, per
 * role, the largest count found on any single concept, and that maximum sets how many columns the
 * role gets. A second pass builds the header from those maxima, then fills each concept's row,
 * putting its n-th resource of a role in that role's n-th column. The page is pretty-printed and
 * saved as UTF-8 to a fixed file name in the working directory.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SampleReadTaxonomyCreateConceptsList {

	/**
	 * Namespace given to every element created below, so the output is namespaced XHTML.
	 */
	private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";
	
	public static void main(String[] args) throws Exception {
		
		// With no arguments only the message is printed and nothing is loaded or written.
		if ( args.length < 1) {
			System.out.println("First parameter must be the DTS Entry point to load");
			return;
		}
		String outputFile = "Concepts list.xhtml";
		
		final DTSContainer dts = DTSContainer.newEmptyContainer();
		URI uris[] = new URI[args.length];
		int i = 0;
		for (String arg : args) {
			try {
				// Each argument is tried as a URI first; if parsing fails, as it does for a path
				// containing a space, the argument is taken as a local file path instead.
				uris[i] = new URI(arg);
			} catch (URISyntaxException e) {
				uris[i] = new File(arg).toURI();
			}
			i++;
		}
		// All entry points are loaded together into the one container, so concepts from every
		// argument end up in the same table.
		dts.load(uris);
	
		// These arcrole types are compared with each relationship's arcrole to tell label arcs
		// from reference arcs.
		XBRLArcroleType concept_label_arcrole = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		XBRLArcroleType concept_reference_arcrole = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-reference");

		// 1st scan for unique labels and references
		Map<XBRLRoleType,Integer> uniqueLabelRoleTypes = new HashMap<XBRLRoleType, Integer>();
		Map<XBRLRoleType,Integer> uniqueReferenceRoleTypes = new HashMap<XBRLRoleType, Integer>();
		Iterator<XMLElementDefinition> iterE = dts.getConcepts();
		while(iterE.hasNext()) {
			XMLElementDefinition el = iterE.next();
			Iterator<XBRLRelationship> iterFR = el.getFromRelationships();
			// These counters are recreated for every concept, so the global maps end up holding
			// the largest count on a single concept, not a sum over all concepts.
			Map<XBRLRoleType,Integer> uniqueLabelRoleTypesOnThisElement = new HashMap<XBRLRoleType, Integer>();
			Map<XBRLRoleType,Integer> uniqueReferenceRoleTypesOnThisElement = new HashMap<XBRLRoleType, Integer>();
			while ( iterFR.hasNext() ) {
				XBRLRelationship rel = iterFR.next();
				if ( rel.getArcroleType().equals(concept_label_arcrole)) {
					XMLFragment to = rel.getTo();
					if ( to instanceof XBRLResource ) {
						XBRLRoleType rt = ((XBRLResource)to).getRoleType();
						// A resource without a role type is counted under the standard link role;
						// the fill pass applies the same fallback, so its columns match these
						// counts.
						if ( rt == null) {
							rt = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
						}
						Integer counter = uniqueLabelRoleTypesOnThisElement.get(rt);
						if ( counter == null) {
							uniqueLabelRoleTypesOnThisElement.put(rt, 1);
							continue;
						}
						counter++;
						uniqueLabelRoleTypesOnThisElement.put(rt, counter);
					} else {
						continue;
					}					
				} else if ( rel.getArcroleType().equals(concept_reference_arcrole )) { 
					XMLFragment to = rel.getTo();
					if ( to instanceof XBRLResource ) {
						XBRLRoleType rt = ((XBRLResource)to).getRoleType();
						if ( rt == null) {
							rt = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
						}
						Integer counter = uniqueReferenceRoleTypesOnThisElement.get(rt);
						if ( counter == null) {
							uniqueReferenceRoleTypesOnThisElement.put(rt, 1);
							continue;
						}
						counter++;
						uniqueReferenceRoleTypesOnThisElement.put(rt, counter);
					} else {
						continue;
					}
				} else {
					continue;
				}				
			}
			// Merge by number
			for(Map.Entry<XBRLRoleType,Integer> ent : uniqueLabelRoleTypesOnThisElement.entrySet()) {
				Integer maxCounter = uniqueLabelRoleTypes.get(ent.getKey());
				if ( maxCounter == null) {
					uniqueLabelRoleTypes.put(ent.getKey(), ent.getValue());
				} else {
					if ( ent.getValue() > maxCounter) {
						uniqueLabelRoleTypes.put(ent.getKey(), ent.getValue());
					}
				}
			}
			for(Map.Entry<XBRLRoleType,Integer> ent : uniqueReferenceRoleTypesOnThisElement.entrySet()) {
				Integer maxCounter = uniqueReferenceRoleTypes.get(ent.getKey());
				if ( maxCounter == null) {
					uniqueReferenceRoleTypes.put(ent.getKey(), ent.getValue());
				} else {
					if ( ent.getValue() > maxCounter) {
						uniqueReferenceRoleTypes.put(ent.getKey(), ent.getValue());
					}
				}
			}			
		}
		
		Document page =  new Document();
		page.setDocType(new DocType("html", "-//W3C//DTD XHTML 1.0 Strict//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));
		Element html = new Element("html", XHTMLNS);
		page.addContent(html);
		
		Element head = new Element("head", XHTMLNS);
		html.addContent(head);
		Element title = new Element("title",XHTMLNS);
		title.setText("Table of concepts, labels and references, Prepared by Example Corp. XBRL Software");
		head.addContent(title);

		Element body = new Element("body",XHTMLNS);
		html.addContent(body);
		
		Element pageH2 = new Element("h2", XHTMLNS);
		pageH2.setText("Table of concepts, labels and references, Prepared by Example Corp. XBRL Software");
		body.addContent(pageH2);
		Date d = new Date(System.currentTimeMillis());
	   	SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	   	Element header3 = new Element("h3",XHTMLNS);
	   	header3.setText("Date executed: " + dtf.format(d));
	   	body.addContent(header3);
		
	   	Element outTable = new Element("table", XHTMLNS);
	   	Attribute border1 = new Attribute("border","1");
	   	outTable.setAttribute(border1);
	   	body.addContent(outTable);

	   	Element tr00 = new Element("tr",XHTMLNS);
	   	outTable.addContent(tr00);
	   	Element th0 = new Element("th",XHTMLNS);
	   	tr00.addContent(th0);
	   	th0.setAttribute("style","background: orange");
	   	th0.setText("Element namespace");
	   	Element th00 = new Element("th",XHTMLNS);
	   	tr00.addContent(th00);
	   	th00.setAttribute("style","background: orange");
	   	th00.setText("Element name (XBRL)");
	   	Element th01 = new Element("th",XHTMLNS);
	   	tr00.addContent(th01);
	   	th01.setAttribute("style","background: orange");
	   	th01.setText("Element prefix");
	   	// Each label role adds as many yellow header cells as its maximum count, then each
	   	// reference role adds light blue ones. The maps are not modified after the first pass, so
	   	// the data rows iterate them in this same order and cells line up under their headers.
	   	for(Map.Entry<XBRLRoleType,Integer> ent : uniqueLabelRoleTypes.entrySet()) {
	   		for(int col=0; col < ent.getValue(); col++) {
			   	Element thlX = new Element("th",XHTMLNS);
			   	tr00.addContent(thlX);
			   	thlX.setAttribute("style","background: yellow");
			   	thlX.setText("Label for role " + ent.getKey().getRoleAndArcroleURI());
	   		}
	   	}
	   	for(Map.Entry<XBRLRoleType,Integer> ent : uniqueReferenceRoleTypes.entrySet()) {
	   		for(int col=0; col < ent.getValue(); col++) {
			   	Element thlX = new Element("th",XHTMLNS);
			   	tr00.addContent(thlX);
			   	thlX.setAttribute("style","background: lightblue");
			   	thlX.setText("Label for reference " + ent.getKey().getRoleAndArcroleURI());
	   		}
	   	}

	   	// A fresh iterator is needed because the first pass exhausted the previous one.
	   	iterE = dts.getConcepts();		   	
	   	while( iterE.hasNext() ) {
	   		XMLElementDefinition el = iterE.next();
	   		Element tr01 = new Element("tr",XHTMLNS);
	   		outTable.addContent(tr01);
		   	Element td00 = new Element("td",XHTMLNS);
		   	tr01.addContent(td00);
		   	td00.setText(el.getQName().getNamespaceURI());		   		
		   	Element td01 = new Element("td",XHTMLNS);
		   	tr01.addContent(td01);
		   	td01.setText(el.getName());
		   	Element td02 = new Element("td",XHTMLNS);
		   	tr01.addContent(td02);
		   	td02.setText(el.getQName().getPrefix());
		   	
		   	for(Map.Entry<XBRLRoleType,Integer> ent : uniqueLabelRoleTypes.entrySet()) {
		   		// For column index col, the concept's label relationships are rescanned from the
		   		// start, and the match at position col (counting from zero) supplies the text. For
		   		// example, col 1 skips the first resource of that role and takes the second. When
		   		// the concept has fewer matches, the cell is still added but left empty, which
		   		// keeps later columns aligned.
		   		for(int col=0; col < ent.getValue(); col++) {
				   	Element thlX = new Element("td",XHTMLNS);
				   	tr01.addContent(thlX);
				   	
				   	Iterator<XBRLRelationship> iterR = el.getFromRelationships(concept_label_arcrole); 
				   	int onCol = 0;
				   	boolean bDone = false;
				   	while(iterR.hasNext() && !bDone ) {
				   		XBRLRelationship rel = iterR.next();
						XMLFragment to = rel.getTo();
						if ( to instanceof XBRLResource ) {
							XBRLRoleType rt = ((XBRLResource)to).getRoleType();
							// Same null-role fallback as the counting pass; without it this
							// comparison would fail with a null role type.
							if ( rt == null) {
								rt = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
							}
							if ( rt.equals(ent.getKey())) {
								if ( onCol < col ) {
									onCol++;
									continue;
								}
								thlX.setText(to.getStringValue());
								bDone = true;
								continue;
							}
						} 			   		
				   	}
				   	
		   		}
		   	}				   	
		   	
		   	for(Map.Entry<XBRLRoleType,Integer> ent : uniqueReferenceRoleTypes.entrySet()) {
		   		// References are filled with the same skip-to-position scheme as labels, using the
		   		// reference arcrole.
		   		for(int col=0; col < ent.getValue(); col++) {
				   	Element thlX = new Element("td",XHTMLNS);
				   	tr01.addContent(thlX);
				   	
				   	Iterator<XBRLRelationship> iterR = el.getFromRelationships(concept_reference_arcrole); 
				   	int onCol = 0;
				   	boolean bDone = false;
				   	while(iterR.hasNext() && !bDone ) {
				   		XBRLRelationship rel = iterR.next();
						XMLFragment to = rel.getTo();
						if ( to instanceof XBRLResource ) {
							XBRLRoleType rt = ((XBRLResource)to).getRoleType();
							if ( rt == null) {
								rt = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
							}
							if ( rt.equals(ent.getKey())) {
								if ( onCol < col ) {
									onCol++;
									continue;
								}
								thlX.setText(to.getStringValue());
								bDone = true;
								continue;
							}
						} 			   		
				   	}
				   	
		   		}
		   	}				   	
		   	
	   	}
	   	
	 	
		// The encoding set here is what the XML declaration reports; the writer below also uses
		// UTF-8, so the written bytes match the declaration.
		Format ft = Format.getPrettyFormat();
		ft.setEncoding("UTF-8");
		XMLOutputter outputter = new XMLOutputter(ft);
		String s = outputter.outputString(page);
		
		if ( outputFile != null) {
			File f = new File(outputFile);
			// Any existing file of that name is overwritten, and try-with-resources closes the
			// stream even if the write fails.
			try(Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
				fw.write(s);
				fw.flush();
			}
		}		
		
	}

}
