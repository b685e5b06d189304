/*
 * Builds a sequence of anyURI values from the resolved schemaRef hrefs of the container's instance
 * documents. It walks the container's instance URIs, maps each to a code and then to a document,
 * and keeps only documents that are XBRL instances; a URI with no code is skipped. Results follow
 * instance order, then schemaRef order within each instance, and the same URI referenced by
 * several instances appears once per reference.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDTSDocument;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.util.GeneralIterable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.AnyURIValue;

public class XFI_taxonomy_refs extends XFFunction {
	
	public SequenceIterator iterate(XPathContext context) throws XPathException {
		DTSContainer dtsContainer = getFormulaProcessor().getContainer();
		ArrayList<Item> itemList = new ArrayList<Item>();
		
		Iterator<URI> instanceURIs = GeneralIterable.asIterator(dtsContainer.getInstanceURIs()).iterator();
		while(instanceURIs.hasNext()) {
			URI instanceURI = instanceURIs.next();
			Integer instanceCode = dtsContainer.getURICode(instanceURI);
			if(instanceCode != null) {
				XBRLDTSDocument dts07 = dtsContainer.getCodeDocument(instanceCode);
				if(dts07 instanceof XBRLInstance) {
					XBRLInstance instance = (XBRLInstance)dts07;
					for(XBRLSchemaRef schemaRef : GeneralIterable.asIterator(instance.getInstanceRootNode().getSchemaRefs())) {
						URI schemaHrefResolved;
						try {
							schemaHrefResolved = schemaRef.getHRefResolved();
							itemList.add(new AnyURIValue(schemaHrefResolved.toString()));
						} catch (XBRLValidationException e) {
							// A single href that fails to resolve aborts the whole function with
							// an XPathException wrapping the validation error; that reference is
							// not skipped.
							throw new XPathException(e);
						}						
					}					
				}
			}
		}
		return new ListIterator(itemList);
	}

}
