/*
 * Extends Saxon's linked-tree ElementImpl into an editable XML element whose edits keep several
 * side structures in step: the owning document's id table, Saxon's per-document element list
 * (reached by reflection), namespace bindings inherited from a former tree, and xml:base and
 * xml:lang. A standalone element always hangs under an imaginary DocumentImpl, so it has a
 * physical root, a configuration and a name pool before it is attached anywhere. hashCode computes
 * a structural hash once, caches it and switches on change tracking; after that, every tree,
 * attribute or text edit clears the cache up the parent chain and fires property-change events.
 * Relationship queries go to a lazily created XBRLRelationshipPointImpl, and equality is the
 * structural s_equal2 comparison, driven by the container's comparer and modes.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.dts.HasDTSContainer;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidAttributeValue;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLRelationshipPoint;
import com.elbeno.xbrl.om.exLinks.XBRLRelationshipsChainLink;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.xhtml.elements.ToolsElem;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.HasEqualsCache;
import com.elbeno.xbrl.util.LookForwardIterator;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.XmlFormater;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.PreparedSchema;
import com.saxonica.ee.schema.UserComplexType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.expr.sort.RuleBasedSubstringMatcher;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.CommentImpl;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.tiny.WhitespaceTextImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.GDayValue;
import net.sf.saxon.value.GMonthDayValue;
import net.sf.saxon.value.GMonthValue;
import net.sf.saxon.value.GYearMonthValue;
import net.sf.saxon.value.GYearValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class XMLFragment extends ElementImpl implements Serializable, NamespaceContext, XBRLRelationshipPoint, Cloneable, HasChangeHashSupport, HasDTSContainer {


	private static final long serialVersionUID = -5897779822399284059L;

	/**
	 * Passed to fixupInsertedNamespaces after an element has been inserted and its former
	 * ancestors' namespace bindings have been re-declared on the new parent.
	 */
	public static final boolean ADD_NAMESPACE_INHERIT = true;

	/**
	 * Inherit flag passed to every insertChildren and insertChildrenAt call in this class, so all
	 * insertion paths treat inheritance the same way.
	 */
	private static final boolean INSERT_CHILDREN_INHERIT = true;

	private static final Logger log = LogManager.getLogger(XMLFragment.class);
	
	/**
	 * Shared namespace context. getPrefix, generatePrefix and getStaticNamespace consult it first,
	 * and getXPathNamespaceContext combines it with each element's own bindings.
	 */
	private static XBRLNamespaceContext xNamespaces = new XBRLNamespaceContext();
	
	/*
	 * Generare prefixe namespace cu valori unice
	 */
	private static int staticPrefixNext = 0;
	
	/**
	 * Stem of generated prefixes. The counter starts at 0, so the first URI that needs a prefix
	 * gets pfx0 and the next one gets pfx1.
	 */
	private static final String STATIC_PREFIX_STRING = "pfx";
	
	/**
	 * Remembers the generated prefix for each namespace URI, so a URI keeps the same prefix for
	 * the life of the class. generatePrefix reads and writes this map only while holding the lock
	 * on the map itself.
	 */
	private static HashMap<String,String> generatedPrefixes = new HashMap<String,String>();
	
	/**
	 * Bit flags read by getFriendlyName(int, LabelsProvider) and similar display code. Of these,
	 * this class tests only SHORT_TEXT and ELEMENT_ID.
	 */
	public static final int XPOINTER = 0B00000001;

	public static final int XPATH = 0B00000010;
	
	public static final int NO_POSITION = 0B00000100;
	
	public static int SOURCE_DOCUMENT = 0B00001000;

	/**
	 * Same bit as SOURCE_DOCUMENT and FACT_QNAME, so a mask test for any one of the three also
	 * matches the other two.
	 */
	public static final int CONCEPT_QNAME = 0B00001000;

	/**
	 * Same bit as FACT_CONCEPT_LABEL, so the two cannot be told apart in one mask.
	 */
	public static final int CONCEPT_LABEL = 0B00010000;

	public static final int FACT_QNAME = 0B00001000;

	public static final int FACT_CONCEPT_LABEL = 0B00010000;

	public static final int FACT_CONCEPT_DATATYPE = 0B00100000;

	public static final int SHORT_TEXT = 0B01000000;

	public static final int ELEMENT_LABEL = 0B10000000;

	public static final int EASY_TO_READ = 0B0000000100000000;

	public static final int HIDE_COMMON_ACCURACY = 0B0000001000000000;

	/**
	 * FACT_VALUE, RELATIONSHIP_TYPE and RESOURCE_TYPE share one bit.
	 */
	public static final int FACT_VALUE = 0B0000010000000000;

	public static final int RELATIONSHIP_TYPE = 0B0000010000000000;

	public static final int RESOURCE_TYPE = 0B0000010000000000;

	public static final int ELEMENT_ID = 0B0000100000000000;
	
	/**
	 * The PERIOD_ flags form a separate small mask. Their values overlap XPOINTER, XPATH and
	 * NO_POSITION, so in one shared mask the two families could not be told apart.
	 */
	public static final int PERIOD_TYPE = 0B01;
	
	public static final int PERIOD_VALUE = 0B10;
	
	public static final int PERIOD_BOP = 0B100;
	
	/**
	 * Unnamespaced id attribute name. getId, setId and the id tables key on it, while
	 * getAttributes and the attribute hash leave it out.
	 */
	public static final QName idQName = new QName("", "id", "");
	
	/**
	 * Process-wide counter behind generateId. It is advanced only inside the synchronized
	 * getIdNumber.
	 */
	private static int idCounter = 0;
	
	/**
	 * xsi:nil attribute name. setNil adds or removes it together with the nilled bit of the type
	 * annotation.
	 */
	public static final QName nil = new QName("http://www.w3.org/2001/XMLSchema-instance", "nil","xsi");
	
	public static final QName langQName = new QName("http://www.w3.org/XML/1998/namespace", "lang","xml");

	public static final QName baseQName = new QName("http://www.w3.org/XML/1998/namespace", "base","xml");


	/**
	 * Shared empty iterators returned by the relationship getters whenever relPoint is null, so
	 * queries on nodes without relationships allocate nothing.
	 */
	public static final EmptyIterator<XBRLRelationship> EMPTYRELATIONSHIPSITERATORINSTANCE = new EmptyIterator<>();

	public static final EmptyIterator<XMLFragment> EMPTYXMLFRAGMENTITERATORINSTANCE = new EmptyIterator<>();

	/**
	 * Structural hash cached by hashCode; null means it must be recomputed. resetHash clears it
	 * here and in tracking ancestors. Copies inherit it, because they copy the same content.
	 */
	protected Integer cachedHash = null;
	
	/**
	 * Set while hashCode runs on this node. A re-entrant call on the same node then does not clear
	 * the flag early; only the outermost call resets it.
	 */
	protected boolean bCalculatingHash = false;

	/** Obiectul ce gestioneaza legaturile
	 *  Asociere prin interfata XBRLRelationshipPoint
	 */
	private transient XBRLRelationshipPointImpl relPoint = null;

	/**
	 * Owning container. It supplies the Saxon configuration and name pool, the serialization
	 * properties, the comparison modes and comparer, and the id-change listeners. A child with no
	 * container takes its parent's on insertion.
	 */
	private DTSContainer dts = null;

	/**
	 * Type name that compareAtomicSequences checks to find the untypedAtomic side of a pair, which
	 * it then casts to the other side's type.
	 */
	private static final StructuredQName untypedAtomicName = new StructuredQName("xs", "http://www.w3.org/2001/XMLSchema", "untypedAtomic");

	// Collator used when comparing atomic values
	private static RuleBasedSubstringMatcher atomicCompareCollator = new RuleBasedSubstringMatcher((RuleBasedCollator) RuleBasedCollator.getInstance());

	/*
	 * Serializeaza adaugarea de namespace-uri
	 */
	private static final Object LCK_addNamespace = new Object();

	/**
	 * Off until hashCode first runs on this node. Once it is on, edits call resetHash, so neither
	 * this node's cached hash nor its ancestors' goes stale. Copies inherit the flag, and clear()
	 * switches it off.
	 */
	protected boolean bChangeHashEnabled = false;

	/**
	 * Carries the cachedHash-reset and cachedHash-ready events fired while a hash is cleared, plus
	 * any other listeners added through the HasChangeHashSupport methods.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	/**
	 * Verifica daca nodul dat este copil direct al acestui element.
	 * 
	 * @param child nodul cautat
	 * @return true daca nodul este copil
	 */
	public boolean childExists(NodeImpl child) {
		// Compares by node identity (isSameNodeInfo), not by equals, and stops at the first match.
		// An element with no children gives false.
		boolean bExists = false;
		NodeImpl n = getFirstChild();
		while(n != null && !bExists) {
			bExists = n.isSameNodeInfo(child);					
			if(!bExists) {
				n = n.getNextSibling();
			}
		}
		return bExists;
	}


	/**
	 * Inserare copil pe pozitia specificata.
	 * @param parent
	 * @param child
	 * @param pos
	 */
	public static void addChildNodeAt(XMLFragment parent, NodeImpl child, int pos) {
		// The child's xml:base is read and the attribute dropped before the move, so updateHRef
		// later receives both the old base and the base the new parent provides.
		URI oldBase = null;
		Object oldLang = null;
		if (child instanceof XMLFragment) {
			oldBase = ((XMLFragment)child).getBase();
			((XMLFragment)child).delAttribute(baseQName);
		}

		// Element children need id, namespace and element-list bookkeeping. Any other node kind is
		// simply inserted in the else branch.
		if (child.getNodeKind() == 1) {
			if (child instanceof XMLFragment){
				// A child with no container adopts the parent's; a child that already has a
				// container keeps it.
				if (parent.dts != null && ((XMLFragment)child).dts == null) {
					((XMLFragment)child).dts = parent.dts;
				}
			}
			// Bindings declared on the child and all its current ancestors are collected now.
			// Insertion cuts the child off from those ancestors, and their prefixes must then be
			// re-declared under the new parent.
			List<NamespaceBinding> parentNamespaces = getParentNamespaces(child);
			DocumentImpl parentRoot = child.getPhysicalRoot();
			// Keeps the old root's xml:lang user data, which copyPropsParent stores on imaginary
			// documents, so the language the child showed before the move can be restored.
			oldLang = parentRoot.getUserData("xml:lang");

			// True when the child is the top element of its own document, such as a standalone
			// fragment under its imaginary document. Its ids then live in that document's table,
			// which must be merged.
			boolean isChildInRoot = parentRoot == child.getParent();

			// Merges the child's document id table into the parent root's table. Overlapping keys
			// mean duplicate ids, except for a single overlap whose destination entry already
			// points at the child. Example: the source has ids {a, b} and the destination binds b
			// to another node, so XBRLDuplicateException names b.
			if (isChildInRoot) {
				Map<String, NodeInfo> destIDTable = XBRLDocument.getOrCreateTableId(parentRoot);
				if (!destIDTable.isEmpty()) {
					Map<String, NodeInfo> oneTimeIDTable = XBRLDocument.getOrCreateTableId(parent.getPhysicalRoot());
					if (!oneTimeIDTable.isEmpty()) {
						Set<String> oneTimeKeys = new HashSet<String>(oneTimeIDTable.keySet());
						oneTimeKeys.retainAll(destIDTable.keySet());
						if (!oneTimeKeys.isEmpty()) {
							boolean duplicate = true;
							if (oneTimeKeys.size() == 1) {
								duplicate = (oneTimeIDTable.get(oneTimeKeys.iterator().next()) != child);
							}
							if (duplicate)
								throw new XBRLDuplicateException("Duplicate element id in document "+oneTimeKeys.iterator().next());
						}

					}
					// The merge also runs when the parent's table was empty, so every id of the
					// child's former document becomes resolvable from the parent's root.
					oneTimeIDTable.putAll(destIDTable);
					// The id-change listener kept for the child's former root is dropped, since
					// that root's table is no longer the one to update.
					parent.getContainer().removeChangeIdListener(parentRoot);
				}
			}

			// Inserted at pos, using the class-wide inherit flag.
			parent.insertChildrenAt(new NodeInfo[] {child}, pos, INSERT_CHILDREN_INHERIT);

			// The parent receives the saved bindings, except any that would rebind its own element
			// prefix. The child then adjusts its own namespaces for its new position.
			if (parentNamespaces != null) {
				addParentNamespaces(parent, parentNamespaces);
				if (child instanceof XMLFragment) {
					((XMLFragment)child).fixupInsertedNamespaces(ADD_NAMESPACE_INHERIT);
				}
			}
			// A child coming from inside another tree, not from a document top, registers every id
			// of its subtree. It does so through the parent's XBRLDocument when there is one,
			// otherwise straight into the parent root's table, where a clash throws
			// XBRLDuplicateException.
			if (!isChildInRoot) {
				XBRLDocument xDoc = parent.getParentDocument();
				if (xDoc != null && child instanceof XMLFragment) {
					recurseCheckAddIdOfElement(xDoc, (XMLFragment)child);
				} else if (xDoc == null && child instanceof XMLFragment) {
					recurseCheckAddIdOfElement(XBRLDocument.getOrCreateTableId(parent.getPhysicalRoot()), (XMLFragment)child);
				}
			}
			// Updates Saxon's element-by-name cache for the parent's document, so name lookups see
			// the new subtree.
			checkElementsListAdd(child);
		} else {
			parent.insertChildrenAt(new NodeInfo[] {child}, pos, INSERT_CHILDREN_INHERIT);
		}
		/*
		 * Recalculare Hash-uri
		 */
		if (parent.isChangeHashEnabled()) {
			// Runs only when a hash has already been computed on the parent; before that there is
			// no cached hash to invalidate.
			parent.resetHash();
		}

		if (child instanceof XMLFragment) {
			((XMLFragment) child).updateHRef(oldBase, parent.getBase());
			// The old language is written on the child as an explicit xml:lang only when the
			// parent has a language and it differs. If the parent has none, nothing is written.
			if (oldLang != null) {
				String parentLang = parent.getLang();
				if (parentLang != null) {
					if (!oldLang.equals(parentLang)) {
						((XMLFragment)child).setLang(oldLang.toString());
					}
				}
			}

			// A sibling position of -1 means no position has been set. It is filled with the index
			// of the parent's last child.
			if (child.getSiblingPosition() == -1) {
				((XMLFragment)child).setSiblingPosition(parent.getNumberOfChildren() - 1);
			}
		}
	}
	
	/**
	 * Registers the id of the element and of each fragment descendant, depth first, through the
	 * document. The NoComment walkers skip text and comment children.
	 */
	private static void recurseCheckAddIdOfElement(XBRLDocument xDoc, XMLFragment fragment) {
		xDoc.addIdOfElement(fragment);
		fragment = fragment.getFirstChildNoComment();
		while (fragment != null) {
			recurseCheckAddIdOfElement(xDoc, fragment);
			fragment = fragment.getNextSiblingNoComment();
		}
	}
	
	/**
	 * Map variant, used when there is no XBRLDocument. An id already bound to another node throws;
	 * registering the same node again is accepted.
	 */
	static void recurseCheckAddIdOfElement(Map<String, NodeInfo> xDocIdTable, XMLFragment fragment) {
		String id = fragment.getId();
		if (id != null) {
			if(xDocIdTable.containsKey(id) && xDocIdTable.get(id) != fragment) {
				throw new XBRLDuplicateException("Duplicate element id in document "+id);
			}
			xDocIdTable.put(id, fragment);
		}
		fragment = fragment.getFirstChildNoComment();
		while (fragment != null) {
			recurseCheckAddIdOfElement(xDocIdTable, fragment);
			fragment = fragment.getNextSiblingNoComment();
		}
	}

	/*
	 * Inserare recursiva
	 */
	public static void addChildNode(NodeImpl parent, NodeImpl child) {

		URI oldBase = null;
		Object oldLang = null;
		
		if (child instanceof XMLFragment) {
			oldBase = ((XMLFragment)child).getBase();
			((XMLFragment)child).delAttribute(baseQName);
		}

		// Same flow as addChildNodeAt, except that the child is appended and the parent may be any
		// NodeImpl. Id merging, id registration, hash reset and base, lang and position updates
		// all need a fragment parent.
		if (child.getNodeKind() == 1) {
			if (parent instanceof XMLFragment && child instanceof XMLFragment) {
				if (((XMLFragment)parent).dts != null && ((XMLFragment)child).dts == null) {
					((XMLFragment)child).dts = ((XMLFragment)parent).dts;
				}
			}
			List<NamespaceBinding> parentNamespaces = getParentNamespaces(child);
			DocumentImpl parentRoot = child.getPhysicalRoot();
			oldLang = parentRoot.getUserData("xml:lang");
			
			boolean isChildInRoot = parentRoot == child.getParent();

			if (parent instanceof XMLFragment && isChildInRoot) {
				Map<String, NodeInfo> destIDTable = XBRLDocument.getOrCreateTableId(parentRoot);
				if (!destIDTable.isEmpty()) {
					Map<String, NodeInfo> oneTimeIDTable = XBRLDocument.getOrCreateTableId(parent.getPhysicalRoot());
					if (!oneTimeIDTable.isEmpty()) {
						Set<String> oneTimeKeys = new HashSet<String>(oneTimeIDTable.keySet());
						oneTimeKeys.retainAll(destIDTable.keySet());
						if (!oneTimeKeys.isEmpty()) {
							boolean duplicate = true;
							if (oneTimeKeys.size() == 1) {
								duplicate = (oneTimeIDTable.get(oneTimeKeys.iterator().next()) != child);
							}
							if (duplicate)
								throw new XBRLDuplicateException("Duplicate element id in document "+oneTimeKeys.iterator().next());
						}

					}
					oneTimeIDTable.putAll(destIDTable);
					((XMLFragment)parent).getContainer().removeChangeIdListener(parentRoot);
				}
			}

			// atStart false appends the child after the existing children.
			parent.insertChildren(new NodeInfo[] {child}, false, INSERT_CHILDREN_INHERIT);
			if (parentNamespaces != null) {
				addParentNamespaces(parent, parentNamespaces);
				if (child instanceof XMLFragment) {
					((XMLFragment)child).fixupInsertedNamespaces(ADD_NAMESPACE_INHERIT);
				}
			}
			if (parent instanceof XMLFragment && !isChildInRoot) {
				XBRLDocument xDoc = ((XMLFragment)parent).getParentDocument();
				if (xDoc != null && child instanceof XMLFragment) {
					recurseCheckAddIdOfElement(xDoc, (XMLFragment)child);
				} else if (xDoc == null && child instanceof XMLFragment) {
					recurseCheckAddIdOfElement(XBRLDocument.getOrCreateTableId(parent.getPhysicalRoot()), (XMLFragment)child);
				}
			}
			checkElementsListAdd(child);
		} else {
			parent.insertChildren(new NodeInfo[] {child}, false, INSERT_CHILDREN_INHERIT);
		}
		// Everything below needs fragment state on the parent. A plain NodeImpl parent gets only
		// the insertion, the namespaces and the element-list update.
		if (parent instanceof XMLFragment) {
			XMLFragment pe = (XMLFragment) parent;

			if (pe.isChangeHashEnabled()) {
				pe.resetHash();
			}

			if (child instanceof XMLFragment) {
				((XMLFragment) child).updateHRef(oldBase, ((XMLFragment) parent).getBase());
				if (oldLang != null) {
					String parentLang = ((XMLFragment) parent).getLang();
					if (parentLang != null) {
						if (!oldLang.equals(parentLang)) {
							((XMLFragment)child).setLang(oldLang.toString());
						}
					}
				}

				// Here the fill is exact, because an appended child sits at the last index. For
				// example, a parent that now has three children puts the new child at index 2.
				if (child.getSiblingPosition() == -1) {
					((XMLFragment)child).setSiblingPosition(pe.getNumberOfChildren() - 1);
				}
			}
		}
	}

	/**
	 * Inserare in masa a copiilor. Se actualizeaza si tabela id-urilor.
	 * 
	 * @param parent
	 * @param newChildren
	 */
	public static void addChildNodeArray(XMLFragment parent, XMLFragment[] newChildren) {
		// Bindings from every child and from their ancestors are pooled into one deduplicated list
		// before any child is moved.
		List<NamespaceBinding> parentNamespaces = getParentNamespaces(newChildren);
		int seq = 0;
		
		// Children are numbered 0, 1, 2 and so on in array order, before insertion.
		for(XMLFragment xf: newChildren) {
			xf.setSiblingPosition(seq++);
		}

		// Whether each child was a document top must be recorded before insertion. Afterwards
		// every child's parent is this parent, so the second loop could not repeat the test.
		boolean[] isChildInRoot = new boolean[newChildren.length];
		
		int xc = 0;
		
		for(XMLFragment child: newChildren) {
			DocumentImpl parentRoot = child.getPhysicalRoot();
			isChildInRoot[xc] = parentRoot == child.getParent();

			if (isChildInRoot[xc]) {
				Map<String, NodeInfo> destIDTable = XBRLDocument.getOrCreateTableId(parentRoot);
				if (!destIDTable.isEmpty()) {
					Map<String, NodeInfo> oneTimeIDTable = XBRLDocument.getOrCreateTableId(parent.getPhysicalRoot());
					if (!oneTimeIDTable.isEmpty()) {
						Set<String> oneTimeKeys = new HashSet<String>(oneTimeIDTable.keySet());
						oneTimeKeys.retainAll(destIDTable.keySet());
						if (!oneTimeKeys.isEmpty()) {
							boolean duplicate = true;
							if (oneTimeKeys.size() == 1) {
								duplicate = (oneTimeIDTable.get(oneTimeKeys.iterator().next()) != child);
							}
							if (duplicate)
								throw new XBRLDuplicateException("Duplicate element id in document "+oneTimeKeys.iterator().next());
						}

					}
					oneTimeIDTable.putAll(destIDTable);
					parent.getContainer().removeChangeIdListener(parentRoot);
				}
			}
			xc++;
		}
		
		// All children are inserted in one call, appended after the existing children.
		parent.insertChildren(newChildren, false, INSERT_CHILDREN_INHERIT);
		
		if (parentNamespaces != null) {
			addParentNamespaces(parent, parentNamespaces);
		}
		
		xc = 0;
		
		// Second pass: now that the children can see the parent's document, those that came from
		// inside another tree register their subtree ids.
		for(XMLFragment child: newChildren) {
			if (!isChildInRoot[xc]) {
				XBRLDocument xDoc = parent.getParentDocument();
				if (xDoc != null && child instanceof XMLFragment) {
					recurseCheckAddIdOfElement(xDoc, child);
				} else if (xDoc == null)  {
					recurseCheckAddIdOfElement(XBRLDocument.getOrCreateTableId(parent.getPhysicalRoot()), child);
				}
			}
			xc++;
		}
		
		// Final pass: registers top-level ids, updates Saxon's element list and resets the
		// parent's hash once for the whole batch.
		afterAddNodeArray(parent, newChildren);
	}

	/**
	 * For each new child, the document (when there is one) records its id and the element list is
	 * updated. The hash is reset once at the end, not once per child.
	 */
	private static void afterAddNodeArray(XMLFragment parent, XMLFragment[] newChildren) {
		XBRLDocument xDoc = parent.getParentDocument();
		for(XMLFragment child: newChildren) {
			if (xDoc != null) {
				xDoc.addIdOfElement(child);
			}
			checkElementsListAdd(child);
		}
		/*
		 * Recalculare Hash-uri
		 */
		if (parent.isChangeHashEnabled()) {
			parent.resetHash();
		}
	}

	public void addChildNodeInBatch(XMLFragment child) {
		// Hands the child to the container, keyed by this parent; commitBatch later passes the
		// same parent back to the container.
		getContainer().addNodeToBatch(this, child);
	}
	
	public void commitBatch() {
		getContainer().commitBatch(this);
	}
	
	/**
	 * Saxon's DocumentImpl keeps a private elementList, a cache of elements keyed by name
	 * fingerprint, which is read here by reflection. When that cache exists, the inserted subtree
	 * is added to it; when the field is missing or inaccessible, the update is skipped without
	 * error.
	 */
	private static void checkElementsListAdd(NodeInfo child) {
		// Fragments use their physical root, which can be an imaginary document; other nodes use
		// getRoot.
		NodeInfo root;
		if (child instanceof XMLFragment) {
			root = ((XMLFragment)child).getPhysicalRoot();
		} else {
			root = child.getRoot();
		}
		if (root instanceof DocumentImpl) {
			try {
				Field field = DocumentImpl.class.getDeclaredField("elementList");
				field.setAccessible(true);
				@SuppressWarnings("unchecked")
				IntHashMap<List<NodeImpl>> eL = (IntHashMap<List<NodeImpl>>) field.get((DocumentImpl)root);
				if (eL != null) {
					recurseCheckElementsListAdd(child, eL);
				}
			} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			}
		}
	}
	
	/**
	 * A node is added only to lists already cached for its fingerprint, and only when it is not
	 * already present; fingerprints with no list are left untouched. The recursion covers the
	 * node's whole subtree.
	 */
	private static void recurseCheckElementsListAdd(NodeInfo child, IntHashMap<List<NodeImpl>> eL) {
		List<NodeImpl> existing = eL.get(child.getFingerprint());
		if (existing != null && child instanceof NodeImpl && !existing.contains(child)) {
			existing.add((NodeImpl)child);
		}
		AxisIterator xIt = child.iterateAxis((byte) 3);
		NodeInfo potential;
		while ((potential = xIt.next()) != null) {
			recurseCheckElementsListAdd(potential, eL);
		}
	}

	/**
	 * Removal counterpart, used by delete and removeChildNode. Both call it with the root captured
	 * before detaching.
	 */
	private static void checkElementListRemove(NodeImpl old, DocumentImpl root) {
		try {
			Field field = DocumentImpl.class.getDeclaredField("elementList");
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			IntHashMap<List<NodeImpl>> eL = (IntHashMap<List<NodeImpl>>) field.get(root);
			if (eL != null) {
				recurseCheckElementsListRemove(old, eL);
			}
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
		}
	}

	/**
	 * Removes the node and its subtree from each cached per-name list they appear in.
	 */
	private static void recurseCheckElementsListRemove(NodeInfo child, IntHashMap<List<NodeImpl>> eL) {
		List<NodeImpl> existing = eL.get(child.getFingerprint());
		if (existing != null && child instanceof NodeImpl) {
			existing.remove((NodeImpl)child);
		}
		AxisIterator xIt = child.iterateAxis((byte) 3);
		NodeInfo potential;
		while ((potential = xIt.next()) != null) {
			recurseCheckElementsListRemove(potential, eL);
		}
	}
	

	/**
	 * The nearest binding for the URI wins: this element's own list first, then each element
	 * ancestor. Gives null when no element up to the top binds the URI.
	 */
	private static NamespaceBinding findNamespaceUp(ElementImpl e, String ns) {
		NamespaceBinding[] nb = e.getNamespaceList();
		if (nb != null) {
			for (NamespaceBinding b : nb) {
				if (b.getURI().equals(ns)) {
					return b;
				}
			}
		}
		NodeImpl parent = e.getParent();
		if (parent != null && parent.getNodeKind() == 1) {
			return findNamespaceUp((ElementImpl) parent, ns);
		}
		return null;
	}

	/*
	 * Seteaza valoarea nodului in functie de tipul obiectului
	 */
	private static void setValueObject(XMLFragment x, Object oValue) {
		// Dispatches on the Java type of the value. The text-like cases write the lexical form.
		// Only when the current annotation is 630 do they replace it with the matching built-in
		// type, adding bit 536870912 (0x20000000, the bit setNil sets) when isNilled is true.
		if (oValue != null) {
			/*
			 * Valoare la String
			 */
			if (oValue instanceof String) {
				x.replaceStringValue((String) oValue);
				if (x.getTypeAnnotation() == 630) {
					x.setTypeAnnotation(BuiltInAtomicType.STRING.getFingerprint() | (x.isNilled() ? 536870912 : 0));				
				}
			} else {
				/*
				 * BigDecimal valoare
				 */
				if (oValue instanceof BigDecimal) {
					// toPlainString avoids exponent notation: a BigDecimal of 1E+3 is written as
					// 1000.
					x.replaceStringValue(((BigDecimal) oValue).toPlainString());
					if (x.getTypeAnnotation() == 630) {
						x.setTypeAnnotation(BuiltInAtomicType.DECIMAL.getFingerprint() | (x.isNilled() ? 536870912 : 0));				
					}
				} else {
					/*
					 * BigInteger valoare
					 */
					if (oValue instanceof BigInteger) {
						x.replaceStringValue(((BigInteger) oValue).toString());
						if (x.getTypeAnnotation() == 630) {
							x.setTypeAnnotation(BuiltInAtomicType.INTEGER.getFingerprint() | (x.isNilled() ? 536870912 : 0));
						}
					} else {
						/*
						 * Double valoare
						 */
						if (oValue instanceof Double) {
							x.replaceStringValue(((Double) oValue).toString());
							if (x.getTypeAnnotation() == 630) {
								x.setTypeAnnotation(BuiltInAtomicType.DOUBLE.getFingerprint() | (x.isNilled() ? 536870912 : 0));
							}
						} else {
							/*
							 * Float valoare
							 */
							if (oValue instanceof Float) {
								x.replaceStringValue(((Float) oValue).toString());
								if (x.getTypeAnnotation() == 630) {
									x.setTypeAnnotation(BuiltInAtomicType.FLOAT.getFingerprint() | (x.isNilled() ? 536870912 : 0));
								}
							} else {
								/*
								 * Boolean valoare
								 */
								if (oValue instanceof Boolean) {
									x.replaceStringValue(((Boolean) oValue).toString());
									if (x.getTypeAnnotation() == 630) {
										x.setTypeAnnotation(BuiltInAtomicType.BOOLEAN.getFingerprint() | (x.isNilled() ? 536870912 : 0));
									}
								} else {
									/*
									 * QName
									 */
									if (oValue instanceof QName) {
										// QName values go through setValue overloads that also
										// declare the namespace the prefix needs.
										x.setValue((QName) oValue);
									} else {
										/*
										 * QName s9api
										 */
										if (oValue instanceof net.sf.saxon.s9api.QName) {
											x.setValue((net.sf.saxon.s9api.QName) oValue);					
										} else {
											/*
											 * XdmNode
											 */
											if (oValue instanceof XdmNode) {
												x.setValue((XdmNode) oValue);					
											}	else {
												// XdmNode and XdmAtomicValue are tested before their
												// supertype XdmValue, so the more specific overloads
												// win. Anything unmatched throws.
												if (oValue instanceof XdmAtomicValue) {
													x.setValue((XdmAtomicValue) oValue);
												} else {
													if (oValue instanceof XdmValue) {
														x.setValue((XdmValue) oValue);
													} else {
														if (oValue instanceof AtomicValue) {
															x.setValue((AtomicValue) oValue);
														} else
															throw new RuntimeException("Unexpected type on setValueObject(Object)");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			// A null value clears the text and leaves the annotation alone.
			x.replaceStringValue("");
		}
	}
	
	/**
	 * Hash code si egalitate ale implementarii de baza a nodului
	 */

	public synchronized int objHashCode() {
		// Base-class hash and equality, bypassing the structural hashCode and equals that this
		// class defines.
		return super.hashCode();
	}
	
	public boolean objEquals(Object obj) {
		return super.equals(obj);
	}
	
	/**
	 * Creates an imaginary DocumentImpl, makes it this element's raw parent and document element,
	 * and inserts this element at its start. The configuration comes from the child being copied,
	 * else from the container, else from the static container. The document is returned so callers
	 * can set base, system id and lang on it.
	 */
	private DocumentImpl initOrphanParent(XMLFragment child) {
		DocumentImpl di = new DocumentImpl();
		di.setImaginary(true);
		setRawParent(di);

		if (child != null) {
			di.setConfiguration(child.getConfiguration());
		} else {
			if (dts != null && dts.getConfiguration() != null) {
				di.setConfiguration(dts.getConfiguration().getUnderlyingConfiguration());
			} else {
				di.setConfiguration(DTSContainer.getStaticContainer().getConfiguration().getUnderlyingConfiguration());
			}
		}

		di.setDocumentElement(this);
		di.insertChildren(new NodeInfo[] {this}, true, INSERT_CHILDREN_INHERIT);
		return di;
	}
	
	/*
	 * Geterele si Setterele referitoare la arbore
	 */

	/**
	 * Element xml fara parinte real, atasat unui document imaginar.
	 * @param dts 
	 */
	public XMLFragment(DTSContainer dts) {
		// Standalone element under a fresh imaginary document, with no name yet.
		super();
		this.dts  = dts;
		initOrphanParent(null);
	}

	public XMLFragment(XMLFragment xn) {
		super();
		// Copy of xn in xn's container. A null xn yields an element with no parent document at
		// all, since copyProps does nothing for null.
		copyProps(xn != null ? xn.getContainer() : null, xn);
	}

	/*
	 * Stergere element
	 */
	@Override
	public void delete() {
		// An empty collection replaces a missing one before deletion, so attribute reads on the
		// detached element still find a collection.
		if (gsetAttributeCollection() == null) {
			setAttributeList(AttributeCollectionImpl.EMPTY_ATTRIBUTE_COLLECTION);
		}

		// All bindings in scope are gathered before super.delete cuts the ancestors off, then
		// declared on the element itself. The detached element therefore still resolves every
		// prefix it used.
		List<NamespaceBinding> allNS = new LinkedList<>();
		collectNamespaces(allNS, this);

		// Parent and physical root are captured first, because after super.delete they can no
		// longer be reached. They drive hash propagation and element-list removal.
		NodeImpl parent = getParent();
		DocumentImpl parentRoot = getPhysicalRoot();

		super.delete();

		setNamespaceList(allNS.toArray(new NamespaceBinding[0]));

		// With tracking on, the reset is pushed to the former parent explicitly, since resetHash
		// would look at the now-missing parent.
		if (isChangeHashEnabled()) {
			this.resetHashOnNodeAndUpdateParentNode(parent);
		} else {
			resetHash();
		}
		checkElementListRemove(this, parentRoot);
	}

	/**
	 * Nearest first: this element's bindings, then each ancestor's. A shadowed prefix appears more
	 * than once.
	 */
	public List<NamespaceBinding> getInScopeNamespaces() {
		List<NamespaceBinding> allNS = new LinkedList<>();
		collectNamespaces(allNS, this);
		return allNS;
	}

	/**
	 * Recursion ends at the top, or at the first node whose getDeclaredNamespaces returns null;
	 * that node's ancestors are then not visited.
	 */
	private static void collectNamespaces(List<NamespaceBinding> allNS, NodeInfo e) {
		NamespaceBinding[] nb = e.getDeclaredNamespaces(new NamespaceBinding[0]);
		if (nb == null) {
			return;
		}
		
		for (NamespaceBinding b : nb) {
			allNS.add(b);
		}
		
		NodeInfo parent = e.getParent();
		if (parent != null) {
			collectNamespaces(allNS, parent);
		}
	}
	
	@Override
	public XMLFragment clone() {
		return new XMLFragment(this);
	}

	/**
	 * Copy in another container. setChildrenClone calls this overload reflectively, so each
	 * subclass must declare its own public clone(DTSContainer).
	 */
	public XMLFragment clone(DTSContainer dts) {
		return new XMLFragment(dts, this);
	}

	public XMLFragment(DTSContainer dts, XMLFragment xn) {
		super();
		copyProps(dts, xn);
	}

	/*
	 * Constructor utilizat la instantierea clasei descendent
	 */
	public XMLFragment(DTSContainer dts, String tagName, NamespaceBinding namespace) {
		// These convenience constructors build a javax QName and delegate to the QName
		// constructor. Empty strings stand for no namespace or no prefix.
		this(dts, new QName(namespace.getURI(), tagName, namespace.getPrefix()));
	}

	public XMLFragment(DTSContainer dts, String tagName, String namespaceURI) {
		this(dts, new QName(namespaceURI, tagName, ""));
	}

	public XMLFragment(DTSContainer dts, String tagName) {
		this(dts, new QName("", tagName, ""));
	}

	public XMLFragment(DTSContainer dts, String tagName, String prefix, String namespaceURI) {
		this(dts, new QName(namespaceURI, tagName, prefix));
	}

	/**
	 * The imaginary parent is created before the name is set. setNodeName then has a name pool and
	 * a place to declare the prefix binding, even when dts is null.
	 */
	public XMLFragment(DTSContainer dts, QName qName) {
		super();
		this.dts = dts;
		initOrphanParent(null);
		setNodeName(qName);
	}
		
	@Override
	public Configuration getConfiguration() {
		// Lookup order: the container's processor, then the physical root's configuration. Gives
		// null when neither exists.
		if (dts != null) {
			Processor xp = dts.getConfiguration();
			if (xp != null)
				return xp.getUnderlyingConfiguration();
		}
		DocumentImpl doc = getPhysicalRoot();
		if (doc != null) {
			return doc.getConfiguration();
		}
		return null;
	}

	@Override
	public NamePool getNamePool() {
		// Tries the container's name pool, then the physical root's, then the static container's.
		// It throws only if all three are missing.
		NamePool np = null;
		if (dts != null && dts.getConfiguration() != null) np = dts.getConfiguration().getUnderlyingConfiguration().getNamePool();
		if (np != null) return np;
		DocumentImpl doc = getPhysicalRoot();
		if (doc != null && doc.getConfiguration() != null) 
			np = doc.getNamePool();
		if (np != null) return np;
		np = DTSContainer.getStaticContainer().getConfiguration().getUnderlyingConfiguration().getNamePool();
		if (np != null) return np;
		throw new RuntimeException("getNamePool() internal error");		
	}

	/*
	 * Is not serialized !
	 */
	protected XBRLRelationshipPointImpl getRelPointImpl() {
		// Only the add* relationship methods create it, on first use. The query methods test
		// relPoint directly and return empty results instead of creating it.
		if (relPoint == null) {
			relPoint = new XBRLRelationshipPointImpl(this); 
		}
		return relPoint;
	}

	/*
	 * Copii proprietati
	 */
	private void copyProps(DTSContainer dts, XMLFragment xf)  {
		// Element content is copied first and parent context second. copyPropsParent then replaces
		// the raw parent that copyPropsElem borrowed from the source with a fresh imaginary
		// document.
		if (xf != null) {
			copyPropsElem(dts, xf);
			copyPropsParent(xf);
		}
	}

	private void copyPropsElem(DTSContainer dts, XMLFragment xf) {
		// An explicit container wins; otherwise the copy stays in the source's container.
		if (dts != null) {
			this.dts  = dts;
		} else {
			this.dts  = xf.dts;
		}
		
		// The copy temporarily shares the source's raw parent. It is replaced when the copy gets
		// its own imaginary document or is inserted into a parent.
		setRawParent(xf.getRawParent());
		cachedHash = null;
		// The same container means the same name pool, so the name code can be reused. Otherwise
		// the name is allocated again through setNodeName.
		if (this.dts  == xf.dts ) {
			setNameCode(xf.getNameCode());
		} else {
			setNodeName(xf.getNodeName());
		}
		setNamespaceList(xf.getNamespaceList());
		// Children are deep-copied with the same container argument. It may be null, in which case
		// each child keeps its source's container.
		setChildrenClone(dts, xf.getChildren());
		AttributeCollectionImpl xfAttrs = (AttributeCollectionImpl) xf.getAttributeList();
		for (int i=0; i< xfAttrs.getLength();i++) {
			if (!xfAttrs.isDeleted(i)) {
				// Attributes are added with tracking switched off, so each addAttribute does not
				// reset the half-built copy's hash. The finally block restores the flag even if
				// adding throws.
				if (this.dts == xf.dts) {
					boolean oldChangeHashState = bChangeHashEnabled;
					bChangeHashEnabled = false;
					try {addAttribute(xfAttrs.getTypeAnnotation(i), xfAttrs.getLocalName(i),xfAttrs.getValue(i),xfAttrs.getPrefix(i),xfAttrs.getURI(i));
					} finally {
						bChangeHashEnabled = oldChangeHashState;
					}
				} else {
					// Across containers, the attribute's type is looked up by the low 20 bits of
					// its name code. An unknown type is registered into the super schema when its
					// namespace is one of that schema's target namespaces; the type is used either
					// way.
					boolean adaugat = false;
					/*
					 * Se testeaza tipuri speciale
					 */
					SimpleType at = xfAttrs.getTypeAnnotation(i);
					if (at != null) {
						Configuration cOld = getConfiguration();
						if (cOld instanceof EnterpriseConfiguration) {
							EnterpriseConfiguration ecOld = (EnterpriseConfiguration) cOld;
							
							SchemaType st = ecOld.getSchemaType(at.getNameCode() & 0xfffff);
							if (st == null) {
								PreparedSchema schema = ecOld.getSuperSchema();
								Set<String> targetNS = schema.getTargetNamespaces();
								String ns = at.getTargetNamespace();
								if (targetNS.contains(ns)) {
									if (ns.equals("http://ns.saxonica.com/anonymous-type")) {
										schema.addAnonymousType(at);
									} else {
										schema.addType(at);
									}
								}
								st = at;
							}
							 
							addAttribute(st,xfAttrs.getLocalName(i),xfAttrs.getValue(i),xfAttrs.getPrefix(i),xfAttrs.getURI(i));
							adaugat = true;
						}
					}
					// Without an enterprise configuration or a type annotation, the attribute is
					// copied as anyAtomicType.
					if (!adaugat) {
						addAttribute(BuiltInAtomicType.ANY_ATOMIC,xfAttrs.getLocalName(i),xfAttrs.getValue(i),xfAttrs.getPrefix(i),xfAttrs.getURI(i));
					}
				}
			}
		}
		setRawSequenceNumber(xf.getRawSequenceNumber());
		// In the same container, the annotation is copied along with the nilled bit. Across
		// containers it is copied only when both configurations are enterprise ones sharing one
		// name pool, and the type is registered in the new super schema when needed. Differing
		// pools throw; in every other case the default annotation stays.
		if (this.dts  == xf.dts ) {
			setTypeAnnotation(xf.getTypeAnnotation() | (xf.isNilled() ? 536870912 : 0));
		} else {
			int ta = xf.getTypeAnnotation();
			Configuration cOld = xf.getConfiguration();
			if (cOld instanceof EnterpriseConfiguration) {
				EnterpriseConfiguration ecOld = (EnterpriseConfiguration) cOld;
				SchemaType st = ecOld.getSchemaType(ta & 0xfffff);
				if (st != null) {
					Configuration cNew = getConfiguration();
					if (cNew instanceof EnterpriseConfiguration) {
						if (getNamePool() == xf.getNamePool()) {
							EnterpriseConfiguration ecNew = (EnterpriseConfiguration) cNew;
							if (ecNew.getSchemaType(ta & 0xfffff) != null) {
								setTypeAnnotation(ta | (xf.isNilled() ? 536870912 : 0));
							} else {
								PreparedSchema schema = ecNew.getSuperSchema();
								Set<String> targetNS = schema.getTargetNamespaces();
								String ns = st.getTargetNamespace();
								if (targetNS.contains(ns)) {
									if (ns.equals("http://ns.saxonica.com/anonymous-type")) {
										schema.addAnonymousType(st);
									} else {
										schema.addType(st);
									}
									setTypeAnnotation(ta | (xf.isNilled() ? 536870912 : 0));
								}
							}
						} else {
							throw new RuntimeException("Cannot copy elements from different name pools");
						}
					}
				}
			}
		}
		// The copy has the same content, so the source's cached hash and tracking flag remain
		// valid for it.
		cachedHash = xf.cachedHash;
		bChangeHashEnabled = xf.bChangeHashEnabled;
		// Relationships are cloned so that they point at the copy instead of the source.
		if (xf.relPoint != null) {
			relPoint = XBRLRelationshipPointImpl.clone(xf.relPoint, this);
		}
	}

	/**
	 * Reads the source parent's bindings, base URI, system id and lang before a new imaginary
	 * document replaces that parent, then sets them on the new document. Lang is stored as user
	 * data under xml:lang, the key addChildNode reads. The copy therefore resolves base and
	 * prefixes as the original did.
	 */
	private void copyPropsParent(XMLFragment xf) {
		/*
		 * Se pastreaza namespace-urile, baza, systemId si limba parintelui
		 */
		List<NamespaceBinding> parentNS = null;
		String baseURI = null;
		String systemId = null;
		String lang = null;
		NodeImpl parent = xf.getParent();
		if (parent instanceof XMLFragment) {
			parentNS = getParentNamespaces(parent);
			baseURI = ((XMLFragment)parent).getBaseURI();
			systemId = ((XMLFragment)parent).getSystemId();
			lang = ((XMLFragment)parent).getLang();
		}
		DocumentImpl di = initOrphanParent(xf);
		if (baseURI != null) di.setBaseURI(baseURI);
		if (systemId != null) di.setSystemId(systemId);
		if (lang != null) di.setUserData("xml:lang", lang);
		if (parentNS != null) addParentNamespaces(this, parentNS);
	}

	/**
	 * Recopiere structura de noduri la obiectul curent.
	 * @param dts 
	 */
	public void setChildrenClone(DTSContainer dts, Collection<NodeInfo> newChildren) {
		// Clears the children, then rebuilds them. Fragments are copied through their own
		// clone(DTSContainer); text and comments are re-created from their string value. Other
		// node kinds are not copied.
		setChildren(null);
		for (NodeInfo s : newChildren) {
			if (s instanceof XMLFragment) {
				XMLFragment fNew;
				try {
					// A clone method inherited from a superclass would build an instance of the
					// wrong class, so a subclass that does not declare its own fails with a
					// RuntimeException. Any reflective failure is wrapped the same way.
					Method m = s.getClass().getMethod("clone",DTSContainer.class);
					if (!m.getDeclaringClass().equals(s.getClass())) {
						throw new RuntimeException("The class "+s.getClass()+" is missing a public clone(DTSContainer dts) method!");
					}
					fNew = (XMLFragment) m.invoke(s,dts);
					fNew.cachedHash = ((XMLFragment)s).cachedHash;
					fNew.bChangeHashEnabled = ((XMLFragment)s).bChangeHashEnabled;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				fNew.copyPropsElem(dts, (XMLFragment) s);
				insertChildren(new NodeInfo[] {fNew}, false, INSERT_CHILDREN_INHERIT);
			} else
			    if (s instanceof TextImpl) {
			    	TextImpl t = new TextImpl(s.getStringValue());
					insertChildren(new NodeInfo[] {t}, false, INSERT_CHILDREN_INHERIT);
				} else
					if (s instanceof CommentImpl) {
						CommentImpl c = new CommentImpl(s.getStringValue());
						insertChildren(new NodeInfo[] {c}, false, INSERT_CHILDREN_INHERIT);	
					}
		}
	}

	/**
	 * Serializes with the container's settings; markers for dead or orphan state follow the XML
	 * (see internalToString).
	 */
	@Override
	public String toString() {
		/*
		 * Serializare nod
		 */
		return internalToString(getContainer(), this);
	}

	/**
	 * Denumire in diagrama arborelui.
	 * @return
	 */
	public String getFriendlyName() {
		return String.format(Messages.getString("XMLFragment.0"),XMLTools.qnameToString3(getNodeName()));
	}
	/**
	 * Denumire in diagrama arborelui.
	 * @return
	 */
	public String getFriendlyName(int flags) {
		// The flags are not consulted; the result is the same as getFriendlyName().
		return String.format(Messages.getString("XMLFragment.0"),XMLTools.qnameToString3(getNodeName()));
	}

	/**
	 * Label in diagrama arborelui.
	 * @return
	 */
	public String getToolTipText() {
		// Wraps the name, as formatted by qnameToString2, in a minimal HTML body for tooltips.
		return  "<html><body><p>" + XMLTools.qnameToString2(getNodeName()) + "</p></body></html>";
	}

	/**
	 * Denumire in diagrama arborelui.
	 * @return
	 */
	public String getFriendlyName(int flags, LabelsProvider lp) {
		// SHORT_TEXT is checked before ELEMENT_ID, so when both are set only the short text is
		// built. The short text is the element's whole string value, which already includes
		// descendant text, followed by each child element's short text. For <a>x<b>y</b></a> the
		// result is "xy y".
		if ((flags & SHORT_TEXT) == SHORT_TEXT) {
			StringBuilder tt = new StringBuilder();
			tt.append(getStringValue());
			tt.append(" ");
			Iterator<XMLFragment> it = getElements();
			while (it.hasNext()) {
				XMLFragment f  = it.next();
				tt.append(f.getFriendlyName(SHORT_TEXT, lp));
				tt.append(" ");
			}
			return tt.toString().trim();
		} else
			if ((flags & ELEMENT_ID) == ELEMENT_ID) {
				// With ELEMENT_ID set and no id, StringBuilder.append(null) yields the text
				// "null".
				StringBuilder tt = new StringBuilder();
				tt.append(getId());
				return tt.toString().trim();
			} else
				return String.format(Messages.getString("XMLFragment.0"),XMLTools.qnameToString3(getNodeName()));
	}

	/**
	 * Returneaza XPath catre nodul radacina
	 * @return
	 */
	public String getXPathToRoot() {
		return getXPathToNode(this);
	}

	/**
	 * The topmost fragment ancestor decides. Its system id is parsed as a URI: a malformed one
	 * throws, and a missing one yields the fixed URI below.
	 */
	public URI getContainerDocumentURI() {
		XMLFragment fp = getParentXBRL();
		if (fp != null && fp != this) {
			return fp.getContainerDocumentURI();
		}

		String systemId = getSystemId();
		if (systemId != null) {
			URI globalSchemaURI;
			try {
				globalSchemaURI = new URI(systemId);
			} catch (URISyntaxException e) {
				throw new RuntimeException("Internal error: URISyntaxException is ", e);
			}
			return globalSchemaURI;
		} else
			return URI.create("file:///Unknown");
	}

	public XBRLLocator generateLocatorToNode(XMLFragment xn) throws URISyntaxException {
		XBRLLocator loc = new XBRLLocator(xn, this);
		return loc;
	}

	/**
	 * Wraps this element itself, not its document, as an XdmNode.
	 */
	public XdmNode getDocument() {
		return new XdmNode(this);
	}

	/*
	 * Functii statice
	 * Serializare element xml
	 */
	public static String internalToString(DTSContainer dts, NodeImpl x) {
		// Serializes x with the container's default output properties, with an XML declaration
		// only for a DocumentImpl and with indentation suppressed. Markers for dead, deleted or
		// orphan nodes are appended after the XML. Serialization failures come back as text
		// instead of being thrown.
		if (x != null) {
			StringBuilder msg = new StringBuilder();
			if ((x instanceof XMLFragment && ((XMLFragment)x).isDead()) || x.isDeleted()) msg.append("\n[DEAD]");
			if (x instanceof XMLFragment && x.getParent() == null) msg.append("\n[ORPHAN]");

			// Name code 0 is what setNodeName(null) leaves; such nodes are described instead of
			// serialized.
			if (x.getNameCode() != 0) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Properties props = XmlFormater.getDefaultProperties(dts, null);
				props.setProperty("omit-xml-declaration", (x instanceof DocumentImpl ? "no" : "yes"));
				ToolsElem.setSupressIndentation(props);
				StreamResult result = new StreamResult(os);
				try {
					QueryResult.serialize(x, result, props);
					String xml;
					xml = new String(os.toByteArray(),"UTF-8");
					StringBuilder sb = new StringBuilder();
					// When this container property is true, namespace declarations are stripped
					// from the output.
					if (dts != null && Boolean.valueOf(dts.getProperties().getProperty("http://www.reportingstandard.com/properties/xml-remove-namespace-declarations"))) {
						sb.append(XMLTools.removeNamespaceDeclarations(xml));
					} else {
						sb.append(xml);
					}
					sb.append(msg.toString());
					return sb.toString();
				} catch (ClassCastException e) {
					return new RuntimeException("Internal error: ClassCastException is ", e).toString();
				} catch (XPathException e) {
					return new RuntimeException("Internal error: XPathException is ", e).toString();
				} catch (UnsupportedEncodingException e) {
					return new RuntimeException("Internal error: UnsupportedEncodingException is ", e).toString();
				} catch (Exception e) {
					StringBuilder sb = new StringBuilder();
					sb.append("Internal error: ");
					sb.append(e.getClass().getName());
					sb.append(" ");
					sb.append(e.getMessage());
					sb.append(msg.toString());
					return sb.toString();
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("Unnamed instance of ");
				sb.append(x.getClass().getName());
				sb.append(msg.toString());
				return sb.toString();
			}
		} else
			return "<null>";
	}

	/**
	 * Nu mai realizeaza nicio operatie.
	 */
	@Deprecated
	public static void moveNamespacesUp(XMLFragment xMovedTo, XMLFragment xMovedFrom, boolean bDeleteUndeclared) {
	}

	/**
	 * Sterge namespace-ul din nod.
	 *  
	 * @param x
	 * @param bdMovedFrom
	 */
	@SuppressWarnings("deprecation")
	private static void removeNamespace(XMLFragment x, NamespaceBinding bdMovedFrom) {
		// Rebuilds the list without the given binding. Bindings with an empty URI are dropped as
		// well.
		NamespaceBinding[] thisNS = x.getNamespaceList();
		if (thisNS != null && thisNS.length > 0) {
			x.setNamespaceList(null);
			for (int i=0; i< thisNS.length; i++) {
				NamespaceBinding bd = thisNS[i];
				if (bd.getURI().length() > 0 && !bdMovedFrom.equals(bd)) {
					x.addNamespace(bd);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void copy(Receiver out, int whichNamespaces, int locationId) throws XPathException {
		// Saxon copy hook. Type annotations are sent only when the options request them; otherwise
		// the element is sent as untyped and attributes as untypedAtomic.
		boolean copyTypeAnnotations = CopyOptions.includes(whichNamespaces, CopyOptions.TYPE_ANNOTATIONS);

		SchemaType typeCode = copyTypeAnnotations ? getSchemaType() : Untyped.getInstance();
		if (typeCode == null) {
			typeCode = Untyped.getInstance();
		}
		// A CopyInformee in the pipeline, when present, supplies the location id for this element.
		CopyInformee informee = (CopyInformee) out.getPipelineConfiguration().getComponent(CopyInformee.class.getName());
		if (informee != null) {
			locationId = informee.notifyElementNode(this);
		}
		out.startElement(new NameOfNode(this), typeCode, locationId, 0);
		// Children receive the options without the all-namespaces bits. Once this element has sent
		// every in-scope binding, children only need their own declarations.
		int aim = whichNamespaces & ~CopyOptions.ALL_NAMESPACES;

		// The declared array may end with null entries, so the loop stops at the first null.
		if ((whichNamespaces & CopyOptions.LOCAL_NAMESPACES) != 0) {
			for (NamespaceBinding ns : getDeclaredNamespaces(null)) {
				if (ns == null) {
					break;
				}
				out.namespace(ns, 0);
			}
		} else if ((whichNamespaces & CopyOptions.ALL_NAMESPACES) != 0) {
			NamespaceIterator.sendNamespaces(this, out);
			aim = aim | CopyOptions.LOCAL_NAMESPACES;
		}

		AttributeCollection asAtts = getAttributeList();
		Configuration config;
		if (getContainer() != null) {
			config = getContainer().getConfiguration().getUnderlyingConfiguration();
		} else {
			config = null;
		}
		// No container counts as expanding defaults, so in that case all attributes are copied.
		boolean expandDefaults = config == null || config.getParseOptions().isExpandAttributeDefaults();
		if (asAtts != null) {
			for (int i = 0; i < asAtts.getLength(); i++) {
				// atributele cu valoare implicita (bitul 8) se copiaza doar daca se extind valorile implicite
				if (!expandDefaults && (asAtts.getProperties(i) & 8) == 8) {
					continue;
				}
				NodeName name = asAtts.getNodeName(i);
				if (name != null) {
					int props = asAtts.getProperties(i);
					SimpleType type = BuiltInAtomicType.UNTYPED_ATOMIC;
					if (copyTypeAnnotations) {
						type = asAtts.getTypeAnnotation(i);
						if (type == null) {
							type = BuiltInAtomicType.UNTYPED_ATOMIC;
						}
					}
					out.attribute(name, type, asAtts.getValue(i), 0, props);
				}
			}
		}
		out.startContent();
		NodeImpl next = getFirstChild();
		while (next != null) {
			next.copy(out, aim, locationId);
			next = next.getNextSibling();
		}
		out.endElement();
	}

	@Override
	public DTSContainer getContainer() {
		return dts;
	}

	/**
	 * Empty text gives the empty sequence, so an empty element and an element with no value look
	 * alike. Element-only complex content gives null; otherwise the atomized typed value is
	 * wrapped.
	 */
	public XdmValue getValue() {
		if (getStringValueCS().length() == 0) {
			return XdmEmptySequence.getInstance();
		} else {
			SchemaType dt =  getSchemaType();
			if (dt instanceof UserComplexType) {				
				UserComplexType uct = (UserComplexType) dt;
				if (!uct.isSimpleContent() && !uct.isMixedContent() && !uct.isEmptyContent()) {
					return null;
				}
			}
			try {
				return XdmValue.wrap(atomize());
			} catch (XPathException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Untyped or string content is resolved as prefix:local against this element's bindings. A
	 * typed QName value is taken as it is; empty or other values give null.
	 */
	public QName getQNameValue() {
		XdmValue xv = getValue();
		if (xv != null) {
			if (xv.getUnderlyingValue() instanceof UntypedAtomicValue || xv.getUnderlyingValue() instanceof StringValue) {
				String tst = null;
				if (xv.getUnderlyingValue() instanceof UntypedAtomicValue)
					tst = ((UntypedAtomicValue)xv.getUnderlyingValue()).getStringValue();
				else			
					tst = ((StringValue)xv.getUnderlyingValue()).getStringValue();			
				return XMLTools.javaxQName(tst, this);
			} else
				if (xv == XdmEmptySequence.getInstance()) {
					return null;
				} else
					if (xv.getUnderlyingValue() instanceof QualifiedNameValue) {
						return new QName(((QNameValue)xv.getUnderlyingValue()).getNamespaceURI(),
								((QNameValue)xv.getUnderlyingValue()).getLocalName(),
								((QNameValue)xv.getUnderlyingValue()).getPrefix());
					}
		}
		return null;
	}

	/**
	 * Text content goes through Boolean.valueOf, so only "true" in any letter case gives true, and
	 * "1" gives false. A typed boolean uses its effective value; anything else gives false.
	 */
	public boolean getBooleanValue() {		
		XdmValue xv = getValue();
		if (xv != null) {
			if (xv.getUnderlyingValue() instanceof UntypedAtomicValue || xv.getUnderlyingValue() instanceof StringValue) {
				String tst = null;
				if (xv.getUnderlyingValue() instanceof UntypedAtomicValue)
					tst = ((UntypedAtomicValue)xv.getUnderlyingValue()).getStringValue();
				else			
					tst = ((StringValue)xv.getUnderlyingValue()).getStringValue();	
				return Boolean.valueOf(tst);
			} else
				if (xv == XdmEmptySequence.getInstance()) {
					return false;
				} else				
					if (xv.getUnderlyingValue() instanceof BooleanValue) {
						return ((BooleanValue)xv.getUnderlyingValue()).effectiveBooleanValue();
					}
		}
		return false;
	}

	/**
	 * Returneaza continut child text.
	 * @return
	 */
	public String getChildStringValue() {
		// Only direct text children count: <a>x<b>y</b>z</a> gives xz, where getStringValue would
		// give xyz.
		StringBuilder sb = new StringBuilder();
		AxisIterator it = iterateAxis((byte) 3);
		NodeInfo n = null;
		do {
			n = it.next();
			if (n != null) {
				if (n.getNodeKind() == 3) {
					sb.append(n.getStringValue());
				}
			}
		} while (n != null);
		return sb.toString();
	}

	@Override
	public String getStringValue() {
		return super.getStringValue();
	}

	/**
	 * null is stored as empty text.
	 */
	public void setValue(String sValue) {
		replaceStringValue((sValue != null ? sValue : ""));
	}

	/**
	 * Unlike setValueObject, this replaces the annotation unconditionally with the given type and
	 * adds the nilled bit when isNilled is true.
	 */
	public void setValue(String sValue, BuiltInAtomicType at) {
		replaceStringValue((sValue != null ? sValue : ""));
		setTypeAnnotation(at.getFingerprint() | (isNilled() ? 536870912 : 0));						
	}	

	public void setValue(net.sf.saxon.s9api.QName qn) {
		if (qn != null) {
			prepareStringValueForQNameAndCheckNamespaces(qn.getNamespaceURI(), qn.getPrefix(), qn.getLocalName());
		} else {
			replaceStringValue("");
		}
	}
	/**
	 * Builds the lexical prefix:local form and makes sure the prefix is declared. An explicit
	 * prefix is used as given. Without one, nothing is prefixed when the default namespace is
	 * already the QName's URI. Otherwise the nearest ancestor binding with a non-empty prefix is
	 * reused, or a generated prefix such as pfx0 is taken.
	 */
	private void prepareStringValueForQNameAndCheckNamespaces(String uri, String prefix, String localName) {
		StringBuilder sb = new StringBuilder();
		boolean bUsed = false;
		if (prefix != null && !prefix.isEmpty()) {
			sb.append(prefix);
			sb.append(':');
		} else {
			String defaultNamespace = getNamespaceURI(prefix);
			if (defaultNamespace == null || !defaultNamespace.equals(uri)) {
				NamespaceBinding nb = findNamespaceUp(this, uri);
				if (nb != null && !nb.getPrefix().isEmpty()) {
					prefix = nb.getPrefix();
					sb.append(prefix);
					sb.append(':');
					bUsed = true;
				} else {
					prefix = generatePrefix(uri);
					sb.append(prefix);
					sb.append(':');
				}
			}
		}
		sb.append(localName);
		replaceStringValue(sb.toString());
		// A reused binding is already in scope. Otherwise the binding is declared here, except in
		// the no-prefix, no-namespace case; a null URI throws.
		if (!bUsed) {
			if (uri != null)
				if (prefix.isEmpty() && uri.isEmpty()) {
					/*
					 * Default namespace
					 */
				} else {					
					addNamespace(new NamespaceBinding(prefix,uri));
				}
			else
				throw new RuntimeException("Can't add a QName value to a node when the QName namespace is null");
		}
		// As in setValueObject, the annotation is replaced only when it is 630, here by xs:QName.
		if (getTypeAnnotation() == 630) {
			setTypeAnnotation(BuiltInAtomicType.QNAME.getFingerprint() | (isNilled() ? 536870912 : 0));
		}						
	}

	public void setValue(QName qn) {
		if (qn != null) {
			prepareStringValueForQNameAndCheckNamespaces(qn.getNamespaceURI(), qn.getPrefix(), qn.getLocalPart());
		} else {
			replaceStringValue("");
		}
	}

	public void setValue(XdmAtomicValue av) {
		if (av != null) {
			setValueObject(this, av.getValue());
		} else
			replaceStringValue("");
	}

	/**
	 * Existing text is cleared, then the node's underlying NodeImpl is appended as a child through
	 * addChildNode, with the id and namespace bookkeeping that method brings.
	 */
	public void setValue(XdmNode xn) {
		replaceStringValue("");
		if (xn != null) {
			NodeImpl x = (NodeImpl) xn.getUnderlyingNode();
			if (x != null) {
				addChildNode(this, x);
			}
		}
	}

	/**
	 * Nodes in the sequence are appended as children, and each atomic item is written with
	 * setValue(AtomicValue). Each write replaces the text, so only the last atomic item remains.
	 */
	public void setValue(XdmValue value) {		
		if (value != null) {
			if ((value instanceof XdmAtomicValue)) {
				setValue((XdmAtomicValue)value);
			} else {
				replaceStringValue("");
				Sequence xv = value.getUnderlyingValue();
				SequenceIterator it;
				try {
					for (it = xv.iterate(); ; ) {
						Item next = it.next();
						if (next == null) {
							break;
						}
						if (next instanceof NodeImpl) {
							addChildNode(this, (NodeImpl)next);
						} else {
							setValue((AtomicValue)next);
						}
					}
				} catch (XPathException e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			replaceStringValue("");
		}
	}
	
	/**
	 * Seteaza valoare cu o valoare AtomicValue Saxon
	 * 
	 * @param value
	 */
	public void setValue(AtomicValue value) {
		// Writes the lexical form and, when the annotation is 630, sets the matching built-in
		// type, adding the nilled bit when isNilled is true. Int64Value and BigIntegerValue both
		// map to xs:integer. Types not listed, such as FloatValue, throw.
		if (value != null) {
			if (value instanceof StringValue) {
				replaceStringValue(value.getStringValue());
				if (getTypeAnnotation() == 630) {
					setTypeAnnotation(BuiltInAtomicType.STRING.getFingerprint() | (isNilled() ? 536870912 : 0));						
				}
			} else
				if (value instanceof QNameValue) {
					QNameValue qn = (QNameValue)value;
					replaceStringValue(qn.getStringValue());
					String prefix = qn.getPrefix();
					// The binding is declared only when the QName's prefix does not already
					// resolve to its URI here.
					String defaultNamespace = getNamespaceURI(prefix);
					if (defaultNamespace == null || !defaultNamespace.equals(qn.getNamespaceURI()))
						addNamespace(new NamespaceBinding(qn.getPrefix(), qn.getNamespaceURI()));
					if (getTypeAnnotation() == 630) {
						setTypeAnnotation(BuiltInAtomicType.QNAME.getFingerprint() | (isNilled() ? 536870912 : 0));
					}
				} else
					if (value instanceof DecimalValue) {
						replaceStringValue(((DecimalValue)value).getStringValue());
						if (getTypeAnnotation() == 630) {
							setTypeAnnotation(BuiltInAtomicType.DECIMAL.getFingerprint() | (isNilled() ? 536870912 : 0));
						}
					} else
						if (value instanceof DoubleValue) {
							replaceStringValue(((DoubleValue)value).getStringValue());
							if (getTypeAnnotation() == 630) {
								setTypeAnnotation(BuiltInAtomicType.DOUBLE.getFingerprint() | (isNilled() ? 536870912 : 0));
							}
						} else
							if (value instanceof DateTimeValue) {
								replaceStringValue(((DateTimeValue)value).getStringValue());
								if (getTypeAnnotation() == 630) {
									setTypeAnnotation(BuiltInAtomicType.DATE_TIME.getFingerprint() | (isNilled() ? 536870912 : 0));
								}
							} else
								if (value instanceof DateValue) {
									replaceStringValue(((DateValue)value).getStringValue());
									if (getTypeAnnotation() == 630) {
										setTypeAnnotation(BuiltInAtomicType.DATE.getFingerprint() | (isNilled() ? 536870912 : 0));
									}
								} else
									if (value instanceof Int64Value) {
										replaceStringValue(((Int64Value)value).getStringValue());
										if (getTypeAnnotation() == 630) {
											setTypeAnnotation(BuiltInAtomicType.INTEGER.getFingerprint() | (isNilled() ? 536870912 : 0));
										}
									} else
										if (value instanceof BigIntegerValue) {
											replaceStringValue(((BigIntegerValue)value).getStringValue());
											if (getTypeAnnotation() == 630) {
												setTypeAnnotation(BuiltInAtomicType.INTEGER.getFingerprint() | (isNilled() ? 536870912 : 0));
											}
										} else
											if (value instanceof BooleanValue) {
												replaceStringValue(((BooleanValue)value).getStringValue());
												if (getTypeAnnotation() == 630) {
													setTypeAnnotation(BuiltInAtomicType.BOOLEAN.getFingerprint() | (isNilled() ? 536870912 : 0));
												}
											} else 
												if (value instanceof Base64BinaryValue) {
													replaceStringValue(((Base64BinaryValue)value).getStringValue());
													if (getTypeAnnotation() == 630) {
														setTypeAnnotation(BuiltInAtomicType.BASE64_BINARY.getFingerprint() | (isNilled() ? 536870912 : 0));
													}
												} else
													if (value instanceof GMonthDayValue) {
														replaceStringValue(((GMonthDayValue)value).getStringValue());
														if (getTypeAnnotation() == 630) {
															setTypeAnnotation(BuiltInAtomicType.G_MONTH_DAY.getFingerprint() | (isNilled() ? 536870912 : 0));
														}
													} else
														if (value instanceof GMonthValue) {
															replaceStringValue(((GMonthValue)value).getStringValue());
															if (getTypeAnnotation() == 630) {
																setTypeAnnotation(BuiltInAtomicType.G_MONTH.getFingerprint() | (isNilled() ? 536870912 : 0));
															}
														} else
															if (value instanceof GDayValue) {
																replaceStringValue(((GDayValue)value).getStringValue());
																if (getTypeAnnotation() == 630) {
																	setTypeAnnotation(BuiltInAtomicType.G_DAY.getFingerprint() | (isNilled() ? 536870912 : 0));
																}
															} else
																if (value instanceof GYearMonthValue) {
																	replaceStringValue(((GYearMonthValue)value).getStringValue());
																	if (getTypeAnnotation() == 630) {
																		setTypeAnnotation(BuiltInAtomicType.G_YEAR_MONTH.getFingerprint() | (isNilled() ? 536870912 : 0));
																	}
																} else
																	if (value instanceof GYearValue) {
																		replaceStringValue(((GYearValue)value).getStringValue());
																		if (getTypeAnnotation() == 630) {
																			setTypeAnnotation(BuiltInAtomicType.G_YEAR.getFingerprint() | (isNilled() ? 536870912 : 0));
																		}
																	} else
																		if (value instanceof TimeValue) {
																			replaceStringValue(((TimeValue)value).getStringValue());
																			if (getTypeAnnotation() == 630) {
																				setTypeAnnotation(BuiltInAtomicType.TIME.getFingerprint() | (isNilled() ? 536870912 : 0));
																			}
																		} else {
																		throw new RuntimeException("Unexpeted type on setValueObject(AtomicValue)");

																	}
		} else {
			replaceStringValue("");
		}
	}	

	
	/**
	 * Built from the name code on each call, so every caller gets a new QName object.
	 */
	public QName getNodeName() {
		String lName = getLocalPart();
		if (lName == null) {
			return null;
		}
		
		return new QName(getURI(), lName, getPrefix());
	}
	
	/**
	 * Work is done only when the allocated name code differs from the current one. The prefix is
	 * declared unless it already resolves to the namespace here. If adding the binding is refused
	 * with IllegalArgumentException, the prefix's existing binding is removed and the new one
	 * added. A null name sets name code 0.
	 */
	public void setNodeName(QName qn) {
		if (qn != null) {
			String prefix = qn.getPrefix();

			String namespace = qn.getNamespaceURI();
			int n = getNamePool().allocate(prefix, namespace, qn.getLocalPart());
			if (n != this.getNameCode()) {
				String defaultNamespace = getURIForPrefix(prefix, true);
				if (defaultNamespace == null || !defaultNamespace.equals(namespace)) {
					try {
						addNamespace(this, new NamespaceBinding(prefix, namespace));
					} catch(IllegalArgumentException e){
						removeNamespace(this, new NamespaceBinding(prefix, defaultNamespace));
						addNamespace(this, new NamespaceBinding(prefix, namespace));
					}
				}
				setNameCode(n);
			}
		} else {
			setNameCode(0);
		}
		/*
		 * Invalidare cache daca exista
		 */
		if (cachedHash != null) {
			// Any cached hash is dropped, since the name is part of it.
			resetHash();
		}
	}
	
	/**
	 * Runs onParentChanged when Saxon re-initialises this element under a different parent, so the
	 * id tables follow the move.
	 */
	@Override
	public void initialise(NodeName nameCode, SchemaType type, AttributeCollectionImpl atts, NodeInfo parent, int sequence) {
		NodeImpl oldParent = getParent();
        super.initialise(nameCode, type, atts, parent, sequence);
        if (oldParent != parent) {
        	onParentChanged(this,oldParent, parent);
        }
	}

	/**
	 * A document root node loses its XBRLDocument link. An element with an id is removed from the
	 * old parent's document table and added to the new parent's.
	 */
	private final static void onParentChanged(XMLFragment x, NodeInfo oldParent, NodeInfo newParent) {
		if (oldParent == newParent) return;

		if (x instanceof XBRLDocumentRootNode) {
			((XBRLDocumentRootNode)x).setRootDocument(null);
		}

		String id = x.getId();
		if (id != null) {
			if (oldParent instanceof XMLFragment) {
				XBRLDocument xDoc = ((XMLFragment)oldParent).getParentDocument();
				if (xDoc != null) {
					xDoc.removeIdOfElement(id, x);
				}
			}
			if (newParent instanceof XMLFragment) {
				XBRLDocument xDoc = ((XMLFragment)newParent).getParentDocument();
				if (xDoc != null) {
					xDoc.addIdOfElement(x, id);
				}
			}
		}
	}
	
	public String getId() {
		return getAttributeValue(idQName.getNamespaceURI(), idQName.getLocalPart());
	}
	
	/**
	 * Seteaza un ID unic elementului in document.
	 * 
	 * @param sId
	 * @throws XBRLInconsistentDTSException in cazul in care id-ul nu este valid sau nu poate fi eliminat
	 */
	public void setId(String sId) throws XBRLInconsistentDTSException {
		// The attribute is changed first. The container then fires the change event with the old
		// and new ids, which the listener registered in setAttributeId uses to update the root's
		// id table.
		String oldId = setAttributeId(sId);		
		DTSContainer dts = getContainer();
		if (dts != null) {
			dts.fireChangeIdEvent(this, oldId, sId);
		}
	}

	
	/**
	 * An unchanged id does nothing. A new id must be a valid NCName, else code 18 is thrown (for
	 * example for 1abc, which starts with a digit). The first id given to an element that has a
	 * container registers a listener on its physical root. A null id is refused with code 29 while
	 * any relationship touches the element; otherwise the attribute is removed. Returns the
	 * previous id.
	 */
	private String setAttributeId(String sId) throws XBRLInconsistentDTSException {
		String oldId = getId();
		if (sId != null) {
			if (!sId.equals(oldId)) {
				if (NameChecker.isValidNCName(sId)) {
					XBRLAttribute.addAttribute(this, BuiltInAtomicType.ID, idQName, sId);
					if (oldId == null && getContainer() != null) {
						DocumentImpl docImpl = getPhysicalRoot();
						// The listener reacts only to events whose source is this element. It
						// moves the entry in the current physical root's table from the old id to
						// the new one, or just removes it when the new id is null.
						getContainer().addChangeIdListener(docImpl, new PropertyChangeListener() {
							
							@Override
							public void propertyChange(PropertyChangeEvent evt) {
								if (evt.getSource() == XMLFragment.this) {
									Object newId = evt.getNewValue();
									Object oldId = evt.getOldValue();
									Map<String, NodeInfo> table = XBRLDocument.getOrCreateTableId(getPhysicalRoot());
									if (newId != null) {
										if (oldId != null) {
											table.remove(oldId);
										}
										table.put(newId.toString(), XMLFragment.this);
									} else if (oldId != null) {
										table.remove(oldId);
									}
								}
							}
						});
					}
				} else {
					throw new XBRLInconsistentDTSException(18, sId);
				}
			}
		} else {
			/*
			 * Verificare relatii existente
			 */
			if (getNumberOfFromRelationships() + getNumberOfToRelationships() > 0) {
				throw new XBRLInconsistentDTSException(29);
			}			
			delAttribute(idQName);
		}
		return oldId;
	}
	
	/**
	 * Returneaza id-ul elementului; daca lipseste se genereaza unul nou,
	 * reincercand cat timp setId(String) esueaza cu codurile 4 sau 29.
	 */
	public String getOrGenerateId() {
		boolean bRepeat = true;
		
		String id = getId();
		// An existing non-empty id is returned as it is. Otherwise candidates come from the parent
		// document's generator, or from the static one. Failures with code 4 or 29, thrown
		// directly or as the cause of a RuntimeException, draw a new candidate. Other codes end
		// the loop and return the last candidate even though it was not set; other
		// RuntimeExceptions propagate.
		if (id == null || "".equals(id)) {
			while(bRepeat) {
				bRepeat = false; 
				XBRLDocument xDoc = getParentDocument();
				if (xDoc == null) {
					id = generateId();
				} else {
					id = xDoc.generateId();
				}		
				try {
					setId(id);
				} catch(XBRLInconsistentDTSException | RuntimeException e) {
					XBRLInconsistentDTSException xdtse = null;
					if (e instanceof RuntimeException) {
						Throwable t = ((RuntimeException)e).getCause();
						if (t instanceof XBRLInconsistentDTSException) {
							xdtse = (XBRLInconsistentDTSException) t;
						} else {
							throw (RuntimeException)e;
						}
					} else 
						if (e instanceof XBRLInconsistentDTSException) {
							xdtse = (XBRLInconsistentDTSException) e;
						}
					/*
					 * Re-incercare in cazul in care exista deja un id asemanator
					 */
					if (xdtse != null) {
						if (xdtse.getCode() == 4) {
							bRepeat = true;
						}
						if (xdtse.getCode() == 29) {
							bRepeat = true;
						}
					}
				}
			}
		}
		return id;
	}
	
	/**
	 * Gives id0, id1 and so on from the class-wide counter, which is shared by every element
	 * without a parent document.
	 */
	public static String  generateId() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(getIdNumber());
		return sb.toString();
	}

	synchronized private static int getIdNumber() {
		return idCounter++;
	}	

	/**
	 * Rezolva href fata de URI-ul de baza al nodului.
	 * 
	 * @param uriHref
	 * @return
	 */
	public URI resolveHRef(URI uriHref) {
		// Resolves against this element's base URI, then lets URITools normalise file-scheme
		// results.
		return resolveHRef(uriHref, this);
	}

	/**
	 * @see resolveHRef(URI uriHref)
	 * @param uriHref
	 * @param xo
	 * @return
	 */
	private static URI resolveHRef(URI uriHref, NodeInfo xo) {
		URI baseURI = URI.create(xo.getBaseURI());
		URI resolved = baseURI.resolve(uriHref);
		resolved = URI.create(URITools.fixFileSchemeURIToString(resolved));
		return resolved;
	}

	/**
	 * Returns the text after the first #: a.xsd#x1 gives x1, and no # gives the empty string.
	 */
	public static String getFragment(String sHRef) {
		int iPos = sHRef.indexOf('#');
		if (iPos >= 0) {
			return sHRef.substring(iPos + 1);
		} else
			return "";
	}

	/**
	 * Only the first iLen entries are declared.
	 */
	public void setNamespaceDeclarations(NamespaceBinding[] sp, int iLen) {
		/* Adaugare namespaces */
		for (int i = 0; i < iLen; i++) {
			addNamespace(sp[i]);
		}
	}

	/**
	 * Resolver over this element's bindings plus the shared static context.
	 */
	public NamespaceResolver getXPathNamespaceContext() {
		return new XMLFragmentNamespaceResolver(this, xNamespaces);
	}

	public XPathOnXMLFragment getXPath() {
		return new XPathOnXMLFragment(this);
	}

	/**
	 * Typed value of the attribute, from its type annotation, with QName-like values resolved
	 * through getXPathNamespaceContext. Gives null when the attribute is absent; an invalid
	 * lexical form becomes XBRLRuntimeException.
	 */
	public GroundedValue getAttributeGroundedValue(QName qn) {
		AttributeCollection attrs = getAttributeList();
		int iAttr = attrs.getIndex(qn.getNamespaceURI(), qn.getLocalPart());
		if (iAttr >= 0) {
			SimpleType st = attrs.getTypeAnnotation(iAttr);
			try {
				return st.getTypedValue(attrs.getValue(iAttr),getXPathNamespaceContext(), new ConversionRules()).reduce();
			} catch (ValidationException e) {
				XBRLValidationException uv = new XBRLValidationExceptionInvalidAttributeValue(XMLTools.qnameToString3(qn));
				throw new XBRLRuntimeException(uv.getMessage(),uv);
			}
		}
		return null;
	}

	/**
	 * A single atomic value is returned directly. A list value (AtomicArray) is flattened to one
	 * string value. Anything else, or a failed flattening, throws.
	 */
	public AtomicValue getAttributeAtomicValue(QName qn) {
		GroundedValue gv = getAttributeGroundedValue(qn);
		if (gv == null) {
			return null;
		}
		
		if (gv instanceof AtomicValue) {
			return (AtomicValue)gv;
		} else if (gv instanceof AtomicArray) {
			try {
				return new StringValue(gv.getStringValue());
			} catch (XPathException e) {
			}
		}		
		throw new RuntimeException("Attribute value of "+XMLTools.qnameToString3(qn)+" is not an AtomicValue. In fact it is an "+gv.getClass().getName()+" type.");		
	}

	public String getAttributeValue(QName qn) {
		AttributeCollection m_xmlAttributes = getAttributeList();
		int iAttr = m_xmlAttributes.getIndex(qn.getNamespaceURI(), qn.getLocalPart());
		if (iAttr >= 0) {
			return m_xmlAttributes.getValue(iAttr);
		}
		return null;
	}
	
	public boolean isAttribute(QName attr) {
		AttributeCollection m_xmlAttributes = getAttributeList();
		int iAttr = m_xmlAttributes.getIndex(attr.getNamespaceURI(), attr.getLocalPart());
		return iAttr >= 0;
	}
	
	/**
	 * Splits on the first colon and resolves the prefix here; no colon means the default
	 * namespace. An unbound prefix gives a null URI, which javax QName stores as the empty
	 * namespace.
	 */
	public QName getAttributeQNameValue(QName qn) {
		AttributeCollection m_xmlAttributes = getAttributeList();
		int iAttr = m_xmlAttributes.getIndex(qn.getNamespaceURI(), qn.getLocalPart());
		if (iAttr >= 0) {
			String v = m_xmlAttributes.getValue(iAttr).trim();
			String prefix;
			String localName;
			int i = v.indexOf(':');
			if (i >= 0) {
				prefix = v.substring(0, i);
				localName = v.substring(i+1);
			} else {
				prefix = "";
				localName = v;
			}
			String namespaceURI = getNamespaceURI(prefix);
			return new QName(namespaceURI, localName, prefix);
		}
		return null;
	}

	/**
	 * Trims the value and treats 1 as true; anything else goes through Boolean.valueOf, so 0 and
	 * yes give false. The default applies only when the attribute is absent.
	 */
	public boolean getAttributeBooleanValue(QName attrName, boolean bDef) {
		String v = getAttributeValue(attrName);
		if (v != null) {
			v = v.trim();
			if ("1".equals(v))
				v="true";
			return Boolean.valueOf(v);
		} else
			return bDef;
	}

	/**
	 * Construct a XBRLAttribute structure which is refering this node
	 */
	public XBRLAttribute getAttribute(QName attrName) {
		AtomicValue av = getAttributeAtomicValue(attrName);
		if (av != null) {
			return new XBRLAttribute(attrName, av);
		}
		return null;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		// In-scope resolution that includes the default namespace for the empty prefix.
		return getURIForPrefix(prefix, true);
	}

	@Override
	public String getPrefix(String namespaceURI) {
		// The static context is asked first, but a prefix starting with _rs__ is held back. A
		// prefix bound to the URI on this element wins, and the _rs__ prefix is returned only when
		// there is none. Example: the static context gives _rs__x and the element binds y, so the
		// result is y.
		String saxonPrefix = xNamespaces.getPrefix(namespaceURI);
		String fixedPrefix = null;
		if (saxonPrefix != null) {
			if (saxonPrefix.startsWith("_rs__")) {
				fixedPrefix = saxonPrefix;
				saxonPrefix = null;
			}
		}
		
		if (saxonPrefix == null) {
			Iterator<String> iterator = getPrefixes(namespaceURI);
			if (iterator.hasNext()) {
				saxonPrefix = iterator.next();
			}
		}
		if (saxonPrefix == null && fixedPrefix != null) {
			saxonPrefix = fixedPrefix;
		}
		return saxonPrefix;
	}

	public void addNamespace(String prefix, String namespaceURI) {
		addNamespace(new NamespaceBinding(prefix,namespaceURI));
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		Set<String> set = new LinkedHashSet<String>();
		if (namespaceURI != null) {
			XdmSequenceIterator it = getXPath().evaluateList("namespace::*").iterator();
			while (it.hasNext()) {
				NamespaceNode n = (NamespaceNode) ((XdmNode)it.next()).getUnderlyingNode();
				if (namespaceURI.equals(n.getStringValue())) {
					set.add(n.getLocalPart());					
				}
			}
		}
		return set.iterator();
	}

	public String getXPointerElementScheme() {
		return getXPointerElementScheme(this);
	}

	/**
	 * Construieste pointerul XPointer de tip element() pentru nod.
	 * @param x
	 * @return
	 */
	public static String getXPointerElementScheme(NodeInfo x) {
		// Builds base#element(/i/j...) bottom-up: at each level, the node's 1-based position among
		// its parent's element children is prepended. Example: the second element child of the
		// document element gives B#element(/1/2) for base B. An element whose parent cannot be
		// reached stops the walk at once, giving element().
		if (x == null) {
			throw new NullPointerException("Attempt to obtain the XPointer Element Scheme for a resource not serialized into an extended link");
		}
		StringBuilder sb = new StringBuilder();
		sb.insert(0, ")");
		// A document itself is addressed as its first child.
		if (x instanceof DocumentInfo) {
			sb.insert(0, "/1");
		}
		NodeInfo lastXP = null;
		while (!(x instanceof DocumentInfo) && x != null) {
			NodeInfo xf = x.getParent();
			if (xf == null && x instanceof XMLFragment) {
				xf = ((XMLFragment)x).getParentXBRL();
				if (xf == lastXP) {
					break;
				}
				lastXP = xf;
			}
			if (xf == null) {
				break;
			}
			NodeInfo xDet = null;
			boolean bSelfOrFound = false;
			// The index counts only preceding element siblings, so interleaved text or comments do
			// not shift it.
			int iIndex = 1;
			AxisIterator it = xf.iterateAxis((byte) 3);	
			while (!bSelfOrFound && (xDet = it.next()) != null) {
				if (xDet instanceof NodeInfo) {
					if (x.isSameNodeInfo(xDet)) {
						bSelfOrFound = true;
					} else {
						if (xDet.getNodeKind() == 1) {
							iIndex++;
						}
					}
				}
			}			
			if (bSelfOrFound) {
				sb.insert(0,iIndex);
				sb.insert(0,"/");
			}
			x = xf;
		}
		sb.insert(0,"#element(");

		// Any fragment already in the base URI is cut off before the base is prefixed.
		String baseURI =  x.getBaseURI();
		if (baseURI != null) {
			int iPos = baseURI.indexOf('#');
			if (iPos > 0) baseURI = baseURI.substring(0, iPos);
			sb.insert(0, baseURI);
		}
		return sb.toString();
	}

	/**
	 *  Returneaza pentru element(/1/1/2) valoarea XPath /*[1]/*[1]/*[2]
	 * @param sXPointer
	 * @return
	 */
	public static String getXPathFromXPointer(String sXPointer) {
		int iFrom = sXPointer.lastIndexOf('(');
		iFrom = Math.max(0, iFrom + 1);
		int iTo =  sXPointer.indexOf(')',iFrom);
		iTo = Math.min(sXPointer.length(),iTo);
		StringTokenizer st = new StringTokenizer(sXPointer.substring(iFrom,iTo),"/");
		StringBuilder sb = new StringBuilder();
		while(st.hasMoreTokens()) {
			String sToken = st.nextToken();
			sb.append("/*[");
			sb.append(sToken);
			sb.append("]");			
		}
		return sb.toString();
	}
	
	/**
	 * Pointer XPointer de tip shorthand (baza#id)
	 * @return
	 */
	public String getXPointerShorthandScheme() {
		// Builds base#id, with any fragment cut from the base. Gives null when the element has no
		// id or no base URI.
		if (getId() != null && !"".equals(getId())) {
			StringBuilder sb = new StringBuilder();
			String baseURI =  getBaseURI();
			if (baseURI == null) {
				return null;
			}
			int iPos = baseURI.indexOf('#');
			if (iPos > 0) baseURI = baseURI.substring(0, iPos);
			sb.append(baseURI);
			sb.append("#");
			sb.append(getId());
			return sb.toString();
		} else
			return null;
	}
	
	/**
	 * Construieste o cale XPath 2 catre nod, pornind de la parinti.
	 * 
	 * @return
	 */
	public String getXPointerXPath2Scheme() {
		// Recurses up through fragment parents, appending /prefix:local at each level, plus a [n]
		// position only when the parent has more than one child of that name. A parent that is
		// neither a fragment nor a document throws IllegalStateException.
		StringBuilder sb = new StringBuilder();
		
		NodeInfo x = this.getParent();
		int iPos = -1; 
		boolean bMultipleChildren = false;
		QName name = getNodeName();
		if (x == null || (x instanceof DocumentInfo)) {
			if (x == null) {
				// An orphan under an imaginary document starts the path with that document's base
				// URI and a slash.
				NodeImpl me = getRawParent();
				if (me instanceof DocumentInfo) {
					String sBaseURI = ((DocumentInfo)me).getBaseURI();
					if (sBaseURI != null)
						sb.append(sBaseURI);
					sb.append('/');
				}
			}
		} else {
			if (x instanceof XMLFragment) {
				// The position among same-named children is found by identity first. If that
				// fails, it is found by structural equality, where the last equal sibling wins.
				AxisIterator it = x.iterateAxis((byte) 3, new NameTest(this));
				int i = 1;
				NodeInfo parent;	
				while ((parent = it.next()) != null) {
					if (this == parent) {
						iPos = i;	
					}
					i++;
				}
				/*
				 * Nodul nu a fost gasit prin identitate: se cauta prin egalitate
				 */
				if (iPos < 0) {
					it = x.iterateAxis((byte) 3, new NameTest(this));
					i = 1;
					while ((parent = it.next()) != null) {
						if (s_equal2(parent)) {
							iPos = i;	
						}						
						i++;
					}
				}			
				// i ends one past the number of same-named children, so i > 2 means at least two.
				// Example: the third of three items gives ns:item[3].
				if (i > 2) {
					bMultipleChildren = true;
				}
				sb.append(((XMLFragment)x).getXPointerXPath2Scheme());
			} else {
				throw new IllegalStateException("Can't compute XPointerXPath2. All parent nodes must be XMLFragment.");
			}
		}
		sb.append('/');
		sb.append(XMLTools.qnameToString3(name));
		if (bMultipleChildren) {
			sb.append('[');
			sb.append(iPos);
			sb.append(']');
		}
		return sb.toString();
	}

	/**
	 * Asks the static context first; otherwise there is one generated prefix per URI, created
	 * under the map's lock so two threads cannot give one URI two prefixes.
	 */
	public static String generatePrefix(String namespaceURI) {
		String prefix = xNamespaces.getPrefix(namespaceURI);
		if (prefix == null) {
			synchronized (generatedPrefixes) {
				prefix = generatedPrefixes.get(namespaceURI);
				if (prefix == null) {
					prefix = new String(STATIC_PREFIX_STRING + getNewPxIdx());
					generatedPrefixes.put(namespaceURI, prefix);
				}
			}
		}
		return prefix;
	}

	/**
	 * Falls back to the _rs__ alias of the prefix in the static context.
	 */
	public static String getStaticNamespace(String prefix) {
		String namespaceURI = xNamespaces.getNamespaceURI(prefix);
		if (namespaceURI == null) {
			namespaceURI = xNamespaces.getNamespaceURI("_rs__" + prefix);
		}
		return namespaceURI;
	}

	private static synchronized int getNewPxIdx() {
		return staticPrefixNext++;
	}

	/*
	 * Aduna namespace-urile declarate pe nod si pe toti parintii sai
	 */
	private static List<NamespaceBinding> getParentNamespaces(NodeImpl x) {
		// Bindings of the node and of every element ancestor, nearest first, with duplicates kept.
		List<NamespaceBinding> lNB = new LinkedList<NamespaceBinding>();
		while (x != null) {
			if (x instanceof ElementImpl) {
				NamespaceBinding[] nb = ((ElementImpl)x).getNamespaceList();
				if (nb != null) {
					for (NamespaceBinding b : nb) {
						lNB.add(b);
					}
				}
			}
			x = x.getParent();		
		}
		return lNB;
	}

	/**
	 * Aduna toate namespace-urile de la toti copiii specificati
	 * @param x
	 * @return
	 */
	private static List<NamespaceBinding> getParentNamespaces(NodeImpl[] x) {
		// Pooled through a HashSet, so duplicates across children are removed and order is not
		// kept.
		HashSet<NamespaceBinding> allNB = new HashSet<NamespaceBinding>();
		for(NodeImpl n : x) {
			NodeImpl n1 = n;
			while (n1 != null) {
				if (n1 instanceof ElementImpl) {
					NamespaceBinding[] nb = ((ElementImpl)n1).getNamespaceList();
					if (nb != null) {
						for (NamespaceBinding b : nb) {
							allNB.add(b);
						}
					}
				}
				n1 = n1.getParent();		
			}
		}
		List<NamespaceBinding> lNB = new LinkedList<NamespaceBinding>(allNB);
		return lNB;		
	}

	/**
	 * Calea XPath catre nod, derivata din pointerul element().
	 * 
	 * @return
	 */
	private String getXPathToNode(NodeInfo xn) {
		String sXPointer = getXPointerElementScheme((NodeImpl) xn);
		return getXPathFromXPointer(sXPointer);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality requires the same parent (by node identity) and the same sibling position on
		// top of structural equality, so equal copies under different parents are unequal.
		// hashCode is structural only; that stays consistent, because equal nodes are also
		// structurally equal.
		if (this == obj) {
			return true;
		}
		if (obj instanceof XMLFragment) {
			XMLFragment xf = (XMLFragment) obj;
			if (getParent() == null && xf.getParent() != null) {
				return false;
			}
			if (getParent() != null && !getParent().isSameNodeInfo(xf.getParent())) {
				return false;
			}
			if (getSiblingPosition() != xf.getSiblingPosition()) {
				return false;
			}
			return s_equal2(obj);
		} else
			return false;
	}

	/**
	 * Return the dummy parent DocumentInfo if exists
	 * @return
	 */
	public DocumentImpl getDocumentInfoParent() {
		// Only an imaginary raw parent is returned; a real document parent gives null.
		NodeImpl parent = getRawParent();
		if (parent instanceof DocumentImpl) {
			DocumentImpl physParent = (DocumentImpl)parent;
			if (physParent.isImaginary())
				return physParent;
		}
		return null;
	}
	
	/**
	 * Checks that the sizes match, then compares typed values item by item; both null counts as
	 * equal. A numeric, anyURI or boolean item against a string item parses or reads the string
	 * before comparing. Items where this side is not atomic are passed over, while an atomic item
	 * against a non-atomic one returns false.
	 */
	public boolean valueEquals(XMLFragment xn) {
		XdmValue v = getValue();
		XdmValue tv = xn.getValue();
		if (v == null) {
			return tv == null;
		} else
			if (tv == null) 
				return false;
			else {
				if (v.size() != tv.size()) return false;
				boolean re = true;
				XdmSequenceIterator it = v.iterator();
				XdmSequenceIterator tt = tv.iterator();
				XdmItem item;
				XdmItem titem;
				while (it.hasNext() && tt.hasNext() && re) {
					item = it.next();
					titem = tt.next();
					if (item.isAtomicValue()) {
						AtomicValue av = (AtomicValue) item.getUnderlyingValue();
						av=av.asAtomic();
						if (titem.isAtomicValue()) {
							AtomicValue tv1 = (AtomicValue) titem.getUnderlyingValue();
							tv1=tv1.asAtomic();
							if (av instanceof IntegerValue && tv1 instanceof StringValue) {
								re = av.getSchemaComparable().compareTo(NumericValue.parseNumber(tv1.getStringValue())) == 0;
							} else
								if (av instanceof DecimalValue && tv1 instanceof StringValue) {
									re = av.getSchemaComparable().compareTo(NumericValue.parseNumber(tv1.getStringValue())) == 0;
								} else
									if (av instanceof FloatValue && tv1 instanceof StringValue) {
										re = av.getSchemaComparable().compareTo(NumericValue.parseNumber(tv1.getStringValue())) == 0;
									} else
										if (av instanceof DoubleValue && tv1 instanceof StringValue) {
											re = av.getSchemaComparable().compareTo(NumericValue.parseNumber(tv1.getStringValue())) == 0;
										} else
											if (av instanceof AnyURIValue && tv1 instanceof StringValue) {
												re = ((AnyURIValue)av).isIdentical(tv1);
											} else
												if (av instanceof BooleanValue && tv1 instanceof StringValue) {
													re = new Boolean(((BooleanValue)av).getBooleanValue()).equals(new Boolean(tv1.getStringValue()));
												} else
													if (av instanceof StringValue && tv1 instanceof StringValue) {
														re = ((StringValue)av).getSchemaComparable().compareTo(tv1.getStringValue()) == 0;
													} else
														if (av instanceof StringValue) {
															re = tv1.equals(NumericValue.parseNumber(av.getStringValue()));
														} else {
															re = av.equals(tv1);															
														}
						} else {
							return false;
						}
					}
				}
				return re;
			}
	}

	/**
	 * Folds children, name, attributes and value as h = 37*h + part, starting from 1. It caches
	 * the result and turns on change tracking, so this call is the point after which edits start
	 * resetting hashes.
	 */
	@Override
	public synchronized int hashCode() {
		if (cachedHash != null) {
			return cachedHash.intValue();
		}
		boolean bTopLevel = !bCalculatingHash;
		if (!bCalculatingHash) {
			bCalculatingHash = true;
		}
		int h = 1;
		h = 37 * h + getElementsHashCode();
		h = 37 * h + (getNameCode() == 0 ? 0 : getNodeName().hashCode());
		h = 37 * h + getAttributesHashCode();
		// A nil element hashes as true, whatever its text.
		if (isNil()) {
			h = 37 * h + Boolean.TRUE.hashCode();
		} else {
			try {
				XdmValue xv = getValue();
				if (xv instanceof XdmAtomicValue) {
					Object o = ((XdmAtomicValue)xv).getValue();
					
					if (o instanceof Number) {
						if (o instanceof BigDecimal) {
							BigDecimal de = (BigDecimal) o; 
							if (new BigDecimal("0.0").equals(de)) {
								de = new BigDecimal("0.0");
								o = de;
							}							
						} else {
							// The test dx == -0.0 also holds for +0.0, so every zero that is not a
							// BigDecimal, such as integer 0 or float -0.0, hashes as Double 0.0.
							double dx = ((Number)o).doubleValue();
							if (dx == -0.0) {
								o = Double.valueOf(0.0);							
							}
						}
					}
					
					h = 37 * h + o.hashCode();
				} else
					if (xv instanceof XdmEmptySequence) {
						h = 37 * h + "".hashCode();
					} else {
						h = 37 * h + (xv == null ? 1 : xv.hashCode());
					}
			} catch (RuntimeException e) {
				// A value that cannot be read adds 1 instead of failing the hash.
				h = 37 * h + 1;
			}
		}
		
		if (bTopLevel) {
			bCalculatingHash = false;
		}
		bChangeHashEnabled = true;
		
		cachedHash = h;
		return h;
	}

	/**
	 * Takes the attributes except id and orders them by QName, so declaration order does not
	 * matter, then folds them as h = 47*h + attribute hash. Attributes with equal names collapse
	 * into one in the TreeSet.
	 */
	private int getAttributesHashCode() {
		int h = 1;
		TreeSet<XBRLAttribute> atrs =  new TreeSet<XBRLAttribute>(new Comparator<XBRLAttribute>() {

			@Override
			public int compare(XBRLAttribute o1, XBRLAttribute o2) {
				return XMLTools.QNameComparatorINSTANCE.compare(o1.getNodeName(), o2.getNodeName());
			}
			
		});
		for(Iterator<XBRLAttribute> it = GeneralIterable.asIterator(getAttributes()).iterator(); it.hasNext(); ) {			
			XBRLAttribute xba = it.next();
			atrs.add(xba);
		}
		for(Iterator<XBRLAttribute> it = atrs.iterator(); it.hasNext(); ) {			
			XBRLAttribute xba = it.next();
			h = 47 * h + xba.hashCode();
		}
		return h;
	}
	
	/**
	 * Uses only fragment children, in document order, as h = 41*h + child hash; text and comments
	 * do not count here.
	 */
	private int getElementsHashCode() {
		int h = 1;
		XMLFragment xf = getFirstChildNoComment();
		while (xf != null) {
			h = 41 * h + xf.hashCode();
			xf = xf.getNextSiblingNoComment();
		}
		return h;
	}
	
	/**
	 * Clears this node's hash and the hashes of tracking ancestors, then marks the owning document
	 * modified.
	 */
	protected void resetHash() {
		resetHashOnNodeAndUpdateParentNode(getParent());
		setModified(true);
	}

	/**
	 * The cachedHash-reset event fires before clearing and cachedHash-ready after, both only when
	 * tracking is on. HasEqualsCache subclasses are also dropped from the container's equals
	 * cache. The parent is reset only if it tracks too, which is where propagation stops.
	 */
	private void resetHashOnNodeAndUpdateParentNode(NodeImpl parent) {
		if (this instanceof HasChangeHashSupport) {
			if (((HasChangeHashSupport)this).isChangeHashEnabled()) {
				((HasChangeHashSupport)this).firePropertyChangeEvent("cachedHash-reset", null, this);
			}
		}
		cachedHash = null;
		if (this instanceof HasChangeHashSupport){
			if (((HasChangeHashSupport)this).isChangeHashEnabled()) {
				((HasChangeHashSupport)this).firePropertyChangeEvent("cachedHash-ready", null, this);
			}
		}
		if (this instanceof HasEqualsCache && dts != null) {
			dts.getEqualsCache(((HasEqualsCache)this).getClass()).remove((HasEqualsCache)this);
		}
		
		if (parent instanceof XMLFragment) {
			XMLFragment xp = ((XMLFragment)parent);
			if (xp.isChangeHashEnabled())
				xp.resetHash();
		}
	}
	
	
	/**
	 * Climbs fragment parents to a root node and sets the state on its XBRLDocument; without such
	 * a root, nothing is recorded.
	 */
	public void setModified(boolean newModifiedState) {
		if (this instanceof XBRLDocumentRootNode) {
			XBRLDocument rootDocument = ((XBRLDocumentRootNode) this).getRootDocument();
			if (rootDocument != null) {
				rootDocument.setModified(newModifiedState);
			}
		}
		else {
			NodeImpl parent = getParent();
			if (parent instanceof XMLFragment) {
				((XMLFragment) parent).setModified(newModifiedState);
			}
		}
	}
	
	/**
	 * Egalitate structurala (s-equal2) intre acest nod si alt XMLFragment.
	 * 
	 * @param y
	 * @return
	 */
	public boolean s_equal2(Object y) {
		if (this == y) {
			return true;
		}
		
		if (y instanceof XMLFragment) {			
			XMLFragment xn = (XMLFragment) y;
			
			// Either side's container decides. With a container, the id flag is its sEqualMode and
			// its comparer is used. Without one, ids are compared and a comparer is built on a new
			// Processor over the other node's configuration.
			DTSContainer dts = getContainer();
			if (dts == null) {
				dts = xn.getContainer();
			}
			
			if (dts != null) {		
				return s_equal2(this, (NodeInfo)xn, dts.sEqualMode(), dts, dts.getAtomicComparator());				
			} else {
				boolean bIncludeId = true;
				Configuration config = ((NodeInfo)xn).getConfiguration();
				Processor xp = new Processor(config);
				return s_equal2(this, (NodeInfo)xn, bIncludeId, null, new AtomicComparerHelper(xp));
			}
		}
		return false;
	}

	/**
	 * Ca s_equal2, dar fara modul x-equal la compararea nodurilor.
	 * 
	 * @param y
	 * @return
	 */
	
	public boolean s_equal2_xp2(Object y) {
		// Same as s_equal2, except that x-equal mode is always off.
		if (this == y) {
			return true;
		}
		
		if (y instanceof XMLFragment) {			
			XMLFragment xn = (XMLFragment) y;
			
			DTSContainer dts = getContainer();
			if (dts == null) {
				dts = xn.getContainer();
			}
			
			if (dts != null) {		
				return s_equal2_xp2(this, (NodeInfo)xn, dts.sEqualMode(), dts, dts.getAtomicComparator());				
			} else {
				boolean bIncludeId = true;
				Configuration config = ((NodeInfo)xn).getConfiguration();
				Processor xp = new Processor(config);
				return s_equal2_xp2(this, (NodeInfo)xn, bIncludeId, null, new AtomicComparerHelper(xp));
			}
		}
		return false;
	}

	/**
	 * 
	 * @param x
	 * @param y
	 * @param bIncludeScaleQuoteAndId
	 * @param dts
	 * @param atomicComparer
	 * @return
	 */
	public static boolean s_equal2(Item x, Item y, boolean bIncludeScaleQuoteAndId, DTSContainer dts, AtomicComparerHelper atomicComparer) {
		// x-equal mode comes from the container, and is true when there is none.
		return s_equal2_internal(x, y, bIncludeScaleQuoteAndId, (dts != null ? dts.xEqualMode() : true), atomicComparer);
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param bIncludeScaleQuoteAndId
	 * @param dts
	 * @param atomicComparer
	 * @return
	 */
	public static boolean s_equal2_xp2(Item x, Item y, boolean bIncludeScaleQuoteAndId, DTSContainer dts, AtomicComparerHelper atomicComparer) {
		return s_equal2_internal(x, y, bIncludeScaleQuoteAndId, false, atomicComparer);
	}

	/**
	 * Node kinds 8 and 4, and text that trims to empty, are skipped when comparing children.
	 */
	private static boolean itemIgnorableToCompare(Item i) {
		if (i != null) {
			if (i instanceof NodeInfo) {
				if (((NodeInfo)i).getNodeKind() == 8)
					return true;
				if (((NodeInfo)i).getNodeKind() == 4)
					return true;
				if (i instanceof TextImpl) {
					return ((TextImpl)i).getStringValue().trim().isEmpty();
				}
				if (i instanceof WhitespaceTextImpl) {
					return ((WhitespaceTextImpl)i).getStringValue().trim().isEmpty();
				}				
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param bIncludeScaleQuoteAndId
	 * @param bXEqualMode
	 * @param atomicComparer
	 * @return
	 */
	private static boolean s_equal2_internal(Item x, Item y, boolean bIncludeScaleQuoteAndId, boolean bXEqualMode, AtomicComparerHelper atomicComparer) {
		// Identity comes first. For nodes, the kind and the name-pool fingerprint must then both
		// match.
		if (x == y) {
				return true;
		} else {
			if (x != null && y != null) {
				if (x instanceof NodeInfo && y instanceof NodeInfo) {
					NodeInfo xn = (NodeInfo) x;
					NodeInfo yn = (NodeInfo) y;
					if (xn.getNodeKind() != yn.getNodeKind()) {
						return false;
					}
					if (xn.getFingerprint() != yn.getFingerprint()) {
						return false;
					}
					// Elements are compared in two passes. First, each attribute of x is compared
					// with the same-named attribute of y (the unprefixed id only when the flag is
					// on). Then each attribute of y must exist on x.
					if (xn.getNodeKind() == 1) {
						// NOTE: All attributes must be present in both nodes. For this reason two loops are required...
						NodeInfo xa;
						NodeInfo xv;
						AxisIterator ait = xn.iterateAxis((byte) 2);
						xa = null;
						int idFP = xn.getNamePool().getFingerprint("","id");
						while ((xa = ait.next()) != null) {
							NameTest nt = new NameTest(xa);
							if (idFP != nt.getFingerprint() || bIncludeScaleQuoteAndId) {
								// A missing attribute on y gives null here, which the recursive
								// call treats as unequal.
								xv = yn.iterateAxis((byte) 2, nt).next();
								if (!s_equal2_internal(xa, xv, bIncludeScaleQuoteAndId, bXEqualMode, atomicComparer)) {
									return false;
								}
							}
						}

						ait = yn.iterateAxis((byte) 2);
						xa = null;
						while ((xa = ait.next()) != null) {
							if (xn.iterateAxis((byte) 2, new NameTest(xa)).next() == null) {
								return false;
							}
						}
						boolean nbXEqualMode = bXEqualMode;
						
						AxisIterator xan = xn.iterateAxis((byte) 3);
						AxisIterator yan = yn.iterateAxis((byte) 3);
						// Judged by the iterator class, an element with children never equals one
						// without.
						if (xan instanceof net.sf.saxon.tree.iter.EmptyIterator && !(yan instanceof net.sf.saxon.tree.iter.EmptyIterator)) {
							return false;
						}
						if (!(xan instanceof net.sf.saxon.tree.iter.EmptyIterator) && yan instanceof net.sf.saxon.tree.iter.EmptyIterator) {
							return false;
						}		
						Item thisItem = null;
						Item thatItem = null;
						// Children are walked in pairs. Ignorable items on this side are skipped;
						// if this side runs out, the other side must hold only ignorable items. On
						// the other side, nodes are skipped until one of the same kind as this
						// item turns up.
						while ((thisItem = xan.next()) != null && (thatItem = yan.next()) != null) {
							if (thisItem instanceof NodeInfo) {
								while (itemIgnorableToCompare(thisItem)) {
									thisItem = xan.next();
								}								
								if (thisItem == null) {
									while (itemIgnorableToCompare(thatItem)) {
										thatItem = yan.next();
									}
									return thatItem == null;
								}
								if (thatItem instanceof NodeInfo) {
									while (thatItem != null && thatItem instanceof NodeInfo && thisItem != null) {
										if (((NodeInfo)thatItem).getNodeKind() == ((NodeInfo)thisItem).getNodeKind()) {
											break;
										}
										thatItem = yan.next();
									}
									if (!(thatItem instanceof NodeInfo)) {
										return false;
									}
									// When both items are text nodes, the atomized values of the
									// two parent elements are compared, not the text nodes. NaN
									// never matches; in x-equal mode calendar values compare as
									// strings and QNames by canonical form. Date against dateTime
									// throws XPTY0004 wrapped in a RuntimeException, and all other
									// pairs go to compareAtomicSequences.
									if (thisItem != null && ((NodeInfo)thisItem).getNodeKind() == 3 && ((NodeInfo)thatItem).getNodeKind() == 3) {
										try {
											Object oX = xn.atomize();
											Object oY = yn.atomize();
											if (oX instanceof NumericValue && oY instanceof NumericValue)   {
												if (((NumericValue)oX).isNaN() || ((NumericValue)oY).isNaN()) {							
													return false;
												}
											} else
											if (oX instanceof CalendarValue && oY instanceof CalendarValue && nbXEqualMode) {
												oX = new StringValue(xn.getStringValue());
												oY = new StringValue(yn.getStringValue());
											} else
												if (oX instanceof DoubleValue && oY instanceof DoubleValue) {
													Double a = ((DoubleValue) oX).getDoubleValue();
													Double b = ((DoubleValue) oY).getDoubleValue();
													return a.doubleValue() == b.doubleValue();
												} else
													if ((oX instanceof DateValue && oY instanceof DateTimeValue) || (oX instanceof DateTimeValue && oY instanceof DateValue)) {
														throw new RuntimeException(new XPathException("Invalid comparison data types","XPTY0004"));
													} else {
														if (nbXEqualMode && oX instanceof QNameValue && oY instanceof QNameValue) {
															return ((AtomicSequence)oX).getCanonicalLexicalRepresentation().equals(((AtomicSequence)oY).getCanonicalLexicalRepresentation());															
														}
													}
											if (!compareAtomicSequences((AtomicSequence)oX, xn, (AtomicSequence)oY, yn, atomicComparer))  {
												return false;
											}
										} catch(XPathException e) {
											// Errors are logged and count as unequal.
											log.error(e);
											return false;
										} catch(SaxonApiException e) {
											log.error(e);
											return false;
										}
									} else {
										if (!s_equal2_internal((NodeInfo)thisItem, (NodeInfo)thatItem, bIncludeScaleQuoteAndId, nbXEqualMode, atomicComparer)) {
												return false;
										}
									}
								} else {
									return false;
								}
							} else {
								// Non-node items must be equal by schema comparable, and must then
								// also pass the general recursive check.
								if (thisItem instanceof AtomicSequence && thatItem instanceof AtomicSequence
										&& ((AtomicSequence)thisItem).getSchemaComparable().compareTo(((AtomicSequence)thatItem).getSchemaComparable()) != 0) {
									return false;
								}
								/*
								 * Comparatie generala intre item-uri
								 */
								if (thisItem instanceof Item && thatItem instanceof Item) {
									if (!s_equal2_internal(thisItem, thatItem, bIncludeScaleQuoteAndId, nbXEqualMode, atomicComparer)) {
										return false;
									}									
								}
							}
						}
						
						/*
						 * Ultimele item-uri pot fi ignorabile (comentarii, etc)
						 */
						if (thisItem == null && thatItem == null) {
							return true;
						}
						
						// Whichever side still holds an item must have nothing but ignorable items
						// left; otherwise the elements differ.
						if (thisItem != null && thatItem == null) {
							while (itemIgnorableToCompare(thisItem)) {
								thisItem = xan.next();
							}								
						}
						if (thatItem != null && thisItem == null) {
							thatItem = yan.next();
							while (itemIgnorableToCompare(thatItem)) {
								thatItem = yan.next();
							}								
						}						
						
						if (thisItem != null || thatItem != null) {
							return false;
						}
					} else {
						// Attributes and text compare by typed value when a comparer is given. If
						// that throws, the error is logged and string equality decides.
						if (xn.getNodeKind() == 2 || xn.getNodeKind() == 3) {
							try {
							if (atomicComparer != null) {
								return compareAtomicSequences(xn, yn, atomicComparer);
							}
							} catch (Exception e) {
								XMLTools.noopExceptionIgnored(e);
								log.warn(e);
							}
							return xn.getStringValue().equals(yn.getStringValue());
						}
					}
				} else {
					/*
					 * Valoare ne-nula care nu este nod: se compara valorile text.
					 */
					if (x instanceof Item && y instanceof Item) {
						// Non-node items compare by string value.
						return x.getStringValue().compareTo(y.getStringValue()) == 0;					
					} else {
						throw new RuntimeException("Unimplemented comparison in s-equal2");
					}					
				}
				// Other node kinds with equal kind and fingerprint count as equal.
				return true;
			} else {
				return false;
			}
		}
	}
	
	private static boolean compareAtomicSequences(NodeInfo x, NodeInfo y, AtomicComparerHelper atomicComparer) throws SaxonApiException, XPathException {
		Object o1 = x.atomize();
		Object o2 = y.atomize();
		return compareAtomicSequences((AtomicSequence) o1, x, (AtomicSequence) o2, y, atomicComparer);
	}

	/*
	 * Compara element cu element doua secvente atomice; valorile untypedAtomic se convertesc la tipul celeilalte valori.
	 */	
	private static boolean compareAtomicSequences(AtomicSequence as1, NodeInfo x, AtomicSequence as2, NodeInfo y, AtomicComparerHelper atomicComparer) throws SaxonApiException, XPathException {		
		// Sequences of different length are unequal. Within each pair, an untypedAtomic item is
		// cast to the other item's primitive type before comparing; for namespace-sensitive types,
		// the value is instead built with XMLTools.qnameValue from XMLTools.javaxQName of the
		// node. Example: untypedAtomic 1.0 against xs:decimal 1 is cast to decimal and compares
		// equal.
		int len = as1.getLength();
        if (len != as2.getLength()) {
            return false;
        }
		for (int i=0; i<len; i++) {
			
			AtomicValue av1 = as1.itemAt(i);
			AtomicValue av2 = as2.itemAt(i);
			
			BuiltInAtomicType type1 = av1.getPrimitiveType();
			BuiltInAtomicType type2 = av2.getPrimitiveType();

			StructuredQName qName1 = type1.getQualifiedName();
			StructuredQName qName2 = type2.getQualifiedName();
			
            if (!type1.equals(type2) && untypedAtomicName.equals(qName1) && !untypedAtomicName.equals(qName2)) {
            	ItemType itemType = atomicComparer.getTypeFactory().getAtomicType(XMLTools.saxonQName(type2.getQualifiedName().toJaxpQName()));
            	if (type2.isNamespaceSensitive()) {
            		av1 = XMLTools.qnameValue(XMLTools.javaxQName(x));            		
            	} else {
            		av1 = (AtomicValue) new XdmAtomicValue(av1.getStringValue(), itemType).getUnderlyingValue();
            	}
            } else
            if (!type1.equals(type2) && untypedAtomicName.equals(qName2) && !untypedAtomicName.equals(qName1)) {
            	ItemType itemType = atomicComparer.getTypeFactory().getAtomicType(XMLTools.saxonQName(type1.getQualifiedName().toJaxpQName()));
            	if (type1.isNamespaceSensitive()) {
            		av2 = XMLTools.qnameValue(XMLTools.javaxQName(y));            		
            	} else {
            		av2 = (AtomicValue) new XdmAtomicValue(av2.getStringValue(), itemType).getUnderlyingValue();
            	}
            }
			
	        // The comparer uses the shared collator and the helper's context.
	        if (!GenericAtomicComparer.makeAtomicComparer(type1, type2, atomicCompareCollator, atomicComparer.getContext()).comparesEqual(av1, av2)) {
	            return false;
	        }
		}		
		return true;
	}
	
	@Override
	public Iterator<XBRLRelationship> getFromRelationships(XBRLArcroleType xart, DTSBase xd) {
		// Every relationship query delegates to relPoint and answers with an empty result or 0
		// while it is null.
		return relPoint == null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getFromRelationships(xart.getCode().intValue(), xd);
	}

	@Override
	public Iterator<XBRLRelationship> getFromRelationships(int iArcroleRelationshipCode, DTSBase xd) {
		return relPoint == null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getFromRelationships(iArcroleRelationshipCode, xd);
	}
	
	/**
	 * Returneaza lista de relatii sortate din acest pct.
	 */
	public Collection<XBRLRelationship> getFromRelationships(XBRLArcroleType xart, DTSBase xd, Comparator<XBRLRelationship> xComp) {
		// Collecting into a TreeSet drops relationships the comparator ranks equal. For example,
		// two arcs with the same order under an order-only comparator keep only one. The
		// DTS-independent from-variants below sort a list instead and keep such ties.
		TreeSet<XBRLRelationship> sortedRels = new TreeSet<XBRLRelationship>(xComp);
		Iterator<XBRLRelationship> iterator = getFromRelationships(xart, xd);
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		return sortedRels;	
	}
	
	/**
	 * Returneaza lista de relatii sortate din acest pct.
	 */
	public Collection<XBRLRelationship> getFromRelationships(int iArcroleRelationshipCode, DTSBase xd, Comparator<XBRLRelationship> xComp) {
		TreeSet<XBRLRelationship> sortedRels = new TreeSet<XBRLRelationship>(xComp);
		Iterator<XBRLRelationship> iterator = getFromRelationships(iArcroleRelationshipCode, xd);
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		return sortedRels;
	}
	
	/**
	 * Returneaza lista de relatii sortate din acest pct, indiferent de DTS base.
	 */
	public Collection<XBRLRelationship> getFromRelationships(XBRLArcroleType xart, Comparator<XBRLRelationship> xComp) {
		List<XBRLRelationship> sortedRels = new ArrayList<>();
		Iterator<XBRLRelationship> iterator = getFromRelationships(xart.getCode().intValue());
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		Collections.sort(sortedRels, xComp);
		return sortedRels;
	}
	
	/**
	 * Returneaza lista de relatii sortate din acest pct, indiferent de DTS base.
	 */
	public Collection<XBRLRelationship> getFromRelationships(int iArcroleRelationshipCode, Comparator<XBRLRelationship> xComp) {
		List<XBRLRelationship> sortedRels = new ArrayList<>();
		Iterator<XBRLRelationship> iterator = getFromRelationships(iArcroleRelationshipCode);
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		Collections.sort(sortedRels, xComp);
		return sortedRels;
	}
	
	/**
	 * All to-variants collect through a TreeSet, so comparator ties collapse here as well.
	 */
	public Collection<XBRLRelationship> getToRelationships(XBRLArcroleType xart, DTSBase xd, Comparator<XBRLRelationship> xComp) {
		TreeSet<XBRLRelationship> sortedRels = new TreeSet<XBRLRelationship>(xComp);
		Iterator<XBRLRelationship> iterator = getToRelationships(xart, xd);
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		return sortedRels;
	}

	public Collection<XBRLRelationship> getToRelationships(int iArcroleRelationshipCode, DTSBase xd, Comparator<XBRLRelationship> xComp) {
		TreeSet<XBRLRelationship> sortedRels = new TreeSet<XBRLRelationship>(xComp);
		Iterator<XBRLRelationship> iterator = getToRelationships(iArcroleRelationshipCode, xd);
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		return sortedRels;
	}

	public Collection<XBRLRelationship> getToRelationships(XBRLArcroleType xart, Comparator<XBRLRelationship> xComp) {
		TreeSet<XBRLRelationship> sortedRels = new TreeSet<XBRLRelationship>(xComp);
		Iterator<XBRLRelationship> iterator = getToRelationships(xart);
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		return sortedRels;
	}

	public Collection<XBRLRelationship> getToRelationships(int iArcroleRelationshipCode, Comparator<XBRLRelationship> xComp) {
		TreeSet<XBRLRelationship> sortedRels = new TreeSet<XBRLRelationship>(xComp);
		Iterator<XBRLRelationship> iterator = getToRelationships(iArcroleRelationshipCode);
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		return sortedRels;
	}
	
	/**
	 * Returneaza relatiile din acest punct cu arcrole-ul dat, indiferent de DTS base.
	 */
	@Override
	public Iterator<XBRLRelationship> getFromRelationships(XBRLArcroleType xart) {
		return relPoint == null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getFromRelationships(xart.getCode().intValue());
	}
	
	/**
	 * Returneaza relatiile din acest punct cu arcrole-ul dat, indiferent de DTS base.
	 */
	@Override
	public Iterator<XBRLRelationship> getFromRelationships(int iArcroleRelationshipCode) {
		return relPoint== null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getFromRelationships(iArcroleRelationshipCode);
	}
	
	@Override
	public Iterator<XBRLRelationship> getToRelationships(XBRLArcroleType xart) {
		return relPoint == null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getToRelationships(xart);
	}
	
	@Override
	public Iterator<XBRLRelationship> getToRelationships(int iArcroleRelationshipCode) {
		return relPoint== null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getToRelationships(iArcroleRelationshipCode);
	}
	
	/**
	 * Returneaza toate relatiile din acest punct, indiferent de DTS base sau de arcrole.
	 */
	@Override
	public Iterator<XBRLRelationship> getFromRelationships() {
		return relPoint == null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getFromRelationships();
	}
	
	/**
	 * Returneaza lista sortata de relatii din acest pct.
	 */
	public Collection<XBRLRelationship> getFromRelationships(Comparator<XBRLRelationship> xComp) {
		List<XBRLRelationship> sortedRels = new ArrayList<>();
		Iterator<XBRLRelationship> iterator = getFromRelationships();
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		Collections.sort(sortedRels, xComp);
		return sortedRels;
	}
	
	@Override
	public int getNumberOfFromRelationships() {
		return relPoint == null ? 0 : relPoint.getNumberOfFromRelationships();
	}
	
	@Override
	public Iterator<XBRLRelationship> getToRelationships(XBRLArcroleType xart, DTSBase xd) {
		return relPoint == null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getToRelationships(xart, xd);
	}
	
	@Override
	public Iterator<XBRLRelationship> getToRelationships(int iArcroleRelationshipCode, DTSBase xd) {
		return relPoint == null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getToRelationships(iArcroleRelationshipCode, xd);
	}

	@Override
	public Iterator<XBRLRelationship> getToRelationships() {
		return relPoint == null ? EMPTYRELATIONSHIPSITERATORINSTANCE : relPoint.getToRelationships();
	}
	
	public Collection<XBRLRelationship> getToRelationships(Comparator<XBRLRelationship> xComp) {
		List<XBRLRelationship> sortedRels = new ArrayList<>();
		Iterator<XBRLRelationship> iterator = getToRelationships();
		while(iterator.hasNext()) {
			sortedRels.add(iterator.next());
		}
		Collections.sort(sortedRels, xComp);
		return sortedRels;
	}
	
	@Override
	public int getNumberOfToRelationships() {
		return relPoint == null ? 0 : relPoint.getNumberOfToRelationships();
	}

	@Override
	public boolean addFromRelationship(XBRLRelationship xr) throws XBRLInconsistentDTSException {
		// The add methods are the only callers of getRelPointImpl, so they are where a
		// relationship point comes into being (apart from cloning in copyPropsElem).
		return getRelPointImpl().addFromRelationship(xr);
	}
	
	@Override
	public boolean addToRelationship(XBRLRelationship xr) throws XBRLInconsistentDTSException {
		return  getRelPointImpl().addToRelationship(xr);
	}

	@Override
	public boolean removeFromRelationship(XBRLRelationship xx) throws XBRLInconsistentDTSException {
		// Runs in finally, so it applies even when removal throws. An emptied relationship point
		// is cleared and dropped, putting the node back on the allocation-free empty path; errors
		// while clearing are ignored.
		if (relPoint == null) return false;
		try {
			return relPoint.removeFromRelationship(xx);
		} finally {
			if (relPoint.isEmpty()) {
				try {
					relPoint.clear();
				} catch(Throwable e) {
					XMLTools.noopThrowableIgnored(e);
				}
				relPoint = null;
			}
		}
	}
	
	@Override
	public boolean removeToRelationship(XBRLRelationship xx) throws XBRLInconsistentDTSException {
		if (relPoint == null) return false;
		try {
			return relPoint.removeToRelationship(xx);
		} finally {
			if (relPoint.isEmpty()) {
				try {
					relPoint.clear();
				} catch(Throwable e) {
					XMLTools.noopThrowableIgnored(e);
				}
				relPoint = null;			
			}
		}
	}

	public void changeBase(DTSBase oldDts,DTSBase newDts) {
		if (relPoint != null) {
			relPoint.changeBase(oldDts,newDts);
		}
	}

	@Override
	public Iterator<DTSBase> getRelationshipsBases() throws XBRLValidationException {
		if (relPoint != null) return relPoint.getRelationshipsBases();
		return EmptyIterator.newInstance();
	}

	@Override
	public Iterator<QName> getRelationshipTypes(DTSBase xDTSBase) throws XBRLValidationException {
		if (relPoint != null) return relPoint.getRelationshipTypes(xDTSBase);
		return EmptyIterator.newInstance();
	}

	@Override
	public Iterator<XBRLRelationshipsChainLink> getRelationshipsChain(DTSBase xDTSBase, QName arcroleURI) {
		if (relPoint != null) return relPoint.getRelationshipsChain(xDTSBase,arcroleURI);
		return EmptyIterator.newInstance();
	}

	/**
	 * Looks at xml:lang on this element, then on its fragment ancestors. The language kept as user
	 * data on an imaginary document is not consulted.
	 */
	public String getLang() {
		String sLang = getAttributeValue(langQName);
		if (sLang != null) {
			return sLang;
		}
		NodeImpl parent = getParent();
		if (parent instanceof XMLFragment) {
			return ((XMLFragment) parent).getLang();
		}
		return null;
	}
	
	/**
	 * With a default, this element's base is resolved against it. A null default returns the base
	 * unresolved, and a missing base returns the default.
	 */
	public URI getBase(URI xDef) {
		if (xDef == null) {
			return getBase();
		} else
			if (getBase() == null) {
				return xDef;
			} else { 
				URI baseUri = xDef.resolve(getBase());
				return baseUri;
			}
	}

	/**
	 * Gives null when there is no base URI; a malformed one throws XBRLRuntimeException with code
	 * 511.
	 */
	public URI getBase() {
		String base = getBaseURI();
		if (base == null) {
			return null;
		}
		
		try {
			return new URI(base);
		} catch (URISyntaxException e) {
			throw new XBRLRuntimeException("Invalid URI string "+base,new XBRLValidationException(511,e));
		}
	}

	private void setBase(String uri) {
		XBRLAttribute.addAttribute(this, BuiltInAtomicType.ANY_URI, "base", uri, "", "http://www.w3.org/XML/1998/namespace");
	}
	
	/**
	 * resolve(".") keeps only the directory, so a base of /d/x.xml is stored as /d/. The result is
	 * encoded before it becomes the xml:base attribute.
	 */
	public void setBase(URI sBase) {
		setBase(URITools.encodeUri(sBase.resolve(".").toString()));
	}
	
	public void setLang(String lang) {
		if (lang == null) {
			delAttribute(langQName);
		} else {			
			XBRLAttribute.addAttribute(this, BuiltInAtomicType.LANGUAGE, langQName, lang);
		}
	}
	
	/**
	 * Checked only in strict mode, where a missing or relative base is rejected.
	 */
	public static void checkBase(boolean bStrictLinkbaseSerialize, URI sBase) throws XBRLSerializationException {
		if (bStrictLinkbaseSerialize) {		
			if (sBase == null) {
				throw new XBRLSerializationException(Messages.getString("SerializationBaseIsNull"));			
			} else 
			if (!sBase.isAbsolute()) {
				throw new XBRLSerializationException(String.format(Messages.getString("SerializationRequiresAbsoluteBase"),sBase.toString()));
			}
		}
	}

	/*
	 * Genereaza nodul corespunzator conform informatiilor in memorie
	 */
	public XMLFragment generateNode() throws XBRLSerializationException {
		// Lets the relationship point regenerate its nodes first, then returns the element itself
		// unchanged.
		if (relPoint != null) {
			relPoint.generateNode();
		}
		return this;
	}

	/*
	 * Remove an attribute
	 */
	public boolean delAttribute(QName qn) {
		// fireModified is called only when an attribute was actually removed.
		if (XBRLAttribute.removeAttribute(this, qn.getLocalPart(), qn.getNamespaceURI())) {
			fireModified(qn);
			return true;
		}
		return false;
	}

	public boolean delAttribute(String sName) {
		QName qn = new QName("",sName,"");
		return delAttribute(qn);	
	}
	
	/**
	 * Skips text and comment children; gives null when no fragment child exists.
	 */
	public XMLFragment getFirstChildNoComment() {
		NodeImpl cld = getFirstChild();
		while (cld != null) {
			if (cld instanceof XMLFragment) {
				return (XMLFragment)cld;
			}
			if (cld != null) {
				cld = cld.getNextSibling();
			}
		}
		return null;
	}
	
	public XMLFragment getLastChildNoComment() {
		NodeImpl cld = getLastChild();
		while (cld != null) {
			if (cld instanceof XMLFragment) {
				return (XMLFragment)cld;
			}
			if (cld != null) {
				cld = cld.getPreviousSibling();
			}
		}
		return null;
	}
	
	public XMLFragment getNextSiblingNoComment() {
		NodeImpl cld = getNextSibling();
		while (cld != null) {
			if (cld instanceof XMLFragment) {
				return (XMLFragment)cld;
			}
			if (cld != null) {
				cld = cld.getNextSibling();
			}
		}
		return null;
	}
	
	@Override
	public void setAttributeList(AttributeCollection newList) {
		super.setAttributeList(newList);
		if (isChangeHashEnabled()) { 
			resetHash();
		}
	}
	
	/*
	 * Set all attributes. XBRLAttributes are owned by others: must convert to local images
	 */
	public void setAttributes(Set<XBRLAttribute> ax) {
		// Attributes are added again one by one from their type, name and string value, so the
		// element holds its own copies.
		setAttributeList(null);
		if (ax != null) {
			for (XBRLAttribute xa : ax) {
				XBRLAttribute.addAttribute(this, xa.getSimpleType(), xa.getNodeName(), xa.getStringValue());
			}
		}
	}
	
	/*
	 * Get all attributes except simple id: id attributes are un-iterable
	 */
	public Iterator<XBRLAttribute> getAttributes() {
		// The unprefixed id is filtered out; getAllAttributes includes it.
		final Map<QName,XBRLAttribute> xMap = getAttributesMap();
		if (xMap == null) {
			return null;
		} else {
			return new AttributeFilter(xMap.values().iterator(),null) {
				@Override
				public boolean shouldBeSkiped(XBRLAttribute x) {
					return idQName.equals(x.getNodeName());
				}			
			};
		}
	}
	
	/*
	 * Ia atributele in ordinea asezarii
	 */
	private Map<QName, XBRLAttribute> getAttributesMap() {
		// Declaration order is kept. Deleted slots are skipped, and a repeated QName keeps the
		// last value.
		LinkedHashMap<QName, XBRLAttribute> xMap = new LinkedHashMap<QName, XBRLAttribute>(3);
		AttributeCollection xml = getAttributeList();
		for(int i=0; i<xml.getLength(); i++) {	
			if (!(xml instanceof AttributeCollectionImpl) || !((AttributeCollectionImpl)xml).isDeleted(i)) {
				String value = xml.getValue(i);							
				SimpleType st = xml.getTypeAnnotation(i);
				QName qn = new QName(xml.getURI(i),xml.getLocalName(i),xml.getPrefix(i));
				xMap.put(qn, new XBRLAttribute(this, qn, value, st));
			}
		}		
		return xMap;
	}
	
	/*
	 * Ia toate atributele !
	 */
	public final Iterator<XBRLAttribute> getAllAttributes() {
		Map<QName,XBRLAttribute> xMap = getAttributesMap();
		return xMap.values().iterator();
	}
	
	/**
	 * One class-wide lock serializes every namespace addition made through this helper.
	 */
	private static void addNamespace(XMLFragment x, NamespaceBinding nb) {
		synchronized (LCK_addNamespace) {
			x.addNamespace(nb,true);
		}
	}

	/**
	 * For a document root, the binding goes onto its document element. A binding the target
	 * refuses is ignored.
	 */
	private static void addNamespaceUp(NodeInfo xRoot, NodeImpl x, NamespaceBinding nb) {
		if (xRoot instanceof DocumentImpl) {
			ElementImpl ei = ((DocumentImpl)xRoot).getDocumentElement();
			try {
				ei.addNamespace(nb,true);
			} catch(IllegalArgumentException e) {
				
			}
		} else {
			try {
				x.addNamespace(nb,true);
			} catch(IllegalArgumentException e) {
				
			}
		}
	}

	/**
	 * A binding that would give this node's own prefix a different URI is skipped, so the node's
	 * name keeps its namespace. All others go onto the document element or onto the node. Example:
	 * for p:a bound to U1, a saved binding of p to U2 is dropped.
	 */
	private static void addParentNamespaces(NodeImpl x, List<NamespaceBinding> lNB) {
		/* Adaugare namespaces pastrate */
		if (lNB.size() > 0) {
			NodeInfo xRoot = x.getRoot();
			String uriDefEl = x.getPrefix();  
			String ns = x.getURI();
			for (NamespaceBinding nb : lNB) {
				String uri = nb.getPrefix();
				String dns = nb.getURI();
				if (uri.equals(uriDefEl) && !dns.equals(ns)) {
					continue;
				}
				addNamespaceUp(xRoot, x, nb);
			}
		}
	}
	
	/*
	 * Add a namespace in the current node (not up)
	 */
	public void addNamespace(NamespaceBinding xb) {
		addNamespace(this, xb);
	}
	
	public void setNamespaces(Collection<NamespaceBinding> colBindings) {
		for(NamespaceBinding nb : colBindings) {
			addNamespace(nb);
		}
	}
	
	/**
	 * Only bindings declared on this element count, not inherited ones.
	 */
	public boolean isNamespaceDefined(NamespaceBinding nbs) {	
		NamespaceBinding[] nbAll = getDeclaredNamespaces(new NamespaceBinding[0]);
		for(NamespaceBinding nb : nbAll) {
			if (nb.equals(nbs)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Zero-based, counting fragment children only. With children text, e0, comment, e1, index 1
	 * gives e1; an index out of range gives null.
	 */
	public XMLFragment getNthElement(int iIndex) {
		Iterator<XMLFragment> xIt = getElements();
		XMLFragment xResult = null;
		int iId = 0;
		while (iId <= iIndex && xResult == null && xIt.hasNext()) {
			XMLFragment xf = xIt.next();
			if (iId == iIndex) {
				xResult = xf;		
			}
			iId++;
		}
		return xResult;
	}
	
	public Iterator<XMLFragment> getElements() {
		return new XMLFragmentIterator();
	}
	
	/**
	 * Counts fragment children only; text and comments are not counted.
	 */
	public int getNumberOfElements() {
		int iCount = 0;
		int iChildren = getNumberOfChildren();
		for (int i=0; i<iChildren; i++) {
			NodeInfo x = getNthChild(i);
			if (x instanceof XMLFragment) {			
				iCount++;
			}
		}
		return iCount;
	}
	
	/**
	 * Snapshot of all children, text and comments included.
	 */
	public Collection<NodeInfo> getChildren() {
		LinkedList<NodeInfo> colNodes = new LinkedList<>();
		int iChildren = getNumberOfChildren();
		for (int i=0; i<iChildren; i++) {
			NodeInfo x = getNthChild(i);
			colNodes.add(x);
		}
		return colNodes;
	}
	
	/**
	 * Removes every child, then appends each new one through addChildNode, so ids, namespaces and
	 * hashes are maintained for each.
	 */
	public void setElements(Iterator<XMLFragment> xml) {
		resetElements();
		while (xml.hasNext()) {
			XMLFragment e = xml.next();
			addChild(e);
		}
	}
	
	/*
	 * Fire modified attribute
	 */
	protected void fireModified(QName qn) {
	}
	
	public boolean addAttribute(XBRLAttribute aX) {
		// a QName value needs its prefix declared, as the QName overload does
		if (aX.getValue() instanceof QNameValue)
			return addAttribute(aX.getNodeName(), (QNameValue) aX.getValue());
		if (XBRLAttribute.addAttribute(this, aX.getSimpleType(), aX.getNodeName().getLocalPart(), aX.getStringValue(), aX.getNodeName().getPrefix(), aX.getNodeName().getNamespaceURI())) {
			fireModified(aX.getNodeName());
			return true;
		}
		return false;
	}
	
	/**
	 * Overloads taking a local part create an unnamespaced, unprefixed attribute. Every overload
	 * calls fireModified only when XBRLAttribute reports a change.
	 */
	public boolean addAttribute(String localPart, QName qnAttrbute) {
		if (XBRLAttribute.addAttribute(this, localPart, qnAttrbute)) {
			fireModified(new QName(localPart));
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(String localPart, QNameValue qnAttrbute) {
		if (XBRLAttribute.addAttribute(this, localPart, new QName(qnAttrbute.getNamespaceURI(),qnAttrbute.getLocalName(),qnAttrbute.getPrefix()))) {
			fireModified(new QName(localPart));
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(String localPart, SimpleType st, GroundedValue values) {
		if (XBRLAttribute.addAttribute(this, st, localPart, values, "","")) {
			fireModified(new QName(localPart));
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(String localPart, BooleanValue bValue) {
		if (XBRLAttribute.addAttribute(this, bValue.getPrimitiveType(), localPart, bValue.getPrimitiveStringValue(),"","")) {
			fireModified(new QName(localPart));
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(QName qn, SimpleType st, GroundedValue values) {
		if (XBRLAttribute.addAttribute(this, st, qn.getLocalPart(), values, qn.getPrefix(),qn.getNamespaceURI())) {
			fireModified(qn);
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(QName qn, BooleanValue bValue) {
		if (XBRLAttribute.addAttribute(this, bValue.getPrimitiveType(), qn.getLocalPart(), bValue.getPrimitiveStringValue(),qn.getPrefix(),qn.getNamespaceURI())) {
			fireModified(qn);
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(QName qn, QNameValue qattrvalue) {
		if (XBRLAttribute.addAttribute(this, qn, XMLTools.javaxQName(qattrvalue))) {
			fireModified(qn);
			return true;
		}
		return false;
	}
		
	public boolean addAttribute(QName qn, QName qattrvalue) {
		if (XBRLAttribute.addAttribute(this, qn, qattrvalue)) {
			fireModified(qn);
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(QName qn, AnyURIValue avalue) {
		if (XBRLAttribute.addAttribute(this, avalue.getPrimitiveType(), qn.getLocalPart(), avalue.getPrimitiveStringValue().toString(),qn.getPrefix(), qn.getNamespaceURI())) {
			fireModified(qn);
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(QName qn, StringValue avalue) {
		if (XBRLAttribute.addAttribute(this, avalue.getPrimitiveType(), qn.getLocalPart(), avalue.getPrimitiveStringValue().toString(),qn.getPrefix(), qn.getNamespaceURI())) {
			fireModified(qn);
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(String localPart, DecimalValue avalue) {
		if (XBRLAttribute.addAttribute(this, avalue.getPrimitiveType(), localPart, avalue.getStringValue(),"","")) {
			fireModified(new QName(localPart));
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(QName qn, AtomicValue avalue) {
		if (XBRLAttribute.addAttribute(this, avalue.getPrimitiveType(), qn.getLocalPart(), avalue.getStringValue(),qn.getPrefix(), qn.getNamespaceURI())) {
			fireModified(qn);
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(String localPart, DoubleValue avalue) {
		if (XBRLAttribute.addAttribute(this, avalue.getPrimitiveType(), localPart, avalue.getStringValue(),"","")) {
			fireModified(new QName(localPart));
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(String localPart, IntegerValue aValue) {
		if (XBRLAttribute.addAttribute(this, aValue.getPrimitiveType(), localPart, aValue.getStringValue(),"","")) {
			fireModified(new QName(localPart));
			return true;
		}
		return false;
	}
	
	public boolean addAttribute(QName qn, boolean avalue) {
		return addAttribute(qn, BooleanValue.get(avalue));
	}
	
	public boolean addAttribute(QName qn, URI avalue) {
		return addAttribute(qn, new AnyURIValue(avalue.toString()));
	}
	
	public boolean addAttribute(QName qn, String sValue) {
		return addAttribute(qn, new StringValue(sValue));
	}

	public boolean addAttribute(String localPart, String sValue) {
		return addAttribute(new QName("", localPart, ""), sValue);
	}
	
	/**
	 * st must be a SimpleType; the cast fails for complex types.
	 */
	public boolean addAttribute(SchemaType st, String localPart, String sValue, String prefix, String uri) {
		if (XBRLAttribute.addAttribute(this, (SimpleType)st, localPart, sValue,prefix, uri)) {
			fireModified(new QName(uri, localPart, prefix));
			return true;
		}
		return false;
	}
		
	/**
	 * Appends through addChildNode, with its id, namespace and hash bookkeeping.
	 */
	public void addChild(XMLFragment xn) {
		addChildNode(this, xn);
	}

	/**
	 * Bulk insert through addChildNodeArray, which merges ids once and resets the hash once.
	 */
	public void addChildArray(XMLFragment[] xn) {
		addChildNodeArray(this, xn);
	}

	/**
	 * Inserts at a position through addChildNodeAt.
	 */
	public void addChildAt(XMLFragment xn, int pos) {
		addChildNodeAt(this, xn, pos);
	}
	
	/**
	 * Gaseste pozitia unde trebuie adaugat element nou.
	 * 
	 * @param position - ordinea cunoscuta a claselor copiilor
	 * @return
	 */
	public int findPosition(Collection<Class<? extends XMLFragment>> position) {
		int index = 0;
		NodeImpl n = this.getFirstChild();
		// Counts leading children that match the classes in the given order, each class consuming
		// a run. Example: order [A, B] with children A, A, B, C gives 3. Text and comment children,
		// such as the indentation of a loaded document, count with the run they stand in.
		for(Class<? extends XMLFragment> clazz: position) {
			while(n != null) {
				if (clazz.isAssignableFrom(n.getClass()) || n.getNodeKind() != 1) {
					index++;
					n = n.getNextSibling();
				} else {
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * Gaseste primul copil care este instanta a ultimei clase din ordinea cunoscuta,
	 * altfel intoarce null.
	 * 
	 * @param position
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T findFirstNodeOfClass(Collection<Class<? extends XMLFragment>> position) {
		// Walks fragment children and maps each one to the highest index of a class it is an
		// instance of. Returns the first child whose index is that of the last class. A child
		// matching no class stops the search: with order [A, B] and children A, X, B, the result
		// is null, because X stops it.
		XMLFragment cnode = getFirstChildNoComment();
		if (cnode == null) {
			return null;
		}
		
		// A LinkedList gives the last class directly; other collections are iterated to their last
		// element.
		Class<? extends XMLFragment> lastClazz = null;
		if (position instanceof LinkedList) {
			lastClazz = ((LinkedList<Class<? extends XMLFragment>>)position).getLast();
		} else {
			for(Class<? extends XMLFragment> clazz: position) {
				lastClazz = clazz;
			}
		}
		
		if (lastClazz == null) {
			return null;
		}
		
		int rIndex = 0;
		int fIndex = position.size() - 1;
		
		int c_rIndex;
		while (cnode != null && rIndex >= 0) {			
			c_rIndex = findIndexOfType(cnode, position);
			
			rIndex = c_rIndex;
			if (rIndex == fIndex) {
				return (T)lastClazz.cast(cnode);
			}

			/*
			 * Next sibling
			 */
			cnode = cnode.getNextSiblingNoComment();
		}
		
		return null;
	}

	/**
	 * Se cauta in ordine descrescatoare indexul primei clase a carei instanta este nodul.
	 * 
	 * @param o
	 * @param position
	 * @return
	 */
	private int findIndexOfType(XMLFragment o, Collection<Class<? extends XMLFragment>> position) {
		// Searching from the end lets a subclass listed after its superclass win: with [Base,
		// Sub], a Sub instance gives 1.
		Iterator<Class<? extends XMLFragment>> descIT;
		if (position instanceof LinkedList) {
			descIT = (((LinkedList<Class<? extends XMLFragment>>)position).descendingIterator());
		} else {
			descIT = new LinkedList<Class<? extends XMLFragment>>(position).descendingIterator();
		}
		int index = position.size() - 1;
		while (descIT.hasNext()) {
			Class<? extends XMLFragment> clazz = descIT.next();
			if (clazz.isInstance(o))
				return index;
			else
				index--;
		}
		return -1;
	}
	
	public static CommentImpl createComment(String prop) {
		return new CommentImpl(prop);
	}

	
	/*
	 * Nodul dat este inlocuit cu acest nod; id-urile din subarbore se actualizeaza in tabela documentului.
	 */
	public void replace(XMLFragment essence) {

		// This element takes the place of essence in its tree; a deleted essence is left alone.
		if (essence.isDeleted()) return;
		
		// An element under an imaginary document reports no parent. The imaginary flag is
		// therefore lifted for the replace call and restored in finally, even if the call throws.
		boolean bIsImaginary = essence.getParent() == null;
		if (bIsImaginary) {
			NodeImpl parentNode  = essence.getRawParent(); 
			if (parentNode instanceof DocumentImpl) {
				((DocumentImpl)parentNode).setImaginary(false);
			}			
		}
		try {
			essence.replace(new NodeInfo[] {this}, true);
		} finally {
			if (bIsImaginary) {
				NodeImpl parentNode  = essence.getRawParent(); 
				if (parentNode instanceof DocumentImpl) {
					((DocumentImpl)parentNode).setImaginary(true);
				}			
			}			
		}
		
		// Ids of the new subtree are written into the root table, overwriting existing entries
		// without a duplicate check.
		replaceNodesOnIdTable(this, XBRLDocument.getOrCreateTableId(getPhysicalRoot()));

		XMLFragment xParent = essence.getParentXBRL();
		if (xParent != null) {
			setRawParentXBRL(xParent);
		}
				
		/*
		 * Lista goala de namespace-uri se inlocuieste cu null
		 */
		NamespaceBinding[] nsTest = getNamespaceList();
		// An empty namespace list is normalised to null.
		if (nsTest != null && nsTest.length == 0) {
			setNamespaceList(null);
		}
		
		if (isChangeHashEnabled()) {
			resetHash();
		}
	}	
	
	private static void replaceNodesOnIdTable(XMLFragment x, Map<String, NodeInfo> destIDTable) {
		if (destIDTable == null) return;
		String id = x.getId();
		if (id != null) {
			destIDTable.put(id, x);
		}
		Collection<NodeInfo> nodes = x.getChildren();
		for(NodeInfo n: nodes) {
			if (n instanceof XMLFragment) {
				replaceNodesOnIdTable((XMLFragment)n, destIDTable);
			}
		}
	}

		
	/**
	 * Handles each case in turn. The same node does nothing. An old node directly under a
	 * document, or an orphaned one, is deleted and the new node appended at the end. An old node
	 * inside a tree is replaced in place. A null old node means the new one is appended; a null
	 * new node means the old one is deleted.
	 */
	public void replaceChild(XMLFragment oldNode, XMLFragment newNode) {
		if (oldNode == newNode) {
			// Same node
		} else
			if (oldNode != null && oldNode.getParent() != null && newNode != null) {
				if (oldNode.getParent() instanceof DocumentImpl) {
					oldNode.delete();
					addChild(newNode);
				} else {
					newNode.replace(oldNode);
					if (isChangeHashEnabled()) {
						resetHash(); 
					}
				}
			} else
				if (oldNode != null && oldNode.getParent() == null && newNode != null) {
					oldNode.delete();
					addChild(newNode);
				} else
					if (oldNode == null && newNode != null) {
						addChild(newNode);
					} else
						if (oldNode != null && newNode == null) {
							oldNode.delete();
						}
	}
	
	@Override
	public void replaceStringValue(CharSequence newStringValue) {
		 super.replaceStringValue(newStringValue);
		 if (isChangeHashEnabled()) {
			 resetHash();
		 }
	}
	
	public void resetElements() {
		setChildren(null);
		if (isChangeHashEnabled()) { 
			resetHash();
		}
	}
	
	public void removeChild(XMLFragment xChild) {
		removeChildNode(this, xChild);
	}
	
	/**
	 * Ids are removed from the parent's document before deletion, while the child can still be
	 * found. A listener is detached when the parent is a document. The root is captured first,
	 * because delete detaches the child.
	 */
	public static void removeChildNode(NodeImpl xParent, NodeImpl xChild) {
		URI oldBase = null;
		
		if (xChild instanceof XMLFragment) {
			oldBase = ((XMLFragment)xChild).getBase();
			XBRLDocument rd = xParent instanceof XMLFragment ? ((XMLFragment)xParent).getParentDocument() : null;
			if (rd != null && xChild instanceof XMLFragment) {
				rd.removeIdOfElement((XMLFragment)xChild);
			}
			if (xParent instanceof DocumentInfo) {
				/*
				 * Remove the listener from the parent
				 */
				((XMLFragment)xChild).getContainer().removeChangeIdListener((DocumentInfo) xParent);
			}
		}
		
		DocumentImpl parentRoot = xChild.getPhysicalRoot();
		
		xChild.delete();

		if (parentRoot != null) {
			checkElementListRemove(xChild, parentRoot);
		}

		if (xParent instanceof XMLFragment) {
			if (((XMLFragment)xParent).isChangeHashEnabled()) {
				((XMLFragment)xParent).resetHash(); 
			}
			// Subclasses receive the old base and null as the new base.
			if (xChild instanceof XMLFragment) {
				((XMLFragment) xChild).updateHRef(oldBase, null);
			}
		}
	}

	/*
	 * Egalitate x-equal intre doua valori atomice.
	 * bCompareWhitespace: daca este fals, valorile text se compara dupa trim.
	 */
	public static boolean xEqual(AtomicValue seq1, AtomicValue seq2, boolean bCompareWhitespace) {
		// Decimal, float and double values are turned into decimals. When both are numeric they
		// compare by BigDecimal.compareTo, which ignores scale, so 1.50 equals 1.5. Two booleans
		// compare by value; anything else compares by string, trimmed unless bCompareWhitespace is
		// set.
		Number n1 = null;
		Number n2 = null;
		Boolean b1 = null;
		Boolean b2 = null;
		try {
			if (seq1 instanceof DecimalValue)
				n1 = ((DecimalValue)seq1).getDecimalValue();
			if (seq2 instanceof DecimalValue)
				n2 = ((DecimalValue)seq2).getDecimalValue();
			if (seq1 instanceof FloatValue)
				n1 = ((FloatValue)seq1).getDecimalValue();
			if (seq2 instanceof FloatValue)
				n2= ((FloatValue)seq2).getDecimalValue();
			if (seq1 instanceof DoubleValue)
				n1 = ((DoubleValue)seq1).getDecimalValue();
			if (seq2 instanceof DoubleValue)
				n2 = ((DoubleValue)seq2).getDecimalValue();
			if (n1 != null && n2 != null) {
				if (n1 instanceof BigDecimal && n2 instanceof BigDecimal) {
					return ((BigDecimal)n1).compareTo((BigDecimal)n2) == 0;
				} else {
					return n1.doubleValue() == n2.doubleValue();
				}
			} else {
				if (seq1 instanceof BooleanValue)
					b1 = seq1.effectiveBooleanValue();
				if (seq2 instanceof BooleanValue)
					b2 = seq2.effectiveBooleanValue();
				if (b1 != null && b2 != null) {
					return b1 == b2;
				} else {
					String s1;
					String s2;
					if (bCompareWhitespace) {
						s1 = seq1.getStringValue();
						s2 = seq2.getStringValue();
					} else {
						s1 = seq1.getStringValue().trim();
						s2 = seq2.getStringValue().trim();						
					}
					return s1.equals(s2);
				}
			}
		} catch (XPathException e) {
			log.error(e);
			return false;
		}
	}

	
	/**
	 * Returns false when the element is already under xnRaw, or when both are null. Otherwise it
	 * detaches from the old parent, sets the raw parent, and adds itself as a child of xnRaw
	 * unless it is already there.
	 */
	public boolean setRawParentXBRL(XMLFragment xnRaw) {
		XMLFragment xParent = getParentXBRL();
		if ((xParent != null && xParent.isSameNodeInfo(xnRaw)) || (xParent == null && xnRaw == null)) {
			return false;
		}
		if (xParent != null) {
			xParent.removeChild(this);
		}
		setRawParent(xnRaw);
		if (xnRaw != null) {
			if (!xnRaw.childExists(this)) {
				xnRaw.addChild(this);
			}
		}
		
		return true;
	}
	
	public XMLFragment getParentXBRL() {
		NodeImpl parent = getParent();
		if (parent instanceof XMLFragment) {
			return (XMLFragment) parent;
		}
		
		return null;
	}
	
	/**
	 * The root's document element, or the root itself, must be an XBRLDocumentRootNode; otherwise
	 * the result is null.
	 */
	public XBRLDocument getParentDocument() {
		NodeInfo rootNode = getRoot();
		if (rootNode instanceof DocumentImpl) {
			ElementImpl ei = ((DocumentImpl)rootNode).getDocumentElement();
			if (ei instanceof XBRLDocumentRootNode) {
				return ((XBRLDocumentRootNode)ei).getRootDocument();
			}
		} else
			if (rootNode instanceof XBRLDocumentRootNode) {
				return ((XBRLDocumentRootNode)rootNode).getRootDocument();
			}
		return null;
	}

	/**
	 * Tears down relationships, children, attributes, namespaces, parent and container. Sequence
	 * number -1 then makes isDead true.
	 */
	public void clear() throws Throwable {
		/*
		 * Distruge relatiile
		 */
		if (relPoint != null) {
			relPoint.clear();
			relPoint = null;
		}
		bChangeHashEnabled = false;
		setChildren(null);
		setAttributeList(null);
		setNamespaceList(null);
		setRawSequenceNumber(-1);
		setRawParent(null);
		dts = null;
		cachedHash = null;
	}
	
	public boolean isDead() {
		return isDeleted() || getRawSequenceNumber() == -1;
	}
	
	public boolean isNil() {
		return isNilled();
	}
	
	/**
	 * True when there is no fragment child, even if there is text: <a>x</a> is empty.
	 */
	public boolean isEmpty() {
		int iChildren = getNumberOfChildren();
		for (int i=0; i<iChildren; i++) {
			NodeInfo x = getNthChild(i);
			if (x instanceof XMLFragment) {			
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns whether the state changed. Setting nil adds xsi:nil=true, sets bit 0x20000000 in the
	 * annotation and clears the text. Unsetting removes the attribute and clears that bit
	 * (0xdfffffff is its complement).
	 */
	public boolean setNil(boolean bNil) {
		boolean bModifed = isNil() != bNil;
		if (bModifed) {
			int iTypeAnn = getTypeAnnotation();
			if (bNil) {
				addAttribute(nil, bNil);
				setTypeAnnotation(iTypeAnn | 0x20000000);
				setValue("");
			} else {
				delAttribute(nil);
				setTypeAnnotation(iTypeAnn & 0xdfffffff);
			}
		}
		return bModifed;
	}	
	
	/**
	 * Identity, or both null, counts as equal; different sizes are unequal. Node pairs compare
	 * with s_equal2, including ids and the default x-equal mode; atomic pairs compare by
	 * isIdentical; a node against an atomic value is unequal.
	 */
	public static boolean equalXdmValues(XdmValue x1, XdmValue x2, AtomicComparerHelper atomicComparer) {
		
		if (x1 == x2) {
			return true;
		}
		if (x1 == null) {
			return x2 == null;
		} 
		if (x2 == null) {
			return x1 == null;
		} 
		if (x1.size() != x2.size()) {
			return false;
		}
				
		XdmSequenceIterator it1 = x1.iterator();
		XdmSequenceIterator it2 = x2.iterator();
		while (it1.hasNext() && it2.hasNext()) {
			XdmItem v1 = it1.next();
			XdmItem v2 = it2.next();
			if (v1 instanceof XdmNode && v2 instanceof XdmNode) {
				if (!s_equal2(((XdmNode)v1).getUnderlyingNode(), ((XdmNode)v2).getUnderlyingNode(),true,null,atomicComparer)) {
					return false;
				}
			} else {
				if (v1.isAtomicValue() && v2.isAtomicValue()) {
					if (!s_equal2(v1.getUnderlyingValue(),v2.getUnderlyingValue())) {
						return false;
					}
				} else {
					return false;
				}
			}
		}
		if (it1.hasNext() || it2.hasNext()) {
			return false;
		}
		return true;
	}

	/**
	 * Both items must be atomic values (the casts throw otherwise); they are compared with
	 * isIdentical.
	 */
	public static boolean s_equal2(Item i1, Item i2) {
		AtomicValue v1 = ((AtomicValue)i1).asAtomic();
		AtomicValue v2 = ((AtomicValue)i2).asAtomic();
		return v1.isIdentical(v2);
	}

	/**
	 * Compared in step: one sequence ending before the other means unequal, and iteration errors
	 * are logged and count as unequal.
	 */
	public static boolean s_equal2(Sequence i1, Sequence i2) {
		try {
			SequenceIterator it1 = i1.iterate();
			SequenceIterator it2 = i2.iterate();
			while (true) {
				Item v1 = it1.next();
				Item v2 = it2.next();
				if (v1 == null && v2 == null) {
					return true;
				} else {
					if (v1 == null || v2 == null)
						return false;
				}
				if (!s_equal2(v1, v2)) {
					return false;
				}
			}
		} catch (XPathException e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * Binding of the element's own prefix and namespace.
	 */
	public NamespaceBinding getNamespaceBinding() {
		String sPrefix = getPrefix();
		String sUri = getURI();
		return new NamespaceBinding(sPrefix, sUri);
	}
	/**
	 * Returneaza primul copil element cu numele specificat; comentariile sunt ignorate.
	 * 
	 * @param qn
	 * @return
	 */
	public XMLFragment getElement(final QName qn) {
		// Returns the first matching fragment child; javax QName equality ignores prefixes.
		Iterator<XMLFragment> it = getElements(); 
		while (it.hasNext()) {
			XMLFragment t1 = it.next();
			if (t1.getNodeName().equals(qn)) {
				return t1;
			}
		}
		return null;
	}
	
	/**
	 * @see getElement(QName);
	 */
	public XMLFragment getElement(String localName, String namespaceURI) {
		return getElement(new QName(namespaceURI, localName));
	}

	/**
	 * Filters children by name and casts each match to nodeType; a match of another class makes
	 * Class.cast throw.
	 */
	public static class NodeNameIterator <T extends XMLFragment> extends LookForwardIterator<T,XMLFragment> {
		public NodeNameIterator(XMLFragment xmlf, final QName nodeName, final Class<T> nodeType) {
			this(xmlf.getElements(), nodeName, nodeType);
		}
		public NodeNameIterator(Iterator<XMLFragment> it, final QName nodeName, final Class<T> nodeType) {
						super(it, new LookForwardIterator.ICheck<T, XMLFragment>() {															
								@Override
								public boolean check(XMLFragment n) {
									return n.getNodeName().equals(nodeName);
								}
								@Override
								public T conv(XMLFragment n) {
									return nodeType.cast(n);
								}
							}
						);
		}
		private NodeNameIterator(Iterator<XMLFragment> it, LookForwardIterator.ICheck<T,XMLFragment> icheck) {
						super(it, icheck);
		}
	}

	/**
	 * Filters by class, so the cast that follows always succeeds.
	 */
	public static class NodeTypeIterator <T extends XMLFragment> extends LookForwardIterator<T,XMLFragment> {
		public NodeTypeIterator(XMLFragment xmlf, final Class<T> nodeType) {
			this(xmlf.getElements(), nodeType);
		}
		public NodeTypeIterator(Iterator<XMLFragment> it, final Class<T> nodeType) {
						this(it, 
						new LookForwardIterator.ICheck<T, XMLFragment>() {													
							@Override
							public boolean check(XMLFragment n) {
								return nodeType.isInstance(n);
							}							
							@Override
							public T conv(XMLFragment n) {
								return nodeType.cast(n);
							}
						}
					);
		}
		private NodeTypeIterator(Iterator<XMLFragment> it, LookForwardIterator.ICheck<T,XMLFragment> icheck) {
						super(it, icheck);
		}
	}

	/**
	 * Iterates fragment children by index, up to the child count taken at creation. It looks one
	 * child ahead, so hasNext reports the result of the last advance.
	 */
	private class XMLFragmentIterator implements Iterator<XMLFragment> {
		private int iChildren = getNumberOfChildren();
		private int iId = -1;
		private NodeInfo xNode = null;
		private boolean bHasNext = false;
		
		XMLFragmentIterator() {
			bHasNext = advance();
		}
	
		/**
		 * The recursion skips non-fragment children; it returns false once past the count.
		 */
		private boolean advance() {
			iId++;
			if (iId >= iChildren) 
				return false;
			xNode = getNthChild(iId);
			if (!(xNode instanceof XMLFragment)) {
				xNode = null;
				return advance();
			}
			return true;
		}
		
		@Override
		public boolean hasNext() {
			return bHasNext;
		}
		
		/**
		 * The current node is returned and the finally block then advances to the next fragment
		 * child.
		 */
		@Override
		public XMLFragment next() {
			try {
				return (XMLFragment) xNode;
			} finally {
				bHasNext = advance();
			}
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}


	/**
	 * The comment is appended through addChildNode, which inserts non-element nodes without id
	 * bookkeeping.
	 */
	public void addComment(String sText) {
		CommentImpl comment = createComment(sText); 
		addChildNode(this, comment);
	}


	
	public void removeNamespace(NamespaceBinding nb) {
		removeNamespace(this, nb);
	}

	/**
	 * Seteaza pozitia nodului intre frati.
	 */
	public void reindex(int i) {
		setSiblingPosition(i);
	}
	
	/**
	 * Marcheaza recursiv ca dirty documentul radacina.
	 */
	public void setDirty() {
		// Marks every root node among this element and its fragment ancestors as dirty; unsetDirty
		// mirrors it.
		NodeImpl parent = getParent();
		if (this instanceof XBRLDocumentRootNode) {
			((XBRLDocumentRootNode)this).setDirtyFinal(true);
		}
		if (parent instanceof XMLFragment) {
			((XMLFragment)parent).setDirty();
		}
	}

	protected void unsetDirty() {
		NodeImpl parent = getParent();
		if (this instanceof XBRLDocumentRootNode) {
			((XBRLDocumentRootNode)this).setDirtyFinal(false);
		}
		if (parent instanceof XMLFragment) {
			((XMLFragment)parent).unsetDirty();
		}
	}

	/**
	 * Actualizeaza recursiv referintele href la schimbarea bazei.
	 * 
	 * @param oldBase
	 * @param newBase
	 */
	void checkHRef(URI oldBase, URI newBase) {
		// Applies updateHRef to this element and to every fragment descendant, depth first.
		updateHRef(oldBase, newBase);
		XMLFragment xf = getFirstChildNoComment(); 
		while (xf != null) {
			xf.checkHRef(oldBase, newBase);
			xf = xf.getNextSiblingNoComment();
		}
	}

	protected void updateHRef(URI oldBase, URI newBase) {
		/*
		 * Implicit nu face nimic; clasele derivate pot suprascrie
		 */
	}
	
	/**
	 * The id attribute never enters the hash, so it never reports a dependency. Other attributes
	 * do, but only while a hash is cached and tracking is on.
	 */
	public boolean isHashDependsOnAtribute(QName qn) {		
		return cachedHash  != null && isChangeHashEnabled() && !idQName.equals(qn);
	}

	@Override
	public boolean isChangeHashEnabled() {
		return bChangeHashEnabled;
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName,listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName,listener);
	}

	@Override
	public void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Returned as a new set, so changing it does not affect which listeners are registered.
	 */
	public Set<PropertyChangeListener> getPropertyChangeListeners(String propertyName) {
		return new HashSet<PropertyChangeListener>(Arrays.asList(propertyChangeSupport.getPropertyChangeListeners(propertyName)));
	}
}
