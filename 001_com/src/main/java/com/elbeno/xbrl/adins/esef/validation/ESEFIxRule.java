/*
 * Base for ESEF rules that inspect a document as a stream of Saxon parse events instead of walking
 * the DTS. The final startDocument creates a new report bound to the processor's container and
 * then calls the startDocumentOnESEFRule hook. Every other event method is an empty default for
 * subclasses to override. validate only returns the report filled during the stream, so it has to
 * be called after the events have been delivered.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheckIx;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public abstract class ESEFIxRule extends ESEFRule implements QualityCheckIx<ESEFProcessor>{
	
	/**
	 * Null until the first startDocument, so validate returns null if no document was streamed.
	 */
	protected XBRLValidationReport report=null;
	
	
	@Override
	public final void setProcessor(ESEFProcessor processor) {
		// Final, so subclasses cannot intercept processor assignment; startDocument relies on the
		// processor being set.
		super.setProcessor(processor);
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		return report;
	}

	/** Creates a fresh report and then delegates to startDocumentOnESEFRule. */
	@Override
	public final void startDocument(int properties) throws XPathException {
		report=new XBRLValidationReport(getProcessor().getContainer());
		this.startDocumentOnESEFRule(properties);
	}
	
	public void startDocumentOnESEFRule(int properties) throws XPathException {
		
	};

	@Override
	public void setSystemId(String systemId) {}
	
	@Override
	public void startElement(NodeName elemName, SchemaType schemaType, int properties, int locationId) throws XPathException {}

	@Override
	public void attribute(NodeName attName, SimpleType schemaType, CharSequence value, int locationId, int properties) throws XPathException {}

	@Override
	public void namespace(NamespaceBinding namespaceBindings, int properties) throws XPathException {}
	
	@Override
	public void characters(CharSequence data, int locationId, int properties) throws XPathException {}
	
	@Override
	public void endElement() throws XPathException {}
	
	@Override
	public void endDocument() throws XPathException {}
	
	@Override
	public void reset() {}

}
