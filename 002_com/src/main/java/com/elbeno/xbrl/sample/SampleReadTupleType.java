/*
 * Loads a tuple taxonomy from a fixed local file and looks up the concept TestTuple in the target
 * namespace, cast to a tuple. It then prints the tuple's content model twice. The first print is
 * XML Schema markup generated from the composition and formatted. The second is an indented text
 * outline built by the recursive printComposition.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.taxonomy.XSDElementRef;
import com.elbeno.xbrl.om.taxonomy.XSDElementWildcard;
import com.elbeno.xbrl.om.taxonomy.XSDParticle;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.File;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;

public class SampleReadTupleType {

	public static final String targetNamespace = "http://www.example.com/newTaxonomyWithTuple";
	
	public static void main(String[] args) throws Exception {
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(new File("taxonomyWithTuple2.xsd").toURI());
		
		XBRLTuple t = (XBRLTuple) dts.getConcept(new QName(targetNamespace, "TestTuple"));
		XSDComposition comp = t.getComposition();

		NamespaceBinding xsNs = new NamespaceBinding("", "http://www.w3.org/2001/XMLSchema");
		System.out.println(new String(XmlFormater.format(comp.generateElement(dts,xsNs))));
		System.out.println(printComposition(comp,0));
		
		System.exit(0);
	}
	
	/**
	 * Writes a header line at the given indent with the compositor kind and occurrence bounds,
	 * then a Content line, then one line per particle. Element references appear at the same
	 * indent, and nested compositions recurse with two more spaces. Because the nested text
	 * already ends in a newline, each nested block is followed by a blank line.
	 */
	private static String printComposition(XSDComposition comp, int indent) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < indent ; i++) {
			sb.append(' ');
		}
		// Type codes 0, 1 and 2 map to ALL, CHOICE and SEQUENCE; any other code leaves the kind
		// label out.
		switch(comp.getType()) {
		case 0:
			sb.append("Composition ALL");
			break;
		case 1:
			sb.append("Composition CHOICE");
			break;
		case 2:
			sb.append("Composition SEQUENCE");
			break;
		}
		sb.append(" minOccurs=");
		sb.append(comp.getMinoccurs());
		sb.append(" maxOccurs=");
		int max = comp.getMaxoccurs();
		// A maxOccurs of Integer.MAX_VALUE is printed as Unbounded.
		sb.append(max == Integer.MAX_VALUE ? "Unbounded" : max);
		sb.append("\n");
		for(int i = 0; i < indent ; i++) {
			sb.append(' ');
		}
		sb.append("Content:\n");
		for(XSDParticle particle :comp) {
			if ( particle instanceof XSDElementRef) {
				XSDElementRef ref = (XSDElementRef)particle;
				for(int i = 0; i < indent ; i++) {
					sb.append(' ');
				}
				sb.append("Element Ref ");
				sb.append(ref.getElement().getName());
				sb.append(" minOccurs=");
				sb.append(ref.getMinoccurs());
				sb.append(" maxOccurs=");
				max = ref.getMaxoccurs();
				sb.append(max == Integer.MAX_VALUE ? "Unbounded" : max);
			} else if ( particle instanceof XSDComposition ) {
				sb.append(printComposition((XSDComposition)particle, 2+indent));
			} else if ( particle instanceof XSDElementWildcard) {
				
			}
			sb.append("\n");
		}
		return  sb.toString();
	}

}
