package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateSchemaException;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.ee.schema.AttributeDecl;
import com.saxonica.ee.schema.AttributeGroupDecl;
import com.saxonica.ee.schema.ElementDecl;
import com.saxonica.ee.schema.UserComplexType;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;

/**
 * Class Tuple represents an xbrli:tuple. XBRL Tuples are implemented through a
type or a substitution group named xbrli:tuple (http://www.xbrl.org/2003/instance).
 */
public class XBRLTuple extends XBRLElementDefinition implements XBRLValidation {
	
	
	private static final long serialVersionUID = -4294977389519857471L;

	
	/**
	 * Qualified Tuple substitution group
	 */
	public static final QName substitutionGroup = new QName("http://www.xbrl.org/2003/instance", "tuple", "xbrli");
	
	
	private XSDComposition comp=null;

	/**
	 * Tuple checks run only for an XBRLCoreProcessor; any other plug-in processor gets a null
	 * report from this delegate.
	 */
	private XBRLValidation validation = new NoCacheValidation() {
		@Override
		protected XBRLValidationReport performXBRLValidation(
				XBRLPlugInProcessor p) {
			if(p instanceof XBRLCoreProcessor){
				return validateTuple((XBRLCoreProcessor)p);
			}else return null;
		}
	};

	/**
	 * Constructor
	 * 
	 * @param pcontainer
	 */
	public XBRLTuple(DTSContainer pcontainer) {
		super(pcontainer);
	}

	/**
	 * Constructor, build a Tuple from the generic XSDElement definition
	 * @param xelem
	 */
	public XBRLTuple(XMLElementDefinition xelem){
		super(xelem);
		// The fragment content is taken over from xelem. The composition is copied only when xelem
		// is itself a tuple; otherwise comp stays null and getComposition falls back to the type.
		this.replace(xelem);
		if(xelem instanceof XBRLTuple)comp=((XBRLTuple) xelem).comp;
	}
	
	public XBRLTuple(XBRLTaxonomy t, String id, QName eName, Boolean isabstract,
			Boolean nillable, int minOccurs, int maxOccurs, XSDComposition comp) {
		super(t, id, null, eName, isabstract, nillable, minOccurs, maxOccurs,
				null);
		this.comp = comp;
	}

	/**
	 * Override the clear method to free local resources,
	 * then delegates into the superclass
	 */
	@Override
	public void clear() throws Throwable {
		// After clear the validation delegate is null, so the validation methods at the end of
		// this class must not be called on a cleared tuple.
		comp = null;
		validation=null;
		super.clear();
	}

	/**
	 * Validate a tuple run all controls that are described for XBRL tuples,
	 *  all issues found are collected in the returned {@link XBRLValidationReport} object.
	 * 
	 * We validate the following rules
	 * <ul>
	 * <li>The Tuple type is NOT complex type</li>
	 * <li>The Tuple type has Mixed content</li>
	 * <li>The Tuple type has Simple content</li>
	 * <li>The Complex type contains elements that are not global</li>
	 * <li>Tuple definition contains attributes in the XBRL Instance namespace</li>
	 * <li>Tuple definition contains attributes in the XLink namespace</li>
	 * <li>xbrli:periodType attribute should not be present</li>
	 * <li>xbrli:balance attribute should not be present</li>
	 * </ul>
	 * 
	 * @param p the XBRL processor used to validate the Tuple
	 * @return a not null {@link XBRLValidationReport} object
	 */
	
	private XBRLValidationReport validateTuple(XBRLCoreProcessor p){
		
		
		XBRLValidationReport issues = new XBRLValidationReport(getContainer());
		
		// The Tuple type MUST be complex type and not be any other type.
		// we check that the type is a complex type
		XBRLXSDTypeDefinition type = getType();
		// A missing type aborts validation with an exception instead of adding a report entry.
		if(type == null) {
			throw new RuntimeException("Cannot obtain Tuple Type. Tuple is: "+getName());
		}
		// A non-complex type skips the content, descendant and attribute checks, but the
		// periodType and balance checks below still run.
		if(!(type.getXSDType() instanceof ComplexType)){
			issues.addException(new XBRLValidationException(586,"Tuple type definition is not complex type. Tuple is: "+getName()));
		}else{
			
			ComplexType compleType = (ComplexType) type.getXSDType();
			
			// Tuples MUST NOT have mixed content.
			if(compleType.isMixedContent()) 
				issues.addException(new XBRLValidationException(586,"Tuples MUST NOT have mixed content. Tuple is: "+getName()));
			
			
			// Tuples MUST NOT have simple content.
			if(compleType.isSimpleContent())
				issues.addException(new XBRLValidationException(586,"Tuples MUST NOT have simple content. Tuple is: "+getName()));

			try {
				// The set collects the element names the content model permits at any depth, not
				// only the direct children.
				IntHashSet permittedElements = new IntHashSet();
				compleType.gatherAllPermittedDescendants(permittedElements);
				
				for(IntIterator i = permittedElements.iterator(); i.hasNext();){
					int eName = i.next();
					// Entries equal to -1 are skipped and never looked up.
					if(eName != -1 ){
						// A null declaration is reported as a non-global element, but without an
						// element name.
						SchemaDeclaration qName = getContainer().getConfiguration().getUnderlyingConfiguration().getElementDeclaration(eName);
						if(qName instanceof ElementDecl){
							// The Complex type should not contain elements that are not global
							ElementDecl edecl = (ElementDecl) qName;
							if(!edecl.isGlobal()) 
								issues.addException(new XBRLValidationException(586,"Tuple definition contains elements that are not global. Tuple is: "+getName()+" Element is: "+edecl.getName()));
						}else{
							//TODO find how to add here the Element ID
							if(qName==null) issues.addException(new XBRLValidationException(586,"Tuple definition contains elements that are not global. Tuple is: "+getName()));
						}
					}
				}
				
			} catch (SchemaException e1) {
				// throw a new runtime exception
				XBRLValidationException cause = new XBRLValidationExceptionEncapsulateSchemaException(5,e1,new Object[]{getXPointerXPath2Scheme(),e1.getLocalizedMessage()});
				// A schema failure aborts the whole validation as a runtime exception with code 5,
				// so issues collected so far are not returned.
				throw new XBRLRuntimeException(cause.getMessage(),cause);
			}
			
			// Attribute declarations can only be read from a UserComplexType. Any other complex
			// type aborts validation with an exception instead of a report entry.
			if(compleType instanceof UserComplexType){
				// our tuple is tied to a saxon UserComplexType so let's get all the details of its definition
				UserComplexType userComplexType = (UserComplexType)compleType;
				AttributeGroupDecl attGroup = userComplexType.getCombinedAttributeGroup();
				for(IntIterator i = attGroup.getDeclaredAttributes().keyIterator(); i.hasNext();){
					int attName = i.next();
					AttributeDecl attDecl = attGroup.getAttributeUse(attName).getAttributeDeclaration();
					// One entry is added per offending attribute, so a type with two xbrli
					// attributes yields two entries.
					if("http://www.xbrl.org/2003/instance".equals(attDecl.getTargetNamespace())){
						// The Complex type should not contain attributes in the XBRL Instance namespace
						issues.addException(new XBRLValidationException(586,"Tuple definition contains attributes in the XBRL Instance namespace. Tuple is: "+getName()));	
					}else if("http://www.w3.org/1999/xlink".equals(attDecl.getTargetNamespace())){
						// The Complex type should not contain attributes in the XLink namespace
						issues.addException(new XBRLValidationException(586,"Tuple definition contains attributes in the XLink namespace. Tuple is: "+getName()));
					}
				}
			}else{
				// a tuple type that is not a UserComplexType cannot be inspected
				XBRLValidationException cause = new XBRLValidationException(586,"Tuple type is not derived of UserComplexType. Tuple is:"+getName());
				throw new XBRLRuntimeException(cause.getMessage(),cause);
			}
			
			
		}
		// should not have xbrli:periodType attribute
		if(this.getXPath().evaluateNode("@_rs__xbrli:periodType")!=null){
			issues.addException(new XBRLValidationException(586,"Tuples must not have xbrli:periodType attribute. Tuple is: "+getName()));
		}
		// should not have xbrli:balance attribute
		if(this.getXPath().evaluateNode("@_rs__xbrli:balance")!=null){
			issues.addException(new XBRLValidationException(586,"Tuples must not have xbrli:balance attribute. Tuple is: "+getName()));
		}
		
		// The report is never null but may hold no entries.
		return issues;
	}
	
	/**
	 * Generate the XBMDOM inner structure for the the XBRL Tuple item,
	 * if the Tuple again is defined as : 
	 * <ul>
	 * <li>inline Tuple definition, append declaration rules to the {@link XBRLTuple#getFragmentElementNode()} node</li>
	 * <li>reference to a Tuple, set the attribute type to the correct reference and
	 * append the attribute declaration the the {@link XBRLTuple#getFragmentElementNode()} node</li>
	 * <li>definition using a substitution group, 
	 * set the substitutionGroup attribute.
	 * </ul>
	 */
	@Override
	public XBRLTuple generateNode() throws XBRLSerializationException{

		// The base node is built first; the inline type below is added to that node.
		super.generateNode();
		
		//If the the type is the same of the Identifier (an anonymous type) then generate an XML structure
		XBRLXSDTypeDefinition type = getType();
		// A null type or one in the Saxon anonymous-type namespace means the type is written
		// inline. The type attribute is dropped so the element does not both reference and contain
		// a type.
		if(type==null || "http://ns.saxonica.com/anonymous-type".equals(type.getName().getNamespaceURI())){
			String typeAttributeName = "type";
			delAttribute(typeAttributeName);
			
			NamespaceBinding namespace = new NamespaceBinding("xs", "http://www.w3.org/2001/XMLSchema");
			String nodeName = "complexType";
			XMLFragment xtypeDef = getElement(nodeName, namespace.getURI());
			
			// An existing xs:complexType child is emptied and reused, so repeated generateNode
			// calls do not add a second one.
			if(xtypeDef!=null)xtypeDef.resetElements();
			else{
				xtypeDef = new XMLFragment(getContainer(), nodeName, namespace);
				addChild(xtypeDef);
			}
			//add the composition declaration
			try {
				// The content model is added before the attribute declarations, matching the order
				// XML Schema requires inside xs:complexType.
				xtypeDef.addChild(getComposition().generateElement(getContainer(), namespace));
				for(XMLFragment attribute : getComposition().generateAttributeDecls(getContainer(), namespace)) xtypeDef.addChild(attribute);
			} catch (XBRLValidationException e) {
				throw new XBRLSerializationException("Cannot serialize tuple due to XBRLValidationException errors", e);
			}
			
			
			
		}
		
		return this;
	}
	
	/**
	 * Retrieve the XSD composition associated to this tuple.
	 * 
	 * @return the XSD Composition type
	 * @throws XBRLValidationException if the composition cannot be obtained for any reason
	 */
	public XSDComposition getComposition() throws XBRLValidationException{
		// The type's composition is cached in comp. A later type change is not seen unless
		// setComposition resets it.
		if(comp==null){
			//if the tuple has no direct composition we try to get it from the type
			comp = getType().getComposition();
		}
		return comp;
	}
	
	/**
	 * Set the XBRL composition associated to this tuple.
	 * Attention that doing so the tuple will be related to an anonymous type,
	 * then invoking {@link XBRLTuple#generateNode()} after this operation 
	 * the corresponding XBMDOM structure will also change from tuples declared,
	 * for instance, by using the type attribute.
	 * 
	 * @param p the XSD Composition type
	 */
	public void setComposition(XSDComposition p){
		comp=p;
		// Clearing the type makes generateNode write this composition as an inline xs:complexType.
		setType(null);
	}

	/**
	 * Tuples expose no child fragments through this iterator; it is always empty.
	 */
	@Override
	public Iterator<XMLFragment> getElements() {
		//for tuple elements are not assigned 
		return EMPTYXMLFRAGMENTITERATORINSTANCE;
	}
	
	
	/**
	 * Get the elements belonging to this Tuple,
	 * this endpoint is a shortcut for invoking
	 * the {@link com.elbeno.xbrl.om.taxonomy.XBRLTuple#getInSubstitutionGroup()} method
	 * 
	 * @return a Java {@link java.util.Collection} containing the in substitution elements
	 */
	@Override
	public Collection<XBRLTuple> getInSubstitutionGroup(){
		// Unchecked cast: it assumes every member of the substitution group is an XBRLTuple.
		return ((Collection<XBRLTuple>)super.getInSubstitutionGroup());
	}

	/**
	 * This method explain to the {@link net.sf.saxon.om.NodeInfo}
	 * the semantic of the object that it represent as an element
	 * to serialize
	 * 
	 * @return a generated Friendly name
	 */
	@Override
	public String getFriendlyName() {
		return String.format(Messages.getString("XBRLTuple.2"), XMLTools.qnameToString3(getQName())); //$NON-NLS-1$
	}

	/**
	 * This method explain to the {@link net.sf.saxon.om.NodeInfo}
	 * the semantic of the object that it represent as an element
	 * to serialize
	 * 
	 * @return a generated Friendly name
	 */
	@Override
	public String getFriendlyName(int type, LabelsProvider lprovider) {
		// Flag bits: 4 picks the short format without a parent, 8 forces the QName, and 0x10 uses
		// the label provider only when 8 is clear. For example 0x14 gives the label in the short
		// format, while 0x1C gives the QName because 8 wins.
		if((type & 4)==4){
			return String.format(Messages.getString("XBRLTuple.2"), (type & 8) == 8 ? XMLTools.qnameToString3(getQName()) : (type & 0x10) == 16 ? lprovider.getLabel(this) : XMLTools.qnameToString3(getQName()))  ; //$NON-NLS-1$
		}else{
			String parent = Messages.getString("XBRLTuple.1");	 //$NON-NLS-1$
			// Without an XBRL parent, the default parent text from the messages is used.
			if(getParentXBRL()!=null)parent = getParentXBRL().getFriendlyName();
			return String.format(Messages.getString("XBRLTuple.0"), (type & 8) == 8 ? XMLTools.qnameToString3(getQName()) : (type & 0x10) == 16 ? lprovider.getLabel(this) : XMLTools.qnameToString3(getQName()), parent);  //$NON-NLS-1$
		}
	}
	
	@Override
	public XBRLValidationReport getValidationReport() {
		// All validation state lives in the delegate created above.
		return validation.getValidationReport();
	}

	@Override
	public XBRLValidationReport validate(XBRLPlugInProcessor processor) {
		return validation.validate(processor);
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


	
	
}
