/*
 * Abstract base for XLink elements of the simple type, whose subclasses name their element through
 * getNode.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.exLinks.XLinkElement;

import javax.xml.namespace.QName;

public abstract class XBRLSimpleLink extends XLinkElement
{
   private static final long serialVersionUID = 3496851790235673462L;
   
   /**
    * @param theParent XMLFragment
    */
   public XBRLSimpleLink(XMLFragment theParent)
   {
      super(theParent);
   }

   /**
    * @param node XBRLSimpleLink
    */
   protected XBRLSimpleLink(XBRLSimpleLink node)
   {
      super(node);
   }
   
   /**
    * Basic/obligatory constructor
    * @param theOwner DTSContainer
    */
   public XBRLSimpleLink(DTSContainer theOwner)
   {
      super(theOwner);
      // getNode is called from this constructor, before subclass fields are initialized, so it
      // must not depend on them.
      this.setNodeName(getNode());
      
      this.setSType("simple");
   }
   /**
    * Basic/obligatory constructor
    * @param theOwner DTSContainer
    * @param node XMLFragment
    */
   protected XBRLSimpleLink(DTSContainer theOwner, XMLFragment node)
   {
      // This constructor and the others leave the node name and type to the source they build
      // from.
      super(theOwner, node);
   }

   abstract protected QName getNode();
   
   @Override
   protected int getElementType()
   {
      return 4;
   }
}
