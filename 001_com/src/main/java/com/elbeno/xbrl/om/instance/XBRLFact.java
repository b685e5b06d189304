/*
 * Models one fact of an XBRL instance as an XML fragment tied to its concept definition, its
 * parent facts list and, optionally, a fixed instance. The concept is resolved lazily from the
 * container by node name, the blank flag is computed on first use, and change history is created
 * on first event. Every value setter compares the current and the new value. On a change it
 * invalidates validation, recomputes the blank and nil flags, and only then stores the value
 * through the superclass. Validation goes through an inner object that dispatches on processor
 * type to four abstract methods implemented by item and tuple subclasses.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.dts.history.HistoricalEventInterface;
import com.elbeno.xbrl.dts.history.StoreHistoryImpl;
import com.elbeno.xbrl.dts.history.StoreHistoryInterface;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptNotFoundCreatingFact;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.utr.UTRProcessor;
import com.elbeno.xbrl.om.xenum.ExtensibleEnumerationsProcessor;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public abstract class XBRLFact extends XMLFragment implements XBRLValidation,
		StoreHistoryInterface {
	private static final long serialVersionUID = 5485509449772351604L;

	/**
	 * Null means not yet known; isBlank derives it from the string value on first call and
	 * setBlank updates it later.
	 */
	private Boolean blank = null;
	/**
	 * Transient, so it is lost on serialization; getParentXBRLFactsList then recovers it from the
	 * parent XML fragment when that is a facts list.
	 */
	private transient XBRLFactsList parentFactsList = null;
	/**
	 * Set only while the fact is detached, so getInstance still reports the instance it was
	 * removed from; when attached it is null and the instance comes from the parent list.
	 */
	private XBRLInstance instance = null;
	/**
	 * Filled lazily by readElementDefinition from the container using the node name.
	 */
	protected XMLElementDefinition elDecl = null;
	private StoreHistoryImpl history = null;

	/**
	 * An XBRLInstance given as parent is replaced by its root node, so attached facts hang off the
	 * root node list; equals depends on this when it compares root nodes.
	 */
	private void setCommon(XBRLFactsList parentFactsList,
			XMLElementDefinition elementDefinition) {
		elDecl = elementDefinition;
		if (parentFactsList instanceof XBRLInstance)
			parentFactsList = ((XBRLInstance) parentFactsList)
					.getInstanceRootNode();
		this.parentFactsList = parentFactsList;
	}

	/**
	 * setBlank(false) runs while blank is still null, so it both invalidates validation and fixes
	 * the flag without reading any value.
	 */
	protected XBRLFact(DTSContainer dtsContainer) {
		super(dtsContainer);
		setBlank(false);
	}

	protected XBRLFact(XBRLFactsList parentFactsList, XMLFragment fragment,
			XMLElementDefinition elDecl) {
		super(fragment);
		setCommon(parentFactsList, elDecl);
	}

	/**
	 * Builds a new node named after the concept; with a null definition both container and name
	 * are null and no type annotation is set.
	 */
	protected XBRLFact(XBRLFactsList parentFactsList,
			XMLElementDefinition elementDefinition) {
		super(elementDefinition == null ? null : elementDefinition
				.getContainer(), elementDefinition == null ? null
				: elementDefinition.getQName());
		if (elementDefinition != null)
			setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(
					elementDefinition.getContainer().getConfiguration()
							.getUnderlyingConfiguration(), elementDefinition
							.getQName()));
		setCommon(parentFactsList, elementDefinition);
	}

	/**
	 * The copy has no parent, reuses this concept, and takes the blank flag and value; a mismatch
	 * between concept and fact kind surfaces as XBRLRuntimeException wrapping the DTS error.
	 */
	public XBRLFact clone() {
		XBRLFact f = null;
		try {
			f = createItemOrTupleInstance(null, this.getElementDefinition(),
					this, false);
			f.blank = blank;
			f.setValue(getValue());
		} catch (XBRLInconsistentDTSException e) {
			XBRLValidationException e1 = new XBRLValidationException(
					525, e);
			throw new XBRLRuntimeException(e.getMessage(), e1);
		}
		return f;
	}

	/**
	 * Returns a sequential code assigned to this fact on first use. The code
	 * identifies the fact object itself, whereas hashCode() and equals()
	 * compare content, so two facts with equal content can share a hash code
	 * but never a code.
	 * 
	 * @return the code
	 */

	private int code = -1;

	/**
	 * Shared by all facts and advanced only while holding LCK_Code.
	 */
	static private int nextCode = 0;

	private static Object LCK_Code = new Object();

	/**
	 * The first call takes the counter's current value and advances it, later calls return the
	 * stored code; e.g. the first fact asked gets 0, the next 1. setCode(-1) makes the next call
	 * draw a fresh code.
	 */
	public int getCode() {
		if (code == -1) {
			synchronized (LCK_Code) {
				setCode(nextCode);
				nextCode++;
			}
		}
		return code;
	}

	/**
	 * @param codeXBRL
	 *            the code to set
	 */
	public void setCode(int codeXBRL) {
		this.code = codeXBRL;
	}

	/**
	 * Looks up the concept with the same QName in namesContainer and returns null when that
	 * container lacks it, instead of failing.
	 */
	public XBRLFact clone(DTSContainer namesContainer) {
		XBRLFact f = null;
		try {
			XMLElementDefinition elDecl = namesContainer
					.getConcept(this.getElementDefinition().getQName());
			if (elDecl == null) {
				return null;
			}
			f = createItemOrTupleInstance(null, elDecl, this, false);
			f.blank = blank;
			f.setValue(getValue());
		} catch (XBRLInconsistentDTSException e) {
			XBRLValidationException e1 = new XBRLValidationException(
					525, e);
			throw new XBRLRuntimeException(e.getMessage(), e1);
		}
		return f;
	}

	/**
	 * A fact is blank when its string value is null or empty.
	 * 
	 * @return whether the fact is blank
	 */
	public boolean isBlank() {
		if (blank == null) {
			String s = getStringValue();
			setBlank(s == null || s.length() == 0);
		}
		return blank;
	}

	/**
	 * Acts only on the first set or a real change, so repeated calls do not invalidate again;
	 * setting true also clears the stored value directly through the superclass, bypassing this
	 * class's comparison logic.
	 */
	public void setBlank(boolean blank) {
		if (this.blank == null || blank != this.blank) {
			invalidate(Direction.THIS);
			this.blank = blank;
			if (blank) {
				super.setValue((String) (null));
			}
		}
	}

	/**
	 * Helper method used by XBRLFact methods that must associate this XBRLFact
	 * instance to a parent XBRLFactList.
	 * 
	 * @param parentFactList
	 */
	public void setParent(XBRLFactsList parentFactList) {
		// Does nothing when the parent is unchanged (equal lists, or both null). Otherwise it
		// leaves the old list, invalidates, and records the new parent; the instance field keeps
		// the old list's instance only when detaching. The fact is added to the new list only if
		// that list is an XML fragment.
		XBRLFactsList currentParentFactList = getParentXBRLFactsList();
		if ((currentParentFactList != null && currentParentFactList
				.equals(parentFactList))
				|| (currentParentFactList == null && parentFactList == null)) {
		} else {
			if (currentParentFactList != null) {
				currentParentFactList.remove(this);
			}
			invalidate();
			parentFactsList = parentFactList;
			instance = (parentFactList != null) ? null
					:
					(currentParentFactList != null ? currentParentFactList
							.getInstance() : null);
			if (parentFactsList instanceof XMLFragment) {
				parentFactsList.add(this);
			}

			// Relationships are dropped when the fact is detached or moves to a list of another
			// instance; they are gathered first so clearing runs outside the live iterators, and a
			// failure on one does not stop the rest.
			if (parentFactList == null
					|| (currentParentFactList != null && parentFactList
							.getInstance() != currentParentFactList
							.getInstance())) {
				List<XBRLRelationship> relationshipsList = new LinkedList<XBRLRelationship>();
				{
					Iterator<XBRLRelationship> it = getFromRelationships();
					while (it.hasNext()) {
						relationshipsList.add(it.next());
					}
				}
				{
					Iterator<XBRLRelationship> it = getToRelationships();
					while (it.hasNext()) {
						relationshipsList.add(it.next());
					}
				}
				for (XBRLRelationship r : relationshipsList) {
					try {
						r.clear();
					} catch (Throwable e) {
						XMLTools.noopThrowableIgnored(e);
					}
				}
			}
		}
	}

	/**
	 * Only swaps the field: no removal from the old list, no invalidation and no relationship
	 * cleanup.
	 */
	void setParentFactsListLocal(XBRLFactsList parentFactList) {
		this.parentFactsList = parentFactList;
	}

	/**
	 * If the instance rejects the new id, the old id is restored by a recursive call before the
	 * exception is rethrown.
	 */
	public void setId(String newId) throws XBRLInconsistentDTSException {
		String oldId = getId();
		try {
			super.setId(newId);
			XBRLInstance instance = getInstance();
			if (instance != null) {
				instance.changeElementId(this, oldId, newId);
			}
		} catch (XBRLInconsistentDTSException e) {
			setId(oldId);
			throw e;
		}
	}

	/**
	 * Used when the underlying node has no XML parent: a list that is itself a fragment is
	 * returned directly, and an XBRLFactsListImpl yields its own parent fragment.
	 */
	public XMLFragment getParentXBRL() {
		XMLFragment rv = super.getParentXBRL();
		if (rv == null) {
			if (parentFactsList instanceof XMLFragment) {
				rv = (XMLFragment) parentFactsList;
			} else if (parentFactsList instanceof XBRLFactsListImpl) {
				rv = parentFactsList.getParentXBRL();
			}
		}
		return rv;
	}

	public XBRLFactsList getParentXBRLFactsList() {
		if (parentFactsList == null) {
			XMLFragment fr = getParentXBRL();
			if (fr instanceof XBRLFactsList) {
				parentFactsList = (XBRLFactsList) fr;
			}
		}
		return parentFactsList;
	}

	public String getXPathToRoot() {
		String s = super.getXPathToRoot();
		if (s != null) {
			return s;
		}

		/*
		 * Build the path from the position of this fact in its parent facts
		 * list.
		 */
		StringBuilder sb = new StringBuilder();
		sb.append("/*[");

		XBRLFactsList parentXBRLFactsList = getParentXBRLFactsList();
		int index = parentXBRLFactsList.indexOf(this);

		sb.append(index + 1);
		sb.append(']');
		sb.insert(0, parentXBRLFactsList.getXPathToRoot());

		return sb.toString();
	}

	/**
	 * Leaves elDecl null when there is no node name, no container or no matching concept, so later
	 * calls try again.
	 */
	protected void readElementDefinition() {
		if (elDecl == null) {
			QName qname = getNodeName();
			if (qname != null) {
				DTSContainer dtsContainer = getContainer();
				if (dtsContainer != null) {
					elDecl = dtsContainer.getConcept(qname);
				}
			}
		}
	}

	/**
	 * The fact leaves its facts list before the superclass removes the node.
	 */
	public void delete() {
		XBRLFactsList parentXBRLFactsList = getParentXBRLFactsList();
		if (parentXBRLFactsList != null) {
			parentXBRLFactsList.remove(this);
		}
		super.delete();
	}

	public XMLElementDefinition getElementDefinition() {
		if (elDecl == null)
			readElementDefinition();
		return elDecl;
	}

	public XBRLInstance getInstance() {
		if (instance != null)
			return instance;

		XBRLFactsList parentFactsList = getParentXBRLFactsList();
		if (parentFactsList == null) {
			return null;
		} else {
			return parentFactsList.getInstance();
		}
	}

	public void setInstance(XBRLInstance instance) {
		this.instance = instance;
	}

	/**
	 * Scans the taxonomies for the fact's namespace and returns the first one that defines the
	 * local name, or null when none does.
	 */
	public XBRLTaxonomy getTaxonomy() {
		String s = getNodeName().getNamespaceURI();
		for (@SuppressWarnings("unchecked")
		Iterator<XBRLTaxonomy> it = getContainer().getTaxonomyByNamespace(s); it
				.hasNext();) {
			XBRLTaxonomy t = it.next();
			if (t.getElementDefinitionByName(getNodeName().getLocalPart()) != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Compares parent lists by identity, not equality.
	 */
	public boolean pEqual(XBRLFact fact) {
		return getParentXBRLFactsList() == fact.getParentXBRLFactsList();
	}

	/**
	 * Returns null when the given DTS has no concept for the node name. Item concepts go through
	 * XBRLFactItem. Tuple concepts reuse the fragment when it already is an XBRLFactTuple and wrap
	 * it otherwise. Any other concept kind throws.
	 */
	public static XBRLFact createItemOrTupleInstance(
			DTSContainer elementNamesDTS, XBRLFactsList parentFactsList,
			XMLFragment xmlNodeFragment) throws XBRLValidationException {
		XBRLFact result = null;
		XMLElementDefinition elementDefinition = elementNamesDTS
				.getConcept(xmlNodeFragment.getNodeName());
		if (elementDefinition instanceof XMLElementDefinition) {
			XMLElementDefinition x = elementDefinition;
			if (x instanceof XBRLItem) {
				
				result = XBRLFactItem.createItemInstance(parentFactsList,
						xmlNodeFragment, (XBRLItem) x);
			} else if (x instanceof XBRLTuple) {
				XBRLTuple t = (XBRLTuple) x;
				XBRLFactTuple objectTuple;
				if (xmlNodeFragment instanceof XBRLFactTuple) {
					objectTuple = (XBRLFactTuple) xmlNodeFragment;
				} else {
					objectTuple = new XBRLFactTuple(parentFactsList,
							xmlNodeFragment, t);
				}
				result = objectTuple;
			} else {
				if (elementDefinition != null) {
					throw new XBRLValidationExceptionConceptNotFoundCreatingFact(
							x);
				}
			}
		}
		return result;
	}

	/**
	 * Delegates unchanged to XBRLFactItem; the XBRLFact signature only reorders the item and
	 * context arguments.
	 */
	public static XBRLFactNumeric createNumericItemInstance(
			XBRLFactsList parentFactsList, XBRLItem xbrlItem,
			XBRLContext xbrlContext, XBRLUnit xbrlUnit, Number value,
			XBRLNumber.ExactitudeMode exactitudeMode, int exactitudeValue, boolean opaque) {
		XBRLFactNumeric result = XBRLFactItem.createNumericItemInstance(
				parentFactsList, xbrlContext, xbrlItem, xbrlUnit, value,
				exactitudeMode, exactitudeValue, opaque);
		return result;
	}

	public static XBRLFactNonNumeric createNonNumericItemInstance(
			XBRLFactsList parentFactsList, XBRLItem xbrlItem,
			XBRLContext xbrlContext, String lexicalValue, boolean opaque) {
		XBRLFactNonNumeric result = XBRLFactItem.createNonNumericItemInstance(
				parentFactsList, xbrlContext, xbrlItem, lexicalValue, opaque);
		return result;
	}

	public static XBRLFactTuple createTupleInstance(
			XBRLFactsList parentFactsList, XBRLTuple xbrlTuple, boolean opaque) {
		XBRLFactTuple result = new XBRLFactTuple(parentFactsList, xbrlTuple,
				opaque);
		return result;
	}

	public static XBRLFactNumeric createFractionItemInstance(
			XBRLFactsList parentFactsList, XBRLItem xbrlItem,
			XBRLContext xbrlContext, XBRLUnit xbrlUnit, Number numerator,
			Number denominator, boolean opaque) {
		XBRLFactNumeric result = XBRLFactItem.createFractionItemInstance(
				parentFactsList, xbrlContext, xbrlItem, xbrlUnit, numerator,
				denominator, opaque);
		return result;

	}

	/**
	 * An item concept also needs the source fact to be an item, since its content is read from it;
	 * a tuple concept ignores the fact. Any other pairing, including a null definition, throws
	 * with the concept's friendly name or an empty string.
	 */
	protected static XBRLFact createItemOrTupleInstance(
			XBRLFactsList parentFactsList,
			XMLElementDefinition elementDefinition, XBRLFact fact, boolean opaque)
			throws XBRLInconsistentDTSException {
		XBRLFact result;

		if ((elementDefinition instanceof XBRLItem)
				&& (fact instanceof XBRLFactItem)) {
			result = XBRLFactItem.createItemInstance(parentFactsList,
					(XBRLItem) elementDefinition, (XBRLFactItem) fact, opaque);
		} else if (elementDefinition instanceof XBRLTuple) {
			result = new XBRLFactTuple(parentFactsList,
					(XBRLTuple) elementDefinition, opaque);
		} else {
			throw new XBRLInconsistentDTSException(
					7,
					elementDefinition != null ? elementDefinition
							.getFriendlyName() : "");
		}
		return result;
	}

	/**
	 * Each of these is reached only through the inner validation object, which picks it by
	 * processor type.
	 */
	protected abstract XBRLValidationReport validateFact(
			XBRLCoreProcessor processor);

	protected abstract XBRLValidationReport validateEFMFact(
			EFMProcessor processor);

	protected abstract XBRLValidationReport validateUTR(UTRProcessor processor);
	
	protected abstract XBRLValidationReport validateExtensibleEnumerationsProcessor(ExtensibleEnumerationsProcessor processor);

	/**
	 * Transient and set to null by clear(), so validate and invalidate need a fact that has not
	 * been cleared; processors of other types get a null report.
	 */
	private transient XBRLValidation validation = new NoCacheValidation() {
		protected XBRLValidationReport performXBRLValidation(
				XBRLPlugInProcessor processor) {
			if (processor instanceof XBRLCoreProcessor)
				return XBRLFact.this.validateFact(((XBRLCoreProcessor) processor));
			else if (processor instanceof EFMProcessor)
				return XBRLFact.this.validateEFMFact(((EFMProcessor) processor));
			else if (processor instanceof UTRProcessor)
				return XBRLFact.this.validateUTR(((UTRProcessor) processor));
			else if (processor instanceof ExtensibleEnumerationsProcessor)
				return XBRLFact.this
						.validateExtensibleEnumerationsProcessor((ExtensibleEnumerationsProcessor) processor);
			else
				return null;
		}
	};

	/**
	 * XBRLValidation methods. Implementation delegates to embed object cache.
	 */

	@Override
	public XBRLValidationReport validate(XBRLPlugInProcessor plugInProcessor) {
		return validation.validate(plugInProcessor);
	}

	@Override
	public void invalidate() {
		validation.invalidate();
	}

	@Override
	public boolean invalidate(Direction direction) {
		return validation.invalidate(direction);
	}

	@Override
	public XBRLValidationReport getValidationReport() {
		return validation.getValidationReport();
	}

	@Override
	public boolean isOnValidation() {
		return validation.isOnValidation();
	}

	/**
	 * Needs an instance; for each outgoing relationship in a footnote linkbase, it serializes the
	 * relationship into that instance and registers the extended link with the document root when
	 * the link is a FootnoteLinkbase.
	 */
	protected void generateFootnotes() throws XBRLSerializationException {
		/*
		 * Generamos los footnote extended links conectados a this como nodo
		 * origen
		 */
		for (Iterator<XBRLRelationship> it = getFromRelationships(); it
				.hasNext();) {
			XBRLRelationship t = it.next();
			DTSBase b = t.getDTSBase();
			QName linkbaseType = b.getLinkbaseType();
			if (linkbaseType.equals(FootnoteLinkbase.lbType)) {
				b.serialize(t, getInstance());
				XBRLExtendedLink el = t.getParentXBRL();
				if (el instanceof FootnoteLinkbase) {
					getInstance().getDocumentRootNode().addExtendedLink(el);
				}
			}
		}
	}

	/** Abstract methods */
	public abstract boolean isDuplicate(XBRLFact other);

	/**
	 * XDM Node methods
	 * 
	 * 
	 */
	public boolean setNil(boolean nilValue) {
		if (super.setNil(nilValue)) {
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * String values are routed to setValue(String) and always fire the event; other values count
	 * as changed when exactly one side is empty or the runtime classes or values differ, e.g. an
	 * integer 5 replacing a decimal 5 counts as a change.
	 */
	public void setValue(AtomicValue newValue) {
		AtomicValue oldValue = null;
		boolean valueChanged = false;
		if (newValue instanceof StringValue) {
			setValue(((StringValue) newValue).asString());
			valueChanged = true;
		} else {
			XdmValue currentValue;
			if (isBlank()) {
				currentValue = null;
			} else {
				try {
					currentValue = super.getValue();
				} catch (RuntimeException e) {
					currentValue = null;
				}
			}
			// The current value is treated as null when the fact is blank or reading it throws, so
			// any non-empty new value counts as a change.
			if ((newValue != null && XMLTools.isNullOrEmpty(currentValue))
					|| (newValue == null && !XMLTools
							.isNullOrEmpty(currentValue))
					|| (currentValue != null
							&& newValue != null
							&& (!currentValue.getUnderlyingValue().getClass()
									.equals(newValue.getClass()) || !currentValue
									.getUnderlyingValue().equals(newValue)))) {
				invalidate();
				// Blank only when the new value is null on a fact that is not nil; setNil then
				// marks a non-blank fact with a null value as nil, so a nil fact set to null stays
				// nil rather than blank.
				setBlank(newValue == null && !isNil());
				try {
					super.setValue(newValue);
					super.getValue(); // Result unused; lets errors on the new
					// value surface here
					valueChanged = (this.getParent() == this.getParentXBRL() && this
							.getParent() != null); // Only fire the event when
					// the parent node is the
					// parent XBRL fragment.
				} catch (RuntimeException e) {
					throw e;
				}
				setNil(!isBlank() && newValue == null);
			}
		}
		// oldValue is never assigned, so listeners receive null as the first array element.
		if (valueChanged) {
			DTSContainer container = getContainer();
			if (container != null) {
				container.firePropertyChangeEvent("FactModified", this,
						new AtomicValue[] { oldValue, newValue });
			}
		}
	}

	/**
	 * Unlike the AtomicValue overload, no change event is fired; an empty current value always
	 * counts as a change, even if the new one is empty too.
	 */
	public void setValue(XdmValue newValue) {
		XdmValue currentValue;
		if (isBlank()) {
			currentValue = null;
		} else {
			try {
				currentValue = super.getValue();
			} catch (RuntimeException e) {
				currentValue = null;
			}
		}
		if (XMLTools.isNullOrEmpty(currentValue)
				|| (newValue == null && !XMLTools.isNullOrEmpty(currentValue))
				|| (currentValue != null && !currentValue.equals(newValue))) {
			invalidate();
			setBlank(newValue == null && !isNil());
			try {
				super.setValue(newValue);
			} catch (RuntimeException e) {
				throw e;
			}
			setNil(!isBlank() && XMLTools.isNullOrEmpty(newValue));
		}
	}

	/**
	 * Compares string forms; a null newValue is caught by the first two clauses before the third
	 * reads its string value.
	 */
	public void setValue(XdmAtomicValue newValue) {
		String currentStringValue;
		if (isBlank()) {
			currentStringValue = null;
		} else {
			currentStringValue = super.getStringValue();
		}
		if (XMLTools.isNullOrEmpty(currentStringValue)
				|| (newValue == null && !XMLTools
						.isNullOrEmpty(currentStringValue))
				|| (currentStringValue != null && !currentStringValue
						.equals(newValue.getStringValue()))) {
			invalidate();
			setBlank(newValue == null && !isNil());
			try {
				super.setValue(newValue);
			} catch (RuntimeException e) {
				throw e;
			}
			setNil(!isBlank() && XMLTools.isNullOrEmpty(newValue));
		}
	}

	/**
	 * e.g. current "100" and new "100" changes nothing; new "200" invalidates, keeps blank false,
	 * stores the value and leaves nil false.
	 */
	public void setValue(String newStringValue) {
		String currentStringValue;
		if (isBlank()) {
			currentStringValue = null;
		} else {
			currentStringValue = super.getStringValue();
		}
		if (XMLTools.isNullOrEmpty(currentStringValue)
				|| (newStringValue == null && !XMLTools
						.isNullOrEmpty(currentStringValue))
				|| (currentStringValue != null && !currentStringValue
						.equals(newStringValue))) {
			invalidate();
			setBlank(newStringValue == null && !isNil());
			try {
				super.setValue(newStringValue);
			} catch (RuntimeException e) {
				throw e;
			}
			setNil(!isBlank() && XMLTools.isNullOrEmpty(newStringValue));
		}
	}

	/**
	 * Same comparison as the single-argument String overload, but the value is stored with the
	 * given atomic type.
	 */
	public void setValue(String newStringValue, BuiltInAtomicType anyAtomicType) {
		String currentStringValue;
		if (isBlank()) {
			currentStringValue = null;
		} else {
			currentStringValue = super.getStringValue();
		}
		if (XMLTools.isNullOrEmpty(currentStringValue)
				|| (newStringValue == null && !XMLTools
						.isNullOrEmpty(currentStringValue))
				|| (currentStringValue != null && !currentStringValue
						.equals(newStringValue))) {
			invalidate();
			setBlank(newStringValue == null && !isNil());
			try {
				super.setValue(newStringValue, anyAtomicType);
			} catch (RuntimeException e) {
				throw e;
			}
			setNil(!isBlank() && XMLTools.isNullOrEmpty(newStringValue));
		}
	}

	/**
	 * The current value is read as a javax QName and converted, so both sides are compared as
	 * Saxon QNames; an unreadable current value counts as empty.
	 */
	public void setValue(net.sf.saxon.s9api.QName newQNameValue) {
		net.sf.saxon.s9api.QName currentQNameValue;
		if (isBlank()) {
			currentQNameValue = null;
		} else {
			try {
				QName n = super.getQNameValue();
				currentQNameValue = (n != null) ? XMLTools.saxonQName(n) : null;
			} catch(RuntimeException e) {
				currentQNameValue = null;
			}
		}
		if (XMLTools.isNullOrEmpty(currentQNameValue)
				|| (newQNameValue == null && !XMLTools
						.isNullOrEmpty(currentQNameValue))
				|| (currentQNameValue != null && !currentQNameValue
						.equals(newQNameValue))) {
			invalidate();
			setBlank(newQNameValue == null && !isNil());
			try {
				super.setValue(newQNameValue);
			} catch (RuntimeException e) {
				throw e;
			}
			setNil(!isBlank() && XMLTools.isNullOrEmpty(newQNameValue));
		}
	}

	public void setValue(QName newQNameValue) {
		QName currentQNameValue;
		if (isBlank()) {
			currentQNameValue = null;
		} else {
			try {
				currentQNameValue = super.getQNameValue();
			} catch(RuntimeException e) {
				currentQNameValue = null;
			}
		}
		if (XMLTools.isNullOrEmpty(currentQNameValue)
				|| (newQNameValue == null && !XMLTools
						.isNullOrEmpty(currentQNameValue))
				|| (currentQNameValue != null && !currentQNameValue
						.equals(newQNameValue))) {
			invalidate();
			setBlank(newQNameValue == null && !isNil());
			try {
				super.setValue(newQNameValue);
			} catch (RuntimeException e) {
				throw e;
			}
			setNil(!isBlank() && XMLTools.isNullOrEmpty(newQNameValue));
		}
	}

	/**
	 * Footnotes are generated after the node itself, so the fact's own serialization precedes its
	 * footnote links.
	 */
	public XBRLFact generateNode() throws XBRLSerializationException {
		super.generateNode();
		generateFootnotes();
		return this;
	}

	/**
	 * Facts report no child elements through this method; the iterator is always empty.
	 */
	public Iterator<XMLFragment> getElements() {
		Vector<XMLFragment> v = new Vector<XMLFragment>(0);
		return v.iterator();
	}

	public String getFriendlyName() {
		return XMLTools.qnameToString3(getNodeName());
	}

	/**
	 * Bit 2 appends the XPath location and bit 1 the XPointer, shorthand first and XPath2 scheme
	 * otherwise; with both bits set, both phrases appear, XPath first, each formatted through the
	 * DEFINED_IN template.
	 */
	protected String getFriendlyNameDefinedIn(int options) {
		StringBuilder sb = new StringBuilder();
		if ((options & 2) == 2) {
			String defined_in_temp = com.elbeno.xbrl.om.instance.Messages
					.getString("DEFINED_IN");
			String xpath = getXPathToRoot();
			if (xpath != null) {
				sb.append(String.format(defined_in_temp, xpath));
			}
		}
		if ((options & 1) == 1) {
			String defined_in_temp = com.elbeno.xbrl.om.instance.Messages
					.getString("DEFINED_IN");
			String xp;
			xp = getXPointerShorthandScheme();
			if (xp == null)
				xp = getXPointerXPath2Scheme();
			if (xp != null) {
				sb.append(String.format(defined_in_temp, xp));
			}
		}
		return sb.toString();
	}

	/**
	 * Checks in order: bit 0x10 with a provider and a known concept gives the label, bit 8 the
	 * QName text, and bit 0x400 the string value; e.g. options 0x418 with a provider returns the
	 * label.
	 */
	public String getFriendlyName(int options, LabelsProvider labelsProvider) {
		XMLElementDefinition elementDefinition;
		if (labelsProvider != null
				&& (options & 0x10) == 0x10
				&& (elementDefinition = getElementDefinition()) != null) {
			return labelsProvider.getLabel(elementDefinition);
		}
		if ((options & 8) == 8) {
			return XMLTools.qnameToString3(getNodeName());
		}
		if ((options & 0x400) == 0x400) {
			return getStringValue();
		}
		return XMLTools.qnameToString3(getNodeName());
	}

	/**
	 * StoreHistory interface
	 * 
	 * 
	 */
	public void addEvent(HistoricalEventInterface evt) {
		if (history == null)
			history = new StoreHistoryImpl();
		history.addEvent(evt);
	}

	/**
	 * Returns an empty collection when no event was ever added, so callers need no null check.
	 */
	public Collection<HistoricalEventInterface> getHistory() {
		if (history == null)
			return EmptyCollection.newInstance();
		return history.getHistory();
	}

	public String getHistoryAsString() {
		if (history == null)
			return "";
		return history.getHistoryAsString();
	}

	public String getHistoryAsHTMLString() {
		if (history == null)
			return "";
		return history.getHistoryAsHTMLString();
	}

	/**
	 * Drops history, parent, concept and validation object before the superclass clears; the fact
	 * cannot be validated afterwards.
	 */
	public void clear() throws Throwable {
		if (history != null)
			history.clear();
		history = null;
		parentFactsList = null;
		elDecl = null;
		validation = null;
		super.clear();
	}


	/**
	 * Calling getElementDefinition first resolves elDecl lazily, so the field read on the same
	 * line is already set; the hash mixes the superclass hash, concept and parent fragment.
	 */
	public synchronized int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((getElementDefinition() == null) ? 0 : elDecl.hashCode());
		XMLFragment parent = getParentXBRL();
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		return result;
	}

	/**
	 * A blank fact reports no value whatever the node still stores.
	 */
	public XdmValue getValue() {
		if (isBlank()) {
			return null;
		}
		return super.getValue();
	}

	/**
	 * Needs superclass equality and equal concepts; parent lists must be the same object or both
	 * null, except that two different root nodes match when their instances share a document URI.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof XBRLFact))
			return false;
		XBRLFact other = (XBRLFact) obj;
		if (elDecl == null) {
			if (other.elDecl != null) {
				return false;
			}
		} else if (!elDecl.equals(other.elDecl))
			return false;
		if (parentFactsList == null) {
			if (other.parentFactsList != null) {
				return false;
			}
		} else if (parentFactsList != other.parentFactsList) {
			if (parentFactsList instanceof XBRLInstanceRootNode
					&& other.parentFactsList instanceof XBRLInstanceRootNode) {
				XBRLInstance a = ((XBRLInstanceRootNode) parentFactsList)
						.getInstance();
				XBRLInstance b = ((XBRLInstanceRootNode) other.parentFactsList)
						.getInstance();
				return a.getDocumentURI().equals(b.getDocumentURI());
			}
			return false;
		}
		return true;
	}

	/**
	 * Both concepts are looked up in this fact's container and must exist; differing schema types
	 * mean unequal, two nil facts are equal, and otherwise the values are compared, with two null
	 * values counting as equal.
	 */
	public boolean oimValueEqual(XBRLFact fact) {
		DTSContainer dtsContainer = this.getContainer();
		XMLElementDefinition xmlElementA = dtsContainer.getConcept(this.getNodeName());
		XMLElementDefinition xmlElementB = dtsContainer.getConcept(fact.getNodeName());
		Object typeA = xmlElementA.getSchemaType();
		Object typeB = xmlElementB.getSchemaType();
		if(!typeA.equals(typeB)) {
			return false;
		}
		if(this.isNil() && fact.isNil())
			return true;
		else
			return this.getValue() == null ? fact.getValue() == null
					: this.getValue().equals(fact.getValue());
	}
	
}
