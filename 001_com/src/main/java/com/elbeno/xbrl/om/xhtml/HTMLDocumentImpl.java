/*
 * Holds an XHTML document as a Saxon linked-tree DocumentImpl whose root is an ElemHtml, along
 * with the DTSContainer it belongs to. The public constructors chain to a private one that sets
 * the Saxon configuration, then build the ElemHtml and attach it as both document element and
 * child. Comments added as text go after any leading comments. save writes the serialized tree to
 * a stream or to the file named by the base URI, while clear drops the tree and leaves the object
 * unusable.
 */
package com.elbeno.xbrl.om.xhtml;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.xhtml.elements.ElemHtml;
import com.elbeno.xbrl.util.ActivateSaxon;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.XmlFormater;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.tree.linked.CommentImpl;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.NodeImpl;

public class HTMLDocumentImpl
	implements Cloneable
{
	/**
	 * Code point 160 is U+00A0, the no-break space, built here as a one-character string.
	 */
	public static final String nbsp           = new String(Character.toChars(160));

	/**
	 * Created at field initialisation, before any constructor body runs, so the private
	 * constructor can set its configuration at once.
	 */
	private        DocumentImpl theDoc        = new DocumentImpl();
	private        DTSContainer dts           ;
	private        ElemHtml     elemHtml      ;

	private static CommentImpl addDocumentComment(final DocumentImpl theParent, final String theCommentValue)
	{
		final CommentImpl result = XMLFragment.createComment(theCommentValue);

		// skip leading comments so the new one goes after them
		NodeImpl theLastChild = theParent.getFirstChild();
		while (theLastChild instanceof CommentImpl)
		{
			theLastChild = theLastChild.getNextSibling();
		}

		if ( theLastChild == null )
		{
			XMLFragment.addChildNode( theParent, result );
		}
		else
		{
			// The loop stops only on a non-comment node, so the flag is always true and the
			// comment is inserted before that node, that is, after the leading comments.
			theLastChild.insertSiblings( new NodeInfo[] { result }, !(theLastChild instanceof CommentImpl), true );
		}

		return result;
	}

	public HTMLDocumentImpl()
	{
		this(new EnterpriseConfiguration());
		final Configuration config = theDoc.getConfiguration();
		ActivateSaxon.activate((EnterpriseConfiguration) config);
		dts = DTSContainer.getStaticContainer();
		// Uses a fresh enterprise configuration but takes the DTS configuration's name pool, so
		// names in this document are coded in the same pool as the DTS.
		config.setNamePool(dts.getConfiguration().getUnderlyingConfiguration().getNamePool());
		elemHtml = new ElemHtml(this);
		theDoc.setDocumentElement(elemHtml);
		XMLFragment.addChildNode( theDoc, elemHtml );
	}

	public HTMLDocumentImpl(final DTSContainer theContainer)
	{
		// Shares the container's own Saxon configuration instead of creating one.
		this(theContainer.getConfiguration().getUnderlyingConfiguration());
		dts = theContainer;
		elemHtml = new ElemHtml(this);
		theDoc.setDocumentElement(elemHtml);
		XMLFragment.addChildNode( theDoc, elemHtml );
	}

	private HTMLDocumentImpl(final Configuration config)
	{
		theDoc.setConfiguration(config);
	}

	private HTMLDocumentImpl( final HTMLDocumentImpl theOriginal )
	{
		this(theOriginal.theDoc.getConfiguration());

		setBaseURI(theOriginal.getBaseURI());
		setSystemId(theOriginal.getSystemId());

		final ElemHtml original_elemHtml = theOriginal.getElemHtml();

		if ( original_elemHtml != null )
		{
			// The copy attaches the original's ElemHtml instance itself as its document element,
			// and its elemHtml and dts fields stay null, so getElemHtml and getContainer return
			// null on a clone.
			theDoc.setDocumentElement(original_elemHtml);
			XMLFragment.addChildNode( theDoc, original_elemHtml );
		}
	}

	public CommentImpl addComment( final CommentImpl theComment )
	{
		// Unlike addComment(String), this appends at the end of the document's children, after the
		// html element.
		XMLFragment.addChildNode( theDoc, theComment );
		return theComment;
	}

	public CommentImpl addComment(final String theComment)
	{
		return addDocumentComment(theDoc, theComment);
	}

	public void clear() throws Throwable
	{
		if ( theDoc != null )
		{
			// After this theDoc is null, so any later call that reads it, including equals,
			// hashCode and save, throws NullPointerException.
			theDoc.delete();
			theDoc = null;
		}

		if ( elemHtml != null )
		{
			elemHtml.clear();
		}
		elemHtml = null;
		dts      = null;
	}

	@Override
	public HTMLDocumentImpl clone()
	{
		return new HTMLDocumentImpl(this);
	}

	public void delete()
	{
		theDoc.delete();
	}

	@Override
	public boolean equals( final Object obj )
	{
		if ( this == obj )
		{
			return true;
		}

		if ( obj == null )
		{
			return false;
		}

		if ( obj instanceof HTMLDocumentImpl )
		{
			final HTMLDocumentImpl other = (HTMLDocumentImpl) obj;
			// Equal only when both wrap the same underlying document node, not when their contents
			// match.
			if ( theDoc.isSameNodeInfo(other.getDocumentImpl()) )
			{
				return true;
			}
		}

		return false;
	}

	public String getBaseURI()
	{
		return theDoc.getBaseURI();
	}

	public DTSContainer getContainer()
	{
		return dts;
	}

	public DocumentImpl getDocumentImpl()
	{
		return theDoc;
	}

	public ElemHtml getElemHtml()
	{
		return elemHtml;
	}

	public String getSystemId()
	{
		return theDoc.getSystemId();
	}

	@Override
	public int hashCode()
	{
		return theDoc.hashCode();
	}

	public boolean isSameNodeInfo( final HTMLDocumentImpl other )
	{
		return theDoc.isSameNodeInfo( other.getDocumentImpl() );
	}

	public void save( final OutputStream out )
		throws IOException
	{
		final Configuration                                    config = theDoc.getConfiguration();
		final Properties                                       p = XmlFormater.getDefaultProperties(dts, config);
		OutputStream                                           toClose = out;

		try
		{
			final StreamResult outSR = new StreamResult();

			outSR.setOutputStream( out );

			try
			{
				XMLTools.serializeDocument( p, theDoc, outSR );
			}
			catch (final LicenseException e)
			{
				// Saxon licence failures reach callers as IOException.
				throw new IOException( e );
			}

			out.close();

			// Cleared only after a successful close, so finally closes the stream when
			// serialization or close failed, and the caller never has to close it.
			toClose = null;
		}
		finally
		{
			if ( toClose != null )
			{
				toClose.close();
			}
		}
	}

	public void save() throws IOException
	{
		// The base URI is preferred, and the system id is used only when no base URI is set.
		String baseUri = getBaseURI();

		if ( baseUri == null )
		{
			baseUri = getSystemId();
		}

		final FileOutputStream out = new FileOutputStream( URITools.URItoFileString(baseUri) );
		save(out);
		// save(OutputStream) has already closed the stream, and closing a FileOutputStream again
		// has no effect.
		out.close();
	}

	public void setBaseURI( final String theBaseUri )
	{
		theDoc.setBaseURI( theBaseUri );
	}

	public void setSystemId( final String theSystemId )
	{
		theDoc.setSystemId( theSystemId );
	}

	@Override
	public String toString()
	{
		return XMLFragment.internalToString(null, theDoc);
	}

	public static String validateXhtml( final String theXhtmlString )
	{
		// Returns the input unchanged; no validation is done here.
		return theXhtmlString ;
	}
}
