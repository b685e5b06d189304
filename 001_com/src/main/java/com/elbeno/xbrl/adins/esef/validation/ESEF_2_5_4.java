/*
 * Checks CSS placement and the hiding of tagged facts with display:none while Inline XBRL
 * documents are streamed, then reports in validate. Start and end tag callbacks keep an element
 * depth and a depth-keyed map of the display settings that are in force. An ix fact starting
 * inside content whose innermost recorded setting is display:none increases a counter. Style
 * elements are recorded as embedded or external from their src attribute, and an href on a link
 * element marks external CSS. validate compares these findings with whether the container is a
 * multi-document set, emits the errors, and releases the per-run collections.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Hidden;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonFraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.om.xhtml.elements.ElemLink;
import com.elbeno.xbrl.om.xhtml.elements.ElemStyle;

import java.util.LinkedList;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Rule G2.5.4: validation of css and display none
 * 
 */
public class ESEF_2_5_4 extends ESEFIxRule {

	public static final String RULE_CODE = "G2.5.4";

	/**
	 * Set by startElement for a style or link element and cleared at the next end tag, so the src
	 * or href attributes delivered after the start tag are linked to that element.
	 */
	boolean onStyle = false;
	boolean onLink = false;
	boolean externalCss=false;
	
	boolean onHidden = false;
	int hiddenFactsCount = 0;
	
	/**
	 * Depth of the current element: 1 for the root, incremented on every start tag and decremented
	 * on every end tag.
	 */
	private int deepLevel = 0;

	/**
	 * Maps an element depth to true when that element's style sets display:none and to false when
	 * it sets another display value or is an ix hidden element; lastKey() is therefore the
	 * innermost enclosing element that decides visibility.
	 */
	private SortedMap<Integer,Boolean> hiddenHoockMap=null;
	/**
	 * Used as a stack: push adds at the head, and peek returns the style element opened most
	 * recently.
	 */
	LinkedList<StyleInfo> typesOfAllStyles=null;
	
	public ESEF_2_5_4() {
		super();
	}

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Use of the Cascading Style Sheet (CSS)";
	}

	@Override
	public String getRuleDescription() {
		return "Validations in order to limit the number of files submitted and encourage the reuse of styles in case of multi-file Inline XBRL documents";
	}

	@Override
	public void startDocumentOnESEFRule(int locationId) throws XPathException {
		// The list is created only when absent, so style entries build up across every document of
		// a set until validate clears it.
		if( typesOfAllStyles == null ) typesOfAllStyles = new LinkedList<>();
		// The depth map restarts for each document because depths are counted from that document's
		// root.
		hiddenHoockMap = new TreeMap<>();
		deepLevel = 0;
	}

	@Override
	public void attribute(NodeName n, SimpleType t, CharSequence val, int properties, int locationId) throws XPathException {
		String localName = n.getLocalPart();
		if( onStyle && "src".equals(localName)){
			StyleInfo info = typesOfAllStyles.peek();
			// A src value starting with "data:" keeps the style embedded, and any other value
			// makes it external; a style with no src keeps the EMBEDDED default.
			info.type = (val.toString().startsWith("data:")? StyleType.EMBEDDED: StyleType.EXTERNAL);
		}
		if( onLink && "href".equals(localName) ){
			externalCss=true;
		}
		//check display:none		
		if( "style".equals(localName) ){
			String sStyle = val.toString();
			// Only the first display declaration counts: for "color:red; display : None" the
			// tokens are "color:red" and "display : None", and the result is true.
			Boolean isDisplayNone = checkDisplayNone( sStyle );
			if( isDisplayNone != null ) {
				// When the style has no display declaration, nothing is stored, so the element
				// inherits the setting of its nearest ancestor.
				hiddenHoockMap.put(Integer.valueOf(deepLevel), isDisplayNone);				
			}
		}		
	}

	/**
	 * Looks for the "display" property in the style string
	 * @param styleVal the value of a style attribute
	 * @return true if display is none, false if display has another value, null if display is not set
	 */
	private Boolean checkDisplayNone(String styleVal){
		StringTokenizer tkz = new StringTokenizer(styleVal, ";");
		// Tokens without a colon, such as an empty segment after a trailing semicolon, are
		// skipped.
		while( tkz.hasMoreTokens() ){
			String values = tkz.nextToken().trim();
			int pos = values.indexOf(':');
			if( pos>=0 ){
				String prop = values.substring(0,pos).trim();
				String val = values.substring(pos+1).trim();
				if( prop.equalsIgnoreCase("display") ){
					return val.equalsIgnoreCase("none");
				}
			}			
		}
		return null;
	}
	
	@Override
	public void startElement(NodeName n, SchemaType t, int properties, int locationId) throws XPathException {
		// Incremented before any check, so a style attribute of this element that arrives next is
		// stored at this depth.
		deepLevel++;
		StructuredQName q = n.getStructuredQName();
		if (ElemStyle.sqn.equals(q)) {
			typesOfAllStyles.push(new StyleInfo());
			onStyle = true;
		}
		if (ElemLink.sqn.equals(q)) {
			onLink = true;
		}
		// Attributes arrive after this call, so the check sees only settings recorded by enclosing
		// elements, not the fact's own style.
		if (IX11NonFraction.sqnIX.equals(q) || IX11NonNumeric.sqnIX.equals(q)) {
			if( !hiddenHoockMap.isEmpty() ){
				// Values are never null because only non-null results are stored, so unboxing
				// cannot fail here.
				if(hiddenHoockMap.get( hiddenHoockMap.lastKey())){
					hiddenFactsCount++;
				}
			}
		}
		if( IX11Hidden.sqnIX.equals( q ) ) {
			// Recording false at the hidden element's depth overrides an outer display:none, so
			// facts placed inside the hidden section are not counted.
			hiddenHoockMap.put( Integer.valueOf(deepLevel), false );
		}
	}
	
    @Override
	public void endElement() throws XPathException {
		onStyle = false;
		onLink = false;
		// Removes the setting of the element that is closing so later siblings do not inherit it;
		// depths with no entry are unaffected.
		hiddenHoockMap.remove( Integer.valueOf(deepLevel) );
		deepLevel--;
    }
	
	@Override
	public XBRLValidationReport validate(ESEFProcessor proc){
		// True when the container holds a set of Inline XBRL documents rather than a single one.
		boolean hasMultiXHMTLDocs = getProcessor().getContainer().isIXBRLDocumentSet();
		//case single document with external css
		if( ! hasMultiXHMTLDocs && externalCss ){
			report.addInconsistency( new ESEF_2_5_4_Error(2, "When the report is a single page, CSS stylesheets must be embedded",this));
		}
		//check stylesheets
		if( typesOfAllStyles!=null ){
			if( hasMultiXHMTLDocs ){
				// One error is added for each style element that breaks the rule, so two embedded
				// styles in a multi-document set give two errors.
				for( StyleInfo info: typesOfAllStyles ){
					if( info.type != StyleType.EXTERNAL ){
						report.addInconsistency( new ESEF_2_5_4_Error(0, "When the report is multi page, CSS stylesheets must be in an external file",this));
					}
				}
			}
			else{
				for( StyleInfo info: typesOfAllStyles ){
					if( info.type != StyleType.EMBEDDED ){
						report.addInconsistency( new ESEF_2_5_4_Error(1, "When the report is a single page, CSS stylesheets must be embedded",this));
					}
				}
			}
		}
		if( hiddenFactsCount>0 ){
			// Pluralises the noun: a count of 1 gives "1 tagged fact", and a count of 3 gives "3
			// tagged facts".
			report.addInconsistency( new ESEF_2_5_4_Error(3, "Detected use of display:none to hide "+hiddenFactsCount+" tagged fact"+(hiddenFactsCount>1?'s':""),this));			
		}

		//cleaning
		if( typesOfAllStyles != null ){
			typesOfAllStyles.clear();
			// Setting the list to null makes the next startDocumentOnESEFRule create a fresh one
			// for another run.
			typesOfAllStyles=null;
		}
		if( hiddenHoockMap != null ){
			hiddenHoockMap.clear();		
			hiddenHoockMap = null;
		}
		return report;
	}

	private static class StyleInfo {
		/**
		 * A style element counts as embedded unless a src attribute that does not start with
		 * "data:" is found on it.
		 */
		StyleType type = StyleType.EMBEDDED;
	}
	
	private enum StyleType {
		EMBEDDED, EXTERNAL
	}

	public static class ESEF_2_5_4_Error extends ESEFIXBRLError {

		public ESEF_2_5_4_Error(int type, String message, ESEF_2_5_4 qc) {
			// Type 0 means a multi-document set with a non-external style, 1 means a single
			// document with a non-embedded style, 2 means a single document with a link href, and
			// any other value means hidden facts.
			super(type==0? ESEFErrorMessage.embeddedCssForMultipleIXbrlDocuments:
                        type==1? ESEFErrorMessage.externalCssFileForSingleXbrlDocument:
                        type==2? ESEFErrorMessage.externalCssFileForSingleIXbrlDocument:
                            ESEFErrorMessage.displayNoneUsedToHideTaggedFacts, message, qc);
		}		
	}	
}
