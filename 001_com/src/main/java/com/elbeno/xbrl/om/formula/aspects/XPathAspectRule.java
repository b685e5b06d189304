/*
 * Adds the nodes chosen by the rule's select expression to one dimensions container of a formula
 * context. updateDimensionsContainer temporarily swaps in a namespace resolver that checks the
 * rule's own bindings first and sets schema validation to lax. It then evaluates the expression
 * and passes each node result to context.add, together with the stored container index and the add
 * flag. Both settings are restored in a finally block, even when evaluation throws.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIllegalUseOfUncoveredQName;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.util.ArrayIterator;
import com.elbeno.xbrl.util.JoinedIterator;
import com.saxonica.config.EnterpriseConfiguration;

import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;

public class XPathAspectRule extends CommonAspectRule implements ContextComponentRuleInterface {
	public static final QName resourceName = new QName("http://xbrl.org/2008/formula", "occXpath", "formula");
	
	private String xpath;
	private int container;

	public XPathAspectRule(XdmNode element, XBRLFormula formula, int container) throws XFxbrlfeIllegalUseOfUncoveredQName {
		super (element, formula);
		
		// Set XPath Expression
		xpath = element.axisIterator(Axis.ATTRIBUTE, new net.sf.saxon.s9api.QName("select")).next().getStringValue();
		this.container = container;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateDimensionsContainer(FContext context, boolean add) throws XFValidationException {
		// XPath Compilation
		XPathHelper xph = formula.getProcessor().getXPathHelper();
		
		StaticContext shc = xph.getCompiler().getUnderlyingStaticContext();

		// Declared final so the anonymous resolver can fall back to it, and saved so the finally
		// block can put it back.
		final NamespaceResolver oldNs;					// Save old NamespaceContext
		if (shc instanceof IndependentContext) {
			oldNs = ((IndependentContext) shc).getNamespaceResolver();
			((IndependentContext) shc).setNamespaceResolver(new NamespaceResolver() {
				public String getURIForPrefix(String prefix, boolean useDefault) {
					
					// Bindings from namespaces win over the compiler's resolver, and a prefix not
					// found there is looked up in the old resolver.
					if (namespaces != null) for (NamespaceBinding nBinding : namespaces) 
						if (nBinding.getPrefix().equals(prefix))
							return nBinding.getURI();
					
					return oldNs.getURIForPrefix(prefix, useDefault);
				}

				public Iterator<String> iteratePrefixes() {
					// Yields the rule's own prefixes first, then the old resolver's, so a prefix
					// may appear twice; a null namespaces array adds nothing.
					return new JoinedIterator<String>(new Iterator<String>() {
						private Iterator<NamespaceBinding> sIter = (namespaces == null) ? null : new ArrayIterator<NamespaceBinding>(namespaces);
						
						public boolean hasNext() {
							if (sIter == null) return false;
							return sIter.hasNext();
						}

						public String next() {
							return sIter.next().getPrefix();
						}

						public void remove() {
							throw new UnsupportedOperationException();
						}
					}, oldNs.iteratePrefixes());
				}
			});
		}
		else
			oldNs = null;

		// XPath execution
		EnterpriseConfiguration config = (EnterpriseConfiguration) shc.getConfiguration();
		
		// The configuration is shared, so the previous mode is captured and restored in finally,
		// which keeps the lax setting from outliving this call.
		int oldSchemaValidation = config.getSchemaValidationMode();
		try {
			config.setSchemaValidationMode(Validation.LAX);
			XdmValue values = xph.evaluateList(xpath);

			for (XdmSequenceIterator sIter = values.iterator(); sIter.hasNext();) {
				XdmItem item = sIter.next();
				// Items that are not nodes, such as atomic results, are skipped; each node's
				// underlying node is cast to XMLFragment before it is added.
				if (item instanceof XdmNode) 
					context.add((XMLFragment)((XdmNode)item).getUnderlyingNode(), container, add);
			}
		}
		finally {
			// reset validation mode
			config.setSchemaValidationMode(oldSchemaValidation);
			
			// Restore Namespace Context
			if (oldNs != null)
				((IndependentContext) shc).setNamespaceResolver(oldNs);
		}
	}
}
