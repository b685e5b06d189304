/*
 * Builds an XBRL instance against a taxonomy loaded from a relative path, adds one text fact,
 * attaches a label linkbase to the instance root, validates, and saves the instance. The taxonomy
 * is loaded first because the entity, period, context, fact and linkbase document are all created
 * against the same container, and the concept lookup for A only finds something once that taxonomy
 * is in it. Validation comes before setURI and save, so anything the report calls throw leaves
 * main, which declares throws Exception, before instance.xml is written.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.value.StringValue;

public class SampleCreateInstanceAndAddLinkbase {

	private static final String ns = "http://www.reportingstandard.com/sampleTaxonomy";

	public static void main(String[] args) throws Exception{

		//create a new empty DTS
		DTSContainer dts = DTSContainer.newEmptyContainer();

		//load a taxonomy
		URI uri = new URI("sampleTaxonomy.xsd");
		dts.load(uri);

		//create a new instance
		XBRLInstance instance = new XBRLInstance(dts);

		//create context
		XBRLEntity ent = new XBRLEntity(dts,"http://www.xbrl.org/scheme", "Sample Company", null);
		XBRLPeriod p = new XBRLPeriod(dts,"2008-01-01");
		XBRLContext ctx = new XBRLContext(dts, ent, p, null);

		//add a fact
		XBRLItem itemA = (XBRLItem) dts.getConcept(new QName(ns,"A"));
		// The fact hangs off the instance root node and uses the single context built above; the
		// cast to XBRLItem throws if the concept found for A is a different kind of concept.
		XBRLFactNonNumeric fA = new XBRLFactNonNumeric(instance.getInstanceRootNode(), ctx, itemA,true);
		fA.setValue(new StringValue("test"));

		//add a label linkbase
		XBRLLinkbase lb = 
			new XBRLLinkbase(
				XBRLDocument.createDocument(dts, new URI("labels.xml"), null, false, null)
			,false);
		// The labelLinkbaseRef role is what the root node is given with the linkbase, so the
		// attachment is marked as a label linkbase reference.
		XBRLRoleType role = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/labelLinkbaseRef");

		instance.getInstanceRootNode().addXBRLDocumentIfNotInDTS(
			lb,
			role
		);

		//validate
		XBRLValidationReport rep = instance.validate(XBRLCoreProcessor.create(dts));
		rep.throwExceptions();
		rep.inconsistenciesAsExceptions();

		//save instance
		instance.setURI(new URI("instance.xml"));
		instance.save();
		
		System.exit(0);

	}

}
