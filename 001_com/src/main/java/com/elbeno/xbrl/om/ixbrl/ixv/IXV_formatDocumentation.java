/*
 * Implements formatDocumentation: given a transformation format QName, it returns the
 * documentation text of the matching simple type in the transformation schema for that namespace.
 * Only three transformation namespaces are looked up, and any other namespace gets an explanatory
 * message instead. The schema is found through XBRL.getSchemaSource, parsed with the processor
 * taken from the bound inline XBRL processor's container, and queried with XPath.
 */
package com.elbeno.xbrl.om.ixbrl.ixv;

import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.ixbrl.IXFunction;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.transform.Source;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class IXV_formatDocumentation extends IXFunction
{
  @Override
  public Item evaluateItem(XPathContext context) throws XPathException 
  {
    QNameValue formatQName = (QNameValue)this.argument[0].evaluateItem(context);
    String formatNS = formatQName.getNamespaceURI();

    // Comparison is exact string equality, so a namespace that differs in any character, even a
    // trailing slash, is not matched.
    if("http://www.xbrl.org/inlineXBRL/transformation/2010-04-20".equals(formatNS) || //$NON-NLS-1$
        "http://www.xbrl.org/inlineXBRL/transformation/2011-07-31".equals(formatNS) ||  //$NON-NLS-1$
        "http://www.xbrl.org/inlineXBRL/transformation/2015-02-26".equals(formatNS))  //$NON-NLS-1$
    {
      // Obtain the documentation from the schema.
      Source schemaSource = XBRL.getSchemaSource(formatNS);  // Find the source for this namespace.
      if(schemaSource == null) System.out.println("Schema Source is null! " + formatNS); //$NON-NLS-1$
  
      Processor processor = this.getIXBRLProcessor().getContainer().getConfiguration();
      XPathCompiler comp = processor.newXPathCompiler();
      try
      {
        comp.declareNamespace("xs", "http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$ //$NON-NLS-2$
        // The simple type is found by appending 'Type' to the format's local name, so a format
        // named dateslashus matches xs:simpleType name='dateslashusType'; only the first
        // documentation text node is used.
        XPathSelector seleZeit = comp.compile("//xs:schema/xs:simpleType[@name eq '" + formatQName.getLocalName() + "Type']/xs:annotation/xs:documentation/text()").load(); //$NON-NLS-1$ //$NON-NLS-2$
        seleZeit.setContextItem(XMLTools.newDocumentBuilder(processor, TreeModel.TINY_TREE, null).build(schemaSource));
        XdmItem docText = seleZeit.evaluateSingle();
        if(docText != null)
        {
          StringValue retDocs = new StringValue(docText.getStringValue().trim());
          return retDocs;
        }
      }
      catch (SaxonApiException exSaxon)
      {
        exSaxon.printStackTrace();
      }
    }
    else
    {
      return new StringValue("Cannot access documentation for format function " + XMLTools.qnameToString(XMLTools.javaxQName(formatQName))); //$NON-NLS-1$
    }
    // Reached when no documentation text was found or the query raised a SaxonApiException, so the
    // caller still gets a string rather than an error.
    return new StringValue("TODO: obtain documentation for format " + XMLTools.qnameToString(XMLTools.javaxQName(formatQName))); //$NON-NLS-1$
  }

}
