/*
 * Represents a mapper "section" element, whose children are kept in a fixed order: documentation
 * first, then file references, then an anchor. The link overloads insert each kind of child at the
 * position computed from that order, and the documentation and anchor overloads first delete the
 * existing child of the same kind. addFilesTo looks up each referenced file in the instance's DTS
 * and adds the matching document to the instance root. Sections compare and hash by id alone.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.util.GeneralIterable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

public class MapperSection extends XMLFragment {
	private static final long serialVersionUID = 8949134980712118066L;
	public static final QName mapperSectionQName=new QName(MapNamespaceResolver.mapperNs4,"section");

	/**
	 * Together with sectionCounter, used by setId to generate ids; the counter is static, so
	 * numbering runs across every section in the process.
	 */
	private static String sectionIdPrefix="section";
	private static int sectionCounter=0;

	/**
	 * Constructor that create an empty node
	 * @param container
	 */
	public MapperSection(DTSContainer container) {
		super(container);
	}

	/**
	 * The id goes through the overridden setId, so a null id here receives a generated one; a DTS
	 * id conflict is rethrown as MapException.
	 */
	public MapperSection(DTSContainer container, String id, Collection<String> files) throws MapException {
		super(container,mapperSectionQName);
		try {
			this.setId(id);
		} catch (XBRLInconsistentDTSException e) {
			throw new MapException("Cannot change Section id to '"+id+"'"+e.getMessage(),e);
		}
		if (files!=null) {
			setFiles(files);
		}
	}

	private void setFiles(Collection<String> files) {
		// Null and empty names are skipped, so no file child ever holds an empty value.
		for(String file:files) if (file!=null && !file.isEmpty()) this.link(new MapperFile(getContainer(),file));
	}

	public boolean hasRule() {
		String ruleId=getRuleIdentifier();
		return ruleId!=null && !ruleId.isEmpty();
	}

	public String getRuleIdentifier() {
		return getAttributeValue(new QName("ruleIdentifier"));
	}

	public void setRuleIdentifier(String ruleIdentifier) {
		// An empty or null value removes the attribute, so hasRule and the attribute's presence
		// stay in agreement.
		if (ruleIdentifier==null || ruleIdentifier.isEmpty()) this.delAttribute(new QName("ruleIdentifier"));
		else this.addAttribute(new QName("ruleIdentifier"), ruleIdentifier);
	}

	/**
	 * Each file is resolved in four steps, and the first hit wins: an exact taxonomy URI, an exact
	 * linkbase URI, then any loaded taxonomy URI ending with the file string, then any linkbase
	 * URI ending with it. For example, "taxo/a.xsd" matches a loaded key ending in "/taxo/a.xsd".
	 * Files already added stay in the instance when a later file throws.
	 */
	public void addFilesTo(XBRLInstance instance) throws MapException {
		DTSContainer dts=instance.getContainer();
		for(String file:GeneralIterable.asIterator(this.getFiles())) {
			URI uri;
			try {
				uri = new URI(file);
			} catch (URISyntaxException e) {
				throw new MapException("Section '"+this.getId()+"' contains an invalid file URL. '"+file+"' "+e.getMessage(),e);
			}
			Object xmlDoc = dts.getTaxonomyByURI(uri);
			if (xmlDoc == null) xmlDoc = dts.getLinkbaseByURI(uri);
			if (xmlDoc == null) {
				// The xmlDoc==null test in the loop condition stops the scan at the first suffix
				// match. The linkbase loop below runs only if no taxonomy matched.
				for(Iterator<URI> tit=dts.getTaxonomyURIs();xmlDoc==null && tit.hasNext();) {
					URI key=tit.next();
					if (key.toString().endsWith(file)) xmlDoc=dts.getTaxonomyByURI(key);
				}
				for(Iterator<URI> tit=dts.getLinkbaseURIs();xmlDoc==null && tit.hasNext();) {
					URI key=tit.next();
					if (key.toString().endsWith(file)) xmlDoc=dts.getLinkbaseByURI(key);
				}
				if (xmlDoc==null) {
					throw new MapException("File '"+file+"' referenced in section '"+getId()+"' cannot be added to the instance document DTS because it is not loaded into the DTS.");
				}
			}
			instance.getInstanceRootNode().addXBRLDocument((XBRLDocument)xmlDoc, null);
		}
	}

	@Override
	public void setId(String id) throws XBRLInconsistentDTSException {
		// The class lock keeps concurrent sections from reading the same counter value. The first
		// generated id is "section0", the next "section1", and so on.
		if (id==null) synchronized (MapperSection.class) {
			id=sectionIdPrefix+sectionCounter;
			sectionCounter++;
		}
		super.setId(id);
	}

	public MapperDocumentation getMapperDocumentation() {
		Iterator<XMLFragment> it=new NodeTypeIterator(this,MapperDocumentation.class);
		if (it.hasNext()) return (MapperDocumentation)it.next();
		return null;
	}

	public void setDocumentation(String text) {
		// Non-null text either updates the existing node or adds a new one; null removes the
		// documentation node if there is one.
		MapperDocumentation documentation=getMapperDocumentation();
		if (text!=null) {
			if (documentation==null) this.link(new MapperDocumentation(this.getContainer(),text)); else documentation.setValue(text);
		} else {
			if (documentation!=null) removeChild(documentation);
		}
	}

	public void setAnchor(String anchor, QName anchorType) {
		// A null anchor removes the first anchor child; a non-null one replaces any anchors at the
		// end of the child list.
		if (anchor==null) {
			MapperAnchor mlo=getMapperAnchor();
			if (mlo!=null) removeChild(mlo);
		} else {
			this.link(new MapperAnchor(this.getContainer(),anchorType,anchor));
		}
	}

	public void setMapperAnchor(MapperAnchor currentMlo) {
		this.link(currentMlo);
	}

	// Add operation
	private void link(MapperAnchor xmlFragment) {
		XMLFragment fragment;
		// Comments are skipped, so the loop deletes every anchor at the end of the children, even
		// when comments sit after them.
		while ((fragment=this.getLastChildNoComment()) instanceof MapperAnchor) {
			fragment.delete();
		}
		this.addChildAt(xmlFragment,getNewAnchorPosition());
	}

	private void link(MapperDocumentation xmlFragment) {
		XMLFragment fragment;
		// Mirrors the anchor case, but at the front: leading documentation nodes are deleted so
		// only the new one remains.
		while ((fragment=this.getFirstChildNoComment()) instanceof MapperDocumentation) {
			fragment.delete();
		}
		this.addChildAt(xmlFragment,getNewDocumentationPosition());
	}

	private void link(MapperFile xmlFragment) {
		this.addChildAt(xmlFragment,getNewFilePosition());
	}

	private int getNewDocumentationPosition() {
		// Each position list extends the one before it (documentation; documentation and file;
		// documentation, file and anchor), which matches the child order the link methods keep.
		List<Class<? extends XMLFragment>> classList=new LinkedList<Class<? extends XMLFragment>>();
		classList.add(MapperDocumentation.class);
		return findPosition(classList);
	}

	private int getNewFilePosition() {
		List<Class<? extends XMLFragment>> classList=new LinkedList<Class<? extends XMLFragment>>();
		classList.add(MapperDocumentation.class);
		classList.add(MapperFile.class);
		return findPosition(classList);
	}

	private int getNewAnchorPosition() {
		List<Class<? extends XMLFragment>> classList=new LinkedList<Class<? extends XMLFragment>>();
		classList.add(MapperDocumentation.class);
		classList.add(MapperFile.class);
		classList.add(MapperAnchor.class);
		return findPosition(classList);
	}

	public MapperAnchor getMapperAnchor() {
		Iterator<XMLFragment> it=new NodeTypeIterator(this,MapperAnchor.class);
		if (it.hasNext()) return (MapperAnchor)it.next();
		return null;
	}

	private Iterator<MapperFile> getMapperFiles() {
		return new NodeTypeIterator(this,MapperFile.class);
	}

	/**
	 * Copies the non-empty file values into a new list, so changing the children later does not
	 * alter an iterator already returned.
	 */
	public Iterator<String> getFiles() {
		List<String> ret=new Vector<String>();
		for(MapperFile fl:GeneralIterable.asIterator(getMapperFiles())) {
			String referencedFile=fl.getStringValue();
			if (referencedFile!=null && !referencedFile.isEmpty()) ret.add(referencedFile);
		}
		return ret.iterator();
	}

	/**
	 * Only the id is hashed, in line with equals; a section without an id hashes to 31 * 1 + 0 =
	 * 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		String id=getId();
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MapperSection))
			return false;
		MapperSection other = (MapperSection) obj;
		String id=getId();
		String otherId=other.getId();
		if (id == null) {
			if (otherId != null)
				return false;
		} else if (!id.equals(otherId))
			return false;
		return true;
	}
}
