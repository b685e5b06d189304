/*
 * Regenerates the expected output files for the versioning conformance suite. It reads
 * ../conformance-versioning/xvt.xml with a schema-validating Saxon configuration and resolves each
 * testcase's uri to a launch file. Each launch file is loaded into a VlVersioningProcessor, its
 * result is pointed at a same-named file in a sibling out/ folder, and the launch file is saved.
 * Existing actions are then replaced by one action whose single event group holds the path of
 * every event the comparator reports. Each group becomes a ver:event tuple whose generated copy is
 * written to the out file. The versioning taxonomy, instance, linkbase and generic linkbase are
 * built once and shared by all launch files.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.Path;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.versioning.Action;
import com.elbeno.xbrl.versioning.EventGroup;
import com.elbeno.xbrl.versioning.ReportWriter;
import com.elbeno.xbrl.versioning.VlVersioningProcessor;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.xpath.XPathEvaluator;

public class GenerateOutVersioningConfSuite {
	public static void main(String args[]) throws Exception {
		File fXvt = new File("../conformance-versioning/xvt.xml");
		Configuration cf = new EnterpriseConfiguration();
		// Strict validation mode applies to documents built through cf, xvt.xml included.
		cf.setSchemaValidationMode(Validation.STRICT);

		XPathEvaluator xp = new XPathEvaluator(cf);
		StreamSource ss = new StreamSource(fXvt);
		DocumentInfo info = cf.buildDocument(ss);
		VlVersioningProcessor vp = new VlVersioningProcessor("../conformance-versioning/lib/versioning-2007-11-02.xsd", "../conformance-versioning/lib/versioning-conf-suite-2007-11-02.xsd");
		DTSContainer versioningDTS = DTSContainer.newEmptyContainer();
		XBRLTaxonomy verTx = (XBRLTaxonomy) versioningDTS.load(new URI(vp.getVersioningDTSUri()));
		XBRLInstance instance = new XBRLInstance(versioningDTS);
		NamespaceBinding verNS = new NamespaceBinding("ver", verTx.getTargetNamespace());
		XBRLLinkbase lb = new XBRLLinkbase(versioningDTS, false);
		XBRLArcroleType instanceLinkbaseArt = verTx.getArcroleTypeByURI("http://xbrl.org/2007/versioning/instance-linkbase");
		// Attaches the empty linkbase to the instance root under the versioning instance-linkbase
		// arcrole; the generic linkbase built on it is handed to ReportWriter with every path.
		instance.getInstanceRootNode().addXBRLDocument(lb, instanceLinkbaseArt);
		XBRLRoleType role = versioningDTS.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
		GenericLinkbase glb = new GenericLinkbase(lb, role);
		// Casting through Object lets the returned element definition be used as the tuple
		// definition for every event fact created below.
		XBRLTuple eventT = (XBRLTuple) (Object) verTx.getElementDefinitionByName("event");
		// resolve-uri gives java.net.URI items, not Strings. The expression starts from the document
		// element: Saxon's JAXP XPath refuses a schema-validated (typed) document node as context.
		List<?> lstLaunchFiles = (List<?>) xp.evaluate("for $i in /testcases/testcase return resolve-uri($i/@uri,base-uri($i))", info.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next(), XPathConstants.NODESET);
		Iterator<?> iterStr;
		
		iterStr = lstLaunchFiles.iterator();
		while (iterStr.hasNext()) {
			String testcaseUri = String.valueOf(iterStr.next());
			System.out.println(testcaseUri);
			URI launchFileUri = new URI(testcaseUri);
			vp.loadLaunchFile(launchFileUri);
			int ch = testcaseUri.lastIndexOf("/");
			// Takes the last path segment, so ".../cases/a.xml" gives "a.xml", the name reused
			// inside out/.
			String fname = testcaseUri.substring(ch + 1);
			// Resolving "out/" against the launch file URI names a sibling folder of the launch file,
			// against which the file name resolves inside it. new File(URI) accepts only absolute
			// file: URIs.
			URI outFolder = launchFileUri.resolve("out/");
			File fOut = new File(outFolder);
			fOut.mkdirs();
			URI outFile = outFolder.resolve(fname);
			// The result location is recorded relative to the launch file and saved back into it
			// before the comparison runs.
			vp.setResult(URITools.relativizeMore(launchFileUri, outFile));
			vp.saveLaunchFile(versioningDTS, launchFileUri);

			// Remove existing actions, taking a fresh iterator after each removal
			while (true) {
				Iterator<Action> iterA = vp.getActions().iterator();
				if (!iterA.hasNext()) {
					break;
				}
				Action ac = iterA.next();
				vp.removeAction(ac);
			}

			Action ac = new Action();
			vp.addAction(ac);

			EventGroup eg = new EventGroup();
			ac.addEventGroup(eg);

			// compare must run before getEvents is read; every event's path then goes into the one
			// group created just above.
			vp.getComparator().compare();

			Iterator<Event> iterE = vp.getComparator().getEvents();
			while (iterE.hasNext()) {
				Event e = iterE.next();
				eg.add(e.getPath());
			}

			// Write the actions
			XMLDocumentImpl outDoc = new XMLDocumentImpl(cf);
			Iterator<Action> iterAc = vp.getActions().iterator();
			while (iterAc.hasNext()) {
				ac = iterAc.next();
				Iterator<EventGroup> iterEg = ac.getEventGroups();
				while (iterEg.hasNext()) {
					eg = iterEg.next();
					// A fresh event tuple is created under the shared instance root for each group
					// and filled by documentAction with each path in that group.
					XBRLFactTuple event = new XBRLFactTuple(instance.getInstanceRootNode(), eventT, true);
					Iterator<Path> iterP = eg.iterator();
					while (iterP.hasNext()) {
						ReportWriter.documentAction(iterP.next(), event, verTx, verNS, glb, instance, true, outFile);
					}
					// A copy goes into the output document, so removing the tuple below leaves it there.
					XMLFragment eventEl = new XMLFragment(event.generateNode());
					outDoc.setDocumentElement(eventEl);
					eventEl.addNamespace(verNS);
					// The schema location pairs the versioning namespace with the taxonomy's
					// location relative to the output file.
					eventEl.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "xsi"), verTx.getTargetNamespace() + " " + URITools.relativizeMore(outFile, verTx.getDocumentURI()));
					// Removing the tuple keeps the events of earlier groups and launch files out
					// of the shared instance.
					instance.getInstanceRootNode().remove(event);
				}
			}
			// The output file lands in the out/ folder created by mkdirs above, so saving does not
			// depend on that folder already existing.
			XMLTools.saveDocumentFile(new File(outFile), outDoc);
		}
		System.exit(0);
	}
}
