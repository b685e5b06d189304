/*
 * Abstract SAX-style Builder that passes most events straight to a wrapped Builder. startElement
 * and endElement only change a depth counter and do not forward, so a subclass must forward them
 * itself. addAction registers an end-of-element action under the current depth, and
 * executeOnEndActions runs and removes it. Because both read deepLevel, the actions must run
 * before endElement decrements. For example, an action added after the third nested startElement
 * is stored at 3 and runs only while the depth is still 3.
 */
package com.elbeno.xbrl.om.sax;

import java.util.LinkedHashMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.BuilderMonitor;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public abstract class XBRLSaxBuilder extends Builder {

	protected Builder b;
	/**
	 * Zero before any element, so the outermost element is depth 1.
	 */
	protected int deepLevel = 0;
	/**
	 * Holds at most one action per depth, because several actions at one level are combined into a
	 * single entry.
	 */
	protected LinkedHashMap<Integer, ActionOnElementEnd> hooks = new LinkedHashMap<Integer, ActionOnElementEnd>();

	protected XBRLSaxBuilder(Builder builderLinkedTreeBuilder) {
		this.b = builderLinkedTreeBuilder;
	}

	/**
	 * When an action already exists at this depth, the old and new actions are wrapped in an
	 * ActionWithSubAction so both stay under the one key.
	 */
	protected void addAction(ActionOnElementEnd a) {
		ActionOnElementEnd o = hooks.get(deepLevel);
		if (o != null)
			a = new ActionWithSubAction(o, a);
		hooks.put(Integer.valueOf(deepLevel), a);
	}

	/**
	 * Does nothing when no action is stored at this depth. The entry is removed after it runs so a
	 * later sibling at the same depth does not run it again. If onElementEnd throws, the entry is
	 * not removed.
	 */
	protected void executeOnEndActions() throws XPathException {
		ActionOnElementEnd o = hooks.get(deepLevel);
		if (o != null) {
			o.onElementEnd();
			hooks.remove(deepLevel);
		}
	}

	/**
	 * This and the overrides that follow, other than the element events, forward unchanged to the
	 * wrapped builder b.
	 */
	@Override
	public void setSystemId(String systemId) {
		b.setSystemId(systemId);
	}

	@Override
	public void open() {
		b.open();
	}

	@Override
	public void reset() {
		b.reset();
	}

	@Override
	public void close() throws XPathException {
		b.close();
	}

	@Override
	public void setPipelineConfiguration(PipelineConfiguration pipe) {
		b.setPipelineConfiguration(pipe);
	}

	@Override
	public String getBaseURI() {
		return b.getBaseURI();
	}

	@Override
	public void setBaseURI(String systemId) {
		b.setBaseURI(systemId);
	}

	@Override
	public BuilderMonitor getBuilderMonitor() {
		return b.getBuilderMonitor();
	}

	@Override
	public Configuration getConfiguration() {
		return b.getConfiguration();
	}

	@Override
	public NodeInfo getCurrentRoot() {
		return b.getCurrentRoot();
	}

	@Override
	public PipelineConfiguration getPipelineConfiguration() {
		return b.getPipelineConfiguration();
	}

	@Override
	public String getSystemId() {
		return b.getSystemId();
	}

	@Override
	public boolean isTiming() {
		return b.isTiming();
	}

	@Override
	public void setLineNumbering(boolean lineNumbering) {
		b.setLineNumbering(lineNumbering);
	}

	@Override
	public void setTiming(boolean timing) {
		b.setTiming(timing);
	}

	@Override
	public boolean usesTypeAnnotations() {
		return b.usesTypeAnnotations();
	}

	@Override
	public void endDocument() throws XPathException {
		b.endDocument();
	}

	/**
	 * Create an unparsed entity reference
	 */

	@Override
	public void setUnparsedEntity(String name, String systemId, String publicId) throws XPathException {
		b.setUnparsedEntity(name, systemId, publicId);
	}

	@Override
	public void namespace(NamespaceBinding binding, int properties) throws XPathException {
		b.namespace(binding, properties);
	}

	@Override
	public void startContent() throws XPathException {
		// The wrapped builder can report an XPathException wrapped in an unchecked exception. That
		// exception is unwrapped here and its cause is rethrown as the checked exception.
		try {
			b.startContent();
		} catch (IXBRLInternalRuntimeExceptionWrapXPathException e) {
			throw (XPathException)e.getCause();
		}
	}

	@Override
	public void startElement(NodeName nodeName, SchemaType schemaType, int properties, int pipelineConf) throws XPathException {
		// Not forwarded to b. Subclasses must call b.startElement themselves and rely on this
		// increment for hook depths.
		deepLevel++;
	}

	@Override
	public void endElement() throws XPathException {
		// Not forwarded to b either. Any executeOnEndActions call for the closing element must
		// come before this decrement.
		deepLevel--;
	}

	/**
	 * Notify a text node. Adjacent text nodes must have already been merged
	 */

	@Override
	public void characters(CharSequence chars, int properties, int pipelineConf) throws XPathException {
		b.characters(chars, properties, pipelineConf);
	}

	@Override
	public void processingInstruction(String target, CharSequence data, int properties, int pipelineConf) throws XPathException {
		b.processingInstruction(target, data, properties, pipelineConf);
	}

	@Override
	public void comment(CharSequence chars, int properties, int pipelineConf) throws XPathException {
		b.comment(chars, properties, pipelineConf);
	}

	/**
	 * Notify an attribute. This method must NOT be called to notify namespaces: use
	 * the separate method namespace() instead. On entry, the namespace code representing
	 * the attribute name must already have been allocated.
	 */

	@Override
	public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, int properties, int pipelineConf) throws XPathException {
		b.attribute(attName, typeCode, value, properties, pipelineConf);
	}

	@Override
	public void startDocument(int properties) throws XPathException {
		b.startDocument(properties);
	}

}
