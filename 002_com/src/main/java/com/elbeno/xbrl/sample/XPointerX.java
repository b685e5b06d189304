/*
 * Loads a fixed taxonomy, walks every concept's concept-label relationships, and compares each
 * label's string value with the first argument. For each match it prints the concept's prefix and
 * local name, the label, and an XPointer to the label fragment. The shorthand XPointer is
 * preferred, and the element scheme is used when no shorthand exists. When no argument is given,
 * the search text is the empty string.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Iterator;

public class XPointerX {

	public static void main(String[] args) throws DTSDiscoveryException, LicenseVerificationException {
		String etiqueta = "";
		if (args.length > 0)
			etiqueta = args[0];
		
		URI txURI = URI.create("http://www.svs.cl/cl/fr/ci/2008-10-31/cl-ci_cor_2008-10-31.xsd");
    DTSContainer dts = DTSContainer.newEmptyContainer();
    
    dts.load(txURI);

    // Only relationships with this arcrole are followed, so labels reached through other arcs are
    // never compared.
    XBRLArcroleType concept_label = 
    	dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
    
    Iterator<XMLElementDefinition> iterC = dts.getConcepts();
    while (iterC.hasNext()) {
    	XMLElementDefinition el = iterC.next();
    	Iterator<XBRLRelationship> iterR = el.getFromRelationships(concept_label);
    	while (iterR.hasNext()) {
    		XBRLRelationship rel = iterR.next();
    		XMLFragment fr = rel.getTo();
    		
    		String labelString = fr.getStringValue();
    		
    		// The match is exact and case-sensitive, and one concept can print once for each of
    		// its labels that matches.
    		if (labelString.equals(etiqueta)) {
    			
    			StringBuffer sb = new StringBuffer();
    			sb.append("El concepto: ");
    			sb.append(el.getQName().getPrefix());
    			sb.append(":");
    			sb.append(el.getQName().getLocalPart());
    			sb.append("\nEtiqueta encontrada: ");
    			sb.append(etiqueta);
    			sb.append("\nXPointer: ");
    			
    			// The element scheme is used only when the fragment has no shorthand form.
    			if (fr.getXPointerShorthandScheme() != null)
    				sb.append(fr.getXPointerShorthandScheme());
    			else
    				sb.append(fr.getXPointerElementScheme());
    			sb.append("\n");
    			
    			System.out.println(sb);
    		}
    		
    	}
    	
    }
    
	}

}
