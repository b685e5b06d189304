/*
 * Resolves XML namespace prefixes to URIs and back, serving both the JAXP NamespaceContext and
 * Saxon NamespaceResolver interfaces. Every lookup tries three layers in order: the static tables
 * filled once by the class initializer with well-known XML, XBRL and formula namespaces (mostly
 * under the internal _rs__ prefix), then the per-instance maps built by addNamespace, then an
 * optional fallback resolver. Each per-instance map keeps the latest binding in ValueSet.value and
 * earlier bindings in otherValues, so single lookups return the newest mapping while getPrefixes
 * can still list older ones. The static tables are shared by all instances and are written only
 * through staddNamespace.
 */
package com.elbeno.xbrl.om;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;

import net.sf.saxon.om.NamespaceResolver;

public class XBRLNamespaceContext implements NamespaceContext, NamespaceResolver
{
   /**
    * Prefix to ValueSet of namespace URIs; created lazily on the first addNamespace and set back
    * to null by clear, so every reader null-checks it first.
    */
   private HashMap<String, ValueSet> hmPrefixNamespace = null; 
   /**
    * Namespace URI to ValueSet of prefixes, the reverse of hmPrefixNamespace, updated alongside it
    * by addNamespace and delNamespace.
    */
   private HashMap<String, ValueSet> hmNamespacePrefix = null; 
   /**
    * Class-wide prefix to URI table; it is consulted before the instance maps, so a prefix listed
    * here cannot be rebound by addNamespace.
    */
   private static HashMap<String, String> sthmPrefixNamespace = new HashMap<String, String>(); 
   private static HashMap<String, String> sthmNamespacePrefix = new HashMap<String, String>();
   /**
    * Resolver asked last, only after the static and instance maps both miss; it is cleared
    * together with this context when it is itself an XBRLNamespaceContext.
    */
   private NamespaceResolver fallBackNS = null;
   
   /**
    * Holds the current binding in value and every superseded binding in otherValues, oldest first.
    */
   private class ValueSet
   {
      String value = null;
      Collection<String> otherValues = null;
   }
   
   /**
    * Runs once at class load, before any instance exists, so every instance sees these bindings
    * from its first lookup.
    */
   static
   {
      staddNamespace("xml", "http://www.w3.org/XML/1998/namespace");
      staddNamespace("_rs__xbrli", "http://www.xbrl.org/2003/instance");
      staddNamespace("_rs__link", "http://www.xbrl.org/2003/linkbase");
      staddNamespace("_rs__xlink", "http://www.w3.org/1999/xlink");
      staddNamespace("_rs__xl", "http://www.xbrl.org/2003/XLink");
      staddNamespace("_rs__f", "http://xbrl.org/2007/formula");
      staddNamespace("_rs__vl", "http://xbrl.org/2006/versioning");
      staddNamespace("_rs__xs", "http://www.w3.org/2001/XMLSchema");
      staddNamespace("_rs__iso4217", "http://www.xbrl.org/2003/iso4217");
      staddNamespace("_rs__xfi", "http://www.xbrl.org/2008/function/instance");
      staddNamespace("_rs__xfm", "http://www.xbrl.org/2008/function/math");
      staddNamespace("_rs__fn", "http://www.w3.org/2005/xpath-functions");
      staddNamespace("_rs__xfid", "http://www.xbrl.org/2005/function/instance/dimensions");
      staddNamespace("_rs__xsi", "http://www.w3.org/2001/XMLSchema-instance");
      staddNamespace("_rs__xbrldt", "http://xbrl.org/2005/xbrldt");
      staddNamespace("_rs__xbrldi", "http://xbrl.org/2006/xbrldi");
      staddNamespace("_rs__ver", "http://xbrl.org/2008/versioning");
      staddNamespace("_rs__formula", "http://xbrl.org/2008/formula");
      staddNamespace("_rs__variable", "http://xbrl.org/2008/variable");
      staddNamespace("_rs__cf", "http://xbrl.org/2008/filter/concept");
      staddNamespace("_rs__uf", "http://xbrl.org/2008/filter/unit");
      staddNamespace("_rs__gf", "http://xbrl.org/2008/filter/general");
      staddNamespace("_rs__pf", "http://xbrl.org/2008/filter/period");
      staddNamespace("_rs__ef", "http://xbrl.org/2008/filter/entity");
      staddNamespace("_rs__df", "http://xbrl.org/2008/filter/dimension");
      staddNamespace("_rs__ssf", "http://xbrl.org/2008/filter/segment-scenario");
      staddNamespace("_rs__label", "http://xbrl.org/2008/label");
      staddNamespace("_rs__reference", "http://xbrl.org/2008/reference");
      staddNamespace("_rs__va", "http://xbrl.org/2008/assertion/value");
      staddNamespace("_rs__tf", "http://xbrl.org/2008/filter/tuple");
      staddNamespace("_rs__ea", "http://xbrl.org/2008/assertion/existence");
      staddNamespace("_rs__ca", "http://xbrl.org/2008/assertion/consistency");
      staddNamespace("_rs__bf", "http://xbrl.org/2008/filter/boolean");
      staddNamespace("_rs__mf", "http://xbrl.org/2008/filter/match");
      staddNamespace("_rs__rf", "http://xbrl.org/2008/filter/relative");
      staddNamespace("_rs__vf", "http://xbrl.org/2008/filter/value");
      staddNamespace("_rs__acf", "http://xbrl.org/2010/filter/aspect-cover");
      staddNamespace("_rs__msg",  "http://xbrl.org/2010/message");
      
      staddNamespace("_rs__validation",  "http://xbrl.org/2008/validation");
      staddNamespace("_rs__cfi",  "http://xbrl.org/2010/custom-function");
      staddNamespace("_rs__crf",  "http://xbrl.org/2010/filter/concept-relation");
      staddNamespace("_rs__ixbrl",  "http://www.xbrl.org/2008/inlineXBRL");
      staddNamespace("_rs__rsrt",  "http://www.reportingstandard.com/2014/RSRelationshipType");
      
      // Table Linkbases
      staddNamespace("_rs__tablePWD2013",  "http://xbrl.org/PWD/2013-05-17/table");
      staddNamespace("_rs__tableREC2014",  "http://xbrl.org/2014/table");
      
      staddNamespace("rsfcntl",  "http://www.reportingstandard.com/FormulaProcessor/SupportFunctionslibrary");
   }

   /**
    * Prefix prepended by getURIForPrefix when retrying an unresolved prefix; fixRemoveRSPrefix
    * strips the same text.
    */
   public final static String rsInternalPrefix  = "_rs__";
      
   /**
    * Basic constructor 
    */
   public XBRLNamespaceContext()
   {
      super();
   }

   /**
    * Drops the instance bindings and detaches the fallback while the static tables stay. A
    * fallback that is an XBRLNamespaceContext is cleared as well, so any other context sharing it
    * loses its bindings too.
    */
   public void clear()
   {
	   if (this.hmPrefixNamespace != null)
		   this.hmPrefixNamespace.clear();
	   
	   this.hmPrefixNamespace = null; 
	   
	   if (this.hmNamespacePrefix != null)
		   this.hmNamespacePrefix.clear();
	   
	   this.hmNamespacePrefix = null; 

	   if (this.fallBackNS != null)
	   {
		   if (this.fallBackNS instanceof XBRLNamespaceContext)
			   ((XBRLNamespaceContext)this.fallBackNS).clear();
		   
		   this.fallBackNS = null;
	   }
   }

   
   /*
    * @param prefix String
    * @param namespaceURI String
    */
   @SuppressWarnings("all")
   public void addNamespace(String prefix, String namespaceURI)
   {
      // Both lookups go through all three layers, so a pair already known statically or through
      // the fallback is not added again.
      String existingNsURI = getNamespaceURI(prefix);
      String existingPrefix = getPrefix(namespaceURI);
      if ( existingPrefix != null && existingPrefix.equals(prefix)
         && existingNsURI != null && existingNsURI.equals(namespaceURI) )
            return;
      
      {
         if (this.hmPrefixNamespace == null)
            this.hmPrefixNamespace = new HashMap<String, ValueSet>(); 

         ValueSet vs = this.hmPrefixNamespace.get(prefix);
         
         if (vs == null)
            vs = new ValueSet();
         else
         {
            // Example: addNamespace("a","u1") then addNamespace("a","u2") leaves value u2 and
            // otherValues [u1], so getNamespaceURI("a") returns u2.
            if (vs.otherValues == null)
               vs.otherValues = new Vector<String>();
            
            if (vs.value != null)
               vs.otherValues.add(vs.value);
         }
         
         vs.value = namespaceURI; 

         this.hmPrefixNamespace.put(prefix, vs);
      }

      {
         if (this.hmNamespacePrefix == null)
            this.hmNamespacePrefix = new HashMap<String, ValueSet>(); 

         // The reverse map is updated the same way, so after the example above both u1 and u2 map
         // back to "a".
         ValueSet vs = this.hmNamespacePrefix.get(namespaceURI);

         if (vs == null)
            vs = new ValueSet();
         else
         {
            if (vs.otherValues == null)
               vs.otherValues = new Vector<String>();
            
            if (vs.value != null)
               vs.otherValues.add(vs.value);
         }

         vs.value = prefix; 

         this.hmNamespacePrefix.put(namespaceURI, vs);
      }
   }


   /*
    * @param namespaceURI
    */
   public void delNamespace(String namespaceURI)
   {
      // 1. get the corresponding Prefix
      String prefix = getPrefix(namespaceURI);
      // The prefix is found through all three layers; the whole ValueSet for that prefix and for
      // the URI is then removed, older bindings in otherValues included.
      if(prefix==null || this.hmPrefixNamespace == null || this.hmNamespacePrefix == null) return;

      // 2. remove  hmPrefixNamespace
      ValueSet vs = this.hmPrefixNamespace.get(prefix);
      if(vs!=null)      
      this.hmPrefixNamespace.remove(prefix);
      
      // 3. remove hmNamespacePrefix
      vs = this.hmNamespacePrefix.get(namespaceURI);
      if(vs!=null)
      this.hmNamespacePrefix.remove(namespaceURI);
   }
   
   
   
   /**
    * @param prefix String
    * @return namespaceURI
    */
   public String getNamespaceURI(String prefix)
   {
      // Static table first, then the newest instance binding, then the fallback without the
      // default namespace; null when all three miss.
      String ret = sthmPrefixNamespace.get(prefix);
      
      if (ret == null && this.hmPrefixNamespace != null)
      {
    	  ValueSet vs = this.hmPrefixNamespace.get(prefix);
    	  
    	  if (vs != null)
    		  ret = vs.value;
      }
      
      if (ret == null && this.fallBackNS != null)
         ret = this.fallBackNS.getURIForPrefix(prefix, false);

      return ret;
   }
   
   /**
    * @param prefix String
    * @return namespaceURI
    */
   public static String getStaticNamespaceURI(String prefix)
   {
      // Reads only the static table, ignoring instance bindings and any fallback.
      return sthmPrefixNamespace.get(prefix);
   }
   
   /**
    * @param namespaceURI String
    * @return prefix
    */
   public static String getStaticPrefix(String namespaceURI)
   {
	   return sthmNamespacePrefix.get(namespaceURI);
   }
   
   
   /**
    * @param originalString String
    * @return the string without the internal prefix
    */
   public static String fixRemoveRSPrefix(String originalString)
   {
	   // Example: "_rs__xbrli" becomes "xbrli"; null and strings without the internal prefix come
	   // back unchanged.
	   if (originalString == null)
		   return null;
	   
	   if (originalString.startsWith("_rs__"))
	   {
		   return originalString.substring("_rs__".length());
	   }
	   
	   return originalString;
   }
   

   
   /**
    * @param namespaceURI String
    * @return prefix
    */
   public String getPrefix(String namespaceURI)
   {
      // Same layer order as getNamespaceURI; in the fallback the first prefix whose URI equals
      // namespaceURI wins, so namespaceURI must not be null when a fallback is set.
      String ret = sthmNamespacePrefix.get(namespaceURI);

      if (ret == null && this.hmNamespacePrefix != null)
      {
    	  ValueSet vs = this.hmNamespacePrefix.get(namespaceURI);
    	  
    	  if (vs != null)
    		  ret = vs.value;
      }

      if (ret == null && this.fallBackNS != null)
      {
         Iterator<String> it = this.fallBackNS.iteratePrefixes();
         
         while (it.hasNext())
         {
        	 String prefix = it.next();
        	 String namespace = this.fallBackNS.getURIForPrefix(prefix, false);
        	 
        	 if (namespaceURI.equals(namespace))
        		 return prefix;
         }
      }
      
      return ret;
   }

   /**
    * @param namespaceURI String
    * @return prefixes
    */
   public Iterator<String> getPrefixes(String namespaceURI)
   {
      // Result order is the static prefix, older instance prefixes oldest first, the current one,
      // then every matching fallback prefix; nothing removes duplicates.
      Collection<String> ret = new LinkedList<String>();
      
      String prefix = sthmNamespacePrefix.get(namespaceURI);
      if (prefix != null)
    	  ret.add(prefix);
      
      if (this.hmNamespacePrefix != null)
      {
    	  ValueSet vs = this.hmNamespacePrefix.get(namespaceURI);
    	  
    	  if (vs != null)
    	  {
    		  if (vs.otherValues != null)
    			  ret.addAll(vs.otherValues);
    		  
    		  ret.add(vs.value);
    	  }
      }

      if (this.fallBackNS != null)
      {
         Iterator<String> it = this.fallBackNS.iteratePrefixes();
         
         while (it.hasNext())
         {
        	 prefix = it.next();
        	 String namespace = this.fallBackNS.getURIForPrefix(prefix, false);
        	 
        	 if (namespace.equals(namespaceURI))
        		 ret.add(prefix);
         }
      }
      
      return ret.iterator();
   }

   public String getURIForPrefix(String prefix, boolean useDefault)
   {
	   // With useDefault false the empty prefix means no namespace and yields the empty string
	   // without consulting any table.
	   if ("".equals(prefix) && !useDefault)
		   return "";
	   
       String ret = sthmPrefixNamespace.get(prefix);
       
       if (ret == null && this.hmPrefixNamespace != null)
       {
    	  ValueSet vs = this.hmPrefixNamespace.get(prefix);
    	  
    	  if (vs != null)
    		  ret = vs.value;
       }

       // When a fallback exists its answer is final, so the internal-prefix retry below runs only
       // when there is no fallback.
       if (ret == null && this.fallBackNS != null)
           return this.fallBackNS.getURIForPrefix(prefix, useDefault);
       
       // retry with the internal prefix
       if (ret == null && !prefix.startsWith(rsInternalPrefix))
    	   ret = getURIForPrefix(rsInternalPrefix + prefix, useDefault);
       
       // Example: with no fallback, getURIForPrefix("xbrli", false) misses, retries as
       // "_rs__xbrli" and finds it in the static table; the retried prefix already starts with
       // _rs__, so the recursion stops after one step.
       return ret;
   }

   public Iterator<String> iteratePrefixes()
   {
      Collection<String> ret = new LinkedList<String>();
      
      // Static, instance and fallback prefixes are concatenated in that order without removing
      // duplicates.
      ret.addAll(sthmPrefixNamespace.keySet());
      
      if (this.hmPrefixNamespace != null)
         ret.addAll(this.hmPrefixNamespace.keySet());

      if (this.fallBackNS != null)
      {
         Iterator<String> it = this.fallBackNS.iteratePrefixes();
         
         while (it.hasNext())
            ret.add(it.next());
      }
      
      return ret.iterator();
   }

   /**
    * Replaces any previous fallback; passing null turns off the third lookup layer.
    */
   public void setFallBackNamespaceContext(NamespaceResolver nr)
   {
      this.fallBackNS = nr;
   }
   
   /**
    * @param prefix String
    * @param namespaceURI String
    */
   protected static void staddNamespace(String prefix, String namespaceURI)
   {
      // Writes both directions; a later call with the same prefix or URI overwrites the earlier
      // entry for every instance.
      sthmPrefixNamespace.put(prefix, namespaceURI);
      sthmNamespacePrefix.put(namespaceURI, prefix);
   }
}
