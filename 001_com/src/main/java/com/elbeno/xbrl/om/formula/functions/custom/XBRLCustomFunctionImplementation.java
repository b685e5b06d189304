/*
 * Represents a custom function implementation resource and ties it to its function declaration and
 * to a function library. While the object is built, the declaration is found through the single
 * implementation relationship that points at this resource, and the function name is taken from
 * it. The implementation is then registered with the library for that name's namespace URI, and
 * that library is created and added to the processor's list when none matches.
 */
package com.elbeno.xbrl.om.formula.functions.custom;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLCustomFunction;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlcfieMissingCFIRelationship;
import com.elbeno.xbrl.om.formula.errors.XFxbrlcfieTooManyCFIRelationships;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.trans.XPathException;

public class XBRLCustomFunctionImplementation extends XBRLFormulaResource
{
	private static final long serialVersionUID=4378342531628978213L;
	
	/** Resource name */
	public static final QName resourceName =new QName("http://xbrl.org/2010/custom-function", "implementation", "cfi");
	/** Input name */
	public static final QName input =new QName("http://xbrl.org/2010/custom-function", "input", "cfi");
	/** Function step name */
	public static final QName step =new QName("http://xbrl.org/2010/custom-function", "step", "cfi");
	/** Function output name */
	public static final QName output =new QName("http://xbrl.org/2010/custom-function", "output", "cfi");
	/** Function name name */
	public static final QName name =new QName("", "name", "");

	/**
	 * Field initializers run after the superclass constructor and before the constructor body, so
	 * funcDecl is still null here and getFunctionDeclaration does the relationship lookup; fName
	 * must be set before getLibrary runs, since it reads the namespace URI and prefix.
	 */
	private XBRLCustomFunction funcDecl=getFunctionDeclaration();
	private QName fName = funcDecl.getFunctionName().toJaxpQName();
	
	public XBRLCustomFunctionImplementation(XBRLFormulaProcessor processor, XBRLResource resource) throws XFValidationException, XPathException
	{
		super(processor, resource);
		
		XBRLRSCustomFunctionLibraryAbstract library = getLibrary();
		
		// Only an XBRLCustomFunctionImplementationLibrary takes entries; if the matching URI
		// belongs to another library type, this implementation is not added.
		if (library instanceof XBRLCustomFunctionImplementationLibrary) ((XBRLCustomFunctionImplementationLibrary)library).addEntry(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public XBRLRSCustomFunctionLibraryAbstract<?> getLibrary()
	{
		XBRLCustomFunctionsLibraryList fLibraryList = getProcessor().getCustomFunctionsLibraryList();
		
		XBRLRSCustomFunctionLibraryAbstract oo=null;
		String functionLibraryURI=getFunctionName().getNamespaceURI();
		// Takes the first library of the custom-function type whose URI equals the function's
		// namespace URI, skipping other library types.
		Iterator<FunctionLibrary> i=((List<FunctionLibrary>)(List)fLibraryList.getLibraryList()).iterator();
		while (i.hasNext())
		{
			FunctionLibrary o=i.next();
			if (!(o instanceof XBRLRSCustomFunctionLibraryAbstract)) continue;
			XBRLRSCustomFunctionLibraryAbstract<?> o1=(XBRLRSCustomFunctionLibraryAbstract<?>)o;
			if (o1.getFunctionLibraryURI().equals(functionLibraryURI))
			{
				oo=o1;
				break;
			}
		}
		// With no match, a new implementation library is built from the function's URI and prefix
		// and added to the processor's list.
		if (oo==null)
		{
			oo=new XBRLCustomFunctionImplementationLibrary(getProcessor(), functionLibraryURI, fName.getPrefix());
			fLibraryList.addFunctionLibrary(oo);
		}
		return oo;
	}

	/**
	 * Returns function declaration
	 * 
	 * @return function declaration
	 * 
	 * @throws XFValidationException
	 *         Any error happening during validation. For details see throwing class.
	 */
	public XBRLCustomFunction getFunctionDeclaration() throws XFValidationException
	{
		if (funcDecl==null)
		{
			// The only relationship we might have from here
			XBRLArcroleType arcRole=getProcessor().getFunctionImplementarionArcroleType();
	
			// No implementation arcrole defined
			if (arcRole==null) throw new XFxbrlcfieMissingCFIRelationship(this,1);
	
			// Apply the rules to find at least one and at most one 
			boolean alrFound=false;
			// Throws on a second relationship, and also when a relationship has more than one from
			// relationship; a source that is not an XBRLCustomFunction is passed over, leaving
			// funcDecl null so the missing-relationship error follows.
			for (XBRLRelationship rel : GeneralIterable.asIterator(getToRelationships(arcRole)))
			{
				if (alrFound) throw new XFxbrlcfieTooManyCFIRelationships(this,0);
				alrFound=true;
	
				if (rel.getNumberOfFromRelationships()>1) throw new XFxbrlcfieTooManyCFIRelationships(this,0);
	
				// Take the value returned
				XMLFragment node=rel.getFrom();
				if (node instanceof XBRLCustomFunction)
				{
					funcDecl = ((XBRLCustomFunction)node);
				}
			}
			if (funcDecl==null) throw new XFxbrlcfieMissingCFIRelationship(this,0);
		}

		return funcDecl;
	}

	public QName getFunctionName()
	{
		return fName;
	}
}
