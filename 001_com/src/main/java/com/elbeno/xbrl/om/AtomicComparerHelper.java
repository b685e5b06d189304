package com.elbeno.xbrl.om;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XPathCompiler;

public class AtomicComparerHelper {
		private XPathContext context;
		private ItemTypeFactory factory;

		/**
		 * Instantiates a new atomic comparer helper.
		 * 
		 * @param processor
		 *            the processor
		 */
		public AtomicComparerHelper(Processor processor) {
			XPathCompiler compiler = processor.newXPathCompiler();

			// The context is built once from a fresh compiler's static context, so every caller
			// shares one evaluation context tied to this processor.
			context = compiler.getUnderlyingStaticContext().makeEarlyEvaluationContext();
			factory = new ItemTypeFactory(processor);
		}

		/**
		 * Gets a XPathContext related to this concrete processor.
		 * 
		 * @return the context
		 */
		public XPathContext getContext() {
			return context;
		}

		/**
		 * Gets a ItemTypeFactory of this concrete processor to be used together with
		 * matching XPathContext.
		 * 
		 * @return the type factory
		 */
		public ItemTypeFactory getTypeFactory() {
			return factory;
		}
		
		/**
		 * Clear inner data: {@link #context} and {@link #factory}.
		 * 
		 */
		public void clear() {
			// After this, both getters return null; a new helper is needed to use them again.
			context = null;
			factory = null;
		}
	}
