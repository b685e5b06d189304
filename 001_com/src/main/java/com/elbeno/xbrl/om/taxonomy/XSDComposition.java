/*
 * Models an XML Schema compositor (all, choice or sequence). It is a list of particles, either
 * element references or nested compositions, and it carries occurrence bounds plus a set of
 * attribute definitions. It can be filled directly through the int constructor and add. It can
 * also be built from a Saxon UserComplexType: readModelGroup walks the model group recursively,
 * and the attribute group becomes XSDAttributeDefinition entries. A third way is from a raw schema
 * node through createCompositor and readChildren. Unbounded maxOccurs is held as UNBOUNDED
 * (Integer.MAX_VALUE), converted from a Saxon maximum of -1 or from the text "unbounded".
 * generateElement writes the compositor with its children, while generateAttributeDecls returns
 * the attributes separately.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateSchemaException;
import com.saxonica.ee.schema.AllModelGroup;
import com.saxonica.ee.schema.AttributeDecl;
import com.saxonica.ee.schema.AttributeGroupDecl;
import com.saxonica.ee.schema.AttributeUse;
import com.saxonica.ee.schema.ChoiceModelGroup;
import com.saxonica.ee.schema.ElementParticle;
import com.saxonica.ee.schema.ModelGroup;
import com.saxonica.ee.schema.ModelGroupParticle;
import com.saxonica.ee.schema.Particle;
import com.saxonica.ee.schema.SequenceModelGroup;
import com.saxonica.ee.schema.UserComplexType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.QNameValue;

/**
 * As a Vector it keeps children in the order they were added, which is the order generateElement
 * writes them.
 */
public class XSDComposition extends Vector<XSDParticle> implements XSDParticle {
   private static final long serialVersionUID = -7099152142650537121L;
   /**
    * Both bounds default to 1, which is the value generateElement omits when writing.
    */
   private int maxOccurs = 1;
   private int minOccurs = 1;
   /**
    * Holds ALL, CHOICE or SEQUENCE (0, 1 or 2); it stays 0 when a model group matches none of the
    * three kinds.
    */
   private int cType;
   public static final int UNBOUNDED = Integer.MAX_VALUE;
   public static final String anonymousTypeName = "XBRLAnonymousComplexTypeName";
   public static final int ALL = 0;
   public static final int CHOICE = 1;
   public static final int SEQUENCE = 2;
   public static final int EMPTY = 3;
   /**
    * A set keyed by XSDAttributeDefinition equality, so adding a second attribute with the same
    * local name returns false and keeps the first.
    */
   private HashSet<XSDAttributeDefinition> vAttributes;

   public XSDComposition(int cType, int minOccurs, int maxOccurs) {
      this.vAttributes = new HashSet<>();
      this.cType = cType;
      this.minOccurs = minOccurs;
      this.maxOccurs = maxOccurs;
   }

   /**
    * The cast requires the type's particle to be a ModelGroupParticle. The particles are read
    * before the attributes, and only this constructor fills vAttributes from the schema.
    */
   public XSDComposition(UserComplexType userComplexType, DTSContainer container, int minOccurs, int maxOccurs) {
      this.vAttributes = new HashSet<>();
      ModelGroup mg = ((com.saxonica.ee.schema.ModelGroupParticle)userComplexType.getParticle()).getGroup();
      if (mg instanceof AllModelGroup) {
         this.cType = 0;
      } else if (mg instanceof SequenceModelGroup) {
         this.cType = 2;
      } else if (mg instanceof ChoiceModelGroup) {
         this.cType = 1;
      }

      this.minOccurs = minOccurs;
      this.maxOccurs = maxOccurs;
      this.readModelGroup(mg, container);
      // The name pool decodes the name code of a global declaration into its prefix, local name
      // and URI.
      NamePool np = container.getConfiguration().getUnderlyingConfiguration().getNamePool();
      AttributeGroupDecl agd = userComplexType.getAttributeGroup();
      Iterator attrIt = agd.getLocalAttributes().iterator();

      while(attrIt.hasNext()) {
         XSDAttributeDefinition attr = null;
         Object next = attrIt.next();
         if (next instanceof AttributeDecl) {
            AttributeDecl ad = (AttributeDecl)next;
            // A global declaration becomes a ref-only definition that carries the use from the
            // group's AttributeUse. A local declaration becomes a named definition with its simple
            // type, default and fixed value, but no use.
            if (ad.isGlobal()) {
               int fingerPrint = ad.getNameCode();
               AttributeUse au = agd.getAttributeUse(fingerPrint);
               String prefix = np.getPrefix(fingerPrint);
               String ncName = np.getLocalName(fingerPrint);
               String namespace = np.getURI(fingerPrint);
               QName name = new QName(namespace, ncName, prefix);
               String use = au.getUse();

               try {
                  attr = new XSDAttributeDefinition(null, use, null, null, null, null, null, name);
               } catch (XBRLInconsistentDTSException ex) {
                  XBRLValidationException e = new XBRLValidationException(525, ex);
                  throw new XBRLRuntimeException(e.getMessage(), e);
               }
            } else {
               String name = ad.getName();
               XBRLXSDTypeDefinition type = new XBRLXSDTypeDefinition(container, ad.getSimpleType());
               QName typeName = type.getName();
               String pDefault = ad.getDefaultValue();

               try {
                  String fixedValue = null;
                  // A fixed value arrives as an atomic sequence and is turned into a string;
                  // without one the value stays null.
                  AtomicSequence avs = ad.getFixedValue();
                  if (avs != null) {
                     fixedValue = avs.getStringValue();
                  }
                  attr = new XSDAttributeDefinition(name, null, typeName, pDefault, fixedValue, null, null, null);
               } catch (XBRLInconsistentDTSException ex) {
                  XBRLValidationException e = new XBRLValidationException(525, "Internal Error creating attribute", ex);
                  throw new XBRLRuntimeException(e.getMessage(), e);
               }
            }

            if (attr != null) {
               this.addAttribute(attr);
            }
         } else {
            // Any entry that is neither an AttributeDecl nor an AttributeUse stops construction
            // with an exception naming its class.
            if (!(next instanceof AttributeUse)) {
               XBRLValidationException e = new XBRLValidationExceptionEncapsulateSchemaException(9, next.getClass().getCanonicalName());
               throw new XBRLRuntimeException(e.getMessage(), e);
            }

            AttributeUse au = (AttributeUse)next;
            AttributeDecl ad = au.getAttributeDeclaration();
            // Only the local name is kept, so the attribute becomes a named definition in no
            // namespace. Use comes from the AttributeUse; type, default and fixed come from its
            // declaration.
            String ncName = np.getLocalName(au.getNameCode());
            XBRLXSDTypeDefinition type = new XBRLXSDTypeDefinition(container, ad.getSimpleType());
            QName typeName = type.getName();
            String pDefault = ad.getDefaultValue();
            String use = au.getUse();

            try {
               AtomicSequence avs = ad.getFixedValue();
               String fixedValue = null;
               if (avs != null) {
                  fixedValue = avs.getStringValue();
               }

               attr = new XSDAttributeDefinition(ncName, use, typeName, pDefault, fixedValue, null, null, null);
            } catch (XBRLInconsistentDTSException ex) {
               XBRLValidationException e = new XBRLValidationException(525, "Internal Error creating attribute", ex);
               throw new XBRLRuntimeException(e.getMessage(), e);
            }
            this.addAttribute(attr);
         }
      }

      agd.getAttributeUses();
   }

   /**
    * Appends each particle in schema order. An element particle is resolved through
    * container.getConcept by target namespace and name; a nested group recurses through the
    * private constructor. A maximum of -1 becomes Integer.MAX_VALUE, so min 0 and max -1 give
    * XSDElementRef(f, 0, MAX_VALUE).
    */
   private void readModelGroup(ModelGroup mg, DTSContainer container) {
      Iterator it = mg.getParticles().iterator();

      while(it.hasNext()) {
         Particle p = (Particle)it.next();
         if (p instanceof ElementParticle) {
            ElementParticle ep = (ElementParticle)p;
            QName elementName = new QName(ep.getDeclaration().getTargetNamespace(), ep.getDeclaration().getName());
            XMLElementDefinition f = container.getConcept(elementName);
            this.add(new XSDElementRef(f, p.getMinOccurs(), p.getMaxOccurs() == -1 ? Integer.MAX_VALUE : p.getMaxOccurs()));
         } else if (p instanceof ModelGroupParticle) {
            this.add(new XSDComposition(((ModelGroupParticle)p).getGroup(), p.getMinOccurs(), p.getMaxOccurs() == -1 ? Integer.MAX_VALUE : p.getMaxOccurs(), container));
         } else {
            String pClass = null;
            if (p != null) {
               pClass = p.getClass().getCanonicalName();
            } else {
               pClass = "null";
            }

            XBRLValidationException e = new XBRLValidationExceptionEncapsulateSchemaException(8, pClass);
            throw new XBRLRuntimeException(e.getMessage(), e);
         }
      }

   }

   /**
    * Builds a nested group from its particles only, so its attribute set stays empty.
    */
   private XSDComposition(ModelGroup mg, int minOccurs, int maxOccurs, DTSContainer container) {
      this.vAttributes = new HashSet<>();
      this.minOccurs = minOccurs;
      this.maxOccurs = maxOccurs;
      if (mg instanceof AllModelGroup) {
         this.cType = 0;
      } else if (mg instanceof SequenceModelGroup) {
         this.cType = 2;
      } else if (mg instanceof ChoiceModelGroup) {
         this.cType = 1;
      }

      this.readModelGroup(mg, container);
   }

   /**
    * Returns null when the node is outside the XML Schema namespace, and throws for a local name
    * other than all, choice or sequence. Bounds are read first, then the children.
    */
   public static XSDComposition createCompositor(DTSContainer container, NodeInfo type) {
      if (!type.getURI().equals("http://www.w3.org/2001/XMLSchema")) {
         return null;
      } else {
         String compositorType = type.getLocalPart();
         int maxOccurs = getMaxoccurs(type);
         int minOccurs = getMinoccurs(type);
         XSDComposition comp = null;
         if ("all".equals(compositorType)) {
            comp = new XSDComposition(0, minOccurs, maxOccurs);
         } else if ("choice".equals(compositorType)) {
            comp = new XSDComposition(1, minOccurs, maxOccurs);
         } else {
            if (!"sequence".equals(compositorType)) {
               throw new RuntimeException("Unknown elements reading complex type element :" + compositorType);
            }

            comp = new XSDComposition(2, minOccurs, maxOccurs);
         }

         readChildren(container, comp, type);
         return comp;
      }
   }

   /**
    * Every node on the iterated axis must be in the XML Schema namespace. An "element" node
    * becomes an XSDElementRef; any other node goes through createCompositor, which throws for
    * names other than all, choice and sequence.
    */
   private static void readChildren(DTSContainer container, XSDComposition comp, NodeInfo type) {
      AxisIterator it = type.iterateAxis((byte) 3);
      NodeInfo temp = null;

      while((temp = it.next()) != null) {
         if (!(temp instanceof NodeInfo)) {
            throw new RuntimeException("Unexpected element reading element type");
         }

         NodeInfo temp2 = temp;
         if (!temp2.getURI().equals("http://www.w3.org/2001/XMLSchema")) {
            throw new RuntimeException("Unexpected element");
         }

         String childType = temp2.getLocalPart();
         XSDParticle p = null;
         if ("element".equals(childType)) {
            // getMaxoccurs already turns "unbounded" into MAX_VALUE, so this check only changes a
            // literal "-1". getRef gives null when the node has no ref attribute.
            p = new XSDElementRef(getRef(container, temp2), getMinoccurs(temp2), getMaxoccurs(temp2) == -1 ? Integer.MAX_VALUE : getMaxoccurs(temp2));
         } else {
            p = createCompositor(container, temp2);
         }

         comp.add(p);
      }

   }

   /**
    * Reads the unqualified ref attribute and atomizes it. Only a QNameValue is accepted, and it is
    * resolved through container.getConcept; any other value type throws.
    */
   private static XMLElementDefinition getRef(DTSContainer container, NodeInfo type) {
      AxisIterator rIt = type.iterateAxis((byte) 2, new NameTest(2, "", "ref", type.getNamePool()));
      NodeInfo temp = rIt.next();
      if (temp == null) {
         return null;
      } else {
         AtomicSequence avs = null;

         try {
            avs = temp.atomize();
         } catch (XPathException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get value for the ref attribute");
         }

         if (avs instanceof QNameValue) {
            QNameValue qv = (QNameValue)avs;
            return container.getConcept(new QName(qv.getNamespaceURI(), qv.getLocalName(), qv.getPrefix()));
         } else {
            throw new RuntimeException("Unexpected value type");
         }
      }
   }

   /**
    * A missing attribute gives 1 and "unbounded" gives Integer.MAX_VALUE; other text goes to
    * parseInt, which throws NumberFormatException if it is not numeric. An XPathException during
    * atomize is printed and gives 1.
    */
   private static int getMaxoccurs(NodeInfo type) {
      AxisIterator iterator = type.iterateAxis((byte) 2, new NameTest(2, "", "maxOccurs", type.getNamePool()));
      NodeInfo maxOccurs = iterator.next();
      if (maxOccurs == null) {
         return 1;
      } else {
         try {
            String maxoccurs = maxOccurs.atomize().getStringValue();
            if ("unbounded".equals(maxoccurs)) {
               return Integer.MAX_VALUE;
            } else {
               return Integer.parseInt(maxoccurs);
            }
         } catch (XPathException e) {
            e.printStackTrace();
            return 1;
         }
      }
   }

   /**
    * Same rules as getMaxoccurs, but without the "unbounded" case.
    */
   private static int getMinoccurs(NodeInfo type) {
      AxisIterator iterator = type.iterateAxis((byte) 2, new NameTest(2, "", "minOccurs", type.getNamePool()));
      NodeInfo minOccurs = iterator.next();
      if (minOccurs == null) {
         return 1;
      } else {
         try {
            String minoccurs = minOccurs.atomize().getStringValue();
            return Integer.parseInt(minoccurs);
         } catch (XPathException e) {
            e.printStackTrace();
            return 1;
         }
      }
   }

   public int getType() {
      return this.cType;
   }

   public int getMaxoccurs() {
      return this.maxOccurs;
   }

   /**
    * Returns the previous bound, like the other occurrence setters.
    */
   public int setMaxoccurs(int maxOccurs) {
      int result = this.maxOccurs;
      this.maxOccurs = maxOccurs;
      return result;
   }

   public int getMinoccurs() {
      return this.minOccurs;
   }

   public int setMinoccurs(int minOccurs) {
      int result = this.minOccurs;
      this.minOccurs = minOccurs;
      return result;
   }

   /**
    * Bounds equal to 1 are omitted, and MAX_VALUE is written as "unbounded": min 0 with max
    * MAX_VALUE gives minOccurs="0" maxOccurs="unbounded". Children are generated recursively with
    * the same namespace scope. Attributes are not included here.
    */
   public XMLFragment generateElement(DTSContainer container, NamespaceBinding namespaceScope) throws XBRLSerializationException {
      String childName = "";
      switch (this.getType()) {
         case 0:
            childName = "all";
            break;
         case 1:
            childName = "choice";
            break;
         case 2:
            childName = "sequence";
      }

      XMLFragment frag = new XMLFragment(container, childName, namespaceScope);
      if (this.getMinoccurs() != 1) {
         frag.addAttribute("minOccurs", String.valueOf(this.getMinoccurs()));
      }

      if (this.getMaxoccurs() == Integer.MAX_VALUE) {
         frag.addAttribute("maxOccurs", "unbounded");
      } else if (this.getMaxoccurs() != 1) {
         frag.addAttribute("maxOccurs", String.valueOf(this.getMaxoccurs()));
      }

      Iterator it = this.iterator();

      while(it.hasNext()) {
         XSDParticle p = (XSDParticle)it.next();
         frag.addChild(p.generateElement(container, namespaceScope));
      }

      return frag;
   }

   /**
    * The order follows HashSet iteration, not insertion order. Each attribute is checked by its
    * own generateElement, and the first failure ends the whole call.
    */
   public Collection<XMLFragment> generateAttributeDecls(DTSContainer container, NamespaceBinding namespaceScope) throws XBRLSerializationException {
      Vector<XMLFragment> v = new Vector();
      Iterator attrIt = this.vAttributes.iterator();

      while(attrIt.hasNext()) {
         XSDAttributeDefinition xad = (XSDAttributeDefinition)attrIt.next();
         v.add(xad.generateElement(container, namespaceScope));
      }

      return v;
   }

   public boolean addAttribute(XSDAttributeDefinition attr) {
      return this.vAttributes.add(attr);
   }

   public boolean delAttribute(XSDAttributeDefinition attr) {
      return this.vAttributes.remove(attr);
   }
}
