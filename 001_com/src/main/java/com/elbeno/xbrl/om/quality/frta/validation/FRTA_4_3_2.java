/*
 * Checks that each taxonomy schema's target namespace has exactly one prefix of at most twelve
 * characters, and that this prefix is the one bound to it throughout the DTS. validate first fills
 * a namespace-to-prefix map from every taxonomy, giving standard namespaces their static prefix
 * and reporting schemas with no namespace, no prefix, several prefixes or an over-long prefix. Any
 * such report sets a flag that skips the second pass. Otherwise checkDoc compares the namespace
 * bindings in every taxonomy and linkbase document against the map. The nested inconsistency has
 * one constructor for schema-level faults and one for a prefix bound differently in a document.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLNamespaceContext;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.NamespaceNode;

public class FRTA_4_3_2 extends FRTA_rule {

	@Override
	public String getRuleCode() {
		return "4.3.2";
	}

	@Override
	public String getRuleName() {
		return "Each unique taxonomy schema target namespace must have one and only one namespace prefix of one to twelve characters, which will be its recommended namespace prefix.";
	}

	@Override
	public String getRuleDescription() {
		return "The recommended namespace prefix should suggest the distinct scope and purpose of the concepts defined within that namespace. "+
		"The recommended namespace prefix must be the only prefix used in any importing FRTA compliant taxonomy schema.";
	}

	@Override
	public boolean isMust() {
		return true;
	}
	@Override
	public boolean isPersist() {
		return false;
	}
	@Override
	public Approach getApproach() {
		return Approach.Auto;
	}

	public static class FRTA_4_3_2_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * %1$s is the document's relative URI; the first format's %2$s is the elaboration text,
		 * and the alternative format takes the namespace, the prefix found and the recommended
		 * prefix.
		 */
		public static final String FRTACode_4_3_2 =
			"The taxonomy schema %1$s must have one namespace prefix of up to twelve characters and "+
			"must be used consistently on the DTS. %2$s.";
		public static final String FRTACode_4_3_2_alt =
			"On XBRL document %1$s the prefix for namespace '%2$s' is redefined to '%3$s' where in the taxonomy, it is defined as '%4$s'.";

		private XBRLDocument document;

		public XBRLDocument getDocument() {
			return this.document;
		}

		/**
		 * Used by checkDoc when a document binds a mapped namespace to a different prefix.
		 */
		public FRTA_4_3_2_Inconsistency(XBRLDocument d, QualityCheck<QualityProcessor> rule,String ns,String prefix,String correctPrefix) {
			super(String
					.format(FRTACode_4_3_2_alt,
							d.getContainer().getRelativeURI(d.getDocumentURI()).toString(),
							ns,prefix,correctPrefix),rule);
			this.document = d;
		}

		/**
		 * Used by the first pass of validate for faults in the schema's own prefix declaration.
		 */
		public FRTA_4_3_2_Inconsistency(XBRLTaxonomy d, QualityCheck<QualityProcessor> rule,String elaboration) {
			super(String
					.format(FRTACode_4_3_2,
							d.getContainer().getRelativeURI(d.getDocumentURI()).toString(),
							elaboration), rule);
			this.document = d;
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public XBRLValidationReport validate(QualityProcessor qp) {
		@SuppressWarnings("unchecked")
		DTSContainer container = qp.getContainer();
		XBRLValidationReport vr=new XBRLValidationReport(container);
		// Map from target namespace to recommended prefix, filled by the first pass and read by
		// every checkDoc call.
		HashMap<String,String> nsPrefix=new HashMap<String,String>();
		// Once set, the flag stays true, so no later taxonomy's prefix is added to the map and the
		// document pass is skipped entirely.
		boolean errors = false;
		Iterator<XBRLTaxonomy> i = container.getTaxonomies();
		while (i.hasNext()) {
			XBRLTaxonomy t = i.next();

			String ns = t.getTargetNamespace();
			// standard namespaces use their static prefix
			if (XBRL.getStaticURIforNamespace(ns) != null) {
				// The stored prefix is the static prefix passed through fixRemoveRSPrefix.
				nsPrefix.put(ns, XBRLNamespaceContext.fixRemoveRSPrefix(XBRLNamespaceContext.getStaticPrefix(ns)));
			} else if (ns == null) {
				vr.addInconsistency(new FRTA_4_3_2_Inconsistency(t,this,"missing targetnamespace attribute"));
				errors = true;
			} else {
				Iterator<String> j = t.getPrefixes(ns);
				if (! j.hasNext()) {
					vr.addInconsistency(new FRTA_4_3_2_Inconsistency(t,this,"Prefix not bound to namespace"));
					errors = true;
				} else {
					// only get the first one as error below will always catch any others
					String p = j.next();
					if (j.hasNext()) {
						// j has already been advanced, so a fresh iterator is fetched to list
						// every bound prefix in the message.
						vr.addInconsistency(new FRTA_4_3_2_Inconsistency(t,this,"Namespace prefix is bound prefixes "+ makePrefixesList(t.getPrefixes(ns))+" which is inconsistent"));
						errors = true;
					}
					// For example a 13-character prefix gives a message naming the prefix and its
					// length 13.
					if (p != null && p.length() > 12) {
						vr.addInconsistency(new FRTA_4_3_2_Inconsistency(t,this,"Prefix '"+p+"' is "+p.length()+" characters long which is longer than 12 characters"));
						errors = true;
					}
					if (! errors) {
						nsPrefix.put(ns, p);
					}
				}
			}
		}
		if (! errors) {
			// check these namespaces are used consistently throughout the DTS
			// need to exclude the XBRL linkbase namespace as this can be bound to either rs or link regardless of the FRTA stuff
			nsPrefix.remove("http://www.xbrl.org/2003/linkbase");
			// The first loop used up the earlier iterator, so a new one is taken for the second
			// pass.
			i = container.getTaxonomies();
			while (i.hasNext()) {
				checkDoc(i.next(),vr,nsPrefix);
			}
			Iterator<? extends XBRLDocument> lbi = container.getLinkbases();
			while (lbi.hasNext()) {
				checkDoc(lbi.next(),vr,nsPrefix);
			}
		}
		return vr;
	}

	/**
	 * validate the namespace mappings in a document
	 */
	private void checkDoc(XBRLDocument td,XBRLValidationReport vr,HashMap<String,String> nsPrefix) {
		// we need to remove the namespaces as we iterate to avoid duplicate checks on the same xmlns attribute being performed
		nsPrefix = new HashMap<String,String>(nsPrefix);
		// The copy made above lets this document drop entries while the caller's map stays whole
		// for the next document. //namespace::* returns the in-scope namespace nodes of every
		// element, so one declaration shows up on many elements.
		XdmValue v = td.getDocumentRootNode().getXPath().evaluateList("//namespace::*");
		int n = v.size();
		for (int j=0; j < n; j++) {
			// For a namespace node the string value is the namespace URI and the local part is the
			// bound prefix.
			NamespaceNode node = (NamespaceNode) ((XdmNode)v.itemAt(j)).getUnderlyingNode();
			String ns = node.getStringValue();
			String prefix = nsPrefix.get(ns);

			if (prefix != null) {
				// namespace has a recommended prefix, check it is the one used here
				String redefinedPrefix = node.getLocalPart();
				// Only the first node met for each namespace is compared; for example with the map
				// giving ns to "abc" and the document binding "xyz", one inconsistency is added
				// with ns, "xyz" and "abc".
				if (! prefix.equals(redefinedPrefix)) {
					vr.addInconsistency(new FRTA_4_3_2_Inconsistency(td,this,ns,redefinedPrefix,prefix));
				}
				// remove this namespace no further checks for this namespace
				nsPrefix.remove(ns);
			}
		}
	}

	/**
	 * Reads the iterator into a list first so the count n is known before formatting; three
	 * prefixes p1, p2, p3 give 'p1', 'p2' AND 'p3', with AND taken from Messages.
	 */
	private String makePrefixesList(Iterator<String> i) {
		int x = 0;
		List<String> l = new LinkedList<String>();
		while (i.hasNext()) {
			l.add(i.next());
			x++;
		}
		StringBuilder sb = new StringBuilder();
		int n = x;
		x=0;
		for (String s:l) {
			if (x++ > 0) {
				if (x == n) {
					sb.append(" ");
					sb.append(Messages.getString("AND"));
					sb.append(" ");
				} else {
					sb.append(", ");
				}
			}
			sb.append('\'');
			sb.append(s);
			sb.append('\'');
		}
		return sb.toString();
	}
}
