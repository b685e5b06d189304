/*
 * Wraps a Saxon linked-tree document together with an XdmNode view of it and edits its top level:
 * comments, processing instructions and the document element. Static helpers do the tree work on a
 * DocumentImpl, and the instance methods apply them to theDoc. Constructors either create an empty
 * document in a given or new Enterprise configuration, or wrap an existing DocumentImpl, XdmItem
 * or fragment root without copying it. clear() deletes the document and drops both references,
 * after which the other methods cannot be used.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.util.ActivateSaxon;
import com.saxonica.config.EnterpriseConfiguration;

import java.util.HashMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.CommentImpl;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.linked.ProcInstImpl;

/**
 * Container for a Saxon linked-tree DocumentImpl and its XdmNode.
 * <ul>
 * <li> delete() deletes the document </li>
 * <li> clear() releases the document and its XdmNode</li>
 * </ul>
 *
 */
public class XMLDocumentImpl implements java.lang.Cloneable{
	
	private DocumentImpl theDoc = null;
	private XdmNode theDocNode = null;

	/**
	 * Places the new comment after any comments already leading the document and before its first
	 * other child; if the document has no children other than comments, the comment is appended.
	 */
	private static CommentImpl addDocumentComment(DocumentImpl doc,
			String comment) {
		
		CommentImpl com = XMLFragment.createComment(comment);
		    
		NodeImpl da = doc.getFirstChild();
		
		while(da instanceof CommentImpl) da = da.getNextSibling();
		
		
		if(da == null){
			XMLFragment.addChildNode(doc, com);
		}else{
			// After the loop da is never a comment, so the insertion always goes before it.
			da.insertSiblings(new NodeInfo[]{com}, da instanceof CommentImpl? false : true, true);
		}

		return com;
	}

	private static void addProcessingInstruction(DocumentImpl doc,
			String taget, HashMap<String, String> pseudoAtt) {
				
		
		String data = "";
		
		// Each entry becomes name="value" plus a space, and the final space is trimmed, so
		// {href=a.xsl} gives href="a.xsl"; the order follows HashMap iteration.
		for(String at:pseudoAtt.keySet()){
			
			data+= at+ "=\"" + pseudoAtt.get(at)+  "\" ";
			
		}
				
		
		PipelineConfiguration pipe = new PipelineConfiguration(doc.getConfiguration());
		
		// The instruction is built in a separate temporary linked tree, and its node is then added
		// to doc.
		LinkedTreeBuilder tbuild = new LinkedTreeBuilder(pipe);
		
		
		try {
			tbuild.startDocument(32768); // top level
			tbuild.processingInstruction(taget,data.trim(), 0, 0);	

			tbuild.endDocument();
		} catch (XPathException e) {
			
			// A builder failure is rethrown as a runtime exception wrapping validation error 530.
			throw new XBRLRuntimeException("XPathException is", new XBRLValidationException(530, e));
		}
		XMLFragment.addChildNode(doc, tbuild.getCurrentLeafNode());
	}


	
	public static XMLFragment getDocumentElement(DocumentImpl doc) {
	  
		return (XMLFragment) doc.getDocumentElement();
	}

	@Deprecated
	private static void moveNamespacesUp(DocumentImpl doc) {
	}

	public static void setDocumentElement(DocumentImpl doc, XMLFragment elem) {
		doc.setDocumentElement(elem);
		// Attaches the element as a child only when it is not already under this document, which
		// avoids inserting it twice.
		if (elem.getPhysicalRoot()!=doc) XMLFragment.addChildNode(doc,elem);
	}

	public XMLDocumentImpl(){
		this(new EnterpriseConfiguration());
		Configuration conf = theDoc.getConfiguration();
		
		// The configuration is activated and then given the DTS container's name pool, so name
		// codes in this document match those used by the container.
		ActivateSaxon.activate((EnterpriseConfiguration)conf);
		
		/* share the name pool of the static DTS container */
		conf.setNamePool(DTSContainer.getStaticContainer().getConfiguration().getUnderlyingConfiguration().getNamePool());
	}

	public XMLDocumentImpl(Configuration conf){
		this.theDoc = new DocumentImpl();
		this.theDoc.setConfiguration(conf);
		this.theDocNode = new XdmNode(this.theDoc);
	}

	public XMLDocumentImpl(DocumentImpl doc) {
	
		this.theDoc = doc;
		this.theDocNode = new XdmNode(this.theDoc);
	}
	
	public XMLDocumentImpl(XdmItem it) {
		this(((DocumentImpl) it.getUnderlyingValue()));
	}
	
	/**
	 * The copy uses the same configuration and copies the base URI, the system id and a new
	 * XMLFragment built from the document element; top-level comments and processing instructions
	 * are not carried over.
	 */
	private XMLDocumentImpl(XMLDocumentImpl xDoc){
		
		this(xDoc.theDoc.getConfiguration());	
				
		setBaseURI(xDoc.getBaseURI());
		setSystemId(xDoc.getSystemId());
		
		XMLFragment docElem = xDoc.getDocumentElement();
		if (docElem!=null)
		    setDocumentElement(new XMLFragment(docElem));
		
	}

	
	public XMLDocumentImpl(XMLFragment xmlF) {
		
		// Wraps the fragment's own root and document node without copying, so any change is
		// visible through both.
		this.theDoc = xmlF.getPhysicalRoot();
		this.theDocNode = xmlF.getDocument();
		
	}

	public CommentImpl addComment(String comment) {
		return addDocumentComment(this.theDoc, comment);
	}
	
	public CommentImpl addComment(CommentImpl ci){
		XMLFragment.addChildNode(this.theDoc, ci);
		
		return ci;
	}

	public void addProcessingInstruction(String taget,
			HashMap<String, String> pseudoAtt) {

		addProcessingInstruction(this.theDoc, taget, pseudoAtt);
	}

	public ProcInstImpl addProcessingInstruction(ProcInstImpl pii){
		XMLFragment.addChildNode(this.theDoc, pii);
		
		return pii;
	}
	 
	public  XMLDocumentImpl clone(){	
		return new XMLDocumentImpl(this);
	}

	public void delete(){
		this.theDoc.delete(); 
	}
	
	public boolean equals(Object xDoc) {
		
		if(this == xDoc) return true;
		
		if(xDoc == null) return false;
		
		if(xDoc instanceof XMLDocumentImpl){
			
			XMLDocumentImpl d = (XMLDocumentImpl) xDoc;
			// Equality is node identity of the underlying documents, not equality of their
			// content.
			if(this.theDoc.isSameNodeInfo(d.getDocumentImpl()))return true;
		}
		return false;
	}

	public String getBaseURI() {
		
		return this.theDoc.getBaseURI();
	}

	public XMLFragment getDocumentElement() {
		return XMLDocumentImpl.getDocumentElement(this.theDoc);
	}

	public DocumentImpl getDocumentImpl() {
		
		return this.theDoc;
	}
	
  
	public String getSystemId() {
		return this.theDoc.getSystemId();
	}

	public XdmNode getXdmNode() {	
		return this.theDocNode;
	}
	
	public int hashCode(){
		return this.theDocNode.hashCode();
	}
	
	public boolean isSameNodeInfo(XMLDocumentImpl other) {
		
		return this.theDoc.isSameNodeInfo(other.getDocumentImpl());
	}

	@Deprecated
	public void moveNamespacesUp() {
		
		
		XMLDocumentImpl.moveNamespacesUp(this.theDoc);
	}

	public void setBaseURI(String bUri){
		this.theDoc.setBaseURI(bUri);
	}



	public void setDocumentElement(XMLFragment rootEle) {
		XMLDocumentImpl.setDocumentElement(this.theDoc, rootEle);
	}


	public void setSystemId(String sysId) {
		this.theDoc.setSystemId(sysId);
	}

	@Override
	public String toString(){
		return XMLFragment.internalToString(null, this.theDoc);
	}

	/**
	 * The null check makes a repeated call do nothing more; afterwards theDoc is null, and methods
	 * that use it throw.
	 */
	public void clear() throws Throwable {
		if(theDoc != null){
			theDoc.delete();
			theDoc = null;
		}
		theDocNode = null;
	}
}
