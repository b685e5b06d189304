/*
 * Expands one resource fragment into a tree node. Its children are the extended link, the element
 * QName, the role type, an optional element view for complex content, the relationships starting
 * and ending at it, its attributes, and a value for simple content. Registered extended links and
 * role types are reused from the model; the rest are built here with cloned ancestor paths.
 * getChild and getIndexOfChild skip the element and value slots when those are null, so later
 * indexes shift down.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.Vector;

/*
 
&resources;&resource;
<xsd:element name="resource"
               substitutionGroup="xl:resource">
        <xsd:complexType>
          <xsd:complexContent>
            <xsd:extension base="xl:resourceType"/>
          </xsd:complexContent>
        </xsd:complexType>
        
    </xsd:element>
    
<xsd:complexType name="resourceType" abstract="true">
       <xsd:complexContent>
         <xsd:extension base="xl:extendedType">
           <xsd:sequence>
             <xsd:any namespace="##other"
                      processContents="lax" 
                      minOccurs="0" maxOccurs="unbounded"/>
           </xsd:sequence>
         </xsd:extension>
       </xsd:complexContent>
    </xsd:complexType>

    <xsd:complexType name="extendedType" abstract="true">
       <xsd:complexContent>
         <xsd:extension base="xl:baseType">
           <xsd:attribute ref="xlink:type" 
		      use="required" form="unqualified" fixed="extended"/>
           <xsd:attribute ref="xlink:role" 
		      use="optional" form="unqualified"/>
           <xsd:attribute ref="xlink:title" 
		      use="optional" form="unqualified"/>
	    <xsd:anyAttribute namespace="##other" processContents="lax"/>
         </xsd:extension>
       </xsd:complexContent>
    </xsd:complexType>
 */


/*
 * <xs:element name="label" type="xl:labelType" substitutionGroup =
 * 'xl:resource' />
 * 
 * <xs:complexType name="labelType"> <xs:complexContent>
 * <xs:extension base="xl:resourceType"> <xs:sequence> <xs:any namespace="##any"
 * processContents="lax" minOccurs="0" maxOccurs="unbounded" /> </xs:sequence>
 * <xs:attribute ref="xml:lang" use="optional" />
 * <xs:attribute name="label" type="xs:token" use="optional" /> </xs:extension>
 * </xs:complexContent> </xs:complexType>
 */

public class DTSContainerXBRLResource extends DTSContainerXMLDocument{

	private static final long serialVersionUID = -6049946971562910271L;

	
	
	public DTSContainerXBRLResource(String title,EventNode node,Vector<DTSTreeNode> parents,DTSTreeModelI model){
		super((title==null)?"[Resource 2.2.15]: ":title,node,false,parents,model);
		// The node must be an EventNodeXMLFragment whose fragment is a resource, or the casts
		// throw.
		XBRLResource r= (XBRLResource)((EventNodeXMLFragment)node).getFragment();		
		
		//get label 
		label+=r.getNodeName().toString();
		
		if(model.isRegistered(node.getParentXBRL())){					
			parent = (DTSContainerXBRLExtendedLink) model.getPathsTo(node.getParentXBRL())[0].getLastPathComponent();
		}else{
			parent = new DTSContainerXBRLExtendedLink("[Parent 2.2.15.1]: ", node.getParentXBRL(), (Vector<DTSTreeNode>)parents.clone(), model);
		}	
		
		//type
		type = new DTSContainerQName("[Type 2.2.15.2]: ",r.getNodeName());
		//role type
		XBRLRoleType roleType = r.getRoleType();
		EventNodeXMLFragment enrole = new EventNodeXMLFragment(roleType);
		if(model.isRegistered(enrole)){
			roleTypeNode = (DTSContainerXBRLRoleType) model.getPathsTo(enrole)[0].getLastPathComponent();
		}else{				
			roleTypeNode = new DTSContainerXBRLRoleType("[Role 2.2.15.3]: ", enrole, (Vector<DTSTreeNode>)parents.clone(), model);
		}
		
		//element
		if(r.isComplexType()){			
			element = new DTSContainerXMLDocument("[Element 2.2.15.4]: ",node,true,(Vector<DTSTreeNode>)parents.clone(),model);
		}else
			element = null;
		
		//relationships				
		fromRelationships = new DTSContainerXBRLRelationships("[From 2.2.15.5]: ", new XMLFragmentIterator(new OrderedFragmentsList(r.getFromRelationships(),null)),(Vector<DTSTreeNode>)parents.clone(),model);
		toRelationships = new DTSContainerXBRLRelationships("[To 2.2.15.6]: ", new XMLFragmentIterator(new OrderedFragmentsList(r.getToRelationships(),null)),(Vector<DTSTreeNode>)parents.clone(),model);
		
		//attrs
		attributes = new DTSContainerAttributes("[Attributes 2.2.15.7]: ",((EventNodeXMLFragment)node).getAttributes(),(Vector<DTSTreeNode>)parents.clone(),model);
		
		//simple type		
		if(r.isSimpleType()){
			value = new DTSContainerText("[Value 2.2.15.8]: ",r.getValue().toString());
		}
				
			
	}

	/**
	 * Child fields in display order; element and value may be null, while the constructor assigns
	 * all the others.
	 */
	DTSContainerXBRLExtendedLink parent;
	DTSContainerQName type;
	DTSContainerXBRLRoleType roleTypeNode;
	DTSContainerXMLDocument element;
	DTSContainerXBRLRelationships fromRelationships;
	DTSContainerXBRLRelationships toRelationships;
	DTSContainerAttributes attributes;
	DTSContainerText value;
	
	
	@SuppressWarnings("unchecked")
	@Override
    public boolean isLeaf()
    {
    	return false;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public int getChildCount()
	{
		// A fixed count of seven, independent of which optional children exist.
		return 7;
	}

	@Override
    public DTSTreeNode getChild(int childIndex)
    {

	    // Parent, type and role type take indexes 0 to 2. The index then moves past the role type
	    // slot, and the element consumes an index only when present. For example, index 3 returns
	    // the element of a complex resource but the from relationships of one without an element,
	    // and attributes sit at 6 or 5 respectively.
	    int c = childIndex;
	    if(c==0)
	    	return parent; 
		if(--c==0)
		    return type;		    	
		if(--c==0)
	    	return roleTypeNode;
	    c--;
	    //optional element child shifts the following indexes
	    if(element!=null){
	    	if(c==0)
	    		return element;
	    	c--;
	    }
	    if(c==0)
	    	return fromRelationships;	    	
	    if(--c==0)
	    	return toRelationships;	    
	    if(--c==0)
	    	return attributes;
	    // The value, when present, takes the index after attributes; anything beyond that returns
	    // null.
	    c--;
	    if(value!=null){
	    	if(c==0)
	    		return value;
	    	c--;
	    }
		return null;
    }

	@Override
    public int getIndexOfChild(Object child)
    {
        // Mirrors getChild by identity, counting the element slot only when it is non-null, and
        // returns -1 for an unrecognized child.
        int c=0;
        if(child==parent)//extended link parent
	    	return c;
	    c++;
	    if(child==type)
	    	return c;
	    c++;
	    if(child==roleTypeNode)
	    	return c;
	    c++;
	    if(element!=null){
	    	if(child==element)
	    		return c;
	    	c++;
	    }
	    if(child==fromRelationships)
	    	return c;
	    c++;
	    if(child==toRelationships)
	    	return c;
	    c++;
	    if(child==attributes)
	    	return c;
	    c++;
	    if(child==value)
	    	return c;
	    c++;	    
	    return -1;
    }

}
