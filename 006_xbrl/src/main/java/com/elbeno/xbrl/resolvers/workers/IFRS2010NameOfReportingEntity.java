/*
 * Resolves a company name from an XBRLInstance by reading the first fact of the IFRS 2010
 * NameOfReportingEntityOrOtherMeansOfIdentification concept. It serves the company-name role at
 * priority 101, so the pool tries it before the priority-100 US GAAP DEI worker and the priority-0
 * fallback.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

import javax.xml.namespace.QName;

public class IFRS2010NameOfReportingEntity implements Worker {

	public IFRS2010NameOfReportingEntity() {
	}

	/**
	 * Accepts only when the instance's container defines the concept and the root node holds at
	 * least one item of it; this is the check that lets doTheWork call next() directly.
	 */
	public boolean canDoTheWork(Object data) {
		if (!(data instanceof XBRLInstance)) {
			return false;
		}
		XBRLInstance instance = (XBRLInstance) data;
		XMLElementDefinition conceptXMLElementDefinition = instance.getContainer().getConcept(new QName("http://xbrl.iasb.org/taxonomy/2010-04-30/ifrs", "NameOfReportingEntityOrOtherMeansOfIdentification"));
		if (conceptXMLElementDefinition == null) {
			return false;
		}
		XBRLItem concept = (XBRLItem) conceptXMLElementDefinition;
		return ((instance.getInstanceRootNode().getItems(concept).hasNext()));
	}

	/**
	 * Repeats the concept lookup and returns the string value of the first matching item; any
	 * further facts of the concept are ignored.
	 */
	public Object doTheWork(Object data) {
		if (!(data instanceof XBRLInstance)) {
			return null;
		}
		XBRLInstance instance = (XBRLInstance) data;
		XMLElementDefinition conceptXMLElementDefinition = instance.getContainer().getConcept(new QName("http://xbrl.iasb.org/taxonomy/2010-04-30/ifrs", "NameOfReportingEntityOrOtherMeansOfIdentification"));
		if (conceptXMLElementDefinition == null) {
			return null;
		}
		XBRLItem concept = (XBRLItem) conceptXMLElementDefinition;
		return instance.getInstanceRootNode().getItems(concept).next().getStringValue();
	}

	public float getPriority() {
		return 101;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainCompanyNameFromInstanceRole };
	}

}
