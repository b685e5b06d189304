/*
 * Base for item facts, which are tied to a context through a contextRef attribute; numeric and
 * non-numeric subclasses supply the value, unit and duplicate checks. Static factories choose
 * XBRLFactNumeric or XBRLFactNonNumeric from the concept's isNumeric flag. getContext resolves the
 * contextRef id against the owning instance on every call. setContext registers a context with the
 * instance root before writing its id, and reports changes as FactModified events through the
 * container. validateFact checks concept assignment, period type, nillability and the type's value
 * rules, and s_equal2 compares context, then unit, then value.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMDomainItemTypeUsedAsFact;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptFactPeriodTypeMistmatch;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptNotAssignedToFact;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptNotFoundCreatingFact;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFactIsNillConceptIsNotNillable;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xenum.ExtensibleEnumerationsProcessor;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.XMLTools;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.AtomicValue;

public abstract class XBRLFactItem extends XBRLFact {

	
	private static final long serialVersionUID = 1018125127453065648L;
	/**
	 * Empty namespace and prefix, so this matches the unqualified contextRef attribute.
	 */
	public static final QName contextRef = new QName("", "contextRef", "");
	protected XBRLFactItem(DTSContainer container) {
		super(container);
	}
	protected XBRLFactItem(XBRLFactsList factsList, XMLFragment element, XBRLItem elementDefinition) {
		super(factsList, element, elementDefinition);
		setBlank(false);
	}
	/**
	 * setContext runs during construction, so the context is registered with the instance, with
	 * any id clash resolved, before the fact is marked blank.
	 */
	protected XBRLFactItem(XBRLFactsList factsList, XBRLContext context, XBRLItem elementDefinition) {
		super(factsList, elementDefinition);
		setContext(context);
		setBlank(true);
	}
	@Override
	public XBRLFactItem clone() {
		// The copy is given a cloned context through setContext rather than sharing this fact's
		// context object.
		XBRLFactItem cs = (XBRLFactItem)super.clone();
		XBRLContext ctx = getContext();
		if (ctx != null) {
			cs.setContext(ctx.clone());
		}
		return cs;
	}
	/**
	 *				Clones fact in other dtsContainer
	 **/
	@Override
	public XBRLFactItem clone(DTSContainer dtsContainer) {
		XBRLFactItem cs = (XBRLFactItem)super.clone(dtsContainer);
		XBRLContext ctx = getContext();
		if (ctx != null) {
			cs.setContext(ctx.clone(dtsContainer));
		}
		return cs;
	}
	public static XBRLFactItem createItemInstance(XBRLFactsList factsList, XMLFragment fragment, XMLFragment concept) throws XBRLValidationException {
		// Any concept that is not an XBRLItem, null included, falls through to the exception. A
		// fragment already of the right subclass is returned as it is. For example, a numeric
		// concept with an XBRLFactNumeric fragment returns that fragment rather than wrapping it
		// again.
		if (concept instanceof XBRLItem) {
			XBRLFactItem factItem;
			XBRLItem conceptDefinition = (XBRLItem)concept;
			if (conceptDefinition.isNumeric()) {
				if (fragment instanceof XBRLFactNumeric) {
					factItem = (XBRLFactNumeric)fragment;
				} else {
					factItem = new XBRLFactNumeric(factsList, fragment, (XBRLItem)concept);
				}
			} else {
				if (fragment instanceof XBRLFactNonNumeric) {
					factItem = (XBRLFactNonNumeric)fragment;
				} else {
					factItem = new XBRLFactNonNumeric(factsList, fragment, (XBRLItem)concept);
				}
			}
			return factItem;
		}
		throw new XBRLValidationExceptionConceptNotFoundCreatingFact(concept);
	}
	public static XBRLFactNonNumeric createNonNumericItemInstance(XBRLFactsList factsList, XBRLContext context, XBRLItem concept, String v, boolean blank) {
		// After construction a FactAdd event is fired on the facts list's container, with the new
		// fact as the new value.
		XBRLFactNonNumeric factItem = new XBRLFactNonNumeric(factsList, context, concept, v, blank);
		factsList.getContainer().firePropertyChangeEvent("FactAdd", null, factItem);
		return factItem;
	}
	public static XBRLFactNumeric createNumericItemInstance(XBRLFactsList factsList, XBRLContext context, XBRLItem concept, XBRLUnit unit, Number value, XBRLNumber.ExactitudeMode format, int spical, boolean blank) {
		// The constructor takes value, spical, format in that order, unlike this method's
		// parameters, so keep the order when editing.
		return new XBRLFactNumeric(factsList, context, concept, unit, value, spical, format, null, blank);
	}
	public static XBRLFactNumeric createFractionItemInstance(XBRLFactsList factsList, XBRLContext context, XBRLItem concept, XBRLUnit unit, Number numerator, Number denominator, boolean blank) {
		return new XBRLFactNumeric(factsList, context, concept, unit, numerator, denominator, blank);
	}
	/**
	 *				Creates a fact instance with information obtained from other fact, but with new concept definition
	 *				*****WARNING*****: fact is NOT added to the facts list
	 *	@param	source							source fact (must be an item)
	 *	@param	concept							new concept definition
	 *	@return									new fact instance with numeric values (inclusive Context and Unit) from source fact,
	 *											but with new concept definition
	 **/
	public static XBRLFact createItemInstance(XBRLFactsList factsList, XBRLItem concept, XBRLFactItem source, boolean blank) {
		// Only a numeric concept with a numeric source copies values. Every other combination,
		// including a numeric concept with a non-numeric source, yields a non-numeric fact that
		// carries only the source's context. The unit is cloned, but the context object is passed
		// on as it is.
		if(concept.isNumeric() && source instanceof XBRLFactNumeric){//Source is a numeric value
			XBRLFactNumeric otherNum = (XBRLFactNumeric)source;
			if (otherNum.isFraction()) {
				// Code to extract information from a fraction
				return new XBRLFactNumeric(
						factsList,
						source.getContext(),
						concept, 
						otherNum.getUnit().clone(), 
						otherNum.getNumerator(), 
						otherNum.getDenominator(), 
						blank);
			} else if (otherNum.isNumber()) {
				// Code to extract information from a number
				XBRLNumber.ExactitudeMode format = otherNum.getFormat();
				// Decimals, real or inferred, when the source uses decimals, otherwise precision.
				// For example, a source with decimals="2" gives spical 2.
				int spical = (otherNum.isDecimals() ? otherNum.getDecimalsRealOrInferred() : otherNum.getPrecisionRealOrInferred());
				return new XBRLFactNumeric(
						factsList,
						source.getContext(),
						concept, 
						otherNum.getUnit().clone(), 
						otherNum.getNumericValue().getValue(), 
						spical, 
						format, 
						null,
						blank);
			} else {
				throw new RuntimeException("Other fact is not fraction and not number");
			}
		} else {//Non numeric fact
			return new XBRLFactNonNumeric(factsList, source.getContext(), concept, blank);
		}
	}
	public XBRLValidationReport validateSimpleValue(XdmValue value) {
		DTSContainer container = getContainer();
		QName qName = getNodeName();
		// Returns null when the fact has no name or the container has no concept for it; otherwise
		// the value's string form is checked against the concept's type.
		if (qName != null) {
			XMLElementDefinition concept = container.getConcept(qName);
			if (concept != null) {
				// TODO construct error if there is no such concept
				return concept.getType().validateSimpleValue(value.toString(), this, null);
			}
		}
		return null;
	}
	@Override
	protected XBRLValidationReport validateFact(XBRLCoreProcessor processor) {
	XBRLValidationReport report = new XBRLValidationReport(getContainer());
    // Assignment of an element definition
		readElementDefinition();
		// Without a concept no other check can run, so the report returns with this single
		// exception.
		if (elDecl == null) {
			report.addException(new XBRLValidationExceptionConceptNotAssignedToFact(this));
			return report;
		}
        // Context period type consistency
		XBRLContext context = null;
		try {
			context = getContext();
			// The concept's period type must equal the period type of the resolved context. A fact
			// with no context adds no exception here.
			if (context != null && ((XBRLItem)elDecl).getPeriodType() != context.getPeriod().getPeriodType()) {
				report.addException(new XBRLValidationExceptionConceptFactPeriodTypeMistmatch(this, context));
			}
		} catch (XBRLRuntimeException e) {
			// getContext wraps a failed instance lookup in XBRLRuntimeException; its validation
			// exception is recorded instead of being thrown.
			report.addException(e.getValidationException());
		}
		// if nill then needed check NILLABLE
        if (isNil()) {
        	if (!elDecl.getNillable()) {
        		report.addException(new XBRLValidationExceptionFactIsNillConceptIsNotNillable(this));
        	}
        } else {
    		report.merge(elDecl.getType().validate(this, null));
        }
		return report;
	}
	@Override
	protected XBRLValidationReport validateExtensibleEnumerationsProcessor(ExtensibleEnumerationsProcessor xbrlCoreProcessor) {
		return xbrlCoreProcessor.validateFact(this);
	}
	public URI getDocumentURI() {
		return getInstance().getDocumentURI();
	}
	/**
	 *				This metod is getting value from fixed attribute if there is one
	 *				if there is no fixed attribute it is calling superclass getStringValue()
	 */
	@Override
	public String getStringValue() {
		XBRLItem ed = getElementDefinition();
		String fixed = null;
		if (ed!=null) {
			fixed = ed.getFixed();
		}
		// An empty fixed value is treated as absent, so fixed="" falls back to the element's own
		// text.
		if (fixed == null || fixed.isEmpty()) {
			fixed = super.getStringValue();
		}
		return fixed;
	}
	public XBRLContext getContext() {
		XBRLContext result = null;
		String contextRefValue = getAttributeValue(contextRef);
		// Returns null when the fact has no contextRef attribute or does not belong to an
		// instance.
		if (contextRefValue !=null) {
			try {	
				XBRLInstance instance = getInstance();
				if (instance != null) {
					result = instance.getContextById(contextRefValue);
				}
			} catch (XBRLValidationException e) {
				throw new XBRLRuntimeException("Context for fact item "+getNodeName().toString()+" cannot be obtained due to XBRLValidationException", e);
			}
		}
		return result;
	}
	@Override
	protected void fireModified(QName qName) {
		DTSContainer container = getContainer();
		// Nothing is fired for a fact without a container.
		if (container != null) {
			container.firePropertyChangeEvent("FactAttributeModified", this, qName);
		}
	}
	public void setContext(XBRLContext context) {
		XBRLContext oldContext = getContext();
		// Cases, in order: both null does nothing; the same object re-registers it; null removes
		// the reference; any other context is swapped for the compatible one and added.
		if (oldContext == null && context == null) {
			return;
		}
		boolean bAdded = false;
		// Rewrites the id, generating one if needed, and adds the context to the root again. The
		// event fires only when addContext reports it was added, or when there is no instance.
		if (context != null && oldContext == context) {
			addAttribute(contextRef, context.getOrGenerateId());
			XBRLInstance instance = getInstance();
			if (instance != null) {
				try {
					bAdded = instance.getInstanceRootNode().addContext(context);
				} catch (XBRLInconsistentDTSException e) {
					throw new RuntimeException("Internal error: XBRLInconsistentDTSException "+e);
				}
			} else {
				bAdded = true;
			}
			if (bAdded) {
				getContainer().firePropertyChangeEvent("FactModified", this, new XBRLContext[]{oldContext, context});
			}
			return;
		}
		if (context == null) {
			// Removing the attribute and invalidating the fact happen before the event, so
			// listeners see the fact without a context.
			delAttribute(contextRef);
			invalidate(XBRLValidation.Direction.THIS);
			getContainer().firePropertyChangeEvent("FactModified", this, new XBRLContext[]{oldContext, context});
			return;
		}
		XBRLInstance instance = getInstance();
		if (instance != null) {
			// The compatible context returned here replaces the argument, so the id written below
			// is that of the returned object.
			context = instance.getInstanceRootNode().getContextCompatible(context);
			// retry with a freshly generated id while the context id clashes
			do {		
				boolean execute = false;
				try {
					// The loop ends only when addContext returns without throwing. A failed setId
					// is ignored and the add is tried again.
					bAdded = instance.getInstanceRootNode().addContext(context);
				} catch (XBRLInconsistentDTSException e) {
					execute = true;	
					String id = XMLFragment.generateId();
					try {
						context.setId(id);
					} catch (XBRLInconsistentDTSException ee) {
					}
				}
				if (execute) {
					continue;
				}
				break;
			} while (true);
		} else {
			bAdded = true;
		}
		addAttribute(contextRef, context.getOrGenerateId());
		invalidate(XBRLValidation.Direction.THIS);
		// Attaching a first context, where oldContext is null, fires no FactModified event here.
		if (oldContext != null && bAdded) {
			getContainer().firePropertyChangeEvent("FactModified", this, new XBRLContext[]{oldContext, context});
		}
	}
	@Override
	public Iterator<XBRLAttribute> getAttributes() {
		// contextRef is hidden from attribute iteration; the context is compared through
		// getContext and cEqual instead.
		return new AttributeFilter(super.getAttributes(), null) {
			@Override
			public boolean shouldBeSkiped(XBRLAttribute attribute) {
				QName qName = attribute.getNodeName();
				return contextRef.equals(qName);
			}
		};
	}
	@Override
	public boolean isHashDependsOnAtribute(QName attributeName) {
		// A change to contextRef alone does not count as a hash change; hashCode folds in the
		// resolved context instead.
		return super.isHashDependsOnAtribute(attributeName) && !contextRef.equals(attributeName);
	}
	@Override
	public XBRLItem getElementDefinition() {
		return (XBRLItem)super.getElementDefinition();
	}
	public boolean cEqual(XBRLFactItem otherFact) {
		XBRLContext thisContext = getContext();
		XBRLContext otherContext = otherFact.getContext();
		// Steps: the same non-null object is true. A missing or empty own contextRef is false. The
		// same id string is true without resolving it. Otherwise both contexts must resolve and be
		// equal by equals. For example, ids "c1" and "c2" whose contexts have equal content
		// compare equal at the last step.
		if (thisContext == otherContext && thisContext != null) {
			return true;
		}
		/**
		 * NEVER DO get or generate IDS on any comparative operators
		 * until performing very basic comparisons should not be done
		 * ALWAYS change the comparison if this is performed
		 */
		String thisId = getAttributeValue(contextRef);
		if (thisId == null || "".equals(thisId)) {
			return false;
		}
		String otherId = otherFact.getAttributeValue(contextRef);
		if (thisId.equals(otherId)) {
			return true;
		}
		if (thisContext == null || otherContext == null) {
			return false;
		}
		return thisContext.equals(otherContext);
	}
	public abstract boolean vEqual(XBRLFactItem otherFact);
	public abstract boolean uEqual(XBRLFactItem otherFact);
	public boolean isDescendantOrSibling(XBRLFactItem otherFact) {
		// This fact's parent list is lowerFR and the other fact's is higherFR. higherFR climbs
		// through tuple parents until it meets lowerFR, giving true, or reaches the instance root
		// or null, giving false. For example, with this fact under the root and the other inside a
		// tuple under the root, one step reaches the root and the result is true. Every non-root
		// list on the way is cast to XBRLFactTuple.
		XMLFragment parentXBRL = getParentXBRL();
		XBRLFactsList lowerFR = null;
		if (parentXBRL instanceof XBRLFactsList) {
			lowerFR = (XBRLFactsList)parentXBRL;
		}
		parentXBRL = otherFact.getParentXBRL();
		XBRLFactsList higherFR = null;
		if (parentXBRL instanceof XBRLFactsList) {
			higherFR = (XBRLFactsList)parentXBRL;
		}
		while(higherFR != lowerFR) {
			if (higherFR instanceof XBRLInstanceRootNode) {
				return false;
			}
			XBRLFactTuple tuple = (XBRLFactTuple)higherFR;
			if (tuple == null) {
				return false;
			}
			higherFR = tuple.getParentXBRLFactsList();
		}
		return true;
	}
	@Override
	public XBRLFactItem generateNode() throws XBRLSerializationException {
		// Serialization of an abstract concept is refused before the superclass produces anything.
		if (getElementDefinition().isAbstract()) {
			throw new XBRLSerializationException("Attempt to serialize an abstract element. Abstract elements MUST NOT exist in the instance document. Element is"+getElementDefinition().getQName().toString());
		}
		super.generateNode();
		return this;
	}
	@Override
	public synchronized int hashCode() {
		// Unless a cached value is already present, the hash is computed on each call. A missing
		// context adds 1, so a super hash of 7 with no context gives 31*7+1 = 218.
		if (cachedHash != null) {
			return cachedHash;
		}
		final int prime = 31;
		int result = super.hashCode();
		XBRLContext context = getContext();
		result = prime * result + ((context == null) ? 1 : context.hashCode());
		return result;
	}
	@Override
	public boolean s_equal2(Object object) {
		if (!(object instanceof XBRLFactItem)) {
			return false;
		}
		XBRLFactItem otherFact = (XBRLFactItem)object;
		// XBRL 2.1 spec section 4.6.1 (c) contexts are XBRLInfoset-equal
		if (!cEqual(otherFact)) {
			return false;
		}
		// XBRL 2.1 spec section 4.6.1 (c) units are XBRLInfoset-equal
		if (!uEqual(otherFact)) {
			return false;
		}
		// XBRL 2.1 spec section 4.6.1 (d) values are XBRLInfoset-equal or identical
		if (object instanceof XBRLFactNumeric) {
			if (!(this instanceof XBRLFactNumeric)) {
				return false;
			}
			// Both facts must be nil, or both must be non-nil numbers.
			if (isNil()) {
				if (!((XBRLFactNumeric)object).isNil()) {
					return false;
				}
			} else {
				XBRLFactNumeric myNum = (XBRLFactNumeric)this;
				XBRLFactNumeric otherNumeric = (XBRLFactNumeric)object;
				// Fractions are never equal here, because both sides must be plain numbers.
				if (!myNum.isNumber() || !otherNumeric.isNumber()) {
					return false;
				}
				XBRLNumber myNumericValue = myNum.getNumericValue();
				XBRLNumber otherNumericValue = otherNumeric.getNumericValue();
				if (myNumericValue.getPrecisionRealOrInferred() != otherNumericValue.getPrecisionRealOrInferred()) {
					return false;
				}
				if(((XBRLFactNumeric)this).getFormat() != ((XBRLFactNumeric)object).getFormat()){
					return false;
				}
				// BigDecimal.equals also compares scale, so 1.0 and 1.00 are not equal here even
				// when precision and format match.
				BigDecimal mValue = myNum.getBigDecimal();
				BigDecimal oValue = otherNumeric.getBigDecimal();
				if (mValue == null) {
					return oValue == null;
				} else if (oValue == null) {
					return mValue == null;
				} else if (!mValue.equals(oValue)) {
					return false;
				}
			}
		} else {
			try {
				XdmValue xdmValue = getValue();
				XdmValue oXdmValue = otherFact.getValue();
				if (xdmValue == null) {
					return oXdmValue == null;
				} else if (oXdmValue == null) {
					return false;
				} else if (xdmValue == XdmEmptySequence.getInstance()) {
					return oXdmValue == XdmEmptySequence.getInstance();
				} else if (oXdmValue == XdmEmptySequence.getInstance()) {
					return xdmValue == XdmEmptySequence.getInstance();
				} else {
					AtomicValue value = (AtomicValue)xdmValue.getUnderlyingValue();
					AtomicValue oValue = (AtomicValue)oXdmValue.getUnderlyingValue();
					try {
						if (value == null) {
							return oValue == null;
						} else if (oValue == null) {
							return false;
						} else {
							// A ClassCastException from the cast or from comparing values of
							// incompatible types counts as not equal, as does any other
							// RuntimeException.
							return value.getSchemaComparable().compareTo(oValue.getSchemaComparable()) == 0;
						}
					} catch (ClassCastException e) {
						return false;
					}
				}
			} catch (RuntimeException e) {
				return false;
			}
		}	
		return true;
	}
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// Unlike s_equal2, this compares the resolved context objects with equals and never
		// compares ids; two facts without a context count as equal on this point.
		if (!super.equals(object)) {
			return false;
		}
		if (!(object instanceof XBRLFactItem)) {
			return false;
		}
		XBRLFactItem other = (XBRLFactItem) object;
		XBRLContext context = getContext();
		XBRLContext oContext = other.getContext();
		if (context == null) {
			if (oContext != null) {
				return false;
			}
		} else if (!context.equals(oContext)) {
			return false;
		}
		return true;
	}
	/**
	 *				Tells if this Fact Item is duplicate to factToBeCompatedWith 
	 *	@param	factToBeCompatedWith			fact against duplicity is tested	
	 **/
	public abstract boolean isDuplicate(XBRLFactItem factToBeCompatedWith, boolean strict);
	@Override
	protected XBRLValidationReport validateEFMFact(EFMProcessor efmProcessor) {
		XBRLValidationReport report = new XBRLValidationReport(efmProcessor.getContainer());
		XBRLXSDTypeDefinition type  = getElementDefinition().getType();
		// A fact whose type derives from either domainItemType QName is reported as an error under
		// the EFM rules.
		if(	type.isDerivedFrom( new QName("http://www.xbrl.org/dtr/type/non-numeric", "domainItemType"))
		||	type.isDerivedFrom( new QName("http://xbrl.us/us-types/2009-01-31", "domainItemType"))) {
			report.addException(new EFMDomainItemTypeUsedAsFact(this));
		}
		return report;
	}
	protected boolean compareContextRefAttribute(XMLFragment o) {
		XdmNode doc = o.getDocument();
		// Reads contextRef from the attributes of o's document node and returns false when it is
		// missing. The value is compared with the id of this fact's resolved context.
		XdmSequenceIterator iterator = doc.axisIterator(Axis.ATTRIBUTE, XMLTools.saxonQName(contextRef));
		if (!iterator.hasNext()) {
			return false;
		}
		return ((XdmNode) iterator.next()).getStringValue().equals(getContext().getId());
	}
}
