/*
 * Loads the Design Types Registry once, in a background thread started when the class is
 * initialized, and answers whether a type name is listed in it. The loader fills a map keyed by
 * type name. Queries block until loading has finished before they read that map.
 */
package com.elbeno.xbrl.om.dtr;

import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.resolvers.StaticIndependentResolvers;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * XBRL Design Types Registry (DTR). Access to the content of the DTR for design
 * type names.
 * 
 * Loads the DTR upon first reference to something in the class (lazy
 * initialization) in a dedicated thread and access is blocking.
 * 
 */
public class DtrRegistry {

	public static final String DTR_URL = "http://www.xbrl.org/dtr/dtr.xml"; //$NON-NLS-1$
	public static final String DTR_NS = "http://www.xbrl.org/2009/dtr"; //$NON-NLS-1$

	public static enum Status {
		REC, CR, PROPOSED, RR, ACK, NIE;

		/**
		 * Matching is exact and case-sensitive, so "rec" returns null. A null argument makes the
		 * string switch throw NullPointerException.
		 */
		public static Status parse(String statusS) {
			switch (statusS) {
			case "REC": //$NON-NLS-1$
				return REC;
			case "CR": //$NON-NLS-1$
				return CR;
			case "PROPOSED": //$NON-NLS-1$
				return PROPOSED;
			case "RR": //$NON-NLS-1$
				return RR;
			case "ACK": //$NON-NLS-1$
				return ACK;
			case "NIE": //$NON-NLS-1$
				return NIE;
			default:
				return null;
			}
		};

	}

	/**
	 * Only the loader thread fills this map. Readers touch it after waitInitialization returns.
	 */
	private static Map<QName, DtrEntry> loadedEntries = new HashMap<>();

	private static final InitializeInThread initializationStatus = new InitializeInThread(new DtrInitialization());

	static {
		initializationStatus.start();
	}

	private static class DtrInitialization implements InitializeInThread.Initializable {
		public DtrInitialization() {
			super();
		}

		@Override
		public void initialize() throws Exception {
			XdmNode node = XMLTools.newDocumentBuilder(XMLTools.newProcessor(false), XBRLDocument.getTreeModel(), null)
					.build(StaticIndependentResolvers.getStaticResolver().resolve(DTR_URL, null));
			// Only a document node is navigated, from dtr to types to each type child. Any other
			// node kind leaves the map empty.
			if (node.getNodeKind() == XdmNodeKind.DOCUMENT) {
				XdmSequenceIterator it5 = ((XdmNode) ((XdmNode) node
						.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DTR_NS, "dtr"))
						.next())
								.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DTR_NS, "types"))
								.next())
										.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DTR_NS, "type"));
				while (it5.hasNext()) {
					XdmNode nodeEntry = (XdmNode) it5.next();
					DtrEntry en = new DtrEntry(nodeEntry);
					// A later type with the same name replaces the earlier entry.
					loadedEntries.put(en.getTypeName(), en);
				}
			}
		}
	}

	private DtrRegistry() {
	}

	/**
	 * An interrupted wait reports the type as undefined instead of passing the interruption on.
	 */
	public static boolean isTypeDefined(QName typeNameIn) {
		try {
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
			return false;
		}
		return loadedEntries.containsKey(typeNameIn);

	}

}
