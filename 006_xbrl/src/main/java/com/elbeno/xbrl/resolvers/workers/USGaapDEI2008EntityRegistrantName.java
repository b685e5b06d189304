/*
 * Resolves a company name from an XBRLInstance by reading the first fact of the 2008 US GAAP DEI
 * EntityRegistrantName concept. It serves the company-name role at priority 100, after the
 * priority-101 IFRS worker and before the priority-0 fallback.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

import javax.xml.namespace.QName;

public class USGaapDEI2008EntityRegistrantName implements Worker {

	public USGaapDEI2008EntityRegistrantName() {
	}

	/**
	 * Accepts only when the container defines the concept and the root node holds at least one
	 * item of it, so doTheWork can call next() without a check.
	 */
	public boolean canDoTheWork(Object data) {
		if (!(data instanceof XBRLInstance)) {
			return false;
		}
		XBRLInstance instance = (XBRLInstance) data;
		XMLElementDefinition conceptXMLElementDefinition = instance.getContainer().getConcept(new QName("http://xbrl.us/dei/2008-03-31", "EntityRegistrantName"));
		if (conceptXMLElementDefinition == null) {
			return false;
		}
		XBRLItem concept = (XBRLItem) conceptXMLElementDefinition;
		return ((instance.getInstanceRootNode().getItems(concept).hasNext()));
	}

	/**
	 * Repeats the lookup and returns the first item's string value; any later facts of the concept
	 * are ignored.
	 */
	public Object doTheWork(Object data) {
		if (!(data instanceof XBRLInstance)) {
			return null;
		}
		XBRLInstance instance = (XBRLInstance) data;
		XMLElementDefinition conceptXMLElementDefinition = instance.getContainer().getConcept(new QName("http://xbrl.us/dei/2008-03-31", "EntityRegistrantName"));
		if (conceptXMLElementDefinition == null) {
			return null;
		}
		XBRLItem concept = (XBRLItem) conceptXMLElementDefinition;
		return instance.getInstanceRootNode().getItems(concept).next().getStringValue();
	}

	public float getPriority() {
		return 100;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainCompanyNameFromInstanceRole };
	}

}
