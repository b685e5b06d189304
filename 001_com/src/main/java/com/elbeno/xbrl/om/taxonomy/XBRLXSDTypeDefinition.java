/*
 * Wraps a Saxon SchemaType for an XBRL taxonomy and can resolve it later from a DTSContainer when
 * only a QName is known. It answers questions about that type: its qualified name (with a prefix
 * taken from the DTS), its XML Schema primitive base, whether it derives from the XBRL instance
 * and DTR item types, and what enumeration facets it has. Fact validation passes values and tuple
 * children to Saxon ContentValidator objects. Each validator is wired into a pipeline whose error
 * listener collects errors and whose receiver discards output, and the first collected error
 * becomes a report entry. Equality compares names first, then runs a recursive structural
 * comparison of the types and their base chains. A group of private methods also matches tuple
 * children against an XSDComposition tree, each returning how many children it consumed.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLSchemaErrorListener;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionContentModelException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidElementValueException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidTupleContentModelException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.xenum.ExtensibleEnumerationsProcessor;
import com.elbeno.xbrl.om.xenum2.Enum2Type;
import com.elbeno.xbrl.om.xenum2.ExtensibleEnumerations2Processor;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.ee.schema.ElementParticle;
import com.saxonica.ee.schema.ElementWildcard;
import com.saxonica.ee.schema.EnumerationFacetSet;
import com.saxonica.ee.schema.Facet;
import com.saxonica.ee.schema.ModelGroupParticle;
import com.saxonica.ee.schema.Particle;
import com.saxonica.ee.schema.SchemaModelSerializer;
import com.saxonica.ee.schema.UserComplexType;
import com.saxonica.ee.schema.UserSimpleType;
import com.saxonica.ee.schema.Wildcard;
import com.saxonica.ee.validate.ContentValidator;
import com.saxonica.ee.validate.StartTagBufferEE;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Instances are keyed by name: hashCode uses getName only, and equals also requires the names to
 * match, so equal objects always share a hash.
 */
public class XBRLXSDTypeDefinition implements Serializable
{
	private static final long serialVersionUID = 7251295799692410841L;

	/**
	 * Sentinel returned by getName when the Saxon type has no name and is not in the XBRL instance
	 * namespace; every anonymous type therefore shares this name and its hash code.
	 */
	public static final QName Anonymous = new QName("", "Anonymous", "");
	
	/**
	 * Saxon type; null when built from a name alone, and filled in by the first getXSDType call
	 * that finds the name in the DTS.
	 */
	private SchemaType type;
	
	/**
	 * DTS used to resolve the type by name, to find namespace prefixes, and to reach the Saxon
	 * configuration and the registered processors.
	 */
	private DTSContainer dts;
	
	/**
	 * XBRL 2.1 item type names, all in the instance namespace with the xbrli prefix; isNumeric,
	 * isFraction, isPure and isShares test derivation against them. QName equality ignores the
	 * prefix, so only namespace and local name matter in those tests.
	 */
	public static final QName monetaryItemType = new QName("http://www.xbrl.org/2003/instance", "monetaryItemType", "xbrli");
	public static final QName NCNameItemType = new QName("http://www.xbrl.org/2003/instance", "NCNameItemType", "xbrli");
	public static final QName NameItemType = new QName("http://www.xbrl.org/2003/instance", "NameItemType", "xbrli");
	public static final QName languageItemType = new QName("http://www.xbrl.org/2003/instance", "languageItemType", "xbrli");
	public static final QName tokenItemType = new QName("http://www.xbrl.org/2003/instance", "tokenItemType", "xbrli");
	public static final QName normalizedStringItemType = new QName("http://www.xbrl.org/2003/instance", "normalizedStringItemType", "xbrli");
	public static final QName gMonthItemType = new QName("http://www.xbrl.org/2003/instance", "gMonthItemType", "xbrli");
	public static final QName gDayItemType = new QName("http://www.xbrl.org/2003/instance", "gDayItemType", "xbrli");
	public static final QName gMonthDayItemType = new QName("http://www.xbrl.org/2003/instance", "gMonthDayItemType", "xbrli");
	public static final QName gYearItemType = new QName("http://www.xbrl.org/2003/instance", "gYearItemType", "xbrli");
	public static final QName gYearMonthItemType = new QName("http://www.xbrl.org/2003/instance", "gYearMonthItemType", "xbrli");
	public static final QName dateItemType = new QName("http://www.xbrl.org/2003/instance", "dateItemType", "xbrli");
	public static final QName timeItemType = new QName("http://www.xbrl.org/2003/instance", "timeItemType", "xbrli");
	public static final QName dateTimeItemType = new QName("http://www.xbrl.org/2003/instance", "dateTimeItemType", "xbrli");
	public static final QName durationItemType = new QName("http://www.xbrl.org/2003/instance", "durationItemType", "xbrli");
	public static final QName QNameItemType = new QName("http://www.xbrl.org/2003/instance", "QNameItemType", "xbrli");
	public static final QName anyURIItemType = new QName("http://www.xbrl.org/2003/instance", "anyURIItemType", "xbrli");
	public static final QName base64BinaryItemType = new QName("http://www.xbrl.org/2003/instance", "base64BinaryItemType", "xbrli");
	public static final QName hexBinaryItemType = new QName("http://www.xbrl.org/2003/instance", "hexBinaryItemType", "xbrli");
	public static final QName booleanItemType = new QName("http://www.xbrl.org/2003/instance", "booleanItemType", "xbrli");
	public static final QName stringItemType = new QName("http://www.xbrl.org/2003/instance", "stringItemType", "xbrli");
	public static final QName positiveIntegerItemType = new QName("http://www.xbrl.org/2003/instance", "positiveIntegerItemType", "xbrli");
	public static final QName unsignedByteItemType = new QName("http://www.xbrl.org/2003/instance", "unsignedByteItemType", "xbrli");
	public static final QName unsignedShortItemType = new QName("http://www.xbrl.org/2003/instance", "unsignedShortItemType", "xbrli");
	public static final QName unsignedIntItemType = new QName("http://www.xbrl.org/2003/instance", "unsignedIntItemType", "xbrli");
	public static final QName unsignedLongItemType = new QName("http://www.xbrl.org/2003/instance", "unsignedLongItemType", "xbrli");
	public static final QName nonNegativeIntegerItemType = new QName("http://www.xbrl.org/2003/instance", "nonNegativeIntegerItemType", "xbrli");
	public static final QName byteItemType = new QName("http://www.xbrl.org/2003/instance", "byteItemType", "xbrli");
	public static final QName shortItemType = new QName("http://www.xbrl.org/2003/instance", "shortItemType", "xbrli");
	public static final QName intItemType = new QName("http://www.xbrl.org/2003/instance", "intItemType", "xbrli");	
	public static final QName longItemType = new QName("http://www.xbrl.org/2003/instance", "longItemType", "xbrli");
	public static final QName negativeIntegerItemType = new QName("http://www.xbrl.org/2003/instance", "negativeIntegerItemType", "xbrli");
	public static final QName nonPositiveIntegerItemType = new QName("http://www.xbrl.org/2003/instance", "nonPositiveIntegerItemType", "xbrli");
	public static final QName integerItemType = new QName("http://www.xbrl.org/2003/instance", "integerItemType", "xbrli");
	public static final QName pureItemType = new QName("http://www.xbrl.org/2003/instance", "pureItemType", "xbrli");
	public static final QName sharesItemType = new QName("http://www.xbrl.org/2003/instance", "sharesItemType", "xbrli");
	public static final QName doubleItemType = new QName("http://www.xbrl.org/2003/instance", "doubleItemType", "xbrli");
	public static final QName floatItemType = new QName("http://www.xbrl.org/2003/instance", "floatItemType", "xbrli");
	public static final QName decimalItemType = new QName("http://www.xbrl.org/2003/instance", "decimalItemType", "xbrli");
	public static final QName fractionItemType = new QName("http://www.xbrl.org/2003/instance", "fractionItemType", "xbrli");
	
	/**
	 * Data Type Registry type names, built without a prefix; the three textBlockItemType names
	 * drive isTextBlockItemType.
	 */
	public static final QName ITAescapedItemType = new QName("http://www.xbrl.org/dtr/type/non-numeric", "escapedItemType");
	public static final QName nonmumTextBlockItemType = new QName("http://www.xbrl.org/dtr/type/non-numeric", "textBlockItemType");
	public static final QName ITATextBlockItemType2020 = new QName("http://www.xbrl.org/dtr/type/2020-01-21", "textBlockItemType");
	public static final QName dtrTypesTextBlockItemType2022 = new QName("http://www.xbrl.org/dtr/type/2022-03-31", "textBlockItemType");
	
	/**
	 * Cached QName; null until getName computes it, unless a constructor supplied it.
	 */
	private QName name = null;
	
	/**
	 * The name is derived later from the type by getName.
	 */
	public XBRLXSDTypeDefinition(DTSContainer dts, SchemaType type)
	{
		this.type = type;
		this.dts = dts;
	}

	/**
	 * Supplying both skips the lookup and the name derivation; the name is used as given.
	 */
	public XBRLXSDTypeDefinition(DTSContainer dts, SchemaType type, QName name)
	{
		this.type = type;
		this.dts = dts;
		this.name = name;
	}
	
	/**
	 * The Saxon type is deferred: getXSDType looks the name up in the DTS on first use, so the DTS
	 * must be compiled by then.
	 */
	public XBRLXSDTypeDefinition(DTSContainer dts, QName name)
	{
		this.dts = dts;
		this.name = name;
	}
	
	public DTSContainer getContainer()
	{
		return dts;
	}
	
	/**
	 * Obtain the type system <code>SchemaType</code> for this type definition.
	 * 
	 * @return The Saxon <code>SchemaType</code>; an <code>UnsupportedOperationException</code> is thrown
	 * if the type information is not available.
	 */
	public SchemaType getXSDType()
	{
		// Resolution happens once; a successful result is stored in the field, so later calls and
		// equals see it.
		if(type==null)
		{
			if(name!=null)
			{
				// The type field of the DTS's own definition for this name is read directly, so if
				// that definition also lacks a type, this one stays unresolved.
				XBRLXSDTypeDefinition typeDefinition = dts.getTypeDefinition(name);
				if(typeDefinition!=null)
					type = typeDefinition.type;
			}
		  
			// Reached when no name was given, when the DTS has no such definition, or when that
			// definition has no type.
			if(type==null)
				throw new UnsupportedOperationException("Attempt to obtain the schema type of a type definition that has no name, the type definition is not in the DTS or the DTS has not been compiled!.");
		}
		return type;
	}
	
	/**
	 * Get the XML QName of this type definition. If the type definition is anonymous
	 * (not declared in any schema) the name {@link XBRLXSDTypeDefinition#Anonymous} is returned instead.
	 * 
	 * @return The name, or {@link XBRLXSDTypeDefinition#Anonymous} if the type
	 * is anonymous.
	 * 
	 * @see XBRLXSDTypeDefinition#Anonymous
	 */
	public QName getName()
	{
		// Computed once and cached; the three branches handle the XBRL instance namespace, any
		// other named type, and anonymous types.
		if(name==null)
		{
			// Forces resolution for a definition built without a name; getXSDType throws if the
			// type cannot be found, so getName, toString and hashCode can throw too.
			if(type==null)
				getXSDType();
			
			// Types in the instance namespace always get the xbrli prefix without consulting the
			// DTS.
			if("http://www.xbrl.org/2003/instance".equals(type.getTargetNamespace()))
			{
				name = new QName("http://www.xbrl.org/2003/instance", type.getName(), "xbrli");
			}
			else if(type.getName()!=null)
			{
				String ns = type.getTargetNamespace();
				String prefix = "";
				// Only the first taxonomy declaring the namespace supplies the prefix; with no
				// taxonomy, or with a blank prefix, the QName gets the empty prefix.
				Iterator<XBRLTaxonomy> tit = dts.getTaxonomyByNamespace(ns);
				if(tit.hasNext())
				{
					prefix = tit.next().getPrefix(ns);
					if(prefix==null || prefix.trim().isEmpty())
						prefix = "";
				}
				
				name = new QName(ns, type.getName(), prefix);
			}
			else
				name = Anonymous;
		}
		
		return name;
	}
	
	/**
	 * Returns the XML Schema type just below xs:anyAtomicType in this type's ancestry, or null
	 * when there is no simple ancestor or no XML Schema ancestor. For a complex type with simple
	 * content, the first loop climbs past the complex levels. Example: for a user type restricting
	 * xs:integer, the second loop stops at xs:integer, then the climb moves to xs:decimal, whose
	 * base is xs:anyAtomicType, so xs:decimal is returned.
	 */
	public QName getXSDBaseSimpleType()
	{
		// Descend until we get a type that is of simple type and in the XMLSchema namespace
		SchemaType baseType = getXSDType();
		while(baseType!=null && !baseType.isSimpleType())
			baseType = baseType.getBaseType();

		if(baseType==null)
			return null;

		// The first simple ancestor may be user-defined, so the climb continues until a type in
		// the XML Schema namespace is found.
		while(baseType!=null && !XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(baseType.getTargetNamespace()))
			baseType = baseType.getBaseType();
		
		if(baseType==null)
			return null;

		// The namespace is kept from this first XML Schema ancestor; only the local name is
		// replaced after the climb.
		QName baseName = new QName(baseType.getTargetNamespace(), baseType.getName());
		
		// Keep climbing through XMLSchema base types, stopping below xs:anyAtomicType
		boolean removeMore = true;
		SchemaType previousBase = baseType;
		// previousBase trails one step behind. When the loop stops on xs:anyAtomicType, on a
		// non-Schema type or at the top of the chain, it holds the last XML Schema type accepted.
		// If the first XML Schema ancestor already sits directly below xs:anyAtomicType, it is
		// returned unchanged.
		do
		{
			baseType = baseType.getBaseType();
			if(baseType==null || !XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(baseType.getTargetNamespace()) || BuiltInAtomicType.ANY_ATOMIC.isSameType(baseType))
				removeMore = false;
			else
				previousBase = baseType;
		} while(removeMore);
		
		baseType = previousBase;
		
		if(baseType!=null)
			baseName = new QName(baseName.getNamespaceURI(), baseType.getName());
		
		return baseName;
	}
	
	@Override
	public String toString()
	{
		// Goes through getName, so an unresolvable definition that has no name throws here.
		return getName().toString();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Names are compared first through getName, so either side may resolve its type at this
		// point. The structural check then reads the type fields directly. Two definitions built
		// from names whose types were never resolved both have null types, and they compare equal
		// once their names match.
		if(obj instanceof XBRLXSDTypeDefinition)
		{
			if (this == obj)
				return true;
			
			XBRLXSDTypeDefinition tdobj = (XBRLXSDTypeDefinition)obj;
			
			if(!getName().equals(tdobj.getName()))
				return false;
			return compareTypes(type, dts, tdobj.type, tdobj.dts, new HashSet<QName>());
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes only the name, which equals also requires to match.
		return getName().hashCode();
	}

    /**
     * Compares two types recursively. Identity or both being null short-circuits, and XML Schema
     * built-ins are equal by local name alone. Any other pair must agree on name, target namespace
     * and presence of a base type, then recursively on the base chain, and finally on
     * kind-specific properties. comparedNames holds the names already on the current path, and
     * each branch gets its own copy.
     */
    private static boolean compareTypes(SchemaType st1, DTSContainer t1, SchemaType st2, DTSContainer t2, HashSet<QName> comparedNames)
    {
    	if(st1==null && st2==null)
    		return true;

    	if(st1==null && st2!=null || st1!=null && st2==null)
    		return false;

    	if(st1 == st2)
    		return true;
    	
    	// Once st1 is an XML Schema type, the result depends only on st2 having that namespace and
    	// local name; base chains are not compared.
    	if("http://www.w3.org/2001/XMLSchema".equals(st1.getTargetNamespace()))
    	{
    		if(!"http://www.w3.org/2001/XMLSchema".equals(st2.getTargetNamespace()))
    			return false;
    		
    		if(!st1.getName().equals(st2.getName()))
    			return false;
    		
    		return true;
    	}
    	
		// ********* Control the truly XBRL types now ******
		
		if((st1.getName() != null && st2.getName() == null) || (st1.getName() == null && st2.getName() != null) || (st1.getName() != null && st2.getName() != null && !st1.getName().equals(st2.getName())))
			return false;
	
		if(!st1.getTargetNamespace().equals(st2.getTargetNamespace()))
			return false;
		
		if(st1.getBaseType() == null && st2.getBaseType() != null)
			return false;
		
		if(st1.getBaseType() != null && st2.getBaseType() == null)
			return false;
		
		// The name is recorded before descending, so if a base chain returns to a type already
		// being compared, the check above reports equal instead of recursing forever.
		QName stName = new QName(st1.getTargetNamespace(), st1.getName());
		
		if (comparedNames.contains(stName)) return true; // Circular type reference!!!!
		comparedNames.add(stName);
		
		// The copy keeps names added while comparing base types out of this call's own set.
		if(!compareTypes(st1.getBaseType(), t1, st2.getBaseType(), t2, (HashSet<QName>)comparedNames.clone()))
			return false;
		
		// A complex type never equals a simple type, and a type that is neither falls through to
		// false.
		if(st1 instanceof ComplexType)
		{
			if(st2 instanceof ComplexType)
				return compareComplexTypes((ComplexType)st1, (ComplexType)st2, (HashSet<QName>)comparedNames.clone());
			else
				return false;
		}
		else if(st1 instanceof SimpleType)
		{
			if(st2 instanceof SimpleType)
				return compareSimpleTypes((SimpleType)st1, t1, (SimpleType)st2, t2, (HashSet<QName>)comparedNames.clone());
			else
				return false;
		}
	
		return false;
    }
    
    /**
     * Compares variety (atomic, list, union), blocking, derivation method, anonymity, built-in
     * status and, for named types, the local name. It then checks the base chains again through
     * compareTypes with the same set.
     */
    private static boolean compareSimpleTypes(SimpleType st1, DTSContainer t1, SimpleType st2, DTSContainer t2, HashSet<QName> comparedNames)
    {
    	if(st1.isAtomicType() != st2.isAtomicType())
    		return false;

    	if(st1.isListType() != st2.isListType())
    		return false;

    	if(st1.isUnionType() != st2.isUnionType())
    		return false;

    	if(st1.getBlock() != st2.getBlock())
    		return false;

    	if(st1.getDerivationMethod() != st2.getDerivationMethod())
    		return false;

    	if(st1.isAnonymousType() != st2.isAnonymousType())
    		return false;

    	if(st1.isBuiltInType() != st2.isBuiltInType())
    		return false;

    	if(!st1.isAnonymousType() && !st1.getName().equals(st2.getName()))
    		return false;

    	if(!compareTypes(st1.getBaseType(), t1, st2.getBaseType(), t2, comparedNames))
    		return false;
    	
    	return true;
    }

    /**
     * Compares content and derivation flags one by one, returning false at the first difference;
     * particles and attribute uses are not compared.
     */
    private static boolean compareComplexTypes(ComplexType st1, ComplexType st2, HashSet<QName> comparedNames)
    {
    	if(st1.isMixedContent() != st2.isMixedContent())
    		return false;

    	if(st1.getDerivationMethod() != st2.getDerivationMethod())
    		return false;

    	if(st1.isAbstract() != st2.isAbstract())
    		return false;

    	if(st1.isAllContent() != st2.isAllContent())
    		return false;
    	
    	if(st1.isAtomicType() != st2.isAtomicType())
    		return false;
    	
    	if(st1.isAnonymousType() != st2.isAnonymousType())
    		return false;    
    	
    	if(st1.isComplexContent() != st2.isComplexContent())
    		return false;    
    	
    	if(st1.isComplexType() != st2.isComplexType())
    		return false;
    	
		// isEmptiable may throw SchemaException; the trace is printed and the comparison continues
		// as if the flags agreed.
		try
		{
			if(st1.isEmptiable() != st2.isEmptiable())
				return false;
		} catch (SchemaException e)
		{
			e.printStackTrace();
		}

    	if(st1.isEmptyContent() != st2.isEmptyContent())
    		return false;
    	
    	if(st1.getBlock() != st2.getBlock())
    		return false;
    	
    	if(!st1.isAnonymousType() && !st1.getName().equals(st2.getName()))
    		return false;

    	return true;
    }
	
	/**
	 * Builds an XSDComposition describing the content particle of a user complex type; simple
	 * types give null. A maxOccurs of -1 becomes Integer.MAX_VALUE throughout. Failures, including
	 * unresolved references, come out as an XBRLRuntimeException wrapping an
	 * XBRLValidationException.
	 */
	public XSDComposition getComposition()
	{
		if(!getXSDType().isComplexType())
			return null;
		
		ComplexType receivedCt = (ComplexType)getXSDType();
		XSDComposition xc = null;
		try
		{
			// Only UserComplexType exposes getParticle, so any other complex type implementation
			// is rejected here.
			if(!(receivedCt instanceof UserComplexType))
				throw new XBRLValidationException(586, "Not a complex type. Type is "+receivedCt.getClass().getCanonicalName());

			UserComplexType ct = (UserComplexType)receivedCt;
			
			// Composition type 2 is a sequence
			Particle p = ct.getParticle();
			// A missing particle yields an empty sequence allowed 0 to Integer.MAX_VALUE times.
			if(p==null)
				xc = new XSDComposition(2, 0, Integer.MAX_VALUE);
			else if(p instanceof ModelGroupParticle)
			{
				// For a model group, the XSDComposition constructor reads the structure from the
				// complex type itself; only the occurrence bounds come from the particle here.
				xc = new XSDComposition(ct, dts, p.getMinOccurs(), p.getMaxOccurs()==-1?Integer.MAX_VALUE:p.getMaxOccurs());
			}
			else if(p instanceof ElementParticle)
			{
				ElementParticle edef = (ElementParticle)p;
	
				// A single element particle is wrapped in a one-child sequence, and both the
				// sequence and the element reference carry the particle's bounds.
				QName concept = new QName(edef.getDeclaration().getTargetNamespace(), edef.getDeclaration().getName());
				XMLElementDefinition ed = dts.getConcept(concept);
					
				xc = new XSDComposition(2, p.getMinOccurs(), p.getMaxOccurs()==-1?Integer.MAX_VALUE:p.getMaxOccurs());
				xc.add(new XSDElementRef(ed, p.getMinOccurs(), p.getMaxOccurs()==-1?Integer.MAX_VALUE:p.getMaxOccurs()));
			}
			else if(p instanceof ElementWildcard)
			{
				// A lone wildcard is likewise wrapped in a one-child sequence that carries its
				// namespace constraints and processContents mode.
				ElementWildcard ew = (ElementWildcard)p;
				Wildcard wc = ew.getWildcard();
				
				xc = new XSDComposition(2, ew.getMinOccurs(), ew.getMaxOccurs()==-1?Integer.MAX_VALUE:ew.getMaxOccurs());
				xc.add(new XSDElementWildcard(wc.allowsAny(), wc.getAllowedNamespaces(), wc.getDisallowedNamespaces(), wc.getProcessContents()));
			}
			else if(p!=null)
			{
				throw new XBRLValidationException(586, "Internal error. Unrecognized particle "+p.getClass().getCanonicalName());				
			}
		}
		catch (UnresolvedReferenceException e)
		{
			XBRLValidationException ve = new XBRLValidationException(586, e);
			throw new XBRLRuntimeException(ve.getMessage(), ve);
		} catch (XBRLValidationException e)
		{
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
		
		return xc;
	}
	
	/**
	 * A nil item, or one with a null value, gives an empty report. Only simple types are checked;
	 * for a complex type, including one with simple content, the returned report is empty.
	 */
	public XBRLValidationReport validate(XBRLFactItem item, ContentValidator validator)
	{
		XBRLValidationReport report = new XBRLValidationReport(item.getContainer());
		
		if(item.isNil())
			return report;
		
		if (item.getValue() != null)
		{
			if(getXSDType().isSimpleType())
				return validateSimpleValue(item.getStringValue(), item, validator);
		}
		
		return report;
	}
	
	/**
	 * Feeds the value to a Saxon content validator as the text of an element that is already open,
	 * then closes the element, so the validator judges the lexical value against the type. With no
	 * validator passed in, one is taken from the item's element definition and wired to a fresh
	 * pipeline that uses errorListener. A passed-in validator keeps its own pipeline, so errors
	 * collected by that pipeline's listener are not read here; only exceptions thrown by the
	 * validator reach this report.
	 */
	public XBRLValidationReport validateSimpleValue(CharSequence value, XBRLFactItem item, ContentValidator validator)
	{
		XBRLValidationReport report = new XBRLValidationReport(item.getContainer());
		
		// We let Saxon do the heavy validation job by invoking the ContentValidator for content validation
		XBRLSchemaErrorListener errorListener = new XBRLSchemaErrorListener();
		if(validator==null)
		{
			final Configuration config = item.getContainer().getConfiguration().getUnderlyingConfiguration();
			validator = item.getElementDefinition().getContentValidator();
			
			// Start-tag buffer whose namespace lookups delegate to the item's XPath namespace
			// context, so prefixed values resolve against the prefixes in scope for the fact; its
			// own output goes to a receiver that drops everything.
			final class LocalStartTagBuffer extends StartTagBufferEE
			{
				private NamespaceResolver ns = null;
				
				LocalStartTagBuffer(XBRLFactItem item)
				{
					super(new ClsIgnoreAllReceiver(XBRLXSDTypeDefinition.this.getContainer().getConfiguration().getUnderlyingConfiguration().makePipelineConfiguration()));
					ns = item.getXPathNamespaceContext();
				}

				@Override
				public String getURIForPrefix(String prefix, boolean istag)
				{
					return ns.getURIForPrefix(prefix, istag);
				}

				@Override
				public Iterator<String> iteratePrefixes()
				{
					return ns.iteratePrefixes();
				}
			}
			StartTagBufferEE xb = new LocalStartTagBuffer(item);
			// The pipeline carries errorListener, so errors reported during validation are
			// collected instead of being thrown. The buffer, the discarding receiver and the
			// validator all share this pipeline.
			PipelineConfiguration pipe = config.makePipelineConfiguration();
			pipe.setErrorListener(errorListener);
			xb.setPipelineConfiguration(pipe);
			validator.setStartTagBuffer(xb);
			validator.setUnderlyingReceiver(new ClsIgnoreAllReceiver(pipe));
			validator.setPipelineConfiguration(pipe);
		}
		
		try
		{
			if(validator!=null)
			{
				// characters supplies the text with location and properties 0; endElement then
				// makes the validator check the completed content against the type.
				validator.characters(value, 0, 0);
				validator.endElement();
			
				// Check if errors occurred during validations
				if(!errorListener.getErrors().isEmpty())
					throw new XPathException(errorListener.getErrors().iterator().next());
			}
		}
		catch (XPathException e)
		{
			// Only the message is kept, so the report gets at most one invalid-value entry per
			// call, built from the first error.
			if(value!=null && value.length()>=0)
				report.addException(new XBRLValidationExceptionInvalidElementValueException(item, e.getMessage()));
		}
		
		return report;
	}
	
	/**
	 * Dispatches on the fact's runtime class; a fact that is neither an item nor a tuple gives
	 * null instead of a report.
	 */
	public XBRLValidationReport validate(XBRLFact fact, ContentValidator validator)
	{
		if(fact instanceof XBRLFactItem)
			return validate((XBRLFactItem)fact, validator);
		else if(fact instanceof XBRLFactTuple)
			return validate((XBRLFactTuple)fact, validator);
		
		return null;
	}
	
	/**
	 * Replays the tuple's children into the tuple element's content validator as start tags,
	 * validating each child recursively with the child validator Saxon creates for it. It then
	 * ends the tuple element so the children can be checked against the whole content model. Child
	 * reports are merged, and a content-model failure adds one invalid-tuple entry carrying the
	 * first collected error's message.
	 */
	public XBRLValidationReport validate(XBRLFactTuple tuple, ContentValidator validator)
	{
		XBRLValidationReport report = new XBRLValidationReport(tuple.getContainer());
		
		// The nil attribute defaults to false when absent; a nil tuple is not checked.
		if(tuple.getAttributeBooleanValue(XBRLFact.nil, false))
			return report;

		XBRLSchemaErrorListener errorListener = new XBRLSchemaErrorListener();
		if(validator==null)
		{
			final Configuration config = tuple.getContainer().getConfiguration().getUnderlyingConfiguration();
			validator = tuple.getElementDefinition().getContentValidator();

			final class LocalStartTagBuffer extends StartTagBufferEE
			{
				private NamespaceResolver ns = null;
				
				LocalStartTagBuffer(XBRLFactTuple tuple)
				{
					super(new ClsIgnoreAllReceiver(XBRLXSDTypeDefinition.this.getContainer().getConfiguration().getUnderlyingConfiguration().makePipelineConfiguration()));
					ns = tuple.getXPathNamespaceContext();
				}

				@Override
				public String getURIForPrefix(String prefix, boolean istag)
				{
					return ns.getURIForPrefix(prefix, istag);
				}

				@Override
				public Iterator<String> iteratePrefixes()
				{
					return ns.iteratePrefixes();
				}
			}
			// Same wiring as in validateSimpleValue, with prefixes resolved against the tuple's
			// namespace context.
			StartTagBufferEE xb = new LocalStartTagBuffer(tuple);
			PipelineConfiguration pipe = config.makePipelineConfiguration();
			pipe.setErrorListener(errorListener);
			xb.setPipelineConfiguration(pipe);
			validator.setStartTagBuffer(xb);
			validator.setUnderlyingReceiver(new ClsIgnoreAllReceiver(pipe));
			validator.setPipelineConfiguration(pipe);
		}
		
		try
		{
			for(Iterator<XBRLFact> fIt = tuple.iterator(); fIt.hasNext();)
			{
				XBRLFact child = fIt.next();
				
				if(validator!=null)
				{
					// The child's name is converted to a Saxon fingerprinted name and announced
					// together with the child's schema type, so the validator can match it against
					// the tuple's content model.
					validator.startElement(XMLTools.saxonFpQName(child.getNodeName()), child.getElementDefinition().getType().getXSDType(), 0, 0);

					// The child validator is not exposed by the ContentValidator API, so it is obtained by reflection
					try {
						// getDeclaredMethod finds only methods declared on the validator's own
						// runtime class, not inherited ones. A failure prints the trace and skips
						// the child's own validation, while the tuple validator has still seen its
						// start tag.
						Method method = ((Object)validator).getClass().getDeclaredMethod ("getChildValidator");
						method.setAccessible(true);
						ContentValidator subcv = (ContentValidator)method.invoke(validator);				
						// The child's type dispatches on the fact kind. Nested tuples recurse into
						// this method with the child validator, and a simple-valued item is closed
						// by endElement inside validateSimpleValue.
						report.merge(child.getElementDefinition().getType().validate(child, subcv));
					} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1)
					{
						e1.printStackTrace();
					}
				}
			}
			
			// Closing the tuple element lets the validator check the sequence of children it has
			// seen against the complete content model.
			validator.endElement();
			
			// Check if errors occurred during validations
			if(!errorListener.getErrors().isEmpty())
				throw new XPathException(errorListener.getErrors().iterator().next());
		}
		catch (XPathException e)
		{
			report.addException(new XBRLValidationExceptionInvalidTupleContentModelException(tuple, e.getMessage()));
		}
		
		return report;
	}
	
	/**
	 * Returns how many tuple children, counted from currentPosition, the composition consumed; an
	 * unrecognised type code consumes none. The three matchers call back here for nested
	 * compositions and use the count to advance their own position.
	 */
	private int validateComposition(XSDComposition composition, XBRLFactTuple tuple, int currentPosition) throws XBRLValidationException
	{
		switch(composition.getType())
		{
		case 0: // all
			return validateAll(tuple, composition, currentPosition);
		case 1: // choice
			return validateChoice(tuple, composition, currentPosition);
		case 2: // sequence
			return validateSequence(tuple, composition, currentPosition);
		}
		
		return 0;
	}
	
	private int validateAll(XBRLFactTuple tuple, XSDComposition composition, int currentPosition) throws XBRLValidationException
	{
		// All compositions are not checked, no declaration is matched
		int totalDeclarationsMatched = 0;
		
		return totalDeclarationsMatched;
	}

	/**
	 * Example: a choice allowed once, with element references A and B, against children [A]. A
	 * matches one child, and reaching the end stops its loop. B finds no child left and matches
	 * zero, which the per-particle check lets pass. The total of 1 lies within 1..1, so 1 is
	 * returned. A particle or a whole choice outside its bounds throws
	 * XBRLValidationExceptionContentModelException.
	 */
	private int validateChoice(XBRLFactTuple tuple, XSDComposition composition, int currentPosition) throws XBRLValidationException
	{
		// Each particle consumes the declarations of the tuple it matches starting at the current position;
		// the total number of matched declarations must fit the occurrences of the composition
		int totalDeclarationsMatched = 0;
		
		for(Iterator<XSDParticle> pit=composition.iterator(); pit.hasNext();)
		{
			XSDParticle element = pit.next();
			// As in validateSequence, violation only ends this particle's run; it is not an error
			// by itself.
			boolean violation = false;
			int numberOccurrences = 0;
			do
			{
				// Check if the sequence is composed by a declaration at the current position or other composition blocks
				if(element instanceof XSDElementRef)
				{
					// Check if declarations in the tuple match
					if(currentPosition < tuple.size() && numberOccurrences < element.getMaxoccurs())
					{
						XBRLFact fact = tuple.get(currentPosition);
						// The referenced element decides, through isInSubstitutionGroup, whether
						// the child's element definition matches it.
						if(((XSDElementRef)element).getElement().isInSubstitutionGroup(fact.getElementDefinition()))
						{
							++currentPosition;
							++numberOccurrences;
						}
						else
							violation = true;
					}
					else
						violation = true;
				}
				else if(element instanceof XSDElementWildcard)
				{
					// Let's eat them all :-)
					if(currentPosition < tuple.size())
					{
						// The wildcard takes every remaining child at once; with none left, it
						// matches zero.
						numberOccurrences = tuple.size()-currentPosition;
						currentPosition = tuple.size();
					}
					
					violation = true;
				}

				else if(element instanceof XSDComposition)
				{
					int currFootPrint = validateComposition((XSDComposition)element, tuple, currentPosition);
					currentPosition += currFootPrint;
					numberOccurrences = currFootPrint;
					violation = true;
				}
			}
			while(!violation);

			// Check if the started composition has a matching number of declarations
			if((numberOccurrences>0 && numberOccurrences<element.getMinoccurs()) || numberOccurrences>element.getMaxoccurs())
				throw new XBRLValidationExceptionContentModelException(tuple, element);
		
			// Matches from all particles add up, so the total counts every child the choice
			// consumed across its alternatives.
			totalDeclarationsMatched+=numberOccurrences;
		}
		
		if(totalDeclarationsMatched>=composition.getMinoccurs() && totalDeclarationsMatched<=composition.getMaxoccurs())
			return totalDeclarationsMatched;
		else
			throw new XBRLValidationExceptionContentModelException(tuple, composition);
	}

	/**
	 * Matches particles in order, each starting where the previous one stopped. An element
	 * reference greedily takes matching children but stops early when the next child would also
	 * match the following particle. Example: sequence [A unbounded, B once] against [A, A, B]. A
	 * takes positions 0 and 1, stopping because position 2 matches B; B takes position 2 and the
	 * end is reached. The footprints 2 and 1 fit their bounds and all 3 children are consumed, so
	 * 3 is returned.
	 */
	private int validateSequence(XBRLFactTuple tuple, XSDComposition composition, int currentPosition) throws XBRLValidationException
	{
		int nDeclarationsChecked = 0;
		int currentPositionAbs = currentPosition;

		for(int i=0; i<composition.size(); ++i)
		{
			XSDParticle element = composition.elementAt(i);
			// The next particle is used only for the early stop; it is null for the last particle.
			XSDParticle nextElement = (i+1)<composition.size()?composition.elementAt(i+1):null;
			
			// violation ends the inner loop; it marks the end of this particle's run, not an
			// error.
			boolean violation = false;
			int footprintSize = 0;
			do
			{
				// Check if the sequence is composed by a declaration at the current position or other composition blocks
				if(element instanceof XSDElementRef)
				{
					XSDElementRef ref = (XSDElementRef)element;
					// Check if declarations in the tuple match
					if(currentPositionAbs < tuple.size())
					{
						XBRLFact fact = tuple.get(currentPositionAbs);
						if(ref.getElement().isInSubstitutionGroup(fact.getElementDefinition()))
						{
							++footprintSize;
							++currentPositionAbs;
							
							// Assign a real violation only if another declaration can be caught
							if(currentPositionAbs<tuple.size())
							{
								fact = tuple.get(currentPositionAbs);
								if(nextElement instanceof XSDElementRef && fact!=null && ((XSDElementRef)nextElement).getElement().isInSubstitutionGroup(fact.getElementDefinition()))
									violation = true;
							}
						}
						else
							violation = true;
					}
					else
						violation = true;
				}
				else if(element instanceof XSDElementWildcard)
				{
					// Let's eat them all (as the wildcard :-)
					if(currentPositionAbs < tuple.size())
					{
						tuple.get(currentPositionAbs);
						// The wildcard takes every remaining child, so any particle after it in
						// the sequence finds nothing left.
						footprintSize = tuple.size()-currentPositionAbs;
						currentPositionAbs = tuple.size();
					}
					violation = true;
				}
				else if(element instanceof XSDComposition)
				{
					int currFootPrint = validateComposition((XSDComposition)element, tuple, currentPositionAbs);
					footprintSize += currFootPrint;
					currentPositionAbs += currFootPrint;
					violation = true;
				}
			}
			while(!violation);
			
			// Check if the declaration is cast between min and max occurrences
			if(footprintSize < element.getMinoccurs() || footprintSize > element.getMaxoccurs())
				throw new XBRLValidationExceptionContentModelException(tuple, element);

			// Start again from the beginning of the composition if the tuple has not been fully consumed
			if(currentPositionAbs != tuple.size() && i==composition.size())
			{
				i = 0;
			}
			
			nDeclarationsChecked+=footprintSize;
		}
		
		// Children left over after the last particle make the tuple invalid even when every
		// particle met its bounds.
		if (currentPositionAbs != tuple.size())
		{
			throw new XBRLValidationExceptionContentModelException(tuple, 1);
		}
		
		return nDeclarationsChecked; // Will return only in a valid context
	}
	
	/**
	 * Check if this type definition is derived from the type having the passed name.
	 * 
	 * @param derivationBase The type name against which the derivation has to be checked 
	 * @return <code>True</code> if this type is, or is derived from, the passed type
	 */
	public boolean isDerivedFrom(QName derivationBase)
	{
		// The test itself
		if(derivationBase.equals(getName()))
			return true;
		
		// Base
		SchemaType baseType = getXSDType();
		if(baseType==null)
			return false;
		
		baseType = baseType.getBaseType();
		if(baseType==null)
			return false;

		// Each step wraps the base in a new definition built from the type alone, so its name
		// comes from getName. Bases in the xbrli namespace compare directly, other bases get their
		// prefix from the DTS, and unnamed bases become Anonymous and are passed over. Example:
		// for a type restricting xbrli:monetaryItemType, the first level's name fails, the base
		// matches monetaryItemType, and true is returned. The walk ends with false when
		// getBaseType returns null at the top of the chain.
		XBRLXSDTypeDefinition xd = new XBRLXSDTypeDefinition(dts, baseType);
		return(xd.isDerivedFrom(derivationBase));
	}
	
	/**
	 * True only for a complex type with simple content whose content type is a user-defined,
	 * non-primitive atomic type with exactly one local facet, an EnumerationFacetSet. A
	 * restriction that adds an enumeration and a length facet has two local facets and gives
	 * false. An enumeration declared only on a base type also gives false, since only local facets
	 * are read.
	 */
	public boolean isList()
	{
		SchemaType xt = this.getXSDType();
		
		if(xt.isComplexType())
		{
			ComplexType ct = (ComplexType)xt;
		
			if(ct.isSimpleContent())
			{
				SimpleType st = ct.getSimpleContentType();
				
				if(st.isAtomicType())
				{
					AtomicType ty = (AtomicType)st;
					if(ty.isSimpleType())
					{
						if(ty.isPrimitiveType() || !(st instanceof UserSimpleType))
							return false;
					
							UserSimpleType sc = (UserSimpleType)st;
							List<Facet> facets = sc.getLocalFacetList();
							int nf = 0;
							EnumerationFacetSet eff = null;
							// nf ends up equal to the facet count, and eff holds the last
							// enumeration facet seen; together they test for a single facet that
							// is an enumeration.
							for(int i=0; i<facets.size(); ++i)
							{
								nf++;
								Facet f = facets.get(i);
								if(f instanceof EnumerationFacetSet)
								{
									eff = (EnumerationFacetSet)f;
								}
							}
							
							if(nf==1 && eff!=null)							
								return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Check if the current type definition correspond to an arithmetic type, i.e. a type
	 * which can be logically expressed as a row bidimensional spreadsheet row or column.
	 * 
	 * @return <code>True</code> if the type is a compatible arithmetic type, <code>False</code> if not
	 */
	public boolean isNumeric()
	{
		// Nineteen separate derivation walks, stopping at the first success. fractionItemType is
		// not among them, so a fraction type counts as numeric here only if it also derives from a
		// listed type.
		return (isDerivedFrom(XBRLXSDTypeDefinition.monetaryItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.byteItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.decimalItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.doubleItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.floatItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.integerItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.intItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.longItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.negativeIntegerItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.nonNegativeIntegerItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.nonPositiveIntegerItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.positiveIntegerItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.pureItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.sharesItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.shortItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.unsignedByteItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.unsignedIntItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.unsignedLongItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.unsignedShortItemType)
		);
	}
	
	/**
	 * Check if the current type definition is derived from one of the DTR textBlockItemType types.
	 * 
	 * @return <code>True</code> if the type is a text block type, <code>False</code> if not
	 */
	public boolean isTextBlockItemType()
	{
		// Covers the three DTR namespaces declared above; QName equality means the prefix a
		// taxonomy uses does not matter.
		return (isDerivedFrom(XBRLXSDTypeDefinition.nonmumTextBlockItemType) ||
		isDerivedFrom(XBRLXSDTypeDefinition.ITATextBlockItemType2020) ||
		isDerivedFrom(XBRLXSDTypeDefinition.dtrTypesTextBlockItemType2022)
		);
	}
	
	/**
	 * Check if the current type definition correspond to an arithmetic fraction type, i.e. a type
	 * which can be logically expressed as a row bidimensional spreadsheet row or column, and has been explicitly
	 * declared as a fraction by being derived by xbrli:fractionItemType.
	 * 
	 * @return <code>True</code> if the type is a compatible arithmetic fraction type, <code>False</code> if not
	 */
	public boolean isFraction()
	{
		return isDerivedFrom(XBRLXSDTypeDefinition.fractionItemType);
	}
	
	/**
	 * Check if the current type definition correspond to an arithmetic pure numeric type, i.e. a type
	 * which can be logically expressed as a row bidimensional spreadsheet row or column, and has been explicitly
	 * declared as a pure numeric by being  derived by xbrli:pureItemType.
	 * 
	 * @return <code>True</code> if the type is a compatible arithmetic pure numeric type, <code>False</code> if not
	 */
	public boolean isPure()
	{
		return isDerivedFrom(XBRLXSDTypeDefinition.pureItemType);
	}
	
	/**
	 * Check if the current type definition correspond to an arithmetic share numeric type, i.e. a type
	 * which can be logically expressed as a row bidimensional spreadsheet row or column, and has been explicitly
	 * declared as a share numeric by being derived by xbrli:sharesItemType.
	 * 
	 * @return <code>True</code> if the type is a compatible arithmetic shares numeric type, <code>False</code> if not
	 */
	public boolean isShares()
	{
		return isDerivedFrom(XBRLXSDTypeDefinition.sharesItemType);
	}
	
	/**
	 * Check if this type is an extensible enumeration.
	 * 
	 * @return TRUE if this is an extensible enumeration.
	 */
	public boolean isEnumerable()
	{
		// Looks up the processor registered as ExtensibleEnumerations; without one, the answer is
		// false.
		ExtensibleEnumerationsProcessor xenumProc = (ExtensibleEnumerationsProcessor)getContainer().getProcessor("ExtensibleEnumerations");
		if(xenumProc!=null)
			return xenumProc.isEnumerable(this);
		
		return false;
	}
	
	/**
	 * Check if this type is an extensible enumeration 2.0.
	 * 
	 * @return TRUE if this is an extensible enumeration.
	 */
	public boolean isEnumerable2()
	{
		// Any Enum2Type other than NONE counts as enumerable, so every 2.0 enumeration kind
		// returns true.
		ExtensibleEnumerations2Processor xenumProc = (ExtensibleEnumerations2Processor)getContainer().getProcessor("ExtensibleEnumerations2");
		if(xenumProc!=null)
			return xenumProc.isEnumerable(this)!=Enum2Type.NONE;
		
		return false;		
	}
	
	public static String getTypeName(XBRLXSDTypeDefinition td)
	{
		return td.getTypeName();
	}
	
	public static String getTypeName(QName type)
	{
		// A null name gives the empty string, so callers can format a missing type without a null
		// check.
		if(type==null)
			return "";
		
		return type.getLocalPart();
	}

	public String getTypeName()
	{
		// For an anonymous type, this is the local part of Anonymous.
		return getName().getLocalPart();
	}
	
	
	/**
	 * Retrieve the enumeration items of this type, keeping only those matching the passed pattern.
	 * 
	 * @param filterExpressionToTest A regular expression the entries must match, or <code>null</code> to keep them all
	 * 
	 * @return An iterator over <code>String</code> objects resembling the enumeration entries
	 */
	public Iterator<String> filterList(Pattern filterExpressionToTest)
	{
		// Uses the same test as isList, accepting only a single local enumeration facet, and
		// returns null otherwise or when serializing that facet fails. Values come out sorted and
		// without duplicates because they are held in a TreeSet. A filter that rejects every value
		// gives an empty iterator, not null.
		SchemaType xt = this.getXSDType();
		
		if(xt.isComplexType())
		{
			ComplexType ct = (ComplexType)xt;
		
			if(ct.isSimpleContent())
			{
				SimpleType st = ct.getSimpleContentType();
				
				if(st.isAtomicType())
				{
					AtomicType ty = (AtomicType)st;
					if(ty.isSimpleType())
					{
						if(ty.isPrimitiveType() || !(st instanceof UserSimpleType))
							return null;
					
							UserSimpleType sc = (UserSimpleType)st;
							List<Facet> facets = sc.getLocalFacetList();
							int nf = 0;
							EnumerationFacetSet eff = null;
							for(int i=0; i<facets.size(); ++i)
							{
								nf++;
								Facet f = facets.get(i);
								if(f instanceof EnumerationFacetSet)
								{
									eff = (EnumerationFacetSet)f;
								}
							}
							
							if(nf==1 && eff!=null)
							{
								Configuration config = getContainer().getConfiguration().getUnderlyingConfiguration();
								final Set<String> values = new TreeSet<>();
								
								// The enumeration values are collected as attributes while serializing the facet
								Receiver rc = new ClsIgnoreAllReceiver(config.makePipelineConfiguration())
								{
									@Override
									public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException
									{
										String val = value.toString();
										// matches() tests the whole value, so the filter A.*
										// accepts values starting with A, while A alone accepts
										// only the value A.
										if(filterExpressionToTest!=null && !filterExpressionToTest.matcher(val).matches())
											return;
										
										values.add(val);
									}
								};
								
								SchemaModelSerializer sms = new SchemaModelSerializer(config, rc);
								
								try
								{
									// Serialization reports the facet through the receiver, and
									// each attribute value it emits reaches the override above.
									eff.serializeFacet(sms);
								} catch (XPathException e)
								{
									return null;
								}
								
								return values.iterator();
							}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Receiver that accepts and drops every event, keeping only its pipeline configuration and
	 * system id. Here it is the validators' downstream output and the start-tag buffers' target,
	 * and filterList subclasses it to capture attribute values.
	 */
	public static class ClsIgnoreAllReceiver implements Receiver
    {
    	private PipelineConfiguration pipeconf;
    	private String systemId = "";
    	
    	public ClsIgnoreAllReceiver(PipelineConfiguration pipelineConfiguration)
    	{
    		this.pipeconf = pipelineConfiguration;
    	}
    	
    	@Override
    	public void characters(CharSequence chars, int locationId, int properties)
    			throws XPathException
    	{
    	}

    	@Override
    	public void close() throws XPathException
    	{	
    		// Closing drops the configuration, so getPipelineConfiguration returns null afterwards
    		// until it is set again.
    		pipeconf = null;
    	}

    	@Override
    	public void comment(CharSequence content, int locationId, int properties)
    			throws XPathException
    	{
    	}

    	@Override
    	public void endDocument() throws XPathException
    	{
    	}

    	@Override
    	public void endElement() throws XPathException
    	{
    	}

    	@Override
    	public PipelineConfiguration getPipelineConfiguration()
    	{
    		return pipeconf;
    	}

    	@Override
    	public void open() throws XPathException
    	{
    	}

    	@Override
    	public void processingInstruction(String name, CharSequence data, int locationId, int properties)
    			throws XPathException
    	{
    	}

    	@Override
    	public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration)
    	{
    		pipeconf = pipelineConfiguration;
    	}

    	@Override
    	public void setSystemId(String systemId)
    	{
    		this.systemId = systemId;
    	}

    	@Override
    	public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException
    	{
    	}

    	@Override
    	public void startDocument(int properties) throws XPathException
    	{
    	}

    	@Override
    	public String getSystemId()
    	{
    		return systemId;
    	}

		@Override
		public boolean usesTypeAnnotations()
		{
			// Annotations are declared unneeded, since every event is discarded.
			return false;
		}

		@Override
		public void startContent() throws XPathException
		{
			
		}

		@Override
		public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) throws XPathException
		{
		}

		@Override
		public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException
		{			
		}

		@Override
		public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException
		{	
		}

    }
	
	/**
	 * Obtain the Saxon annotation for the element having the passed name.
	 */
	public static int getTypeAnnotation(Configuration configuration, QName type)
	{
		// Converts the element name to a Saxon name-pool fingerprint, looks up the global element
		// declaration and returns its type's fingerprint. Without a declaration, the fixed value
		// 630 is returned in its place.
		SchemaDeclaration sd = configuration.getElementDeclaration(configuration.getNamePool().getFingerprint(type.getNamespaceURI(), type.getLocalPart()));
		if (sd == null)
			return 630;
		else
			return sd.getType().getFingerprint();
	}
	
	/**
	 * Obtain the Saxon annotation for the passed type name.
	 */
	public static int getTypeAnnotationFromTypeName(Configuration configuration, QName type)
	{
		// Same fallback as getTypeAnnotation, but the name is looked up as a schema type rather
		// than an element declaration.
		SchemaType st = configuration.getSchemaType(configuration.getNamePool().getFingerprint(type.getNamespaceURI(), type.getLocalPart()));
		if (st != null)
			return st.getFingerprint();
		else
			return 630;
	}
	
	/**
	 * Obtain the Saxon annotation for the element having the passed fingerprint.
	 */
	public static int getTypeAnnotation(Configuration configuration, int elemFP)
	{
		// Takes a fingerprint already obtained from the configuration's name pool, so no name
		// conversion is done.
		SchemaDeclaration sd = configuration.getElementDeclaration(elemFP);
		if (sd == null)
			return 630;
		else
			return sd.getType().getFingerprint();
	}
}
