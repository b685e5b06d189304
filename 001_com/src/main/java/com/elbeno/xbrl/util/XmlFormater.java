/*
 * Turns object-model wrappers, Saxon values and plain Java values into bytes. The two-argument
 * format works recursively: lists and XDM sequences are flattened item by item, and model wrappers
 * are unwrapped to their underlying node or document. Only NodeInfo, atomic and plain Java values
 * are actually written. Document and element nodes go through Saxon's serializer using properties
 * from getDefaultProperties, and every other value is printed as short labelled text. The outputs
 * of nested calls are joined with no separator.
 */
package com.elbeno.xbrl.util;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class XmlFormater {

	//fixed set of serialization properties
	public static Properties getDefaultProperties()
	{
		Properties properties=new Properties();
		properties.setProperty("method", "xml");
		properties.setProperty("indent", "yes");
		properties.setProperty("encoding", "UTF-8");
		properties.setProperty("omit-xml-declaration", "no");
		return properties;
	}
	
    //serialization properties taken from the container properties when a container is given,
    //otherwise the fixed defaults; Saxon EE configurations get extra indentation settings
    public static Properties getDefaultProperties(DTSContainer document, Configuration config)
    {
        // A missing configuration is taken from the container, so the Saxon EE check below still
        // applies when only a container is passed.
        if(config==null && document!=null)
        {
            config=document.getConfiguration().getUnderlyingConfiguration();
        }
        
        Properties properties=null;
        // Without a container the fixed defaults are the base; with one, indent, encoding and the
        // XML declaration come from the container's properties, falling back to yes, UTF-8 and no
        // when a key is absent.
        if(document==null)
            properties=getDefaultProperties();
        else
            properties=new Properties();
        
        properties.setProperty("method", "xml");
        
        if(document!=null)
        {
            properties.setProperty("indent", 
                    document.getProperties().getProperty("http://www.reportingstandard.com/properties/serialization-output-indent", "yes"));
            properties.setProperty("encoding", 
                    document.getProperties().getProperty("http://www.reportingstandard.com/properties/serialization-output-encoding", "UTF-8"));
            properties.setProperty("omit-xml-declaration", 
                    document.getProperties().getProperty("http://www.reportingstandard.com/properties/serialization-output-omit-xml-declaration", "no"));
        }
        
        if(config!=null)
        {
            // Only an EnterpriseConfiguration gets the {namespace}local Saxon keys: two spaces per
            // indent level and lines up to 1024 characters.
            if(config instanceof EnterpriseConfiguration)
            {
                 properties.setProperty("{http://saxon.sf.net/}indent-spaces", "2");
                 properties.setProperty("{http://saxon.sf.net/}line-length", "1024");
            }
        }
        return properties;    
    }
	
	public static byte[] format(Object item) throws IOException
	{
		return format(item,getDefaultProperties());
	}
	
	public static byte[] format(Object item, Properties properties) throws IOException {
        
        // Text printed through the PrintStream and output serialized by Saxon both land in this
        // one buffer, which is what the method returns.
        ByteArrayOutputStream fileout=new ByteArrayOutputStream();
        PrintStream out=new PrintStream(fileout);
        // A null item yields the text null rather than an exception; an empty list or empty
        // sequence yields an empty array.
        if(item==null)
        {
            out.print("null");
        }
        else
        if(item instanceof List<?>)
        {
        	if(((List) item).size()>0)
        	{
	        	for(int i=0;i<((List) item).size();i++)
	        	{
	        		// Each element is formatted on its own and the bytes are appended, so a
	        		// two-element list gives its two outputs back to back.
	        		out.write(format(((List) item).get(i),properties));
	        	}
        	}
        }
        else
        if(item instanceof XdmNode)
        {
            // XdmNode is tested before XdmItem, and XdmItem before XdmValue, because each of these
            // s9api classes extends the next one.
            out.write(format(((XdmNode)item).getUnderlyingNode(),properties));
        }
        else
        if(item instanceof XdmItem)
        {
            out.write(format(((XdmItem)item).getUnderlyingValue(),properties));
        }
        else
        if(item instanceof XdmValue )
        {
        	if(((XdmValue )item).size()>0)
        	{
	            Iterator<XdmItem> i=(Iterator<XdmItem>)((XdmValue)item).iterator();
	            while(i.hasNext())
	            {
	                XdmItem subitem=i.next();
	                out.write(format(subitem,properties));
	            }
        	}
        }
        else
        if(item instanceof XMLDocumentURI )
        {
        	// Wrapper types return the inner call's bytes directly instead of writing into this
        	// call's buffer.
        	XMLDocumentURI document=(XMLDocumentURI) item;
        	return format(document.getOldDocument(),properties);
        }
        else
        if(item instanceof XBRLDocument)
        {
        	// An XBRL document is reduced to the physical root of its root fragment.
        	return format(((XMLFragment)((XBRLDocument) item).getDocumentRootNode()).getPhysicalRoot(),properties);
        }
        else
        if(item instanceof NodeInfo )
        {
            try {
            	NodeInfo node=(NodeInfo) item;
            	int nodeKind=node.getNodeKind();
            	switch(nodeKind)
            	{
	            	// Node kinds are compared with the DOM type numbers, so comment and
	            	// processing-instruction nodes reach the default branch and throw
	            	// UnsupportedOperationException.
	            	case org.w3c.dom.Node.DOCUMENT_NODE:
	            	case org.w3c.dom.Node.ELEMENT_NODE:
		                //this works for documents also
		                QueryResult.serialize(node, new StreamResult(fileout), properties);
		                break;
	            	case org.w3c.dom.Node.ATTRIBUTE_NODE:
	            		// The attribute is printed as prefix:local="value" using the name pool:
	            		// prefix xbrli, local name unit and value u1 give xbrli:unit="u1", and an
	            		// empty prefix drops the colon, giving unit="u1".
	            		int fingerprint=node.getFingerprint();
	            		NamePool np=node.getNamePool();
	            		String prefix=np.getPrefix(fingerprint);
	            		String localname=np.getLocalName(fingerprint);
	                    out.print((("".equals(prefix))?"":prefix+":")+localname+"=\""+
	                    		node.getStringValue()+"\"");
	                    break;
	            	case org.w3c.dom.Node.TEXT_NODE:
	            		out.print(node.getStringValue());
	                break;
	            	default:
	            		throw new UnsupportedOperationException("Type cannot be serialized!");
            	}
            }
            catch(XPathException e)
            {
                // A serialization error is reported to the caller as an IOException.
                throw new IOException(e);
            }
        }
        else
        if (item instanceof XMLFragment)
        {
            // Fragments and document implementations are unwrapped, and the recursion handles
            // whatever they return.
            return format(((XMLFragment) item).getDocument(), properties);
        }
        else 
        if (item instanceof XMLDocumentImpl)
        {
            return format(((XMLDocumentImpl) item).getDocumentImpl(), properties);
        }
        else 
        if (item instanceof AtomicValue)
        {
            AtomicValue aval=(AtomicValue) item;
            // Atomic values are labelled with their item type and toString text rather than
            // serialized as XML.
            String text="Atomic: type="+aval.getItemType().toString()+" value=\""+aval.toString()+"\"";
            out.print(text);
        }
        else 
        if (item instanceof Boolean)
        {
            // Plain Java values get a type label before their text, so the String abc becomes
            // String: abc; any other class falls through to Unknown object.
            out.print("Boolean: "+((Boolean) item).toString());
        }
        else 
        if (item instanceof String)
        {
            out.print("String: "+(String) item);
        }
        else 
        if (item instanceof Double)
        {
            out.print("Double: "+((Double) item).toString());
        }
        else 
        if (item instanceof Integer)
        {
            out.print("Integer: "+((Integer) item).toString());
        }
        else
        {
            out.print("Unknown object: \""+item.toString()+"\"");
        }

            return fileout.toByteArray();
    }
    
}
