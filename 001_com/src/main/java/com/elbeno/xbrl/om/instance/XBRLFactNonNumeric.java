package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMCircumflexError;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.utr.UTRProcessor;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceResolver;

/**
 * Represents a fact of type item whose data type corresponds to a non-numeric
 * XSD built-in type.
 * 
 */
public class XBRLFactNonNumeric extends XBRLFactItem
{

	/**
	 * Constructing from a parsed node: replace(node) binds this fact to that node once the
	 * superclass has read it.
	 */
	private static final long serialVersionUID = 8106640553253031016L;

	public XBRLFactNonNumeric(DTSContainer container)
	{
		super(container);
	}

	protected XBRLFactNonNumeric(XBRLFactsList parent, XMLFragment node, XBRLItem definition) throws XBRLValidationException
	{
		super(parent, node, definition);
		replace(node);
	}

	/**
	 * The new fact joins the parent's list only when a parent is given and editMode is true;
	 * otherwise it stays detached.
	 */
	public XBRLFactNonNumeric(XBRLFactsList parent, XBRLContext context, XBRLItem definition, boolean editMode)
	{
		super(parent, context, definition);
		if (parent != null && editMode)
		{
			parent.add(this);
		}
	}

	/**
	 * The value is set after any add to the parent, so the parent already holds the fact when the
	 * value changes.
	 */
	public XBRLFactNonNumeric(XBRLFactsList parent, XBRLContext context, XBRLItem definition, String value, boolean editMode)
	{
		this(parent, context, definition, editMode);
		setValue(value);
	}

	public static XBRLFactNonNumeric make(XBRLFactsList parent, XBRLContext context, XBRLItem definition, boolean editMode)
	{
		return new XBRLFactNonNumeric(parent, context, definition, editMode);
	}

	public static XBRLFactNonNumeric make(XBRLFactsList parent, XBRLContext context, XBRLItem definition, String value, boolean editMode)
	{
		return new XBRLFactNonNumeric(parent, context, definition, value, editMode);
	}

	@Override
	public XBRLFactNonNumeric clone()
	{
		return (XBRLFactNonNumeric) super.clone();
	}

	@Override
	public XBRLFactNonNumeric clone(DTSContainer container)
	{
		return (XBRLFactNonNumeric) super.clone(container);
	}

	@Override
	public boolean vEqual(XBRLFactItem fact)
	{
		if (!(fact instanceof XBRLFactNonNumeric))
		{
			return false;
		}

		if (!cEqual(fact))
		{
			return false;
		}

		// The XPath's namespace context is switched to the other fact's so that its path-to-root
		// resolves, and is set back afterwards.
		NamespaceResolver savedRSNS = getXPathNamespaceContext();
		((XBRLFactNonNumeric) fact).getXPathToRoot();

		XPathOnXMLFragment x = getXPath();
		x.setNamespaceContext(fact.getXPathNamespaceContext());
		String xr = ((XBRLFactNonNumeric) fact).getXPathToRoot();
		// Values are compared as normalized strings: leading and trailing whitespace is trimmed
		// and inner runs are collapsed, so "Net  income " equals "Net income".
		Boolean b = x.evaluateBoolean("normalize-space(" + //$NON-NLS-1$
				"_rs__xs:string(.)" + //$NON-NLS-1$
				") = normalize-space(" + //$NON-NLS-1$
				"_rs__xs:string(" + xr + //$NON-NLS-1$
				"))"); //$NON-NLS-1$
		x.setNamespaceContext(savedRSNS);
		return b;
	}

	@Override
	public boolean isDuplicate(XBRLFact fact)
	{
		if (!(fact instanceof XBRLFactNonNumeric))
		{
			return false;
		}

		return isDuplicate((XBRLFactNonNumeric) fact, false);
	}

	/**
	 * Checks whether this <code>XBRLFactNonNumeric</code> is considered
	 * duplicated with respect to passed <code>fact</code>. If reverse checking
	 * is enabled then facts with equal periods are not considered duplicated.
	 * 
	 * @param fact
	 * @param checkReverse
	 *            check for reverse period
	 * @return the result of checking
	 */
	@Override
	public boolean isDuplicate(XBRLFactItem fact, boolean checkReverse)
	{
		if (!(fact instanceof XBRLFactNonNumeric))
		{
			return false;
		}
		// A fact is never a duplicate of its own node.
		if (isSameNodeInfo(fact))
		{
			return false;
		}
		if (!getNodeName().equals(fact.getNodeName()))
		{
			return false;
		}
		if (!cEqual((XBRLFactNonNumeric) fact))
		{
			return false;
		}
		if (!checkReverse)
		{
			if (!pEqual((XBRLFactNonNumeric) fact))
			{
				return false;
			}
		}
		else
		{
			// check for reverse period
			if (pEqual((XBRLFactNonNumeric) fact))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns
	 * <ul>
	 * <li>
	 * true if its type is derived from a textBlockItemType or escapedItemType
	 * and its string-value contains a tag character '<'</li>
	 * <li>
	 * false, otherwise.</li>
	 * </ul>
	 * 
	 * @return true or false
	 */
	public boolean isEncodedHTML()
	{
		// Only these three type families can count as encoded HTML. A text block with no '<', or a
		// null string value, returns false.
		XBRLXSDTypeDefinition t = getElementDefinition().getType();
		if (t.isDerivedFrom(new QName("http://www.xbrl.org/dtr/type/non-numeric", "textBlockItemType")) || //$NON-NLS-1$ //$NON-NLS-2$
				t.isDerivedFrom(new QName("http://www.xbrl.org/dtr/type/non-numeric", "escapedItemType")) || //$NON-NLS-1$ //$NON-NLS-2$
				t.isDerivedFrom(new QName("http://xbrl.us/us-types/2009-01-31", "textBlockItemType"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			String s = getStringValue();
			if (s != null && s.contains("<")) //$NON-NLS-1$
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if its type is derived from base64BinaryItemType, otherwise
	 * false.
	 * 
	 * @return true or false
	 */
	public boolean isBase64()
	{
		XBRLXSDTypeDefinition t = getElementDefinition().getType();
		return t.isDerivedFrom(XBRLXSDTypeDefinition.base64BinaryItemType);
	}

	/**
	 * Returns true if its type is derived from QNameItemType otherwise false;
	 * 
	 * @return true or false
	 */
	public boolean isQName()
	{
		XBRLXSDTypeDefinition t = getElementDefinition().getType();
		return t.isDerivedFrom(XBRLXSDTypeDefinition.QNameItemType);
	}

	/**
	 * Returns true if its type is enumerable, otherwise false.
	 * 
	 * @return true or false
	 */
	public boolean isEnumerable()
	{
		XBRLXSDTypeDefinition t = getElementDefinition().getType();
		return t.isEnumerable();
	}

	@Override
	public XBRLFactNonNumeric generateNode() throws XBRLSerializationException
	{
		super.generateNode();
		return this;
	}

	/* non-numeric facts carry no unit, so units always match */
	@Override
	public boolean uEqual(XBRLFactItem p2)
	{
		return true;
	}

	/**
	 * The hash comes from the superclass and is computed once. Later changes show only after
	 * cachedHash is reset.
	 */
	@Override
	public synchronized int hashCode()
	{
		if (cachedHash != null)
		{
			return cachedHash;
		}

		int h = super.hashCode();
		cachedHash = h;
		return h;
	}

	
	@Override
	public String getFriendlyName()
	{
		StringBuilder sb = new StringBuilder();
		String fmt2 = Messages.getString("XBRLFactNonNumeric.0"); //$NON-NLS-1$

		// The shorthand pointer is preferred; the XPath2 scheme is used only when it is null.
		String pointer = getXPointerShorthandScheme();
		if (pointer == null)
			pointer = getXPointerXPath2Scheme();

		sb.append(String.format(fmt2, XMLTools.qnameToString3(getNodeName()), pointer));
		return sb.toString();
	}

	@Override
	public String getFriendlyName(int style, LabelsProvider lp)
	{
		StringBuilder sb = new StringBuilder();
		String fmt2;

		// Style bit 0x20 wraps the superclass name in the localized format. Bits 1 or 2 append the
		// defined-in part.
		if ((style & 0x20) == 0x20)
		{
			fmt2 = Messages.getString("XBRLFactNonNumeric.0"); //$NON-NLS-1$
		}
		else
		{
			fmt2 = "%s"; //$NON-NLS-1$
		}

		sb.append(String.format(fmt2, super.getFriendlyName(style, lp)));

		if ((style & 2) == 2
				|| (style & 1) == 1)
		{
			sb.append(' ');
			sb.append(getFriendlyNameDefinedIn(style));
		}

		return sb.toString();
	}

	/**
	 * Checks that the contents of this non-numeric fact do not contain the
	 * circumflex character, unicode 5E.
	 * 
	 * @param processor
	 *            the actual EFMProcessor
	 * @return the validation report if some errors occurred, otherwise an empty
	 *         report.
	 */
	@Override
	protected XBRLValidationReport validateEFMFact(EFMProcessor processor)
	{
		XBRLValidationReport r = new XBRLValidationReport(processor.getContainer());
		r.merge(super.validateEFMFact(processor));
		String s = getStringValue();
		// One error is added per fact, however many '^' characters the value holds.
		if (s != null && s.indexOf('^') >= 0)
		{
			r.addException(new EFMCircumflexError(this));
		}
		return r;
	}

	@Override
	protected XBRLValidationReport validateUTR(UTRProcessor processor)
	{
		// there are no UTR validations for non-numeric types.
		return null;
	}
}
