/*
 * Expands one relationship fragment into a tree node with a fixed sequence of children: the owning
 * extended link, the element QName, the from and to endpoints, the arcrole type, order, use,
 * priority and attributes, followed by the previous and next relationship sets. The extended link,
 * endpoints and arcrole type are taken from the model when already registered, so an existing
 * container is shared rather than rebuilt. getChild, getChildCount and getIndexOfChild must agree
 * on that sequence. A null node leaves every child null and makes the node an empty leaf.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

import java.util.Iterator;
import java.util.Vector;

/*
 *<element name="fake_prefixArc" type="fake_prefixArcType"/>
        
-->
<complexType name='arcType'>
  <complexContent>
    <extension base='xl:simpleType'>
      <sequence>
        <any namespace='##other' 
             processContents='lax' 
             minOccurs='0' maxOccurs='unbounded'>
          <annotation><documentation>
            attributes and elements from other namespaces
            may be added in any quantity
          </documentation></annotation>
        </any>
      </sequence>
      <anyAttribute namespace='##other' processContents='lax'/>
    </extension>
  </complexContent>
</complexType>

<complexType name='simpleType' abstract='true'>
  <complexContent>
    <extension base='xl:baseType'>
      <attribute ref='xlink:type'    use='required'/>
      <attribute ref='xlink:title'   use='optional'/>
    </extension>
  </complexContent>
</complexType> 

<complexType name='baseType' abstract='true'>
  <attribute ref='xlink:type' 
             use='required' form='unqualified'/>
  <attribute ref='xlink:role' 
             use='optional' form='unqualified'/>
  <attribute ref='xlink:arcrole' 
             use='optional' form='unqualified'/>
  <attribute ref='xlink:title' 
             use='optional' form='unqualified'/>
</complexType>

<attribute name='type'  type='xl:typeType'/>
        <attribute name='role'  
                   type='xd:anyURI'
      	           default=''/>
        <attribute name="arcrole"  
                   type='xd:anyURI'
      	           default=''/>
        <attribute name='title'  
                   type='xd:string'
        	       default=''/>       
        
        <!-- constraints -->
        <attribute name='href'  
                   type='xd:anyURI'/>
        <attribute name='label'  
                   type='xd:NCName'/>
        <attribute name='from'  
                   type='xd:NCName'/>
        <attribute name='to'  
                   type='xd:NCName'/>
        
        <!-- behavior -->
        <attribute name='show'>
          <simpleType>
            <restriction base='xd:token'>
              <enumeration value='new'/>
              <enumeration value='replace'/>
              <enumeration value='embed'/>
              <enumeration value='other'/>
              <enumeration value='none'/>
            </restriction>
          </simpleType>
        </attribute>
        
        <attribute name='actuate'>
          <simpleType>
            <restriction base='xd:token'>
              <enumeration value='onLoad'/>
              <enumeration value='onRequest'/>
              <enumeration value='other'/>
              <enumeration value='none'/>
            </restriction>
          </simpleType>
        </attribute>

-->

/**
 * Represents an 2.2.14 XBRL Relationship Item and all its attributes
 *
 */
public class DTSContainerXBRLRelationship extends DTSContainerXMLDocument{
	
	
	private static final long serialVersionUID = 8466565663178949658L;
	/**
	 * Children in display order; the constructor assigns the first nine for any non-null node, and
	 * the two relationship sets follow only when they were created.
	 */
	private DTSContainerXBRLExtendedLink parent;
	private DTSContainerQName type;
	private DTSContainerXMLDocument fromDocument;
	private DTSContainerXMLDocument toDocument;
	private DTSContainerXBRLArcroleType arcrole;
	private DTSContainerOrder order;
	private DTSContainerXBRLRelationships previousRelationships;
	private DTSContainerXBRLRelationships nextRelationships;
	private DTSContainerUse use;
	private DTSContainerPriority priority;
	private DTSContainerAttributes attributes;
	
	public DTSContainerXBRLRelationship(String title, EventNode node,
			Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super((title==null)?"[Relationship 2.2.14]: ":title,node,false,
				parents,model);
		// A null node still gets a label ending in null, and the null parent later serves as the
		// marker that getChildCount and isLeaf check.
		if(node == null){
			label+="null";
			parent=null;
			type=null;
			fromDocument=null;
			toDocument=null;
			arcrole=null;
			order=null;
			previousRelationships=null;
			nextRelationships=null;
			use=null;
			priority=null;
			attributes=null;
		}else{
			
			XBRLRelationship r = (XBRLRelationship)((EventNodeXMLFragment)node).getFragment();
			// For from text a, to text b and arcrole r, this appends from(a) to (b) arcrole r to
			// the label.
			label+="from("+r.getFromTxt()+") to ("+r.getToTxt()+") arcrole "+r.getArcrole();
			
			//parent extended link
			if(model.isRegistered(node.getParentXBRL())){					
				// Takes the container at the end of the model's first path to the extended link,
				// so an already registered extended link is shared rather than built again.
				parent = (DTSContainerXBRLExtendedLink) model.getPathsTo(node.getParentXBRL())[0].getLastPathComponent();
			}else{
				// The new container receives a shallow copy of the path, so it cannot alter this
				// node's own ancestor list.
				parent = new DTSContainerXBRLExtendedLink("[Parent 2.2.14.1]: ", node.getParentXBRL(), (Vector<DTSTreeNode>)parents.clone(), model);
			}	
			
			
			//type
			type = new DTSContainerQName("[Type 2.2.14.2]: ",r.getNodeName());
			//from node
			XMLFragment f = r.getFrom();
			// The same wrapped node serves both the model lookup and any new container. An
			// unregistered endpoint gets the most specific container among resource, item and
			// tuple, tested in that order, with a plain XML document as the fallback.
			EventNodeXMLFragment efrom = new EventNodeXMLFragment(f);
			if(model.isRegistered(efrom)){
				fromDocument = (DTSContainerXMLDocument) model.getPathsTo(efrom)[0].getLastPathComponent();					  	 
		    }else if(f instanceof XBRLResource){ 
		    	fromDocument = new DTSContainerXBRLResource("[From 2.2.14.3]: ", efrom,(Vector<DTSTreeNode>)parents.clone(),model);
		    }else if(f instanceof XBRLItem){
		    	fromDocument = new DTSContainerXBRLItem("[From 2.2.14.3]: ", efrom,(Vector<DTSTreeNode>)parents.clone(),model);
		    }else if(f instanceof XBRLTuple){
		    	fromDocument = new DTSContainerXBRLTuple("[From 2.2.14.3]: ", efrom,(Vector<DTSTreeNode>)parents.clone(),model);
		    }else{
		    	fromDocument = new DTSContainerXMLDocument("[From 2.2.14.3]: ", efrom, true,(Vector<DTSTreeNode>)parents.clone(),model);
		    }
			//to node
			XMLFragment t = r.getTo();
			// Resolved exactly like the from endpoint, only with To labels.
			EventNodeXMLFragment eto = new EventNodeXMLFragment(t);
			if(model.isRegistered(eto)){
				toDocument = (DTSContainerXMLDocument) model.getPathsTo(eto)[0].getLastPathComponent();					  	 
		    }else if(t instanceof XBRLResource){ 
		    	toDocument = new DTSContainerXBRLResource("[To 2.2.14.4]: ", eto,(Vector<DTSTreeNode>)parents.clone(),model);
		    }else if(t instanceof XBRLItem){
		    	toDocument = new DTSContainerXBRLItem("[To 2.2.14.4]: ", eto,(Vector<DTSTreeNode>)parents.clone(),model);
		    }else if(t instanceof XBRLTuple){
		    	toDocument = new DTSContainerXBRLTuple("[To 2.2.14.4]: ", eto,(Vector<DTSTreeNode>)parents.clone(),model);
		    }else{
		    	toDocument = new DTSContainerXMLDocument("[To 2.2.14.4]: ", eto,true,(Vector<DTSTreeNode>)parents.clone(),model);
		    }
			
			//arcrole
			 XBRLArcroleType arc = r.getArcroleType();
			 // The arcrole type is looked up or built like the endpoints, but without a type-based
			 // fallback.
			 EventNodeXMLFragment enarc = new EventNodeXMLFragment(arc);
			 if(model.isRegistered(enarc)){
				 arcrole = (DTSContainerXBRLArcroleType)model.getPathsTo(enarc)[0].getLastPathComponent();
			 }else{
				 arcrole = new DTSContainerXBRLArcroleType("[Arcrole 2.2.14.5]: ", enarc,(Vector<DTSTreeNode>)parents.clone(),model);
			 }
			 //order
			 order= new DTSContainerOrder("[Order 2.2.14.6]: ", r.getOrder());
			 //Previous
			 Iterator<EventNode> nodesPrevious = new XMLFragmentIterator(new OrderedFragmentsList(r.getPrevious(), null));
			 // The previous relationships, wrapped above as an ordered node iterator, go into
			 // their own relationship set, which decides per node between a full relationship and
			 // a pointer.
			 if(nodesPrevious!=null)
				 previousRelationships = new DTSContainerXBRLRelationships("[Previous 2.2.14.7]: ", nodesPrevious,(Vector<DTSTreeNode>)parents.clone(), model);
			 //next
			 Iterator<EventNode> nodesNext = new XMLFragmentIterator(new OrderedFragmentsList(r.getNext(), null));
			 if(nodesNext!=null)
				 nextRelationships = new DTSContainerXBRLRelationships("[Next 2.2.14.8]: ", nodesNext,(Vector<DTSTreeNode>)parents.clone(), model);
			 //use
			 use = new DTSContainerUse("[Use 2.2.14.9]: ", r.getUse());
			 //priority 
			 priority = new DTSContainerPriority("[Priority 2.2.14.10]: ", r.getPriority());
			 //attrs
			 attributes = new DTSContainerAttributes("[Attributes 2.2.14.11]: ",((EventNodeXMLFragment)node).getAttributes(),(Vector<DTSTreeNode>)parents.clone(),model);
		}
	}		
	
	 /**
	  * Walks the child sequence by decrementing the index once per fixed child, so indexes 0 to 8
	  * map to parent through attributes. Past that, each relationship set consumes an index only
	  * when present: with both sets, 9 is previous and 10 is next; with only the next set, 9 is
	  * next. Any other index returns null.
	  */
	 public DTSTreeNode getChild(int childIndex)
	    {
		    int c = childIndex;
		    if(c==0)
		    	return parent; 
			if(--c==0)
			    return type;
			if(--c==0)
		    	return fromDocument;
		    if(--c==0)
		    	return toDocument;
		    if(--c==0)
		    	return arcrole;
		    if(--c==0)
		    	return order;
		    if(--c==0)
		    	return use;
		    if(--c==0)
		    	return priority;
		    if(--c==0)
		    	return attributes;
		    // When previous is absent, the index is still 0 here and falls through to the next
		    // set.
		    if(--c==0 && previousRelationships!=null)
		    	return previousRelationships;
		    if(previousRelationships!=null)
		    	c--;
		    if(c==0 && nextRelationships!=null)
		    	return nextRelationships;
		    if(nextRelationships!=null)
		    	c--;
			return null;			
	    }

	    /**
	     * Nine fixed children plus one for each relationship set that was created, for example 11
	     * when both exist.
	     */
	    public int getChildCount()
	    {
	    	if(parent==null)//node was null
	    		return 0;
	        int c = 9;
	        if(previousRelationships!=null)
	        	c++;
	        if(nextRelationships!=null)
	        	c++;        
	                
	        return c;
	    }

	    /**
	     * Compares by identity in the same order as getChild and returns -1 for an unknown child;
	     * next sits at 9 or 10 depending on whether previous exists.
	     */
	    public int getIndexOfChild(Object child)
	    {
	        int c=0;
	        if(child==parent)//extended link parent
		    	return c;
	        c++;
	        if(child==type)
	        	return c;
	        c++;
	        if(child==fromDocument)
	        	return c;
	        c++;
	        if(child==toDocument)
	        	return c;
	        c++;
	        if(child==arcrole)
	        	return c;
	        c++;
	        if(child==order)
	        	return c;
	        c++;
	        if(child==use)
	        	return c;
	        c++;
	        if(child==priority)
	        	return c;	        
	        c++;
	        if(child==attributes)
	        	return c;
	        c++;
	        if(child==previousRelationships)
	        	return c;	        
	        if(previousRelationships!=null)
	        	c++;
	        if(child==nextRelationships)
	        	return c;
	        if(nextRelationships!=null)
	        	c++;	        	        
	        return -1;
	    }	

	    /**
	     * Leaf only in the state left by a null node, where the parent and every other child are
	     * null.
	     */
	    public boolean isLeaf()
	    {
	    	if(parent==null) //node was null
	    		return true;
	    	return false;
	    }
	
}
