/*
 * Flags inline XBRL continuations that appear before the element whose continuedAt attribute
 * points to them, unless a class positioned absolutely appears on or inside that continuation
 * first. It works only from streamed events: startElement pushes a context and sets flags for the
 * element just opened, attribute records continuation ids and continuedAt targets, characters
 * collects the text of style elements, and endElement pops the context and emits any pending
 * error. Style text must arrive before the class attributes that use it, since verifyAbsolute
 * reads it at that moment and caches the answer. endDocument drops all state so the next document
 * starts empty.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.ixbrl.elements.IX10NonNumeric;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Continuation;
import com.elbeno.xbrl.om.xhtml.elements.ElemStyle;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ESEF_2_2_6_2 extends ESEFIxRule {

	public static final String RULE_CODE = "G2-2-6_2";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}
	@Override
	public String getRuleName() {
		return "Proper order of text content";
	}
	@Override
	public String getRuleDescription() {
		return "Text content of the tag presents the words and numbers in the same order as the human readable report;"
				+ " and whether there is space between words and numbers in the source text, there is at least some space retained in the text block";
	}


	/**
	 * continuationId is set only on continuation elements; the class handling searches the stack
	 * for it.
	 */
	private static class ValidationContext {
		String continuationId = null;
	}

	private LinkedList<ValidationContext> validationTree = null;

	/**
	 * Ids of continuations met so far, minus those excused by absolute positioning; created on
	 * first use.
	 */
	private HashSet<String> continuationsSeen = null;
	/**
	 * verifyAbsolute answers per class name, kept for the current document.
	 */
	private HashMap<String,Boolean> cachedClassMap;
	/**
	 * These catch flags describe only the most recently started element, which is the one whose
	 * attribute events follow.
	 */
	private boolean catchContinuationId = false;
	private boolean catchFactId = false;
	/**
	 * Set by a continuedAt attribute whose target is already in continuationsSeen, and consumed by
	 * the next endElement.
	 */
	private boolean raiseErrorAtEnd = false;
	private boolean catchStyle = false;
	private String factId;

	private StringBuilder allStyles = null;

	@Override
	public void startElement(NodeName nn, SchemaType sch, int pi, int hl) throws XPathException {
		
		// Outside the 2022 to 2024 modes no tree is built, so attribute and endElement return at
		// once.
		if ((getProcessor().isValidating2024() || getProcessor().isValidating2023() || getProcessor().isValidating2022())) {
			ValidationContext vc = new ValidationContext();
			if (validationTree == null) {
				validationTree = new LinkedList<ValidationContext>();
			}
			validationTree.push(vc);
	
			StructuredQName sq = nn.getStructuredQName();
			catchContinuationId = IX11Continuation.sqnIX.equals(sq);
			catchFactId         = IX10NonNumeric.sqnIX.equals(sq);
			
			// catchStyle keeps this value until the next startElement, so characters keeps
			// appending until then.
			catchStyle = ElemStyle.sqn.equals(sq);
		}
	}

	@Override
	public void characters(CharSequence cs, int pi, int hl) throws XPathException {
		if (catchStyle) {
			if (allStyles == null) {
				allStyles = new StringBuilder();
			}
			allStyles.append(cs);
		}
	}
	
	
	@Override
	public void attribute(NodeName nn, SimpleType st, CharSequence cs, int pi, int hl) throws XPathException {
		if (validationTree == null)
			return;
		
		ValidationContext vc = validationTree.peek();
		if (catchContinuationId &&
			XMLFragment.idQName.equals(XMLTools.javaxQName(nn.getStructuredQName()))) {
			if (continuationsSeen == null) {
				continuationsSeen = new HashSet<String>();
			}
			vc.continuationId = cs.toString().trim();
			continuationsSeen.add(vc.continuationId);
		}
		if (catchFactId &&
			XMLFragment.idQName.equals(XMLTools.javaxQName(nn.getStructuredQName()))) {
			factId = cs.toString().trim();
		}
		// Any attribute with local name continuedAt counts, on any element and in any namespace;
		// factId is overwritten with the target id, and that id is what the error later reports.
		if ("continuedAt".equals(nn.getStructuredQName().getLocalPart())) {
			factId = cs.toString().trim();
			raiseErrorAtEnd   = continuationsSeen != null && continuationsSeen.contains(factId); 
		}

		// a class with absolute positioning drops the continuation it belongs to from the ordering check
		if ("class".equals(nn.getStructuredQName().getLocalPart())) {
			StringTokenizer st2 = new StringTokenizer(cs.toString());
			while (st2.hasMoreTokens()) {
				if (verifyAbsolute(st2.nextToken())) {
					vc = null;
					// push adds at the head, so the descending iterator starts from the oldest
					// entry and finds the outermost open continuation, not the nearest.
					Iterator<ValidationContext> iter1 = validationTree.descendingIterator();
					while (iter1.hasNext()) {
						ValidationContext vc2 = iter1.next();
						if (vc2.continuationId != null) {
							vc = vc2;
							break;
						}
					}
					if (vc != null) {
						// With the id removed, a later continuedAt that points to it raises no
						// error.
						continuationsSeen.remove(vc.continuationId);
					}
				} 
			}
		}

	}

	// looks up the class in the collected style text for a "position: absolute" declaration
	private boolean verifyAbsolute(String cssClass) {
		if (cachedClassMap == null) {
			cachedClassMap = new HashMap<String, Boolean>();
		}
		Boolean isAbsolute = cachedClassMap.get(cssClass);
		// FALSE is stored before the lookup, so a class checked before any style text exists keeps
		// FALSE for the rest of the document.
		if (isAbsolute == null) {
			isAbsolute = Boolean.FALSE;
			cachedClassMap.put(cssClass, Boolean.FALSE);
			
			if (allStyles != null) {
				// Only the first selector occurrence of the class and the next {...} block after
				// it are examined.
				int p = findClassSelector(cssClass);
				if (p >= 0) {
					p = allStyles.indexOf("{", p+1);
					if (p >= 0) {
						int e = allStyles.indexOf("}",p+1);
						if (e >= 0) {
							// Declarations are split at ';' and each at its first ':'. ".x { position : absolute;
							// top: 0 }" yields position/absolute and top/0 and matches.
							StringTokenizer st = new StringTokenizer(allStyles.substring(p+1, e), ";");
							while (st.hasMoreTokens()) {
								String decl = st.nextToken();
								int c = decl.indexOf(':');
								if (c >= 0) {
									String attr = decl.substring(0, c).trim();
									// The comparison is exact and case-sensitive, so "absolute
									// !important" or "Absolute" does not match.
									String val  = decl.substring(c+1).trim();
									if ("position".equals(attr) &&
										"absolute".equals(val)) {
										cachedClassMap.put(cssClass, Boolean.TRUE);
										isAbsolute = Boolean.TRUE;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return isAbsolute;
	}

	// position of the first ".cssClass" selector outside a declaration, or -1; a selector nested
	// in a block such as @media follows '{' or ';' with no ':' in between
	private int findClassSelector(String cssClass) {
		String sel = "." + cssClass;
		int p = allStyles.indexOf(sel);
		while (p >= 0) {
			int end = p + sel.length();
			// A match must end at a non-name character, so ".ab" does not match class "a"; a match
			// at the very end of the text is accepted.
			char c = end < allStyles.length() ? allStyles.charAt(end) : ' ';
			// In ".x{background:url(a.png)}" the match ".png" has '{' as d with ':' after it and
			// no '}' in between, so it is skipped; in ".x{color:red} .y{}" the '}' comes after d,
			// so ".y" is accepted.
			int d = Math.max(allStyles.lastIndexOf("{", p), allStyles.lastIndexOf(";", p));
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_'
					&& (d <= allStyles.lastIndexOf("}", p) || allStyles.substring(d, p).indexOf(':') < 0)) {
				return p;
			}
			p = allStyles.indexOf(sel, p + 1);
		}
		return -1;
	}

	@Override
	public void endElement() throws XPathException {
		if (validationTree == null)
			return;
		
		validationTree.pop();
		
		// The error fires at the next element end after the continuedAt attribute, and clearing
		// the flag makes it fire once.
		if (raiseErrorAtEnd) {
			report.addInconsistency(new ESEF_2_2_6_2_Error(0, factId, this));
			raiseErrorAtEnd = false;
		}
		
		catchContinuationId = false;
		
	}

	@Override
	public void endDocument() throws XPathException {
		// Nulling everything makes each collection be created again lazily for the next document.
		continuationsSeen = null;
		allStyles = null;
		validationTree = null;
		cachedClassMap = null;
	}

	


	public static class ESEF_2_2_6_2_Error extends ESEFIXBRLError {
		private static String[] values = new String[] {
				"Fact with id \"%1$s\" is stated before one of its continuations"
		};

		private String factId;

		public ESEF_2_2_6_2_Error(int n, String factId, ESEF_2_2_6_2 r) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.textContentOrdering, getMessage(n,factId), r);
			this.factId = factId;
		}

		public String getFactId() {
			return factId;
		}
		
		private static String getMessage(int n, String factId) {
			return String.format(values[n],factId);
		}
		
		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			EnumMap<XBRLValidationErrorReport.ErrorValueKey,Object> r = super.getValidationReportData();

			r.put(XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT, factId);

			return r;
		}

	}


}
