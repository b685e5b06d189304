package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.ixbrl.IXBRLProcessorBase;
import com.elbeno.xbrl.om.ixbrl.IXBRLReceiver;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXElement;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXExclude;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXFact;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXFootnote;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXFraction;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXNonNumeric;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXReferences;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXRelationship;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXResources;
import com.elbeno.xbrl.om.ixbrl.elements.BaseIXTuple;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Denominator;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Exclude;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Footnote;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Fraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Header;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Hidden;
import com.elbeno.xbrl.om.ixbrl.elements.IX10NonFraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX10NonNumeric;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Numerator;
import com.elbeno.xbrl.om.ixbrl.elements.IX10References;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Resources;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Tuple;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Continuation;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Denominator;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Exclude;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Footnote;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Fraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Header;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Hidden;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonFraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Numerator;
import com.elbeno.xbrl.om.ixbrl.elements.IX11References;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Relationship;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Resources;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Tuple;
import com.elbeno.xbrl.om.ixbrl.elements.IXFactContent;
import com.elbeno.xbrl.om.ixbrl.elements.IXTupleContent;
import com.elbeno.xbrl.om.ixbrl.errors.IXBRLFactException;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.SafeNullEqualsComparator;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.XMLTools;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.CommentImpl;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.linked.ProcInstImpl;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sits in the parse pipeline and forwards every event, also to the extension processors. Inline
 * XBRL rules that can be decided while parsing are checked as elements close. Rules needing the
 * whole document set are deferred to endDocument. After parsing, getXBRLInstances builds one XBRL
 * instance per target. Most checks run as actions passed to addAction, which run when the current
 * element closes and read it through currentNode.
 */
public class IXBRLKeyElementsInterceptor extends XBRLSaxBuilder {

	private static Logger log = LogManager.getLogger(IXBRLKeyElementsInterceptor.class);
	private IXBRLProcessorBase ixbrlProcessor;
	private NodeInfo currentNode = null;
	private boolean storeId = false;
	private boolean allowExclude=false;

	private QName nodeName;
	private Map<String,NodeInfo> idTable = null;
	private HashMap<String, XMLFragment> generatedById = new HashMap<>();
	private LinkedHashSet<String> targets = new LinkedHashSet<>();
	private LinkedList<BaseIXRelationship> ixRelationships = new LinkedList<>();
	private LinkedList<BaseIXElement> elemsWithFormatAttr = new LinkedList<>();

	private static HashSet<QName> knownNodes = new HashSet<>();

	/**
	 * Key in infoByTarget for the contexts, units and role refs shared by all targets. It is never
	 * added to targets, so no instance is generated for it and endDocument does not demand
	 * ix:references for it.
	 */
	private static final String COMMONRESOURCES = "<CommonResourcesTargets>";
	/**
	 * Optional plus, digits, optional dot, digits. "12", "+0.5" and ".5" match; "-3" and "1,234"
	 * do not. The empty string, "+" and "." also match.
	 */
	private static final Pattern patternNonNegative = Pattern.compile("^\\+?\\d*\\.?\\d*$");


	private boolean underIxHidden = false;
	private HashSet<String> mustExistRef = new HashSet<>();
	private HashSet<String> mayExistRef = new HashSet<>();
	private HashSet<String> refExists = new HashSet<>();
	private HashSet<String> continuedAtSet = new HashSet<>();
	private HashSet<String> nestedContinuedAt = new HashSet<>();
	private HashSet<String> nestedIds = new HashSet<>();



	private HashMap<String,String> uriByPrefix = null;
	/** For each open element, the bindings its namespace declarations replaced (null if none). */
	private LinkedList<HashMap<String,String>> savedBindings = new LinkedList<HashMap<String,String>>();

	private boolean underIxFraction = false;
	private boolean underNonNumeric = false;
	private String underFractionUnitRef = null;
	private int underFractionCountNumerator = 0;
	private int underFractionCountDenominator = 0;
	private boolean underFractionIsNilDetectionOK = false;
	private boolean underFractionIsNil = false;

	private String xbrlFileName = null;
	private String currentTarget = null; // target name we currently produce
	private XBRLInstanceRootNode currentInstanceRootNode = null; // current node when generating a XBRLInstance

	// keep track of all elements that refer to some context, to  validate them once
	// all contexts have been read
	private LinkedList<BaseIXElement> elemsWithContextRef = new LinkedList<>();

	// same for unit references
	private LinkedList<BaseIXElement> elemsWithUnitRef = new LinkedList<>();

	// keep track of all elements that refer to some tuple, to validate them once
	// all tuples have been collected
	// { tuple reference -> List<BaseIXFact> }
	private LinkedHashMap<String,List<BaseIXFact>> pendingElemsWithTupleRef = new LinkedHashMap<>();

	// dictionary of tuples by tupleID
	private HashMap<String,BaseIXTuple> tuplesByTupleID = new HashMap<>();

	// stack of fact and tuple contents currently being parsed, the top one is the innermost
	private Deque<NestedStackageIXElement> nestedFactsStack = new LinkedList<>();

	// list of tuples to validate at the end of XHTML file parsing
	private LinkedList<BaseIXTuple> toValidateTuples = new LinkedList<>();

	private boolean bContainsHeader = false; 	// this is a mark indicating that at least one ix:header was parsed

	private int underIxNonFractionLevel = 0;	// >0 if under one or more ix:nonFraction elements
	private List<QNameValue> underIxNonFractionFormat = new LinkedList<>();		// format value for each embedded ix:nonFraction
	private List<Integer> underIxNonFractionScale = new LinkedList<>();		// scale value for each embedded ix:nonFraction
	private List<String> underIxNonFractionUnitRef = new LinkedList<>();	// unitRef value for each embedded ix:nonFraction
	private List<Boolean> underIxNonFractionIsNil = new LinkedList<>();	// nil status for each embedded ix:nonFraction
	private List<Integer> underIxNonFractionCountObligatoryAttrs = new LinkedList<>();	// internal counters for validation
	private List<Integer> underIxNonFractionCountObligatoryChilds = new LinkedList<>();	// internal counters for validation

	/**
	 * Per-target state. ixReferences and rootFacts stay null until the first such element for that
	 * target closes. generated makes a repeat getXBRLInstance call return the instance already
	 * filled.
	 */
	private static class InfoByTarget {
		LinkedList<BaseIXReferences> ixReferences = null;
		XBRLInstance instance = null;
		LinkedList<BaseIXFact> rootFacts = null;
		boolean generated = false;
	}
	private HashMap<String,InfoByTarget> infoByTarget = new HashMap<>();

	private boolean bContainsResources = false; 	// this is a mark indicating that at least one ix:resources was parsed

	static {
		knownNodes.add(IX10Denominator.qnIX);
		knownNodes.add(IX10Exclude.qnIX);
		knownNodes.add(IX10Footnote.qnIX);
		knownNodes.add(IX10Fraction.qnIX);
		knownNodes.add(IX10Header.qnIX);
		knownNodes.add(IX10Hidden.qnIX);
		knownNodes.add(IX10NonFraction.qnIX);
		knownNodes.add(IX10NonNumeric.qnIX);
		knownNodes.add(IX10Numerator.qnIX);
		knownNodes.add(IX10References.qnIX);
		knownNodes.add(IX10Resources.qnIX);
		knownNodes.add(IX10Tuple.qnIX);
		knownNodes.add(IX11Denominator.qnIX);
		knownNodes.add(IX11Exclude.qnIX);
		knownNodes.add(IX11Footnote.qnIX);
		knownNodes.add(IX11Fraction.qnIX);
		knownNodes.add(IX11Header.qnIX);
		knownNodes.add(IX11Hidden.qnIX);
		knownNodes.add(IX11NonFraction.qnIX);
		knownNodes.add(IX11NonNumeric.qnIX);
		knownNodes.add(IX11Numerator.qnIX);
		knownNodes.add(IX11References.qnIX);
		knownNodes.add(IX11Resources.qnIX);
		knownNodes.add(IX11Tuple.qnIX);
		knownNodes.add(IX11Continuation.qnIX);
		knownNodes.add(IX11Relationship.qnIX);
	}



	IXBRLKeyElementsInterceptor(Builder builder,IXBRLProcessorBase ixbrlProcessor) {
		super(builder);
		this.ixbrlProcessor = ixbrlProcessor;
	}

	@Override
	public void setSystemId(String systemId) {
		super.setSystemId(systemId);
		// The generated instance is named after the source, with its extension replaced by .xbrl.
		xbrlFileName = replaceExtension(systemId);
		for (IXBRLReceiver ext : this.ixbrlProcessor.getExtensionProcessors()) {
			ext.setSystemId(systemId);
		}
	}
	@Override
	public void startDocument(int properties) throws XPathException {
		super.startDocument(properties);

		// The id table belongs to the document root, so getIdTable rebuilds it lazily for the new
		// document.
		idTable = null; // each new document read change id table

		{
			// A fresh COMMONRESOURCES entry replaces any previous one at every document start.
			InfoByTarget itarg = new InfoByTarget();
			itarg.instance = new XBRLInstance(this.ixbrlProcessor.getContainer());
			infoByTarget.put(COMMONRESOURCES,itarg);
		}

		for (IXBRLReceiver ext : this.ixbrlProcessor.getExtensionProcessors()) {
			ext.startDocument(properties);
		}

		uriByPrefix = new HashMap<String,String>();
		savedBindings.clear();
	}

	/**
	 * Get/create target specific information for given Target URI.
	 *
	 * @param targetName Target URI identifying the result, must not be null (if ix:target is not specified, an empty string is used)
	 * @return
	 */
	private InfoByTarget getOrCreateTargetInfo(String targetName) {
		// targetName must not be null; "" stands for elements without a target attribute. targets
		// keeps first-seen order, which is the order getXBRLInstances returns instances in.
		InfoByTarget ret;
		// returns "true" if targetName was absent in the set
		if (targets.add(targetName)) {
			// we got a new target
			ret = new InfoByTarget();

			ret.instance = new XBRLInstance(this.ixbrlProcessor.getContainer());
			ret.instance.setOldDocument(new XdmNode(ret.instance.getDocument().getUnderlyingNode().getDocumentRoot()));
			infoByTarget.put(targetName, ret);

		} else {
			// get already existing
			ret = infoByTarget.get(targetName);
		}
		return ret;
	}

	@Override
	public void reset() {
		super.reset();

		storeId = false;

		// reset internal states
		underIxHidden = false;
		bContainsHeader = false;
		underIxNonFractionLevel = 0;

		mustExistRef.clear();
		refExists.clear();
		elemsWithFormatAttr.clear();
		elemsWithContextRef.clear();
		elemsWithUnitRef.clear();
		pendingElemsWithTupleRef.clear();
		tuplesByTupleID.clear();
		nestedFactsStack.clear();
		toValidateTuples.clear();
		underIxNonFractionIsNil.clear();
		underIxNonFractionFormat.clear();
		underIxNonFractionScale.clear();
		underIxNonFractionUnitRef.clear();
		underIxNonFractionCountObligatoryAttrs.clear();
		underIxNonFractionCountObligatoryChilds.clear();
		ixRelationships.clear();

		bContainsResources = false;
		generatedById.clear();

		for (IXBRLReceiver ext : this.ixbrlProcessor.getExtensionProcessors()) {
			ext.reset();
		}

	}
	/**
	 * Clears the per-target results. reset leaves them alone, so targets and root facts survive
	 * reset until getXBRLInstances has run.
	 */
	public void reset2() {
		xbrlFileName = null;
		targets.clear();
		infoByTarget.clear();
	}

	@Override
	public void endDocument() throws XPathException {
		super.endDocument();

		// ix:resources Element
		if (!bContainsResources) {
			throw new XPathException("There MUST be at least one ix:resources element in the Inline XBRL Document Set");
		}

		// ix:header element
		if (!bContainsHeader) {
			throw new XPathException("There MUST be at least one ix:header element in the Inline XBRL Document Set.");
		}

		// if the continuedAt attribute is present, there MUST exist an ix:continuation element in the Inline XBRL Document Set with an {id} property which has a value matching the {continuation reference} property.
		if (!mustExistRef.isEmpty()) {
			throw new XPathException("If the continuedAt attribute is present, there MUST exist an ix:continuation element in the Inline XBRL Document Set with an {id} property which has a value matching the {continuation reference} property. "
					+ "Unused ID is '" + mustExistRef.iterator().next() + "'");
		}

		// check that all continuation elements are part of a continuedAt chain
		if (!continuedAtSet.isEmpty() && getIdTable() != null) {
			for( String v : continuedAtSet ) {
				checkChain(v, new HashSet<>());
			}
		}

		// ix:relationship Element
		if (getIdTable() != null) {
			for (BaseIXRelationship r : ixRelationships) {
				for( String f : r.fromRefs() ) {
					for (String t : r.toRefs()) {
						if ( f.equals(t) ) {
							throw new XPathException("For each token in the {from} property there MUST NOT exist a token in the {to} property which has a matching value.");
						}
					}
				}

				// A token with no element in the id table counts as a non-footnote.
				boolean hasFootnote = false;
				boolean hasOther = false;
				for (String t : r.toRefs()) {
					NodeInfo refElement = idTable.get(t);
					if (refElement instanceof BaseIXFootnote) {
						hasFootnote = true;
					} else {
						hasOther = true;
					}
				}
				if (hasFootnote && hasOther) {
					throw new XPathException("If any element in the {references} property is an ix:footnote element, then all the elements in the {references} property MUST be ix:footnote elements.");
				}

				for (String f : r.fromRefs() ) {
					// register relationship on the FROM element
					NodeInfo n = idTable.get(f);
					if (n instanceof BaseIXElement) {
						BaseIXElement e = (BaseIXElement) n;
						e.addFromIXRelationship(r);
					}
				}
			}


			// Unresolved Context Reference: There MUST exist an xbrli:context element
			// in the Inline XBRL Document Set for which the actual value of the id attribute
			// is equal to the {context reference} property.
			for (BaseIXElement msg : elemsWithContextRef) {
				String contextRef = msg.getAttributeValue("", "contextRef").trim();
				if ( !idTable.containsKey(contextRef)) {
					throw new XPathException(String.format("There MUST exist an xbrli:context element in the Inline XBRL Document Set for which the actual value of the id attribute '%s' is equal to the {context reference} property.",contextRef));
				}
			}

			// Unresolved Unit Reference: There MUST exist an xbrli:unit element in the Inline XBRL Document Set for which the actual value of the id attribute is equal to the {unit reference} property.
			for (BaseIXElement msg : elemsWithUnitRef) {
				String unitRef = msg.getAttributeValue("", "unitRef").trim();
				if ( !idTable.containsKey(unitRef)) {
					throw new XPathException(String.format("There MUST exist an xbrli:unit element in the Inline XBRL Document Set for which the actual value of the id attribute '%s' is equal to the {unit reference} property.",unitRef));
				}
			}
		}

		// Unresolved Tuple Reference: There MUST exist an ix:tuple element in the Inline XBRL Document Set with a {tuple id} property which has a value matching the {tuple reference} property.
		if (!pendingElemsWithTupleRef.isEmpty() ) {
			throw new XPathException("If the tupleRef attribute is present, there MUST exist an ix:tuple element in the Inline XBRL Document Set with a {tuple id} property which has a value matching the {tuple reference} property.");
		}

		// validate all tuples
		for( BaseIXTuple  t : toValidateTuples ) {
			t.validate();
		}

		// targets also receives names from every target attribute and every root fact, so a target
		// used only by facts still needs its own ix:references. The getOrCreateTargetInfo call
		// below only reads, since each name is already present.
		if (targets.isEmpty()) { 	// ix:references Element
			throw new XPathException("There MUST be at least one ix:references element in the Inline XBRL Document Set for each Target Document.");
		} else {

			// ix:references Element
			for( String t : targets ) {
				InfoByTarget it = getOrCreateTargetInfo(t);
				if ( it.ixReferences == null ) {
					throw new XPathException("There MUST be at least one ix:references element in the Inline XBRL Document Set for each Target Document.");
				}
			}
		}

		// uriByPrefix is dropped here, so resolvePrefix can only be used while parsing.
		if (uriByPrefix != null) {
			uriByPrefix.clear();
			uriByPrefix = null;
		}

		for (IXBRLReceiver ext : this.ixbrlProcessor.getExtensionProcessors()) {
			ext.endDocument();
		}
	}

	/**
	 * Get the set of other attributes of an IX element
	 * @param e BaseIXElement on which to check for attributes
	 * @param excludeIX11attrs If true, exclude attributes from ix namespace
	 * @param excludeBase If true, exclude xml:base
	 * @param includeAttr List of QName kept even when they are IX 1.1 attributes
	 * @return
	 */
	public Set<QName> getIxOtherAttrs(BaseIXElement e, boolean excludeIX11attrs, boolean excludeBase, Set<QName> includeAttr) {
		// The returned QNames carry prefixes, but QName equality ignores them.
		HashSet<QName> ret = new HashSet<>();
		AttributeCollection at = e.getAttributeList();
		int l = at.getLength();
		for (int i=0;i<l;i++) {
			QName qn = new QName(at.getURI(i), at.getLocalName(i) );
			if ( excludeBase && XMLFragment.baseQName.equals(qn) ) {
				continue;
			}
			if ( excludeIX11attrs && IX11Attributes.getInstance().contains(qn)
					&& !(includeAttr != null && includeAttr.contains(qn)) ) {
				continue;
			}
			ret.add(new QName(at.getURI(i), at.getLocalName(i), at.getPrefix(i) ));
		}
		return ret;
	}

	private Map<String,NodeInfo> getIdTable() {
		if (idTable == null) {
			NodeInfo root = getCurrentRoot();
			if ( root instanceof DocumentInfo) {
				idTable = XBRLDocument.getOrCreateTableId((DocumentInfo)root);
			}
		}
		return idTable;
	}

	private static class ContinuedValueInfo {
		int countNestedXHTML = 0;
		boolean bEscaped = false;
		public ContinuedValueInfo(boolean bEscaped) {
			this.bEscaped = bEscaped;
		}
	}
	private String getContinuedValue(BaseIXElement e, ContinuedValueInfo ctx ) throws XPathException {
		// process content text nodes of this element
		StringBuilder ret = new StringBuilder();
		String n = getTextValueAndFilterExclude(e, ctx);
		ret.append(n);

		// process continuedAt elements
		String continuedAt = e.getAttributeValue("", "continuedAt");
		if ( continuedAt != null && continuedAt.length() >0 ) {
			NodeInfo nt = idTable.get(continuedAt);
			if ( nt instanceof IX11Continuation ) {
				ret.append(getContinuedValue( (IX11Continuation) nt, ctx ));
			}
		}

		return ret.toString();
	}

	private String getTextValueAndFilterExclude(NodeImpl container, ContinuedValueInfo ctx) throws XPathException {
		// ix:exclude, comments and processing instructions contribute nothing. Nested IX elements
		// contribute their text, but their own continuedAt is not followed here. With escape on,
		// text is HTML-escaped, so "a<b" becomes "a&lt;b".
		StringBuilder ret = new StringBuilder();
		for (NodeImpl n = container.getFirstChild() ;n!= null; n = n.getNextSibling()) {
			if ( n instanceof BaseIXExclude) {
				continue;
			}
			if ( n instanceof CommentImpl) {
				continue;
			}
			if ( n instanceof ProcInstImpl) {
				continue;
			}
			if (n instanceof TextImpl) {
				if ( ctx.bEscaped ) {
					ret.append(StringEscapeUtils.escapeHtml4(n.getStringValue()));
				} else {
					ret.append(n.getStringValue());
				}
			} else
			if (n instanceof BaseIXElement) {
				String c = getTextValueAndFilterExclude(n, ctx);
				ret.append(c);
			} else {
				String c = getTextFromXHTMLnode(n, ctx);
				ret.append(c);
			}
		}
		return ret.toString();
	}
	private String getTextFromXHTMLnode(NodeImpl n, ContinuedValueInfo ctx) throws XPathException {
		// With escape on, XHTML elements are written back as markup. countNestedXHTML is the
		// current depth, and only the outermost element (depth 1) gets the xmlns declaration, so
		// the fragment stands alone. An element with no content becomes an empty tag. Without
		// escape, or for non-XHTML elements, only the text inside is kept. A node that is not an
		// XMLFragment fails.
		if ( n instanceof XMLFragment) {
			XMLFragment fragment = (XMLFragment)n;
			QName nodeName = fragment.getNodeName();
			if ( "http://www.w3.org/1999/xhtml".equals(nodeName.getNamespaceURI()) && ctx.bEscaped) {
				ctx.countNestedXHTML++;
				// there is some XHTML
				StringBuilder ret = new StringBuilder();
				ret.append('<');
				ret.append(XMLTools.qnameToString3(nodeName));
				if ( ctx.countNestedXHTML == 1) {
					// add namespace definition of XHTML if root node
					ret.append(" xmlns");
					String prefix = nodeName.getPrefix();
					if (!prefix.isEmpty()) {
						ret.append(':');
						ret.append(prefix);
					}
					ret.append("=\"");
					ret.append(nodeName.getNamespaceURI());
					ret.append('\"');
				}
				ret.append(serializeAttributes(n));		// list all attributes of the XHTML node

				String c = getTextValueAndFilterExclude(fragment,ctx);
				if ( c.isEmpty()) {
					ret.append("/>");	// empty node
				} else {
					ret.append('>');
					ret.append(c);
					ret.append("</");
					ret.append(XMLTools.qnameToString3(nodeName));
					ret.append('>');
				}

				ctx.countNestedXHTML--;
				return ret.toString();
			} else {
				return (getTextValueAndFilterExclude(n, ctx));
			}
		} else {
			throw new XPathException("Cannot handle node");
		}
	}
	private Object serializeAttributes(NodeImpl n) {
		// --------------------------- serialize all attributes of the node -----------------------------------
		final StringBuilder sb = new StringBuilder();
		final Configuration conf = n.getConfiguration();
		// keep current value of expand flag of attribute defaults
		final boolean expandAttributeDefaults = conf.getParseOptions().isExpandAttributeDefaults();
		conf.getParseOptions().setExpandAttributeDefaults(false);
		try {
			n.copy(new Receiver() {

				// to avoid stepping down on children
				boolean bStop = false;

				// create a sorted set to store attributes in alphabetical order
				TreeSet<String> attributesSetInAlphabeticalOrder = new TreeSet<String>();


				public String getSystemId() {
					return null;
				}

				public boolean usesTypeAnnotations() {
					return false;
				}

				@Override
				public void startElement(NodeName elemName, SchemaType elemType, int locationId, int properties) throws XPathException {
					// dump attributes
					for (String a : attributesSetInAlphabeticalOrder) {
						sb.append(a);
					}
					attributesSetInAlphabeticalOrder.clear();
					if (bStop) {
						throw new XPathException("end of work");
					} else {
						bStop = true;
					}
				}

				public void startDocument(int properties) throws XPathException {
				}

				@Override
				public void startContent() throws XPathException {
				}

				public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
				}

				public void setSystemId(String systemId) {
				}

				public void setPipelineConfiguration(PipelineConfiguration pipe) {
				}

				public void processingInstruction(String target, CharSequence data, int locationId, int properties)
						throws XPathException {
				}

				public void open() throws XPathException {
				}

				@Override
				public void namespace(NamespaceBinding binding, int properties) throws XPathException {
				}

				@Override
				public PipelineConfiguration getPipelineConfiguration() {
					return conf.makePipelineConfiguration();
				}

				@Override
				public void endElement() throws XPathException {
					// dump attributes
					for (String a : attributesSetInAlphabeticalOrder) {
						sb.append(a);
					}
					attributesSetInAlphabeticalOrder.clear();
					throw new XPathException("end of work");
				}

				public void endDocument() throws XPathException {
				}

				public void comment(CharSequence content, int locationId, int properties) throws XPathException {
				}

				public void close() throws XPathException {
				}

				@Override
				public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
					// dump attributes
					for (String a : attributesSetInAlphabeticalOrder) {
						sb.append(a);
					}
					attributesSetInAlphabeticalOrder.clear();
					throw new XPathException("end of work");
				}

				@Override
				public void attribute(NodeName attName, SimpleType attType, CharSequence value, int locationId, int properties)
						throws XPathException {
					StringBuilder sb2 = new StringBuilder();
					sb2.append(' ');
					sb2.append(attName.getDisplayName());
					sb2.append("=\"");
					// Unprefixed href and src are resolved against the XHTML base element, when
					// one exists, so they keep pointing at the same place once the fragment leaves
					// the document.
					if (attName.getPrefix().isEmpty() && ("href".equals(attName.getLocalPart()) || "src".equals(attName.getLocalPart())) ) {
						// attribute href or src: compute base of document
						URI baseURI = findBaseHTML(n);
						if (baseURI == null) {
							sb2.append(value.toString());
						} else {
							sb2.append(baseURI.resolve(value.toString()).toString());
						}
					} else {
						sb2.append(value.toString());
					}
					sb2.append("\"");
					attributesSetInAlphabeticalOrder.add(sb2.toString());
				}
			}, 0, 0);
		} catch (XPathException | IllegalArgumentException xpe) {
			// ignore end of work exception
			XMLTools.noop();
		} finally {
			// Restored even when the copy aborts, since the configuration outlives this call.
			conf.getParseOptions().setExpandAttributeDefaults(expandAttributeDefaults);
		}
		return sb.toString();
	}


	/**
	 * Find the base of a document to resolve relative URI in XHTML fragment
	 *
	 * @param n NodeInfo to find HTML base from
	 * @return the href of the XHTML base element if found, or null
	 */
	private URI findBaseHTML(NodeInfo n) {
		// Walks up from n to the XHTML html element, then returns the href of html/head/base.
		// Returns null without an html ancestor, without head or base, or when base has no href. A
		// malformed href makes URI.create throw IllegalArgumentException, which
		// serializeAttributes catches along with its end-of-work signal.
		QName nodeName = XMLTools.javaxQnameNodeName(n);
		if ( "http://www.w3.org/1999/xhtml".equals(nodeName.getNamespaceURI()) && "base".equals(nodeName.getLocalPart()) ) {
			// this is a base node: get attribute
			String href = n.getAttributeValue("","href");
			if ( href == null ) {
				return null;
			} else {
				return URI.create(href);
			}
		}
		NodeInfo parent = n.getParent();
		if ( "http://www.w3.org/1999/xhtml".equals(nodeName.getNamespaceURI()) && "html".equals(nodeName.getLocalPart()) ) {
			// we are going up, we can stop only on "head"
			NamePool pool = n.getNamePool();
			NodeInfo nodeInfo = n.iterateAxis(AxisInfo.CHILD,
					new NameTest(Type.ELEMENT, "http://www.w3.org/1999/xhtml", "head", pool)).next();
			if ( nodeInfo == null ) {
				return null;
			}
			// look for base node
			NodeInfo nb = nodeInfo.iterateAxis(AxisInfo.CHILD,
					new NameTest(Type.ELEMENT, "http://www.w3.org/1999/xhtml", "base", pool)).next();
			if (nb == null ) {
				return null;
			} else {
				return findBaseHTML(nb);
			}
		}
		if ( parent instanceof NodeInfo ) {
			// go to parent
			return findBaseHTML(parent);
		}
		return null;
	}

	public String getEffectiveValue(BaseIXElement e) throws XPathException {
		boolean bEscaped = e.getAttributeBooleanValue(IX10Attributes.qnIXEscape, false);
		return getContinuedValue(e, new ContinuedValueInfo(bEscaped) );
	}
	/**
	 * Recursively follow chains of ix:continuation elements through continuedAt to scan for circular references
	 *
	 * @param v value of continuedAt to check. If missing, circular reference could occur
	 * @param checked set of already checked ID
	 * @throws XPathException if circular reference detected
	 */
	private void checkChain(String v, HashSet<String> checked) throws XPathException {
		// Take ids a→b→a: checkChain("a") records a and follows to b, whose continuedAt "a" is
		// already recorded, so it fails. A self-reference a→a fails on the second step. A
		// continuedAt naming an id absent from the table fails as unused.
		NodeInfo ic = idTable.get(v);
		if (ic == null ) {
			throw new XPathException("If the continuedAt attribute is present, there MUST exist an ix:continuation element in the Inline XBRL Document Set with an {id} property which has a value matching the {continuation reference} property. "
					+ "Unused ID is '" + v + "'");
		}
		String continuedAt = ic.getAttributeValue("","continuedAt");
		if ( continuedAt != null ) {
			if ( checked.contains(continuedAt) ) {
				throw new XPathException("If the continuedAt attribute is present, there MUST exist an ix:continuation element in the Inline XBRL Document Set with an {id} property which has a value matching the {continuation reference} property. "
						+ "continuedAt value '" + continuedAt + "' is a circular reference.");
			}
			checked.add(v);
			checkChain(continuedAt, checked);
		}
	}

	@Override
	public void endElement() throws XPathException {

		// Actions registered for this depth read currentNode, so it must point at the element
		// being closed before executeOnEndActions runs. A LinkedTreeBuilder still holds that
		// element as its current parent before endElement is forwarded. A TinyBuilder only exposes
		// it afterwards, as the last completed element. That is why the two captures sit on either
		// side of the forwarded call.
		ActionOnElementEnd onEndAction = this.hooks.get(deepLevel);

		if ( onEndAction != null ) {
			if (b instanceof LinkedTreeBuilder) {
				LinkedTreeBuilder ltb = (LinkedTreeBuilder) b;
				currentNode = ltb.getCurrentParentNode();
			}
		}
		b.endElement();

		if ( onEndAction != null ) {
			if (b instanceof TinyBuilder) {
				TinyBuilder tb = (TinyBuilder) b;
				currentNode = tb.getLastCompletedElement();
			}
		}

		if ( onEndAction != null ) {
			executeOnEndActions();
		}

		super.endElement();

		storeId = false;
		for (IXBRLReceiver ext : ixbrlProcessor.getExtensionProcessors()) {
			ext.endElement();
		}
		HashMap<String,String> saved = savedBindings.poll();
		if (saved != null) {
			for (Map.Entry<String,String> e : saved.entrySet()) {
				if (e.getValue() == null) {
					uriByPrefix.remove(e.getKey());
				} else {
					uriByPrefix.put(e.getKey(), e.getValue());
				}
			}
		}
	}
	@Override
	public void startElement(NodeName nName, SchemaType type, int locationId, int properties) throws XPathException {

		// storeId decides, for the attribute events that follow this start tag, whether an "id"
		// attribute is registered in the id table. It is cleared again at the next start or end.
		storeId = false;
		savedBindings.push(null);

		super.startElement(nName,type,locationId,properties);
		// Kept for the attribute events that follow, which test it to know which element they
		// belong to.
		nodeName = nName.getStructuredQName().toJaxpQName();

		b.startElement(nName,type,locationId,properties);

		// these types have an "id" attribute to be stored ( "storeId" is reset at element end )
		storeId =   IX11Continuation.qnIX.equals(nodeName)
				|| IX11Footnote.qnIX.equals(nodeName)
				|| IX11Fraction.qnIX.equals(nodeName)
				|| IX11NonFraction.qnIX.equals(nodeName)
				|| IX11NonNumeric.qnIX.equals(nodeName)
				|| IX11References.qnIX.equals(nodeName)
				|| IX11Tuple.qnIX.equals(nodeName)
				|| IX10Footnote.qnIX.equals(nodeName)
				|| IX10Fraction.qnIX.equals(nodeName)
				|| IX10NonFraction.qnIX.equals(nodeName)
				|| IX10NonNumeric.qnIX.equals(nodeName)
				|| IX10References.qnIX.equals(nodeName)
				|| IX10Tuple.qnIX.equals(nodeName) ;

		// track ix:hidden ancestry
		if ( !underIxHidden ) {
			// Only the IX11 hidden name starts the hidden state. Nested hidden elements register
			// no second reset, so the flag clears when the outermost one ends.
			underIxHidden = IX11Hidden.qnIX.equals(nodeName);
			if ( underIxHidden ) {
				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() throws XPathException {
						underIxHidden = false;
					}
				});
			}
		} else {
			// check elements that can appear inside ix:hidden
			if ( IX11Continuation.qnIX.equals(nodeName) ) {
				throw new XPathException("The ix:continuation element MUST NOT be a descendant of an ix:hidden element.");
			}
		}

 		//------------------------- check ix:exclude element applicable only to a few IX elements
		if ( !allowExclude ) {
			// ix:exclude fails at once outside any continuation, footnote or nonNumeric. Only the
			// first allowing ancestor registers the reset, so exclude stays allowed until that
			// outermost one closes.
			if (IX10Exclude.qnIX.equals(nodeName) || IX11Exclude.qnIX.equals(nodeName) ) {
				throw new XPathException("The ix:exclude element MUST be a descendant of at least one ix:continuation, ix:footnote or ix:nonNumeric element.");
			} else {
				allowExclude = IX11Continuation.qnIX.equals(nodeName)
					|| IX11Footnote.qnIX.equals(nodeName)
					|| IX11NonNumeric.qnIX.equals(nodeName)
					|| IX10Footnote.qnIX.equals(nodeName)
					|| IX10NonNumeric.qnIX.equals(nodeName);

				if (allowExclude) {
					addAction(new ActionOnElementEnd() {
						@Override
						public void onElementEnd() throws XPathException {
							allowExclude = false;
						}
					});
				}
			}
		}

		//------------------------- track nesting of fact and tuple elements
		if (IX11NonNumeric.qnIX.equals(nodeName)
			|| IX10NonNumeric.qnIX.equals(nodeName)
			|| IX11Fraction.qnIX.equals(nodeName)
			|| IX10Fraction.qnIX.equals(nodeName)
			|| IX11NonFraction.qnIX.equals(nodeName)
			|| IX10NonFraction.qnIX.equals(nodeName)
			|| IX11Tuple.qnIX.equals(nodeName)
			|| IX10Tuple.qnIX.equals(nodeName) ) {

			if ( IX11Tuple.qnIX.equals(nodeName) || IX10Tuple.qnIX.equals(nodeName) ) {

				IXTupleContent tupleContent = new IXTupleContent();
				nestedFactsStack.push(tupleContent);

				// This pop is registered before the fact-registration action added further down
				// for the same element, and that action peeks the stack to find the enclosing
				// tuple. If the pop came later, the tuple would see its own IXTupleContent on top
				// and be added to itself instead of to its parent or to the root facts.
				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() throws XPathException {
						nestedFactsStack.pop();
						// fill tuple content
						BaseIXTuple tuple = (BaseIXTuple) currentNode;
						tuple.setTupleContent(tupleContent);

						// check here the tupleID
						String tupleID =  tuple.getAttributeValue(IX10Attributes.qnIXTupleID);
						// An empty or missing tupleID neither registers the tuple for tupleRef
						// lookups nor resolves pending references.
						if ( tupleID != null && !tupleID.isEmpty()) {
							if ( tuplesByTupleID.containsKey(tupleID)) {
								throw new XPathException("If the id attribute is present, the {id} property MUST NOT match the {id} property of any other element in the Inline XBRL Document Set.");
							} else {
								tuplesByTupleID.put(tupleID,tuple);
							}

							// check if there are fact satisfying the unresolved tuple reference

							List<BaseIXFact> l = pendingElemsWithTupleRef.get(tupleID);
							if (l != null ) {
								for (BaseIXFact f : l) {
									tuple.addFact(f, IXBRLKeyElementsInterceptor.this);
								}
								pendingElemsWithTupleRef.remove(tupleID);
							}
						}

						toValidateTuples.add(tuple);
					}
				});

			} else {
				// Facts push an IXFactContent. Anything nested inside a fact then sees a fact, not
				// a tuple, on top of the stack, and is registered as a root fact rather than as
				// tuple content.
				nestedFactsStack.push(new IXFactContent());
				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() throws XPathException {
						nestedFactsStack.pop();
					}
				});
			}

			// create an closure to get the tuple handler for this element as it is
			// currently being constructed
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {

					BaseIXFact fact = (BaseIXFact) currentNode;

					String target = fact.getAttributeValue(IX10Attributes.qnIXTarget);
					if ( target == null ) {
						target = "";
					}

					String tupleRef = fact.getAttributeValue(IX10Attributes.qnIXTupleRef);

					// A fact with a tupleRef is never a root fact. If the tuple has not closed
					// yet, the fact waits in pendingElemsWithTupleRef. The tuple's own end action
					// drains that list, and anything still pending at endDocument fails the
					// document.
					if (tupleRef != null && !tupleRef.isEmpty()) {
						// Tuple reference
						BaseIXTuple refTuple = tuplesByTupleID.get(tupleRef);
						if (refTuple == null) {
							List<BaseIXFact> list = pendingElemsWithTupleRef.get(tupleRef);
							if ( list == null) {
								list = new LinkedList<>();
								pendingElemsWithTupleRef.put(tupleRef, list);
							}
							list.add(fact);
						}
						if (refTuple != null) {
							refTuple.addFact(fact, IXBRLKeyElementsInterceptor.this);
						}
					} else { // tupleRef empty

						// get current tuple handler: it is the last on the stack

						if (nestedFactsStack.isEmpty() || (nestedFactsStack.peek() instanceof IXFactContent) ) {
							if ( fact.getAttributeValue(IX10Attributes.qnIXOrder) != null ) {
								throw new XPathException("ix:" + nodeName.getLocalPart() + " contains order attribute value while it is out of any tuple.");
							}

							// register root fact
							InfoByTarget targetInfo = getOrCreateTargetInfo(target);
							if ( targetInfo.rootFacts == null) {
								targetInfo.rootFacts = new LinkedList<>();
							}
							targetInfo.rootFacts.add(fact);

						} else {
							NestedStackageIXElement stack = nestedFactsStack.peek();
							if ( stack instanceof IXTupleContent) {
								IXTupleContent tc = (IXTupleContent)stack;
								tc.addFact(fact,IXBRLKeyElementsInterceptor.this);
							}
						}
					}
				}
			});
		}

		// track ix:nonNumeric ancestry
		if (IX11NonNumeric.qnIX.equals(nodeName)
			|| IX10NonNumeric.qnIX.equals(nodeName) ) {
			underNonNumeric = true;
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					underNonNumeric = false;
				}
			});
		}


		// ix:fraction, ix:denominator and ix:numerator elements
		if ( !underIxFraction ) {
			// Only the outermost ix:fraction resets the counters and registers the end check.
			// Nested fractions leave underIxFraction true, so numerators and denominators anywhere
			// below the outermost fraction are counted for it. underFractionIsNilDetectionOK stays
			// true only until the first descendant starts.
			if ( IX11Fraction.qnIX.equals(nodeName) || IX10Fraction.qnIX.equals(nodeName) ) {
				underIxFraction = true;
				underFractionCountNumerator = 0;
				underFractionCountDenominator = 0;
				underFractionIsNilDetectionOK = true;
				underFractionIsNil = false;
				underFractionUnitRef = null;

				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() throws XPathException {

						// The ix:fraction element MUST have exactly one ix:denominator descendant element and exactly one ix:numerator descendant element,
						// or have an xsi:nil attribute with the value true.
						if ( (underFractionIsNil &&
								(underFractionCountDenominator == 0 && underFractionCountNumerator == 0 )
							|| (!underFractionIsNil && underFractionCountDenominator == 1 && underFractionCountNumerator == 1 ))) {
							underIxFraction = false;
						} else {
							throw new XPathException("The ix:fraction element MUST have exactly one ix:denominator descendant element and exactly one ix:numerator descendant element, or have an xsi:nil attribute with the value true.");
						}
					}
				});
			} else {
				// Outside ix:fraction, a numerator or denominator is tolerated only below
				// ix:nonNumeric.
				if ( !underNonNumeric && (IX10Denominator.qnIX.equals(nodeName) || IX11Denominator.qnIX.equals(nodeName)
					|| IX10Numerator.qnIX.equals(nodeName) || IX11Numerator.qnIX.equals(nodeName)) ){
					throw new XPathException("Invalid location of ix:" + nodeName.getLocalPart() + " element");
				}
			}
		} else {
			underFractionIsNilDetectionOK = false;
			// The 2013 and 2008 inline namespaces are treated alike. Elements in other namespaces,
			// such as XHTML markup, may appear freely inside a fraction.
			boolean is2013namespace = "http://www.xbrl.org/2013/inlineXBRL".equals(nodeName.getNamespaceURI())
					|| "http://www.xbrl.org/2008/inlineXBRL".equals(nodeName.getNamespaceURI()) ;
			if ( is2013namespace ) {

				if (IX10Denominator.qnIX.equals(nodeName) || IX11Denominator.qnIX.equals(nodeName)) {
					underFractionCountDenominator++;
				}
				if (IX10Numerator.qnIX.equals(nodeName)|| IX11Numerator.qnIX.equals(nodeName)) {
					underFractionCountNumerator++;
				}

				// "The ix:fraction element MUST NOT have any descendant elements other than ix:denominator and ix:numerator with a namespace name which has a value of http://www.xbrl.org/2013/inlineXBRL."
				if (
					  !IX10Fraction.qnIX.equals(nodeName)
					& !IX11Fraction.qnIX.equals(nodeName)
					& !IX10Denominator.qnIX.equals(nodeName)
					& !IX11Denominator.qnIX.equals(nodeName)
					& !IX10Numerator.qnIX.equals(nodeName)
					& !IX11Numerator.qnIX.equals(nodeName)
					) {
					throw new XPathException("The ix:fraction element MUST NOT have any descendant elements other than ix:denominator, ix:fraction and ix:numerator with a namespace name which has a value of http://www.xbrl.org/2013/inlineXBRL.");
				}
			}
		}

		// Elements with mandatory context reference attribute
		if (IX11Fraction.qnIX.equals(nodeName) || IX10Fraction.qnIX.equals(nodeName) ||
			IX11NonNumeric.qnIX.equals(nodeName) || IX10NonNumeric.qnIX.equals(nodeName) ||
			IX11NonFraction.qnIX.equals(nodeName) || IX10NonFraction.qnIX.equals(nodeName) ) {

			// Unresolved Context Reference: There MUST exist an xbrli:context element
			// in the Inline XBRL Document Set for which the actual value of the id attribute
			// is equal to the {context reference} property.
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					// Resolution waits for endDocument, since the referenced context may be
					// declared later in the document set.
					elemsWithContextRef.add((BaseIXElement)currentNode);
				}
			});
		}






		if ( IX11Resources.qnIX.equals(nodeName) || IX10Resources.qnIX.equals(nodeName) ) { 	// ix:resources Element
			bContainsResources = true;
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					 collectResources((BaseIXResources) currentNode);
				}
			});
		} else if ( IX11Header.qnIX.equals(nodeName) || IX10Header.qnIX.equals(nodeName) ) { 	// ix:header element
			bContainsHeader = true;
		} else if ( IX11NonFraction.qnIX.equals(nodeName) || IX10NonFraction.qnIX.equals(nodeName) ) { 	// ix:nonFraction Element
			// The six parallel lists grow by one entry per open ix:nonFraction. Index level-1 is
			// always the innermost one.
			underIxNonFractionLevel++;
			// initialize internal variables
			underIxNonFractionIsNil.add(false);
			underIxNonFractionFormat.add(null);
			underIxNonFractionScale.add(null);
			underIxNonFractionUnitRef.add(null);
			underIxNonFractionCountObligatoryAttrs.add(0);
			underIxNonFractionCountObligatoryChilds.add(0);

			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {

					// --------------------------- validation -----------------------------------
					endElementIxFraction();

					// after validation, decrement counter and clean the per-level state
					underIxNonFractionLevel--;
					// An int argument selects List.remove(index), not remove(Object). That matters
					// for the Integer and Boolean lists, which would otherwise search for a
					// matching value. Afterwards all six lists are back to length
					// underIxNonFractionLevel.
					underIxNonFractionIsNil.remove(underIxNonFractionLevel);
					underIxNonFractionFormat.remove(underIxNonFractionLevel);
					underIxNonFractionScale.remove(underIxNonFractionLevel);
					underIxNonFractionUnitRef.remove(underIxNonFractionLevel);
					underIxNonFractionCountObligatoryAttrs.remove(underIxNonFractionLevel);
					underIxNonFractionCountObligatoryChilds.remove(underIxNonFractionLevel);
				}
			});
		} else if ( IX11References.qnIX.equals(nodeName) || IX10References.qnIX.equals(nodeName) ) { 	// ix:references Element
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					 BaseIXReferences ixReferences = (BaseIXReferences) currentNode;
					 String target = ixReferences.getAttributeValue(IX10Attributes.qnIXTarget);
					 if ( target == null ) {
						 target = "";
					 }

					// Each ix:references joins its target's list, and the whole list is rechecked
					// every time. A conflict is therefore reported as soon as the second offending
					// element closes.
					InfoByTarget targetInfo = getOrCreateTargetInfo(target);
					if ( targetInfo.ixReferences == null ) {
						targetInfo.ixReferences = new LinkedList<>();
					}
					targetInfo.ixReferences.add(ixReferences);
					checkReferencesList(targetInfo.ixReferences);
				}
			});
		} else if ( IX11Relationship.qnIX.equals(nodeName) ) {
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					ixRelationships.add((BaseIXRelationship)currentNode);
				}
			});
		}

		for (IXBRLReceiver ext : ixbrlProcessor.getExtensionProcessors()) {
			ext.startElement(nName, type, locationId, properties);
		}
	}

	private void checkReferencesList(LinkedList<BaseIXReferences> list) throws XPathException {
		/*
		ix:references Element
		Non-unique ix:references Sets Each ix:references element in the Inline XBRL
		Document Set with a given value for the {target} property MUST have the same default
		namespace or have no default namespace in scope. Each attribute in {other attributes}
		MUST NOT occur in more than one ix:references element in the Inline XBRL Document
		Set with a given value for the {target} property.
		*/

		HashSet<QName> includeAttr = new HashSet<>();
		includeAttr.add(IX10Attributes.qnIXId);

		// QName equality ignores prefixes, so the same attribute written under different prefixes
		// still counts as a duplicate. Namespaces are compared using the declarations on each
		// element itself.
		Set<QName> s = null;
		HashSet<NamespaceBinding> ns = null;

		// s is the first element's set and keeps absorbing later ones. So an attribute is rejected
		// if any earlier element of the target had it.
		for( BaseIXReferences r : list ) {
			if (s == null ) {
				s = getIxOtherAttrs(r,true, true,includeAttr);
				ns = getDefaultNamespaceBindings(r);
			} else {
				Set<QName> s1 = getIxOtherAttrs(r,true, true,includeAttr);

				// ix:references elements with a given {target} property must not have different default namespaces

				if (!ns.equals(getDefaultNamespaceBindings(r)) ) {
					throw new XPathException("Each ix:references element in the Inline XBRL Document Set with a given value for the {target} property MUST have the same default namespace or have no default namespace in scope.");
				}

				for( QName qn : s1 ) {
					if (s.contains(qn)) {
						throw new XPathException("Each attribute in {other attributes} MUST NOT occur in more than one ix:references element in the Inline XBRL Document Set with a given value for the {target} property.");
					} else {
						s.add(qn);
					}
				}
			}
		}
	}

	private static HashSet<NamespaceBinding> getDefaultNamespaceBindings(BaseIXReferences r) {
		HashSet<NamespaceBinding> ret = new HashSet<>();
		for (NamespaceBinding b : r.getDeclaredNamespaces(null)) {
			if (b != null && b.getPrefix().isEmpty()) {
				ret.add(b);
			}
		}
		return ret;
	}

	private void collectResources(BaseIXResources n ) {
		// Fills the COMMONRESOURCES instance, which getXBRLInstance clones into every target. Only
		// direct children are examined. A context or unit rejected with
		// XBRLInconsistentDTSException is left out, while role and arcrole refs are always added.
		XBRLInstance instance = infoByTarget.get(COMMONRESOURCES).instance;
		for (NodeInfo c : n.getChildren() ) {
			if ( c instanceof XBRLContext ) {
				try {
					instance.getInstanceRootNode().addContext((XBRLContext)c );
				} catch (XBRLInconsistentDTSException e) {
					XMLTools.noop();
				}
			}
			if ( c instanceof XBRLUnit ) {
				try {
					instance.getInstanceRootNode().addUnit((XBRLUnit)c);
				} catch (XBRLInconsistentDTSException e) {
					XMLTools.noop();
				}
			}
			if ( c instanceof XBRLArcroleRef ) {
				instance.getInstanceRootNode().addArcroleRef((XBRLArcroleRef)c);
			}
			if ( c instanceof XBRLRoleRef ) {
				instance.getInstanceRootNode().addRoleRef((XBRLRoleRef)c);
			}
		}
	}


	//-------- ix:nonFraction Element ----------------------------------------------
	/**
	 * This method perform the check at end of ix:nonFraction element
	 *
	 * @throws XPathException
	 */
	private void endElementIxFraction() throws XPathException {
		// Indexes with level-1, so this must run before the level is decremented. A nil element
		// must carry neither decimals nor precision. A non-nil one needs exactly one of them and
		// exactly one child, and a non-nil nested ix:nonFraction counts as one child of its
		// parent.
		if (underIxNonFractionIsNil.get(underIxNonFractionLevel-1)) {
			// The ix:nonFraction element MUST have exactly one of: a decimals attribute or a precision attribute, or have an xsi:nil attribute with the value true.
			// The ix:nonFraction element MUST have exactly one child which SHALL be either an ix:nonFraction element or a text node, unless it has an xsi:nil attribute with the value true.
			if ( underIxNonFractionCountObligatoryAttrs.get(underIxNonFractionLevel-1) != 0 ) {
				throw new XPathException("The ix:nonFraction element MUST have exactly one of: a decimals attribute or a precision attribute, or have an xsi:nil attribute with the value true.");
			}
		} else {
			if ( underIxNonFractionLevel > 1 ) {
				// notify count of this element for present parent
				Integer x = underIxNonFractionCountObligatoryChilds.get(underIxNonFractionLevel-2);
				underIxNonFractionCountObligatoryChilds.set(underIxNonFractionLevel-2, x + 1);
			}

			if ( underIxNonFractionCountObligatoryAttrs.get(underIxNonFractionLevel-1) != 1 ) {
				throw new XPathException("The ix:nonFraction element MUST have exactly one of: a decimals attribute or a precision attribute, or have an xsi:nil attribute with the value true.");
			}

			if ( underIxNonFractionCountObligatoryChilds.get(underIxNonFractionLevel-1) != 1 ) {
				throw new XPathException("The ix:nonFraction element MUST have exactly one child which SHALL be either an ix:nonFraction element or a text node, unless it has an xsi:nil attribute with the value true.");
			}

		}
	}

	@Override
	public void attribute(NodeName nName, SimpleType pType, final CharSequence attValue, int locationId, int properties) throws XPathException {

		super.attribute(nName,pType,attValue,locationId,properties);

		QName qnName = nName.getStructuredQName().toJaxpQName();

		// check the Id creation conditions on current element
		// store lambda on ID if needed
		if ("id".equals(qnName.getLocalPart()) ) {
			final String id = attValue.toString().trim();
			// storeId was set in startElement for this same element, since attribute events follow
			// its start tag. The id goes into the document id table only at element end, because
			// currentNode is the value stored. A second element with the same id fails.
			if (storeId) {
				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() throws XPathException {
						NodeInfo root = getCurrentRoot();
						if ( root instanceof DocumentInfo) {
							Map<String,NodeInfo> m = XBRLDocument.getOrCreateTableId((DocumentInfo)root);
							//A set of elements each with an id attribute.
							if ( m.containsKey(id) ) {
								throw new XPathException("The {id} property MUST NOT match the {id} property of any other element in the Inline XBRL Document Set. Illegal duplicate ID '" + id + "'");
							} else {
								m.put(id,currentNode);
								checkNewId(id, false, requiresUseOfThisId(currentNode));
							}
						}
					}
				});
				// nestedIds lists ids of open elements, so the continuedAt branch below can reject
				// a descendant whose continuedAt points back at its own ancestor.
				nestedIds.add(id);
				addAction(new ActionOnElementEnd() {
					@Override
					public void onElementEnd() throws XPathException {
						nestedIds.remove(id);
					}
				});
			}
		}

		// Attributes typed xs:ID go into the same document id table and follow the same duplicate
		// rule. Their values never require a matching reference.
		if (pType.isSameType(BuiltInAtomicType.ID)) {
			final String idValue = attValue.toString().trim();

			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {

					NodeInfo root = getCurrentRoot();
					if ( root instanceof DocumentInfo) {
						Map<String,NodeInfo> m = XBRLDocument.getOrCreateTableId((DocumentInfo)root);
						//A set of elements each with an id attribute.
						if ( m.containsKey(idValue) ) {
							throw new XPathException("The {id} property MUST NOT match the {id} property of any other element in the Inline XBRL Document Set. Illegal duplicate ID '" + idValue + "'");
						} else {
							m.put(idValue,currentNode);
							checkNewId(idValue, false, false);
						}
					}
				}
			});
			nestedIds.add(idValue);
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					nestedIds.remove(idValue);
				}
			});
		}

		if (IX10Attributes.qnIXTarget.equals(qnName)) {
			// get the information block for that target and store target name

			String target = attValue.toString().trim();
			getOrCreateTargetInfo(target);
			// The tuple's IXTupleContent was pushed in startElement, before its attribute events
			// arrive, so peek returns this tuple's own content.
			if (IX11Tuple.qnIX.equals(nodeName) || IX10Tuple.qnIX.equals(nodeName)) {
				// if this is a tuple, set the target
				NestedStackageIXElement tupleContent = nestedFactsStack.peek();
				if (tupleContent instanceof IXTupleContent) {
					((IXTupleContent)tupleContent).setTarget(target);
				}
			}
		}

		// ix:* elements MUST NOT have any attributes with a namespace name which has a value of http://www.xbrl.org/2003/instance.
		if ( qnName.getNamespaceURI().equals("http://www.xbrl.org/2003/instance")) {
			// Checked at element end, because only then is currentNode known to be an IX element.
			// The same attribute on a non-IX element is accepted.
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					if ( currentNode instanceof BaseIXElement ) {
						BaseIXElement e = (BaseIXElement) currentNode;
						throw new XPathException("The " + XMLTools.qnameToString3(e.getNodeName()) + " element MUST NOT have any attributes with a namespace name which has a value of http://www.xbrl.org/2003/instance.");
					}
				}
			});
		}

		if ( qnName.equals(IX11Attributes.qnIXContinuedAt) ) {

			final String continuedAt = attValue.toString().trim();

			// store "continuedAt" property value
			// check if there are not more than one time the same content of continuedAt anywhere in ix
			// add it to the must exist set
			if ( nestedIds.contains(continuedAt)) {
				throw new XPathException("If the continuedAt attribute is present, the {continuation reference} property MUST NOT match the {continuation reference} property of any other element in the Inline XBRL Document Set. "
						+ "ix:continuation is ancestor element of the one with continuedAt for ID '" + continuedAt + "'");
			}
			// Each continuation may be the target of only one continuedAt anywhere in the set.
			if ( continuedAtSet.contains(continuedAt) ) {
				// already exists: duplicate continuation reference in another continuedAt attribute
				throw new XPathException("If the continuedAt attribute is present, the {continuation reference} property MUST NOT match the {continuation reference} property of any other element in the Inline XBRL Document Set. "
						+ "continuedAt for ID '" + continuedAt + "' already exists on another element");
			}
			continuedAtSet.add(continuedAt);

			checkNewId(continuedAt, true, true);

			nestedContinuedAt.add(continuedAt);
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					nestedContinuedAt.remove(continuedAt);
				}
			});

		} else if ( qnName.equals(XBRLFactItem.contextRef) ) {
			checkNewId(attValue.toString().trim(),false,false);
		} else if ( qnName.equals(XBRLFactNumeric.unitRef) ) {
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					elemsWithUnitRef.add((BaseIXElement)currentNode);
				}
			});

			// register unitRef
			final String unitRef=attValue.toString().trim();
			checkNewId(unitRef,false,false);

			// get these values from the parent for validation
			if ( underIxFraction ) {
				// Every unitRef seen inside the outermost ix:fraction must equal the first one
				// seen there. This also covers nested ix:fraction elements.
				if (underFractionUnitRef == null ) {
					underFractionUnitRef = unitRef;
				} else {
					if ( !underFractionUnitRef.equals(unitRef) ) {
						throw new XPathException("The {unit reference} property MUST match the {unit reference} property of any ancestor ix:fraction element.");
					}
				}
			}
			// Index level-1 holds this nonFraction's values and level-2 its parent's. A child that
			// states unitRef must match the parent's stored value.
			if ( underIxNonFractionLevel > 0 ) {
				underIxNonFractionUnitRef.set(underIxNonFractionLevel-1, unitRef);
				if ( underIxNonFractionLevel > 1 && !TextTools.equalsNullSafe(underIxNonFractionUnitRef.get(underIxNonFractionLevel-2), unitRef) ) {
					throw new XPathException("The {format}, {scale} and {unit reference} properties MUST match the respective {format}, {scale} and {unit reference} properties of any ancestor ix:nonFraction element.");
				}
			}

		} else if ( qnName.equals(IX11Attributes.qnIXFromRefs) || qnName.equals(IX11Attributes.qnIXToRefs) ) {

			// ix:relationship Element
			// For each ix:continuation element in the Inline XBRL Document Set with an id attribute, the value of the id attribute MUST match a token in the {from} or {to} property of some ix:relationship element in the Inline XBRL Document Set.
			for( String t : attValue.toString().trim().split(" ") ) {

				checkNewId(t, false, true);
			}
		} else if ( qnName.equals(IX10Attributes.qnIXScale) ) {
			final String v = attValue.toString().trim();
			// A scale that does not parse as an int, such as "3.0" or "1e3", is rejected here. A
			// nested nonFraction must repeat its parent's scale.
			try {
				final Integer scale = Integer.valueOf(v);
				if ( underIxNonFractionLevel > 0 ) {
					underIxNonFractionScale.set(underIxNonFractionLevel-1, scale);
					if ( underIxNonFractionLevel > 1 && !TextTools.equalsNullSafe(underIxNonFractionScale.get(underIxNonFractionLevel-2), scale) ) {
						throw new XPathException("The {format}, {scale} and {unit reference} properties MUST match the respective {format}, {scale} and {unit reference} properties of any ancestor ix:nonFraction element.");
					}
				}
			} catch (NumberFormatException e) {
				throw new XPathException("The value '" + v + "' can't be converted to a integer value");
			}
		} else if ( IX10Attributes.qnIXFormat.equals(qnName)) {
		    // store in a list (validated later when all resources are collected)
			addAction(new ActionOnElementEnd() {
				@Override
				public void onElementEnd() throws XPathException {
					elemsWithFormatAttr.add((BaseIXElement)currentNode);
				}
			});
			final String v = attValue.toString().trim();
			String prefix = "";
			String localName = v;
			// "p:name" splits into prefix "p" and local name "name". Without a colon the prefix is
			// "", which resolves through the default namespace binding.
			int pos = v.indexOf(':');
			if (pos >= 0) {
				prefix = v.substring(0, pos);
				localName = v.substring(pos + 1);
			}

			String uri = resolvePrefix(prefix);
			final QNameValue qname = new QNameValue(prefix, uri, localName, BuiltInAtomicType.QNAME, true);

			// check "ix:format" value figure in the formats declaration
			if (!ixbrlProcessor.isFormatDefined(qname)) {
				throw new XPathException("If the format attribute is present, the {format} property MUST match the expanded name implied by the value of the name attribute of a signature element in the relevant Transformation Rules Registry");
			}
			if ( underIxNonFractionLevel > 0 ) {
				underIxNonFractionFormat.set(underIxNonFractionLevel-1, qname);
				if ( underIxNonFractionLevel > 1 && !TextTools.equalsNullSafe(underIxNonFractionFormat.get(underIxNonFractionLevel-2), qname)) {
					throw new XPathException("The {format}, {scale} and {unit reference} properties MUST match the respective {format}, {scale} and {unit reference} properties of any ancestor ix:nonFraction element.");
				}
			}
		} else if ( IX10Attributes.qnIXDecimals.equals(qnName)) {
			// decimals and precision each add to the same counter. Having both makes it 2, which
			// fails the exactly-one rule in endElementIxFraction.
			if ( underIxNonFractionLevel > 0) {
                Integer x = underIxNonFractionCountObligatoryAttrs.get(underIxNonFractionLevel-1);
                underIxNonFractionCountObligatoryAttrs.set(underIxNonFractionLevel-1, x + 1);
			}
		} else if ( IX10Attributes.qnIXPrecision.equals(qnName)) {
			if ( underIxNonFractionLevel > 0) {
                Integer x = underIxNonFractionCountObligatoryAttrs.get(underIxNonFractionLevel-1);
                underIxNonFractionCountObligatoryAttrs.set(underIxNonFractionLevel-1, x + 1);
			}
		} else if ( XMLFragment.nil.equals(qnName)) {
			// Only "true" or "1" mark nil. Inside ix:fraction, a nil on the outermost fraction's
			// own attributes is recorded, because no descendant has started yet. After that, a nil
			// on a descendant is compared with the recorded state.
			if ( "true".equalsIgnoreCase(attValue.toString().trim()) ||  "1".equalsIgnoreCase(attValue.toString().trim()) ) {
				if ( underIxFraction ) {
					if ( underFractionIsNilDetectionOK ) {
						underFractionIsNil = true;
					} else {
						// check that "nil" value is consistent
						boolean bIsNil = "1".equals(attValue.toString().trim()) || Boolean.parseBoolean(attValue.toString().trim());
						if ( bIsNil != underFractionIsNil ) {
							throw new  XPathException("xsi:nil attribute mistmatch in nested ix:fraction elements");
						}
					}
				} else if ( underIxNonFractionLevel > 0) {
					underIxNonFractionIsNil.set(underIxNonFractionLevel-1,true);
				}
			}
		}

		for (IXBRLReceiver ext : ixbrlProcessor.getExtensionProcessors()) {
			ext.attribute(nName, pType, attValue, locationId, properties);
		}
	}
	@Override
	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
		super.characters(chars,locationId,properties);
		// Each characters event counts as one child. Whitespace-only text at any depth under an
		// ix:nonFraction is rejected.
		if ( underIxNonFractionLevel > 0) {
			// child of the ix:nonFraction element is a non-empty string
			if (chars.toString().trim().length() <= 0) {
				throw new XPathException("The text node child, if present, MUST be a non-empty string.");
			}
            Integer x = underIxNonFractionCountObligatoryChilds.get(underIxNonFractionLevel-1);
            underIxNonFractionCountObligatoryChilds.set(underIxNonFractionLevel-1, x + 1);
		}
		for (IXBRLReceiver ext : ixbrlProcessor.getExtensionProcessors()) {
			ext.characters(chars, locationId, properties);
		}
	}

	/**
	 * An unbound prefix yields null.
	 */
	private String resolvePrefix(String prefix) {
		return uriByPrefix.get(prefix);
	}
	@Override
	public void namespace(NamespaceBinding binding, int properties) throws XPathException {
		super.namespace(binding,properties);
		String uri = binding.getURI();
		String prefix = binding.getPrefix();

		// The binding replaced is saved for the current element and restored when it ends.
		if (!savedBindings.isEmpty()) {
			if (savedBindings.peek() == null) {
				savedBindings.set(0, new HashMap<String,String>());
			}
			if (!savedBindings.peek().containsKey(prefix)) {
				savedBindings.peek().put(prefix, uriByPrefix.get(prefix));
			}
		}
		// An empty URI undeclares the prefix, so it is dropped from the map.
		if (uri.length() == 0) {
			uriByPrefix.remove(prefix);
		} else {
			uriByPrefix.put(prefix,uri);
		}

		for (IXBRLReceiver ext : ixbrlProcessor.getExtensionProcessors()) {
			ext.namespace(binding,properties);
		}
	}

	/**
	 * Check if the id of this node is required to be referenced from elsewhere.
	 * Fact, tuple, footnote and ix:references elements do not require it.
	 *
	 * @param node
	 * @return
	 */
	private boolean requiresUseOfThisId(NodeInfo node) {
		// Among the elements that set storeId in startElement, only ix:continuation gets true
		// here. So only continuation ids must be matched by a continuedAt or an ix:relationship
		// token.
		boolean ret;
		int nameCode = node.getNameCode();
		NamePool namePool = node.getNamePool();
		QName name = new QName(namePool.getURI(nameCode), namePool.getLocalName(nameCode), namePool.getPrefix(nameCode));
		ret =  ! (name.equals(IX10Footnote.qnIX) || name.equals(IX11Footnote.qnIX)
				|| name.equals(IX10Fraction.qnIX) || name.equals(IX11Fraction.qnIX)
				|| name.equals(IX10NonFraction.qnIX) || name.equals(IX11NonFraction.qnIX)
				|| name.equals(IX10NonNumeric.qnIX)  || name.equals(IX11NonNumeric.qnIX)
				|| name.equals(IX10Tuple.qnIX) || name.equals(IX11Tuple.qnIX)
				|| name.equals(IX10References.qnIX) || name.equals(IX11References.qnIX)
				);
		return ret;
	}

	/**
	 * Pairs references with their definitions. mustExistRef holds values whose counterpart has not
	 * been seen yet. mayExistRef holds values seen with mustExist false that nothing requires, and
	 * refExists holds values already matched. Two mustExist calls for the same value pair up, in
	 * either order. For example, continuedAt="c1" first puts c1 in mustExistRef, and an
	 * ix:continuation with id "c1" then moves it to refExists. A mustExist value still unmatched
	 * at endDocument fails the document, and a later continuedAt="c1" fails the refExists test.
	 */
	protected void checkNewId(String val, boolean isContinuedAt, boolean mustExist) throws XPathException {

		// Captured before any set changes, so the continuedAt test below sees the state from
		// before this call.
		boolean refExistsContains =refExists.contains(val);
		// these tests are for ID and continuation refs
		// "If the continuedAt attribute is present, the {continuation reference} property MUST NOT match the {continuation reference} property of any other element in the Inline XBRL Document Set"
		if ( isContinuedAt && refExistsContains ) {
			throw new XPathException("If the continuedAt attribute is present, the {continuation reference} property MUST NOT match the {continuation reference} property of any other element in the Inline XBRL Document Set. "
					+ "ID already used '" + val + "'");
		}

		if ( mustExist ) {
			// Element is checked to be part of the Inline XBRL Document Set, add its id to the defined set (which shall contain all id defined, once we close parsing, if unused id remains in mayExist, it will be dispached)
			if ( mustExistRef.contains(val) ) {
					mustExistRef.remove(val);
					refExists.add(val);
			} else {
				if (!(refExistsContains || mayExistRef.contains(val)) ) {
					// register id to be validated later
					mustExistRef.add(val);
				}
			}

			// Element is checked to be part of the Inline XBRL Document Set, add its id to the defined set (which shall contain all id defined, once we close parsing, if unused id remains in mayExist, it will be disposed)
			if ( mayExistRef.contains(val) ) {
				mayExistRef.remove(val);
				refExists.add(val);
			}

		} else {
			// Element is checked to be part of the Inline XBRL Document Set, add its id to the defined set (which shall contain all id defined, once we close parsing, if unused id remains in mayExist, it will be disposed)
			if ( mayExistRef.contains(val) ) {
				mayExistRef.remove(val);
				refExists.add(val);
			} else {
				if ( !(refExistsContains || mustExistRef.contains(val)) ) {
					// register id to be used in case the id is valid (will have to reference one of the refs)
					mayExistRef.add(val);
				}
			}

			// Element is checked to be part of the Inline XBRL Document Set, add its id to the defined set (which shall contain all id defined, once we close parsing, if unused id remains in mayExist, it will be dispached)
			if ( mustExistRef.contains(val) ) {
				mustExistRef.remove(val);
				refExists.add(val);
			}
		}

		// "If the continuedAt attribute is present, the {continuation reference} property MUST NOT match the {continuation reference} property of any other element in the Inline XBRL Document Set"
		if ( nestedContinuedAt.contains(val) ) {
			throw new XPathException("If the continuedAt attribute is present, the {continuation reference} property MUST NOT match the {continuation reference} property of any other element in the Inline XBRL Document Set. "
					+ "ix:continuation is nested element of the one with continuedAt for ID '" + val + "'" );
		}
	}

	/**
	 * Only the IX11 names; IX10 footnote and nonNumeric are not included.
	 */
	public static boolean isAllowContinuedAt(QName nodeName) {
		return IX11Continuation.qnIX.equals(nodeName)
			|| IX11Footnote.qnIX.equals(nodeName)
			|| IX11NonNumeric.qnIX.equals(nodeName);
	}

	/**
	 * Generate one XBRLInstance for each target
	 *
	 * @return
	 * @throws XPathException
	 */
	public XBRLInstance[] getXBRLInstances() throws XPathException {
		// reset2 runs in finally, so after this call, even a failed one, targets is empty and a
		// second call returns an empty array. Targets whose generation returned null are left out.
		try {
			LinkedList<XBRLInstance> ret = new LinkedList<>();
			for( String target : targets ) {
				XBRLInstance inst = getXBRLInstance(target);
				if ( inst != null ) {
					ret.add(inst);
				}
			}
			return ret.toArray(new XBRLInstance[ret.size()]);
		} finally {
			// clean temporary values, to prepare for next IXBRL document
			reset2();
		}
	}

	/**
	 * Generate all XML elements of instance relative to one given target
	 *
	 * @throws XPathException
	 */
	public XBRLInstance getXBRLInstance(String target) throws XPathException {

		// currentTarget, currentInstanceRootNode and the generatedById cache are valid only during
		// this call. finally clears them, so reuse of generated facts by id happens within one
		// target only.
		this.currentTarget  = target;

		// Get the XBRLInstance we are creating. Create it a first time time is needed
		InfoByTarget infoTarget = getOrCreateTargetInfo(currentTarget);
		// generated is set before filling, so a repeat call returns the same instance without
		// adding facts twice.
		if ( infoTarget.generated ) {
			return infoTarget.instance;
		} else {
			infoTarget.generated = true;
		}

		// get information related to target
		XBRLInstance commonInstance = infoByTarget.get(COMMONRESOURCES).instance;

		XBRLInstance ret = null;
		try {
			// ----------------------- do fill document with data need for the target -------------------------------

			// we use the input file name as base name for the instance
			// use an URI here

			URI instanceFileName = null;
			// A name that is not a valid URI, such as a path with backslashes or spaces, becomes a
			// file URI instead.
			try {
				instanceFileName = new URI(xbrlFileName);
			} catch (URISyntaxException e) {
				instanceFileName = Paths.get(xbrlFileName).toUri();
			}

			ret = infoTarget.instance;
			ret.setURI(instanceFileName);

			// reference to the xbrl instance root
			currentInstanceRootNode = ret.getInstanceRootNode();

			// add DTS information
			DTSDiscoveryInfo disco = new DTSDiscoveryInfo(instanceFileName);
			ret.setDTSDiscoveryInfo(disco);
			disco.setXbrlDocumentType(XBRLDocument.XBRLDocumentType.INSTANCE);
			disco.setRootNode(currentInstanceRootNode);

			// --------------- populate everything specific to the target -------------------------------------
			if (infoTarget.ixReferences != null) {

				for( BaseIXReferences  references : infoTarget.ixReferences ) {

					// add DTS children document _after_ adding to root

					HashSet<QName> includeAttr = new HashSet<>();
					includeAttr.add(IX10Attributes.qnIXId);

					for(  NodeInfo n : references.getChildren()) {
						// Non-element children are ignored. Clones are added to the instance root,
						// so the ix:references children themselves stay untouched.
						if (n instanceof XMLFragment) {
							XMLFragment clone = ((XMLFragment)n).clone();
							currentInstanceRootNode.addChild(clone);
							// add to DTS information
							// clone is now a document sub-element
							DTSDocumentReference ref = null;
							if ( clone instanceof XBRLSchemaRef ) {
								XBRLSchemaRef ixRef = (XBRLSchemaRef)clone;
								try {
									URI targetLocation = ixRef.getHRefResolved();
									ref = new DTSDocumentReference(instanceFileName,DTSDocumentReference.ReferenceType.SCHEMAREF);
									ref.setTargetDocument(targetLocation);

									// set absolute URI if needed
									if ( !SafeNullEqualsComparator.Equals(references.getBaseURI(), references.getSystemId())) {
										ixRef.setHRef( ((XBRLSchemaRef)n).getHRefResolved().toString() );
									}
								} catch (XBRLValidationException e) {
									// An href that cannot be resolved leaves ref null. The
									// reference stays in the instance but is not added to the DTS
									// children.
									XMLTools.noop();
								}






							} else if ( clone instanceof XBRLLinkbaseRef ) {
								XBRLLinkbaseRef ixRef = (XBRLLinkbaseRef)clone;
								try {
									URI targetLocation =ixRef.getHRefResolved();
									ref = new DTSDocumentReference(instanceFileName,DTSDocumentReference.ReferenceType.LINKBASEREF);
									ref.setTargetDocument(targetLocation);

									// set absolute URI if needed
									if ( !SafeNullEqualsComparator.Equals(references.getBaseURI(), references.getSystemId())) {
										ixRef.setHRef( ((XBRLLinkbaseRef)n).getHRefResolved().toString() );
									}
								} catch (XBRLValidationException e) {
									XMLTools.noop();
								}






							} else if ( clone instanceof XBRLRoleRef ) {
								XBRLRoleRef ixRef = (XBRLRoleRef)clone;
								try {
									URI targetLocation = ixRef.getHRefResolved();
									URI roleURI = ixRef.getRoleURI();
									ref = new DTSDocumentReference(instanceFileName,DTSDocumentReference.ReferenceType.ROLEREF);
									ref.setRoleOrArcroleURI(roleURI.toString());
									ref.setTargetDocument(targetLocation);

									// set absolute URI if needed
									if ( !SafeNullEqualsComparator.Equals(references.getBaseURI(), references.getSystemId())) {
										ixRef.setHRef( ((XBRLRoleRef)n).getHRefResolved().toString() );
									}
								} catch (XBRLValidationException e) {
									XMLTools.noop();
								}






							} else if ( clone instanceof XBRLArcroleRef ) {
								XBRLArcroleRef ixRef = (XBRLArcroleRef)clone;
								try {
									URI targetLocation = ixRef.getHRefResolved();
									URI arcroleURI = ixRef.getArcroleURI();
									ref = new DTSDocumentReference(instanceFileName,DTSDocumentReference.ReferenceType.ARCROLEREF);
									ref.setTargetDocument(targetLocation);
									ref.setRoleOrArcroleURI(arcroleURI.toString());

									// set absolute URI if needed
									if ( !SafeNullEqualsComparator.Equals(references.getBaseURI(), references.getSystemId())) {
										ixRef.setHRef( ((XBRLArcroleRef)n).getHRefResolved().toString() );
									}
								} catch (XBRLValidationException e) {
									XMLTools.noop();
								}
							}
							if (ref != null) {
								disco.getDtsChildrenDocuments().add(ref);
							}
						}
					}

					// Other attributes of ix:references are copied onto the instance root. ix
					// attributes are excluded except those in includeAttr, and xml:base is skipped
					// explicitly below.
					Set<QName> otherAttrs = getIxOtherAttrs(references, true, false, includeAttr);
					for( QName qn : otherAttrs ) {
						// ignore xml:base
						if (XMLFragment.baseQName.equals(qn)) {
							continue;
						}
						AtomicValue value = references.getAttributeAtomicValue(qn);
						ret.getInstanceRootNode().addAttribute(qn, value );
					}
				}
			}

			// add all contexts, units, Role and arcrole refs registered by processing the XBRL document
			if (commonInstance != null) {



				XBRLInstanceRootNode commonRootNode = commonInstance.getInstanceRootNode();

				for( XBRLContext c : GeneralIterable.asIterator(commonRootNode.getContexts()) ) {
					ret.getInstanceRootNode().addContext(c.clone());		// NB: attaching the same object instance to several XBRLInstance target would cause unpredictable results. Best do a clone
				}

				for( XBRLUnit u : GeneralIterable.asIterator(commonRootNode.getUnits()) ) {
					ret.getInstanceRootNode().addUnit(u.clone());		// NB: attaching the same object instance to several XBRLInstance target would cause unpredictable results. Best do a clone
				}

				for( XBRLRoleRef ref : GeneralIterable.asIterator(commonRootNode.getRoleRefs())) {
					ret.getInstanceRootNode().addRoleRef(ref.clone());
				}

				for( XBRLArcroleRef ref : GeneralIterable.asIterator(commonRootNode.getArcroleRefs())) {
					ret.getInstanceRootNode().addArcroleRef(ref.clone());
				}
			}

			//--------------------------------------------------------------------------------
			// Generation of facts:
			//
			//--------------------------------------------------------------------------------
			// Now, we generate items. Generated elements are cached by id (generatedById) so that
			// the same node is reused when it is referenced again, e.g. from footnotes.

			if ( infoTarget.rootFacts != null) {
				// A fact already generated under its id, e.g. pulled in earlier through
				// getOrGenerateFact, is reused rather than added again. Relationships and tuple
				// content are still processed for it.
				for( BaseIXFact fact : infoTarget.rootFacts) {
				    String id = fact.getId();
					XBRLFact f = null;
					if (id != null) {
						f = (XBRLFact) generatedById.get(id);
					}
					if (f == null) {
						// needs to create the instance fact
						f =  fact.getFact(this);
						if ( f !=null) {
							currentInstanceRootNode.add(f);

							if (id != null) {
								setGeneratedElementById(id, f);
							}
						}

					}

					// add relationships, now that we have a generated fact
					fact.addRelationships(this, f);

					// if tuple, process inner facts
					if ( fact instanceof BaseIXTuple ) {
						((BaseIXTuple)fact).addTupleContent((XBRLFactTuple)f,this);
					}
				}

				// Create the correct XML Representation of the extended links.
				// We process the extended links after the facts.

				for( XBRLExtendedLink r : GeneralIterable.asIterator(infoTarget.instance.getDocumentRootNode().getExtendedLinks())) {
					try {
						r.generateNode();
					} catch (XBRLSerializationException e) {
						throw new XPathException(e.getMessage(), e);
					}
				}
			}


			// Drops the XHTML, inline XBRL and transformation namespace declarations that were
			// copied along with the content.
			cleanNamespaces(infoTarget.instance);

			return ret;

		} catch (DTSDiscoveryException e) {
			log.error("Unexpected DTSDiscoveryException",e);
			return null;
		} catch (XBRLInconsistentDTSException e) {
			log.error("Unexpected XBRLInconsistentDTSException",e);
			return null;
		} finally {
			generatedById.clear();
			currentTarget = null;
			currentInstanceRootNode = null;
		}
	}

	private XBRLFact getOrGenerateFact(BaseIXFact ret) throws XPathException {
		// get/create the fact, add it to the document, and add the dependent elements
		XBRLFact f;
		String id = ret.getId();
		// The cache is looked up by the ix element's id but stored under the generated fact's id.
		// A cache hit that is not an XBRLFact is regenerated.
		XMLFragment xmlFragment = generatedById.get(id);
		if (xmlFragment instanceof XBRLFact) {
			f = (XBRLFact) xmlFragment;
		} else {
			// no fact by that ID
			f = ret.getFact(this);
			if ( f != null ) {
				// add fact to the set of facts
				currentInstanceRootNode.add(f);
				String f_id = f.getId();
				if (f_id != null) {
					setGeneratedElementById(f_id, (XMLFragment) f);
				}
			}
		}
		return f;
	}

	/**
	 * Get the list of targets
	 * @return
	 */
	public String[] getTargets() {
		return targets.toArray(new String[0]);
	}

	/**
	 * Namespaces removed from the root node of generated instances
	 */
	private static HashSet<String> nsToRemove =  new HashSet<String>();
	static {
		nsToRemove.add("http://www.w3.org/1999/xhtml");

		nsToRemove.add("http://www.xbrl.org/2008/inlineXBRL");
		nsToRemove.add("http://www.xbrl.org/2013/inlineXBRL");

		nsToRemove.add("http://www.xbrl.org/inlineXBRL/transformation/2010-04-20");
		nsToRemove.add("http://www.xbrl.org/inlineXBRL/transformation/2011-07-31");
		nsToRemove.add("http://www.xbrl.org/inlineXBRL/transformation/2015-02-26");

		nsToRemove.add("http://www.reportingstandard.com/inline/documentSetXHTML");
	}
	/**
	 * Remove any useless namespace from external piece of code, like pure XHTML namespace
	 *
	 */
	private void cleanNamespaces(XBRLInstance target) {
		XBRLInstanceRootNode node = target.getInstanceRootNode();
		for (NamespaceBinding ns : node.getDeclaredNamespaces(new NamespaceBinding[0])) {
			if ( nsToRemove.contains(ns.getURI() )) {
				node.removeNamespace(ns);
			}
		}
	}

	/**
	 *
	 * @param e
	 * @return
	 * @throws XPathException
	 */
	public AtomicValue getFormattedValue(BaseIXElement e) throws XPathException {

		// get text value of node
		String svalue = getEffectiveValue(e);

		AtomicValue ret;



		// get QName value of {format}
		QName qn = e.getAttributeQNameValue(IX10Attributes.qnIXFormat);
		if (qn != null) {
			// there is a format: use it

			// check validity of format to value
			List<XPathException> l = new ArrayList<>();

			// In fail-fast mode an invalid value throws. Otherwise it is reported with code 530,
			// and the value is still converted with the format.
			if (!ixbrlProcessor.isFormatValueValid(XMLTools.qnameValue(qn), svalue, l)) {
				// there is an exception: throw it
				String exceptionMessage = null;
				if (!l.isEmpty()) {
					exceptionMessage = l.iterator().next().getMessage();
				}
				IXBRLFactException ixFactEx = new IXBRLFactException("If the format attribute is present, the value '" + svalue + "' MUST be valid in accordance with the format '" + XMLTools.qnameToString2(qn) + "'.",e.getId(),exceptionMessage);
				DTSContainer container = e.getContainer();
				if (container.isFailFast()) {
					throw ixFactEx;
				} else {
					container.getValidationReport().addException(new XBRLValidationException(530,ixFactEx ));
				}
			}

			ret = (AtomicValue) ixbrlProcessor.getFormattedValue(qn, svalue);

		} else {
			// no format: the value shall be a non negative number
			if ( !(e instanceof BaseIXNonNumeric || e instanceof BaseIXFraction )) {
				boolean matchesNonNegative = patternNonNegative.matcher(svalue.trim()).matches();
				if (!matchesNonNegative) {

					IXBRLFactException factEx = new IXBRLFactException("If the format attribute is absent, the value '" + svalue + "' MUST be a non-negative number."
						,e.getId());
					DTSContainer container = e.getContainer();
					if (container.isFailFast()) {
						throw factEx;
					} else {
						container.getValidationReport().addException(new XBRLValidationException(530,factEx));
					}
				}
			}

			ret =  (AtomicValue) new StringValue(svalue);
		}

		return ret;
	}
	public AtomicValue getScaledAndSign(BaseIXElement e) throws XPathException {

		String v = getFormattedValue(e).getStringValue().trim();

		// apply the scale attribute if present
		final String scale = e.getAttributeValue(IX10Attributes.qnIXScale);
		// scale shifts the decimal point without rounding: "1.5" with scale 3 gives "1500", and
		// "1234" with scale -2 gives "12.34". toPlainString keeps exponent notation out. A
		// formatted value that is not a decimal number becomes an XPathException.
		if ( scale != null) {
			// use interpreted value for the raw value (computed formatted value)
			int nScale = Integer.parseInt(scale);
			try {
				v = new BigDecimal(v).scaleByPowerOfTen(nScale).toPlainString();
			} catch (NumberFormatException nfe) {
				throw new XPathException(nfe.getMessage());
			}
		}

		// if the sign attribute is present, the value is negated
		if ( e.getAttributeValue(IX10Attributes.qnIXSign) != null) {
			v = "-" + v;
		}

		return new StringValue(v);
	}

	/**
	 * Only a dot after the last '/' counts as an extension. "reports/q1.v2/report.htm" becomes
	 * "reports/q1.v2/report.xbrl", while "reports/q1.v2/readme" is unchanged. Backslash separators
	 * are not considered.
	 */
	private String replaceExtension(String xbrlFileName2) {
		int endSlash = xbrlFileName2.lastIndexOf('/');
		// search for last index of . in the name
		int endExtension = xbrlFileName2.lastIndexOf('.');
		// test that endExtension is after endSlash
		if ( endExtension > endSlash) {
			// there is an extension (truncate it, but avoid to take into account a dot in directory)
			xbrlFileName2 = xbrlFileName2.substring(0, endExtension) + ".xbrl";
		}
		return xbrlFileName2;
	}
	/**
	 * Reads idTable directly; it is null until getIdTable has built it for the current document.
	 */
	public NodeInfo getIXElementById(String id) {
		return idTable.get(id);
	}
	public void setGeneratedElementById(String targetId, XMLFragment node) {
		generatedById.put(targetId, node);
	}
	/**
	 * Get the generated element for a given id. If the element
	 * is not yet generated, generate it.
	 *
	 * The element is the one generated by the process to build the instance
	 * XML, as opposed to the ix:element on which it is based. Generated content
	 * can be of several sort:
	 * - footnote generated from an ix:footnote (We need first to get the
	 *    whole footnote)
	 * - a generated fact from an ix fact element
	 *
	 * @param id id to search
	 * @param link extended link passed to the footnote generation
	 * @return
	 * @throws XPathException
	 */
	public NodeInfo getGeneratedElementById(String id, XBRLExtendedLink link) throws XPathException {
		XMLFragment node = generatedById.get(id);
		BaseIXFootnote f;
		// A footnote is built once per target and cached under its id.
		if ( node == null) {
			// did not create it yet. Get information from ix:element storing id
			NodeInfo elem = getIXElementById(id);
			if (elem instanceof BaseIXFootnote) {
				f = (BaseIXFootnote)elem;
				// recursively transform to get the complete footnote
				node = f.getFootnote(link,this);
				setGeneratedElementById(id, node);
			}
			if ( elem instanceof BaseIXFact) {
				// search if we should create the fact
				BaseIXFact ixf = (BaseIXFact)elem;
				String target = ixf.getAttributeValue("", "target");
				if (target == null) {
					target = "";
				}
				if (currentTarget.equals(target)) {
					// get/create the fact, add it to the document, and add the dependent elements
					return getOrGenerateFact(ixf);
				}
			}
		}
		return node;
	}

	/**
	 * Put effective value of footnote, process content of ix:continuation
	 * elements as if they were direct child of the footnote element itself
	 *
	 * @param fragment
	 * @param container
	 * @throws XPathException
	 */
	public void getEffectiveFootnoteValue(XMLFragment fragment, NodeImpl container) throws XPathException {

		// Builds the footnote as child nodes of fragment rather than as a string. Text is copied,
		// IX elements are expanded together with their continuations, and XHTML elements are
		// cloned and refilled from their source children. Excluded, comment and
		// processing-instruction nodes, and other non-XMLFragment nodes, are dropped.
		for (NodeImpl n = container.getFirstChild() ;n!= null; n = n.getNextSibling()) {

			if ( n instanceof BaseIXExclude) {
				continue;
			}

			if ( n instanceof CommentImpl) {
				continue;
			}

			if ( n instanceof ProcInstImpl) {
				continue;
			}

			if (n instanceof TextImpl) {
				XMLFragment.addChildNode(fragment, new TextImpl(n.getStringValue()));
			} else
			if (n instanceof BaseIXElement) {
				getEffectiveFootnoteValueWithEscape(fragment,(BaseIXElement)n);
			} else {
				// n may be some XHTML stuff:
				if ( n instanceof XMLFragment) {
					XMLFragment clone = ((XMLFragment)n).clone();
					clone.resetElements();
					XMLFragment.addChildNode(fragment, clone);
					getEffectiveFootnoteValue(clone, n);
				}
			}
		}
	}

	public void getEffectiveFootnoteValueWithEscape(XMLFragment fragment, BaseIXElement e) throws XPathException {
		boolean bEscaped = e.getAttributeBooleanValue(IX10Attributes.qnIXEscape, false);
		getContinuedFootnoteValue(fragment, e, new ContinuedValueInfo(bEscaped) );
	}
	private void getContinuedFootnoteValue(XMLFragment fragment, BaseIXElement e, ContinuedValueInfo ctx ) throws XPathException {

		// process content text nodes of this element
		getTextValueAndFilterExcludeFootnote(fragment,e, ctx);

		// process continuedAt elements
		String continuedAt = e.getAttributeValue("", "continuedAt");
		if ( continuedAt != null && continuedAt.length() >0 ) {
			NodeInfo nt = idTable.get(continuedAt);
			if ( nt instanceof IX11Continuation ) {
				getContinuedFootnoteValue(fragment, (IX11Continuation) nt, ctx );
			}
		}
	}

	private void getTextValueAndFilterExcludeFootnote(XMLFragment fragment, NodeImpl n, ContinuedValueInfo ctx ) throws XPathException {
		// Unlike getTextValueAndFilterExclude, nested IX elements here follow their own
		// continuedAt chain.
		for (NodeImpl n2 = n.getFirstChild() ;n2!= null; n2 = n2.getNextSibling()) {
			if ( n2 instanceof BaseIXExclude) {
				continue;
			}
			if (n2 instanceof CommentImpl) {
				continue;
			}
			if (n2 instanceof ProcInstImpl) {
				continue;
			}
			if (n2 instanceof TextImpl) {
				if ( ctx.bEscaped ) {
					XMLFragment.addChildNode(fragment, new TextImpl(StringEscapeUtils.escapeHtml4(n2.getStringValue())));
				} else {
					XMLFragment.addChildNode(fragment, new TextImpl(n2.getStringValue()));
				}
			} else
			if (n2 instanceof BaseIXElement) {
				getContinuedFootnoteValue(fragment, (BaseIXElement)n2, ctx );
			} else {
				// n2 is some XHTML stuff:
				XMLFragment clone = ((XMLFragment)n2).clone();
				clone.resetElements();
				XMLFragment.addChildNode(fragment, clone);
				getTextValueAndFilterExcludeFootnote(clone, n2, ctx);
			}
		}
	}

	/**
	 * Marker type for nestedFactsStack entries: IXTupleContent for tuples, IXFactContent for
	 * facts.
	 */
	public interface NestedStackageIXElement {
	}
}
