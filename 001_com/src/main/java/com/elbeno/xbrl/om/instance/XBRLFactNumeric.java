/*
 * Represents a numeric XBRL fact item whose value is either a decimal number governed by a
 * decimals or precision attribute, or a numerator/denominator fraction. The parsed value is cached
 * in nValue. getNumericValue builds it lazily from the node text and exactitude attribute, and the
 * setValue overloads write both the cache and the node so the two stay in step. The unit is held
 * only as a unitRef attribute that is resolved through the owning instance on each read. The inner
 * XBRLNumericValue and XBRLFractionValue classes carry the rounding, comparison and arithmetic
 * that vEqual, equals and validation rely on.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMMeasureLocalNameIsTooLarge;
import com.elbeno.xbrl.adins.efm.errors.EFMNumericValuesMustNotUsePrecision;
import com.elbeno.xbrl.dts.LabelsProvider;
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
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionCantGetSchemaType;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFactError;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionMissingUnitForNumericFact;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionNumericValueHasDecimalsAndPrecision;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionNumericValueHasNoDecimalsAndNoPrecision;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionNumericValueIsNillAndHasDecimalsOrPrecision;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.utr.UTRProcessor;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.SafeNullEqualsComparator;
import com.elbeno.xbrl.util.XMLTools;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

/**
 * Numeric fact item
 * 
 * The value is either a number with a decimals or precision attribute,
 * or a fraction made of a numerator and a denominator.
 */

public class XBRLFactNumeric extends XBRLFactItem {

	private static final long serialVersionUID = -3075830208958989254L;
	/**
	 * QName of unitRef attribute name
	 */
	public static final QName	unitRef				= new QName("unitRef");
	
	/**
	 * QName of decimals attribute name
	 */
	public static final QName	decimals			= new QName("decimals");
	
	/**
	 * QName of precision attribute name
	 */
	public static final QName	precision			= new QName("precision");

	/**
	 * QName of numerator
	 */
	public static final QName	numerator			= new QName("http://www.xbrl.org/2003/instance", "numerator", "xbrli");
	/**
	 * QName of denominator
	 */
	public static final QName	denominator			= new QName("http://www.xbrl.org/2003/instance", "denominator", "xbrli");

	/**
	 * Exactitude value standing for INF
	 */
	private static final int INF_EXACTITUDE = -95876916;

	/**
	 * Cached parsed value; null means not parsed yet or dropped. setDecimals, setPrecision and
	 * setValue(String) null it so that the next getNumericValue reparses from the node and its
	 * attributes.
	 */
	private XBRLNumber	nValue				= null;
	/**
	 * Which exactitude attribute governs the value. getNumericValue and the two *Internal setters
	 * assign it. clear sets it to null, and getFormat then derives it again from the attributes.
	 */
	private XBRLNumber.ExactitudeMode		format				= XBRLNumber.ExactitudeMode.DECIMALS;

	// Plain number formats without exponent or grouping
	static DecimalFormat nf2 = new DecimalFormat("###############################0",
			new DecimalFormatSymbols(Locale.US));
	/**
	 * nf always emits a '.' followed by exactly 32 fraction digits with US symbols and no grouping
	 * or exponent, so 1.5 becomes "1.5" padded with zeros. roundTo relies on this fixed layout.
	 * nf2 keeps only the integer part and is the fallback for integer-like schema types.
	 */
	static DecimalFormat nf = new DecimalFormat("###############################0.00000000000000000000000000000000",
			new DecimalFormatSymbols(Locale.US));
	
	/**
	 * Creates new XBRLFactNumeric with specified parent fact list, context and element
	 * @param dts
	 * @param context
	 * @param element
	 * @param value
	 * @param addToList
	 */
	public XBRLFactNumeric(XBRLFactsList dts, XBRLContext context, XBRLItem element,
			XBRLUnit unit, Number value, int decimalsRound, XBRLNumber.ExactitudeMode format, String strValue,
			boolean addToList) {
		// The type check runs before any attribute is written, so a non-numeric element throws
		// before the unit is set. The fact joins the list only after its value has been set.
		super(dts, context, element);
		validateNumericType(element);
		
		setUnit(unit);
		
		setValue(value, decimalsRound, format, strValue);
		
		if (dts != null && addToList) dts.add(this);
	}
	
	/**
	 * Non-BigDecimal numbers go through toString, so Double 0.1 becomes exactly 0.1 rather than
	 * its binary expansion. A Double NaN or infinity makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	private static BigDecimal getAsBigDecimal(Number number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal)number;
		} else {
			return new BigDecimal(number.toString());
		}
	}
	
	public XBRLFactNumeric(XBRLFactsList dts, XBRLContext context, XBRLItem element,
			XBRLUnit unit, Number numerator, Number denominator,
			boolean addToList) {
		super(dts, context, element);
		validateNumericType(element);
		
		setUnit(unit);
		
		// Here the fact is added to the list before the fraction value is written, unlike the
		// decimal constructor, which adds it afterwards.
		if (dts != null && addToList) dts.add(this);
		
		setValue(numerator, denominator);
	}

	/**
	 * Creates new XBRLFactNumeric with specified parent fact list, context and element
	 * @param dts
	 * @param context
	 * @param element
	 * @param addToList
	 * @deprecated
	 */
	@Deprecated
	public XBRLFactNumeric(XBRLFactsList dtsContainer, XBRLContext context, XBRLItem element,
			XBRLUnit unit, XBRLNumber value, boolean addToList) {
		super(dtsContainer, context, element);
		
		validateNumericType(element);
	
		setUnit(unit);
	
		// List registration happens before setValue, so listeners on the list may see the fact
		// without its value.
		if (dtsContainer != null && addToList)
			dtsContainer.add(this);
	
		setValue(value);
	}

	/**
	 * Factory method for creating XBRLFactNumeric
	 * @param dtsContainer fact container
	 * @param context context of the fact
	 * @param element XBRLItem of the fact
	 * @param addToList
	 * @return instance of XBRLFactNumeric
	 */
	public static XBRLFactNumeric	make(
			XBRLFactsList dtsContainer, 
			XBRLContext context,
			XBRLItem element,
			XBRLUnit unit, 
			boolean addToList) 
	{
		// Uses the deprecated constructor, so no value is set. nValue stays null until
		// getNumericValue parses it from the node.
		return new XBRLFactNumeric(dtsContainer, context, element, 
				unit, addToList);
	}

	/**
	 * Factory method for creating XBRLFactNumeric
	 * @param dtsContainer fact container
	 * @param context context of the fact
	 * @param element XBRLItem of the fact
	 * @param initialValue initial value of the fact, may be null
	 * @param addToList
	 * @return instance of XBRLFactNumeric
	 */
	public static XBRLFactNumeric	make(
			XBRLFactsList dtsContainer, 
			XBRLContext context,
			XBRLItem element,
			XBRLUnit unit,
			Number	initialValue,
			int decimalsRound,
			XBRLNumber.ExactitudeMode format,
			String strValue,
			boolean addToList) 
	{
		return new XBRLFactNumeric(dtsContainer, context, element, 
				unit, initialValue, decimalsRound, format, strValue, addToList);
	}

	/**
	 * Factory method for creating XBRLFactNumeric
	 * @param dtsContainer fact container
	 * @param context context of the fact
	 * @param element XBRLItem of the fact
	 * @param initialValueNumerator initial numerator of the fact
	 * @param initialValueDenominator initial denominator of the fact
	 * @param addToList
	 * @return instance of XBRLFactNumeric
	 */
	public static XBRLFactNumeric	make(
			XBRLFactsList dtsContainer, 
			XBRLContext context,
			XBRLItem element,
			XBRLUnit unit,
			Number	initialValueNumerator,
			Number initialValueDenominator,
			boolean addToList) 
	{
		return new XBRLFactNumeric(dtsContainer, context, element, 
				unit, initialValueNumerator, initialValueDenominator, 
				addToList);
	}

	/**
	 * A null element is accepted without a check. A non-numeric element becomes validation code
	 * 503, wrapped in an unchecked XBRLRuntimeException so that the constructors need not declare
	 * it.
	 */
	private void validateNumericType(XBRLItem element) {
		if (element == null || element.isNumeric())
			return;
		
		XBRLValidationException e = new XBRLValidationException(
				503,
				String.format(Messages.getString("XBRLFactNumericNoNumericType"), //$NON-NLS-1$
							element.getFriendlyName()));
		throw new XBRLRuntimeException(
			String.format(Messages.getString("EncapsulatedException"), e.getMessage()), //$NON-NLS-1$
			e);
	}


	/**
	 * Creates new XBRLFactNumeric
	 * @param dtsContainer fact container
	 * @param context context of the fact
	 * @param element XBRLItem of the fact
	 * @param addToList
	 * @deprecated
	 */
	@Deprecated
	public XBRLFactNumeric(XBRLFactsList dtsContainer, XBRLContext context, XBRLItem element, 
			XBRLUnit unit,
			boolean addToList) {
		// Only the unit is set here; the value stays empty until a setValue call or a read from
		// the node.
		super(dtsContainer, context, element);
		
		validateNumericType(element);
	
		setUnit(unit);
	
		if (dtsContainer != null && addToList)
			dtsContainer.add(this);
	}

	/**
	 * Creates new XBRLFactNumeric from an XML fragment
	 * @param dts fact container
	 * @param fragment fragment holding the fact
	 * @param element XBRLItem of the fact
	 * @throws XBRLValidationException
	 */
	public XBRLFactNumeric(XBRLFactsList dts, XMLFragment fragment, XBRLItem element) throws XBRLValidationException {
		super(dts, fragment, element);
		// The superclass constructor has already run on the same fragment before replace is called
		// with it.
		replace(fragment);
	}

	public XBRLFactNumeric(DTSContainer container) {
		super(container);
	}

	@Override
	public XBRLFactNumeric clone() {
		// nValue is copied through its own clone, so the two facts do not share one value object.
		XBRLFactNumeric clone= (XBRLFactNumeric) super.clone();
		clone.nValue = nValue == null ? null : nValue.clone();
		clone.format = format;
		return clone;
	}
	
	@Override
	public XBRLFactNumeric clone(DTSContainer dtsNew) {
		// getNumericValue may parse the source node first. setValue on the copy then rewrites its
		// node text and exactitude attribute from the cloned value.
		XBRLFactNumeric clone= (XBRLFactNumeric) super.clone(dtsNew);
		clone.setValue(getNumericValue().clone());
		clone.format = format;
		return clone;
	}
	
	@Override
	public void clear() throws Throwable {
		// The value's fields are released before the superclass clears the node data.
		if (nValue != null) {
			nValue.clear();
			nValue = null;
		}
		format = null;
		
		super.clear();
	}

	public void setUnit(XBRLUnit unit) {
		
		// old is resolved from the current unitRef attribute; it is null when there is no
		// attribute or no instance.
		XBRLUnit old = getUnit();

		if (old == null && unit == null)
			return;
		
		boolean unitAdded = false;
		
		// The fact already references this object, so only the id is rewritten and the unit is
		// registered with the instance root. The change event fires only when addUnit reports that
		// it added the unit, or when there is no instance.
		if (unit != null && old == unit) { // easy case: set ref to it
			addAttribute(unitRef, unit.getOrGenerateId());
			
			XBRLInstance inst = getInstance();
			if (inst != null) {
				try {
					unitAdded = inst.getInstanceRootNode().addUnit(unit);
				} catch (XBRLInconsistentDTSException e) {
					throw new RuntimeException("Internal error: XBRLInconsistentDTSException " + e); //$NON-NLS-1$
				}
			} else {
				unitAdded = true;
			}

			if (unitAdded) {
				getContainer().firePropertyChangeEvent(
					"FactModified",
					this,
					new XBRLUnit [] {old, unit});
			}
			
			return;
		}

		// Removing the unit deletes unitRef, marks this fact for revalidation and always fires the
		// event with the old unit.
		if (unit == null) {
			delAttribute(unitRef);
			invalidate(XBRLValidation.Direction.THIS);
			getContainer().firePropertyChangeEvent(
				"FactModified",
				this,
				new XBRLUnit[] {old, unit});
			return;
		}
		
		XBRLInstance inst = getInstance();
		
		if (inst != null) {
			// unit is replaced by whatever getUnitCompatible returns, so the fact may end up
			// referencing a different object from the one passed in.
			unit = inst.getInstanceRootNode().getUnitCompatible(unit);
			boolean retry = false;

			// On an id clash, addUnit throws XBRLInconsistentDTSException. The unit then gets a
			// freshly generated id and the call is retried; a failing setId is ignored and only
			// leads to another attempt. The loop ends once addUnit returns normally.
			do {
				retry = false;
			
				try {
					unitAdded = inst.getInstanceRootNode().addUnit(unit);
				} catch (XBRLInconsistentDTSException e) {
					retry = true;
					String newId = XMLFragment.generateId();
					try {
						unit.setId(newId);
					} catch (XBRLInconsistentDTSException e1) {
					}
				}
			} while (retry); 
		} else {
			unitAdded = true;
		}

		// unitRef is written only after registration, so it holds the id that finally succeeded.
		addAttribute(unitRef, unit.getOrGenerateId());
		invalidate(XBRLValidation.Direction.THIS);
		
		// No event fires when a fact gets its first unit; it fires only when an existing unit is
		// replaced.
		if (old != null && unitAdded) {
			getContainer().firePropertyChangeEvent(
				"FactModified",
				this,
				new XBRLUnit[] {old, unit});
		}
	}
	
	/**
	 * Returns unit of this numeric fact item. If there is no link
	 * to unit, returns null
	 * @return unit associated wit this fact item
	 */
	public XBRLUnit getUnit() {
		// A detached fact, with no instance, returns null even when unitRef is present. Lookup
		// failures surface as XBRLRuntimeException.
		XBRLUnit ret = null;
		String id = getAttributeValue(unitRef);
		if (id != null) {
			try {
				XBRLInstance inst = getInstance();
				if (inst != null) {
					ret = inst.getUnitById(id);
				}
			} catch (XBRLValidationException e) {
				throw new XBRLRuntimeException("Unit for numeric fact item " + getNodeName().toString() + " cannot be obtained due to XBRLValidationException", e);
			}
		}
		return ret;
	}
	
	@Override
	public Iterator<XBRLAttribute> getAttributes() {

		// Wraps the inherited iterator in an AttributeFilter given unitRef, decimals and
		// precision. Its shouldBeSkiped override returns false for every attribute.
		return new AttributeFilter(super.getAttributes(), new QName [] 
			{unitRef, decimals, precision}) {

				@Override
				public boolean shouldBeSkiped(XBRLAttribute a) {
					return false;
				}
			};
	}
	
	@Override
	public boolean isHashDependsOnAtribute(QName attr) {
		// These three attributes are excluded from the inherited hash dependence. hashCode mixes
		// in format, nValue and the resolved unit itself instead.
		return super.isHashDependsOnAtribute(attr) &&
			!unitRef.equals(attr) &&
			!decimals.equals(attr) &&
			!precision.equals(attr);
	}
	
	public XBRLNumber setValue(XBRLNumber value) {

		// Clearing nil first matters because the exactitude attributes below are written only when
		// the fact is not nil.
		if (value != null && value.getValue() != null) {
			setNil(false);
		}
		
		XBRLNumber old = nValue;
		
		// nValue is replaced only when the raw number differs. For example, if old 100 with
		// decimals 0 receives 100 with decimals -2, the old object is kept, yet the decimals
		// attribute below is still rewritten to -2.
		if (old == null || value == null || !old.isSameValue(value)) {
			nValue = value;
		}
		
		try {
			if (value != null && value.isNumber()) {
				
				XBRLItem elDecl = getElementDefinition();
				
				// With a declaration, the node value is typed against the element's schema type
				// from the lexical string. A null number goes through getNumericValue(type, null),
				// which returns null.
				if (elDecl != null) {
					Number number = ((XBRLNumericValue)value).getValue();
					if (number != null) {
						String s = ((XBRLNumericValue)value).getStringValue();
						super.setValue(getNumericValue(elDecl.getType(), s));
					} else {
						super.setValue(getNumericValue(elDecl.getType(), number));
					}
				} else {
					// Without a declaration, a blank string is stored as empty text and anything
					// else is parsed by Saxon's NumericValue.parseNumber.
					String strValue = ((XBRLNumericValue) value).getStringValue();
					if (strValue.trim().isEmpty()) {
						super.setValue(""); //$NON-NLS-1$
					} else {
						super.setValue(NumericValue.parseNumber(strValue));
					}
				}
				
				// setDecimalsInternal removes precision and setPrecisionInternal removes decimals,
				// so at most one attribute remains afterwards.
				if (!isNil()) {
					if (((XBRLNumericValue) value).isDecimals()) {
						setDecimalsInternal(parseExactitudeValue(value.getDecimalsRealOrInferred()));
					}
					if (((XBRLNumericValue) value).isPrecision()) {
						setPrecisionInternal(parseExactitudeValue(value.getPrecisionRealOrInferred()));
					}
				}
			} else if (value != null && value.isFraction()) { // fraction
				// A fraction replaces all child nodes with numerator and denominator elements.
				addFractionNodes((XBRLFractionValue)value);
			}
			
			if (value == null) {
				super.setValue((XdmValue)null);
			}
		} catch (Exception e) {
			// Only the cached value is restored. Node text and attributes written before the
			// failure stay as they are, and the exception is rethrown unchanged.
			nValue = old;
			throw e;
		}
		
		return old;
	}

	private void addFractionNodes(XBRLFractionValue value) {
		setChildren(null);

		addNamespace("xbrli", "http://www.xbrl.org/2003/instance");
		
		XMLFragment numerator = new XMLFragment(this.getContainer(), XBRLFactNumeric.numerator);
		numerator.setValue(value.getNumerator().toString());
		addChildNode(this, numerator);
		
		XMLFragment denominator = new XMLFragment(this.getContainer(), XBRLFactNumeric.denominator);
		denominator.setValue(value.getDenominator().toString());
		addChildNode(this, denominator);
	}

	/**
	 * Sets value of fact number to a new one. If strValue is not null, it is
	 * used as a string value stored in the node. If strValue is null and f is set,
	 * XBRL formatting to the newValue is applied and the number is rounded
	 * to decimalsRound.
	 * @param newValue value to set
	 * @param decimalsRound decimals or precision, depending on f
	 * @param f XBRLNumber.ExactitudeMode.DECIMALS or XBRLNumber.ExactitudeMode.PRECISION
	 * @param strValue string to set or null. If null, XBRL
	 * formatting to the newValue is applied. 
	 * @return previous value
	 */
	public XBRLNumber setValue(Number newValue, int decimalsRound, XBRLNumber.ExactitudeMode f, String strValue) {
		XBRLNumber ret = null;
		// With no mode, the value is wrapped unrounded. Its exactitude stays UNSET, so a later
		// round() or getDecimalsRealOrInferred on it throws.
		if (f != null) {
			// With no caller string, the string is derived and the value rounded to decimalsRound.
			// For example, 1234.567 with DECIMALS and 2 becomes 1234.57. Without a declaration,
			// the nf text is passed through toPlainString to drop trailing-format noise.
			if (strValue == null && newValue != null) {
				XBRLItem elDecl = getElementDefinition();
				if (elDecl != null) {
					ret = setValue(new XBRLNumericValue(newValue, f, decimalsRound, getNumericValue(elDecl.getType(), newValue).getStringValue()).round());
				} else {
					String strVal = numericValueToString(newValue);
					BigDecimal bigDec = new BigDecimal(strVal);
					String strNoExponent = bigDec.toPlainString();
					ret = setValue(new XBRLNumericValue(newValue, f, decimalsRound, strNoExponent).round());
				}
			} else {
				// A caller-supplied string is kept verbatim and the number is not rounded.
				ret = setValue(new XBRLNumericValue(newValue, f, decimalsRound, strValue));
			}
		} else {
			ret = setValue(new XBRLNumericValue(newValue, f, decimalsRound, strValue));
			
		}
		return ret;
	}
	
	/**
	 * Sets number of a fact. Number is rounded using the fact's decimals or precision
	 * @param newValue number to set
	 * @param strValue string value to preserve original value
	 * @return original value set
	 */
	public Number setValue(Number newValue, String strValue) {
		Number old = null;
		
		// The fact must hold a number, not a fraction, because the cached value is cast to
		// XBRLNumericValue. The new value inherits that value's exactitude and is rounded to it.
		if (nValue == null)
			getNumericValue();

		old = nValue.getValue();
		
		setValue (new XBRLNumericValue(newValue, (XBRLNumericValue) nValue, strValue).round());
		
		return old;
	}
	
	/**
	 * Sets a fraction value of fact number. 
	 * @param numerator numerator to set
	 * @param denominator denominator to set
	 * @return previous value
	 */
	public XBRLNumber setValue(Number numerator, Number denominator) {
		// The XBRLFractionValue constructor does not reject a zero denominator; only
		// setDenominator does.
		return setValue (new XBRLFractionValue(numerator, denominator));
	}

	@Override
	public boolean setNil(boolean b) {
		boolean ret = super.setNil(b);
		// When nil is applied and an exactitude attribute exists, that exactitude is saved into a
		// null-valued nValue before the attributes and child nodes are removed. If both attributes
		// are present, precision wins.
		if (ret) {
			if (b) {
				if (isDecimals() || isPrecision()) {
					nValue = new XBRLNumericValue(
						(Number)null, 
						isPrecision() ? 
							XBRLNumber.ExactitudeMode.PRECISION : (
								(isDecimals() ? 
									XBRLNumber.ExactitudeMode.DECIMALS : null)),
						
						isPrecision() ? 
							parseExactitudeValue(getPrecisionInternal()) : (
								(isDecimals() ? 
									parseExactitudeValue(getDecimalsInternal()) : INF_EXACTITUDE)),
						null);
			
					delAttribute(decimals);
					delAttribute(precision);
					
					setChildren(null);
				}
			}
		}
		return ret;
	}
	
	@Override
	public void setValue(XdmValue value) {
		
		if (value == null) {
			setValue((XBRLNumber) null);
		} else {
		
			// Nodes are reduced to their typed value first, so an element node is accepted as well
			// as an atomic value.
			if (value instanceof XdmNode) {
				try {
					value = ((XdmNode)value).getTypedValue();
				} catch (SaxonApiException e) {
					throw new XBRLRuntimeException("Invalid value", new XBRLSerializationException("Extracting value of node to typed value", e));
				}
			}
			
			if (!(value instanceof XdmAtomicValue)) {
				throw new XBRLRuntimeException("Invalid value", new XBRLSerializationException("Value is not an atomic value"));
			}
			
			// This may parse the node. A fraction fact returns here unchanged, so fractions cannot
			// be set through an XdmValue.
			XBRLNumber oldVal = getNumericValue();
			if (!oldVal.isNumber()) {
				return;
			}
			
			// An empty underlying value keeps the current exactitude with a null number.
			if (value.getUnderlyingValue() == null) {
				setValue(new XBRLNumericValue(null, (XBRLNumericValue) oldVal, null));
				return;
			}
			
			try {
				BigDecimal decimalValue = ((XdmAtomicValue)value).getDecimalValue();
				String strValue = ((XdmAtomicValue)value).getStringValue();
	
				// BigDecimal.equals is scale-sensitive. An old "1.50" against a new 1.5 therefore
				// differs in both the decimal and the string comparison, and counts as a change.
				boolean changed = true;
				if (!isFraction()) {
					BigDecimal oldBigVal = getBigDecimal();
					String old = getStringValue();
					
					changed = ((oldBigVal != null) && 
						(oldBigVal.equals(decimalValue) || old.equals(strValue))) ? false : true;
				}
				
				if (changed) {
					// The new number takes the old value's exactitude and is rounded to it before
					// being stored.
					setValue(new XBRLNumericValue(decimalValue, (XBRLNumericValue) oldVal, strValue).round());
				}
			} catch (SaxonApiException e) {
				throw new XBRLRuntimeException("Invalid value", new XBRLSerializationException("Converting value to DecimalValue", e));
			}
		}
	}
	
	@Override
	public void setValue(AtomicValue value) {
		if (value == null) {
			setValue((XBRLNumber) null);
		} else {
			// The node is written first. nValue is mirrored only when it already holds a number
			// and the input is a DecimalValue; other atomic types leave the cache as it was.
			super.setValue(value);
			if (nValue instanceof XBRLNumericValue) {
				if (value instanceof DecimalValue) { 
					DecimalValue atVal = (DecimalValue) value;
					setValue(new XBRLNumericValue(atVal.getDecimalValue(), (XBRLNumericValue) nValue, 
							value.getStringValue()));
				}
			}
		}
	}
	
	@Override
	public void setValue(String value) {
		if (value == null) {
			setValue((XBRLNumber) null);
		} else {
			// When an exactitude attribute or a fraction exists, the cache is dropped. The else
			// branch then writes the node, and the next read reparses the text together with the
			// attribute.
			if (isFraction() || isDecimals() || isPrecision()) {
				nValue = null;		
			}
			
			// Blank text on a nil or blank fact clears the node value instead of being parsed.
			if (value.trim().isEmpty() && (isNil() || isBlank())) {
				super.setValue((AtomicValue)null);
				return;
			}
			
				// This is reached only when the cache survived, meaning no exactitude attribute
				// and not a fraction. Non-numeric text makes new BigDecimal throw
				// NumberFormatException.
				if (nValue != null && nValue.isNumber()) {
					XBRLNumericValue old = (XBRLNumericValue)nValue;
					setValue (new XBRLNumericValue(new BigDecimal(value), old, value).round());
				} else {
					
					// The text is validated as xs:decimal, which has no exponent form, so for
					// example "1E3" is rejected with "not a proper number".
					ConversionResult result = DecimalValue.makeDecimalValue(value, true);
					try {
						super.setValue(result.asAtomic());
					} catch (ValidationException e) {
						throw new XBRLRuntimeException("Invalid value", new XBRLSerializationException(value + " is not a proper number"));
					}
				}
		}		
	}

	@Override
	public XdmValue getValue() {
		
		// Blank facts yield an empty-string atom and nil facts yield null, before any parsing.
		if(isBlank()) {
			return new XdmAtomicValue(""); //$NON-NLS-1$
		}
		
		if (isNil())
			return null;
		
		// If parsing leaves no value, as happens when fraction children cannot be read, the
		// superclass node value is returned instead.
		if (nValue == null) {
			getNumericValue();
			if (nValue == null) return super.getValue();
		}
		
		XdmValue value = null;
		if (isNil()) {
			value = XdmEmptySequence.getInstance();
		} else
		if (nValue.isNumber()) {
			// With a declaration, the number is retyped to the element's schema type. An integer
			// item therefore yields an integer atom.
			XMLElementDefinition elDecl = getElementDefinition();
			if (elDecl != null) {
				value = XdmValue.wrap(
							getNumericValue(
								elDecl.getType(), 
								((XBRLNumericValue)nValue).getValue()));
			} else {
				String s = ((XBRLNumericValue)nValue).getStringValue();
				if (s != null) {
					value = new XdmAtomicValue(s);
				}
			}
		} else if (nValue.isFraction()) {
			// A fraction is exposed as the xs:double quotient. It is NaN when a part is missing or
			// the denominator is zero.
			value = new XdmAtomicValue(Double.valueOf(((XBRLFractionValue)nValue).getFractionValue()).doubleValue());
		}
		
		return value;
	}

	public double getNonFractionValue(boolean round) {
		double v;
		// The lexical string is tried first; if Double.parseDouble fails, the cached BigDecimal is
		// used.
		String strVal = getStringValue();
		try {
			v = Double.parseDouble(strVal);			
		} catch (Exception e) {
			v = getBigDecimal().doubleValue();
		}
		
		if (round) {
			v = roundToDecimals(v, getNumericValue().getDecimalsRealOrInferred());
		}
		
		return v;
	}

	/**
	 * Rounds half up via Math.round. For example, 1234.567 with decimals 2 scales to 123456.7,
	 * rounds to 123457 and gives 1234.57. The INF marker leaves v unchanged.
	 */
	private static double roundToDecimals(double v, int decimals) {
		if (decimals != INF_EXACTITUDE) {
			double factor = Math.pow(10,decimals);
			v = Math.round(v*factor)/factor;
		}
		return v;
	}
	
	/**
	 * Returns value of a fact numeric item, evaluating it from the node
	 * if not already known
	 * @return number value of a numeric item
	 */
	public XBRLNumber getNumericValue() {
		
		if (nValue == null) {
			
			// Nil and blank facts get a null number with exactitude 0. When getFormat is null, the
			// value stays UNSET.
			if (isNil()) {
				nValue = new XBRLNumericValue((Number)null, getFormat(), 0, null);
				setBlank(false);
				return (XBRLNumericValue) nValue;
			}
			
			if (isBlank()) {
				nValue = new XBRLNumericValue((Number)null, getFormat(), 0, null);
				return (XBRLNumericValue) nValue;
			}
			
			// A numerator child marks a fraction, and the denominator child is then expected to
			// exist as well.
			XdmSequenceIterator iterator = getDocument().axisIterator(Axis.CHILD, XMLTools.saxonQName(XBRLFactNumeric.numerator));
			
			if (iterator.hasNext()) {
				try {
					
					net.sf.saxon.value.NumericValue num = (net.sf.saxon.value.NumericValue) ((XdmNode) iterator.next()).getTypedValue().getUnderlyingValue();
					
					iterator = getDocument().axisIterator(Axis.CHILD, XMLTools.saxonQName(XBRLFactNumeric.denominator));

					net.sf.saxon.value.NumericValue den = (net.sf.saxon.value.NumericValue) ((XdmNode) iterator.next()).getTypedValue().getUnderlyingValue();
					
					nValue = new XBRLFractionValue(num.getDecimalValue(), den.getDecimalValue());
					setBlank(false);
					return nValue;
					
				} catch (SaxonApiException e) {
					// Errors are only printed. The method returns null and the cache stays empty,
					// so every call retries.
					e.printStackTrace();
				} catch (XPathException e) {
					e.printStackTrace();
				}
				nValue = null;
				return null;
			}
			
			// The text is upper-cased so that an 'e' exponent is found as 'E'. Every leading sign
			// is stripped, and any '-' among them makes the number negative: "--5" and "+-5" both
			// become -5.
			String strVal = getDocument().getStringValue().toUpperCase().trim();
			String e = "";
			boolean negative = false;
			while (strVal.length() > 0 && 
				(strVal.charAt(0) == '-' || strVal.charAt(0) == '+')) {
				
				if (strVal.charAt(0) == '-') {
					negative = true;
					strVal = strVal.substring(1);
				}

				if (strVal.charAt(0) == '+') {
					strVal = strVal.substring(1);
				}
			}

			// The exponent is read before cutting, and the suffix is kept in e so the stored
			// string can be rebuilt.
			int preExponent = getExponent(strVal);
			String origStr = strVal;
			
			int i = strVal.indexOf('E');
			if (i >= 0) {
				e = "E" + strVal.substring(i+1); //$NON-NLS-1$
				strVal = strVal.substring(0, i);
			}
			
			int precisionRound = 0;
			int decimalsRound = 0;
			int precis;
			
			String decimalsStr = getDecimalsInternal();
			
			// decimals is checked before precision. precis becomes the count of significant digits
			// to keep: for "1234.5" with decimals 0, inferredPrecision gives 4.
			if (decimalsStr != null) {
				this.format = XBRLNumber.ExactitudeMode.DECIMALS;
				decimalsStr = decimalsStr.trim();
				if ("INF".equals(decimalsStr)) { //$NON-NLS-1$
					precis = Integer.MAX_VALUE;
					decimalsRound = INF_EXACTITUDE;
				} else {
					decimalsRound = new Integer(decimalsStr).intValue();
					precis = inferredPrecision(decimalsStr, origStr);
				}
			} else {
				String precisionStr = getPrecisionInternal();
				// A number without either attribute throws here; validateFact catches the
				// exception and turns it into a report entry.
				if (precisionStr == null) {
					XBRLValidationException e1 = new XBRLValidationExceptionNumericValueHasNoDecimalsAndNoPrecision(this);
					throw new XBRLRuntimeException(e1.getMessage(), e1);
				}
				
				this.format = XBRLNumber.ExactitudeMode.PRECISION;
				precisionStr = precisionStr.trim();
				if ("INF".equals(precisionStr)) { //$NON-NLS-1$
					precis = Integer.MAX_VALUE;
					precisionRound = INF_EXACTITUDE;
				} else {
					precis = new Integer(precisionStr).intValue();
					precisionRound = precis;
				}
			}
			
			// With INF exactitude, the exact mantissa, sign and exponent are kept with no
			// rounding.
			if (precis == Integer.MAX_VALUE) {
				nValue = new XBRLNumericValue(makeBigDecimal(strVal, negative, preExponent), this.format, INF_EXACTITUDE, (negative ? "-" : "")+strVal+e);
				setBlank(false);
				return (XBRLNumericValue) nValue;
			}
			
			// The loop below strips leading zeros. If it reaches the point, exactly one zero is
			// put back in front of it, so "000.5" becomes "0.5".
			int i1 = 0;
			String str1 = null;
			boolean leading = true;
		
			// Trim leading '0's			
			while (i1 < strVal.length()) {
				if (leading && strVal.charAt(i1) == '0') {
					i1++;
					continue;
				}
				
				if (strVal.charAt(i1) == '.') {
					leading = false;
					strVal = "0" + strVal.substring(i1);
					i1 = 0;
				}
				str1 = strVal.substring(i1);
				break;
			}
			
			// An all-zero mantissa such as "000" yields 0 with the parsed exactitude.
			if (str1 == null || str1.length() == 0) {
				nValue = new XBRLNumericValue(0, this.format, 
							(format == XBRLNumber.ExactitudeMode.PRECISION ? precisionRound : decimalsRound),
							(negative ? "-" : "") + strVal+e);
				setBlank(false);
				return (XBRLNumericValue) nValue;
			}

			boolean round = false;

			leading= true;
			boolean precedingZero = false;
			
			// p counts the significant digits still to keep; a negative precision keeps none.
			int p = precis < 0 ? 0 : precis;

			// count precision
			StringBuilder sb = new StringBuilder();
			// i1 ends as the number of places to shift the kept digits. For "123456" with precis
			// 4, it is 2 integer digits dropped. After the point it goes negative, so "12.345"
			// with precis 4 ends at -2, and "0.00123" with precis 2 ends at -4 because zeros after
			// the point also count.
			i1 = str1.length();

			int fracIdx = str1.indexOf('.');
			if (fracIdx > 1 && fracIdx >= precis) i1 = fracIdx;
			
			i1 = fracIdx < 0 ? str1.length() : i1;
			for (i = 0; i < str1.length(); i++) { 
				char c = str1.charAt(i); 

				if (precedingZero && c == '0') {
					// Zero right after the point of a number below 1. do not count
					i1--;
					continue;
				}
				
				if (leading && c == '0') {

					// Zero before . do not count
					continue;
				}
				
				if (c != '.') {
					leading = false;
					precedingZero = false;
				} else {
					
					// begin from 0.0000
					i1 = 0; 
					
					if (leading) {
						precedingZero = true;
					}
					
					continue;
				}
				
				p--;

				
				if (p < 0) {
					round = c >= '5';
					break;
				}
				
				sb.append(c);
				i1--;
			}
			
			// No digit was kept. For example, "0.6" with decimals 0 rounds up to 1 because the
			// shift is zero, while "0.4" and "0.06" give 0.
			if (sb.length() == 0) {
				if (round && preExponent + i1 == 0) {
					nValue = new XBRLNumericValue(1, this.format, (format == XBRLNumber.ExactitudeMode.PRECISION ? precisionRound : decimalsRound), 
								(negative ? "-" : "") + strVal+e);
				} else {
					nValue = new XBRLNumericValue(0, this.format, (format == XBRLNumber.ExactitudeMode.PRECISION ? precisionRound : decimalsRound), 
								(negative ? "-" : "") + strVal+e);
				}
				setBlank(false);
				return (XBRLNumericValue) nValue;
			}

			BigDecimal d;
			if (negative) {
				d = new BigDecimal("-" + sb.toString()); //$NON-NLS-1$
			} else {
				d = new BigDecimal(sb.toString());
			}
			
			// For "1234.5" with decimals 0, the kept digits are 1234 and the next digit is 5. The
			// add-one path gives 1235. The other path, taken when getContainer() is null or
			// reports isVersion20122501 or isVersion20132002, rounds HALF_EVEN to 1234.
			if (round) {
				
				DTSContainer parent = getContainer();
				boolean usingBigDecimal = (parent == null || parent.isVersion20122501() || parent.isVersion20132002());
				
				if (!usingBigDecimal) {
					d = d.add(new BigDecimal("1")); //$NON-NLS-1$
				} else {
					MathContext mc = new MathContext(d.precision(), RoundingMode.HALF_EVEN);
					d = new BigDecimal((negative ? "-" : "") + origStr).round(mc);
					nValue = new XBRLNumericValue(d, this.format, (format == XBRLNumber.ExactitudeMode.PRECISION ? precisionRound : decimalsRound), 
									(negative ? "-" : "") + strVal+e);
					setBlank(false);
					return nValue;
				}
			}

			// put decimal point
			BigDecimal pow = d.movePointRight(preExponent + i1);
			
			// The kept digits are shifted back into place. For "123456" with decimals -2, 1235
			// moved right by 2 gives 123500.
			nValue = new XBRLNumericValue(pow, this.format, 
					(format == XBRLNumber.ExactitudeMode.PRECISION ? precisionRound : decimalsRound), 
					(negative ? "-" : "") + strVal+e);
			
			setBlank(false);
		}
		
		
		
		return nValue;
	}

	public String getNumericValueAsString() {
		// Returns the raw node text, not the cached number's string.
		return super.getStringValue();
	}
	
	private BigDecimal makeBigDecimal(String s, boolean negative, int preExponent) {
		// For example, "1.5" with negative set and exponent 3 builds "-1.5E3", which is -1500.
		StringBuilder bd = new StringBuilder();
		if (negative) {
			bd.append("-"); //$NON-NLS-1$
		}
		bd.append(s);
		if (preExponent != 0) {
			bd.append("E").append(preExponent); ////$NON-NLS-1$
		}
		
		return new BigDecimal(bd.toString());
	}
	
	/**
	 * Returns true if units of this numeric fact item are equal
	 * to units of other fact item. 
	 * @param otherFact other fact item
	 * @return true if units are equal, false is otherFact is not XBRLFactNumeric or different units
	 */
	@Override
	public boolean uEqual(XBRLFactItem otherFact) {
		// The comparison uses XBRLUnit.equals on the resolved units, and this fact's unit must
		// resolve for the call to work.
		if (otherFact instanceof XBRLFactNumeric)
			return getUnit().equals(((XBRLFactNumeric)otherFact).getUnit());
		else
			return false;
	}
	
	/**
	 * 7.4.2 Value Equality: value equality requires cequality,
	 * uequality and equality of value attribute
	 * @param otherFact other fact
	 * @return true if otherfact is "value-equal" to this fact
	 */
	@Override
	public boolean vEqual(XBRLFactItem otherFact) {
		if (otherFact instanceof XBRLFactNumeric) {
			
			// Context and unit equality are required before any number is compared.
			if (!cEqual(otherFact)) {
				return false;
			}

			if (!uEqual(otherFact)) {
				return false;
			}

			// A fact with precision 0 is never value-equal to anything, including itself.
			if (this.isPrecision() && getPrecisionRealOrInferred() == 0) {
				return false;
			}
			
			if (((XBRLFactNumeric)otherFact).isPrecision() && ((XBRLFactNumeric)otherFact).getPrecisionRealOrInferred() == 0) {
				return false;
			}
			
			XBRLNumber n1 = getNumericValue();
			XBRLNumber n2 = ((XBRLFactNumeric)otherFact).getNumericValue();
			
			if (n1.isFraction() != n2.isFraction())
				return false;
			
			// The value with the higher inferred precision becomes the receiver, so eq rounds it
			// to the coarser value's exactitude. For example, 1234.56 with decimals 2 rounds to
			// 1235 and equals 1235 with decimals 0.
			XBRLNumber num = n1;
			XBRLNumber rnd = n2;
			
			if (num.getPrecisionRealOrInferred() < n2.getPrecisionRealOrInferred()) {
				num = n2;
				rnd = n1;
			}
			
			return num.eq(rnd);
		}
		
		return false;
	}

	@Override
	public boolean isDuplicate(XBRLFact otherFact) {
		if (!(otherFact instanceof XBRLFactNumeric)) 
			return false;
		
		return isDuplicate((XBRLFactNumeric)otherFact, false);
	}
	
	/**
	 * Two numeric facts are duplicates if they are different nodes with equal names,
	 * c-equal contexts, p-equal parents and u-equal units. If exf4586 is set,
	 * the parents must not be p-equal instead.
	 */
	@Override
	public boolean isDuplicate(XBRLFactItem f, boolean exf4586) {
		
		// The checks run in order: same node, name, context, parent, then unit; the first failure
		// returns false.
		if (!(f instanceof XBRLFactNumeric)) { 
			return false;
		}
		
		if (isSameNodeInfo(f))
			return false;

		if (!getNodeName().equals(f.getNodeName()))
			return false;		
		
		if (!cEqual((XBRLFactNumeric)f)) {
			return false;
		}
	
			// exf4586 inverts the parent test: when it is set, p-equal parents rule out a
			// duplicate.
			if (!exf4586) {
				if (!pEqual((XBRLFactNumeric)f)) {
					return false;
				}
			} else {
				if (pEqual((XBRLFactNumeric)f)) {
					return false;
				}
			}

		if (!uEqual((XBRLFactNumeric)f)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected XBRLValidationReport validateFact(XBRLCoreProcessor proc) {
		XBRLValidationReport ret = new XBRLValidationReport(this.getContainer());

		// Parse failures become report entries instead of being thrown. For an inconsistency, a
		// zero placeholder fills the cache so that later code has a value. A runtime exception
		// carrying neither a validation exception nor an inconsistency is dropped.
		try {
			getNumericValue();
		} catch (XBRLRuntimeException e) {
			if (e.getValidationException() != null) {
				ret.addException(e.getValidationException());
			} else if (e.getInconsistency() != null) {
				ret.addInconsistency(e.getInconsistency());
				if (nValue == null) {
					nValue = new XBRLNumericValue(0, this.getFormat(), 0, "0");
				}
			}
		}
		
		// A blank fact returns null, not an empty report, so callers must handle null.
		if (isBlank()) {
			return null;
		}
		
		ret.merge(super.validateFact(proc));
		
		XBRLUnit unit = null;
		try {
			// Both a missing unitRef and one that cannot be resolved end as a missing-unit error;
			// the latter carries the attribute text.
			unit = getUnit();
			if (unit == null) {
				ret.addException(new XBRLValidationExceptionMissingUnitForNumericFact(this));
			}
		} catch (XBRLRuntimeException e) {
			String unitName = getAttributeValue(unitRef);
			ret.addException(new XBRLValidationExceptionMissingUnitForNumericFact(this, unitName));
		}

		// Only one unit check runs: the ISO 4217 check for monetary items, the shares check for
		// shares items, and full unit validation otherwise.
		if (unit != null && getElementDefinition() != null && getElementDefinition().isMonetaryType()) {
			try {
				unit.validateISO4217();
			} catch (XBRLValidationException e) {
				ret.addException(new XBRLValidationExceptionFactError(this, e));
			}
		} else if (unit != null && getElementDefinition() != null && getElementDefinition().isSharesType()) {
			try {
				unit.validateShares();
			} catch (XBRLValidationException e) {
				ret.addException(new XBRLValidationExceptionFactError(this, e));
			}
		} else if (unit != null) {
			ret.merge(unit.validate(proc));
		}
		
		XBRLAttribute d = getAttribute(XBRLFactNumeric.decimals);
		XBRLAttribute p = getAttribute(XBRLFactNumeric.precision);
		
		// Having both attributes is an error, and so is having either one on a nil fact.
		if (d != null && p != null) {
			ret.addException(new XBRLValidationExceptionNumericValueHasDecimalsAndPrecision(this));
		}

		if (isNil() && (d != null || p != null)) {
			ret.addException(new XBRLValidationExceptionNumericValueIsNillAndHasDecimalsOrPrecision(this));
		}
		
		return ret;
	}

	@Override
	protected XBRLValidationReport validateEFMFact(EFMProcessor proc) {
		XBRLValidationReport ret = new XBRLValidationReport(proc.getContainer());
		ret.merge(super.validateEFMFact(proc));

		// getFormat derives the mode from the attributes when it is unset, so a non-nil fact with
		// a precision attribute is reported.
		if (!isNil() && getFormat() == XBRLNumber.ExactitudeMode.PRECISION)
			ret.addException(new EFMNumericValuesMustNotUsePrecision(this));
		
		XBRLUnit unit = getUnit();
		if (unit != null) {
			checkQNameCollectionEFM200Bytes(unit.getNumerator(), ret);
			checkQNameCollectionEFM200Bytes(unit.getDenominator(), ret); 
		}
		
		return ret;
	}

	private void checkQNameCollectionEFM200Bytes(Collection<QName> c, XBRLValidationReport ret) {
		if (c == null)
			return;
		
		// The limit counts UTF-8 bytes, not characters, so 100 two-byte characters pass and 101
		// fail. Every Java platform supports UTF-8, so the catch is not reached.
		for (QName qName : c) {
			String lp = qName.getLocalPart();
			try {
				if (lp.getBytes("UTF-8").length > 200) { //$NON-NLS-1$
					ret.addException(new EFMMeasureLocalNameIsTooLarge(lp));
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
	}
	

	@Override
	public XBRLFactNumeric generateNode() throws XBRLSerializationException {
		// Overridden only to return this type; node generation is left entirely to the superclass.
		super.generateNode();

		return this;
	}
	
	public boolean isFraction() {
		// The declared type decides first. Without a declaration, this method reads the cache
		// without parsing and answers false when nothing is cached yet.
		if (elDecl != null)
			return elDecl.getType().isFraction();
		
		if (nValue == null)
			return false;
		
		return nValue.isFraction();
	}
	
	public boolean isNumber() {
		if (elDecl != null)
			return !elDecl.getType().isFraction();
		
		// Unlike isFraction, this method parses the node when nothing is cached.
		if (nValue == null) {
			getNumericValue();
		}

		return nValue.isNumber();
	}
	
	public boolean isPercent() {
		// Only pure types qualify. The loop walks complex base types looking for "percent" in the
		// type name, case-insensitively, and stops at the first simple type.
		if (elDecl != null) {
			XBRLXSDTypeDefinition type = elDecl.getType();
			if (!type.isPure())
				return false;
			
			SchemaType typ = type.getXSDType();
			while (typ != null && typ.isComplexType()) {
				String name = typ.getName();
				if (name != null && name.toLowerCase().contains("percent")) {
					return true;
				}
				
				typ = typ.getBaseType();
			}
		}
		
		return false;
	}
	
	public BigDecimal getBigDecimal() {
		// Parses lazily. A fraction raises UnsupportedOperationException, and an unparseable value
		// raises IllegalStateException.
		if (nValue == null)
			getNumericValue();
		
		if (nValue == null){
			throw new IllegalStateException("nValue is null");
		}
		
		if (nValue.isNumber() &&  nValue instanceof XBRLNumericValue) {
			return ((XBRLNumericValue)nValue).getBigDecimal();
		}
		
		throw new UnsupportedOperationException("Cannot get a BigDecimal from an XBRLNumber that is not an XBRLNumericValue");
	}
	
	public double getFractionValue() {
		// Unlike getBigDecimal, this method does not parse, so a fact read from a document needs
		// getNumericValue first.
		if (nValue == null)
			throw new IllegalStateException("nValue is null");
		
		if (nValue.isFraction() &&  nValue instanceof XBRLFractionValue) {
			return ((XBRLFractionValue)nValue).getFractionValue();
		}
		
		throw new UnsupportedOperationException("Cannot get a double from an XBRLNumber that is not an XBRLFractionValue");
	}

	public XBRLNumber.ExactitudeMode getFormat() {
		// When format is unset, precision is checked after decimals and therefore wins if both
		// attributes exist. The result remains null when neither attribute exists.
		if (format != null)
			return format;
		
		if (isDecimals()) {
			format = XBRLNumber.ExactitudeMode.DECIMALS; 
		}
		
		if (isPrecision()) {
			format = XBRLNumber.ExactitudeMode.PRECISION; 
		}
		
		return format;
	}
	
	public boolean setFormat(XBRLNumber.ExactitudeMode f) {
		// Switching mode carries the current exactitude over and rewrites the attribute. For
		// example, 1234.5 with decimals 1 becomes precision "5", which is 4 integer digits plus 1.
		// A null mode only marks the cached value UNSET and leaves the attributes alone.
		if (format != f) {
			invalidate(XBRLValidation.Direction.THIS);
			format = f;
			if (nValue != null && nValue.isNumber()) {
				XBRLNumericValue num = ((XBRLNumericValue)nValue);
				if (f != null) {
					switch (f) {
						case DECIMALS:
							num.setDecimals(nValue.getDecimalsRealOrInferred());
							setDecimalsInternal(parseExactitudeValue(num.getDecimalsRealOrInferred()));
							break;
						case PRECISION:
							num.setPrecision(nValue.getPrecisionRealOrInferred());
							setPrecisionInternal(parseExactitudeValue(num.getPrecisionRealOrInferred()));
							break;
						default:
							break;
					}
				} else {
					num.extendedFormat = WhatWasSet.UNSET;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String getFriendlyName() {
		// Falls back to the XPath2 pointer when no shorthand pointer is available.
		String sh = getXPointerShorthandScheme();
		if (sh == null)
			sh = getXPointerXPath2Scheme();
		return String.format(Messages.getString("XBRLFactNumeric.0"), XMLTools.qnameToString3(getNodeName()), sh); //$NON-NLS-1$
	}
	
	@Override
	public String getFriendlyName(int styleFlags, LabelsProvider labelProvider) {
		StringBuilder sb = new StringBuilder();
		
		String st = "%s"; //$NON-NLS-1$
		
		// Bit 0x20 wraps the inherited name in the message template, and bits 1 or 2 append where
		// it is defined.
		if ((styleFlags & 0x20) == 0x20) {
			st = Messages.getString("XBRLFactNumeric.0");		 //$NON-NLS-1$
		}
		
		sb.append(String.format(st, super.getFriendlyName(styleFlags, labelProvider)));
		
		if ((styleFlags & 2) == 2 ||
			(styleFlags & 1) == 1) {
			sb.append(' ').append(getFriendlyNameDefinedIn(styleFlags));
		}
		
		return sb.toString();
	}
	
	@Override
	public synchronized int hashCode() {
		// Once cachedHash is set, this method returns it without recomputing, even after the value
		// or unit changes.
		if (cachedHash != null)
			return cachedHash.intValue();
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((format == null) ? 3 : format.getOldIntValue());
		// XBRLNumericValue.hashCode is the same for every value, so a numeric value adds only a
		// fixed term here.
		result = prime * result + ((nValue == null) ? 1 : nValue.hashCode());
		XBRLUnit unit = getUnit();
		result = prime * result + ((unit == null) ? 7 : unit.hashCode());
		return cachedHash = result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof XBRLFactNumeric))
			return false;
		XBRLFactNumeric other = (XBRLFactNumeric) obj;
		if (format != other.format)
			return false;
		// XBRLNumericValue.equals compares with rounding and treats two blank values as equal, so
		// facts with different raw numbers can be equal.
		if (nValue == null) {
			if (other.nValue != null)
				return false;
		} else if (!nValue.equals(other.nValue))
			return false;
		XBRLUnit unit = getUnit();
		XBRLUnit otherUnit = other.getUnit();
		if (unit == null) {
			if (otherUnit != null)
				return false;
		} else if (!unit.equals(otherUnit))
			return false;
		return true;
	}

	@Override
	protected XBRLValidationReport validateUTR(UTRProcessor proc) {
		// UTR checks are delegated entirely to the processor.
		return proc.validateFact(this);
	}
	
	public void setPrecision(String precisionStr) {

		// Setting the same string again does nothing. Any other change drops the cache and removes
		// the decimals attribute.
		String prev = getPrecisionInternal();
		
		if (prev == null && precisionStr == null)
			return;
		
		if (prev != null && prev.equals(precisionStr))
			return;
		
		nValue = null;
		
		setPrecisionInternal(precisionStr);
	}

	private void setPrecisionInternal(String precisionStr) {
		// The two attributes exclude each other: writing one always deletes the other and switches
		// format.
		this.format = XBRLNumber.ExactitudeMode.PRECISION;
		delAttribute(XBRLFactNumeric.decimals);
		addAttribute(XBRLFactNumeric.precision, precisionStr);
	}
	
	public void setDecimals(String decimalsStr) {
		
		String prev = getDecimalsInternal();
		
		if (prev == null && decimalsStr == null)
			return;
		
		if (prev != null && prev.equals(decimalsStr))
			return;
		
		nValue = null;
		
		setDecimalsInternal(decimalsStr);
	}

	private void setDecimalsInternal(String decimalsStr) {
		this.format = XBRLNumber.ExactitudeMode.DECIMALS;
		delAttribute(XBRLFactNumeric.precision);
		addAttribute(XBRLFactNumeric.decimals, decimalsStr);
	}
	
	public String getDecimals() {
		// Without a decimals attribute, the value is inferred from the cached number, which is not
		// parsed here. A cached value with no exactitude makes the inference throw.
		if (isDecimals()) {
			return getDecimalsInternal();
		}
		
		if (nValue != null && nValue instanceof XBRLNumericValue) {
			return parseExactitudeValue(((XBRLNumericValue)nValue).getDecimalsRealOrInferred());
		}
		
		return null;
	}
	
	private String getDecimalsInternal() {
		return getAttributeValue(XBRLFactNumeric.decimals);
	}
	
	public String getPrecision() {
		if (isPrecision()) {
			return getPrecisionInternal();
		} 
		
		if (nValue != null && nValue instanceof XBRLNumericValue) {
			return parseExactitudeValue(((XBRLNumericValue)nValue).getPrecisionRealOrInferred()); 
		}
		
		return null;
	}
	
	private String getPrecisionInternal() {
		return getAttributeValue(XBRLFactNumeric.precision);
	}
	
	public boolean isDecimals() {
		return isAttribute(XBRLFactNumeric.decimals);
	}

	public boolean isPrecision() {
		return isAttribute(XBRLFactNumeric.precision);
	}
	
	/**
	 * Returns a NumericValue appropriate for specified schema type from object value.
	 * 
	 * @param type
	 * @param value to convert. Value can be of any type; however value returned by
	 * toSting() method of value object must be a valid numeric string.
	 * @return
	 */
	public static NumericValue getNumericValue(XBRLXSDTypeDefinition type, Object value) {

		// Item types are complex types with simple content, so the loop climbs to the first simple
		// base type.
		SchemaType typ = type.getXSDType();
		while (typ != null && typ.isComplexType()) {
			typ = ((ComplexType)typ).getBaseType();
		}
		
		if (typ == null) {
			XBRLValidationException e = new XBRLValidationExceptionCantGetSchemaType(value);
			throw new XBRLRuntimeException(e.getMessage(), e);
  		}
		
		if (typ instanceof AtomicType) {
			try {
				// A null value returns null. A value whose text is "NaN" returns DoubleValue.NaN
				// whatever the schema type.
				if (value == null) {
					return null;
				}

				if ("NaN".equals(value.toString())) { //$NON-NLS-1$
					return DoubleValue.NaN;
				}
				
				String v;
				// Strings are used as given. Other objects go through nf and so carry 32 fraction
				// digits.
				if (value instanceof String) {
					v = (String) value;
				} else {
					v = nf.format(value);
				}
				
				Iterator it;
				try {
					it = ((AtomicType)typ).getTypedValue(v, null,
						type.getContainer().getConfiguration().getUnderlyingConfiguration()
						.getConversionRules()).iterator();
				} catch (ValidationException e) {
					// Integer-like types reject those fraction digits, so nf2 retries with the
					// integer part only: Integer 1234 becomes "1234". A String reaching this point
					// makes nf2.format throw IllegalArgumentException, which ends in error 506.
					it = ((AtomicType)typ).getTypedValue(nf2.format(value), null, 
						type.getContainer().getConfiguration().getUnderlyingConfiguration().getConversionRules()).iterator();
				}
				
				Item i;
				AtomicValue aval = null;
				// The first numeric item in the typed value is returned; running out of items
				// returns null.
				do {					
					if ((i = (Item) it.next()) ==  null) {
						return null;
					}
					
					aval = (AtomicValue) i;
				} while (!(aval instanceof NumericValue)); 
				
				return (NumericValue) aval;
				
			} catch (XPathException e) {
				// Another typing failure retries with the text before the point, which truncates
				// rather than rounds: "12.75" becomes "12".
				int idx = value.toString().indexOf('.');
				if (idx >= 0) {
					return getNumericValue(type, value.toString().substring(0, idx));
				} 
				
				XBRLValidationException e1 = new XBRLValidationException(
						530, 
						"XPathException converting numeric value to schema typed value", e); //$NON-NLS-1$
				throw new XBRLRuntimeException(e1.getMessage(), e1);
			} catch (IllegalArgumentException e) {
				// The error names the type as {namespace}local.
				String strVal = null;
				try {
					strVal = value.toString();
				} catch (Exception e1) { }
				
				String lp = typ.getDisplayName();
				String ns = typ.getTargetNamespace();
				
				String qName = "{" + ns + "}" + lp;
				
				XBRLValidationException e1 = new XBRLValidationException(
						506, 
						"Cannot convert '" + (strVal == null ? "Object value" : strVal) + "' to schema type " + qName); //$NON-NLS-1$ //$NON-NLS-2$
				throw new XBRLRuntimeException(e1.getMessage(), e1);
			}
		}
		
		// Simple types that are not atomic, such as lists and unions, cannot hold a number.
		XBRLValidationException e = new XBRLValidationExceptionCantGetSchemaType(value);
		throw new XBRLRuntimeException(e.getMessage(), e);
	}

	public static int inferredDecimalsBug368(int decimalsRound, String intStr) {
		// Computes decimalsRound - floor(log10|value|) - 1. For (4, "1234.5"), log10 is 3.09,
		// floor is 3, and the result is 0.
		if (intStr == null)
			return 0;
		
		if (decimalsRound == INF_EXACTITUDE) {
			return INF_EXACTITUDE;
		}
		
		return decimalsRound - (int) Math.floor(Math.log10(number(intStr).abs().doubleValue())) - 1;
	}
	
	/**
	 * Returns Integer value of inferred precision
	 * @param decimals value of decimals attribute as specified
	 * in instance document.
	 * @param intStr string containing the numeric value
	 * @return integer value of inferred precision
	 */
	public static int inferredPrecision(String decimals, String intStr) {
		// Computes digits + exponent + decimals, clamped at 0. For example, "-2" with "123456"
		// gives 6 - 2 = 4, and "0" with "1.5E3" gives 1 + 3 = 4. Leading '+' signs on decimals are
		// stripped.
		if ("INF".equals(decimals) || null == decimals)
			return INF_EXACTITUDE;
		
		while (decimals.charAt(0) == '+')
			decimals = decimals.substring(1);

		int valDecim = new Integer(decimals).intValue();
		return Math.max(0, (intStr == null ? 0 : getDigits(intStr)) + getExponent(intStr) + valDecim);
	}
	
	public static int parseExactitudeValue(String exactitudeString) {
		// "INF" matches in any case. Anything else goes to Integer.parseInt, which accepts a
		// leading '+' but throws on spaces or null.
		if ("INF".equalsIgnoreCase(exactitudeString)) {
			return INF_EXACTITUDE;
		} else {
			return Integer.parseInt(exactitudeString);
		}
	}
	
	public static String parseExactitudeValue(int decimals) {
		// This is the inverse of the String overload, mapping the INF marker back to "INF".
		if (decimals == INF_EXACTITUDE) {
			return "INF"; //$NON-NLS-1$
		}
		
		return Integer.toString(decimals);
	}
	
	public Number getNumerator() {
		// Neither accessor parses the node, so a fact loaded from a document needs getNumericValue
		// first.
		if (nValue == null)
			throw new IllegalStateException("nValue is null"); //$NON-NLS-1$
		
		if (nValue.isFraction() &&  nValue instanceof XBRLFractionValue) {
			return ((XBRLFractionValue)nValue).getNumerator();
		}
		
		throw new UnsupportedOperationException("Cannot get numerator from an XBRLNumber that is not an XBRLFractionValue"); //$NON-NLS-1$
	}
	
	public Number getDenominator() {
		if (nValue == null)
			throw new IllegalStateException("nValue is null"); //$NON-NLS-1$
		
		if (nValue.isFraction() &&  nValue instanceof XBRLFractionValue) {
			return ((XBRLFractionValue)nValue).getDenominator();
		}
		
		throw new UnsupportedOperationException("Cannot get denominator from an XBRLNumber that is not an XBRLFractionValue"); //$NON-NLS-1$
	}
	
	public boolean checkPrecision0() {
		// True when the precision attribute is "0" or when the cached value is in precision mode
		// with precision 0; "INF" never counts.
		if ((isPrecision() && parseExactitudeValue(getPrecision()) == 0)
			|| (nValue != null && nValue instanceof XBRLNumericValue && ((XBRLNumericValue) nValue).checkPrecision0())) { 
			return true;
		}
		
		return false;
	}

	public int getPrecisionRealOrInferred() {
		// Both accessors parse lazily. A value without exactitude makes the decimals form throw.
		return getNumericValue().getPrecisionRealOrInferred();
	}

	public int getDecimalsRealOrInferred() {
		return getNumericValue().getDecimalsRealOrInferred();
	}
	
	/**
	 * Converts numeric value object to string, using standard XBRL formatting
	 * @param value Numeric to convert 
	 */
	public static String numericValueToString(Number value) {
		// The result always has 32 fraction digits, for example 1.5 becomes "1.5" followed by 31
		// zeros, except for NaN, which stays "NaN".
		if (value == null) {
			return null;
		}
		
		if ("NaN".equals(value.toString())) { //$NON-NLS-1$
			return "NaN"; //$NON-NLS-1$
		}
		
		return nf.format(value);
	}
	
	public static int inferredDecimals(int decimals, String strValue) {
		// Computes decimals - digits - exponent. For example, precision 4 on "1234.5" gives 0, and
		// precision 2 on "0.00123" gives 2 - (-2) = 4.
		if (INF_EXACTITUDE == decimals)
			return INF_EXACTITUDE;
		return decimals - getDigits(strValue) - getExponent(strValue);
	}

	public static int getExponent(String strValue) {
		// Looks for 'E' first and then 'e', and strips leading '+' signs: "1.5E+3" gives 3 and
		// "2e-4" gives -4. With no exponent the result is 0.
		int ret = 0;
		
		if (strValue == null)
			return ret;
		
		int i = strValue.indexOf('E');
		if (i < 0) {
			i = strValue.indexOf('e');
		}

		if (i != -1) {
			String strExp = strValue.substring(i+1);
			while (strExp.charAt(0) == '+')
				strExp = strExp.substring(1);
			ret = new Integer(strExp).intValue();
		}
		return ret;
	}
	
	/**
	 * Returns number of digits in string containing only +, -, .  or digits
	 * with an option E+number exponent part
	 * @param strValue
	 * @return number of digits in string
	 */
	static int getDigits(String strValue) {

		// Counts integer digits after leading zeros. With none, it returns minus the zeros right
		// after the point: "-123.4" gives 3 and "0.05" gives -1. Zero written as "0" or "0.00"
		// gives 1.
		if (null == strValue)
			return 0;
		
		if (strValue.indexOf('.') == -1) {
			strValue += ".";
		};
		
		while (strValue.startsWith("-"))
			strValue = strValue.substring(1);
		
		int fracLen = strValue.length()-2;
		StringBuilder sb = new StringBuilder("0."); //$NON-NLS-1$
		for (int i = 0; i < fracLen; i++) {
			sb.append('0');
		}
		
		String zeroFrac = sb.toString();
		if (zeroFrac.equals(strValue))
			return 1;
		
		boolean leading = true;
		int ml = 0;
		int i = 0;
		while (i < strValue.length()) {
			char c = strValue.charAt(i);
			
			if (c == '.' || c =='E' || c == 'e') {
				if (c=='.' && ml==0) {
					int j = i + 1;
					while (j < strValue.length() && strValue.charAt(j) == '0') {
						ml--;
						j++;
					}
				}
				break;
			}
			
			if (leading && c == '0') {
				i++;
				continue;
			}
			ml++;
			leading = false;
			i++;
		}
		
		return ml;
	}
	
	static BigDecimal number(String s) {
		return new BigDecimal(s);
	}
	
	/** 
	 * Checks if this is a pure fact item 
	 * @return true if this fact item is a pure fact item 
	 */ 
	public boolean isPure() {
		// A fact without a declaration is never pure.
		XBRLItem decl = getElementDefinition();
		if (decl == null)
			return false;
		return decl.isPureType();
	}
	
	/**
	 * Fraction value of a numeric fact item.
	 */
	class  XBRLFractionValue implements XBRLNumber, Cloneable {

		/**
		 * Both parts are kept as the Number objects given, with no conversion or reduction.
		 */
		private Number numerator;
		private Number denominator;

		/**
		 * Creates new XBRLFractionValue with specified numerator and denominator
		 * @param num
		 * @param denom
		 */
		private XBRLFractionValue(Number num, Number denom) {
			// No zero check is made here, unlike setDenominator.
			numerator = num;
			denominator = denom;
		}

		public Number getNumerator() {
			return numerator;
		}

		public Number getDenominator() {
			return denominator;
		}

		public void setNumerator(Number numerator) {
			this.numerator = numerator;
		}

		public void setDenominator(Number denominator) {
			// The zero test goes through doubleValue, and a null denominator fails on that call.
			if (denominator.doubleValue() == 0) throw new InvalidParameterException("denominator cannot be 0"); //$NON-NLS-1$
			this.denominator = denominator;
		}

		@Override
		public XBRLFractionValue clone() {
			// The copy shares the same Number objects.
			return new XBRLFractionValue(numerator, denominator);
		}

		@Override
		public int getDecimalsRealOrInferred() {
			// Fractions report the INF marker for both kinds of exactitude.
			return INF_EXACTITUDE;
		}

		@Override
		public int getPrecisionRealOrInferred() {
			return INF_EXACTITUDE;
		}

		@Override
		public boolean isBlank() {
			return denominator == null || numerator == null;
		}

		@Override
		public boolean eq(XBRLNumber val) {
			
			// Parts are compared with Number.equals, so 1/2 does not equal 2/4, and BigDecimal 1.0
			// does not equal 1.00.
			if (!(val instanceof XBRLFractionValue)) {
				return false;
			}
			
			if (this.numerator == null && ((XBRLFractionValue)val).numerator != null) {
				return false;
			}
			
			if (this.numerator != null && !this.numerator.equals(((XBRLFractionValue)val).numerator)) {
				return false;
			}
			
			if (this.denominator == null && ((XBRLFractionValue)val).denominator != null) {
				return false;
			}
			
			if (this.denominator != null && !this.denominator.equals(((XBRLFractionValue)val).denominator)) {
				return false;
			}
			
			return true;
		}

		@Override
		public XBRLNumber multiply(double factor) {
			
			// Only the numerator is scaled. new BigDecimal(double) keeps the exact binary value,
			// so a factor of 0.1 carries its full binary expansion. Types other than BigDecimal
			// and BigInteger are scaled as doubles.
			if (numerator instanceof BigDecimal) {
				return new XBRLFractionValue(
						((BigDecimal)numerator).multiply(new BigDecimal(factor)),
						denominator);
			} else
			if (numerator instanceof BigInteger) {
				return new XBRLFractionValue(
						(new BigDecimal((BigInteger)numerator)).multiply(new BigDecimal(factor)),
						denominator);
			} else {
				return new XBRLFractionValue(
						numerator.doubleValue() * factor,
						denominator);
			}
		}

		@Override
		public boolean ne(XBRLNumber val) {
			return !eq(val);
		}

		@Override
		public XBRLNumber plus(XBRLNumber val) {
			throw new UnsupportedOperationException("Two fraction values cannot be added!"); //$NON-NLS-1$
		}

		public double getFractionValue() {
			// Missing parts or a zero denominator give NaN here, whereas getValue returns
			// infinities for a zero denominator.
			if (numerator == null || denominator == null || denominator.doubleValue() == 0.0)
				return Double.NaN;
			else
				return numerator.doubleValue() / denominator.doubleValue();
		}

		@Override
		public String getFriendlyName(int styleFlags, LabelsProvider labelProvider) {
			return toString();
		}

		@Override
		public boolean isSameValue(XBRLNumber obj) {
			if (!(obj instanceof XBRLFractionValue))
				return false;
			
			XBRLFractionValue other = (XBRLFractionValue) obj;
			if (this.numerator == null) {
				if (other.numerator != null) 
					return false;
			} else {
				if (!this.numerator.equals(other.numerator)) 
					return false;
			}
			if (this.denominator == null) {
				if (other.denominator != null) 
					return false;
			} else {
				if (!this.denominator.equals(other.denominator)) 
					return false;
			}
			return true;
		}

		@Override
		public void clear() {
			denominator = null;
			numerator = null;
		}

		@Override
		public boolean isFraction() {
			return true;
		}

		@Override
		public boolean isNumber() {
			return false;
		}

		@Override
		public XBRLNumber roundTo(int decimalsOrPrecision) {
			throw new UnsupportedOperationException("Fraction values cannot be rounded!"); //$NON-NLS-1$
		}

		@Override
		public BigDecimal getBigDecimal() {
			throw new UnsupportedOperationException("Cannot obtain a BigDecimal from a fraction value!"); //$NON-NLS-1$
		}

		@Override
		public XBRLNumber round() {
			throw new UnsupportedOperationException("Fraction values cannot be rounded!"); //$NON-NLS-1$
		}

		@Override
		public String getFinancialString() {
			
			StringBuilder sb = new StringBuilder();
			
			if (numerator == null) {
				sb.append("null"); //$NON-NLS-1$
			} else {
				sb.append(bf.format(numerator));
			}
			
			sb.append('/');
			
			if (denominator == null) {
				sb.append("null"); //$NON-NLS-1$
			} else {
				sb.append(bf.format(denominator));
			}
			
			return sb.toString();
		}

		@Override
		public Number getValue() {
			// Nil returns null and missing parts return NaN. A denominator equal to
			// BigDecimal.ZERO gives an infinity signed by the numerator, and a zero numerator
			// gives positive infinity. Otherwise the quotient uses 34 digits, so 1/3 becomes
			// 0.333… with 34 threes.
			if (XBRLFactNumeric.this.isNil())
				return null;
			
			if (numerator == null || denominator == null)
				return Double.NaN;
			
			BigDecimal num = getAsBigDecimal(numerator);
			BigDecimal den = getAsBigDecimal(denominator);
			
			if (den.equals(BigDecimal.ZERO)) {
				boolean negative = num.signum() == -1;
				if (negative)
					return Double.NEGATIVE_INFINITY;
				else
					return Double.POSITIVE_INFINITY;
			}
			
			return num.divide(den, MathContext.DECIMAL128);
		}

		@Override
		public boolean equals(XBRLNumber obj) {
			// This overload compares the exact parts; it does not override equals(Object).
			if (obj instanceof XBRLFractionValue)
				return (numerator.equals(((XBRLFractionValue)obj).numerator) &&
					denominator.equals(((XBRLFractionValue)obj).denominator));
			
			return false;
		}
		
	}
	
	/**
	 * Tracks what kind of value was set for numeric fact, where
	 * setting precision marks precision attribute is set in original 
	 * document, and setting decimals sets the same on decimals attribute.
	 */
	private enum WhatWasSet {
		/**
		 * Nothing was set
		 */
		UNSET, 
		/**
		 * Precision was set
		 */
		PRECISION, 
		/**
		 * Decimals was set
		 */
		DECIMALS,
		/**
		 * Precision or decimals was set without known which one
		 */
		UNDEFINED
	}
	
	/**
	 * Numeric value of a numeric fact item
	 */
	class XBRLNumericValue implements XBRLNumber, Cloneable {

		/**
		 * Can be any boxed Number type; eq, multiply and getBigDecimal branch on the concrete
		 * class.
		 */
		private Number value;
		/**
		 * Only the slot that matches extendedFormat is meaningful. decimalsOrPrecision is read
		 * only in the UNDEFINED state, and all slots start as INF.
		 */
		private int precision = INF_EXACTITUDE;
		private int decimals = INF_EXACTITUDE;
		private int decimalsOrPrecision = INF_EXACTITUDE;
		
		/**
		 * Lexical form of the number. getStringValue fills it lazily when it is null.
		 */
		private String strValue;
		/**
		 * Selects which exactitude slot counts. UNSET makes getPrecisionOrDecimals, round and
		 * getDecimalsRealOrInferred throw.
		 */
		private WhatWasSet extendedFormat = WhatWasSet.UNSET;

		/**
		 * 
		 * @param v value to set
		 * @param f format to set
		 * @param decimalsOrPrecision decimals or precision (depending on f) to set
		 * @param strValue string representation of value or null 
		 */
		private XBRLNumericValue(Number v, XBRLNumber.ExactitudeMode f, int decimalsOrPrecision, String strValue) {
			// A null mode leaves extendedFormat UNSET, so the value cannot be rounded later.
			value = v;
			this.strValue = strValue;
			setPrecisionOrDecimals(f, decimalsOrPrecision);
		}

		private XBRLNumericValue(Number v, XBRLNumericValue old, String strValue) {
			// Copies the old value's mode and exactitude. An UNSET old value throws, and an
			// UNDEFINED one yields an UNSET copy.
			this(v, old.isPrecision() ? XBRLNumber.ExactitudeMode.PRECISION : ((old.isDecimals() ? XBRLNumber.ExactitudeMode.DECIMALS : null)), old.getPrecisionOrDecimals(), strValue);
		}
		
		private void setPrecisionOrDecimals(XBRLNumber.ExactitudeMode f, int value) {
			// Only DECIMALS or PRECISION are set here; any other mode leaves the fields untouched.
			if (f == XBRLNumber.ExactitudeMode.DECIMALS) {
				decimals = value;
				extendedFormat = WhatWasSet.DECIMALS; 
			} else if (f == XBRLNumber.ExactitudeMode.PRECISION) {
				precision = value;
				extendedFormat = WhatWasSet.PRECISION; 
			}
		}
		
		@Override
		public boolean isBlank() {
			return XBRLFactNumeric.this.isBlank();
		}

		@Override
		public String toString() {
			// The suffix records the mode, for example "d(2)", "p(INF)" or "pd(unset)".
			StringBuilder sb = new StringBuilder();
			
			if (value != null) {
				sb.append(bf.format(value));
			} else {
				sb.append(Messages.getString("XBRLNumericValue.NoValueSet")); //$NON-NLS-1$
			}
			
			switch (extendedFormat) {
				case DECIMALS:
					sb.append(" d("); //$NON-NLS-1$
					sb.append(decimals == INF_EXACTITUDE ? "INF" : decimals); //$NON-NLS-1$
					sb.append(")"); //$NON-NLS-1$
					break;
				case PRECISION:
					sb.append(" p("); //$NON-NLS-1$
					sb.append(precision == INF_EXACTITUDE ? "INF" : precision); //$NON-NLS-1$
					sb.append(")"); //$NON-NLS-1$
					break;
				case UNDEFINED:
					sb.append(" pd("); //$NON-NLS-1$
					sb.append(decimalsOrPrecision == INF_EXACTITUDE ? "INF" : decimalsOrPrecision); //$NON-NLS-1$
					sb.append(")"); //$NON-NLS-1$
					break;
				case UNSET:
					sb.append(" pd(unset)"); //$NON-NLS-1$
					break;
			}
			
			return sb.toString();
		}
		
		@Override
		public String getFriendlyName(int styleFlags, LabelsProvider labelProvider) {
			if (value == null) {
				return Messages.getString("XBRLNumericValue.NoValueSet"); //$NON-NLS-1$
			}
			
			StringBuilder sb = new StringBuilder();
			
			if (value != null) {
				sb.append(bf.format(value));

				switch (extendedFormat) {
					case DECIMALS:
						// Flag 0x200 hides the suffix for INF or zero decimals and for INF
						// precision.
						if ((styleFlags & 0x200) == 0x200) {
							if (decimals == INF_EXACTITUDE || decimals == 0) {
								break;
							}
						}
						sb.append(" d("); //$NON-NLS-1$
						sb.append(decimals == INF_EXACTITUDE ? "INF" : decimals); //$NON-NLS-1$
						sb.append(")"); //$NON-NLS-1$
						break;
					case PRECISION:
						if ((styleFlags & 0x200) == 0x200) {
							if (precision == INF_EXACTITUDE) {
								break;
							}
						}
						sb.append(" p("); //$NON-NLS-1$
						sb.append(precision == INF_EXACTITUDE ? "INF" : precision); //$NON-NLS-1$
						sb.append(")"); //$NON-NLS-1$
						break;
					case UNDEFINED:
						sb.append(" pd("); //$NON-NLS-1$
						sb.append(decimalsOrPrecision == INF_EXACTITUDE ? "INF" : decimalsOrPrecision); //$NON-NLS-1$
						sb.append(")"); //$NON-NLS-1$
						break;
					case UNSET:
						sb.append(" pd(unset)"); //$NON-NLS-1$
						break;
				}
			}
			
			return sb.toString();
		}
		
		private String makeStrValueFromValue(Number value) {
			// A null value gives an empty string. With a declaration, the schema-typed lexical
			// form is used, so an integer item drops the fraction digits; otherwise
			// Number.toString is used.
			if (value == null) {
				return ""; //$NON-NLS-1$
			}
			
			XBRLItem elDecl = XBRLFactNumeric.this.getElementDefinition();
			if (elDecl != null) {
				return XBRLFactNumeric.getNumericValue(elDecl.getType(), getValue()).getStringValue();
			}
			
			return this.value.toString();
		}
		
		/**
		 * Returns number
		 * @return number value or null if nil
		 */
		@Override
		public Number getValue() {
			
			if (value == null && XBRLFactNumeric.this.isNil()) {
				return null;
			}
			
			return value;
		}

		/**
		 * Returns string representation of a value as specified in instance 
		 * document for this numeric value 
		 * @return string representation of a value
		 */
		public String getStringValue() {
			
			// Once derived, the string is cached and reused for later calls.
			if (strValue == null) {
				strValue = makeStrValueFromValue(value);
			}
			
			return strValue;
		}

		@Override
		public XBRLNumericValue clone() {
			// The constructor's mode is then overwritten by copying every slot and extendedFormat,
			// so the copy matches exactly. An UNSET value throws in getPrecisionOrDecimals.
			XBRLNumericValue clone = new XBRLNumericValue(value, XBRLFactNumeric.this.getFormat(), getPrecisionOrDecimals(), strValue);
			clone.decimals = decimals;
			clone.decimalsOrPrecision = decimalsOrPrecision;
			clone.precision = precision;
			clone.extendedFormat = extendedFormat;
			return clone;
		}

		private int getPrecisionOrDecimals() {
			// Returns the slot selected by extendedFormat; UNSET throws.
			switch (extendedFormat) {
				case DECIMALS:
					return decimals;
				case PRECISION:
					return precision;
				case UNDEFINED:
					return decimalsOrPrecision;
				case UNSET:
					throw new RuntimeException("attempt to obtain the exactitude attribute when it was not set");
			}

			return decimalsOrPrecision;
		}
		
		@Override
		public XBRLNumericValue multiply(double factor) {
			// A null or blank value yields a null number with decimals 0. Primitive wrappers
			// become Double products with the fact's current format and this exactitude.
			if (null == value || isBlank()) {
				return new XBRLNumericValue(
					(Number)null, 
						XBRLNumber.ExactitudeMode.DECIMALS, 
						0,
						null);
			}
			
			int prec = getPrecisionOrDecimals();
			XBRLNumericValue ret = null;
			
			if (value instanceof Double) {
				ret = new XBRLNumericValue(Double.valueOf((Double)value * factor), XBRLFactNumeric.this.getFormat(), prec, null);
			} else 
			if (value instanceof Float) {
				ret = new XBRLNumericValue(Double.valueOf((Float)value * factor), XBRLFactNumeric.this.getFormat(), prec, null);
			} else 
			if (value instanceof Byte) {
				ret =  new XBRLNumericValue(Double.valueOf((Byte)value * factor), XBRLFactNumeric.this.getFormat(), prec, null);
			} else 
			if (value instanceof Integer) {
				ret =  new XBRLNumericValue(Double.valueOf((Integer)value * factor), XBRLFactNumeric.this.getFormat(), prec, null);
			} else
			if (value instanceof Short) {
				ret =  new XBRLNumericValue(Double.valueOf((Short)value * factor), XBRLFactNumeric.this.getFormat(), prec, null);
			} else
			if (value instanceof Long) {
				ret = new XBRLNumericValue(Double.valueOf((Long)value * factor), XBRLFactNumeric.this.getFormat(), prec, null);
			} else
			if (value instanceof BigDecimal) {
				// BigDecimal keeps exactness. A factor of 1 clones, -1 negates, and any other
				// factor goes through Double.toString, so 0.1 is exactly 0.1. BigInteger and other
				// types throw.
				if (factor == 1.0d) {
					ret = this.clone();
				} else 
				if (factor == -1.0d) {
					ret = new XBRLNumericValue(((BigDecimal)value).negate(), XBRLFactNumeric.this.getFormat(), prec, null);
				} else {
					ret = new XBRLNumericValue(((BigDecimal)value).multiply(new BigDecimal(Double.toString(factor))), XBRLFactNumeric.this.getFormat(), prec, null);
				}
			} 
			
			if (ret != null)
				return ret;
			
			throw new RuntimeException("Cannot multiply an unknown object type");
		}

		/**
		 * Returns sum of this numeric value with a value of specified 
		 * numeric value.
		 * @param val value to be added to this numeric value
		 * @return sum of this and specified numeric value
		 */
		@Override
		public XBRLNumericValue plus(XBRLNumber val) {
			if (!(val instanceof XBRLNumericValue)) {
				throw new InvalidParameterException("Cannot operate numeric values with fraction values");
			}
			
			XBRLNumericValue valN = (XBRLNumericValue)val;
			
			// A null operand is skipped, and the sum is computed in BigDecimal through toString.
			Number contrib1 =  this.value;
			Number contrib2 = valN.value;

			Number sum;
			if (contrib1 == null)
				sum = contrib2 == null ? null : contrib2;
			else
				sum = contrib2 == null ? contrib1 : addTwoNumbers(contrib1, contrib2);
			
			int dec1 = getDecimalsRealOrInferred();
			dec1 = dec1 == INF_EXACTITUDE ? Integer.MAX_VALUE : dec1;
			int dec2 = valN.getDecimalsRealOrInferred();
			dec2 = dec2 == INF_EXACTITUDE ? Integer.MAX_VALUE : dec2;

			XBRLNumericValue veryPrecise;
			XBRLNumericValue notSoPrecise;
			
			// INF counts as the largest decimals. veryPrecise ends up holding the operand with the
			// smaller decimals, so 1.25 with decimals 2 plus 10 with decimals 0 gives 11.25 with
			// decimals 0, unrounded.
			if (dec1 <= dec2) {
				veryPrecise = this;
				notSoPrecise = veryPrecise == this ? valN : this;
			} else {
				veryPrecise = valN;
				notSoPrecise= veryPrecise == this ? valN : this;
			}
			
			int decimals3 = veryPrecise.getDecimalsRealOrInferred();
			
			// The mode comes from that operand if it has one, otherwise from the other. The sum
			// throws if neither operand has a mode.
			XBRLNumber.ExactitudeMode f = veryPrecise.extendedFormat == WhatWasSet.DECIMALS ? XBRLNumber.ExactitudeMode.DECIMALS : (veryPrecise.extendedFormat == WhatWasSet.PRECISION ? XBRLNumber.ExactitudeMode.PRECISION : 
					( notSoPrecise.extendedFormat == WhatWasSet.DECIMALS ? XBRLNumber.ExactitudeMode.DECIMALS : (notSoPrecise.extendedFormat == WhatWasSet.PRECISION ? XBRLNumber.ExactitudeMode.PRECISION : null)));
			
			if (f == null) {
				throw new RuntimeException("Cannot determine the exactitute attribute of a summation");
			}
			
			XBRLNumericValue ret = new XBRLNumericValue(sum, f, decimals3, null);
			
			if (f == XBRLNumber.ExactitudeMode.DECIMALS) {
				ret.setDecimals(veryPrecise.getDecimalsRealOrInferred());
			} else {
				ret.setPrecision(veryPrecise.getPrecisionRealOrInferred());
			}
			
			return ret;
		}

		private Number addTwoNumbers(Number n1, Number n2) {
			BigDecimal d1;
			BigDecimal d2;
			
			if (!(n1 instanceof BigDecimal)) {
				d1 = new BigDecimal(n1.toString());
			} else {
				d1 = (BigDecimal)n1;
			}
			
			if (!(n2 instanceof BigDecimal)) {
				d2 = new BigDecimal(n2.toString());
			} else {
				d2 = (BigDecimal)n2;
			}

			return d1.add(d2);
		}

		/**
		 * Returns true if value of this numeric value is not equal to the value
		 * of other numeric value
		 * @param val other numeric value to compare with
		 * @return true if values are not equal
		 */
		@Override
		public boolean ne(XBRLNumber val) {
			return !eq(val);
		}

		/**
		 * Returns value of precision that this value has. If this object was created with
		 * exactitude specified in precision, this value is returned. 
		 * If this object was created with exactitude specified in decimals,
		 * precision is inferred.
		 * @return value of precision
		 */
		@Override
		public int getPrecisionRealOrInferred() {
			// In DECIMALS mode the precision is inferred from the nf string: 1234.5 with decimals
			// 1 gives 5. UNSET and UNDEFINED return the precision slot, which is INF unless set.
			switch (extendedFormat) {
				case PRECISION:
					return precision;
				case DECIMALS:
					return XBRLFactNumeric.inferredPrecision(parseExactitudeValue(getDecimalsRealOrInferred()), numericValueToString(value));
				default:
					return precision;
			}
		}

		/**
		 * Checks if two numeric values are equal by comparing rounded values with
		 * best precisions or decimals of numeric values. Note two values with different
		 * decimals or precisions are equal, if contents equal after rounding 
		 * @param t numeric value to compare with
		 * @return true if rounded values are equal 
		 */
		@Override
		public boolean eq(XBRLNumber t) {
			
			if (t == this)
				return true;
			
			if (!(t instanceof XBRLNumericValue))
				return false;

			XBRLNumericValue t2 = (XBRLNumericValue)t;
			
			// NaN equals only a Double NaN, and a null number equals only another null number.
			if (this.value instanceof Double && Double.isNaN((Double)this.value)) {
				return t2.value instanceof Double && Double.isNaN((Double)t2.value);
			}
				
			if (t2.getValue() == null)
				return this.value == null ? true : false;
			
			XBRLNumericValue v1;
			
			// With the same mode, this value is rounded to t2's exactitude. Otherwise both are
			// compared in decimals mode, using t2's real or inferred decimals.
			if (extendedFormat == t2.extendedFormat) {
				v1 = roundTo(t2.getPrecisionOrDecimals());
			} else {
				int decimals = t2.getDecimalsRealOrInferred();
				XBRLNumericValue val = new XBRLNumericValue(this.value, XBRLNumber.ExactitudeMode.DECIMALS, decimals, null);
				val.setDecimals(decimals);
				v1 = val.roundTo(decimals);
			}
			
			if (this.value instanceof Double)
				return t2.roundTo(t2.getPrecisionOrDecimals()).value.doubleValue() == v1.value.doubleValue();

			if (this.value instanceof Float)
				return t2.roundTo(t2.getPrecisionOrDecimals()).value.floatValue() == v1.value.floatValue();
			
			if (this.value instanceof Short)
				return t2.roundTo(t2.getPrecisionOrDecimals()).value.shortValue() == v1.value.doubleValue();
			
			if (this.value instanceof Long)
				return t2.roundTo(t2.getPrecisionOrDecimals()).value.longValue() == v1.value.doubleValue();

			if (this.value instanceof Integer)
				return t2.roundTo(t2.getPrecisionOrDecimals()).value.intValue() == v1.value.doubleValue();
			
			if (this.value instanceof Byte)
				return t2.roundTo(t2.getPrecisionOrDecimals()).value.byteValue() == v1.value.doubleValue();

			// compareTo ignores scale, so 12.0 equals 12.00. A BigDecimal against any other type
			// is compared as doubles.
			if (this.value instanceof BigDecimal) {
				if (t2.getValue() instanceof BigDecimal) {
					return  ((BigDecimal)t2.roundTo(t2.getPrecisionOrDecimals()).value).compareTo((BigDecimal)v1.value) == 0;
				} else {
					return t2.roundTo(t2.getPrecisionOrDecimals()).value.doubleValue() == v1.value.doubleValue();
				}
			}
			
			if (this.value == null) {
				if (t instanceof XBRLNumericValue) {
					return ((XBRLNumericValue)t).getValue() == null;
				}

				return t == null;
			}

			throw new RuntimeException("Cannot resolve eq of two XBRLNumericValue objects");
		}

		@Override
		public XBRLNumericValue round() {
			// Uses this value's own exactitude, so an UNSET value throws.
			return roundTo(getPrecisionOrDecimals());
		}

		/**
		 * Return new numeric value rounded to decimals
		 * @param decimalsF decimals or precision value
		 * @return result of rounding this numeric value to specified decimals value
		 */
		@Override
		public XBRLNumericValue roundTo(int decimalsF) {
			// A null number keeps the mode and takes decimalsF as its exactitude.
			if (value == null)
				return new XBRLNumericValue(
						(Number)null,
						extendedFormat == WhatWasSet.DECIMALS ? XBRLNumber.ExactitudeMode.DECIMALS 
						: (extendedFormat == WhatWasSet.PRECISION ? XBRLNumber.ExactitudeMode.PRECISION 
						: null),
						decimalsF,
						null);
			
			BigDecimal ret = XBRLFactNumeric.getAsBigDecimal(value);
			
			// The branch is chosen by extendedFormat. In precision mode decimalsF is read as a
			// significant-digit count, otherwise as decimals.
			if (extendedFormat == WhatWasSet.PRECISION) {

				boolean negative = ret.signum() == -1;
				
				// Works on the absolute value with a marker appended after the 32 fraction digits,
				// so the digit scan stops there. The sign is reapplied at the end, so rounding
				// goes half away from zero.
				String str = XBRLFactNumeric.nf.format(ret.abs()) + "p" + (precision == INF_EXACTITUDE ? Integer.MAX_VALUE : precision);
				int precis = decimalsF == INF_EXACTITUDE ? Integer.MAX_VALUE : decimalsF;
				int pIdx = str.indexOf('p');
				int dIdx = str.indexOf('.');
				// lead becomes the index of the first non-zero fraction digit. For 0.012567 with
				// precision 2 the cut moves to 5, keeping "0.012", and the '5' rounds it to 0.013.
				int lead = dIdx + 1;
				while (lead < pIdx && str.charAt(lead) == '0') {
					lead++;
				}
				
				// precis counts characters, so one is added when the point falls inside the kept
				// part; below one, the characters before the first non-zero digit are added
				// instead. Example: 123.456 with precision 4 keeps "123.4", sees '5' and adds 0.1,
				// giving 123.5.
				if (str.charAt(0) == '0' && lead < pIdx && precis > 0 && precis != Integer.MAX_VALUE) {
					precis += lead;
				} else if (dIdx < precis && precis != Integer.MAX_VALUE) {
					precis++;
				}
				
				String strNumber;
				// A cut before the point is padded with zeros to keep the magnitude: 123456 with
				// precision 2 keeps "12" and becomes 120000.
				if (precis < dIdx) {
					strNumber = str.substring(0, precis);
					for (int i = precis; i < dIdx; i++) {
						strNumber += "0";
					}
				} else {
					strNumber = str.substring(0, Math.min(precis, pIdx));
				}

				// add one to last position                
				boolean round = false;
				// Only the first digit after the cut decides rounding; the point is skipped, and
				// the marker or an 'E' means no rounding.
				for (int i = precis; i < str.length(); i++) {
					
					char c = str.charAt(i);
					if (c != 'p' && c != 'E') {
						if (c == '.')
							continue;
					
						round = str.charAt(i) >= '5';
					}
					
					break;
				}
				
				// One unit in the last kept place is added: "0.0…1" for fraction cuts, or 1
				// followed by zeros for integer cuts. The result is re-sliced at the same width
				// and re-padded to the point.
				if (round) {
					String addStr = "1"; //$NON-NLS-1$
			    	boolean fracPart = strNumber.indexOf('.') >= 0;
			    	
					if (fracPart) {
						for (int i = dIdx + 1; i < strNumber.length()-1; i++) { 
							addStr = "0" + addStr;
						}
						addStr = "0." + addStr;
					} else {
						for (int i = precis; i < strNumber.length(); i++) {
							addStr = addStr + "0";
						}
					}
					
					BigDecimal add = new BigDecimal(addStr);
					BigDecimal base = strNumber.isEmpty() ? BigDecimal.ZERO : new BigDecimal(strNumber);
					str = XBRLFactNumeric.nf.format(base.add(add));
					strNumber = str.substring(0, precis);
					for (int i = precis; i < str.length(); i++) {
						if (str.charAt(i) == '.')
							break;
						strNumber += "0";
					}
						
					if (strNumber.endsWith(".0")) { //$NON-NLS-1$
						strNumber = strNumber.substring(0, strNumber.length()-2);
					}
				}

				// An empty or point-only result means everything was cut, and it becomes zero.
				if ("".equals(strNumber) || ".".equals(strNumber)) { //$NON-NLS-1$ //$NON-NLS-2$
					strNumber = "0.0"; //$NON-NLS-1$
				}
				
				
				if (negative) {
					strNumber = "-" + strNumber; //$NON-NLS-1$
				}
				
				XBRLNumericValue retVal = 
					new XBRLNumericValue(
						new BigDecimal(strNumber),
						XBRLNumber.ExactitudeMode.PRECISION,  
						decimalsF,
						strValue);
				
				// The result keeps the original mode. decimalsF is stored as its precision.
				retVal.extendedFormat = extendedFormat;
				
				return retVal;
			}

			
			boolean negative = ret.signum() == -1;
			
			// Here the cut position is the point index plus decimalsF. For example, -1.25 to
			// decimals 1 keeps "1.2", sees '5', adds 0.1 and gives -1.3.
			String str = XBRLFactNumeric.nf.format(ret.abs()) + "d" + (decimals == INF_EXACTITUDE ? Integer.MAX_VALUE : decimals);
			int pIdx = str.indexOf('.');
			pIdx = pIdx >= 0 ? pIdx : 0;
			// For 123456 at decimals -2, the cut lands at 4. "1234" is padded to "123400", the '5'
			// adds 100, and the result is 123500.
			int precis = decimalsF == INF_EXACTITUDE ? Integer.MAX_VALUE : (decimalsF + pIdx);
			int dIdx = str.indexOf('d');
			
			if (pIdx < precis && precis != Integer.MAX_VALUE) {
				precis++;
			}
			
			boolean round = false;
			
			String strNumber;
			// When decimalsF is so negative that the cut falls before the first digit, only zeros
			// remain. 123 at decimals -4 becomes 0, with the rounding scan below skipped.
			if (precis < pIdx) {
				strNumber = str.substring(0, Math.max(0, precis));
				for (int i = precis; i < pIdx; i++) {
					strNumber += "0";
				}
			} else {
				strNumber = str.substring(0, Math.min(precis, dIdx));
			}
			
			// add one to last position                
			if (precis >= 0) {
				// Only the first digit at or after the cut is examined.
				for (int i = precis; i < str.length(); i++) {
					
					char c = str.charAt(i);
					if (c != 'd' && c != 'E') {
						if (c == '.')
							continue;
					
						round = str.charAt(i) >= '5';
					}
					
					break;
				}
			}
			
			if (round) {
				String addStr = "1"; //$NON-NLS-1$
		    	boolean fracPart = strNumber.indexOf('.') >= 0;
		    	
				if (fracPart) {
					for (int i = pIdx + 1; i < strNumber.length()-1; i++) { 
						addStr = "0" + addStr;
					}
					addStr = "0." + addStr;
				} else {
					for (int i = precis; i < strNumber.length(); i++) {
						addStr = addStr + "0";
					}
				}
				
				BigDecimal add = new BigDecimal(addStr);
				BigDecimal base = strNumber.isEmpty() ? BigDecimal.ZERO : new BigDecimal(strNumber);
				str = XBRLFactNumeric.nf.format(base.add(add));
				strNumber = str.substring(0, precis);
				for (int i = precis; i < str.length(); i++) {
					if (str.charAt(i) == '.')
						break;
					strNumber += "0";
				}
					
				if (strNumber.endsWith(".0")) { //$NON-NLS-1$
					strNumber = strNumber.substring(0, strNumber.length()-2);
				}
			}

			if ("".equals(strNumber) || ".".equals(strNumber)) { //$NON-NLS-1$ //$NON-NLS-2$
				strNumber = "0.0"; //$NON-NLS-1$
			}

			if (negative) {
				strNumber = "-" + strNumber; //$NON-NLS-1$
			}
			
			XBRLNumericValue retVal = 
				new XBRLNumericValue(
					new BigDecimal(strNumber),
					XBRLNumber.ExactitudeMode.DECIMALS,
					decimalsF,
					strValue);
			
			// decimalsF is written into the slot that matches the original mode.
			retVal.extendedFormat = extendedFormat;
			switch (extendedFormat) {
				case PRECISION:
					retVal.precision = decimalsF;
					break;
				case DECIMALS:
					retVal.decimals = decimalsF;
					break;
				default:
			}

			return retVal;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Two blank values are equal. Otherwise equality is the rounding-aware eq, and any
			// non-XBRLNumericValue equals this only when both sides are null.
			if (obj instanceof XBRLNumericValue) {
				if (((XBRLNumber)obj).isBlank() && isBlank())
					return true;
				if (eq((XBRLNumericValue)obj))
					return true;
			} else {
				if (this.value == null && obj == null)
					return true;
			}
	
			return false;
		}

		/**
		 * Returns value of decimals that this value has. If this object was created with
		 * exactitude specified in decimals, decimals value is returned. 
		 * If this object was created with exactitude specified in precision,
		 * decimals are inferred.
		 * @return value of decimals
		 */
		@Override
		public int getDecimalsRealOrInferred() {
			// In PRECISION mode the decimals are inferred from value.toString, or from an empty
			// string when blank. UNSET throws.
			switch (extendedFormat) {
				case DECIMALS:
					return decimals;
				case PRECISION:
					return 	precision == INF_EXACTITUDE ? precision :
							isBlank() ? XBRLFactNumeric.inferredDecimals(precision, "") :
							XBRLFactNumeric.inferredDecimals(precision, value.toString());
				case UNDEFINED:
					return decimalsOrPrecision;
			}
			
			throw new RuntimeException("attempt to obtain the exactitude attribute (precision) when neither decimals or precision was set");
		}
		
		private void setPrecision(int value) {
			
			// Switching the mode resets the other two slots to INF.
			if (extendedFormat != WhatWasSet.PRECISION) {
				decimals = INF_EXACTITUDE;
				decimalsOrPrecision = INF_EXACTITUDE;
				extendedFormat = WhatWasSet.PRECISION;
			}
			
			if (this.precision != value) {
				this.precision = value;
			}
		}

		public void unsetExactitude() {
			// After this call, round and the exactitude getters throw until a mode is set again.
			extendedFormat = WhatWasSet.UNSET;
		}

		private void setDecimals(int value) {

			if (extendedFormat != WhatWasSet.DECIMALS) {
				precision = INF_EXACTITUDE;
				decimalsOrPrecision = INF_EXACTITUDE;
				extendedFormat = WhatWasSet.DECIMALS;
			}
			
			
			if (this.decimals != value) {
				this.decimals = value;
			}
		}

		/**
		 * The hash is constant, since values equal under rounding may hold different raw numbers.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			return prime * result; 
		}

		@Override
		public BigDecimal getBigDecimal() {
			// Double and Float use the exact binary constructor, so 0.1 gives its full binary
			// expansion, unlike getAsBigDecimal. Unlisted types such as BigInteger return null.
			if (value instanceof BigDecimal) {
				return (BigDecimal) value;
			} else if (value instanceof Double) {
				return new BigDecimal((Double) value);
			} else if (value instanceof Float) {
				return new BigDecimal((Float) value);
			} else if (value instanceof Short) {
				return new BigDecimal((Short) value);
			} else if (value instanceof Integer) {
				return new BigDecimal((Integer) value);
			} else if (value instanceof Long) {
				return new BigDecimal((Long) value);
			} else if (value instanceof Byte) {
				return new BigDecimal((Byte) value);
			} else {
				return null;
			}
		}

		@Override
		public boolean isSameValue(XBRLNumber obj) {
			// The check is on the raw number only, ignoring exactitude. Number.equals is type and
			// scale sensitive, so Integer 5 differs from Long 5, and BigDecimal 1.0 differs from
			// 1.00.
			if (this == obj)
				return true;
			if (!(obj instanceof XBRLNumericValue))
				return false;
			XBRLNumericValue other = (XBRLNumericValue) obj;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			
			return true;
		}

		public boolean checkPrecision0() {
			// Only an explicit precision-mode value of 0 counts.
			return (extendedFormat == WhatWasSet.PRECISION && precision == 0);
		}

		@Override
		public void clear() {
			// extendedFormat becomes null, so the switches over it fail; the object must not be
			// used after clear.
			strValue = null;
			value = null;
			extendedFormat = null;
		}

		@Override
		public boolean isFraction() {
			return false;
		}

		@Override
		public boolean isNumber() {
			return true;
		}
		
		private boolean isDecimals() {
			return extendedFormat == WhatWasSet.DECIMALS;
		}

		private boolean isPrecision() {
			return extendedFormat == WhatWasSet.PRECISION;
		}

		@Override
		public String getFinancialString() {
			if (value == null)
				return "null"; //$NON-NLS-1$
			
			return bf.format(value);
		}

		@Override
		public boolean equals(XBRLNumber obj) {
			// Strict comparison of every slot, the string and the raw number, unlike
			// equals(Object), which rounds.
			if (obj instanceof XBRLNumericValue) {
				XBRLNumericValue other = (XBRLNumericValue) obj;
				return  this.decimals == other.decimals &&
					this.decimalsOrPrecision == other.decimalsOrPrecision &&
					this.extendedFormat == other.extendedFormat &&
					this.precision == other.precision &&
					SafeNullEqualsComparator.Equals(strValue, other.strValue) && 
					SafeNullEqualsComparator.Equals(value, other.value);
			}
			
			return false;
		}
	}
}
