/*
 * Models an XBRL item concept as an element definition whose periodType, balance and default
 * values are stored as XML attributes and read back through enum converters. Type questions
 * (numeric, monetary, pure, shares, percent, fraction, XBRL-derived) are answered by walking the
 * Saxon base-type chain from the item's schema type, and each answer is cached in a nullable
 * Boolean until setType or clear resets it. Validation is handed to an inner NoCacheValidation
 * that calls validateItem, and the constructor that takes attribute values validates at once,
 * removing the new item from its document if errors are found. The file also resolves linked-list
 * filter patterns and extensible enumeration values for the concept.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.gui.basic.DecoratedQName;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptAmbiguousBalance;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptMissingPeriodType;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.linkedlists.LinkedListsEngine;
import com.elbeno.xbrl.om.xenum.DomainNode;
import com.elbeno.xbrl.om.xenum.ExtensibleEnumerationsProcessor;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.ee.schema.UnresolvedReferenceExceptionImpl;
import com.saxonica.ee.schema.UserDefinedType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.namespace.QName;

import net.sf.saxon.type.SchemaType;

/**
 * An element definition in the item substitution group; equality and hashing rest on the QName, so
 * two items with the same QName in one container and parent document are treated as the same
 * concept.
 */
public class XBRLItem extends XBRLElementDefinition implements Serializable, XBRLValidation {

	/**
	 * QName of xbrli:item, the head element that item concepts substitute for.
	 */
	public final static QName	substitutionGroup = new QName("http://www.xbrl.org/2003/instance", "item", "xbrli");

	private static final long	serialVersionUID			= -4014158330254464062L;

	public final static QName	periodTypeAttribute			= new QName("http://www.xbrl.org/2003/instance", "periodType", "xbrli");
	/**
	 * The default attribute has no namespace, unlike periodType and balance, which sit in the
	 * xbrli namespace.
	 */
	public final static QName	default_					= new QName("default");
	public final static QName	balance						= new QName("http://www.xbrl.org/2003/instance", "balance", "xbrli");

	/**
	 * Each of these caches is three-valued: null means not yet computed, and the matching is...
	 * method fills it on first call and returns the cached value afterwards.
	 */
	private Boolean				bIsNumeric					= null;
	private Boolean				bIsXBRLType					= null;
	private Boolean				bIsMonetaryType				= null;
	private Boolean				bIsPureType					= null;
	private Boolean				bIsPercentage				= null;
	private Boolean				bIsSharesType				= null;
	private Boolean				bIsFractionType				= null;

	/**
	 * Transient, so it is not serialized with the item; the anonymous subclass validates only when
	 * given an XBRLCoreProcessor and returns a null report for any other plug-in processor.
	 */
	private transient XBRLValidation	validation					= new NoCacheValidation() {
																		@Override
																		protected XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor core) {
																			if (core instanceof XBRLCoreProcessor) {
																				return validateItem((XBRLCoreProcessor)core);
																			}
																			return null;
																		}
																	};

	public XBRLItem(DTSContainer container) {
		super(container);
	}

	public XBRLItem(XMLElementDefinition fragment) {
		super(fragment);
		this.replace(fragment);
	}

	/**
	 * Builds the definition, adds only the attributes that carry information (a balance other than
	 * NO_BALANCE, a non-null default, a defined period type), then validates at once. If the
	 * report holds any exception the item is deleted from its parent document and the first
	 * exception is thrown; if the core processor cannot be created or licensed, the catch blocks
	 * let the item stand unvalidated.
	 */
	public XBRLItem(XBRLTaxonomy parent, String name, String defaultValue, XBRLXSDTypeDefinition xsdType, QName substitutionGroup, PeriodType type, BalanceType balance, Boolean nillable,
			Boolean abstract_, int minOccurs, int maxOccurs, String documentation) throws XBRLValidationException {
		super(parent, name, xsdType, substitutionGroup, nillable, abstract_, minOccurs, maxOccurs, documentation);
		DTSContainer container = parent.getContainer();
		if (balance != BalanceType.NO_BALANCE) {
			this.addAttribute(XBRLItem.balance, BalanceType.getBalance(balance));
		}
		if (defaultValue != null) {
			this.addAttribute(XBRLItem.default_, defaultValue);
		}
		if (type != PeriodType.UNDEFINED_PERIOD_TYPE) {
			this.addAttribute(XBRLItem.periodTypeAttribute, PeriodType.getPeriodType(type));
		}
		XBRLCoreProcessor core;
		try {
			core = XBRLCoreProcessor.create(container);
			XBRLValidationReport report = this.validate((XBRLPlugInProcessor)core);
			if (report.getExceptions().hasNext()) {
				if (this.getParentDocument() != null) {
					this.getParentDocument().delElement(this);
				}
				throw report.getExceptions().next();
			}
		}
		catch (UnsupportedOperationException e) {
		}
		catch (LicenseVerificationException e) {
		}
	}

	@Override
	public void clear() throws Throwable {
		// Drops every cached type answer so that a reused item recomputes them from its next type.
		this.bIsMonetaryType = null;
		this.bIsNumeric = null;
		this.bIsPureType = null;
		this.bIsSharesType = null;
		this.bIsXBRLType = null;
		this.bIsFractionType = null;
		this.validation = null;
		super.clear();
	}

	@Override
	public synchronized int hashCode() {
		if (cachedHash != null) {
			return cachedHash.intValue();
		}
		cachedHash = Integer.valueOf(this.getQName().hashCode());
		this.bChangeHashEnabled = true;
		return cachedHash.intValue();
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object instanceof XBRLItem) {
			XBRLItem item = (XBRLItem)object;
			try {
				// Any exception while comparing, for example from a missing parent document, makes
				// the two items unequal rather than propagating.
				if (!this.getQName().equals(item.getQName()) || this.getContainer() != item.getContainer() || !this.getParentXBRL().equals(item.getParentXBRL())) {
					return false;
				}
			}
			catch (Exception e) {
				XMLTools.noopExceptionIgnored(e);
				return false;
			}
			return true;
		}
		// A non-item fragment is compared with the superclass rules instead.
		if (object instanceof XMLFragment) {
			return super.equals((XMLFragment)object);
		}
		return false;
	}

	@Override
	public XBRLXSDTypeDefinition setType(XBRLXSDTypeDefinition type) {
		bIsNumeric = null;
		bIsXBRLType = null;
		bIsMonetaryType = null;
		bIsPureType = null;
		bIsSharesType = null;
		bIsFractionType = null;
		return super.setType(type);
	}

	public PeriodType getPeriodType() {
		// A missing attribute gives UNDEFINED_PERIOD_TYPE, and so does any text other than
		// instant, duration or forever.
		String type = this.getAttributeValue(XBRLItem.periodTypeAttribute);
		if (type == null) {
			return PeriodType.UNDEFINED_PERIOD_TYPE;
		}
		return PeriodType.getPeriodType(type);
	}

	/**
	 * Returns the previous period type; passing null removes the attribute. FOREVER and
	 * UNDEFINED_PERIOD_TYPE convert to a null string in PeriodType.getPeriodType, so they are
	 * passed to addAttribute as null.
	 */
	public PeriodType setPeriodType(PeriodType periodType) {
		PeriodType oldPeriod = this.getPeriodType();
		if (periodType == null) {
			this.delAttribute(XBRLItem.periodTypeAttribute);
		}
		else {
			this.addAttribute(XBRLItem.periodTypeAttribute, PeriodType.getPeriodType(periodType));
		}
		return oldPeriod;
	}

	public String getDefault() {
		return this.getAttributeValue(XBRLItem.default_);
	}

	/**
	 * Returns the previous default; null removes the attribute instead of storing an empty value.
	 */
	public String setDefault(String defaul) {
		String oldDefault = this.getDefault();
		if (defaul == null) {
			this.delAttribute(XBRLItem.default_);
		}
		else {
			this.addAttribute(XBRLItem.default_, defaul);
		}
		return oldDefault;
	}

	public BalanceType getBalance() {
		String type = this.getAttributeValue(XBRLItem.balance);

		if (type == null) {
			return BalanceType.NO_BALANCE;
		}
		return BalanceType.getBalance(type);
	}

	/**
	 * Both null and NO_BALANCE remove the attribute, so getBalance then reports NO_BALANCE.
	 */
	public BalanceType setBalance(BalanceType balanceType) {
		BalanceType oldBalance = this.getBalance();
		if (balanceType == null || balanceType == BalanceType.NO_BALANCE) {
			this.delAttribute(XBRLItem.balance);
		}
		else {
			this.addAttribute(XBRLItem.balance, BalanceType.getBalance(balanceType));
		}
		return oldBalance;
	}

	/**
	 * Collects every problem instead of stopping at the first: a missing type, a type not derived
	 * from an xbrli type, a missing period type, and a balance on a non-monetary item. For example
	 * a concept with balance="debit" whose type derives from xbrli:stringItemType gets one
	 * ambiguous-balance exception.
	 */
	private XBRLValidationReport validateItem(XBRLCoreProcessor core) {
		XBRLValidationReport report = new XBRLValidationReport(this.getContainer());
		XBRLXSDTypeDefinition xbrlXSDType = this.getType();
		if (xbrlXSDType == null) {
			report.addException(new XBRLValidationException(586, "Cannot obtain item type or is null on concept " + this.getQName()));
		}
		// Checked only when a type exists, since isXBRLType reads the type's schema.
		if (xbrlXSDType != null && !this.isXBRLType()) {
			report.addException(
					new XBRLValidationException(586, "The item type of " + this.getQName() + " is not derived from any of the xbrl defined types"));
		}
		if (this.getPeriodType() == PeriodType.UNDEFINED_PERIOD_TYPE) {
			report.addException(new XBRLValidationExceptionConceptMissingPeriodType(this));
		}
		if (this.getBalance() != BalanceType.NO_BALANCE) {
			if (!this.isMonetaryType()) {
				report.addException(new XBRLValidationExceptionConceptAmbiguousBalance(this));
			}
		}
		return report;
	}

	/**
	 * Walks up from the item's schema type; the first ancestor in the xbrli namespace decides
	 * (true only for pureItemType) and reaching the XML Schema namespace decides false. For a
	 * local type restricting xbrli:pureItemType, the first step decides nothing and the second
	 * returns true.
	 */
	public boolean isPureType() {
		if (bIsPureType != null) {
			return bIsPureType.booleanValue();
		}
		XBRLXSDTypeDefinition xbrlXSDType = this.getType();

		SchemaType xsdType = xbrlXSDType.getXSDType();
		while (xsdType != null && bIsPureType == null) {
			QName qName = new QName(xsdType.getTargetNamespace(), xsdType.getName());
			if ("http://www.xbrl.org/2003/instance".equals(qName.getNamespaceURI())) {
				bIsPureType = Boolean.valueOf(qName.getLocalPart().equals("pureItemType"));
			}
			if ("http://www.w3.org/2001/XMLSchema".equals(qName.getNamespaceURI())) {
				bIsPureType = Boolean.FALSE;
			}
			// If the base type reference is unresolved, it is resolved against the container's
			// schema compiler and fetched once more; a second failure propagates to the caller.
			try {
				xsdType = xsdType.getBaseType();
			}
			catch (UnresolvedReferenceExceptionImpl e) {
				if (xsdType instanceof UserDefinedType) {
					((UserDefinedType)xsdType).getBaseTypeReference().tryToResolve(this.getContainer().getSchemaCompiler());
				}
				xsdType = xsdType.getBaseType();
			}
		}
		if (bIsPureType == null) {
			bIsPureType = Boolean.FALSE;
		}
		return bIsPureType.booleanValue();
	}

	/**
	 * Looks for percentItemType in the DTR numeric namespace; reaching any xbrli type first
	 * decides false. There is no stop at the XML Schema namespace, so a chain with neither
	 * namespace runs until the base type is null and then caches false.
	 */
	public boolean isPercentageType() {
		if (bIsPercentage != null) {
			return bIsPercentage.booleanValue();
		}
		XBRLXSDTypeDefinition xbrlXSDType = this.getType();

		SchemaType xsdType = xbrlXSDType.getXSDType();
		while (xsdType != null && bIsPercentage == null) {
			QName qName = new QName(xsdType.getTargetNamespace(), xsdType.getName());
			if ("http://www.xbrl.org/dtr/type/numeric".equals(qName.getNamespaceURI())) {
				bIsPercentage = Boolean.valueOf(qName.getLocalPart().equals("percentItemType"));
			}
			if ("http://www.xbrl.org/2003/instance".equals(qName.getNamespaceURI())) {
				bIsPercentage = Boolean.FALSE;
			}
			try {
				xsdType = xsdType.getBaseType();
			}
			catch (UnresolvedReferenceExceptionImpl e) {
				if (xsdType instanceof UserDefinedType) {
					((UserDefinedType)xsdType).getBaseTypeReference().tryToResolve(this.getContainer().getSchemaCompiler());
				}
				xsdType = xsdType.getBaseType();
			}
		}
		if (bIsPercentage == null) {
			bIsPercentage = Boolean.FALSE;
		}
		return bIsPercentage.booleanValue();
	}

	/**
	 * Same walk as isPureType but matching sharesItemType.
	 */
	public boolean isSharesType() {
		if (bIsSharesType != null) {
			return bIsSharesType.booleanValue();
		}
		XBRLXSDTypeDefinition xbrlXSDType = this.getType();

		SchemaType xsdType = xbrlXSDType.getXSDType();
		while (xsdType != null && bIsSharesType == null) {
			QName qName = new QName(xsdType.getTargetNamespace(), xsdType.getName());
			if ("http://www.xbrl.org/2003/instance".equals(qName.getNamespaceURI())) {
				bIsSharesType = Boolean.valueOf(qName.getLocalPart().equals("sharesItemType"));
			}
			if ("http://www.w3.org/2001/XMLSchema".equals(qName.getNamespaceURI())) {
				bIsSharesType = Boolean.FALSE;
			}
			try {
				xsdType = xsdType.getBaseType();
			}
			catch (UnresolvedReferenceExceptionImpl e) {
				if (xsdType instanceof UserDefinedType) {
					((UserDefinedType)xsdType).getBaseTypeReference().tryToResolve(this.getContainer().getSchemaCompiler());
				}
				xsdType = xsdType.getBaseType();
			}
		}
		if (bIsSharesType == null) {
			bIsSharesType = Boolean.FALSE;
		}
		return bIsSharesType.booleanValue();
	}

	/**
	 * A null type returns false without caching, so the answer is recomputed once a type is set.
	 */
	public boolean isMonetaryType() {
		if (bIsMonetaryType != null) {
			return bIsMonetaryType.booleanValue();
		}
		XBRLXSDTypeDefinition xbrlXSDType = this.getType();
		if (xbrlXSDType == null) {
			return false;
		}

		SchemaType xsdType = xbrlXSDType.getXSDType();
		// The first xbrli ancestor decides, so a type derived from xbrli:decimalItemType is not
		// monetary even though it is numeric.
		while (xsdType != null && bIsMonetaryType == null) {
			QName qName = new QName(xsdType.getTargetNamespace(), xsdType.getName());
			if ("http://www.xbrl.org/2003/instance".equals(qName.getNamespaceURI())) {
				bIsMonetaryType = Boolean.valueOf(qName.getLocalPart().equals("monetaryItemType"));
			}
			if ("http://www.w3.org/2001/XMLSchema".equals(qName.getNamespaceURI())) {
				bIsMonetaryType = Boolean.FALSE;
			}
			try {
				xsdType = xsdType.getBaseType();
			}
			catch (UnresolvedReferenceExceptionImpl e) {
				if (xsdType instanceof UserDefinedType) {
					((UserDefinedType)xsdType).getBaseTypeReference().tryToResolve(this.getContainer().getSchemaCompiler());
				}
				xsdType = xsdType.getBaseType();
			}
		}
		if (bIsMonetaryType == null) {
			bIsMonetaryType = Boolean.FALSE;
		}
		return bIsMonetaryType.booleanValue();
	}

	/**
	 * Overrides the computed answer; a monetary item is also marked numeric (and thereby
	 * XBRL-derived), and the pure and shares caches are forced false whichever value is passed.
	 */
	public void setIsMonetaryType(boolean isMonetary) {
		bIsMonetaryType = isMonetary;
		if (bIsMonetaryType) {
			this.setIsNumeric(true);
		}
		bIsPureType = false;
		bIsSharesType = false;
	}

	/**
	 * Any cached specialised type that is true implies an xbrli-derived type, so those shortcuts
	 * return true without filling bIsXBRLType.
	 */
	public boolean isXBRLType() {
		if (bIsXBRLType != null) {
			return bIsXBRLType.booleanValue();
		}
		if (bIsMonetaryType != null && bIsMonetaryType.booleanValue() == true) {
			return true;
		}
		if (bIsPureType != null && bIsPureType.booleanValue() == true) {
			return true;
		}
		if (bIsSharesType != null && bIsSharesType.booleanValue() == true) {
			return true;
		}
		if (bIsNumeric != null && bIsNumeric.booleanValue() == true) {
			return true;
		}
		if (bIsFractionType != null && bIsFractionType.booleanValue() == true) {
			return true;
		}
		XBRLXSDTypeDefinition xbrlXSDType = this.getType();

		SchemaType xsdType = xbrlXSDType.getXSDType();
		// Only the namespace is tested here: the first ancestor in the XML Schema namespace gives
		// false and the first in the xbrli namespace gives true.
		while (xsdType != null && bIsXBRLType == null) {
			String qname = xsdType.getTargetNamespace();
			if ("http://www.w3.org/2001/XMLSchema".equals(qname)) {
				bIsXBRLType = Boolean.FALSE;
			}
			if ("http://www.xbrl.org/2003/instance".equals(qname)) {
				bIsXBRLType = Boolean.TRUE;
			}
			try {
				xsdType = xsdType.getBaseType();
			}
			catch (UnresolvedReferenceExceptionImpl e) {
				if (xsdType instanceof UserDefinedType) {
					((UserDefinedType)xsdType).getBaseTypeReference().tryToResolve(this.getContainer().getSchemaCompiler());
				}
				xsdType = xsdType.getBaseType();
			}
		}
		if (bIsXBRLType == null) {
			bIsXBRLType = Boolean.FALSE;
		}
		return bIsXBRLType.booleanValue();
	}

	public void setIsXBRLType(boolean isXBRLType) {
		bIsXBRLType = isXBRLType;
	}

	/**
	 * When the type object cannot be obtained, the raw type attribute is checked by name alone,
	 * which only recognises the xbrli numeric item types themselves, not types derived from them.
	 */
	public boolean isNumeric() {
		if (bIsNumeric != null) {
			return bIsNumeric.booleanValue();
		}
		XBRLXSDTypeDefinition xbrlXSDType = this.getType();

		if (xbrlXSDType == null) {
			QName typeName = this.getAttributeQNameValue(XBRLItem.type);
			if (typeName != null) {
				bIsNumeric = isTypeNameNumeric(typeName);
			}
		}
		else {
			bIsNumeric = isXSDTypeNumeric(xbrlXSDType.getXSDType(), this.getContainer());
		}
		if (bIsNumeric == null) {
			bIsNumeric = Boolean.FALSE;
		}
		return bIsNumeric.booleanValue();
	}

	/**
	 * The first named ancestor in the xbrli namespace decides; anonymous types and types in other
	 * namespaces are skipped. A local type restricting xbrli:decimalItemType gives TRUE on the
	 * second step, while xbrli:stringItemType gives FALSE on the first.
	 */
	public static Boolean isXSDTypeNumeric(SchemaType xsdType, DTSContainer container) {
		Boolean isNumeric = null;
		while (xsdType != null && isNumeric == null) {
			String localPart = xsdType.getName();
			String namespace = xsdType.getTargetNamespace();
			if (localPart != null) {
				QName qName = new QName(namespace, localPart);
				isNumeric = isTypeNameNumeric(qName);
			}
			try {
				xsdType = xsdType.getBaseType();
			}
			catch (UnresolvedReferenceExceptionImpl e) {
				if (xsdType instanceof UserDefinedType) {
					((UserDefinedType)xsdType).getBaseTypeReference().tryToResolve(container.getSchemaCompiler());
				}
				xsdType = xsdType.getBaseType();
			}
		}
		if (isNumeric == null) {
			isNumeric = Boolean.FALSE;
		}
		return isNumeric;
	}

	/**
	 * Returns null for names outside the xbrli namespace so that callers keep walking, TRUE for
	 * the 20 numeric item type names listed, and FALSE for any other xbrli name.
	 */
	private static Boolean isTypeNameNumeric(QName qName) {
		if (!"http://www.xbrl.org/2003/instance".equals(qName.getNamespaceURI())) {
			return null;
		}
		if (qName.getLocalPart().equals("fractionItemType") //
				|| qName.getLocalPart().equals("decimalItemType") //
				|| qName.getLocalPart().equals("floatItemType") //
				|| qName.getLocalPart().equals("doubleItemType") //
				|| qName.getLocalPart().equals("monetaryItemType") //
				|| qName.getLocalPart().equals("sharesItemType") //
				|| qName.getLocalPart().equals("pureItemType") //
				|| qName.getLocalPart().equals("integerItemType") //
				|| qName.getLocalPart().equals("nonPositiveIntegerItemType") //
				|| qName.getLocalPart().equals("negativeIntegerItemType") //
				|| qName.getLocalPart().equals("longItemType") //
				|| qName.getLocalPart().equals("intItemType") //
				|| qName.getLocalPart().equals("shortItemType") //
				|| qName.getLocalPart().equals("byteItemType") //
				|| qName.getLocalPart().equals("nonNegativeIntegerItemType") //
				|| qName.getLocalPart().equals("unsignedLongItemType") //
				|| qName.getLocalPart().equals("unsignedIntItemType") //
				|| qName.getLocalPart().equals("unsignedShortItemType") //
				|| qName.getLocalPart().equals("unsignedByteItemType") //
				|| qName.getLocalPart().equals("positiveIntegerItemType")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * The first named xbrli ancestor decides, true only for fractionItemType; there is no stop at
	 * the XML Schema namespace.
	 */
	public boolean isFraction() {
		if (bIsFractionType != null) {
			return bIsFractionType.booleanValue();
		}
		XBRLXSDTypeDefinition xbrlXSDType = this.getType();

		SchemaType xsdType = xbrlXSDType.getXSDType();
		while (xsdType != null && bIsFractionType == null) {
			String localPart = xsdType.getName();
			String namespace = xsdType.getTargetNamespace();
			if (localPart != null) {
				QName qName = new QName(namespace, localPart);
				if ("http://www.xbrl.org/2003/instance".equals(qName.getNamespaceURI())) {
					bIsFractionType = Boolean.valueOf(qName.getLocalPart().equals("fractionItemType"));
				}
			}
			try {
				xsdType = xsdType.getBaseType();
			}
			catch (UnresolvedReferenceExceptionImpl e) {
				if (xsdType instanceof UserDefinedType) {
					((UserDefinedType)xsdType).getBaseTypeReference().tryToResolve(this.getContainer().getSchemaCompiler());
				}
				xsdType = xsdType.getBaseType();
			}
		}
		if (bIsFractionType == null) {
			bIsFractionType = Boolean.FALSE;
		}
		return bIsFractionType.booleanValue();
	}

	/**
	 * Marking an item numeric also marks it XBRL-derived; marking it non-numeric leaves the XBRL
	 * flag unchanged.
	 */
	public void setIsNumeric(boolean numeric) {
		bIsNumeric = numeric;
		if (bIsNumeric) {
			this.setIsXBRLType(true);
		}
	}

	public void setIsFraction(boolean fraction) {
		bIsFractionType = fraction;
		if (bIsFractionType) {
			this.setIsXBRLType(true);
		}
	}

	/**
	 * Follows the substitutionGroup chain recursively: a direct match returns true, and otherwise
	 * the head element is looked up and asked the same question. For example A with group B, and B
	 * with group xbrli:item, answers true for xbrli:item through B.
	 */
	public boolean isInSubstitutionGroup(QName substGroup) {
		QName qName = this.getSubstitutionGroup();
		if (qName == null) {
			return false;
		}
		else if (substGroup.equals(qName)) {
			return true;
		}
		else {
			String namespace = qName.getNamespaceURI();
			// A head in the item's own target namespace is looked up in the same taxonomy; a head
			// that is not an item ends the search with false.
			if (namespace.equals(this.getParentDocument().getTargetNamespace())) {
				XBRLTaxonomyRootNode taxonomy = this.getParentDocument().getTaxonomyRootNode();
				XMLElementDefinition element = taxonomy.getElementDefinitionByName(qName.getLocalPart());
				if (!(element instanceof XBRLItem)) {
					return false;
				}
				else {
					return ((XBRLItem)element).isInSubstitutionGroup(substGroup);
				}
			}
			else {
				// Several taxonomies may share a namespace, so each is searched and any matching
				// item that leads to the group gives true.
				Iterator<XBRLTaxonomy> i = this.getContainer().getTaxonomyByNamespace(namespace);
				while (i.hasNext()) {
					XBRLTaxonomy taxonomy = i.next();
					XMLElementDefinition element = taxonomy.getTaxonomyRootNode().getElementDefinitionByName(qName.getLocalPart());
					if (element instanceof XBRLItem) {
						if (((XBRLItem)element).isInSubstitutionGroup(substGroup)) {
							return true;
						}
					}
				}
				return false;
			}
		}
	}

	@Override
	public XBRLItem generateNode() throws XBRLSerializationException {
		super.generateNode();
		return this;
	}

	@Override
	public Iterator<XMLFragment> getElements() {
		// An xbrl concept is an xml element
		// *ONLY* its contents are xbrl information objects
		return XMLFragment.EMPTYXMLFRAGMENTITERATORINSTANCE;
	}

	@Override
	public Collection<XBRLItem> getInSubstitutionGroup() {
		return (Collection<XBRLItem>)super.getInSubstitutionGroup();
	}

	@Override
	public String getFriendlyName() {
		return String.format(Messages.getString("XBRLItem.2"), XMLTools.qnameToString3(this.getQName())); //$NON-NLS-1$
	}

	@Override
	public String getFriendlyName(int flags, LabelsProvider labelsProvider) {
		if (labelsProvider == null) {
			labelsProvider = LabelsProviderInstance.getLabelsProvider();
		}
		if ((flags & 4) == 4) {
			return String.format(Messages.getString("XBRLItem.2"), //$NON-NLS-1$
					((flags & 8) == 8) ? XMLTools.qnameToString3(this.getQName()) : ((flags & 16) == 16) ? labelsProvider.getLabel(this) : XMLTools.qnameToString3(this.getQName()));
		}
		// With SOURCE_DOCUMENT the name is paired with the parent document's friendly name, or
		// with the XBRLItem.1 message when there is no parent.
		if ((flags & XMLFragment.SOURCE_DOCUMENT) == XMLFragment.SOURCE_DOCUMENT) {
			String namespace = ""; //$NON-NLS-1$
			String parentXBRL = Messages.getString("XBRLItem.1"); //$NON-NLS-1$
			if (this.getParentXBRL() != null) {
				parentXBRL = this.getParentXBRL().getFriendlyName();
			}
			return String.format(Messages.getString("XBRLItem.0"), ((flags & 8) == 8) ? XMLTools.qnameToString3(this.getQName()) : ((flags & 16) == 16) ? labelsProvider.getLabel(this) : XMLTools.qnameToString3(this.getQName()), parentXBRL); //$NON-NLS-1$
		}
		return labelsProvider.getLabel(this);
	}

	@Override
	public XBRLValidationReport getValidationReport() {
		// These validation methods all delegate to the inner validation object.
		return validation.getValidationReport();
	}

	@Override
	public XBRLValidationReport validate(XBRLPlugInProcessor core) {
		return validation.validate(core);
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
	public boolean isOnValidation() {
		return validation.isOnValidation();
	}

	/**
	 * Text conversion is case-insensitive, and null or unknown text maps to UNDEFINED_PERIOD_TYPE.
	 */
	public enum PeriodType {
		UNDEFINED_PERIOD_TYPE, INSTANT, DURATION, FOREVER;

		public static PeriodType getPeriodType(String type) {
			if ("instant".equalsIgnoreCase(type)) { //$NON-NLS-1$
				return PeriodType.INSTANT;
			}
			else if ("forever".equalsIgnoreCase(type)) { //$NON-NLS-1$
				return PeriodType.FOREVER;
			}
			else if ("duration".equalsIgnoreCase(type)) { //$NON-NLS-1$
				return PeriodType.DURATION;
			}
			return PeriodType.UNDEFINED_PERIOD_TYPE;
		}

		/**
		 * Only INSTANT and DURATION have a text form; FOREVER and UNDEFINED_PERIOD_TYPE give null,
		 * and a null argument throws from the switch.
		 */
		public static String getPeriodType(PeriodType type) {
			switch (type) {
				case INSTANT:
					return "instant"; //$NON-NLS-1$
				case DURATION:
					return "duration"; //$NON-NLS-1$
				default:
					break;
			}
			return null;
		}

		/**
		 * Same cases as getPeriodType but returns localised message strings.
		 */
		public static String getPeriodTypeLocaliced(PeriodType type) {
			switch (type) {
				case INSTANT:
					return Messages.getString("XBRLItem.instant"); //$NON-NLS-1$
				case DURATION:
					return Messages.getString("XBRLItem.duration"); //$NON-NLS-1$
				default:
					break;
			}
			return null;
		}
	}

	/**
	 * Text conversion is case-insensitive; null or unknown text maps to NO_BALANCE, and NO_BALANCE
	 * maps back to null.
	 */
	public enum BalanceType {
		DEBIT, CREDIT, NO_BALANCE;

		public static BalanceType getBalance(String type) {
			if ("debit".equalsIgnoreCase(type)) { //$NON-NLS-1$
				return BalanceType.DEBIT;
			}
			else if ("credit".equalsIgnoreCase(type)) { //$NON-NLS-1$
				return BalanceType.CREDIT;
			}
			return BalanceType.NO_BALANCE;
		}

		public static String getBalance(BalanceType type) {
			switch (type) {
				case NO_BALANCE:
					return null;
				case DEBIT:
					return "debit"; //$NON-NLS-1$
				case CREDIT:
					return "credit"; //$NON-NLS-1$
				default:
					return null;
			}
		}

		public static String getBalanceLocaliced(BalanceType type) {
			switch (type) {
				case NO_BALANCE:
					return null;
				case DEBIT:
					return Messages.getString("XBRLItem.debit"); //$NON-NLS-1$
				case CREDIT:
					return Messages.getString("XBRLItem.credit"); //$NON-NLS-1$
				default:
					return null;
			}
		}
	}

	/**
	 * Returns null unless the linked-lists taxonomy is loaded. Only the first arcrole type and the
	 * first incoming linked-list relationship are used; its filter text has every #{SOURCE}
	 * replaced by the value of a source-concept fact that is c-equal to the given fact, then
	 * compiled as a regex.
	 */
	public Pattern getFilterExpression(XBRLFactItem fact) {
		final DTSContainer container = this.getContainer();
		Pattern filter = null;
		if (container.isTaxonomyLoadedByNamespace("http://www.reportingstandard.com/2014/LinkedLists")) {
			Iterator<XBRLRelationship> j = this.getToRelationships(container.getArcroleType("http://reportingstandard.com/arcrole/2014/linked-list").get(0));
			if (j.hasNext()) {
				final XBRLRelationship relationship = j.next();
				final String filterExpr = relationship.getAttributeValue(LinkedListsEngine.filter);
				if (filterExpr != null && !filterExpr.isEmpty()) {
					final XMLFragment source = relationship.getFrom();
					if (source instanceof XBRLItem) {
						// Facts for the source concept are scanned until a pattern compiles; a
						// fact whose substituted pattern is invalid is skipped and scanning goes
						// on.
						final Iterator<XBRLFactItem> k = fact.getInstance().getInstanceRootNode().getItems((XBRLItem)source);
						while (filter == null && k.hasNext()) {
							final XBRLFactItem f = k.next();
							if (f.cEqual(fact)) {
								try {
									// The value is inserted as it is, so with filter ^#{SOURCE}-.*
									// and value ES the pattern becomes ^ES-.*, and characters such
									// as '.' in the value keep their regex meaning.
									filter = Pattern.compile(filterExpr.replace("#{SOURCE}", f.getStringValue()));
								}
								catch (PatternSyntaxException e) {
									filter = null;
								}
							}
						}
					}
				}
			}
		}
		return filter;
	}

	/**
	 * Delegates to the item's type, so it requires a type to be set.
	 */
	public boolean isEnumerable() {
		return this.getType().isEnumerable();
	}

	/**
	 * Values come from the ExtensibleEnumerations processor; if it is not registered or rejects
	 * the type, an empty iterator is returned. The TreeSet sorts the entries and drops duplicates
	 * reached through several domain paths, and a nillable item gains a nil entry.
	 */
	public Iterator<DecoratedQName> getExtensibleEnumerationValues() {
		DTSContainer container = this.getContainer();
		TreeSet<DecoratedQName> items = new TreeSet<>();
		// add all the entries defined within the ExtensibleEnumerations domain
		ExtensibleEnumerationsProcessor extensibleEnumerations = (ExtensibleEnumerationsProcessor)container.getProcessor("ExtensibleEnumerations");
		if (extensibleEnumerations != null && extensibleEnumerations.isEnumerable(this.getType())) {
			Iterator<DomainNode> nodes = extensibleEnumerations.getEnumerableDomain(this);
			this.processDomain(items, nodes);
			if (this.getNillable()) {
				items.add(new DecoratedQName("nil"));
			}
			return items.iterator();
		}
		return EmptyIterator.newInstance();
	}

	/**
	 * Depth-first: each domain node adds its concept with its label from the global provider, then
	 * recurses into its children, so nested members at any depth are included.
	 */
	private void processDomain(TreeSet<DecoratedQName> items, Iterator<DomainNode> nodes) {
		for (DomainNode node : GeneralIterable.asIterator(nodes)) {
			XMLElementDefinition concept = node.getConcept();
			String label = LabelsProviderInstance.getLabelsProvider().getLabel(concept);
			QName qName = concept.getQName();
			items.add(new DecoratedQName(label, qName));
			processDomain(items, node.getChildren());
		}
	}
}
