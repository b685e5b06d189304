/*
 * Orders formula filters by weights read from a user configuration file. It falls back to
 * XBRLFilterOrderToolImpl when the file is absent, has no order element, or cannot be read. The
 * file is parsed once, in the static initialiser, into a class-to-weight table and a fallback flag
 * that every instance shares. getFilterWeight looks up a class in that table, and compare sorts
 * two filters in ascending order of their own getFilterWeight results.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.util.Hashtable;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.apache.log4j.Logger;

/**
 * Implementation of the user defined filter order tool. Allows the implementer to set the order of the filters.
 * 
 *
 */
public class XBRLUserDefinedFilterOrderTool implements XBRLFilterOrderTool {

	private static String configurationFileName="XBRLUserDefinedFilterOrderToolConfig.xml";
	private static String absoluteSchemaURL="http://www.vendor.example/2013/XBRLUserDefinedFilterOrderToolConfig.xsd";
	private static String schemaNamespace="http://www.vendor.example/2013/formulaProcessor/userdefinedFilterOrder"; 

	private static final Logger log = Logger.getLogger(XBRLUserDefinedFilterOrderTool.class);
	
	private static boolean bUseDefaultImplementation=false;
	private XBRLFilterOrderToolImpl defaultImplementation=null;
	
	/**
	 * Maps each filter class named in the configuration to its position, starting at 1; only
	 * readConfigurationFile fills it.
	 */
	private static Hashtable<Class<? extends XBRLFormulaFilter>,Integer> ht=new Hashtable<Class<? extends XBRLFormulaFilter>,Integer>();

	static {
		readConfigurationFile();
	}
	
	
	private static void readConfigurationFile() {
		String fileName=RSStaticAndUser.findUserFileName(configurationFileName);
		if (fileName!=null) {
			try {
				Processor proc=XMLTools.newProcessor(true);
				SchemaURIResolver resolver1=proc.getSchemaManager().getSchemaURIResolver();
				URIResolver resolver2=proc.getUnderlyingConfiguration().getURIResolver();
				
				proc.getSchemaManager().setSchemaURIResolver(resolver1);
				// The schema is resolved through the processor's configured URI resolver and
				// loaded into its schema manager before the configuration document is parsed.
				Source sr=resolver2.resolve(absoluteSchemaURL, null);
				
				proc.getSchemaManager().load(sr);
				
				DocumentBuilder db=XMLTools.newDocumentBuilder(proc,XBRLDocument.getTreeModel(),null);
				XdmNode xmlFile=db.build(new File(fileName));
				NodeInfo nodeInfo=xmlFile.getUnderlyingNode();
				if (nodeInfo instanceof DocumentImpl) {
					XMLTools.removeLineNumbering((DocumentImpl)nodeInfo);
				}
				
				// Only children of the document node are examined, so the root element itself must
				// be order in the schema namespace; without it the default ordering is used.
				XdmSequenceIterator childOrders=xmlFile.axisIterator(Axis.CHILD, new QName(schemaNamespace,"order"));
				if (!childOrders.hasNext()) {
					bUseDefaultImplementation=true;
				} else {
					XdmNode childOrder=(XdmNode)childOrders.next();
					int order=1;
					// Every descendant element of the first order element, in document order, is
					// read as a filter class name and given the next weight: children
					// XBRLSiblingFilter then XBRLValueNilFilter get 1 and 2. A repeated name keeps
					// the later, larger weight.
					XdmSequenceIterator filterIterator=childOrder.axisIterator(Axis.DESCENDANT);
					while (filterIterator.hasNext()) {
						XdmNode filter=(XdmNode)filterIterator.next();
						if (!filter.getNodeKind().equals(XdmNodeKind.ELEMENT)) {
							continue;
						}
						Class<? extends XBRLFormulaFilter> filterClass=null;
						String className=filter.getNodeName().getLocalName();
						try {
							@SuppressWarnings("unchecked")
							Class<? extends XBRLFormulaFilter> cls=(Class<? extends XBRLFormulaFilter>)Class.forName(className);
							filterClass=cls;
						} catch (ClassNotFoundException e) {
							// Fall back to a class name relative to this package
							@SuppressWarnings("unchecked")
							Class<? extends XBRLFormulaFilter> cls=(Class<? extends XBRLFormulaFilter>)Class.forName("com.elbeno.xbrl.om.formula.filters."+filter.getNodeName().getLocalName());
							filterClass=cls;
						}
						ht.put(filterClass,order++);
					}
				} 
				// Returning here skips the fallback assignment below. The default ordering is
				// therefore set only after an exception or a missing file, or by the no-order case
				// above.
				return;
			} catch (TransformerException e) {
				log.error("Transformer exception reading configuration file "+fileName,e);
			} catch (SaxonApiException e) {
				log.error("SaxonApi exception reading configuration file "+fileName, e);
			} catch (ClassNotFoundException e) {
				log.error("ClassNotFound exception reading configuration file "+fileName,e);
			}
		} else {
			log.error("Configuration file "+configurationFileName+" not found in XBRL library folders");
		}
		bUseDefaultImplementation=true;
	}
	
	/**
	 * Get the filter weight
	 */
	@Override
	public int getFilterWeight(Class<? extends XBRLFormulaFilter> filterClass) {
		if (bUseDefaultImplementation) {
			return getDefaultImplementation().getFilterWeight(filterClass);
		}
		Integer i=ht.get(filterClass);
		if (i==null) {
			// Classes missing from the table get weight 999 with an error log. This places them
			// after every listed filter unless the list has 999 or more entries.
			log.error("Unable to find the order for filter class "+filterClass.getCanonicalName());
			return 999;
		}
		return i.intValue();
	}

	private XBRLFilterOrderTool getDefaultImplementation() {
		// Created lazily once per tool instance and reused for later calls.
		if (defaultImplementation==null) {
			defaultImplementation=new XBRLFilterOrderToolImpl();
		}
		return defaultImplementation;
	}

	/**
	 * Compare two filters
	 */
	@Override
	public int compare(XBRLFormulaFilter filter1, XBRLFormulaFilter filter2) {
		if (bUseDefaultImplementation) {
			return getDefaultImplementation().compare(filter1, filter2);
		}
		// Lower weight sorts first: weights 2 and 5 give -1, and equal weights give 0.
		return (filter1.getFilterWeight()>filter2.getFilterWeight()?1:(filter1.getFilterWeight()<filter2.getFilterWeight()?-1:0));
	}

}
