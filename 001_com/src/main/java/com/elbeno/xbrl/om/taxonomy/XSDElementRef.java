/*
 * Represents one element-reference particle with occurrence bounds, pointing at an element
 * definition and written out as an "element" fragment with a prefixed ref.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.om.NamespaceBinding;

public class XSDElementRef implements XSDParticle {
   private int maxOccurs = 1;
   private int minOccurs = 1;
   private XMLElementDefinition element;

   public XSDElementRef(XMLElementDefinition elem, int minOccurs, int maxOccurs) {
      this.element = elem;
      this.maxOccurs = maxOccurs;
      this.minOccurs = minOccurs;
   }

   public int getMaxoccurs() {
      return this.maxOccurs;
   }

   public int getMinoccurs() {
      return this.minOccurs;
   }

   public int setMaxoccurs(int maxOccurs) {
      int result = this.maxOccurs;
      this.maxOccurs = maxOccurs;
      return result;
   }

   public int setMinoccurs(int minOccurs) {
      int result = this.minOccurs;
      this.minOccurs = minOccurs;
      return result;
   }

   public XMLElementDefinition getElement() {
      return this.element;
   }

   /**
    * The ref uses the prefix that the element's parent taxonomy gives its target namespace. If
    * that prefix is null or blank, XMLFragment.generatePrefix supplies one; either way the binding
    * is declared on the fragment. Bounds follow the same rules as in XSDComposition: 1 is omitted
    * and MAX_VALUE is written as "unbounded".
    */
   public XMLFragment generateElement(DTSContainer container, NamespaceBinding namespaceScope) {
      XMLFragment frag = new XMLFragment(container, "element", namespaceScope);
      XBRLTaxonomy parent = this.element.getParentDocument();
      String targetNamespace = parent.getTargetNamespace();
      String tsPrefix = parent.getPrefix(targetNamespace);
      if (tsPrefix != null && tsPrefix.trim().length() != 0) {
         NamespaceBinding tsns = new NamespaceBinding(tsPrefix, targetNamespace);
         frag.addAttribute("ref", tsPrefix + ":" + this.element.getName());
         frag.addNamespace(tsns);
      } else {
         tsPrefix = XMLFragment.generatePrefix(targetNamespace);
         NamespaceBinding tsns = new NamespaceBinding(tsPrefix, targetNamespace);
         frag.addAttribute("ref", tsPrefix + ":" + this.element.getName());
         frag.addNamespace(tsns);
      }

      if (this.getMinoccurs() != 1) {
         frag.addAttribute("minOccurs", String.valueOf(this.getMinoccurs()));
      }

      if (this.getMaxoccurs() == Integer.MAX_VALUE) {
         frag.addAttribute("maxOccurs", "unbounded");
      } else if (this.getMaxoccurs() != 1) {
         frag.addAttribute("maxOccurs", String.valueOf(this.getMaxoccurs()));
      }

      return frag;
   }
}
